/*
 * On click, sends the typed identity to the server with the findCustomerToCreateAddress action
 * while showing a sending message; FindCustomerResponseHandler processes the reply.
 */
package com.velvonix.mobilesales2;

import android.view.View;
import android.widget.EditText;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentSearchClickListener implements View.OnClickListener {
    public final CustomerAddressEditActivity activity;

    public DocumentSearchClickListener(CustomerAddressEditActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        CustomerAddressEditActivity activity = this.activity;

        try {
            String identity = ((EditText) activity.findViewById(R.id.documentEdit)).getText().toString();
            JSONObject payload = new JSONObject()
                    .put("action", "findCustomerToCreateAddress")
                    .put("identity", identity);

            ApiClient.sendRequest(payload, R.string.sending_data_ell, activity, new FindCustomerResponseHandler(this));
        } catch (JSONException ignored) {
        }
    }
}
