/*
 * Handles the schema-config reply on the main screen: unless it carries an error, builds the
 * activity's SmrApiClient from api_key, distributor, environment and the session user code, then
 * opens the external report screen with plain startActivity, so no result comes back.
 */
package app.handlers;

import android.content.Intent;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;
import com.quarenia.api.SmrApiClient;
import com.velvonix.mobilesales2.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportResponseHandler extends ApiClient.ResponseCallback {

    public final MainActivity activity;

    public ReportResponseHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        MainActivity activity = this.activity;
        if (ApiClient.showErrorIfAny(activity, res, 1)) return;

        // Environment 2 means "PRODUCTION", every other value "QA".
        activity.apiClient = new SmrApiClient.Builder(activity)
                .setApiKey(res.getString("api_key"))
                .setDistributor(res.getString("distributor"))
                .setEnvironment(res.getInt("environment") == 2 ? "PRODUCTION" : "QA")
                .setCollector(UserSession.getInstance(activity).userCode)
                .create();

        // show report activity
        try {
            // The client's API URI is passed as the intent data; a failure to start is shown in an
            // error dialog.
            Intent intent = new Intent("com.quarenia.micropagos.action.REPORT", activity.apiClient.getApiUri());
            activity.startActivity(intent);
        } catch (Exception e) {
            UiUtils.showErrorDialog(activity, e.getMessage());
        }
    }
}
