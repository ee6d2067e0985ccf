/*
 * Opens the deposit dialog from the deposit button. It fills an account spinner from the accounts
 * of type 5, each labelled "code description", and prefills the amount with the activity's
 * selected total. Saving hands the inflated view to DepositDialogListener, which validates the
 * input.
 */
package com.velvonix.mobilesales2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.OptionItem;

import java.util.ArrayList;

public final class DepositClickListener implements View.OnClickListener {
	public final DepositActivity activity;
	
	public DepositClickListener(DepositActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		View dlgView = LayoutInflater.from(activity).inflate(R.layout.deposit_dlg, null);
		ArrayList<OptionItem> options = OptionItem.queryItems("select code,description from accounts where type=5 order by description", null);
		for (OptionItem option : options) {
			// The code is prefixed to the label; for example, code "101" with description "Main
			// bank" shows as "101 Main bank". DepositDialogListener relies on this when it builds
			// its message.
			option.label = option.code + " " + option.label;
		}
		ArrayAdapter<OptionItem> accountAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, activity, options);
		((Spinner)dlgView.findViewById(R.id.accountSpinner)).setAdapter(accountAdapter);
		((Spinner)dlgView.findViewById(R.id.accountSpinner)).setEnabled(accountAdapter.getCount()>0);
		((EditText)dlgView.findViewById(R.id.amountEdit)).setText(ApiClient.currencyFormat.format(activity.getSelectedTotal()));
		UiUtils.createViewDialog(activity, activity.getString(R.string.deposit), dlgView, R.string.save, R.string.cancel, new DepositDialogListener(this, dlgView), null, true).show();
	}
}
