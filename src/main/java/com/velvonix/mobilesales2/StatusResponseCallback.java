/*
 * Handles the payment status reply. If the reply holds an error, that error is shown and nothing
 * else happens. A reply with a transaction_id finishes the payment screen, a reply with only info
 * shows it as a short toast, and any other reply does nothing.
 */
package com.velvonix.mobilesales2;

import android.widget.Toast;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseCallback extends ApiClient.ResponseCallback {
	public final StatusCheckClickListener clickListener;
	
	public StatusResponseCallback(StatusCheckClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public final void onResult(JSONObject jresponse) throws JSONException {
		if (ApiClient.showErrorIfAny(clickListener.activity, jresponse, 1)) {
			return;
		}
		// finishWithResult needs all seven payment fields; if one is missing, its JSONException
		// propagates from onResult and the screen stays open.
		if (jresponse.has("transaction_id")) {
			clickListener.activity.finishWithResult(jresponse);
		} else if (jresponse.has("info")){
			 Toast.makeText(clickListener.activity, jresponse.getString("info"), Toast.LENGTH_SHORT).show();
		 }
	}
}
