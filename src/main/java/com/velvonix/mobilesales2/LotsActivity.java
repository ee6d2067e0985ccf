/*
 * Lets the user split a document line's quantity across stock lots. onCreate reads the intent
 * extras and the line quantity, and loadLineLots copies the line's current lots into
 * temporary_lots. The list query from onBuildSummary joins the lot table with temporary_lots, so
 * every edit (setLotQuantity from the quantity dialog, or applyRange from the range dialog that
 * refresh opens) writes temporary_lots and then redraws the list and the summary. A lot's
 * available quantity is its stock, minus reservations, plus what this line already holds. save
 * checks the total against the line and, in one transaction, replaces the line's lot params and
 * empties temporary_lots.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.handlers.LotsDialogDismissListener;
import app.handlers.LotsModeOneClickListener;
import app.handlers.LotsModeTwoClickListener;
import app.handlers.LotsRangeDialogListener;
import app.invoice.InvoiceOperations;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks the lots of one document line: an invoice_details row (lots kept as lot, lot.expireDate,
 * lot.quantity params in invoice_detail_params) or, with the extra table=merch_inventory_details,
 * a merchandising line (the same params in params). The lots offered are the article's
 * inventory_lots in the storage, or its customer_inventory_lots for the customer movements.
 * The chosen quantities are held in temporary_lots (keyed by the lot row's rowid) until Accept
 * writes them back to the line; invoice lines also move their lot reservations.
 */
public class LotsActivity extends DatabaseListActivity {
	/**
	 * Dialog id passed to showDialog by onItemSelected and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	public static final int DIALOG_QUANTITY = 101;

	/** 0 = list only; 1 = a lot-code range is being entered; 2 = an expiry-date range. */
	public int mode = 0;
	/**
	 * Holds the inflated lots_range layout while a range dialog is open; the dialog's cancel
	 * button sets it back to null.
	 */
	public View rangeView;
	/**
	 * Set by onItemSelected just before showDialog and read by onPrepareDialog to fill the label;
	 * the dialog's accept button clears it.
	 */
	public String pendingLot;
	/**
	 * The whole-number part of pendingExactQuantity; onPrepareDialog compares the two to choose
	 * which one to show.
	 */
	public int pendingQuantity;
	private double pendingExactQuantity;

	/**
	 * The _id of the line being edited; it is 0 when the intent carries no id. invoiceId is only
	 * read for invoice lines.
	 */
	public int detailId;
	public int invoiceId;
	public String table;
	public String articleCode;
	public String storageCode;
	public String customerCode;
	public String customerAddressCode;
	public boolean merchLine;
	/**
	 * True only for a merchandising line whose movement extra is recall, loss or inventory; it
	 * switches every query to customer_inventory_lots.
	 */
	public boolean customerLots;
	/**
	 * For an invoice line this is quantity*factor, so lot quantities are compared in the factored
	 * unit.
	 */
	public double lineQuantity;
	public TextView summaryView;
	/** Quantities this line already holds per lot, reserved by it and so available to it again. */
	public final HashMap<String, Double> ownLots = new HashMap<String, Double>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailId = getIntent().getIntExtra("id", 0);
		table = getIntent().getStringExtra("table");
		articleCode = getIntent().getStringExtra("article_code");
		storageCode = getIntent().getStringExtra("storage_code");
		customerCode = getIntent().getStringExtra("customer_code");
		customerAddressCode = getIntent().getStringExtra("customer_address_code");
		String movement = getIntent().getStringExtra("movement");
		merchLine = "merch_inventory_details".equals(table);
		customerLots = merchLine && ("recall".equals(movement) || "loss".equals(movement) || "inventory".equals(movement));

		// A missing description falls back to the article code in the title.
		String description = DatabaseHelper.queryString("select description from articles where code=?", new String[] { articleCode });
		setTitle(getString(R.string.define_lots) + ": " + (description == null ? articleCode : description));

		if (merchLine) {
			lineQuantity = DatabaseHelper.queryDouble("select quantity from merch_inventory_details where _id=?", new String[] { String.valueOf(detailId) });
		} else {
			lineQuantity = DatabaseHelper.queryDouble("select quantity*factor from invoice_details where _id=?", new String[] { String.valueOf(detailId) });
			invoiceId = DatabaseHelper.queryInt("select invoice_id from invoice_details where _id=?", new String[] { String.valueOf(detailId) });
		}
		// Must run before the list and the summary are built, since both read temporary_lots.
		loadLineLots();

		itemLayoutId = R.layout.code_description;
		addTopRow();
		summaryView = new TextView(this);
		addViewWithWeight(summaryView, 1.0f);
		addBottomRow();
		addButton("range_code", getString(R.string.lots_by_code), 0.33f, new LotsModeOneClickListener(this));
		addButton("range_date", getString(R.string.lots_by_expire_date), 0.33f, new LotsModeTwoClickListener(this));
		addButton("accept", getString(R.string.accept), 0.34f, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save throws when the chosen total exceeds the line or a write fails; the
				// activity then stays open with its choices, and only a success returns RESULT_OK.
				try {
					save();
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
					UiUtils.showErrorDialog(LotsActivity.this, e.getMessage());
				}
			}
		});
		addListTo(middleLayout);
		// Runs after summaryView exists, so the first summary shows the quantities loaded from the
		// line.
		updateSummary();
	}

	public final String lotsTable() {
		return customerLots ? "customer_inventory_lots" : "inventory_lots";
	}

	/** The condition that places a lot row: the storage, or the customer's address. */
	public final String placeCondition(ArrayList<String> args) {
		// Arguments are appended in placeholder order and null codes become empty strings; callers
		// add their own arguments after these and must alias the lot table as a.
		args.add(articleCode == null ? "" : articleCode);
		if (customerLots) {
			args.add(customerCode == null ? "" : customerCode);
			args.add(customerAddressCode == null ? "" : customerAddressCode);
			return "a.article_code=? and a.customer_code=? and a.customer_address_code=?";
		}
		args.add(storageCode == null ? "" : storageCode);
		return "a.article_code=? and a.storage_code=?";
	}

	/** Copies the lots the line already has into temporary_lots. */
	public final void loadLineLots() {
		// Clears rows left by any earlier session, so selectedTotal counts only this line.
		ApiClient.database.execSQL("delete from temporary_lots");
		HashMap<String, Double> lots = new HashMap<String, Double>();
		ArrayList<String> order = new ArrayList<String>();
		if (merchLine) {
			// Params are read in _id order: each lot row starts a group, and the next lot.quantity
			// is credited to it. For example, rows lot=A, lot.quantity=5, lot=B, lot.quantity=2
			// give A=5 and B=2; lot.expireDate rows are ignored.
			Cursor c = ApiClient.database.rawQuery("select code,value from params where table_name=? and record_ref=? and code like ? order by _id",
					new String[] { table, String.valueOf(detailId), "lot%" });
			String current = null;
			while (c.moveToNext()) {
				if ("lot".equals(c.getString(0))) {
					current = c.getString(1);
					order.add(current);
				} else if ("lot.quantity".equals(c.getString(0)) && current != null) {
					lots.put(current, Double.parseDouble(c.getString(1)));
				}
			}
			c.close();
		} else {
			for (InvoiceOperations.LotEntry lot : InvoiceOperations.loadLots(invoiceId, detailId)) {
				order.add(lot.lot);
				lots.put(lot.lot, lot.quantity);
			}
		}
		for (String lot : order) {
			Double quantity = lots.get(lot);
			if (quantity == null)
				continue;
			// Only invoice lines record their own quantities, since only they hold reservations
			// that available() must add back.
			if (!merchLine)
				ownLots.put(lot, quantity);
			ArrayList<String> args = new ArrayList<String>();
			String where = placeCondition(args);
			args.add(lot);
			// A rowid of 0 is taken as no matching lot at this place, and that lot is not carried
			// into temporary_lots.
			int rowId = DatabaseHelper.queryInt("select a.rowid from " + lotsTable() + " a where " + where + " and a.lot=?", args.toArray(new String[args.size()]));
			if (rowId != 0)
				ApiClient.database.execSQL("insert or replace into temporary_lots (_id, quantity) values (?, ?)", new Object[] { rowId, quantity });
		}
	}

	@Override
	public void onBuildSummary(StringBuilder sb, ArrayList parameters) {
		ArrayList<String> args = new ArrayList<String>();
		String where = placeCondition(args);
		// Lots with no stock stay listed while this line has chosen them. Customer lots have no
		// reservations, so 0 is used there, and selected is null for a lot not chosen.
		sb.append("select a.rowid as _id,a.lot,a.expire_date,a.quantity,")
				.append(customerLots ? "0" : "a.quantity_reserved").append(" as quantity_reserved,t.quantity as selected from ")
				.append(lotsTable()).append(" a left join temporary_lots t on t._id=a.rowid where ").append(where)
				.append(" and (a.quantity>0 or t.quantity>0) order by a.expire_date,a.lot");
		parameters.addAll(args);
	}

	@Override
	public void bindItem(View view, Cursor c) {
		String lot = c.getString(c.getColumnIndex("lot"));
		// For example, quantity 10, reserved 4, and 3 already held by this line give 9 available.
		double available = available(lot, c.getDouble(c.getColumnIndex("quantity")), c.getDouble(c.getColumnIndex("quantity_reserved")));
		((TextView) view.findViewById(R.id.codeView)).setText(lot);
		String expireDate = c.getString(c.getColumnIndex("expire_date"));
		((TextView) view.findViewById(R.id.descriptionView)).setText((ApiClient.isEmpty(expireDate) ? "" : expireDate + "  ")
				+ getString(R.string.available) + ": " + ApiClient.threeDecimalFormat.format(available));
		((TextView) view.findViewById(R.id.numberView)).setText(c.isNull(c.getColumnIndex("selected")) ? ""
				: ApiClient.threeDecimalFormat.format(c.getDouble(c.getColumnIndex("selected"))));
	}

	/**
	 * The line's own share is added back because it is counted in quantity_reserved.
	 */
	public final double available(String lot, double quantity, double reserved) {
		Double own = ownLots.get(lot);
		return quantity - reserved + (own == null ? 0 : own);
	}

	/**
	 * Sums every temporary_lots row; this is only the line's total because loadLineLots empties
	 * the table first.
	 */
	public final double selectedTotal() {
		return DatabaseHelper.queryDouble("select sum(quantity) from temporary_lots", null);
	}

	public final void updateSummary() {
		summaryView.setText(getString(R.string.line_quantity) + ": " + ApiClient.threeDecimalFormat.format(lineQuantity) + "   "
				+ getString(R.string.selected_quantity) + ": " + ApiClient.threeDecimalFormat.format(selectedTotal()));
	}

	/** Reloads the list and the totals; in mode 1 or 2 it asks for the range to pick. */
	public final void refresh() {
		updateSummary();
		refreshList();
		// In mode 0 only the list is redrawn; otherwise each refresh inflates a new range view and
		// opens the dialog. Its cancel button resets mode to 0, so later refreshes stop asking.
		if (mode == 0)
			return;
		rangeView = LayoutInflater.from(this).inflate(R.layout.lots_range, null);
		UiUtils.createViewDialog(this, getString(mode == 1 ? R.string.lots_by_code : R.string.lots_by_expire_date), rangeView, R.string.accept, R.string.cancel,
				new LotsRangeDialogListener(this), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rangeView = null;
						mode = 0;
					}
				}, true).show();
	}

	/**
	 * Fills what the line still lacks from the lots whose code (mode 1) or expiry date (mode 2) is
	 * between from and to, earliest expiry first. Lots already chosen are left as they are.
	 */
	public final void applyRange(String from, String to) throws Exception {
		// Bounds are compared as strings, so expiry dates range correctly only when their text
		// sorts in date order.
		if (ApiClient.isEmpty(from) || ApiClient.isEmpty(to) || from.compareTo(to) > 0)
			throw new Exception(getString(R.string.invalid_range));
		ArrayList<String> args = new ArrayList<String>();
		String where = placeCondition(args);
		args.add(from);
		args.add(to);
		Cursor c = ApiClient.database.rawQuery("select a.rowid,a.lot,a.quantity," + (customerLots ? "0" : "a.quantity_reserved") + ",t.quantity from " + lotsTable()
				+ " a left join temporary_lots t on t._id=a.rowid where " + where + " and " + (mode == 2 ? "a.expire_date" : "a.lot")
				+ " between ? and ? order by a.expire_date,a.lot", args.toArray(new String[args.size()]));
		// Computed once before the loop. For example, a line of 10 with 4 chosen leaves 6; free
		// lots of 5 and 3 in expiry order then take 5 and 1.
		double remaining = lineQuantity - selectedTotal();
		boolean found = false;
		try {
			while (c.moveToNext()) {
				// Any row in the range counts, even one skipped below, so the no-lots error means
				// the range matched nothing at all.
				found = true;
				// Already chosen lots are kept as they are; the 0.0001 margin absorbs double
				// rounding in remaining.
				if (!c.isNull(4) || remaining <= 0.0001)
					continue;
				double take = Math.min(available(c.getString(1), c.getDouble(2), c.getDouble(3)), remaining);
				// A lot that is fully reserved by others gives a take of 0 or less and is passed
				// over.
				if (take <= 0)
					continue;
				ApiClient.database.execSQL("insert or replace into temporary_lots (_id, quantity) values (?, ?)", new Object[] { c.getInt(0), take });
				remaining -= take;
			}
		} finally {
			c.close();
		}
		if (!found)
			throw new Exception(getString(R.string.no_lots_in_range));
		updateSummary();
		refreshList();
	}

	@Override
	public void onItemSelected(int id) {
		// The list _id is the lot table's rowid, so id names both the lot row and its
		// temporary_lots row.
		pendingLot = DatabaseHelper.queryString("select lot from " + lotsTable() + " where rowid=?", new String[] { String.valueOf(id) });
		double selected = DatabaseHelper.queryDouble("select quantity from temporary_lots where _id=?", new String[] { String.valueOf(id) });
		// Prefills the current choice, or else what the line still lacks, never below 0: a line of
		// 10 with 7 chosen proposes 3.
		pendingExactQuantity = selected > 0 ? selected : Math.max(lineQuantity - selectedTotal(), 0);
		pendingQuantity = (int) pendingExactQuantity;
		showDialog(DIALOG_QUANTITY);
	}

	/** Sets the chosen quantity of the selected lot; 0 drops it. */
	public final void setLotQuantity(int rowId, double quantity) throws Exception {
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(rowId));
		Cursor c = ApiClient.database.rawQuery("select lot,quantity," + (customerLots ? "0" : "quantity_reserved") + " from " + lotsTable() + " where rowid=?", args.toArray(new String[1]));
		// If the row is gone, available stays 0, so only 0 passes the check.
		double available = 0;
		if (c.moveToNext())
			available = available(c.getString(0), c.getDouble(1), c.getDouble(2));
		c.close();
		// The 0.0001 margin lets a typed value match an available total that carries rounding
		// noise.
		if (quantity < 0 || quantity > available + 0.0001)
			throw new Exception(getString(R.string.lot_quantity_exceeds_fmt, ApiClient.threeDecimalFormat.format(available)));
		// Zero deletes the row instead of storing 0, so the lot leaves selectedTotal and the
		// list's selected column.
		if (quantity == 0)
			ApiClient.database.execSQL("delete from temporary_lots where _id=?", new Object[] { rowId });
		else
			ApiClient.database.execSQL("insert or replace into temporary_lots (_id, quantity) values (?, ?)", new Object[] { rowId, quantity });
		updateSummary();
		refreshList();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_QUANTITY) {
			// The dialog is built once and reused by showDialog; onPrepareDialog refills its text
			// before each showing.
			final View view = LayoutInflater.from(this).inflate(R.layout.edit_dlg, null);
			((EditText) view.findViewById(R.id.valueEdit)).setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.lot);
			builder.setView(view);
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The 0.0 default passed here, when it is used, drops the lot through
						// setLotQuantity.
						setLotQuantity(selectedId, UiUtils.getDoubleOrDefault((EditText) view.findViewById(R.id.valueEdit), 0.0));
					} catch (Exception e) {
						UiUtils.showErrorDialog(LotsActivity.this, e.getMessage());
					}
					// The pending values are cleared whether the quantity was accepted or refused.
					pendingLot = null;
					pendingQuantity = 0;
				}
			});
			builder.setNegativeButton(R.string.cancel, new LotsDialogDismissListener(this));
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_QUANTITY) {
			((TextView) dialog.findViewById(R.id.valueLabel)).setText(getString(R.string.quantity) + " (" + getString(R.string.lot) + " " + pendingLot + ")");
			EditText edit = (EditText) dialog.findViewById(R.id.valueEdit);
			// While pendingQuantity still equals the truncated exact value, the exact decimals are
			// shown: an exact value of 2.5 with a pending value of 2 shows 2.5. Whole values print
			// without a fraction, so 3.0 shows as 3.
			double value = pendingQuantity == (int) pendingExactQuantity ? pendingExactQuantity : pendingQuantity;
			edit.setText(value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
			edit.selectAll();
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Writes the chosen lots back to the line in expiry order, as lot, lot.expireDate, lot.quantity
	 * triples. An invoice line releases the reservations of its old lots and reserves the new ones.
	 */
	public final void save() throws Exception {
		double total = selectedTotal();
		// The 0.0001 margin allows rounding; a total below the line quantity is accepted.
		if (total > lineQuantity + 0.0001)
			throw new Exception(getString(R.string.lot_quantity_error_fmt, articleCode, ApiClient.threeDecimalFormat.format(total), ApiClient.threeDecimalFormat.format(lineQuantity)));
		ArrayList<String> args = new ArrayList<String>();
		String where = placeCondition(args);
		// The place arguments are built before the transaction and reused for the select below.
		ApiClient.database.beginTransaction();
		try {
			if (merchLine) {
				ApiClient.database.execSQL("delete from params where table_name=? and record_ref=? and code like ?", new Object[] { table, detailId, "lot%" });
			} else {
				// This call with false runs while the old lot params still exist; the matching
				// call with true runs after the new ones are written.
				InvoiceOperations.updateReservedLots(detailId, invoiceId, storageCode, false);
				ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id=? and code like ?", new Object[] { detailId, "lot%" });
			}
			// The inner join writes only the chosen lots at this place, ordered by expiry and then
			// lot code.
			Cursor c = ApiClient.database.rawQuery("select a.lot,a.expire_date,t.quantity from " + lotsTable() + " a inner join temporary_lots t on t._id=a.rowid where "
					+ where + " order by a.expire_date,a.lot", args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				// A null expiry is stored as an empty string, and the quantity as a double's text,
				// so 5 becomes 5.0.
				String[][] values = { { "lot", c.getString(0) }, { "lot.expireDate", c.isNull(1) ? "" : c.getString(1) }, { "lot.quantity", String.valueOf(c.getDouble(2)) } };
				for (String[] value : values) {
					if (merchLine)
						ApiClient.database.execSQL("insert into params (table_name, record_ref, code, value) values (?, ?, ?, ?)", new Object[] { table, detailId, value[0], value[1] });
					else
						ApiClient.database.execSQL("insert into invoice_detail_params (_id, invoice_detail_id, code, value) values (?, ?, ?, ?)",
								new Object[] { DatabaseHelper.minTempId("invoice_detail_params"), detailId, value[0], value[1] });
				}
			}
			c.close();
			if (!merchLine)
				InvoiceOperations.updateReservedLots(detailId, invoiceId, storageCode, true);
			// Emptied inside the transaction, so temporary_lots is cleared only when the whole
			// save commits.
			ApiClient.database.execSQL("delete from temporary_lots");
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
	}
}
