/*
 * Handles the schema-config reply on the settings screen: unless it carries an error, builds the
 * activity's SmrApiClient from the returned api_key, distributor and environment plus the session
 * user code, then starts the external registration activity for a result with request code 7732.
 */
package app.handlers;

import android.content.Intent;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;
import com.quarenia.api.SmrApiClient;
import com.velvonix.mobilesales2.AppPreferenceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponseHandler extends ApiClient.ResponseCallback {

    public final AppPreferenceActivity activity;

    public RegistrationResponseHandler(AppPreferenceActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        AppPreferenceActivity activity = this.activity;
        if (ApiClient.showErrorIfAny(activity, res, 1)) return;

        // Environment 2 selects "PRODUCTION"; any other number, such as 1, selects "QA".
        activity.apiClient = new SmrApiClient.Builder(activity)
                .setApiKey(res.getString("api_key"))
                .setDistributor(res.getString("distributor"))
                .setEnvironment(res.getInt("environment") == 2 ? "PRODUCTION" : "QA")
                .setCollector(UserSession.getInstance(activity).userCode)
                .create();

        // If starting the activity throws, for example when no installed app handles the action,
        // the message is shown in an error dialog.
        try {
            Intent intent = new Intent("com.quarenia.micropagos.action.REGISTRATION", activity.apiClient.getApiUri());
            activity.startActivityForResult(intent, 7732);
        } catch (Exception e) {
            UiUtils.showErrorDialog(activity, e.getMessage());
        }
    }
}
