/*
 * Positive-button handler of the database-erase dialog: it sends the typed password in a
 * validateDatabaseErasePassword request and leaves the erasing to EraseDatabaseCallback.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class EraseDatabaseListener implements DialogInterface.OnClickListener {
    public final AppPreferenceActivity activity;

    public EraseDatabaseListener(AppPreferenceActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The field comes from the edit_dlg layout used by dialog 108 and is looked up through the
        // shown AlertDialog.
        String password = ((EditText) ((AlertDialog) dialog).findViewById(R.id.valueEdit)).getText().toString();
        try {
            ApiClient.sendRequest(new JSONObject().put("action", "validateDatabaseErasePassword")
                            .put("password", password),
                    R.string.sending_data_ell, activity, new EraseDatabaseCallback(this));
        } catch (JSONException e) {
        }
    }
}
