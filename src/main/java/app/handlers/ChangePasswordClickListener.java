/*
 * Sends a changePassword request built from the three password fields of the dialog view. If the
 * reply is an error, the dialog is shown again so the user can retry. Otherwise any "info" text is
 * shown in a toast, the new password is placed in the login form with rememberMe set, and
 * authorization starts again.
 */
package app.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvonix.mobilesales2.LoginActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // view must be the inflated dialog that holds all three EditText ids; a missing id gives
        // null, and the getText call then throws NullPointerException.
        final View dialogView = view;
        final String oldPassword = ((EditText) dialogView.findViewById(R.id.oldPasswordEdit)).getText().toString();
        final String newPassword = ((EditText) dialogView.findViewById(R.id.newPasswordEdit)).getText().toString();
        final String retypePassword = ((EditText) dialogView.findViewById(R.id.repeatNewPasswordEdit)).getText().toString();
        // All three values are sent as typed, and the code compares none of them itself. A
        // JSONException while building the request is dropped, and nothing is sent.
        try {
            ApiClient.sendRequest(new JSONObject()
                    .put("action", "changePassword")
                    .put("old_password", oldPassword)
                    .put("new_password", newPassword)
                    .put("retype_password", retypePassword), R.string.sending_data_ell, activity, new ApiClient.ResponseCallback() {
                @Override
                public final void onResult(JSONObject response) throws JSONException {
                    // showErrorIfAny returns true when the reply held an error it displayed; only
                    // then is the dialog reopened.
                    if (ApiClient.showErrorIfAny(activity, response, 1)) {
                        activity.showChangePasswordDialog();
                    } else {
                        if (response.has("info")) {
                            Toast.makeText(activity, response.getString("info"), Toast.LENGTH_LONG).show();
                        }
                        // rememberMe and the password field are set before authorize is called, so
                        // that call runs with the new password already in place.
                        activity.rememberMe = true;
                        activity.passwordEdit.setText(newPassword);
                        activity.authorize("");
                    }
                }
            });
        }
        catch (JSONException ignored) {
        }
    }
    public final LoginActivity activity;
    public final View view;
    public ChangePasswordClickListener(LoginActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
}
