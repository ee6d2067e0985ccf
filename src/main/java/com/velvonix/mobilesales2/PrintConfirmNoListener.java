/*
 * On a "no" answer to the printed question, prints again only while fewer than 3 prints are
 * counted and a nonzero maxPrintTimes is not yet reached.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;

public final class PrintConfirmNoListener implements DialogInterface.OnClickListener {

	public final PrintCountListener listener;

	public PrintConfirmNoListener(PrintCountListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PaymentEditActivity activity = listener.activity;
		if (activity.printCount < 3 && (activity.maxPrintTimes == 0 || activity.printCount < activity.maxPrintTimes))
			activity.printDocument(activity.transactionCode);
	}

}
