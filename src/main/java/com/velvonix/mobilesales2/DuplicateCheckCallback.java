/*
 * Handles the server's reply to the payment duplicate check: a reported error shows a dialog and
 * stops, a true result opens dialog 101, and a false result shows the duplicate message when one
 * is sent.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DuplicateCheckCallback extends ApiClient.ResponseCallback {

	public final ValidateClickListener validator;

	public DuplicateCheckCallback(ValidateClickListener validator) {
		this.validator = validator;
	}

	@Override
	public void onResult(JSONObject result) throws JSONException {
		boolean error = false;
		PaymentEditActivity activity = validator.activity;
		if (result.has("error")) {
			// Only plain "online" mode treats a network failure as a pass; "online.strict" shows
			// the error instead.
			if ("online".equals(activity.duplicateValidation) && result.has("network_error") && result.getBoolean("network_error"))
				result.put("result", true);
			else {
				UiUtils.showErrorDialog(activity, result.getString("error"));
				error = true;
			}
		}

		if (!error) {
			if (result.getBoolean("result"))
				activity.showDialog(101);
			else if (result.has("duplicate"))
				UiUtils.showErrorDialog(activity, result.getString("duplicate"));
		}
	}

}
