/*
 * Shows one sales document as a header of detail rows, a list of its lines and an optional totals
 * footer. The document is either read from the local database or requested from the server by
 * code. In the local case, onCreate builds the header and footer, onBuildSummary assembles the
 * list query, and bindItem renders each row. bindItem also caches lot text per line for the shared
 * lots button listener. When the screen is opened for a waybill entry, delivery comment and status
 * fields write straight to invoices_in_waybills; onResume re-reads the status and onBackPressed
 * reports a changed status to the caller. Menu items start follow-up documents, which
 * onActivityResult then opens in HistoryActivity.
 */
package com.velvonix.mobilesales2;

import static app.util.SoundPlayer.getDeliveryLabel;
import static app.util.SoundPlayer.getDocumentTypeName;
import static app.util.SoundPlayer.isCustomerDocumentType;
import static app.util.SoundPlayer.isIncomingType;
import static app.util.SoundPlayer.markDirty;
import static app.db.ApiClient.baseUrl;
import static app.db.ApiClient.buildErrorDialog;
import static app.db.ApiClient.currencyFormat;
import static app.db.ApiClient.database;
import static app.db.ApiClient.dateFormatDayMonthYear;
import static app.db.ApiClient.dateFromTimestamp;
import static app.db.ApiClient.dpToPx;
import static app.db.ApiClient.groupedFormat;
import static app.db.ApiClient.isEmpty;
import static app.db.ApiClient.percentFormat;
import static app.db.ApiClient.secondsOfDay;
import static app.db.ApiClient.sendRequest;
import static app.db.ApiClient.threeDecimalFormat;
import static app.db.ApiClient.timeFormat;
import static app.db.DatabaseHelper.queryInt;
import static app.db.DatabaseHelper.queryIntPair;
import static app.db.DatabaseHelper.queryIntStringPair;
import static app.db.DatabaseHelper.queryNamedValue;
import static app.db.DatabaseHelper.queryString;
import static app.db.UiUtils.createSimpleDialog;
import static app.db.UiUtils.showInfoDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.map.Map1Activity;

import app.util.SoundPlayer;
import app.db.ApiClient;
import app.db.DocumentDownloader;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.IdItem;
import app.invoice.IntPair;
import app.invoice.InvoiceOperations;
import app.invoice.InvoiceOperations.LotEntry;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves both local and remote documents; the remote flag decides whether the local
 * list query runs at all.
 */
public class InvoiceInfoActivity extends DatabaseListActivity {

	/**
	 * Row id in invoices, taken from the "id" extra; it stays 0 when the screen is opened in
	 * remote mode.
	 */
	public int invoiceId;
	/**
	 * Read from the invoices row; it picks the header layout, the menu items and whether refund
	 * percentages are shown on lines.
	 */
	public int invoiceType;
	/**
	 * Row id in invoices_in_waybills; a nonzero value turns on the delivery fields, the bottom row
	 * and the waybill-only menu items.
	 */
	public int invoiceInWaybillId;
	public boolean remote = false;
	/**
	 * Used in the detail parameter key "waybill.quantity.<id>", so waybill 12 gives
	 * "waybill.quantity.12". A nonzero value also adds the dispatch join to the list query and the
	 * hint to lot text.
	 */
	public int waybillId;
	public String customerCode; // invoice customer code
	public String customerAddressCode;
	public String documentCode;
	/**
	 * Status as first read in onCreate; onBackPressed compares it with deliveryStatus to decide
	 * whether to report a change.
	 */
	public int originalStatus; // delivery status
	/**
	 * Current delivery status, refreshed in onResume and after each status change; menu items 104
	 * and 107 refuse to run unless it is 1.
	 */
	public int deliveryStatus; // delivery status
	/**
	 * Copied from the edit_later column. When it is true, print and payment are hidden and an edit
	 * item is offered instead.
	 */
	public boolean editLater = false;

	public InvoiceItemAdapter articleAdapter; // for remote invoices
	/**
	 * Copied from the lat and lon columns; the map item is added only when both are nonzero.
	 */
	public double latitude = 0;
	public double longitude = 0;

	/**
	 * Cache keyed by invoice detail _id, filled by bindItem on the first bind of each line, so
	 * lots are loaded once per activity instance however often rows are recycled.
	 */
	public final SparseArray<LotSummary> lotSummaries = new SparseArray<InvoiceInfoActivity.LotSummary>();
	/**
	 * Shared by every lots button. The button tag, set in bindItem, carries the detail id that
	 * selects the cached summary shown in the dialog.
	 */
	public final View.OnClickListener lotsClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			int detailId = ((Integer) v.getTag()).intValue();
			final LotSummary summary = lotSummaries.get(detailId);
			if (summary != null) {
				ApiClient.buildInfoDialog(InvoiceInfoActivity.this,
						getString(R.string.selected_lots), ApiClient.fromHtml(summary.text)).show();
			}
		}
	};

	/**
	 * HTML listing of a line's lots together with how many lots it holds, as built in bindItem.
	 */
	public final class LotSummary {
		public final String text;
		public final int count;

		/**
		 * The count drives the button: 0 hides it, 1 shows the lot itself, more shows only the
		 * number of lots.
		 */
		public LotSummary(String txt, int cnt) {
			text = txt;
			count = cnt;
		}
	}

	/**
	 * Either sends the remote request or builds the local header and footer, then attaches the
	 * list and, for waybill entries, the delivery controls.
	 */
	@SuppressLint("Range")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// list item layout
		itemLayoutId = R.layout.article_in_invoice_item;

		// Remote mode sends a getInvoice request with the "code" extra, and InvoiceInfoCallback
		// handles the reply; refreshList skips the local query in this mode.
		if (getIntent().getBooleanExtra("remote", false)) {
			// remote request
			remote = true;
			String invoiceCode = getIntent().getStringExtra("code");
			try {
				JSONObject request = new JSONObject().put("action", "getInvoice");
				request.put("code", invoiceCode);
				sendRequest(request, R.string.receiving_data_ell, this, new InvoiceInfoCallback(this));
			} catch (JSONException e) {
			}
		} else {
			// local invoice
			invoiceId = getIntent().getIntExtra("id", 0);
			invoiceInWaybillId = getIntent().getIntExtra("invoice_in_waybill_id", 0);
			// The waybill id and the document type are looked up from the two ids passed in the
			// intent.
			waybillId = queryInt("select waybill_id from invoices_in_waybills where _id=?",
					new String[] { String.valueOf(invoiceInWaybillId) });
			invoiceType = queryInt("select type from invoices where _id=?", new String[] { String.valueOf(invoiceId) });

			int _5dp = dpToPx(this, 3f);
			Cursor c = null;

			// Document types accepted by isCustomerDocumentType get a header with customer,
			// address, storages and parent. Type 3 gets a storages-only header, and every other
			// type gets no header or footer.
			if (isCustomerDocumentType(invoiceType)) {

				// The customer name column comes from settings, so the select text varies with
				// configuration. Left joins keep the invoice row even when the customer, a storage
				// or the parent is missing, which yields null columns.
				c = database.rawQuery("select a.*,b." //
						+ UserSession.getInstance(this).settings.getCustomerNameColumn() //
						+ " as customer_name,c.description as origin_description"
						+ ",d.description as dest_description,e.code as parent_code" //
						+ " from invoices a" //
						+ " left join customers b on b.code=a.customer_code" //
						+ " left join storages c on c.code=a.org_storage_code" //
						+ " left join storages d on d.code=a.dest_storage_code" //
						+ " left join invoices e on e._id=a.parent_id" //
						+ " where a._id=?", new String[] { String.valueOf(invoiceId) });
				if (c.moveToNext()) {
					editLater = c.getInt(c.getColumnIndex("edit_later")) == 1;
					documentCode = c.getString(c.getColumnIndex("code"));
					setTitle(getDocumentTypeName(this, invoiceType) + " " + documentCode);

					// summary info
					LinearLayout ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setPadding(_5dp * 6, _5dp * 6, _5dp * 6, _5dp * 6);
					customerCode = c.getString(c.getColumnIndex("customer_code"));
					customerAddressCode = c.getString(c.getColumnIndex("customer_address_code"));

					// These totals are shown as stored on the invoice; only the gross total, line
					// discounts, weight and boxes are recomputed from the details below.
					double discountPercent = c.getDouble(c.getColumnIndex("discount_p"));
					double discount = c.getDouble(c.getColumnIndex("discount2"));
					double taxes = c.getDouble(c.getColumnIndex("taxes"));
					double otherCharges = c.getDouble(c.getColumnIndex("other_charges"));
					double taxableBase = c.getDouble(c.getColumnIndex("subtotal_taxable"));
					double nonTaxableBase = c.getDouble(c.getColumnIndex("subtotal_nontaxable"));
					double subtotal = c.getDouble(c.getColumnIndex("subtotal2"));
					double total = c.getDouble(c.getColumnIndex("total"));
					latitude = c.getDouble(c.getColumnIndex("lat"));
					longitude = c.getDouble(c.getColumnIndex("lon"));

					addDetailRowFromCursor(ll, R.string.code, c, "code");

					addDetailRow(ll, R.string.date,
							dateFormatDayMonthYear.format(dateFromTimestamp(c.getInt(c.getColumnIndex("create_date")))));
					// dispatch_date is a seconds timestamp, and a value of 0 or less skips both
					// dispatch rows. The time row is added only when secondsOfDay of that date is
					// above 0.
					int timestamp = c.getInt(c.getColumnIndex("dispatch_date"));
					if (timestamp > 0) {
						Date date = dateFromTimestamp(timestamp);
						addDetailRow(ll, R.string.dispatch_date, dateFormatDayMonthYear.format(date));
						if (secondsOfDay(date) > 0)
							addDetailRow(ll, R.string.dispatch_time, timeFormat.format(date));
					}

					addDetailRow(ll, R.string.customer_code, customerCode);
					addDetailRowFromCursor(ll, R.string.customer, c, "customer_name");
					// The address lookup needs both codes. It shows the address description, falls
					// back to CustomerUtil's formatted address when that is empty, and shows an
					// empty row when no address matches.
					if (customerCode != null && customerAddressCode != null) {
						Cursor ca = database.rawQuery("select * from customer_addresses where code=? and customer_code=?",
								new String[] { customerAddressCode, customerCode });
						String address = "";
						if (ca.moveToNext()) {
							address = ca.getString(ca.getColumnIndex("description"));
							if (isEmpty(address))
								address = CustomerUtil.formatAddress(this, ca);
						}
						ca.close();
						addDetailRow(ll, R.string.address, address);
					}
					// For each storage the joined description is preferred and the raw code is the
					// fallback. For example, code "S1" with no matching storage row shows "S1";
					// the row is skipped when both are empty.
					String fieldName = isEmpty(c.getString(c.getColumnIndex("origin_description"))) ? "org_storage_code"
							: "origin_description";
					if (!isEmpty(c.getString(c.getColumnIndex(fieldName)))) {
						addDetailRowFromCursor(ll, R.string.origin_storage, c, fieldName);
					}
					fieldName = isEmpty(c.getString(c.getColumnIndex("dest_description"))) ? "dest_storage_code" : "dest_description";
					if (!isEmpty(c.getString(c.getColumnIndex(fieldName)))) {
						addDetailRowFromCursor(ll, R.string.destination_storage, c, fieldName);
					}
					addDetailRowFromCursor(ll, R.string.comment, c, "comment");
					addDetailRow(ll, R.string.status, InvoiceOperations.getStatusLabel(this, c.getInt(c.getColumnIndex("status"))));
					if (!isEmpty(c.getString(c.getColumnIndex("parent_code"))))
						addDetailRow(ll, R.string.parent_document, c.getString(c.getColumnIndex("parent_code")));

					// Passing false keeps the header from being selectable as a list item.
					listView.addHeaderView(ll, null, false);

					// The parameter key joins each line to its dispatch quantity for this waybill;
					// with no waybill the key ends in ".0".
					String[] arr = new String[] { "waybill.quantity." + waybillId, String.valueOf(invoiceId) };
					double grandtotal = 0;
					double brutWeight = 0;
					double boxes = 0;
					double discountApplied = 0f;
					Cursor cd = database.rawQuery(
							"select a.*,b.box,c.value as quantity_to_dispatch " //
									+ "from invoice_details a " //
									+ "left join articles b on b.code=a.article_code " //
									+ "left join invoice_detail_params c on c.invoice_detail_id=a._id and c.code=? " //
									+ "where a.invoice_id=?"//
							, arr);
					while (cd.moveToNext()) {
						double price = cd.getDouble(cd.getColumnIndex("price"));
						// When a dispatch quantity exists, it replaces the ordered quantity in
						// every sum. Example: price 10, quantity 5, dispatch 3, discount_p 20 adds
						// 30 to grandtotal and 20 × 30 × 0.01 = 6 to discountApplied.
						String columnName = cd.isNull(cd.getColumnIndex("quantity_to_dispatch")) ? "quantity" : "quantity_to_dispatch";
						double quantity = cd.getDouble(cd.getColumnIndex(columnName));
						double factor = cd.getDouble(cd.getColumnIndex("factor"));
						double articleBox = cd.getDouble(cd.getColumnIndex("box"));
						grandtotal += (price * quantity);
						// Weight is summed as stored per line and is not multiplied by the
						// quantity.
						brutWeight += cd.getDouble(cd.getColumnIndex("brut_weight"));
						// A box size of 0 is treated as 1 to avoid dividing by zero. For example,
						// quantity 4, factor 6 and box 12 add 2 boxes.
						boxes += quantity * factor / (articleBox == 0 ? 1 : articleBox);
						discountApplied += cd.getDouble(cd.getColumnIndex("discount_p")) * (price * quantity) * 0.01;
					}
					cd.close();
					UserSession session = UserSession.getInstance(this);
					// The footer is shown unless the setting disables it. Its discount row shows
					// the stored discount2 minus the recomputed line discounts, so stored 50 with
					// line discounts of 6 shows 6 as promo and 44 as discount.
					if (session.settings.getBoolean("mobilvendor.invoice_footer.visible", true)) {
						// footer
						View summaryView = LayoutInflater.from(this).inflate(R.layout.invoice_summary, null);
						// The vehicle comes from the VEHICLE invoice parameter joined to vehicles,
						// with max_weight read as value; its rows stay hidden when no vehicle code
						// is found.
						OptionItem vehicle = queryNamedValue(
								"select b.code,b.description,b.max_weight as value from invoice_params a"
										+ " inner join vehicles b on b.code=a.value"
										+ " where a.code=? and a.invoice_id=?"//
								, new String[] { "VEHICLE", String.valueOf(invoiceId) });
						if (!isEmpty(vehicle.code)) {
							((TextView) summaryView.findViewById(R.id.vehicleView))
									.setText(vehicle.code + " " + vehicle.label);
							((TextView) summaryView.findViewById(R.id.brutWeightView))
									.setText(groupedFormat.format(brutWeight) + " / " + groupedFormat.format(vehicle.value));
							summaryView.findViewById(R.id.vehicleLayout).setVisibility(View.VISIBLE);
							summaryView.findViewById(R.id.brutWeightLayout).setVisibility(View.VISIBLE);
						}
						// The boxes row is enabled per document type, for example by the setting
						// INVOICE_INFO_BOXES_1 for type 1.
						if (session.settings.getBoolean(
								"INVOICE_INFO_BOXES_" + invoiceType, false)) {
							((TextView) summaryView.findViewById(R.id.totalBoxesView))
									.setText(groupedFormat.format(boxes));
							summaryView.findViewById(R.id.totalBoxesLayout).setVisibility(View.VISIBLE);
						}
						((TextView) summaryView.findViewById(R.id.totalBrutoView)).setText(currencyFormat.format(grandtotal));
						((TextView) summaryView.findViewById(R.id.discountPromoView))
								.setText(currencyFormat.format(discountApplied));
						((TextView) summaryView.findViewById(R.id.discountLabel))
								.setText(percentFormat.format(discountPercent) + " " + getString(R.string.discount));
						((TextView) summaryView.findViewById(R.id.discountView)).setText(
								currencyFormat.format(discount - discountApplied));
						((TextView) summaryView.findViewById(R.id.taxableBaseView)).setText(currencyFormat.format(taxableBase));
						((TextView) summaryView.findViewById(R.id.nonTaxableBaseView)).setText(currencyFormat.format(nonTaxableBase));
						((TextView) summaryView.findViewById(R.id.subtotalView)).setText(currencyFormat.format(subtotal));
						((TextView) summaryView.findViewById(R.id.taxesView)).setText(currencyFormat.format(taxes));
						((TextView) summaryView.findViewById(R.id.otherChargesView)).setText(currencyFormat.format(otherCharges));
						((TextView) summaryView.findViewById(R.id.totalView)).setText(currencyFormat.format(total));
						listView.addFooterView(summaryView, null, false);
					}
				}
				c.close();

			} else if (invoiceType == 3) {

				// Inner joins mean that if either storage code has no match, no row comes back and
				// neither the title nor the header is set.
				c = database.rawQuery("select a.*,b.description as origin_description"
						+ ",c.description as dest_description" //
						+ " from invoices a" //
						+ " inner join storages b on b.code=a.org_storage_code" //
						+ " inner join storages c on c.code=a.dest_storage_code" //
						+ " where a._id=?", new String[] { String.valueOf(invoiceId) });
				if (c.moveToNext()) {
					editLater = c.getInt(c.getColumnIndex("edit_later")) == 1;
					documentCode = c.getString(c.getColumnIndex("code"));
					setTitle(getDocumentTypeName(this, invoiceType) + " " + documentCode);

					// summary info
					LinearLayout ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setPadding(_5dp * 6, _5dp * 6, _5dp * 6, _5dp * 6);

					addDetailRowFromCursor(ll, R.string.code, c, "code");
					addDetailRow(ll, R.string.date,
							dateFormatDayMonthYear.format(dateFromTimestamp(c.getInt(c.getColumnIndex("create_date")))));
					addDetailRowFromCursor(ll, R.string.origin_storage, c, "origin_description");
					addDetailRowFromCursor(ll, R.string.destination_storage, c, "dest_description");
					addDetailRowFromCursor(ll, R.string.comment, c, "comment");
					addDetailRow(ll, R.string.status, InvoiceOperations.getStatusLabel(this, c.getInt(c.getColumnIndex("status"))));
					listView.addHeaderView(ll, null, false);
				}
				c.close();
			}

		}
		// The list is attached in every mode, after any header views have been added above.
		addListTo(middleLayout);

		// The delivery controls appear only for a waybill entry. For types 1 and 3 the comment
		// field takes 75% of the row so the status button fits beside it.
		if (invoiceInWaybillId != 0) {
			addBottomRow();
			IdItem idItem = queryIntStringPair("select status,comment from invoices_in_waybills where _id=?",
					new String[] { String.valueOf(invoiceInWaybillId) });
			originalStatus = idItem.id;
			FilterOption optionDeliveryComment = addFilterField("delivery_comment", R.string.delivery_comment_ell,
					invoiceType == 1 || invoiceType == 3 ? .75f : 1f);
			// A null stored comment is shown as an empty field.
			optionDeliveryComment.setDisplayText(idItem.label != null ? idItem.label : "");
			if (invoiceType == 1 || invoiceType == 3) {
				FilterOption optionDeliveryStatus = addFilterButton("delivery_status", getString(R.string.status), .25f);
				optionDeliveryStatus.setDisplayText(getDeliveryLabel(this, idItem.id));
				// The status is kept as its number in string form, and shouldReloadOnChange parses
				// it back.
				optionDeliveryStatus.selectedValue = String.valueOf(idItem.id);
			}
		}
	}

	/**
	 * Item ids 101 to 107 and 308 are handled in onOptionsItemSelected; the print, report and
	 * payment settings default to enabled.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		UserSession session = UserSession.getInstance(this);
		if (!remote && !editLater && session.settings.getBoolean("mobilvendor.enable_print", true)) {
			menu.add(0, 102, 0, R.string.print) //
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		if (session.settings.getBoolean("mobilvendor.enable_reports", true)) {
			menu.add(0, 103, 0, R.string.report) //
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		// A coordinate of exactly 0 counts as absent, so either one being 0 hides the map item.
		if (latitude != 0 && longitude != 0)
			menu.add(0, 101, 0, R.string.show_on_map) //
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// Follow-up documents are offered only inside a waybill. Type 1 can start a refund (type
		// 6) or a refund order (type 31), and type 2 can start an invoice (type 1), each gated by
		// a right.
		if (invoiceInWaybillId != 0) {
			if (invoiceType == 1 && session.hasRight("CreateRefund")) {
				menu.add(0, 104, 0, R.string.create_refund) //
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
			if (invoiceType == 1 && session.hasRight("CreateRefundOrder")) {
				menu.add(0, 107, 0, R.string.create_refund_order) //
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}

			if (invoiceType == 2 && session.hasRight("CreateInvoice")) {
				menu.add(0, 105, 0, R.string.create_invoice) //
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
		if (editLater) {
			menu.add(0, 106, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		// Payment is offered for type 2 documents not waiting for re-edit, when both the right and
		// the setting allow it.
		if (invoiceType == 2
				&& session.hasRight("CreatePayment")
				&& session.settings.getBoolean("mobilvendor.order.register_payment", true)
				&& !editLater) {
			menu.add(0, 308, 0, R.string.register_payment)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		UserSession session = UserSession.getInstance(this);
		switch (item.getItemId()) {
		case 101:
			// Show on map
			startActivity(new Intent(this, Map1Activity.class).putExtra("name", getString(R.string.document))
					.putExtra("description", getTitle()).putExtra("lat", latitude).putExtra("lon", longitude));
			break;
		// Any failure while creating or starting the printer is shown as an alert with the
		// exception message.
		case 102: // PRINT
			try {
				BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
				BasePrinter.createDriver(this).printImage(printer.sentCount = invoiceId, this, printer);
				printer.start();
			} catch (Exception e) {
				buildErrorDialog(this, android.R.drawable.ic_dialog_alert, e.getMessage()).show();
			}
			break;
		case 103: // Documents-reports
			DocumentDownloader.downloadDocument(this, invoiceId, invoiceType, 0, waybillId);
			break;
		// A refund requires delivery status 1. The new header receives this customer, the
		// session's current position, this code as comment and this id as parent; request code
		// 1001 routes the result to onActivityResult.
		case 104: {
			if (deliveryStatus != 1) {
				UiUtils.showErrorDialog(this, getString(R.string.invoice_must_be_delivered));
				return true;
			} else {
				startActivityForResult(
						new Intent(this, InvoiceHeaderEditActivity.class)
								.putExtra("customer_code", customerCode) //
								.putExtra("customer_address_code", customerAddressCode) //
								.putExtra("lat", session.latitude) //
								.putExtra("lon", session.longitude) //
								.putExtra("type", 6) //
								.putExtra("comment", documentCode) //
								.putExtra("parent_id", invoiceId) //
								.putExtra("waybill_id", waybillId), 1001);
			}
		}
			break;
		case 105: {
			// Only one invoice per order is allowed: any type 1 row whose parent_id is this id
			// blocks creation.
			if (queryInt("select _id from invoices where type=? and parent_id=?",
					new String[] { String.valueOf(1), String.valueOf(invoiceId) }) != 0) {
				UiUtils.showErrorDialog(this, getString(R.string.invoice_already_created));
			} else {
				startActivityForResult(
						new Intent(this, InvoiceHeaderEditActivity.class)
								.putExtra("customer_code", customerCode) //
								.putExtra("customer_address_code", customerAddressCode) //
								.putExtra("lat", session.latitude) //
								.putExtra("lon", session.longitude) //
								.putExtra("type", 1) //
								.putExtra("comment", documentCode) //
								.putExtra("parent_id", invoiceId) //
								.putExtra("waybill_id", waybillId), 1003);
			}
		}
			break;
		case 106: {
			// Reopening for edit runs inside one database transaction. It clears confirm_date and
			// edit_later, then calls updateInventory with 1 for incoming types or -1 for type 6,
			// and all of it commits or rolls back together.
			database.beginTransaction();
			try {
				database.execSQL("update invoices set confirm_date=0,edit_later=0 where _id=?",
						new Object[] { invoiceId });
				if (isIncomingType(invoiceType)) {
					InvoiceOperations.updateInventory(invoiceId, 1, true);
				} else if (invoiceType == 6) {
					InvoiceOperations.updateInventory(invoiceId, -1, true);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			// The caller receives action "edit" with the type and id, and this screen closes.
			setResult(RESULT_OK, new Intent().putExtra("action", "edit") //
					.putExtra("type", invoiceType) //
					.putExtra("id", invoiceId));
			finish();
		}
			break;
		// Same rule and extras as 104, but creates type 31 and uses request code 1002.
		case 107: {
			if (deliveryStatus != 1) {
				UiUtils.showErrorDialog(this, getString(R.string.invoice_must_be_delivered));
				return true;
			} else {
				startActivityForResult(
						new Intent(this, InvoiceHeaderEditActivity.class)
								.putExtra("customer_code", customerCode) //
								.putExtra("customer_address_code", customerAddressCode) //
								.putExtra("lat", session.latitude) //
								.putExtra("lon", session.longitude) //
								.putExtra("type", 31) //
								.putExtra("comment", documentCode) //
								.putExtra("parent_id", invoiceId) //
								.putExtra("waybill_id", waybillId), 1002);
			}
		}
			break;
		case 308: // PAYMENT QUERY INVOICE CODE
			// The code is read again from invoices; an empty code consumes the action without
			// opening the payment screen.
			String orderCode = queryString("select code from invoices where _id=?",
					new String[] { String.valueOf(invoiceId) });
			if (isEmpty(orderCode))
				return true;
			Intent intent = new Intent(this, PaymentEditActivity.class);
			intent.putExtra("customer_code", customerCode);
			intent.putExtra("order_code", orderCode);
			startActivity(intent);
			break;
		}
		// The cases that break fall through to super, while the refusals in 104 and 107 and an
		// empty code in 308 return true early.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (invoiceInWaybillId != 0) {
			// The status and form_result_id are re-read on every resume, so a change made in
			// another screen shows on return. The status button is disabled once a form result is
			// attached.
			if (filters.get("delivery_status") != null) {
				IntPair idItem2 = queryIntPair("select status,form_result_id"
						+ " from invoices_in_waybills where _id=?",
						new String[] { String.valueOf(invoiceInWaybillId) });
				FilterOption selected = filters.get("delivery_status");
				selected.setDisplayText(getDeliveryLabel(this, idItem2.first));
				selected.selectedValue = String.valueOf(idItem2.first);
				((Button) filters.get("delivery_status").view).setEnabled(idItem2.second == 0);
				deliveryStatus = idItem2.first;
			}
		}
	}

	/**
	 * Parameters must be added in placeholder order: the waybill key for the join comes first,
	 * then the invoice id. With waybill 12 and invoice 40 the parameters are
	 * ["waybill.quantity.12", "40"].
	 */
	@Override
	public final void onBuildSummary(StringBuilder sql, ArrayList params) {
		UserSession session = UserSession.getInstance(this);
		sql.append("select a.*,b.code,b.").append(session.settings.getString("general.articles_view_column", "description")).append(" as description,b.pres_code");
		// Without a waybill the dispatch column is absent from the result, and bindItem detects
		// that through a column index of -1.
		if (waybillId != 0)
			sql.append(",c.value as quantity_to_dispatch");
		sql.append(" from invoice_details a");
		sql.append(" inner join articles b on b.code=a.article_code");
		if (waybillId != 0)
			sql.append(" left join invoice_detail_params c on c.invoice_detail_id=a._id and c.code=?");
		sql.append(" where a.invoice_id=?");
		if (waybillId != 0)
			params.add("waybill.quantity." + waybillId);
		params.add(String.valueOf(invoiceId));
		// In the isAlesContext case, lines are grouped by promo and promo action codes before the
		// configured sort column.
		sql.append((session.isAlesContext() ? " order by a.promo_code,a.promo_action_code,b."
				: " order by b.")
				+ session.settings.getString("general.articles_sort_column", "description"));
	}

	@Override
	public final void bindItem(View view, Cursor c) {
		TextView codeView = (TextView) view.findViewById(R.id.codeView);
		TextView descriptionView = (TextView) view.findViewById(R.id.descriptionView);
		TextView amountView = (TextView) view.findViewById(R.id.amountView);
		TextView quantityView = (TextView) view.findViewById(R.id.quantityView);
		TextView promoView = (TextView) view.findViewById(R.id.promoView);
		TextView promoIndicator = (TextView) view.findViewById(R.id.indicatorView);
		Button lotsButton = (Button) view.findViewById(R.id.defineLotsBtn);

		descriptionView.setText(c.getString(c.getColumnIndex("description")));
		codeView.setText(c.getString(c.getColumnIndex("code")));

		double price = c.getDouble(c.getColumnIndex("total"));
		amountView.setText(currencyFormat.format(price));

		int features = c.getInt(c.getColumnIndex("features"));
		// Bit 0x100 of features greys out the code and description.
		int textColor = (features & 0x100) == 0x100 ? Color.LTGRAY : Color.BLACK;
		codeView.setTextColor(textColor);
		descriptionView.setTextColor(textColor);

		double quantity = c.getDouble(c.getColumnIndex("quantity"));
		StringBuilder quantityText = new StringBuilder(threeDecimalFormat.format(quantity));
		String unitCode = c.getString(c.getColumnIndex("unit_code"));
		if (!isEmpty(unitCode))
			quantityText.append(" " + unitCode);
		int columnIndex = c.getColumnIndex("quantity_to_dispatch");
		CharSequence toDispatch;
		// A second line is added only when the dispatch quantity is below the ordered one: red "do
		// not dispatch" when it is 0, blue "to dispatch" otherwise. For example, ordered 5 with
		// dispatch 3 shows 3 in blue; the text goes through fromHtml only in this case.
		if (columnIndex != -1 && !c.isNull(columnIndex) && c.getDouble(columnIndex) < quantity) {
			double toDispatchQuantity = c.getDouble(columnIndex);
			quantityText.append(toDispatchQuantity == 0 ? "<br><font color='red'>" : "<br><font color='blue'>");
			quantityText.append(getString(toDispatchQuantity == 0 ? R.string.do_not_dispatch : R.string.to_dispatch));
			quantityText.append(": ");
			quantityText.append(threeDecimalFormat.format(c.getDouble(columnIndex)));
			if (!isEmpty(unitCode))
				quantityText.append(" " + unitCode);
			quantityText.append("</font>");
			toDispatch = ApiClient.fromHtml(quantityText.toString());
		} else {
			toDispatch = quantityText.toString();
		}
		quantityView.setText(toDispatch);

		StringBuilder promoText = new StringBuilder();
		// The discount is shown negated. Types 6 and 31 always add the refund percentage in
		// parentheses, even when it is 0.
		double discount_p = c.getDouble(c.getColumnIndex("discount_p"));
		if (discount_p != 0)
			promoText.append(percentFormat.format(-discount_p));
		if (invoiceType == 6 || invoiceType == 31) {
			double refund_p = c.getDouble(c.getColumnIndex("refund_p"));
			if (promoText.length() != 0)
				promoText.append(" ");
			promoText.append("(").append(percentFormat.format(refund_p)).append(")");
		}
		if (promoText.length() == 0) {
			promoView.setVisibility(View.GONE);
		} else {
			promoView.setText(promoText.toString());
			promoView.setVisibility(View.VISIBLE);
		}

		String comment = c.getString(c.getColumnIndex("comment"));
		// Bit 1 of features appends the product exchange label to the line comment.
		if ((c.getInt(c.getColumnIndex("features")) & 1) == 1) {
			comment = (isEmpty(comment) ? "" : comment + ", ") + getString(R.string.product_exchange);
		}

		TextView commentView = (TextView) view.findViewById(R.id.commentView);
		UiUtils.setTextOrHideView(commentView, comment);

		String promoCode = c.getString(c.getColumnIndex("promo_code"));
		String promo_action_code = c.getString(c.getColumnIndex("promo_action_code"));
		// A promo code shows the indicator, in one color when there is no promo action code and
		// another when there is.
		if (!isEmpty(promoCode)) {
			promoIndicator.setVisibility(View.VISIBLE);
			promoIndicator
					.setBackgroundColor(isEmpty(promo_action_code) ? 0xFF22AAFF : 0xFF22AA22);
		} else {
			promoIndicator.setVisibility(View.GONE);
		}
		int invoiceDetailId = c.getInt(c.getColumnIndex("_id"));

		// Each lot entry reads "n. Lot: <b>lot</b>: quantity", with an optional expire date, and
		// entries are joined by "<br>". For waybills, the hint follows after "<br/><br/>".
		LotSummary summary = lotSummaries.get(invoiceDetailId);
		if (summary == null) {
			StringBuilder sb = new StringBuilder("");
			ArrayList<LotEntry> lots = InvoiceOperations.loadLots(invoiceId, invoiceDetailId);
			int lotNumber = 0;
			for (LotEntry e : lots) {
				if (sb.length() > 0)
					sb.append("<br>");
				lotNumber++;
				sb.append(lotNumber).append(". ");
				sb.append(getString(R.string.lot)).append(": <b>").append(e.lot).append("</b>");
				sb.append(": ").append(threeDecimalFormat.format(e.quantity));
				if (!isEmpty(e.expireDate)) {
					sb.append(", ").append(getString(R.string.expire_date)).append(": ").append(e.expireDate);
				}
			}
			if (sb.length() > 0 && waybillId != 0) {
				sb.append("<br/><br/><i><small><font color='blue'>*").append(getString(R.string.selected_lots_hint));
				sb.append("</font></small></i>");
			}
			summary = new LotSummary(sb.toString(), lots.size());
			lotSummaries.put(invoiceDetailId, summary);
		}

		if (summary.count == 0) {
			lotsButton.setVisibility(View.GONE);
		} else {
			lotsButton.setVisibility(View.VISIBLE);
			CharSequence lotsText;
			// With a single lot, substring(2) drops the "1." prefix. Cutting at the first "<br/>"
			// then removes the hint, which works because entries are only ever separated by
			// "<br>".
			if (summary.count == 1) {
				// single lot: show it without its number and without the hint
				String firstLot = summary.text.substring(2);
				if (waybillId != 0) {
					int hintIndex = firstLot.indexOf("<br/>");
					if (hintIndex != -1)
						firstLot = firstLot.substring(0, hintIndex);
				}
				lotsText = ApiClient.fromHtml(firstLot);
			} else {
				lotsText = getString(R.string.selected_lots) + ": " + summary.count;
			}
			lotsButton.setText(lotsText);
			// The tag gives the shared listener this line's detail id.
			lotsButton.setTag(Integer.valueOf(invoiceDetailId));
			lotsButton.setOnClickListener(lotsClickListener);
		}
	}

	/**
	 * Statuses 0 and 1 are always offered; 5 and then 2 are added only when their settings allow.
	 */
	@Override
	public final List<OptionItem> loadOptions(String sourceId) {
		UserSession session = UserSession.getInstance(this);
		if ("delivery_status".equals(sourceId)) {
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			options.add(new OptionItem(String.valueOf(0),
					getDeliveryLabel(this, 0)));
			options.add(new OptionItem(String.valueOf(1),
					getDeliveryLabel(this, 1)));
			if (session.settings.getBoolean("APP_DISPATCH_INVOICE_DELIVERY_OTHER_DAY", false))
				options.add(new OptionItem(String.valueOf(5),
						getDeliveryLabel(this, 5)));
			if (session.settings.getBoolean("APP_DISPATCH_INVOICE_CANCEL", false))
				options.add(new OptionItem(String.valueOf(2),
						getDeliveryLabel(this, 2)));
			return options;
		}
		return super.loadOptions(sourceId);
	}

	/**
	 * Both delivery fields save to invoices_in_waybills at once and return false so the list is
	 * not requeried; any other field returns true.
	 */
	@Override
	public final boolean shouldReloadOnChange(String fieldName) {
		if ("delivery_comment".equals(fieldName)) {
			database.execSQL("update invoices_in_waybills set comment=? where _id=?",
					new Object[] { filters.get(fieldName).getSelectedValue(), invoiceInWaybillId });
			return false;
		} else if ("delivery_status".equals(fieldName)) {
			final UserSession session = UserSession.getInstance(this);
			final int status = Integer.parseInt(filters.get(fieldName).getSelectedValue());
			String formCode = session.settings.getString("DISPATCH_FORM_CODE." + status, "");
			// A form code can be configured per status, for example "DISPATCH_FORM_CODE.1". When a
			// code is set and the user has the TakeQuiz right, a confirmation dialog decides the
			// change; otherwise the status is saved directly.
			if (!isEmpty(formCode) && session.hasRight("TakeQuiz")) {
				final String dispatchFormCode = formCode;
				createSimpleDialog(this, getString(R.string.confirmation), //
						getString(R.string.waybill_quiz_confirmation_fmt, dispatchFormCode), //
						R.string.yes, //
						R.string.no, //
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Date date = new Date();
								String secToken = baseUrl;
								// The time is taken in seconds since the epoch, and the same value
								// is written as both dispatch and update date.
								int now = (int) (date.getTime() / 1000L);
								int newResultId = SoundPlayer.createFormResult(InvoiceInfoActivity.this,
										dispatchFormCode, customerCode,
										customerAddressCode, 0, 0, 0, 0, true, null);
								// The status is saved only when createFormResult returns a nonzero
								// id; with 0 nothing is written and deliveryStatus stays as it
								// was.
								if (newResultId == 0)
									return;
								database.execSQL(
										"update invoices_in_waybills set form_result_id=?,status=?,lat=?,lon=?,dispatch_date=?,update_date=? where _id=?"//
										, new Object[] { newResultId, filters.get("delivery_status").getSelectedValue()//
												, session.latitude, session.longitude, now, now, invoiceInWaybillId });
								markDirty(InvoiceInfoActivity.this, "deliveries", 1, true);
								LocationService.recordLocation(InvoiceInfoActivity.this, invoiceInWaybillId, "invoices_in_waybills");
								// Opens the new form result for editing after the row has been
								// updated.
								startActivity(new Intent(InvoiceInfoActivity.this, HistoryActivity.class) //
										.putExtra("customer_code", customerCode) //
										.putExtra("id_to_edit", newResultId) //
										.putExtra("view_type", 11));
								deliveryStatus = status;
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Declining only resets the field display and value to status 0.
								// Nothing is written to the database and deliveryStatus is left
								// unchanged.
								FilterOption selected = filters.get("delivery_status");
								selected.setDisplayText(getDeliveryLabel(InvoiceInfoActivity.this, 0));
								selected.selectedValue = String.valueOf(0);
							}
						}, false).show();
			} else {
				// Without a form, the status, position and timestamp are written directly,
				// followed by the same dirty mark and location record as the form path.
				int ts = (int) (new Date().getTime() / 1000);
				database.execSQL(
						"update invoices_in_waybills set status=?,lat=?,lon=?,dispatch_date=?,update_date=? where _id=?"//
						, new Object[] { status, session.latitude, session.longitude, ts, ts, invoiceInWaybillId });
				markDirty(this, "deliveries", 1, true);
				LocationService.recordLocation(this, invoiceInWaybillId, "invoices_in_waybills");
				deliveryStatus = status;
			}
			return false;
		}
		return true;
	}

	@Override
	public final void onItemSelected(int itemId) {
		UserSession session = UserSession.getInstance(this);
		// When enabled, the line description is followed by a blank line and by every "content"
		// parameter of the tapped detail, in _id order. The dialog opens only if at least one such
		// parameter exists.
		if (session.settings.getBoolean("INVOICE_DETAIL_PARAMS_CONTENT", false)) {
			StringBuilder content = new StringBuilder(listAdapter.getCursor().getString(
					listAdapter.getCursor().getColumnIndex("description"))).append("\r\n\r\n");
			Cursor cursor = database.rawQuery("select value from invoice_detail_params where "
					+ "invoice_detail_id=? and code=? order by _id", new String[] { String.valueOf(itemId),
					"content" });
			int count = 0;
			while (cursor.moveToNext()) {
				content.append(cursor.getString(0));
				count++;
			}
			cursor.close();
			if (count > 0) {
				showInfoDialog(InvoiceInfoActivity.this, content.toString());
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code opens the created document in HistoryActivity, with a view_type equal
		// to the type it was created with (6, 31 or 1).
		switch (requestCode) {
		case 1001: // REFUND
			if (resultCode == RESULT_OK) {
				int id = data.getIntExtra("id", 0);
				startActivity(new Intent(this, HistoryActivity.class) //
						.putExtra("customer_code", customerCode) //
						.putExtra("id_to_edit", id).putExtra("view_type", 6));
			}
			break;
		case 1002: // REFUND ORDER
			if (resultCode == RESULT_OK) {
				int id = data.getIntExtra("id", 0);
				startActivity(new Intent(this, HistoryActivity.class) //
						.putExtra("customer_code", customerCode) //
						.putExtra("id_to_edit", id).putExtra("view_type", 31));
			}
			break;
		case 1003: // INVOICE
			if (resultCode == RESULT_OK) {
				int id = data.getIntExtra("id", 0);
				startActivity(new Intent(this, HistoryActivity.class) //
						.putExtra("customer_code", customerCode) //
						.putExtra("id_to_edit", id).putExtra("view_type", 1));
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onBackPressed() {
		// A change is reported only when the status differs from the original and is nonzero. So 0
		// changed to 1 returns delivery_status 1, while changing back to 0 reports nothing.
		if (originalStatus != deliveryStatus && deliveryStatus != 0) {
			setResult(RESULT_OK, new Intent().putExtra("action", "delivery") //
					.putExtra("delivery_status", deliveryStatus));
		}
		super.onBackPressed();
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public final void refreshList() {
		// Remote documents have no local rows, so the database query is skipped.
		if (!remote) {
			super.refreshList();
		}
	}

	/**
	 * Renders InvoiceArticle rows for remote documents, reusing views through ItemViewHolder. It
	 * has no lots, feature colors or dispatch line.
	 */
	public final class InvoiceItemAdapter extends ArrayAdapter<InvoiceArticle> {

		public InvoiceItemAdapter(InvoiceInfoActivity activity) {
			super(activity, itemLayoutId);
		}

		@Override
		public final View getView(int position, View v, ViewGroup parent) {
			InvoiceArticle article = getItem(position);
			ItemViewHolder holder;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(itemLayoutId, null);
				holder = new ItemViewHolder();
				holder.codeView = (TextView) v.findViewById(R.id.codeView);
				holder.descriptionView = (TextView) v.findViewById(R.id.descriptionView);
				holder.amountView = (TextView) v.findViewById(R.id.amountView);
				holder.quantityView = (TextView) v.findViewById(R.id.quantityView);
				holder.promoView = (TextView) v.findViewById(R.id.promoView);
				holder.commentView = (TextView) v.findViewById(R.id.commentView);
				v.setTag(holder);
			} else {
				holder = (ItemViewHolder) v.getTag();
			}

			holder.descriptionView.setText(article.articleDescription);
			holder.codeView.setText(article.articleCode);
			// The amount is computed as price × quantity, so 2.5 × 4 shows 10.
			holder.amountView.setText(currencyFormat.format(article.price * article.quantity));
			holder.quantityView.setText(threeDecimalFormat.format(article.quantity));

			StringBuilder promoText = new StringBuilder();
			double discount_p = article.discountPercent;
			if (discount_p != 0)
				promoText.append(percentFormat.format(-discount_p));
			// Discount and refund are formatted the same way as in bindItem.
			if (invoiceType == 6 || invoiceType == 31) {
				double refund_p = article.refundPercent;
				if (promoText.length() != 0)
					promoText.append(" ");
				promoText.append("(").append(percentFormat.format(refund_p)).append(")");
			}
			if (promoText.length() == 0) {
				holder.promoView.setVisibility(View.GONE);
			} else {
				holder.promoView.setText(promoText.toString());
				holder.promoView.setVisibility(View.VISIBLE);
			}
			UiUtils.setTextOrHideView(holder.commentView, article.comment);
			return v;
		}

		@Override
		public final long getItemId(int position) {
			// A row's id is simply its position.
			return position;
		}

		public final class ItemViewHolder {
			public TextView codeView;
			public TextView descriptionView;
			public TextView amountView;
			public TextView quantityView;
			public TextView promoView;
			public TextView commentView;
		}
	}

	/**
	 * One line of a remote document, read from JSON; getString and getDouble throw JSONException
	 * when a key is missing.
	 */
	public final class InvoiceArticle {
		public final String articleCode;
		public final String articleDescription, comment;
		public final double quantity, price, discountPercent, refundPercent;

		public InvoiceArticle(JSONObject o) throws JSONException {
			articleCode = o.getString("article_code");
			articleDescription = o.getString("article_description");
			comment = o.getString("comment");
			quantity = o.getDouble("quantity");
			price = o.getDouble("price");
			discountPercent = o.getDouble("discount_p");
			o.getDouble("discount2");
			refundPercent = o.getDouble("refund_p");
			o.getDouble("brut_weight");
		}
	}
}
