/*
 * Handles the server reply to a password change, using the new password that
 * ChangePasswordListener left on the activity.
 */
package com.velvonix.mobilesales2;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordCallback extends ApiClient.ResponseCallback {
    public final ChangePasswordListener listener;

    public ChangePasswordCallback(ChangePasswordListener l) {
        this.listener = l;
    }

    @Override
    public void onResult(JSONObject jsonResult) throws JSONException {
        final ChangePasswordListener a = listener;
        // On an error reply nothing is saved and newPassword stays set.
        if (ApiClient.showErrorIfAny(a.activity, jsonResult, 2))
            return;
        // With remember-me on, the saved password is replaced by the encrypted hex of the new one,
        // and any pending fallback request gets it too; failures here are ignored.
        if (a.activity.prefs.getBoolean("rememberMe", false)) {
            try {
                SharedPreferences.Editor ed = a.activity.prefs.edit();
                ed.putString("rememberMe.password", ApiClient.bytesToHex(ApiClient.encryptData(a.activity.newPassword.getBytes())));
                ed.commit();
                if (ApiClient.fallbackRequest != null)
                    ApiClient.fallbackRequest.put("password", a.activity.newPassword);
            } catch (Exception e) {
            }
        }
        if (jsonResult.has("info"))
            Toast.makeText(a.activity, jsonResult.getString("info"), Toast.LENGTH_LONG).show();
        // Cleared once the change has succeeded.
        a.activity.newPassword = null;
    }
}
