/*
 * Looks up the entered document on the server when clicked. With newCustomersSetting "1" and the
 * full field layout still hidden, it sends getNewCustomerData with check=true, and
 * CustomerLookupCallback handles the reply. Otherwise it sends getTaxPayer, and TaxPayerCallback
 * uses the reply to prefill the form.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;
import app.invoice.OptionItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class LookupClickListener implements android.view.View.OnClickListener {

    public final CustomerEditActivity owner;

    @Override
    public final void onClick(android.view.View view) {

        if ("1".equals(this.owner.newCustomersSetting)) {
            int visibility = this.owner.mainLayout.findViewById(R.id.allFieldsLayout).getVisibility();
            // 8 is View.GONE, so the check request is made only before the full form has been
            // revealed; after that the taxpayer lookup is used.
            if (visibility == 8) {
                try {
                    JSONObject request = new JSONObject().put("action", "getNewCustomerData");
                    request.put("identity_type", ((OptionItem) this.owner.documentTypeSpinner.getSelectedItem()).code);
                    request.put("identity_", this.owner.documentEdit.getText().toString());
                    // The same document text is sent under both identity_ and identity.
                    request.put("identity", this.owner.documentEdit.getText().toString());
                    request.put("check", true);

                    ApiClient.sendRequest(request, R.string.sending_data_ell, this.owner, new CustomerLookupCallback(this));
                    return;
                } catch (JSONException e) {
                    return;
                }
            }
        }

        try {
            JSONObject requestJson = new JSONObject().put("action", "getTaxPayer");
            requestJson.put("identity_type", ((OptionItem) this.owner.documentTypeSpinner.getSelectedItem()).code);
            requestJson.put("identity_", this.owner.documentEdit.getText().toString());
            requestJson.put("identity", this.owner.documentEdit.getText().toString());

            ApiClient.sendRequest(requestJson, R.string.sending_data_ell, this.owner, new TaxPayerCallback(this));

        } catch (JSONException e) {

        }
    }

    public LookupClickListener(CustomerEditActivity customerEditActivity) {
        this.owner = customerEditActivity;
    }

}
