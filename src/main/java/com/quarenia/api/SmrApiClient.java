/*
 * Holds the settings an app needs to hand off to a separate payments app, and turns them into a
 * launch Uri whose query carries the encrypted API key, the calling package name, and the
 * distributor, collector and environment codes. A Builder gathers the values and create() copies
 * them into the client; required values are checked only when getApiUri() is called. Static
 * helpers encrypt or decrypt strings with the key cached by SecureApi, and isInstalled() asks the
 * PackageManager whether the payments package is present.
 */
package com.quarenia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class SmrApiClient {

    public static final           String EXTRA_CHARGE_DATA = "com.quarenia.micropagos.extras.CHARGE_DATA";
                 private           String mEnvironment;
                 private final     String mApiKey;
                 private final     Context mContext;
                 private final     String  mApplicationId;
                 private final     String  mDistributor;
                 private final     String  mCollector;
    private static final           String SMR_ID     = "com.quarenia.micropagos";
    private static final           String SMR_URI    = "smr://payments.example";

    private SmrApiClient(Builder builder) {

        mContext = builder.mContext;

        mEnvironment = builder.mEnvironment;

        mApiKey = builder.mApiKey;

        mApplicationId = builder.mApplicationId;

        mDistributor = builder.mDistributor;

        mCollector = builder.mCollector;

    }

    /**
     * Checks run in a fixed order, so the first missing value among API key, distributor and
     * collector decides the message, and each check treats null and "" alike. Example: key "abc",
     * distributor "D1", collector "C1" and no environment yield key=MAM.<encrypted
     * abc>&app=<package>&dis=D1&col=C1&env=PRODUCTION, with each value percent-encoded by
     * Uri.Builder.
     */
    private Uri createApiUriImpl() throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (TextUtils.isEmpty(mApiKey)) {

            throw new SmrException("API Key is required");
        }
        if (TextUtils.isEmpty(mDistributor)) {

            throw new SmrException("Distributor Code es required");
        }
        if (TextUtils.isEmpty(mCollector)) {

            throw new SmrException("Collector Code es required");
        }

        // The default is written into the field, so getEnvironment() returns null when no
        // environment was set, until a getApiUri() call gets past the required checks.
        if (mEnvironment == null) {

            mEnvironment = "PRODUCTION";
        }

        return Uri.parse(SMR_URI)
                .buildUpon()
                .appendQueryParameter("key", "MAM." + AES128.encrypt(SecureApi.getInstance().getEncryptionKey(),this.mApiKey))
                .appendQueryParameter("app", mApplicationId)
                .appendQueryParameter("dis", mDistributor)
                .appendQueryParameter("col", mCollector)
                .appendQueryParameter("env", String.valueOf((Object)mEnvironment))
                .build();
    }

    /**
     * Null or empty input is rejected before the native key is fetched; cipher failures propagate
     * as one of the declared exceptions.
     */
    public static String decryptData(String data) throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (TextUtils.isEmpty(data)) {

            throw new SmrException("Data is Empty");
        }

        return AES128.decrypt2(SecureApi.getInstance().getEncryptionKey(), data);
    }

    /**
     * Uses the same AES128.encrypt call and key that build the key parameter of the launch Uri.
     */
    public static String encryptData(String data) throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (TextUtils.isEmpty(data)) {

            throw new SmrException("Data is Empty");
        }

        return AES128.encrypt(SecureApi.getInstance().getEncryptionKey(), data);
    }

    public String getAPIVersion() {

        return "0.2.3";
    }

    public String getApiId() {

        return SMR_ID;
    }

    public String getApiKey() {

        return mApiKey;
    }

    public Uri getApiUri() throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return createApiUriImpl();
    }

    public String getApplicationId() {

        return mApplicationId;
    }

    public String getCollector() {

        return this.mCollector;
    }

    public String getDistributor() {

        return mDistributor;
    }

    public String getEnvironment() {

        return this.mEnvironment;
    }

    /**
     * Returns true only when the package lookup succeeds; a NameNotFoundException is the only sign
     * of absence and is swallowed.
     */
    public boolean isInstalled() {

        PackageManager packageManager = mContext.getPackageManager();

        try {

            packageManager.getPackageInfo(SMR_ID, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {

            // package not installed
        }

        return false;
    }

    /**
     * Setters return the builder for chaining, and create() does no validation, so missing values
     * surface later as SmrException from getApiUri().
     */
    public static class Builder {

        private           String   mEnvironment;
        private           String   mApiKey;
        private        final Context mContext;
        private        final String  mApplicationId;
        private           String  mDistributor;
        private           String  mCollector;

        /**
         * The application id is fixed here from the context's package name; no setter changes it.
         */
        public Builder(Context mContext) {
            this.mContext = mContext;
            mApplicationId = mContext.getPackageName();
        }

        public SmrApiClient create() {

            return new SmrApiClient(this);
        }

        public Builder setApiKey(String mApiKey) {

            this.mApiKey = mApiKey;

            return this;
        }

        public Builder setCollector(String mCollector) {

            this.mCollector = mCollector;

            return this;
        }

        public Builder setDistributor(String mDistributor) {

            this.mDistributor = mDistributor;

            return this;
        }

        public Builder setEnvironment(String mEnvironment) {

            this.mEnvironment = mEnvironment;

            return this;
        }
    }
}
