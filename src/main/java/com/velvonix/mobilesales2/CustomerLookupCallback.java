/*
 * Handles the reply to the new-customer lookup sent by LookupClickListener. Info with create=true
 * means the customer may be created, so the full form and the route section are revealed. Info
 * without create means the customer already exists: the identity fields are locked, the server's
 * name is shown, any sync payload is applied to local tables, and extraCode is set so the next
 * save adds route entries instead of creating a customer. A reply without info changes nothing.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.SyncApplier;
import app.invoice.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerLookupCallback extends ApiClient.ResponseCallback {

    public final LookupClickListener listener;

    @Override
    public final void onResult(JSONObject response) throws JSONException {

        CustomerEditActivity activityInstance = this.listener.owner;
        // Stops whenever showErrorIfAny returns true and leaves the error display to it.
        if (ApiClient.showErrorIfAny(activityInstance, response, 2)) {
            return;
        }

        if (response.has("info") && response.optBoolean("create", false)) {
            UiUtils.showInfoDialog(activityInstance, response.getString("info"));
            this.listener.owner.mainLayout.findViewById(R.id.allFieldsLayout).setVisibility(android.view.View.VISIBLE);
            // routeLayout may be null, so it is shown only when present.
            if (activityInstance.routeLayout != null) {
                activityInstance.routeLayout.setVisibility(android.view.View.VISIBLE);
            }
            return;
        }

        if (response.has("info")) {
            UiUtils.showInfoDialog(activityInstance, response.getString("info"));
            activityInstance.documentTypeSpinner.setEnabled(false);
            activityInstance.documentEdit.setEnabled(false);
            activityInstance.nameEdit.setText(response.getString("name"));
            activityInstance.nameEdit.setEnabled(false);

            if (response.has("sync")) {
                java.util.ArrayList<SyncActivity.TableDef> syncTables = new java.util.ArrayList<>();
                SyncActivity.defineTables(syncTables);
                // Sync data is applied under the session's user code, using the table list from
                // SyncActivity.defineTables.
                SyncApplier syncApplier = new SyncApplier(UserSession.getInstance(activityInstance).userCode, syncTables);
                syncApplier.applyResponse(response.getJSONObject("sync"));
            }

            if (activityInstance.routeLayout != null) {
                activityInstance.routeLayout.setVisibility(android.view.View.VISIBLE);
                activityInstance.saveButton.setText(R.string.save_route);
            }
            activityInstance.extraCode = response.getString("code");
        }
    }

    public CustomerLookupCallback(LookupClickListener listener) {
        this.listener = listener;
    }

}
