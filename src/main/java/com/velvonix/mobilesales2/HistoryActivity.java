/*
 * Lists one kind of the user's records from the local SQLite database, chosen by the view_type
 * extra: invoice-type documents, payments, installs, inventories, inventory movements, forms,
 * today's deliveries or messages. Each row opens the matching info, edit, confirm, cancel, remove,
 * print or map action. onBuildSummary writes the SQL for the current filters, bindItem draws each
 * row and onDataLoaded sums the footer total. Confirming or printing an invoice starts a chain.
 * printDocument hands a PrintStatusListener to the printer, and its dialogs call back into
 * startSequenceRegistration, startSync and loadPaymentOptions. Results from the screens it starts
 * come back through onActivityResult by request code. Fields such as documentType, balanceDebitId,
 * printCount, errorMessage and paymentOptions are written by one step and read by a later dialog
 * or callback, so the order of these calls matters.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.forms.FormEditActivity;
import com.velvonix.mobilesales2.forms.FormInfoActivity;
import com.velvonix.mobilesales2.map.Map1Activity;
import com.velvonix.mobilesales2.merch.InstallEditActivity;
import com.velvonix.mobilesales2.merch.InstallInfoActivity;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;
import com.velvonix.mobilesales2.merch.InventoryInfoActivity;
import com.velvonix.mobilesales2.merch.InventoryMovementEditActivity;
import com.velvonix.mobilesales2.merch.InventoryMovementInfoActivity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.host.PrinterBase;
import app.handlers.HistoryIdResponseHandler;
import app.handlers.HistoryRefreshClickListener;
import app.handlers.PrintTimesCallback;
import app.handlers.SchedulerCommentDialogListener;
import app.inventory.InventoryService;
import app.invoice.InvoiceOperations;
import app.invoice.IntPair;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;
import config.Preferences;
import app.util.SoundPlayer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends DatabaseListActivity {
	/**
	 * Set true once the payment choice dialog is shown and false when either of its buttons is
	 * pressed, so showPaymentOptions never stacks a second dialog on top.
	 */
	public boolean isPaymentDialogShown;
	/**
	 * Footer value that onDataLoaded rewrites after every load with the summed amount and the row
	 * count.
	 */
	public TextView totalView;
	/**
	 * documentType is copied from the long-pressed row's type column, or 0 when the query has
	 * none, and is read after a confirmation succeeds. viewType picks the table, filters, menus
	 * and editors. titleResId is the title shown with the row count.
	 */
	public int documentType, viewType, titleResId;
	/**
	 * returnOnBack comes from the "pos" extra and makes back return RESULT_OK. fastAction is
	 * passed to editors and, after a non-invoice sync, finishes this screen. selectMode makes a
	 * tap return the row id and drops the per-user limit on invoices.
	 */
	public boolean returnOnBack, fastAction, selectMode;
	/**
	 * printTimes is the payment print limit, where 0 or less means unlimited. invoiceInWaybillId
	 * comes from delivery rows, and balanceDebitId is the refund balance row that dialog 105
	 * offers to apply.
	 */
	public int printTimes, invoiceInWaybillId, balanceDebitId;
	/**
	 * Coordinates of the long-pressed row, kept for the show-on-map item; both must be nonzero for
	 * that item to appear.
	 */
	public double latitude, longitude;
	/**
	 * title is the invoice code used as the payment dialog title. customerCode narrows every query
	 * to one customer. errorMessage is appended to the confirm dialog text once. documentCode is
	 * the menu header and the map label.
	 */
	public String title, customerCode, errorMessage, documentCode;
	/**
	 * Completed print jobs for the current invoice, raised by PrintStatusListener; a declined or
	 * failed print is retried only while it stays below 3.
	 */
	public int printCount;
	/**
	 * Follow-up actions offered after an invoice. value ranks them into rounds (0 refunds, 1
	 * exchange refunds, 2 payments), and showPaymentOptions shows the lowest-valued round first.
	 */
	public final ArrayList<OptionItem> paymentOptions = new ArrayList<OptionItem>();

	/**
	 * Reads the launch extras, sets the title and row layout, then builds the filter row, the
	 * list, a footer with the total and, for transfers, a "new" button. When id_to_edit is given,
	 * it opens that record's editor at once.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Default row layout; only the messages view swaps it, because bindItem fills sender and
        // message fields there.
        itemLayoutId = R.layout.history_item;
        returnOnBack = getIntent().getBooleanExtra("pos", false);
        fastAction = getIntent().getBooleanExtra("fast_action", false);
        // With no extra the screen behaves as view type 1.
        viewType = getIntent().getIntExtra("view_type", 1);
        customerCode = getIntent().getStringExtra("customer_code");
        selectMode = getIntent().getBooleanExtra("select_object", false);
        titleResId = R.string.history;
        // View types not listed keep the generic history title set just above.
        switch (viewType) {
        case 1:
			titleResId = R.string.invoices;
			break;
		case 2:
			titleResId = R.string.orders;
			break;
		case 3:
			titleResId = R.string.transfers;
			break;
		case 4:
			titleResId = R.string.payments;
			break;
		case 6:
			titleResId = R.string.refunds;
			break;
		case 17:
			titleResId = R.string.quotes;
			break;
		case 31:
			titleResId = R.string.refund_orders;
			break;
		case 998:
			titleResId = R.string.delivery;
			break;
		case 8:
			titleResId = R.string.installs;
			break;
		case 29:
			titleResId = R.string.inventory_movements;
			break;
		case 10:
			titleResId = R.string.inventories;
			break;
		case 11:
			titleResId = R.string.forms;
			break;
		case 1000:
			titleResId = R.string.messages;
			itemLayoutId = R.layout.message_history_item;
			break;
		}
        addTopRow();
        addIcon(R.drawable.filter);
        // The delivery view gets only a full-width text field, because its query in onBuildSummary
        // uses a fixed window around today and no period or status.
        if (viewType == 998)
        	addFilterField("filter", R.string.filter_ell, 1).selectedValue = "";
        else {
        	// Invoice types get text 0.5, status 0.25 and period 0.25, so the row weights add up
        	// to 1. Status "-1" is the "all" value that onBuildSummary skips.
        	if (SoundPlayer.isInvoiceType(viewType)) {
        		addFilterField("filter", R.string.filter_ell, 0.5f).selectedValue = "";
        		FilterOption fo = addFilterButton("status", getString(R.string.status), 0.25f);
        		fo.selectedValue = "-1";
        		fo.setDisplayText(getString(R.string.all));
        	}
        	else if (viewType != 4)
        		addFilterField("filter", R.string.filter_ell, 0.75f).selectedValue = "";
        	else {
        		// Payments get a payment type button in place of status. Its "-1" is parsed as an
        		// int in onBuildSummary and means no type clause.
        		addFilterField("filter", R.string.filter_ell, 0.5f).selectedValue = "";
        		FilterOption fo = addFilterButton("payment_type", getString(R.string.type), 0.25f);
        		fo.selectedValue = "-1";
        		fo.setDisplayText(getString(R.string.all));
        	}
        	// The period starts at "today"; onBuildSummary turns the selected key into a date
        	// range through ApiClient.getDateRange.
        	FilterOption fo = addFilterButton("period", getString(R.string.period), 0.25f);
        	fo.selectedValue = "today";
        	fo.setDisplayText(getString(R.string.today));
        }
    	// The list is added after the filter row so that it sits below the filters.
    	addListTo(middleLayout);
    	// A nonzero id_to_edit opens that record's editor straight away, and each editor reports
    	// back with request code 1001. Payments, deliveries and messages have no case here, so for
    	// them the extra is ignored.
    	if (getIntent().getIntExtra("id_to_edit", 0) != 0){
    		int idToEdit = getIntent().getIntExtra("id_to_edit", 0);
    		switch (viewType) {
    		case 1:
    		case 2:
    		case 3:
    		case 6:
    		case 17:
    			openEditor(idToEdit, viewType);
    			break;
    		case 8:
    			startActivityForResult(new Intent(this, InstallEditActivity.class).putExtra("id", idToEdit).putExtra("fast_action", fastAction), 1001);
    			break;
    		case 10:
    			startActivityForResult(new Intent(this, InventoryEditActivity.class).putExtra("id", idToEdit).putExtra("fast_action", fastAction), 1001);
    			break;
    		case 31:
    			openEditor(idToEdit, viewType);
    			break;
    		case 29:
    			startActivityForResult(new Intent(this, InventoryMovementEditActivity.class).putExtra("id", idToEdit).putExtra("fast_action", fastAction), 1001);
    			break;
    		case 11:
    			startActivityForResult(new Intent(this, FormEditActivity.class).putExtra("id", idToEdit).putExtra("fast_action", fastAction), 1001);
    			break;
    		}
    	}
        // 3 dp converted to pixels so the footer padding scales with screen density.
        int pad = ApiClient.dpToPx(this, 3.0f);
    	addBottomRow().setPadding(pad, pad, pad, pad);
    	TextView tv = new TextView(this);
    	tv.setText(R.string.total);
    	UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
    	// The label takes weight 1 and fills the row, while the total has weight 0 and sits
    	// right-aligned at its natural width.
    	addViewWithWeight(tv, 1);
    	totalView = new TextView(this);
    	totalView.setText(R.string.amount);
    	UiUtils.setTextStyle(totalView, this, android.R.style.TextAppearance_Small);
    	totalView.setTypeface(null, Typeface.BOLD);
    	UiUtils.alignRight(totalView);
    	addViewWithWeight(totalView, 0);
    	// Only transfers get a "new" button. The header editor reports with 1002, and
    	// onActivityResult then opens the new document's editor.
    	if (viewType == 3) {
    		addBottomRow();
    		addButton("new", getString(R.string.new_transfer), 1, new View.OnClickListener() {
    			public void onClick(View v) {
    				startActivityForResult(new Intent(HistoryActivity.this, InvoiceHeaderEditActivity.class).putExtra("type", 3), 1002);
    			}
    		});
    	}
    }

	/**
	 * Builds the context menu from the adapter cursor's current row and stores that row's type,
	 * code and coordinates in fields that onContextItemSelected and the dialogs read later.
	 * Messages get no menu.
	 */
	@Override
	public final void onCreateItemMenu(int position, ContextMenu contextMenu) {
		if (viewType == 1000) return;
		Cursor c = listAdapter.getCursor();
		// type and invoice_in_waybill_id exist only in some view queries, so a missing column
		// reads as 0 instead of failing.
		documentType = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
		invoiceInWaybillId = c.getColumnIndex("invoice_in_waybill_id") == -1 ? 0 : c.getInt(c.getColumnIndex("invoice_in_waybill_id"));
		documentCode = c.getString(c.getColumnIndex("code"));
		latitude = c.getDouble(c.getColumnIndex("lat"));
		longitude = c.getDouble(c.getColumnIndex("lon"));
		// For payments the query aliases create_date as confirm_date, so payment rows always count
		// as confirmed.
		boolean confirmed = c.getInt(c.getColumnIndex("confirm_date")) != 0;
		contextMenu.setHeaderTitle(documentCode);
	    // Inventories offer only info and, unless mobilvendor.enable_print is off (default on),
	    // print.
	    if (viewType == 10){
			contextMenu.add(0, 101, 0, R.string.info);
			if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true))
				contextMenu.add(0, 106, 0, R.string.print);
		} else {
			// Payments offer only print, under the same enable_print setting.
			if (viewType == 4) {
				if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true))
					contextMenu.add(0, 106, 0, R.string.print);
			} else {
				// Edit, confirm and remove are offered only when position is negative and the row
				// has no confirm date. Forms and installs have no header editor, so they skip
				// edit_header.
				if (position < 0 && !confirmed) {
					contextMenu.add(0, 102, 0, R.string.edit);
					if (viewType != 11 && viewType != 8)
						contextMenu.add(0, 103, 0, R.string.edit_header);
					contextMenu.add(0, 104, 0, R.string.confirm);
					contextMenu.add(0, 107, 0, R.string.remove);
				} else {
					contextMenu.add(0, 101, 0, R.string.info);
					if (SoundPlayer.isInvoiceType(viewType)) {
						// Invoices marked edit_later (nonzero) never get a print item.
						if (c.getInt(c.getColumnIndex("edit_later")) == 0 && UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true))
							contextMenu.add(0, 106, 0, R.string.print);
						if (confirmed){
							int status = c.getInt(c.getColumnIndex("status"));
							// Cancel appears only for confirmed rows with status 1 or higher other
							// than 3, which the status filter lists as canceled, and only when
							// allow_cancel_documents is on (default off).
							if (status != 3 && status >= 1 &&
									UserSession.getInstance(this).settings.getBoolean("mobilvendor.allow_cancel_documents", false))
								contextMenu.add(0, 105, 0, R.string.cancel);
						}
					}
				}
				// A row with either coordinate at 0 gets no map item.
				if (latitude != 0 && longitude != 0)
					contextMenu.add(0, 108, 0, R.string.show_on_map);
			}
		}
	}

	/**
	 * Handles the item ids set in onCreateItemMenu, always acting on selectedId, which this class
	 * reads but never sets.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
		// Non-invoice views open their info screen without expecting a result. Invoices open
		// InvoiceInfoActivity for result 1007, so it can send back an "edit" or "delivery" action.
		case 101: // info
			if (viewType == 11) {
				intent = new Intent(HistoryActivity.this, FormInfoActivity.class);
			} else if (viewType == 8) {
				intent = new Intent(HistoryActivity.this, InstallInfoActivity.class);
			} else if (viewType == 10) {
				intent = new Intent(HistoryActivity.this, InventoryInfoActivity.class);
			} else if (viewType == 29) {
				intent = new Intent(HistoryActivity.this, InventoryMovementInfoActivity.class);
			} else {
				startActivityForResult(new Intent(this, InvoiceInfoActivity.class).putExtra("id", selectedId).putExtra("invoice_in_waybill_id", invoiceInWaybillId), 1007);
				break;
			}
			intent.putExtra("id", selectedId);
			startActivity(intent);
			break;
		// Forms and installs use their own editors; every other view goes through openEditor,
		// which picks the catalog or normal invoice editor.
		case 102: // edit
			if (viewType == 11) {
				startActivityForResult(new Intent(HistoryActivity.this, FormEditActivity.class).putExtra("id", selectedId), 1001);
			} else if (viewType == 8) {
				startActivityForResult(new Intent(HistoryActivity.this, InstallEditActivity.class).putExtra("id", selectedId), 1001);
				break;
			} else 
				openEditor(selectedId, viewType);
			break;
		case 103: // edit header
			startActivityForResult(new Intent(this, InvoiceHeaderEditActivity.class).putExtra("id", selectedId), 1001);
			break;
		case 104: // confirm
			if (SoundPlayer.isInvoiceType(viewType)) {
				// Reads the invoice type and its source storage's type. With no matching storage
				// row both stay 0, so the online stock check is skipped.
				Cursor cursor = ApiClient.database.rawQuery("select a.type,b.type from invoices a inner join storages b on b.code=a.org_storage_code where a._id=?", new String[]{String.valueOf(selectedId)});
				int type = 0;
				int storageType = 0;
				if (cursor.moveToNext()) {
					type = cursor.getInt(0);
					storageType = cursor.getInt(1);
				}
				cursor.close();
				// the stock of storages of type 3 is checked online before confirming
				if (ApiClient.isNetworkAvailable(this) && storageType == 3 &&
						UserSession.getInstance(this).settings.getBoolean("CHECK_INVENTORY_" + type, false)){
					// The confirm dialog is then shown only from the server callback. The break
					// after sendRequest keeps the unconditional showDialog below from also
					// running.
					try {
						JSONObject jobject = InvoiceOperations.buildInventoryJson(selectedId);
						ApiClient.sendRequest(jobject, R.string.checking_inventory_ell, this, new ApiClient.ResponseCallback() {

							@Override
							public void onResult(JSONObject jobject)
									throws JSONException {
								// Reset so that onPrepareDialog appends only this response's error
								// text.
								errorMessage = "";
								if (jobject.has("error"))
									errorMessage += "\r\n\r\n" + jobject.getString("error");
								// {"error":"x"} still shows the confirm dialog, with "\r\n\r\nx"
								// added to its message. A response without error and with valid
								// false shows "info" in an error dialog and no confirmation.
								// Otherwise the dialog shows normally.
								if (ApiClient.isEmpty(errorMessage) && !jobject.getBoolean("valid"))
									UiUtils.showErrorDialog(HistoryActivity.this, jobject.getString("info"));
								else 
									showDialog(101);
							}
						});
						break;
					} catch (JSONException e) {
						// If building the stock request fails, nothing is shown and the document
						// stays unconfirmed.
						break;
					}
				}
			}
			// Offline, a storage type other than 3, CHECK_INVENTORY_<type> off, or a non-invoice
			// view: the user goes straight to the confirm dialog.
			showDialog(101);
			break;
		case 105: // cancel
			showDialog(102);
			break;
		case 107: // remove
			if (SoundPlayer.isInvoiceType(viewType)) {
				// An invoice whose sequence was already incremented cannot be removed unless
				// general.edit_later.allow_remove_<viewType> is set. For example, view type 1
				// reads general.edit_later.allow_remove_1.
				int sequence_incremented = DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[]{String.valueOf(selectedId)});
				if (sequence_incremented == 1 && !UserSession.getInstance(this).settings.getBoolean("general.edit_later.allow_remove_" + viewType, false)) {
					UiUtils.showErrorDialog(this, getString(R.string.remove_sequence_violation));
					break;
				}
			}
			showDialog(103);
			break;
		case 106: // print
			// Inventories print on "printer2" with sentCount holding the id. No status listener is
			// attached, so the print-confirm chain used by invoices never starts.
			if (viewType == 10) {
				int invoiceId = selectedId;
				try {
					BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
					PrinterBase p = BasePrinter.createDriver(this);
					printer.sentCount = invoiceId;
					p.feedPaper(invoiceId, printer);
					printer.start();
				} catch (Exception e) {
					ApiClient.buildErrorDialog(this,
							android.R.drawable.ic_dialog_alert, e.getMessage())
							.show();
				}
				break;
			}
			if (viewType == 4) {
				int id = selectedId;

				// Maximum number of payment prints. 0 or less disables the limit check below.
				printTimes = UserSession.getInstance(this).settings.getInt(0, "mobilvendor.payment.max_print_times");

				// An empty code means no such payment row, and then nothing is printed.
				IdItem printInfo = DatabaseHelper.queryIntStringPair("select print_times,code from balance_debit where _id=?",
						new String[]{String.valueOf(id)});

				if (ApiClient.isEmpty(printInfo.label))
					break;

				// With a limit of 2 and print_times already 2, the user sees an error instead of a
				// third print.
				if (printTimes > 0 && printInfo.id >= printTimes) {
					UiUtils.showErrorDialog(this, getString(R.string.printing_is_allowed_only_times_fmt, String.valueOf(printTimes)));
					break;
				}

				// printCount starts from the stored print count, and the payment id goes to
				// PrintTimesCallback when the print job runs.
				printCount = printInfo.id;

				try {
					BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
					PrinterBase p = BasePrinter.createDriver(this);
					p.printRaw(printInfo.label, this, printer);
					printer.execute(new PrintTimesCallback(this, id));
				} catch (Exception e) {
					ApiClient.buildErrorDialog(this,
							android.R.drawable.ic_dialog_alert, e.getMessage())
							.show();
				}
				break;
			}
			// Each fresh invoice print resets the counter, giving PrintDeclineListener up to three
			// attempts.
			printCount = 0;
			printDocument(selectedId);
			break;
		case 108: // show on map
			intent = new Intent(this, Map1Activity.class).putExtra("type", viewType).putExtra("text", documentCode).putExtra("lat", latitude).putExtra("lon", longitude);
			startActivity(intent);
		}
		// No case returns true by itself; the base class result is returned after handling.
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the managed dialogs: 101 confirm, 102 cancel, 103 remove, 104 payment details and 105
	 * apply refund to balance. Android creates each id once and reuses it, so the listeners read
	 * viewType, selectedId and documentType when clicked, and per-show text is set in
	 * onPrepareDialog.
	 */
	@Override
	public final Dialog onCreateDialog(int id) {
		if (id == 101)
			return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm), R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int which) {	
					// Forms and installs confirm through SoundPlayer helpers. A false result
					// returns before the list is refreshed.
					if (viewType == 11) {
						if (!SoundPlayer.confirmFormResult(HistoryActivity.this, selectedId)) return;
					} else if (viewType == 8) {
						if (!SoundPlayer.confirmInstall(HistoryActivity.this, selectedId)) return;
					} else {
						// With feature 16 and a sale type, unless REVERSE_PROMOTIONS is on,
						// confirmation first passes through PromoApplyActivity. Its result 1005 is
						// handled like an editor result in onActivityResult.
						int docType = DatabaseHelper.queryInt("select type from invoices where _id=?", new String[]{String.valueOf(selectedId)});
						if (UserSession.getInstance(HistoryActivity.this).hasFeature(16)) {
							if (SoundPlayer.isSaleType(docType) && !UserSession.getInstance(HistoryActivity.this).settings.getBoolean("REVERSE_PROMOTIONS", false)) {
			                    startActivityForResult(new Intent(HistoryActivity.this, PromoApplyActivity.class).putExtra("id", selectedId), 1005);
			                    return;
							}
						}
						// Confirms the invoice, then prints it or offers applying the refund
						if (InvoiceOperations.confirmInvoice(HistoryActivity.this, selectedId, null, -1.0)) {
	                        // documentType here is the long-pressed row's type saved by
	                        // onCreateItemMenu, not docType just queried. Type 1 prints at once,
	                        // and type 6 may offer dialog 105.
	                        refreshList();
	                        if (documentType == 1) {
	                        	printCount = 0;
	                            printDocument(selectedId);
	                            return;
	                        } else if (documentType == 6) {
	                        	// Offer applying the refund to the customer's balance
								String code = "", customerCode = "";
								// Columns are read by position: 2 is code and 3 is customer_code.
								// With no row both stay empty.
								Cursor cursor = ApiClient.database.rawQuery("select _id,type,code,customer_code from invoices where _id=?", new String[]{String.valueOf(selectedId)});
								if (cursor.moveToNext()) {
									code = cursor.getString(2);
									customerCode = cursor.getString(3);
								}
								cursor.close();
								// Picks the newest balance_debit row for this customer and code
								// with a negative balance; a result of 0 is treated as no match
								// and shows nothing.
								balanceDebitId = DatabaseHelper.queryInt("select _id from balance_debit where customer_code=? and code=? and balance<0 order by create_date desc", new String[]{customerCode, code});
								if (balanceDebitId != 0)
									showDialog(105);
	                        	return;
	                        }
	                    }
						// Invoice confirmations end here whether or not confirmInvoice succeeded;
						// only forms and installs reach the refresh below.
						return;
					}
					refreshList();
				}
			}, null, true);
		if (id == 102)
			return UiUtils.createSimpleDialog(this, getString(R.string.cancel_document),
					getString(R.string.cancel_document_confirm),
					R.string.cancel_document, R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// Only invoice types can be canceled here. A negative id is canceled
							// locally and the list is refreshed on success. Any other id is sent
							// as a cancelInvoice request, whose reply goes to
							// HistoryIdResponseHandler.
							if (SoundPlayer.isInvoiceType(viewType)){
								int invoiceId = selectedId;
								if (invoiceId < 0) {
									if(InvoiceOperations.cancelInvoice(HistoryActivity.this, false, invoiceId)) 
										refreshList();
								} else { 
									JSONObject jobject;
									try {
										jobject = new JSONObject()
												.put("action", "cancelInvoice")
												.put("id", selectedId);
										ApiClient.sendRequest(jobject, R.string.sending_data_ell, HistoryActivity.this, new HistoryIdResponseHandler(HistoryActivity.this));
									} catch (JSONException e) {
									}									
								}
							}
						}
					}, null, true);
		if (id == 103)
			return UiUtils
					.createSimpleDialog(this, getString(R.string.remove), getString(R.string.remove_confirm),
							R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									// The removal call depends on the view: inventories, forms,
									// installs, or an invoice for everything else. The list is
									// refreshed only when removal reports success.
									boolean removed = false;									
									if (viewType == 10)
										removed = InventoryService.deleteInventory(HistoryActivity.this, selectedId);
									else if (viewType == 11)
										removed = SoundPlayer.deleteFormResult(HistoryActivity.this, selectedId);
									else if (viewType == 8)
										removed = SoundPlayer.deleteInstall(HistoryActivity.this, selectedId);										
									else
										removed = InvoiceOperations.deleteInvoice(HistoryActivity.this, selectedId);
									if (removed) {
										refreshList();
									}
								}
							}, null, true);
		if (id == 104){
			// The payment_dlg layout is only inflated here; onPrepareDialog fills it from
			// selectedId on every showing.
			View view = LayoutInflater.from(this).inflate(R.layout.payment_dlg, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.payment);
			builder.setView(view);
			builder.setNegativeButton(R.string.close, null);
			return builder.create();
		}
		// Dialog 105 exists only while REFUND_APPLY_TO_BALANCE_DEBIT is on (default on). Otherwise
		// the id falls through to the base class, so showDialog(105) shows that dialog instead.
		if (id == 105 && UserSession.getInstance(this).settings.getBoolean("REFUND_APPLY_TO_BALANCE_DEBIT", true)) {
			return UiUtils.createSimpleDialog(this, getString(R.string.apply_to_invoices), getString(R.string.apply_payment_to_invoices_confirm),
					R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							// The customer code is re-read from balanceDebitId at click time, so
							// the balance screen gets the payment row's own customer.
							String customerCode = DatabaseHelper.queryString("select customer_code from balance_debit where _id=?", new String[]{String.valueOf(balanceDebitId)});
							startActivityForResult(new Intent(HistoryActivity.this, BalanceActivity.class).putExtra("payment_id", balanceDebitId).putExtra("customer_code", customerCode), 1006);
						}
					}, null, true);
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Dialog 101 gets errorMessage appended once and then cleared, so a later showing does not
	 * repeat an old server error. Dialog 104 is filled from the selected balance_debit row.
	 */
	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		if (id == 101) {
			((AlertDialog)dialog).setMessage(getString(R.string.confirm_document_confirm) + (errorMessage != null ? errorMessage : ""));
			errorMessage = "";
		} else if (id == 104) {
			SQLiteDatabase db = ApiClient.database;
			// The concept's parent_type, when set, replaces the row's type, so subtypes still
			// match the cases 2 and 7 below.
			Cursor cursor = db.rawQuery(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder("select a.*,"),
					" as customer_name,c.description as type_name,coalesce(c.parent_type,a.type) as type from balance_debit a "
					+ "inner join customers b on b.code=a.customer_code "
					+ "left join balance_debit_payment_concepts c on c._id=a.type where a._id=?"),
					new String[]{String.valueOf(selectedId)});
			if (cursor.moveToNext()) {
				dialog.setTitle(cursor.getString(cursor.getColumnIndex("code")));
				Date date = ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("create_date")));
				UiUtils.setTextOrHide((TextView)dialog.findViewById(R.id.createDateView), ApiClient.dateFormatDayMonthYear.format(date));
				UiUtils.setDialogValueFromCursor(cursor, R.id.customerView, dialog, "customer_name");
				// Amounts are shown without sign; a stored -25 appears as 25.
				UiUtils.setTextOrHide((TextView)dialog.findViewById(R.id.amountView), ApiClient.currencyFormat.format(Math.abs(cursor.getDouble(cursor.getColumnIndex("amount")))));
				StringBuilder sb = new StringBuilder();
				int paymentType = cursor.getInt(cursor.getColumnIndex("type"));
				sb.append(cursor.getString(cursor.getColumnIndex("type_name")));
				if (!ApiClient.isEmpty(cursor.getString(cursor.getColumnIndex("comment")))){					
					sb.append("\r\n");
					sb.append(getString(R.string.comment) + ": " + cursor.getString(cursor.getColumnIndex("comment")));
				}
				// Type 2 adds bank and number. Type 7 adds number, account and validity as "year /
				// month". Other types show only the concept name and comment.
				switch (paymentType) {
				case 2:
					sb.append("\r\n");
					sb.append(getString(R.string.bank) + ": " + cursor.getString(cursor.getColumnIndex("bank_code")));
					sb.append("\r\n");
					sb.append(getString(R.string.number) + ": " + cursor.getString(cursor.getColumnIndex("number")));
					break;
				case 7:
					sb.append("\r\n");
					sb.append(getString(R.string.number) + ": " + cursor.getString(cursor.getColumnIndex("number")));
					sb.append("\r\n");
					sb.append(getString(R.string.account) + ": " + cursor.getString(cursor.getColumnIndex("account")));
					sb.append("\r\n");
					sb.append(getString(R.string.valid_until) + ": " + cursor.getString(cursor.getColumnIndex("vu_year")) + " / " + cursor.getString(cursor.getColumnIndex("vu_month")));
					break;					
				}
				((TextView)dialog.findViewById(R.id.infoView)).setText(sb.toString());
				sb = new StringBuilder();
				// Lists each invoice this payment was applied to as "code: amount". With none, the
				// field shows an em dash.
				Cursor cursor2 = ApiClient.database.rawQuery("select invoice_code,amount from balance_debit_payments where payment_id=?", new String[]{String.valueOf(selectedId)});
				while (cursor2.moveToNext()){
					sb.append(cursor2.getString(0));
					sb.append(": ");
					sb.append(ApiClient.currencyFormat.format(cursor2.getDouble(1)));
					sb.append("\r\n");
				}
				cursor2.close();
				((TextView)dialog.findViewById(R.id.invoicesView)).setText(sb.length() == 0 ? ApiClient.fromHtml("&mdash;") : sb.toString());
			}
			// If the row is missing, the dialog keeps whatever it showed last time.
			cursor.close();
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Writes a complete SELECT, not just a WHERE clause, into where, and adds one entry to
	 * whereParams for each ? in the same order; any new clause must keep the two in step. Invoice
	 * types use the default case, and deliveries and messages return early with their own
	 * ordering.
	 */
	@Override
	public final void onBuildSummary(StringBuilder where, ArrayList whereParams) {
		// The delivery view has no period filter, so period is null there.
		String period = filters.get("period") == null ? null : ((FilterOption) filters.get("period")).getSelectedValue();
		String nameColumn = UserSession.getInstance(this).settings.getNameColumn();
		IntPair dates = ApiClient.getDateRange(period);
		switch (viewType) {
		default:
			// Reads the status filter that onCreate adds for invoice types only.
			String status = ((FilterOption) filters.get("status")).getSelectedValue();
			where.append("select a._id,a.type,a.code,a.comment,a.customer_code,a.create_date,a.confirm_date,a.print_date,a.status,a.total,a.quantity,a.quantity_alt,a.kg,b."+nameColumn+" as customer_name,a.type,a.lat,a.lon,a.edit_later,a.sri_status from invoices a")
				.append(" left join customers b on b.code=a.customer_code");
			// Select mode lists invoices of all users; "where 1=1" lets every later clause start
			// with "and".
			if (selectMode)
				where.append(" where 1=1");
			else {
				where.append(" where a.user_code=?");
				whereParams.add(UserSession.getInstance(this).userCode);
			}
			// The status value comes from loadOptions' fixed list and is appended as a literal,
			// not as a parameter.
			if (!"-1".equals(status)) {
				where.append(" and a.status=").append(status);
			}
			// A first bound of 0 means no date limit ("all"). Otherwise the range is half-open:
			// create_date >= first and < second.
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				// If appendDateFilter does not take the text as a date, it matches code or
				// customer name. Typing "AB" adds "%AB%" twice.
				if (!ApiClient.appendDateFilter(s, "a.create_date", where)){
					where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			where.append(" and a.type=?");
			whereParams.add(String.valueOf(viewType));
			break;
		case 8:
			where.append("select a._id,a.code,a.comment,a.create_date,a.confirm_date,b."+ nameColumn +" as customer_name,a.lat,a.lon from merch_installs a"
					+ " left join customers b on b.code=a.customer_code");
			where.append(" where a.user_code=?");
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				if (!ApiClient.appendDateFilter(s, "a.create_date", where)){
					where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			break;
		// Payments come from balance_debit. doc is aliased as code, create_date doubles as
		// confirm_date, and lat/lon are 0.0 so the row has no map item. Types 0 and 4 are
		// excluded, and the text filter has no date parsing.
		case 4:
			where.append("select a._id,a.doc as code,a.create_date,a.create_date as confirm_date,b."+nameColumn+" as customer_name,a.amount,0.0 as lat,0.0 as lon from balance_debit a"
					+ " inner join customers b on b.code=a.customer_code");
			where.append(" where a.type not in (0,?) and a.user_code=?");
			whereParams.add(String.valueOf(4));
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
				whereParams.add("%" + s + "%");
				whereParams.add("%" + s + "%");
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			if (filters.get("payment_type") != null) {
				// "-1" from the type button means all types. Any other concept id is appended as
				// an integer literal.
				int paymentType = Integer.parseInt(((FilterOption) filters.get("payment_type")).getSelectedValue()); 
				if (paymentType != -1)
					where.append(" and a.type=").append(paymentType);
			}
			break;
		case 10:
			where.append("select a._id,a.code,a.comment,a.create_date,a.confirm_date,b."+nameColumn+" as customer_name,a.lat,a.lon from merch_inventories a"
					+ " left join customers b on b.code=a.customer_code");
			where.append(" where a.user_code=?");
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				if (!ApiClient.appendDateFilter(s, "a.create_date", where)){
					where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			break;
		case 29:
			where.append("select a._id,a.code,a.comment,a.create_date,a.confirm_date,b."+ nameColumn +" as customer_name,a.lat,a.lon from merch_inventory_movements a"
					+ " left join customers b on b.code=a.customer_code");
			where.append(" where a.user_code=?");
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				if (!ApiClient.appendDateFilter(s, "a.create_date", where)){
					where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			break;
		case 11:
			where.append("select a._id,a.form_list_code,a.code,a.create_date,a.confirm_date,b."+ nameColumn +" as customer_name,a.lat,a.lon from form_results a"
					+ " left join customers b on b.code=a.customer_code");
			where.append(" where a.user_code=?");
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.create_date>=? and a.create_date<?");
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				if (!ApiClient.appendDateFilter(s, "a.create_date", where)){
					where.append(" and (a.code like ? or b."+nameColumn+" like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			break;
		case 998:
			// Deliveries cover waybills dispatched from 10 seconds before today's start until 24
			// hours after it. With start T, the bounds are T-10 and T+86400. Period and text
			// filters are not applied.
			int today = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
			where.append("select c._id,c.type,c.code,c.comment,c.customer_code,c.create_date,c.confirm_date,c.print_date,c.status,c.total,d." + nameColumn + " as customer_name,c.type,c.lat,c.lon,a._id as invoice_in_waybill_id from invoices_in_waybills a");
			where.append(" inner join waybills b on b._id=a.waybill_id");
			where.append(" inner join invoices c on c._id=a.invoice_id");
			where.append(" left join customers d on d.code=a.customer_code");
			where.append(" where b.user_code=? and b.dispatch_date>=? and b.dispatch_date<?");
			whereParams.add(UserSession.getInstance(this).userCode);
			whereParams.add(String.valueOf(today - 10));
			whereParams.add(String.valueOf(today + 86400));
			if (!ApiClient.isEmpty(customerCode)) {
				where.append(" and a.customer_code=?");
				whereParams.add(customerCode);
			}
			where.append(" order by c.create_date");
			return;
		// Messages filter and order on their date column instead of create_date, so they return
		// before the shared ordering.
		case 1000:
			where.append("select a._id,a.sender_code,a.sender_name,a.message,a.date from messages a");
			where.append(" where a.user_code=?");
			whereParams.add(UserSession.getInstance(this).userCode);
			if (dates.first != 0){
				whereParams.add(String.valueOf(dates.first));
				whereParams.add(String.valueOf(dates.second));
				where.append(" and a.date>=? and a.date<?");				
			}
			if (!"".equals(((FilterOption) filters.get("filter")).getSelectedValue())) {
				String s = ((FilterOption) filters.get("filter")).getSelectedValue();
				if (!ApiClient.appendDateFilter(s, "a.date", where)){
					where.append(" and (a.sender_name like ? or a.message like ?)");
					whereParams.add("%" + s + "%");
					whereParams.add("%" + s + "%");
				}
			}
			where.append(" order by a.date desc");			
			return;
		}
		where.append(" order by a.create_date desc");
	}
	
	/**
	 * Fills one row view from the cursor's current row. Messages show sender, shortened text and
	 * date. Other views show code, detail, date, amount and a confirmed or unconfirmed icon.
	 */
	@Override
	public final void bindItem(View view, Cursor cursor) {
		if (viewType == 1000) {
			String text = cursor.getString(cursor.getColumnIndex("message"));
			if (!ApiClient.isEmpty(text)){
				// HTML is stripped first, then text of 25 or more characters is cut by
				// ApiClient.truncate to 25 and "..." is added.
				text = ApiClient.fromHtml(text).toString();
				if (text.length() >= 25)
					text = ApiClient.truncate(25, text) + "...";
			}
			((TextView)view.findViewById(R.id.codeView)).setText(cursor.getString(cursor.getColumnIndex("sender_name")) + " " + cursor.getString(cursor.getColumnIndex("sender_code")));
			((TextView)view.findViewById(R.id.commentView)).setText(text);
			Date date = ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("date")));
			((TextView)view.findViewById(R.id.dateView)).setText(ApiClient.dateFormatDayMonthYear.format(date));
			// Some row layouts have no timeView, so it is filled only when present.
			if (view.findViewById(R.id.timeView) != null)
				((TextView)view.findViewById(R.id.timeView)).setText(ApiClient.timeFormat.format(date));
			return;
		}
		String customerName = cursor.getString(cursor.getColumnIndex("customer_name"));
		String detailText = "";
		String codeText = "";
		// The detail is the form list code for forms and the comment for other views, but nothing
		// for payments, whose query has no comment. A non-empty customer name is then added, with
		// a ", " separator only when a detail is already present.
		if (viewType == 11)
			detailText = cursor.getString(cursor.getColumnIndex("form_list_code"));			
		else if (viewType != 4)
			detailText = cursor.getString(cursor.getColumnIndex("comment"));
		if (!ApiClient.isEmpty(customerName)) {
			if (!ApiClient.isEmpty(detailText))
				detailText = CommonHelpers.concat(detailText, ", ");
			detailText = CommonHelpers.concat(detailText, customerName);
		}
		codeText = cursor.getString(cursor.getColumnIndex("code"));
		((TextView)view.findViewById(R.id.codeView)).setText(codeText);
		((TextView)view.findViewById(R.id.commentView)).setText(detailText);
		Date date = ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("create_date")));
		((TextView)view.findViewById(R.id.dateView)).setText(ApiClient.dateFormatDayMonthYear.format(date));
		if (view.findViewById(R.id.timeView) != null)
			((TextView)view.findViewById(R.id.timeView)).setText(ApiClient.timeFormat.format(date));
		// Merchandising and form rows show no amount, payments show the unsigned amount, and
		// invoices show total with its sign.
		if (viewType == 8 || viewType == 29 || viewType == 10 || viewType == 11)
			((TextView)view.findViewById(R.id.amountView)).setText("");
		else if (viewType == 4)
			((TextView)view.findViewById(R.id.amountView)).setText(ApiClient.currencyFormat.format(Math.abs(cursor.getDouble(cursor.getColumnIndex("amount")))));
		else
			((TextView)view.findViewById(R.id.amountView)).setText(ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("total"))));
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		boolean confirmed;
		if (SoundPlayer.isInvoiceType(viewType)) {
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int columnIndex = cursor.getColumnIndex("sri_status");
			int sriStatus = columnIndex == -1 ? 0 : cursor.getInt(columnIndex); 
			// Invoices with sri_status 3 get their own icon; otherwise any nonzero status counts
			// as confirmed. This branch returns before the shared icon code.
			if (sriStatus == 3)
				imageView.setImageResource(R.drawable.record_confirmed_sri);
			else
				imageView.setImageResource(status != 0 ? R.drawable.record_confirmed : R.drawable.record_unconfirmed);
			return;
		} else {
			int columnIndex = cursor.getColumnIndex("confirm_date");
			// Other views use confirm_date when the column exists; without it, a non-negative _id
			// counts as confirmed.
			confirmed = columnIndex == -1  ? cursor.getInt(cursor.getColumnIndex("_id")) >= 0 : cursor.getInt(columnIndex) != 0;
		}		
		imageView.setImageResource(confirmed ? R.drawable.record_confirmed : R.drawable.record_unconfirmed);
	}

	/**
	 * Sets the title with the row count and the footer total. amount is summed when present
	 * (payments), else total (invoices), plus an optional extra column set in preferences.
	 */
	@Override
	public final void onDataLoaded(Cursor cursor) {
		ApiClient.setTitleWithCount(this, titleResId, cursor.getCount());
		Preferences prefs = UserSession.getInstance(this).settings;
		int amountIndex = cursor.getColumnIndex("amount");
		int totalIndex = cursor.getColumnIndex("total");
		// the extra column is named by total_extra_col2 when that is set, else by total_extra_col
		int extraIndex = cursor.getColumnIndex(prefs.getString(ApiClient.isEmpty(prefs.getString("mobilvendor.history.total_extra_col2", ""))
				? "mobilvendor.history.total_extra_col" : "mobilvendor.history.total_extra_col2", ""));
		double total = 0;
		double extraTotal = 0;
		int count = 0;
		// moveToFirst fails on an empty cursor, so zero rows leave both sums at 0 and the count at
		// 0.
		if (cursor.moveToFirst()) {
			do {
				if (amountIndex != -1)
					total += cursor.getDouble(amountIndex);
				else if (totalIndex != -1)
					total += cursor.getDouble(totalIndex);
				if (extraIndex != -1)
					extraTotal += cursor.getDouble(extraIndex);
				count++;
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
		}
		// Views with neither column show just the row count.
		if (amountIndex == -1 && totalIndex == -1) {
			totalView.setText(ApiClient.integerFormat.format(count));
		} else {
			NumberFormat nf = ApiClient.currencyFormat;
			// The footer reads "<total> (<count>)", or, when the extra column exists, "<total>
			// <prefix><extra><postfix> (<count>)". Both sums are shown without sign.
			String totalText = nf.format(Math.abs(total));
			String text = CommonHelpers.builderOf(extraIndex != -1
					? CommonHelpers.builderOf(totalText, " ").append(prefs.getString("mobilvendor.history.total_extra_col.prefix", ""))
					.append(nf.format(Math.abs(extraTotal))).append(prefs.getString("mobilvendor.history.total_extra_col.postfix", ""))
					.toString() : totalText, " (").append(String.valueOf(count)).append(")").toString();
			totalView.setText(text);
		}
	}

	/**
	 * Every filter change reloads the list.
	 */
	@Override
	public final boolean shouldReloadOnChange(String fieldName) {
		return true;
	}
	
	/**
	 * Supplies the choices for the filter buttons. Status and period lists are fixed, with "-1"
	 * and "all" meaning no restriction. Payment types come from enabled concepts ordered by
	 * priority, with "All" placed first.
	 */
	@Override
	public final List<OptionItem> loadOptions(String fieldName) {
		if ("status".equals(fieldName)){
			ArrayList<OptionItem> l = new ArrayList<OptionItem>();
			l.add(new OptionItem("-1", getString(R.string.all)));
			l.add(new OptionItem(String.valueOf(0), getString(R.string.draft)));
			l.add(new OptionItem(String.valueOf(1), getString(R.string.registered)));
			l.add(new OptionItem(String.valueOf(2), getString(R.string.confirmed)));
			l.add(new OptionItem(String.valueOf(3), getString(R.string.canceled)));
			l.add(new OptionItem(String.valueOf(4), getString(R.string.shipping)));
			l.add(new OptionItem(String.valueOf(10), getString(R.string.completed)));
			return l;
		} else if ("period".equals(fieldName)){
			ArrayList<OptionItem> l = new ArrayList<OptionItem>();
			l.add(new OptionItem("today", getString(R.string.today)));
			l.add(new OptionItem("yesterday", getString(R.string.yesterday)));
			l.add(new OptionItem("this_week", getString(R.string.this_week)));
			l.add(new OptionItem("last_week", getString(R.string.last_week)));
			l.add(new OptionItem("this_month", getString(R.string.this_month)));
			l.add(new OptionItem("last_month", getString(R.string.last_month)));
			l.add(new OptionItem("all", getString(R.string.all)));
			return l;
		} else if ("payment_type".equals(fieldName)){
			ArrayList<OptionItem> l = OptionItem.queryItems("select _id,description from balance_debit_payment_concepts where enabled_for_app=1 order by priority", null);
			l.add(0, new OptionItem("-1", getString(R.string.all)));
			return l;
		} else return super.loadOptions(fieldName);
	}

	/**
	 * In select mode, selectedId is returned to the caller and the screen closes. Otherwise
	 * confirmed rows open read-only info, unconfirmed rows open their editor, payments show dialog
	 * 104 and messages open the message screen, each with index as the id extra.
	 */
	@Override
	public final void onItemSelected(int index) {
		if (selectMode) {
			Intent intent = new Intent();
			intent.putExtra("id", selectedId);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Cursor c = listAdapter.getCursor();
			boolean confirmed = (c.getColumnIndex("confirm_date") == -1 ? 0 : c.getInt(c.getColumnIndex("confirm_date"))) != 0;
			if (viewType == 11) {
				if (confirmed) {
					startActivity(new Intent(this, FormInfoActivity.class).putExtra("id", index));
					return;
				}
				startActivityForResult(new Intent(HistoryActivity.this, FormEditActivity.class).putExtra("id", index), 1001);
			} else if (viewType == 8) {
				if (confirmed) {
					startActivity(new Intent(this, InstallInfoActivity.class).putExtra("id", index));
					return;
				}
				startActivityForResult(new Intent(HistoryActivity.this, InstallEditActivity.class).putExtra("id", index), 1001);
			} else if (viewType == 10) {
				if (confirmed) {
					startActivity(new Intent(this, InventoryInfoActivity.class).putExtra("id", index));
					return;
				}
				startActivityForResult(new Intent(HistoryActivity.this, InventoryEditActivity.class).putExtra("id", index), 1001);
			} else if (viewType == 29) {
				if (confirmed) {
					startActivity(new Intent(this, InventoryMovementInfoActivity.class).putExtra("id", index));
					return;
				}
				startActivityForResult(new Intent(HistoryActivity.this, InventoryMovementEditActivity.class).putExtra("id", index), 1001);
			} else if (viewType == 4){
				showDialog(104);
			} else if (viewType == 1000){
				startActivity(new Intent(this, MessagesActivity.class).putExtra("id", index));				
			} else {
				if (!confirmed)
					openEditor(index, viewType);
				else {
					// Delivery rows carry invoice_in_waybill_id, so the info screen can work on
					// the waybill entry; other invoice rows send 0.
					invoiceInWaybillId = listAdapter.getCursor().getColumnIndex("invoice_in_waybill_id") == -1 ? 0 : listAdapter.getCursor().getInt(listAdapter.getCursor().getColumnIndex("invoice_in_waybill_id"));
					startActivityForResult(new Intent(this, InvoiceInfoActivity.class).putExtra("id", index).putExtra("invoice_in_waybill_id", invoiceInWaybillId), 1007);
				}
			}
		}
	}
	
	/**
	 * Only sale types query is_catalog_sale; a value of 1 opens the catalog editor. Both editors
	 * report with request code 1001.
	 */
	public final void openEditor(int id, int viewType) {
		int catalogSale = SoundPlayer.isSaleType(viewType) ? DatabaseHelper.queryInt("select is_catalog_sale from invoices where _id=?", new String[]{String.valueOf(id)}) : 0;
		Intent intent;
		if (catalogSale == 1)
			intent = new Intent(this, InvoiceEditInCatalogActivity.class);
		else
			intent = new Intent(this, InvoiceEditActivity.class);
		startActivityForResult(intent.putExtra("id", id), 1001);
	}
	
    /**
     * Pending payment options come back each time the screen resumes, for example after returning
     * from the payment editor started by the choice dialog.
     */
    @Override
    public final void onResume() {
    	super.onResume();
		showPaymentOptions();
    }
    
    /**
     * Rebuilds paymentOptions for one invoice and shows them. A payment item (value 2) appears
     * when the invoice's type-0 balance_debit row has a positive balance. Refund items (value 0)
     * appear for type 1 with the matching right. Exchange refund items (value 1) appear for types
     * 1, 2 and 12 that have exchange lines.
     */
    public final void loadPaymentOptions(int id) {
		title = "";
		double total = 0;
		int balanceDebitId = 0;
		int type = 0;
		int createDate = 0;
		int expireDate = 0;
		// The left join leaves the balance_debit columns null when no type-0 row exists, so the
		// balance reads as 0 and no payment item is added.
		Cursor cursor = ApiClient.database.rawQuery("select a._id,a.create_date,a.expire_date,b.code,a.balance,b.type from invoices b left join balance_debit a on a.code=b.code and a.type=0 where b._id=?", new String[]{String.valueOf(id)});
		if (cursor.moveToNext()) {
			balanceDebitId = cursor.getInt(0);
			createDate = cursor.getInt(1);
			expireDate = cursor.getInt(2);
			title = cursor.getString(3);
			total = cursor.getDouble(4);
			type = cursor.getInt(5);
		}
		cursor.close();
		// Stops only when there is no code and no positive balance, for example an id with no
		// invoice row.
		if (ApiClient.isEmpty(title) && total <= 0) return;
		UserSession us = UserSession.getInstance(this);
        // A payment is obligated when it is due at once and OBLIGATED_PAYMENT is "1" or "3". For
        // example, balance 50, expire_date 100, create_date 100 and setting "3" give obligated.
        boolean obligatedPayment = total > 0 && expireDate <= createDate && ("1".equals(us.settings.getString("OBLIGATED_PAYMENT", "")) || "3".equals(us.settings.getString("OBLIGATED_PAYMENT", "")));
		paymentOptions.clear();
		if (total > 0) {
			OptionItem io = new OptionItem(obligatedPayment ? "obligated_payment" : "payment", getString(R.string.register_payment));
			io.setTag(balanceDebitId);
			io.value = 2;
			paymentOptions.add(io);
			// Scheduling is never offered next to an obligated payment, so that payment cannot be
			// deferred.
			if (us.hasRight("SchedulePayment") && !obligatedPayment){
				io = new OptionItem("schedule_payment", getString(R.string.schedule_payment));
				io.setTag(balanceDebitId);
				io.value = 2;
				paymentOptions.add(io);
			}
		}
		if (type == 1) {
			if (us.hasRight("CreateRefund")) {
				OptionItem io = new OptionItem("refund", getString(R.string.create_refund));
				io.setTag(id);
				io.value = 0;
				paymentOptions.add(io);
			}
			if (us.hasRight("CreateRefundOrder")) {
				OptionItem io = new OptionItem("refund_order", getString(R.string.create_refund_order));
				io.setTag(id);
				io.value = 0;
				paymentOptions.add(io);
			}
		}
		if (type == 1 || type == 2 || type == 12) {
			// Any invoice_details row with exchange=1 gives a nonzero _id and enables the exchange
			// refund items.
			boolean hasExchange = DatabaseHelper.queryInt("select _id from invoice_details where invoice_id=? and exchange=1", new String[]{String.valueOf(id)}) != 0;
			if (hasExchange) {
				if (us.hasRight("CreateRefund")) {
					OptionItem io = new OptionItem("refund_exchange", getString(R.string.create_refund) + " (" + getString(R.string.product_exchange) + ")");
					io.setTag(id);
					io.value = 1;
					paymentOptions.add(io);
				}
				if (us.hasRight("CreateRefundOrder")) {
					OptionItem io = new OptionItem("refund_order_exchange", getString(R.string.create_refund_order) + " (" + getString(R.string.product_exchange) + ")");
					io.setTag(id);
					io.value = 1;
					paymentOptions.add(io);
				}
			}
		}
		showPaymentOptions();
	}
    
	/**
	 * When the invoice is flagged register_bad_sequence, RegisterSequenceActivity opens for result
	 * 1003 with the print outcome, and the method returns true so the caller stops there.
	 * Otherwise it returns false. The print dialogs pass true for "printed" and false for "not
	 * printed".
	 */
	public final boolean startSequenceRegistration(int invoiceId, boolean success) {
		Cursor cursor = ApiClient.database.rawQuery("select a.code,b.sequence_code,a.sequence_code,a.register_bad_sequence from invoices a "
				+ "inner join users b on b.code=a.user_code where a._id=?", new String[]{String.valueOf(invoiceId)});
		String invoiceCode = null, userSequenceCode = null, sequenceCode = null;
		boolean registerBadSequence = false;
		if (cursor.moveToNext()) {
			invoiceCode = cursor.getString(0);
			userSequenceCode = cursor.getString(1);
			sequenceCode = cursor.getString(2);
			registerBadSequence = cursor.getInt(3) == 1;
		}
		cursor.close();
		if (registerBadSequence) {
			Intent intent = new Intent(this, RegisterSequenceActivity.class);
			intent.putExtra("object", 1);
			intent.putExtra("id", invoiceId);
			intent.putExtra("success", success);
			intent.putExtra("code", invoiceCode);
			intent.putExtra("sequence_code", userSequenceCode);
			intent.putExtra("object_code", sequenceCode);
			startActivityForResult(intent, 1003);
			return true;
		}
		return false;
	}
    
	/**
	 * Picks the printer from the invoice's sequence, renders the invoice, and runs the job with a
	 * PrintStatusListener that continues the confirm chain. Any exception shows an error dialog
	 * instead.
	 */
	public final void printDocument(int invoiceId) {
		try {
			Cursor c = ApiClient.database.rawQuery("select a.type,a.sequence_code,c.printer from invoices a inner join users b on b.code=a.user_code "
					+ "left join sequences c on c.code=b.sequence_code and c.object=a.sequence_code where a._id=?", new String[]{String.valueOf(invoiceId)});
			String sequenceCode = "";
			String printerName = "";
			if (c.moveToNext()) {
				// The sequences join is a left join, so printer may be null. Only a printer value
				// of "printer" or a MANUAL sequence selects "printer"; anything else uses
				// "printer2".
				sequenceCode = c.getString(1);
				printerName = c.getString(2);
			}
			c.close();
			BasePrinter printer;
			if ("printer".equals(printerName) || "MANUAL".equals(sequenceCode))
				printer = BasePrinter.createPrinter(this, "printer");
			else
				printer = BasePrinter.createPrinter(this, "printer2");
			PrinterBase p = BasePrinter.createDriver(this);
			// sentCount carries the invoice id to PrintStatusListener, which reads it back in
			// statusChanged.
			printer.sentCount = invoiceId;
			p.printImage(invoiceId, this, printer);
			printer.execute(new PrintStatusListener(this));
		} catch (Exception e) {
			ApiClient.buildErrorDialog(this,
					android.R.drawable.ic_dialog_alert, e.getMessage())
					.show();
		}
	}
	
	/**
	 * Unconfirmed invoices are never synced. Forms and inventories are sent without that check,
	 * and the sync screen reports back with 1004.
	 */
	public final void startSync(int id, String object) {
		if ("invoice".equals(object)) {
			int confirmDate = DatabaseHelper.queryInt("select confirm_date from invoices where _id=?", new String[]{String.valueOf(id)});
			if (confirmDate == 0)
				return;
		}
		startActivityForResult(new Intent(this, SyncActivity.class)
				.putExtra("single_action", object)
				.putExtra("single_record_id", id), 1004);
	}
	
	/**
	 * Routes results by request code: 1001/1005 editor or promotion, 1002 new header, 1003
	 * sequence registration, 1004 sync, 1007 invoice info. Results that are not RESULT_OK are
	 * ignored.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (requestCode == 1001 || requestCode == 1005) {
			if (resultCode == RESULT_OK) {
				boolean updated = data.getBooleanExtra("updated", false);
				boolean confirmed = data.getBooleanExtra("confirmed", false);
				int id = data.getIntExtra("id", 0);
				if (updated || confirmed)
					refreshList();
				// The type is re-read from the returned id. Type 1 prints. Type 6, with the
				// CreatePayment right, offers to apply a negative balance row or else syncs
				// without a network check. Other invoice types sync only when online and
				// hasSettingsFlag is set.
				if (confirmed && SoundPlayer.isInvoiceType(viewType)) {
					String refundCode = "";
					String refundCustomerCode = "";
					int documentType = 0;
					Cursor cursor = ApiClient.database.rawQuery("select _id,type,code,customer_code from invoices where _id=?", new String[]{String.valueOf(id)});
					if (cursor.moveToNext()) {
						documentType = cursor.getInt(1);
						refundCode = cursor.getString(2);
						refundCustomerCode = cursor.getString(3);
					}
					cursor.close();
					if (documentType == 1) {
						printCount = 0;
						printDocument(id);
					} else if (documentType == 6 && UserSession.getInstance(HistoryActivity.this).hasRight("CreatePayment")) {
						balanceDebitId = DatabaseHelper.queryInt("select _id from balance_debit where customer_code=? and code=? and balance<0 order by create_date desc", new String[]{refundCustomerCode, refundCode});
						if (balanceDebitId != 0)
							showDialog(105);
						else if (UserSession.getInstance(this).hasSettingsFlag)
							startSync(id, "invoice");
					} else if (SoundPlayer.isInvoiceType(documentType)) {
						if (ApiClient.isNetworkAvailable(this) && UserSession.getInstance(this).hasSettingsFlag)
							startSync(id, "invoice");
					}
				} else if (confirmed && (viewType == 11 || viewType == 10)) {
					if (ApiClient.isNetworkAvailable(this) && UserSession.getInstance(this).hasSettingsFlag)
						startSync(id, viewType == 11 ? "form" : "inv");
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				int id = data.getIntExtra("id", 0);
				int type = data.getIntExtra("type", 1);
				// Only transfers, refunds and refund orders open their editor right after the
				// header is created.
				if (type == 3 || type == 6 || type == 31) {
					openEditor(id, type);
				}
			}
		} else if (requestCode == 1003) {
			if (resultCode == RESULT_OK) {
				boolean success = data.getBooleanExtra("success", true);
				int object = data.getIntExtra("object", 1);
				int id = data.getIntExtra("id", 0);
				// After a successful registration the list refreshes, then the invoice is synced,
				// or payment options are shown when offline. A failed registration reprints while
				// printCount is below 3.
				if (object == 1) {
					if (success) {
						refreshList();
						UserSession us = UserSession.getInstance(this);
						if (ApiClient.isNetworkAvailable(this) && us.hasSettingsFlag)
							startSync(id, "invoice");
						else
							loadPaymentOptions(id);
					} else if (printCount < 3)
						printDocument(id);
				}
			}
		} else if (requestCode == 1004) {
			if (resultCode == RESULT_OK) {
				refreshList();
				int id = data.getIntExtra("single_record_id", 0);
				if ("invoice".equals(data.getStringExtra("single_action"))) {
					// The count field of the pair holds the type column. Only types 1 and 2 go on
					// to payment options after syncing.
					int type = DatabaseHelper.queryDoubleIntPair("select total,type from invoices where _id=?", new String[]{String.valueOf(id)}).count;
					if (type == 1 || type == 2)
						loadPaymentOptions(id);
				} else if (fastAction){
					setResult(RESULT_OK, new Intent().putExtra("result", true));
					finish();
				}
			}
		} else if (requestCode == 1007) {
			if (resultCode == RESULT_OK) {
				String action = data.getStringExtra("action");
				int id = data.getIntExtra("id", 0);
				int type = data.getIntExtra("type", 1);
				if ("edit".equals(action)) {
					openEditor(id, type);
				} else if ("delivery".equals(action)) {
					int deliveryStatus = data.getIntExtra("delivery_status", 0);
					// Only a nonzero delivery status is synced; here the single_action extra is
					// the document type number.
					if (deliveryStatus != 0) {
						if (ApiClient.isNetworkAvailable(this) && UserSession.getInstance(this).hasSettingsFlag)
							startActivityForResult(new Intent(this, SyncActivity.class)
									.putExtra("single_action", type)
									.putExtra("single_record_id", id), 1004);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows only the options sharing the lowest value. With values {2, 0, 0}, the two refund items
	 * come first and payment comes in a later round. Picking an item removes it and its paired
	 * item. Cancel drops the whole round and shows the next one, except when the round holds an
	 * obligated payment.
	 */
	public final void showPaymentOptions() {
		if (paymentOptions.size() == 0 || isPaymentDialogShown) return;
		final UserSession us = UserSession.getInstance(this);
		// 2.0 is the highest value any option gets in loadPaymentOptions, so the minimum search
		// starts there.
		double minValue = 2.0;
		for (OptionItem io: paymentOptions)
			if (io.value < minValue)
				minValue = io.value;
		final ArrayList<OptionItem> list = new ArrayList<OptionItem>();
		for (OptionItem io: paymentOptions)
			if (io.value == minValue)
				list.add(io);
		// Copied into a final local so the anonymous cancel listener can use it.
		final double capturedMinValue = minValue;
		Dialog dlg = UiUtils.createChoiceDialog(this, title, list, DialogInterface.BUTTON_NEGATIVE, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isPaymentDialogShown = false;
				dialog.dismiss();
				OptionItem io = list.get(which);
				// The balance is re-read at click time; the payment editor opens only while the
				// code exists and the balance is still positive. ii.label is passed on as the
				// customer code.
				if ("payment".equals(io.code) || "obligated_payment".equals(io.code)) {
					int balanceDebitId = Integer.parseInt(io.tag);
					OptionItem ii = DatabaseHelper.queryNamedValue("select code,customer_code,balance as value from balance_debit where _id=?",
							new String[]{String.valueOf(balanceDebitId)});
					if (!ApiClient.isEmpty(ii.code) && ii.value > 0) {
						// An obligated payment also stores the customer, the balance row id and a
						// hint in the "Settings" preferences before the payment editor opens.
						if ("obligated_payment".equals(io.code)) {
		            		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		            		SharedPreferences.Editor editor = settings.edit();
		            		editor.putString("obligatedPayment.customerCode", ii.label);
		            		editor.putInt("obligatedPayment.invoiceId", balanceDebitId);
		            		editor.putString("obligatedPayment.hint", getString(R.string.obligated_payment_hint_fmt, ii.code));
		            		editor.commit();
						}
						Intent intent = new Intent(HistoryActivity.this, PaymentEditActivity.class).putExtra("id", 0).putExtra("oldest", true);
						intent.putExtra("invoice_ids", new int[]{balanceDebitId});
						intent.putExtra("customer_code", ii.label);
						startActivity(intent);
					}
					int index = OptionItem.indexOfCode(io.code, paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
					// After paying, the schedule option for the same debt is removed too.
					index = OptionItem.indexOfCode("schedule_payment", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);

				} else if ("schedule_payment".equals(io.code)) {
					int balanceDebitId = Integer.parseInt(io.tag);
					OptionItem ii = DatabaseHelper.queryNamedValue("select code,customer_code,balance as value from balance_debit where _id=?",
							new String[]{String.valueOf(balanceDebitId)});
					if (!ApiClient.isEmpty(ii.code) && ii.value > 0){
						// Scheduling proposes tomorrow's date in ISO format, with a prefilled
						// comment naming the invoice code.
						Calendar Cal = Calendar.getInstance();
						Cal.add(Calendar.DATE, 1);
						String comment = getString(R.string.collect_invoice_fmt, ii.code);
						Date date = Cal.getTime();
						View view = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.scheduler_dlg, null);
						((EditText)view.findViewById(R.id.commentEdit)).setText(comment);
						((EditText)view.findViewById(R.id.dateEdit)).setText(ApiClient.dateFormatIso.format(date));
						UiUtils.createViewDialog(HistoryActivity.this, getString(R.string.schedule_for_another_day), view, R.string.schedule, R.string.cancel,
								new SchedulerCommentDialogListener(HistoryActivity.this, view),
								new HistoryRefreshClickListener(HistoryActivity.this), false).show();
					}
					int index = OptionItem.indexOfCode("schedule_payment", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
					// Scheduling also drops the plain payment option, so the same debt is not
					// offered again.
					index = OptionItem.indexOfCode("payment", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);

				} else if ("refund".equals(io.code) || "refund_order".equals(io.code)) {
					// Type 6 is a refund and 31 a refund order. The source id goes in parent_id.
					// The new header returns with 1002 and its editor opens. Both refund items are
					// removed, so only one refund is started per round.
					int sourceId = Integer.parseInt(io.tag);
					Intent intent = new Intent(HistoryActivity.this, InvoiceHeaderEditActivity.class);
					OptionItem values = DatabaseHelper.queryNamedValue("select customer_code,customer_address_code from invoices where _id=?",
							new String[]{String.valueOf(sourceId)});
					intent.putExtra("customer_code", values.code).putExtra("customer_address_code", values.label)
							.putExtra("lat", us.latitude).putExtra("lon", us.longitude)
							.putExtra("type", "refund".equals(io.code) ? 6 : 31);
					intent.putExtra("parent_id", sourceId);
					startActivityForResult(intent, 1002);
					int index = OptionItem.indexOfCode("refund", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
					index = OptionItem.indexOfCode("refund_order", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);

				} else if ("refund_exchange".equals(io.code) || "refund_order_exchange".equals(io.code)) {
					// The same as the plain refund, but the source id goes in exchange_parent_id
					// for a product exchange.
					int sourceId = Integer.parseInt(io.tag);
					Intent intent = new Intent(HistoryActivity.this, InvoiceHeaderEditActivity.class);
					OptionItem values = DatabaseHelper.queryNamedValue("select customer_code,customer_address_code from invoices where _id=?",
							new String[]{String.valueOf(sourceId)});
					intent.putExtra("customer_code", values.code).putExtra("customer_address_code", values.label)
							.putExtra("lat", us.latitude).putExtra("lon", us.longitude)
							.putExtra("type", "refund_exchange".equals(io.code) ? 6 : 31);
					intent.putExtra("exchange_parent_id", sourceId);
					startActivityForResult(intent, 1002);
					int index = OptionItem.indexOfCode("refund_exchange", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
					index = OptionItem.indexOfCode("refund_order_exchange", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
				}
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				isPaymentDialogShown = false;
                // Without an obligated payment, Cancel drops every option of this round, iterating
                // backwards so removals do not shift unread indices, and shows the next round.
                // With one, Cancel still opens the payment editor for it.
                int index = OptionItem.indexOfCode("obligated_payment", list);
                if (index == -1){
                	for (int i = paymentOptions.size() - 1; i >= 0; i--) {
                		OptionItem io = paymentOptions.get(i);
                		if (io.value == capturedMinValue) {
                			paymentOptions.remove(i);
                		}
                	}
                	showPaymentOptions();
                } else {
                    OptionItem io = list.get(index);
                    int balanceDebitId = Integer.parseInt(io.tag);
                    OptionItem ii = DatabaseHelper.queryNamedValue("select code,customer_code,balance as value from balance_debit where _id=?",
                            new String[]{String.valueOf(balanceDebitId)});
            		if (!ApiClient.isEmpty(ii.code) && ii.value > 0){
						if ("obligated_payment".equals(io.code)) {
		            		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		            		SharedPreferences.Editor editor = settings.edit();
		            		editor.putString("obligatedPayment.customerCode", ii.label);
		            		editor.putInt("obligatedPayment.invoiceId", balanceDebitId);
		            		editor.putString("obligatedPayment.hint", getString(R.string.obligated_payment_hint_fmt, ii.code));
		            		editor.commit();
						}
						Intent intent = new Intent(HistoryActivity.this, PaymentEditActivity.class).putExtra("id", 0).putExtra("oldest", true);
						intent.putExtra("invoice_ids", new int[]{balanceDebitId});
						intent.putExtra("customer_code", ii.label);
						startActivity(intent);
            		}
					index = OptionItem.indexOfCode("obligated_payment", paymentOptions);
					if (index != -1)
						paymentOptions.remove(index);
                }
			}
		});
		// Not cancelable, so the round ends only through an item or the Cancel button, both of
		// which reset isPaymentDialogShown.
		dlg.setCancelable(false);
		dlg.show();							
		isPaymentDialogShown = true;    	
    }
    
	@Override
	public final void onBackPressed() {
		// Callers that passed "pos" get RESULT_OK even though no data is returned.
		if (returnOnBack)
			setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The deposit item appears only on the payments view, for users with the RegisterDeposit
		// right.
		if (viewType == 4 && UserSession.getInstance(HistoryActivity.this).hasRight("RegisterDeposit")) {
			menu.add(0, 109, 0, R.string.deposit).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {		
		switch (item.getItemId()) {
		case 109: // deposit
			// The deposit screen is started for result 1008.
			startActivityForResult(new Intent(this, DepositActivity.class), 1008);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
