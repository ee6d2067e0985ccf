/*
 * Sends a "describe" request for the context name typed on the login screen, together with the
 * stored country code and the device id. ContextDescribeCallback handles the reply and is given
 * this listener so it can reach the activity.
 */
package com.velvonix.mobilesales2;

import android.view.View;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextNameClickListener implements View.OnClickListener {
	public final LoginActivity loginActivity;

	public ContextNameClickListener(LoginActivity activity) {
		loginActivity=activity;
	}

	@Override
	public void onClick(View v) {
		LoginActivity activity=loginActivity;

		try {
			// The base URL is reset to the fixed service here because an earlier login may have
			// pointed ApiClient at a context's own URL.
			ApiClient.baseUrl="https://v2.salesapp.example";

			JSONObject holder=new JSONObject().put("action", "describe");
			holder.put("name", activity.contextNameEdit.getText().toString()).put("country_code",
					activity.preferences.getString("context.country_code", ""));

			holder.put("device_id", ApiClient.getDeviceId(activity.getApplicationContext()));

			ApiClient.sendRequest(holder, R.string.sending_data_ell, activity, new ContextDescribeCallback(this));
		} catch(JSONException ex) {
		}
	}
}
