/*
 * Final step of login: handles the reply to the "login" request sent by DeviceLoginCallback. On
 * error it clears the stored fallback request and shows the message. Known error codes lead to a
 * confirmation dialog, which later calls authorize with a device action, or to the change-password
 * dialog. On success it installs a new UserSession, saves the profile and optional encrypted
 * credentials, schedules background services and opens MainActivity.
 */
package com.velvonix.mobilesales2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.view.View;

import app.db.ApiClient;
import app.invoice.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginResponseHandler extends ApiClient.ResponseCallback {
	public final DeviceLoginCallback parent;

	public LoginResponseHandler(DeviceLoginCallback parent) {
		this.parent=parent;
	}

	@Override
	public void onResult(JSONObject json) throws JSONException {
		LoginActivity activity=parent.loginActivity;

		// The form is re-enabled on every reply, success or error.
		activity.loginButton.setEnabled(true);
		activity.emailOrCodeEdit.setEnabled(true);
		activity.passwordEdit.setEnabled(true);
		activity.progressBar.setVisibility(View.INVISIBLE);

		// fallbackRequest is static and may be sent again, so the one-time device action is
		// removed to avoid repeating it.
		ApiClient.fallbackRequest.remove("other_device_action");
		if(json.has("error")) {
			// With the request cleared, LoginActivity.onCreate will not skip the login screen on a
			// later start.
			ApiClient.fallbackRequest=null;
			activity.statusView.setTextColor(Color.RED);
			activity.statusView.setText(json.getString("error"));

			if(json.has("error_code")) {
				int errorCode=json.getInt("error_code");

				String finalMessage;
				int messageId;
				String deviceAction;

				// Codes 4001 and 4002 ask the user to confirm a device action. Code 4003 opens the
				// change-password dialog. Any other code only shows the error text.
				if(errorCode==4001) {
					finalMessage=json.getString("error");
					messageId=R.string.remove_other_session_confirm_msg;
					deviceAction="removeSession";
				} else if(errorCode==4002) {
					finalMessage=json.getString("error");
					messageId=R.string.close_day_confirm_msg;
					deviceAction="closeDay";
				} else if(errorCode==4003) {
					String password=activity.password;
					activity.showChangePasswordDialog();
					return;
				} else return;

				activity.showConfirmDialog(messageId, deviceAction, finalMessage);
			}
			return;
		}

		UserSession session=new UserSession(activity, json);
		if(UserSession.instance!=null)
			UserSession.instance=null;
		// The new session replaces any previous static instance.
		UserSession.instance=session;

		activity.statusView.setText("");

		boolean rememberMe=activity.rememberMe;
		SharedPreferences prefs=activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		Editor prefEditor=prefs.edit();
		// Credentials are encrypted and stored only for a button-press login; the profile is saved
		// in both branches and written in one commit. If encryption throws, the rest of the try
		// block is skipped, including saveProfile.
		if(rememberMe) {
			try {
				prefEditor.putString("rememberMe.email", ApiClient.bytesToHex(ApiClient.encryptData(activity.email.getBytes())));
				prefEditor.putString("rememberMe.password", ApiClient.bytesToHex(ApiClient.encryptData(activity.password.getBytes())));
				prefEditor.putBoolean("rememberMe", true);

				UserSession.getInstance(activity).saveProfile(prefEditor);
			} catch(Exception ex) {
			}
		} else UserSession.getInstance(activity).saveProfile(prefEditor);
		prefEditor.commit();

		EraseHistoryService.scheduleNextErase(activity, false, true);
		EraseHistoryService.scheduleNextErase(activity, false, false);
		TrackingService.scheduleAlarm(activity, true);
		TrackingService.scheduleAlarm(activity, false);

		// The login activity is finished before MainActivity starts, so Back does not return to
		// it.
		activity.finish();
		activity.startActivity(new Intent(activity, MainActivity.class));
	}
}
