/*
 * Handles the server's reply about login contexts. An error shown by ApiClient.showErrorIfAny ends
 * the handling. A "contexts" array opens the activity's context picker, with a "none of these
 * options" entry that leads to ContactAdminClickListener. Otherwise any "info" text appears in an
 * info dialog.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.LoginActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginContextResponseHandler extends ApiClient.ResponseCallback {
    public final LoginActivity activity;

    @Override
    public final void onResult(JSONObject json) throws JSONException {
        LoginActivity act = this.activity;
        if (ApiClient.showErrorIfAny(act, json, 2)) {
            return;
        }
        // "contexts" is checked first, so a reply holding both "contexts" and "info" shows only
        // the picker.
        if (json.has("contexts")) {
            ContactAdminClickListener selectListener = new ContactAdminClickListener(this);
            act.showContextPicker(json.getJSONArray("contexts"), R.string.none_of_these_options, selectListener);
            return;
        }

        if (json.has("info")) {
            UiUtils.showInfoDialog(act, json.getString("info"));
        }
    }
    public LoginContextResponseHandler(LoginActivity activity) {
        this.activity = activity;
    }

}
