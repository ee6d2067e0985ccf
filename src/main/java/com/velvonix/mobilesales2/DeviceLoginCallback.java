/*
 * Second step of login: handles the reply to the device "describe" request sent by
 * LoginActivity.authorize. On an error it shows the message and re-enables the form. Otherwise it
 * may store the context and switch ApiClient to the context's URL, then builds the "login"
 * request, keeps it in the static ApiClient.fallbackRequest and sends it, with
 * LoginResponseHandler handling the reply.
 */
package com.velvonix.mobilesales2;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.view.View;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceLoginCallback extends ApiClient.ResponseCallback {
	public final LoginActivity loginActivity;
	public final String deviceAction;

	public DeviceLoginCallback(LoginActivity loginActivity, String deviceAction) {
		this.loginActivity=loginActivity;
		this.deviceAction=deviceAction;
	}

	@Override
	public void onResult(JSONObject json) throws JSONException {
		LoginActivity activity=loginActivity;

		// These controls were disabled by authorize; they must be re-enabled here, or the form
		// stays locked after a failed describe.
		if(json.has("error")) {
			activity.statusView.setTextColor(Color.RED);
			activity.statusView.setText(json.getString("error"));

			activity.loginButton.setEnabled(true);
			activity.emailOrCodeEdit.setEnabled(true);
			activity.passwordEdit.setEnabled(true);
			activity.progressBar.setVisibility(View.INVISIBLE);
			return;
		}

		// The context is stored and the base URL switched only when the reply has a non-null url.
		// Otherwise the login request goes to the base URL authorize set, the fixed service.
		if(!json.isNull("url")) {
			Editor prefEditor=activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
			prefEditor.putString("context.title", json.isNull("title")?"":json.getString("title"));
			prefEditor.putString("context.short_name", json.getString("short_name"));
			prefEditor.putString("context.type", json.getString("type"));
			prefEditor.putString("context.url", json.isNull("url")?"":json.getString("url"));
			prefEditor.commit();

			ApiClient.baseUrl=json.getString("url");
		}

		String email=activity.email;
		String password=activity.password;

		String action="login";
		// The request is kept in a static field so LoginResponseHandler can strip
		// other_device_action from it and LoginActivity.onCreate can test it, together with
		// UserSession.instance, to skip the login screen.
		ApiClient.fallbackRequest=new JSONObject().put("action", action).put("email", email).put("password", password).
				put("context", activity.contextShortName);

		ApiClient.fallbackRequest.put("version", ApiClient.getVersionCode(activity)).put("version_name",
				ApiClient.getVersionName(activity)).put("device_id", ApiClient.getDeviceId(activity)).
				put("caps", "1");

		// The device action is sent only when non-empty, for example "removeSession" or "closeDay"
		// after the user confirmed a dialog.
		if(!ApiClient.isEmpty(deviceAction))
			ApiClient.fallbackRequest.put("other_device_action", deviceAction);

		ApiClient.useCache=true;
		ApiClient.sendRequest(ApiClient.fallbackRequest, 0, activity, new LoginResponseHandler(this));
	}
}
