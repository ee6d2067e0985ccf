/*
 * Sends a "deuna.checkPaymentStatus" request for the activity's transaction id when the status
 * button is pressed, and passes the reply to StatusResponseCallback.
 */
package com.velvonix.mobilesales2;

import android.view.View;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusCheckClickListener implements View.OnClickListener {
	public final DeunaPaymentRequestActivity activity;
	
	public StatusCheckClickListener(DeunaPaymentRequestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		 try {
			 // A JSONException while building the request is ignored, and nothing is sent.
			 JSONObject request = new JSONObject().put("action", "deuna.checkPaymentStatus");
			 request.put("transaction_id", activity.transactionId);
			 ApiClient.sendRequest(request, R.string.receiving_data_ell, activity, new StatusResponseCallback(this));
		 } catch (JSONException ex) {
		 }
	}	
}
