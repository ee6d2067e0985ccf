/*
 * On a "yes" answer to the printed question, with a network and the session's settings flag it
 * opens SyncActivity with request code 1001 to sync only the new payment; otherwise it finishes
 * the activity with its result and dismisses the dialog.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.content.Intent;

import app.db.ApiClient;
import app.invoice.UserSession;

public final class PrintConfirmYesListener implements DialogInterface.OnClickListener {

	public final PrintCountListener listener;

	public PrintConfirmYesListener(PrintCountListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (ApiClient.isNetworkAvailable(listener.activity) && UserSession.getInstance(listener.activity).hasSettingsFlag)
			listener.activity.startActivityForResult(new Intent(listener.activity, SyncActivity.class).putExtra("single_action", "payment").putExtra("single_record_id", listener.activity.newPaymentId), 1001);
		else {
			listener.activity.finishWithResult();
			dialog.dismiss();
		}
	}

}
