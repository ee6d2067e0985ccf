/*
 * Preference click handler that requests the "micropagos" schema config for the "mobilvendor" app
 * with a receiving-data message and passes the reply to RegistrationResponseHandler, which builds
 * the client and starts registration.
 */
package app.handlers;

import android.preference.Preference;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class SchemaConfigClickListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public SchemaConfigClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppPreferenceActivity activity = this.activity;
        try {
            // A JSON building failure is shown in an error dialog; the click counts as handled
            // either way.
            ApiClient.sendRequest(new JSONObject().put("action", "getSchemaConfig").put("schema", "micropagos").put("app", "mobilvendor"), R.string.receiving_data_ell, activity, new RegistrationResponseHandler(activity));
        } catch (JSONException err) {
            UiUtils.showErrorDialog(activity, err.getMessage());
        }
        return true;
    }
}
