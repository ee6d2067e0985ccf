/*
 * Handles the server reply to the save-time getNewCustomerData request. With info and create=true,
 * the info text is offered in a yes/cancel dialog, and yes saves and closes through
 * ConfirmResultListener. Info without create is shown as an error and nothing is saved.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewCustomerDataCallback extends ApiClient.ResponseCallback {

    public final SaveClickListener listener;

    @Override
    public final void onResult(JSONObject response) throws JSONException {

        CustomerEditActivity activityPtr = listener.owner;
        if (ApiClient.showErrorIfAny(activityPtr, response, 1)) {
            return;
        }

        if (response.has("info") && response.optBoolean("create", false)) {
            UiUtils.createSimpleDialog(activityPtr, activityPtr.getString(R.string.customer), response.getString("info"), R.string.yes, R.string.cancel, new ConfirmResultListener(this), null, true).show();
            return;
        }

        if (response.has("info")) {
            UiUtils.showErrorDialog(activityPtr, response.getString("info"));
        }

    }

    public NewCustomerDataCallback(SaveClickListener listener) {
        this.listener = listener;
    }

}
