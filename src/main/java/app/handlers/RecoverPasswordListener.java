/*
 * Requests password recovery when the dialog button is pressed. It reads the user name from the
 * dialog view and points ApiClient at the server URL saved in Settings. It then sends a login
 * request flagged recover_password, with an empty password, the context short name, app version
 * and device id. After showErrorIfAny checks the reply, any info text is shown in an info dialog.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.velvonix.mobilesales2.LoginActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoverPasswordListener implements DialogInterface.OnClickListener {

	private final LoginActivity activity;
	private final View view;

	public RecoverPasswordListener(LoginActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		EditText usernameEdit = ((EditText)view.findViewById(R.id.valueEdit));
		String userName = usernameEdit.getEditableText().toString();
		// On an empty user name nothing is sent and the base URL is left unchanged.
		if (ApiClient.isEmpty(userName))
			return;
		SharedPreferences prefs = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// baseUrl is static, so this also changes the target of every later ApiClient request. An
		// unset context.url yields an empty string.
		ApiClient.baseUrl = prefs.getString("context.url", "");

		try {
			JSONObject data = new JSONObject();
			data.put("action", "login");
			data.put("email", userName);
			data.put("password", "");
			data.put("context", activity.contextShortName);
			data.put("version", ApiClient.getVersionCode(activity));
			data.put("version_name", ApiClient.getVersionName(activity));
			data.put("device_id", ApiClient.getDeviceId(activity));
			data.put("caps", "1");
			data.put("recover_password", true);

		    ApiClient.sendRequest(data, R.string.sending_data_ell, activity, new ApiClient.ResponseCallback() {
		    	public void onResult(JSONObject result) throws JSONException {
					if (ApiClient.showErrorIfAny(activity, result, 2))
						return;
					if (result.has("info"))
						UiUtils.showInfoDialog(activity, result.getString("info"));
		    	}
		    });

		} catch (JSONException error) {
		}
	}
	
}
