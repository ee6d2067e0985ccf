/*
 * Handles the save button of the customer edit activity in one of two modes. When extraCode is
 * empty, a new customer is checked with saveCustomer(true). It is then either sent to the server
 * as a getNewCustomerData request, whose reply continues in NewCustomerDataCallback, or saved
 * locally with saveCustomer(false) and returned to the caller. When extraCode holds the code of an
 * existing customer found by the lookup, the selected weeks and days are written as route_details
 * rows for that customer and its address. The activity closes only after a successful save.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.widget.AdapterView;

import androidx.fragment.app.CommonHelpers;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.IdItem;
import app.invoice.OptionItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class SaveClickListener implements android.view.View.OnClickListener {

    public final CustomerEditActivity owner;

    @Override
    public final void onClick(android.view.View view) {

        CustomerEditActivity activityInstance = this.owner;

        // extraCode is set by CustomerLookupCallback when the document belongs to an existing
        // customer.
        if (ApiClient.isEmpty(activityInstance.extraCode)) {

            if (!activityInstance.saveCustomer(true)) {
                return;
            }

            // With the setting "1" the final save waits for the server reply, so this click
            // returns without finishing.
            if ("1".equals(activityInstance.newCustomersSetting)) {

                try {
                    JSONObject params = new JSONObject().put("action", "getNewCustomerData");
                    params.put("identity_type", ((OptionItem) activityInstance.documentTypeSpinner.getSelectedItem()).code);
                    params.put("identity_", activityInstance.documentEdit.getText().toString());
                    params.put("identity", activityInstance.documentEdit.getText().toString());
                    params.put("name", activityInstance.nameEdit.getText().toString());

                    ApiClient.sendRequest(params, R.string.receiving_data_ell, activityInstance, new NewCustomerDataCallback(this));

                } catch (JSONException e) {

                }
                return;
            }

            // Local save path; if it fails the activity stays open.
            if (!activityInstance.saveCustomer(false)) {
                return;
            }

            activityInstance.setResult(Activity.RESULT_OK, new android.content.Intent().putExtra("code", activityInstance.customerCode).putExtra("address_code", activityInstance.customerAddressCode).putExtra("id", activityInstance.customerId));

        } else {

            boolean saved = false;

            // Route entries need the route section; without it the click does nothing.
            if (activityInstance.routeLayout == null) {
                return;
            }

            String errorMsg;
            java.util.ArrayList<Integer> validWeeks = activityInstance.getCheckedValues(activityInstance.weeksLayout);
            // At least one week is required unless route.supported is false or isPos is true; the
            // same rule applies to days below.
            if (!((validWeeks.size() != 0) || (!activityInstance.settings.getBoolean("route.supported", true)) || (activityInstance.isPos))) {
                errorMsg = String.format(activityInstance.getString(R.string.define_at_least_one_fmt), activityInstance.getString(R.string.week));
                UiUtils.showErrorDialog(activityInstance, errorMsg);
            } else {

                java.util.ArrayList<Integer> validDays = activityInstance.getCheckedValues(activityInstance.daysLayout);
                if (!((validDays.size() != 0) || (!activityInstance.settings.getBoolean("route.supported", true)) || (activityInstance.isPos))) {
                    errorMsg = String.format(activityInstance.getString(R.string.define_at_least_one_fmt), activityInstance.getString(R.string.day));
                    UiUtils.showErrorDialog(activityInstance, errorMsg);

                } else {

                    // customerCode is overwritten with extraCode inside the argument list, so the
                    // id lookup and every later step use the found customer. An id of 0 is treated
                    // as not found.
                    activityInstance.customerId = DatabaseHelper.queryInt("select _id from customers where code=?", new String[]{activityInstance.customerCode = activityInstance.extraCode});
                    if (activityInstance.customerId == 0) {
                        errorMsg = activityInstance.getString(R.string.not_found_fmt, activityInstance.getString(R.string.customer), activityInstance.customerCode);
                        UiUtils.showErrorDialog(activityInstance, errorMsg);
                    } else {

                        // Takes the address code returned for this customer; an empty result stops
                        // the save with a not-found message.
                        activityInstance.customerAddressCode = DatabaseHelper.queryString("select code from customer_addresses where customer_code=?", new String[]{activityInstance.customerCode});
                        if (ApiClient.isEmpty(activityInstance.customerAddressCode)) {
                            errorMsg = activityInstance.getString(R.string.not_found_fmt, activityInstance.getString(R.string.address), activityInstance.customerCode);
                            UiUtils.showErrorDialog(activityInstance, errorMsg);
                        } else {

                            // Millisecond start value T for the numeric part of each row code; it
                            // grows by one per row, so the rows get suffixes T, T+1, T+2 and their
                            // codes differ within one save.
                            long timestamp = System.currentTimeMillis();
                            AdapterView visitAfterSpinnerInstance = activityInstance.visitAfterSpinner;
                            IdItem selectedVisitItem = visitAfterSpinnerInstance == null ? null : (IdItem) visitAfterSpinnerInstance.getSelectedItem();
                            // Sequence starts one after the id of the selected "visit after" item.
                            // With no spinner or no selection it comes from CommonHelpers.currentTimeDividedBy(1000L).
                            int id = selectedVisitItem == null ? (int) CommonHelpers.currentTimeDividedBy(1000L) : 1 + selectedVisitItem.id;

                            android.content.ContentValues contentValues = new android.content.ContentValues();
                            // One route entry per selected week and day
                            int i = 0;
                            while (i < validWeeks.size()) {
                                // id is set back to currentId after each week and never changed in
                                // between, so every row written in this save carries the same
                                // sequence and new_sequence.
                                int currentId = id;
                                int j = 0;

                                // For example, weeks [1, 3] and days [2, 5] give four rows in this
                                // order: (1,2), (1,5), (3,2), (3,5).
                                while (j < validDays.size()) {
                                    int dayVal;

                                    contentValues.clear();

                                    contentValues.put("_id", DatabaseHelper.minTempId("route_details"));
                                    contentValues.put("code", ApiClient.randomString(3, "ABCDEFG") + timestamp);
                                    contentValues.put("route_code", activityInstance.routeCode);
                                    contentValues.put("customer_code", activityInstance.customerCode);
                                    contentValues.put("customer_address_code", activityInstance.customerAddressCode);
                                    contentValues.put("week", validWeeks.get(i));
                                    dayVal = validDays.get(j);
                                    contentValues.put("day", dayVal);
                                    contentValues.put("status", 1);
                                    contentValues.put("sequence", currentId);
                                    contentValues.put("new_sequence", currentId);

                                    // insertOrThrow throws on a failed insert instead of returning
                                    // -1.
                                    ApiClient.database.insertOrThrow("route_details", null, contentValues);
                                    ++timestamp;
                                    j++;
                                }

                                i++;
                                id = currentId;
                            }

                            saved = true;
                        }
                    }
                }
            }

            // Any validation or lookup failure above leaves saved false, so the activity stays
            // open showing its error dialog.
            if (!saved) return;

            // Unlike the new-customer path, no id extra is returned here.
            activityInstance.setResult(Activity.RESULT_OK, new android.content.Intent().putExtra("code", activityInstance.customerCode).putExtra("address_code", activityInstance.customerAddressCode));

        }

        // Reached only after a successful local customer save or route insert; every early return
        // skips it.
        activityInstance.finish();

    }

    public SaveClickListener(CustomerEditActivity owner) {
        this.owner = owner;
    }

}
