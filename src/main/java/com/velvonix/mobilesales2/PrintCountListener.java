/*
 * Printer listener for PaymentEditActivity: on button 3 it counts the print, saves that count to
 * print_times for the transaction, and asks whether the document printed, passing each answer to
 * its confirm listener. Other button values are ignored.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;

import app.db.ApiClient;

import app.print.BasePrinter;

public final class PrintCountListener implements BasePrinter.PrinterListener {

	public final PaymentEditActivity activity;

	public PrintCountListener(PaymentEditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void statusChanged(BasePrinter printer, int button) {
		switch (button) {
			case 3 :
				activity.printCount++;
				ApiClient.database.execSQL("update balance_debit set print_times=? where code=?", new Object[] {activity.printCount, activity.transactionCode});
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				// Not cancelable, so one of the two answers must be chosen.
				alert.setCancelable(false);
				alert.setTitle(R.string.printer);
				alert.setMessage(R.string.is_document_printed_confirm);
				alert.setPositiveButton(R.string.yes, new PrintConfirmYesListener(this));
				alert.setNegativeButton(R.string.no, new PrintConfirmNoListener(this));
				alert.create().show();
				break;
		}
	}

}
