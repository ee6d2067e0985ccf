/*
 * Records the confirmed deposit in one database transaction. It inserts a balance_debit_deposits
 * header with the selected total, then adds a detail row per selected payment and marks that
 * payment with the new deposit id. On success it clears the selection, reloads the list so the
 * deposited payments disappear, and offers a sync through SyncConfirmClickListener; on failure it
 * shows the error and rolls back.
 */
package com.velvonix.mobilesales2;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.SparseArray;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.handlers.SyncConfirmClickListener;
import app.invoice.OptionItem;
import app.invoice.UserSession;

public final class DepositConfirmListener implements DialogInterface.OnClickListener {
	public final DepositDialogListener dialogListener;
	public final OptionItem account;
	public final String number;
	
	public DepositConfirmListener(DepositDialogListener dialogListener, OptionItem account, String number) {
		this.dialogListener = dialogListener;
		this.account = account;
		this.number = number;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DepositActivity activity = dialogListener.clickListener.activity;
		String accountCode = account.code;
		String number = this.number;
		SparseArray<Double> selectedAmounts = activity.selectedAmounts;
		boolean success = false;
		ApiClient.database.beginTransaction();
		try {
			// A temporary id from minTempId keys the local header, and the detail rows and
			// payments refer to it.
			int depositId = DatabaseHelper.minTempId("balance_debit_deposits");
			ContentValues row = new ContentValues();
			row.put("_id", depositId);
			row.put("user_code", UserSession.getInstance(activity).userCode);
			row.put("account_code", accountCode);
			row.put("number", number);
			// The header amount is the total of the selected payments, not the value in the
			// dialog's amount field.
			row.put("amount", activity.getSelectedTotal());
			ApiClient.database.insertOrThrow("balance_debit_deposits", null, row);
			for (int i=0; i<selectedAmounts.size(); i++) {
				row.clear();
				row.put("payment_id", selectedAmounts.keyAt(i));
				row.put("deposit_id", depositId);
				ApiClient.database.insertOrThrow("balance_debit_deposit_details", null, row);
				// Setting deposit_id removes the payment from the undeposited list, whose query
				// keeps only rows with a null or 0 deposit_id.
				ApiClient.database.execSQL("update balance_debit set deposit_id=? where _id=?", new Object[] {depositId, selectedAmounts.keyAt(i)});
			}
			ApiClient.database.setTransactionSuccessful();
			success = true;
		} catch(Exception ex) {
			// Any failure, including one from insertOrThrow, skips setTransactionSuccessful, so
			// endTransaction rolls back the header, the details and the updates together.
			UiUtils.showErrorDialog(activity, ex.getMessage());
		} finally {
			ApiClient.database.endTransaction();
		}
		if (success) {
			selectedAmounts.clear();
			// Restarting loader 1 reloads the list, and onDataLoaded then resets the deposit
			// button.
			activity.getSupportLoaderManager().restartLoader(1, null, activity.listAdapter);
			UiUtils.createSimpleDialog(activity,
					activity.getString(R.string.deposit),
					activity.getString(R.string.deposit_registered_fmt, number),
					R.string.ok,
					0,
					new SyncConfirmClickListener(activity),
					null,
					false).show();
		}
	}
}
