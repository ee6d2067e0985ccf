/*
 * Hands out one lazily created shared instance and loads the native library when the class
 * initialises. The key string comes from native code on the first request and is cached for every
 * later call.
 */
package com.quarenia.api;

public final class SecureApi {

    private static SecureApi sInstance;
    private          String  mEncryptKey;

    static {
        System.loadLibrary("native-lib");
    }
    private SecureApi() {
    }

    public static SecureApi getInstance() {
        if (sInstance == null) {
            sInstance = new SecureApi();
        }

        return sInstance;
    }

    private native String getK1();

    public synchronized String getEncryptionKey() {
        if (mEncryptKey == null) {
            mEncryptKey = getK1();
        }

        return mEncryptKey;
    }
}
