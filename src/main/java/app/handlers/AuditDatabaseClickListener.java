/*
 * Sends an auditDatabase check request when a preference is clicked and routes the reply. An
 * upload or download action stores the reply's info text on the activity and shows dialog 109 or
 * 110. Any other reply with info text shows that text in an info dialog.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class AuditDatabaseClickListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;

	public AuditDatabaseClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(Preference pref) {
		try {
			JSONObject data = new JSONObject();
			data.put("action", "auditDatabase");
			data.put("sub_action", "check");

			ApiClient.sendRequest(data, R.string.receiving_data_ell, activity,
					new ApiClient.ResponseCallback() {
						public void onResult(JSONObject result) throws JSONException {
							// A true result from showErrorIfAny ends handling here, before the
							// action field is read.
							if (ApiClient.showErrorIfAny(activity, result, 2))
								return;
							String action = result.getString("action");
							if ("upload".equals(action)) {
								// The info text goes into the activity's message field before the
								// dialog is requested.
								activity.message = result.getString("info");
								activity.showDialog(109);
							} else if ("download".equals(action)) {
								activity.message = result.getString("info");
								activity.showDialog(110);
							} else if (result.has("info"))
								UiUtils.showInfoDialog(activity, result.getString("info"));
						}
					});
		} catch (JSONException error) {
		}
		// Returns true whether or not the request could be built, so the click always counts as
		// handled.
		return true;
	}

}
