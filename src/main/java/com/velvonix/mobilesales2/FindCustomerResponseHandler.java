/*
 * Processes the server reply to the customer search. When no error is reported, it applies the
 * reply's sync data to the local tables listed by SyncActivity.defineTables. It then builds one
 * OptionItem per record, with code, name and new_address_code as tag, and shows a choice dialog
 * whose pick goes to CustomerChoiceListener.
 */
package com.velvonix.mobilesales2;

import android.content.Context;

import app.db.ApiClient;
import app.db.UiUtils;

import app.invoice.OptionItem;
import app.invoice.SyncApplier;
import app.invoice.UserSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FindCustomerResponseHandler extends ApiClient.ResponseCallback {
    public final DocumentSearchClickListener listener;

    public FindCustomerResponseHandler(DocumentSearchClickListener listener) {
        this.listener = listener;
    }

    @Override // ApiClient.ResponseCallback
    public final void onResult(JSONObject response) throws JSONException {
        // Processing continues only when showErrorIfAny returns false for the response.
        if (!ApiClient.showErrorIfAny(this.listener.activity, response, 2)) {
            ArrayList tables = new ArrayList();
            SyncActivity.defineTables(tables);
            new SyncApplier(UserSession.getInstance(this.listener.activity).userCode, tables).applyResponse(response);
            ArrayList customers = new ArrayList();
            // A reply without a "records" array throws JSONException, which onResult declares and
            // passes to its caller.
            JSONArray records = response.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                OptionItem item = new OptionItem(record.getString("code"), record.getString("name"));
                item.tag = record.getString("new_address_code");
                customers.add(item);
            }

            Context context = this.listener.activity;
            // The same list goes to the dialog and to the listener, so the clicked index selects
            // the matching item.
            UiUtils.createChoiceDialog(
                    context, context.getString(R.string.select_customer), customers, -2, R.string.cancel,
                    new CustomerChoiceListener(this, customers), null)
                    .show();
        }
    }
}
