/*
 * Positive-button handler of the change-password dialog: it reads the old, new and repeated
 * password fields from the dialog layout and sends them in a changePassword request.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordListener implements DialogInterface.OnClickListener {
    public final View view;
    public final AppPreferenceActivity activity;

    public ChangePasswordListener(AppPreferenceActivity act, View v) {
        this.activity = act;
        this.view = v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        View v = this.view;
        String oldPassword = ((EditText) v.findViewById(R.id.oldPasswordEdit)).getText().toString();
        final AppPreferenceActivity a = activity;
        // Kept on the activity so that ChangePasswordCallback can store it once the server accepts
        // the change.
        a.newPassword = ((EditText) v.findViewById(R.id.newPasswordEdit)).getText().toString();
        String retype = ((EditText) v.findViewById(R.id.repeatNewPasswordEdit)).getText().toString();
        // The new and repeated passwords are not compared here; all three values go to the server.
        try {
            ApiClient.sendRequest(new JSONObject().put("action", "changePassword").put("old_password", oldPassword)
                            .put("new_password", a.newPassword).put("retype_password", retype),
                    R.string.sending_data_ell, a,
                new ChangePasswordCallback(this));
        } catch (JSONException e) {
        }
    }
}
