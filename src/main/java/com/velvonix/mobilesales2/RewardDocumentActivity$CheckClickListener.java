/*
 * Click listener for the reward document check button. It sends a getRewardDocument request with
 * the typed code and the invoice's customer and address codes, and hands the reply to
 * CheckResponseHandler.
 */
package com.velvonix.mobilesales2;

import android.view.View;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class RewardDocumentActivity$CheckClickListener implements View.OnClickListener {
        public final RewardDocumentActivity owner;

        public RewardDocumentActivity$CheckClickListener(RewardDocumentActivity owner) {
                this.owner = owner;
        }

        @Override
        public void onClick(View v) {
                try {
                        JSONObject parameters = new JSONObject()
                                        .put("action", "getRewardDocument");
                        parameters
                                        .put("code", owner.documentEdit.getEditableText().toString())
                                        .put("customer_code", owner.customerCode)
                                        .put("customer_address_code", owner.customerAddressCode);
                        ApiClient.sendRequest(parameters, R.string.receiving_data_ell, owner, new RewardDocumentActivity$CheckClickListener$CheckResponseHandler(this));
                } catch (JSONException e) {}
        }

}
