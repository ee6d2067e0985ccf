package mpos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Glue to the DataMovil mPOS app: the configuration sent with a payment or annulment intent, and
 * the check that an app is there to take the intent.
 */
public final class MposIntegration {

    public final Context context;
    public String apiKey;

    public MposIntegration(Context context) {
        this.context = context;
    }

    /** The key and the calling package, for the EXTRA_MPOS_CONFIGURATION extra. */
    public Bundle buildConfiguration() {
        Bundle configuration = new Bundle();
        configuration.putString("apiKey", apiKey);
        configuration.putString("packageName", context.getPackageName());
        return configuration;
    }

    /** Returns Activity.RESULT_OK (-1) when an installed app handles the intent, else RESULT_CANCELED. */
    public static int checkAvailability(Activity activity, Intent intent) {
        return intent.resolveActivity(activity.getPackageManager()) != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }
}
