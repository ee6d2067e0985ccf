/*
 * Validates the deposit dialog when Save is pressed. It requires a non-empty number and a selected
 * account, showing an error and stopping at the first one missing. It then asks for confirmation
 * with the total, number and account, and passes them to DepositConfirmListener.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.OptionItem;

public final class DepositDialogListener implements DialogInterface.OnClickListener {
	public final DepositClickListener clickListener;
	public final View view;
	
	public DepositDialogListener(DepositClickListener clickListener, View view) {
		this.clickListener = clickListener;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The number is read from the dialog's edit field; isEmpty decides whether it counts as
		// given.
		String number = ((EditText)view.findViewById(R.id.numberEdit)).getEditableText().toString();
		if (ApiClient.isEmpty(number)) {
			UiUtils.showErrorDialog(clickListener.activity, clickListener.activity.getString(R.string.should_be_defined_fmt, clickListener.activity.getString(R.string.number)));
			return;
		}
		// The selection is null when the spinner has no accounts.
		OptionItem account = (OptionItem)((Spinner)view.findViewById(R.id.accountSpinner)).getSelectedItem();
		if (account==null) {
			UiUtils.showErrorDialog(clickListener.activity, clickListener.activity.getString(R.string.should_be_defined_fmt, clickListener.activity.getString(R.string.account)));
			return;
		}
		// The account label already starts with the code (set in DepositClickListener), so the
		// label alone is shown.
		String message = clickListener.activity.getString(R.string.deposit_register_confirm_fmt, ApiClient.currencyFormat.format(clickListener.activity.getSelectedTotal()), number, account.label);
		UiUtils.createSimpleDialog(clickListener.activity,
				clickListener.activity.getString(R.string.deposit),
				message,
				R.string.yes,
				R.string.no,
				new DepositConfirmListener(this, account, number),
				null,
				true).show();		
	}

}
