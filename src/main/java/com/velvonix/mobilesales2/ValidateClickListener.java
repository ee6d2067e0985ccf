/*
 * Click handler for PaymentEditActivity. With no transaction code yet, it saves the payment and
 * then either sends an online duplicate check answered by DuplicateCheckCallback, or opens dialog
 * 101 at once. With a transaction code it reprints, as long as the print limit allows.
 */
package com.velvonix.mobilesales2;

import android.view.View;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONObject;

public final class ValidateClickListener implements View.OnClickListener {

	public final PaymentEditActivity activity;

	public ValidateClickListener(PaymentEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String message = null;
		if (ApiClient.isEmpty(activity.transactionCode)) {
			// A failed save returns without showing the error dialog below.
			if (activity.save(true)) {
				// The server check runs only in an online mode with at least one duplicate field;
				// otherwise dialog 101 opens directly.
				if (("online".equals(activity.duplicateValidation) || "online.strict".equals(activity.duplicateValidation)) && activity.duplicateFields != null && activity.duplicateFields.size() > 0) {
					try {
						JSONObject duplicate = new JSONObject();
						for (int i = 0; i < activity.duplicateFields.size(); i++) {
							String fieldName = activity.duplicateFields.get(i);
							String fieldValue;
							// customer_code comes from the activity; other names are looked up as
							// payment fields, and an unknown name stops the request and shows a
							// not-found message.
							if ("customer_code".equals(fieldName))
								fieldValue = activity.customerCode;
							else {
								PaymentEditActivity.PaymentField field = activity.findField(fieldName);
								if (field != null)
									fieldValue = field.getValue2();
								else
									throw new Exception(activity.getString(R.string.not_found_fmt, activity.getString(R.string.field), fieldName));
							}
							duplicate.put(fieldName, fieldValue);
						}
						int type;
						// Type 103 is sent as 3; every other type is sent unchanged.
						if (activity.paymentType == 103)
							type = activity.paymentType - 100;
						else
							type = activity.paymentType;

						JSONObject request = new JSONObject()
								.put("action", "validatePaymentDuplicates")
								.put("type", type)
								.put("duplicate", duplicate);
						ApiClient.sendRequest(request, R.string.validating_payment_duplicates_ell, activity, new DuplicateCheckCallback(this));
						return;
					} catch (Exception ex) {
						message = ex.getMessage();
					}
				} else {
					activity.showDialog(101);
					return;
				}
			} else
				return;
		} else {
			int maxTimes = activity.maxPrintTimes;
			// A limit of 0 or less means no limit. Example: with maxPrintTimes 2, printCount 2
			// shows the limit message, while printCount 1 resets the count to 0 and prints.
			if (maxTimes <= 0 || activity.printCount != maxTimes) {
				activity.printCount = 0;
				activity.printDocument(activity.transactionCode);
				return;
			} else
				message = activity.getString(R.string.printing_is_allowed_only_times_fmt, String.valueOf(maxTimes));
		}

		UiUtils.showErrorDialog(activity, message);
	}
}
