/*
 * Completes a database erase after the server accepts the password: it opens the database, clears
 * every table, closes it and reports success.
 */
package com.velvonix.mobilesales2;

import android.content.Context;

import app.db.ApiClient;
import app.db.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class EraseDatabaseCallback extends ApiClient.ResponseCallback {
    public final EraseDatabaseListener listener;

    public EraseDatabaseCallback(EraseDatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(JSONObject jsonResult) throws JSONException {
        EraseDatabaseListener a = listener;
        // An error reply is shown and leaves the data untouched.
        if (ApiClient.showErrorIfAny(a.activity, jsonResult, 2))
            return;
        Context ctx = a.activity;
        ApiClient.openDatabase(ctx);
        DatabaseHelper.clearAllTables(ApiClient.database);
        ApiClient.closeDatabase();
        ApiClient.buildErrorDialog(ctx, android.R.drawable.ic_dialog_info, ctx.getString(R.string.database_erase_success)).show();
    }
}
