/*
 * Lists the current user's payments that are not yet deposited and lets the user pick some of them
 * for a bank deposit. onBuildSummary builds the list query from the text, type and period filters,
 * and bindItem fills each row. Each checked row's absolute amount is kept in selectedAmounts,
 * keyed by its balance_debit _id, and the deposit button shows the running total.
 * DepositClickListener and the listeners after it read that selection to record the deposit. Every
 * reload clears the selection, and tapping a row opens a read-only detail dialog.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.IntPair;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DepositActivity extends DatabaseListActivity {
	/**
	 * Maps a balance_debit _id to the absolute amount of that checked payment.
	 * DepositClickListener and DepositConfirmListener read it for the total and the row ids, and
	 * onDataLoaded and a successful deposit empty it.
	 */
	public final SparseArray<Double> selectedAmounts = new SparseArray<Double>();
	public Button depositButton;

	/**
	 * Takes the row id from the tag that bindItem sets. The amount is looked up only when a row is
	 * first checked, so a repeated checked event does not query again. Unchecking removes the
	 * entry.
	 */
	public final CompoundButton.OnCheckedChangeListener paymentCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int rowId = (Integer)buttonView.getTag();
			if (isChecked && selectedAmounts.get(rowId) == null) {
				double amount = DatabaseHelper.queryDouble("select amount from balance_debit where _id="+rowId, null);
				// Stored amounts may carry a sign, so only the magnitude is kept; for example,
				// -25.5 is recorded as 25.5.
				amount = Math.abs(amount);
				selectedAmounts.put(rowId, amount);
			} else if (!isChecked) {
				selectedAmounts.delete(rowId);
			}
			// The button is enabled only while at least one row is checked, and its label shows
			// the sum, such as "Deposit: 40.00" for 15 and 25.
			depositButton.setEnabled(selectedAmounts.size() > 0);
			depositButton.setText(""+getString(R.string.deposit)+": "+ApiClient.currencyFormat.format(getSelectedTotal()));
		}
	};
	
	/**
	 * Adds up all selected amounts and returns 0 when nothing is selected. This is the amount
	 * shown on the button, prefilled in the dialog and stored on the deposit.
	 */
	public final double getSelectedTotal() {
		double amount = 0;
		for (int i=0; i<selectedAmounts.size(); i++) {
			amount += selectedAmounts.valueAt(i);
		}
		return amount;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before addListTo below, so the list is created with the payment row layout.
		itemLayoutId = R.layout.payment_for_deposit;
		
		addTopRow();
		addIcon(R.drawable.filter);
		FilterOption filterOption = addFilterField("filter", R.string.filter_ell, 0.5f);
		// An empty string means no text filter, because onBuildSummary skips the LIKE clause on
		// "".
		filterOption.selectedValue = "";
		filterOption = addFilterButton("payment_type", getString(R.string.type), 0.25f);
		// "-1" is the "all" choice, which onBuildSummary turns into cash (1) plus cheque (2).
		filterOption.selectedValue = "-1";
		filterOption.setDisplayText(getString(R.string.all));
		filterOption = addFilterButton("period", getString(R.string.period), 0.25f);
		filterOption.selectedValue = "today";
		filterOption.setDisplayText(getString(R.string.today));
		addBottomRow();
		depositButton = addIconButton("deposit", getString(R.string.deposit), 1f, 0, new DepositClickListener(this));
		// Stays disabled until paymentCheckListener records a first selection.
		depositButton.setEnabled(false);
		addListTo(middleLayout);
	}
	
	@Override
	public final void onBuildSummary(StringBuilder sb, ArrayList params) {
		String periodFilter = filters.get("period")==null ? null : filters.get("period").getSelectedValue();
		String customerNameField = UserSession.getInstance(this).settings.getCustomerNameColumn();
		// A range whose first value is 0 means no date bound, and the create_date clause is then
		// left out.
		final IntPair dateRange = ApiClient.getDateRange(periodFilter);
		sb.append("select a._id,a.type,a.doc as code,a.create_date,a.expire_date,b."+customerNameField+" as customer_name,a.comment,a.amount,a.number,c.description as bank_description from balance_debit a");
		sb.append(" inner join customers b on b.code=a.customer_code");
		sb.append(" left join banks c on c.code=a.bank_code");
		// Treats both a null and a 0 deposit_id as "not deposited". DepositConfirmListener sets
		// deposit_id, so deposited payments drop out of this list.
		sb.append(" where a.user_code=? and coalesce(a.deposit_id,0)=0");
		params.add(UserSession.getInstance(this).userCode);
		if (dateRange.first != 0) {
			params.add(String.valueOf(dateRange.first));
			params.add(String.valueOf(dateRange.second));
			sb.append(" and a.create_date>=? and a.create_date<?");
		}
		// Matches the text anywhere in the document code or the customer name; for example, "12"
		// becomes the pattern "%12%" for both placeholders.
		if (!"".equals(filters.get("filter").getSelectedValue())) {
			String filter = filters.get("filter").getSelectedValue(); 
			sb.append(" and (a.code like ? or b."+customerNameField+" like ?)");
			params.add("%"+filter+"%");
			params.add("%"+filter+"%");
		}
		// The value always comes from loadOptions or the "-1" default, so it parses as an int.
		int paymentType = Integer.parseInt(filters.get("payment_type").getSelectedValue());
		if (paymentType==-1) {
			// cash and cheque payments
			sb.append(" and a.type in (?,?)");
			params.add("1");
			params.add("2");
		} else {
			sb.append(" and a.type=?");
			params.add(paymentType+"");
		}
		sb.append(" order by a.create_date");
	}
	
	@Override
	public final void bindItem(View itemView, Cursor item) {
		int rowId = item.getInt(item.getColumnIndex("_id"));
		int paymentType = item.getInt(item.getColumnIndex("type"));
		
		String customerName = item.getString(item.getColumnIndex("customer_name"));
		String comment = item.getString(item.getColumnIndex("comment"));
		// Appends the customer name to the comment; "late" plus "Acme" gives "late, Acme", and a
		// null comment gives "Acme". With no name, the comment is left as it is.
		if (!ApiClient.isEmpty(customerName)) {
			if (!ApiClient.isEmpty(comment)) {
				comment += ", ";
			}
			comment = (comment == null ? "" : comment) + customerName;
		}

		// payment type 2 is a cheque, anything else is shown as cash
		String title = ""+(paymentType==2 ? getString(R.string.cheque) : getString(R.string.cash));
		// The title is the type word followed by the document code, such as "Cheque 1001".
		title = title+" "+item.getString(item.getColumnIndex("code"));
		((TextView)itemView.findViewById(R.id.codeView)).setText(title);
		((TextView)itemView.findViewById(R.id.commentView)).setText(comment);
		((TextView)itemView.findViewById(R.id.dateView)).setText(ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(item.getInt(item.getColumnIndex("create_date")))));
		((TextView)itemView.findViewById(R.id.amountView)).setText(ApiClient.currencyFormat.format(Math.abs(item.getDouble(item.getColumnIndex("amount")))));
		
		// Only cheques show the second line with number and bank, and every other type hides it,
		// so a recycled row view does not keep an old cheque line.
		if (paymentType==2) {
			String lbl1 = getString(R.string.number);
			String val1 = item.getString(item.getColumnIndex("number"));
			String lbl2 = getString(R.string.bank);
			String val2 = item.getString(item.getColumnIndex("bank_description"));
			((TextView)itemView.findViewById(R.id.comment2View)).setText(lbl1+": "+val1+", "+lbl2+": "+val2);
			((TextView)itemView.findViewById(R.id.comment2View)).setVisibility(View.VISIBLE);
		} else {
			((TextView)itemView.findViewById(R.id.comment2View)).setVisibility(View.GONE);
		}
		
		final CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
		// The listener is detached before setChecked, so restoring the state of a recycled view
		// does not fire paymentCheckListener with the tag of the row it showed before, which would
		// add or remove the wrong selection.
		checkBox.setOnCheckedChangeListener(null);
		// The checked state is rebuilt from selectedAmounts, and a disabled checkbox is always
		// shown unchecked and gets no listener.
		checkBox.setChecked(checkBox.isEnabled() && selectedAmounts.get(rowId)!=null);
		if (checkBox.isEnabled()) {
			checkBox.setTag(rowId);
			checkBox.setOnCheckedChangeListener(paymentCheckListener);
		}
	}
	
	@Override
	public final void onItemSelected(int rowId) {
		View dlgView = LayoutInflater.from(this).inflate(R.layout.payment_dlg, null);
		// Loads the full payment row by _id together with the customer name for the detail dialog.
		final Cursor item = ApiClient.database.rawQuery("select a.*,"+UserSession.getInstance(this).settings.getCustomerNameColumn()+" as customer_name from balance_debit a inner join customers b on b.code=a.customer_code where a._id=?", new String[] {String.valueOf(rowId)});
		if (item.moveToNext()) {
			String invoiceCode = item.getString(item.getColumnIndex("code"));
			Date createDate = ApiClient.dateFromTimestamp(item.getInt(item.getColumnIndex("create_date")));
			UiUtils.setTextOrHide((TextView)dlgView.findViewById(R.id.createDateView), ApiClient.dateFormatDayMonthYear.format(createDate));
			UiUtils.setTextOrHide((TextView)dlgView.findViewById(R.id.customerView), item.getString(item.getColumnIndex("customer_name")));
			UiUtils.setTextOrHide((TextView)dlgView.findViewById(R.id.amountView), ApiClient.currencyFormat.format(Math.abs(item.getDouble(item.getColumnIndex("amount")))));
			
			StringBuilder infoText = new StringBuilder();
			int paymentType = item.getInt(item.getColumnIndex("type"));
			// "?" is shown for any type code outside 1 to 7.
			String paymentLabel = "?";
			switch (paymentType) {
			case 1:
				paymentLabel = getString(R.string.cash);
				break;
			case 2:
				paymentLabel = getString(R.string.cheque);
				break;
			case 5:
				paymentLabel = getString(R.string.transfer);
				break;
			case 4:
				paymentLabel = getString(R.string.credit_note);
				break;
			case 3:
				paymentLabel = getString(R.string.retention);
				break;
			case 7:
				paymentLabel = getString(R.string.credit_card);
				break;
			case 6:
				paymentLabel = getString(R.string.deposit);
				break;
			}
			infoText.append(paymentLabel);
			
			if (!ApiClient.isEmpty(item.getString(item.getColumnIndex("comment")))) {
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.comment)+": "+item.getString(item.getColumnIndex("comment")));
			}
			if (paymentType==2) {
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.bank)+": "+item.getString(item.getColumnIndex("bank_code")));
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.number)+": "+item.getString(item.getColumnIndex("number")));
			} else if (paymentType==7) {
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.number)+": "+item.getString(item.getColumnIndex("number")));
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.account)+": "+item.getString(item.getColumnIndex("account")));
				infoText.append("\r\n");
				infoText.append(""+getString(R.string.valid_until)+": "+item.getString(item.getColumnIndex("vu_year"))+" / "+item.getString(item.getColumnIndex("vu_month")));
			}
			((TextView)dlgView.findViewById(R.id.infoView)).setText(infoText.toString());
			
			StringBuilder sb = new StringBuilder();
			// Lists the invoices this payment was applied to, matched by the payment's document
			// code, one "invoice: amount" per line. If there are none, a dash is shown.
			Cursor data = ApiClient.database.rawQuery("select invoice_code,amount from balance_debit_payments where payment_code=?", new String[] {invoiceCode});
			while (data.moveToNext()) {
				sb.append(data.getString(0));
				sb.append(": ");
				sb.append(ApiClient.currencyFormat.format(data.getDouble(1)));
				sb.append("\r\n");
			}
			data.close();
			((TextView)dlgView.findViewById(R.id.invoicesView)).setText(sb.length()==0 ? ApiClient.fromHtml("&mdash;") : sb.toString());
		}
		item.close();
		// The dialog is shown even when the row is not found, and its fields are then left as
		// inflated.
		UiUtils.createViewDialog(this, getString(R.string.payment), dlgView, R.string.close, 0, null, null, true).show();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public final List<OptionItem> loadOptions(String filterKey) {
		List<OptionItem> items = null;
		if ("period".equals(filterKey)) {
			items = new ArrayList<OptionItem>();
			items.add(new OptionItem("today", getString(R.string.today)));
			items.add(new OptionItem("yesterday", getString(R.string.yesterday)));
			items.add(new OptionItem("this_week", getString(R.string.this_week)));
			items.add(new OptionItem("last_week", getString(R.string.last_week)));
			items.add(new OptionItem("this_month", getString(R.string.this_month)));
			items.add(new OptionItem("last_month", getString(R.string.last_month)));
			items.add(new OptionItem("all", getString(R.string.all)));
		} else if ("payment_type".equals(filterKey)) {
			items = new ArrayList<OptionItem>();
			items.add(new OptionItem("-1", getString(R.string.all)));
			items.add(new OptionItem(String.valueOf(1), getString(R.string.cash)));
			items.add(new OptionItem(String.valueOf(2), getString(R.string.cheque)));
		} else {
			items = super.loadOptions(filterKey);
		}
		return items;
	}
	
	@Override
	public final void onDataLoaded(Cursor data) {
		// A reload, whether from a filter change or after a deposit, may drop checked rows, so the
		// selection and the button are reset to match the new list.
		selectedAmounts.clear();
		depositButton.setEnabled(false);
		depositButton.setText(R.string.deposit);
		ApiClient.setTitleWithCount(this, R.string.deposit, data.getCount());
	}
}
