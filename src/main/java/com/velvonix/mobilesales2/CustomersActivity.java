/*
 * Lists active customers with SQL built in onBuildSummary, and buildQueryPart adds the address
 * columns, the join and the distance order only in the nearest view. A tap or a scanned address
 * barcode sets the shared fields customerCode, customerName, customerAddressCode and hasBarcode.
 * In select mode the customer goes back to the caller through returnCustomer. Otherwise a dialog
 * leads to confirmVisit, which writes the route state into the session and then calls startVisit.
 * The nearest view needs updateDistances to run before the list query, so onCreate calls it before
 * buildLayout.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.map.Map1Activity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The customers list: search by text or by the barcode of an address, visit a customer, or, with
 * the "select" extra, return the chosen customer's code and name. With "nearest_customers" it lists
 * the addresses near the last known location. RouteActivity builds the route of the day on it.
 */
public class CustomersActivity extends ScanActivity {

	public static final int
		MENU_ADD_CUSTOMER = 106,
		MENU_ADD_CUSTOMER_ADDRESS = 107;

	public static final int
		ACTION_INFO = 101,
		ACTION_SHOW_ON_MAP = 103;

	public static final int
		DIALOG_NOT_IN_ROUTE = 101,
		DIALOG_IN_ROUTE = 102,
		DIALOG_CHOOSE_ADDRESS = 103,
		DIALOG_INFO = 105;

	public static final int
		REQUEST_NEW_CUSTOMER = 1101,
		REQUEST_NEW_CUSTOMER_ADDRESS = 1102;

	/**
	 * Read from the "select" extra; when true, both taps and scans end the activity with a result
	 * instead of opening the visit dialog.
	 */
	public boolean selectMode;
	/**
	 * Only passed on to CustomerEditActivity when a new customer is created.
	 */
	public boolean pos;
	public boolean showNearest;

	/** The customer the visit dialogs and startVisit act on. */
	public String customerCode;
	public String customerAddressCode;
	public String customerName;
	/**
	 * Set to the same value as customerAddressCode whenever an address is known, and to null while
	 * the address still has to be chosen.
	 */
	public String routeCustomerAddressCode;
	/**
	 * True only when the customer was found by a scanned barcode; a tap resets it, and startVisit
	 * forwards it as has_barcode.
	 */
	public boolean hasBarcode;
	/** Code of the row the context menu was opened on. */
	public String selectedCustomerCode;
	/**
	 * Filled in onPrepareDialog for the address chooser; its order must match the adapter's rows,
	 * because the click listener indexes it with the chosen position.
	 */
	public List<OptionItem> addressOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectMode = getIntent().getBooleanExtra("select", false);
		pos = getIntent().getBooleanExtra("pos", false);
		showNearest = getIntent().getBooleanExtra("nearest_customers", false);
		// Distances are written before buildLayout, so the first list query already finds them.
		if (showNearest) {
			updateDistances();
		}
		buildLayout();
	}

	/**
	 * Writes the distance of the addresses near the last known location into customer_addresses;
	 * every other address gets none.
	 */
	public final void updateDistances() {
		// GPS is tried first and the network provider second; a SecurityException, for example
		// when the permission is missing, leaves location null.
		Location location = null;
		try {
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
		}
		// Old distances are cleared first, because the nearest query keeps only rows whose
		// distance is not null; without a location the nearest list is therefore empty.
		ApiClient.database.execSQL("update customer_addresses set distance=null where distance is not null");
		if (location == null) {
			return;
		}
		// A null result leaves every distance null, so nothing is listed.
		ArrayList nearest = CustomerUtil.findNearbyCustomers(this, location.getLatitude(), location.getLongitude());
		if (nearest == null) {
			return;
		}
		for (Object item : nearest) {
			CustomerUtil near = (CustomerUtil) item;
			// Each near address writes its distance to the row matching both its address code and
			// its customer code.
			ApiClient.database.execSQL("update customer_addresses set distance=? where code=? and customer_code=?",
				new Object[] {near.distance, near.addressCode, near.customerCode});
		}
	}

	public void buildLayout() {
		addTopRow();
		addIcon(R.drawable.filter);
		// An empty value makes the isEmpty check in onBuildSummary skip the search condition until
		// the user types something.
		addFilterField("filter", R.string.filter_ell, 1.0F).selectedValue = "";
		addListTo(middleLayout);
	}

	/**
	 * One row per customer; in the nearest view one row per near address, nearest first.
	 */
	@Override
	public final void onBuildSummary(StringBuilder query, ArrayList params) {
		// The name column comes from settings and is aliased as name, so bindView and
		// onListItemClick read "name" whichever column is used.
		String nameColumn = UserSession.getInstance(this).settings.getCustomerNameColumn();
		query.append("select a._id,a.code,a.").append(nameColumn).append(" as name");
		// The passes run in SQL clause order: extra columns after the name, joins after from, and
		// conditions after the where and search conditions.
		buildQueryPart(query, params, 0);
		query.append(" from customers a");
		buildQueryPart(query, params, 1);
		query.append(" where a.status=1");
		String text = ((FilterOption) filters.get("filter")).getSelectedValue();
		if (isActionEnabled("filter") && !ApiClient.isEmpty(text)) {
			appendSearchCondition(text, query, params);
		}
		// In the nearest view the query ends as "where a.status=1 and c.distance is not null order
		// by c.distance" and pass 2 returns false, so no name order is added; otherwise the list
		// is sorted by name.
		if (buildQueryPart(query, params, 2)) {
			query.append(" order by a.").append(nameColumn);
		}
	}

	/**
	 * Pass 0 adds columns, 1 joins, 2 conditions; a false result from pass 2 means it appended its
	 * own order by.
	 */
	public boolean buildQueryPart(StringBuilder query, ArrayList params, int pass) {
		if (!showNearest) {
			return true;
		}
		switch (pass) {
			case 0:
				query.append(",c.code as customer_address_code,c.street1,c.street2,c.block,c.distance");
				break;
			case 1:
				query.append(" inner join customer_addresses c on c.customer_code=a.code");
				break;
			case 2:
				query.append(" and c.distance is not null order by c.distance");
				return false;
		}
		return true;
	}

	public void appendSearchCondition(String text, StringBuilder query, ArrayList params) {
		// Spaces become wildcards: "john smith" gives "%john%smith%", which matches text that
		// contains "john" and later "smith".
		String pattern = "%" + text.replace(" ", "%") + "%";
		query.append(" and (a.code like ? or a.name like ? or a.company_name like ? or a.commercial_name like ? or a.identity_ like ?)");
		// One parameter for each of the five ? placeholders, in the same order.
		for (int i = 0; i < 5; i++) {
			params.add(pattern);
		}
	}

	/**
	 * Whether a list action applies now; the text filter is the one asked for here.
	 */
	public boolean isActionEnabled(String action) {
		// Returns true for every action, so any non-empty filter text is searched.
		return true;
	}

	@Override
	public final void bindItem(View view, Cursor cursor) {
		bindView(view, cursor);
	}

	public void bindView(View view, Cursor cursor) {
		((TextView) view.findViewById(R.id.numberView)).setText(cursor.getString(cursor.getColumnIndex("code")));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		// street1 is a column only in the nearest view, where each row is an address, so only
		// there the formatted address is put on a second line.
		if (cursor.getColumnIndex("street1") != -1) {
			String address = CustomerUtil.formatAddress(this, cursor);
			if (!ApiClient.isEmpty(address)) {
				name = name + "\n" + address;
			}
		}
		((TextView) view.findViewById(R.id.nameView)).setText(name);
	}

	@Override
	public void onDataLoaded(Cursor cursor) {
		ApiClient.setTitleWithCount(this, showNearest ? R.string.nearest_customers : R.string.customers, cursor.getCount());
	}

	@Override
	public final void onItemSelected(int id) {
		Cursor cursor = listAdapter.getCursor();
		// moveToPosition puts the cursor on the selected row, which onListItemClick reads; a
		// missing cursor or a position out of range does nothing.
		if (cursor == null || !cursor.moveToPosition(selectedPosition)) {
			return;
		}
		onListItemClick(selectedPosition);
	}

	/**
	 * The list cursor stands on the clicked row.
	 */
	public void onListItemClick(int position) {
		Cursor cursor = listAdapter.getCursor();
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String code = cursor.getString(cursor.getColumnIndex("code"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		// Select mode returns at once, without touching the visit fields.
		if (selectMode) {
			returnCustomer(id, code, name);
			return;
		}
		customerCode = code;
		customerName = name;
		// The row was tapped, not scanned.
		hasBarcode = false;
		// A nearest-view row already carries its address, so no choice is needed.
		if (cursor.getColumnIndex("customer_address_code") != -1) {
			customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
			routeCustomerAddressCode = customerAddressCode;
			showDialog(DIALOG_IN_ROUTE);
		} else if (CustomerUtil.countAddresses(customerCode) > 1) {
			customerAddressCode = null;
			routeCustomerAddressCode = null;
			showDialog(DIALOG_CHOOSE_ADDRESS);
		} else {
			// With one address or none, the lowest address code is taken; an empty result means
			// the customer has no address, and an error is shown instead of a visit.
			customerAddressCode = DatabaseHelper.queryString("select code from customer_addresses where customer_code=? order by code limit 1", new String[] {customerCode});
			routeCustomerAddressCode = customerAddressCode;
			if (ApiClient.isEmpty(customerAddressCode)) {
				UiUtils.showErrorDialog(this, getString(R.string.no_customer_addresses));
			} else {
				showDialog(DIALOG_IN_ROUTE);
			}
		}
	}

	public final void returnCustomer(int id, String code, String name) {
		setResult(RESULT_OK, new Intent().putExtra("id", id).putExtra("code", code).putExtra("name", name));
		finish();
	}

	@Override
	public void deliverBarcode(String barcode, String type, String source) {
		findByBarcode(barcode, type, source);
	}

	/**
	 * Looks the code up among the barcodes of the customer addresses.
	 */
	public void findByBarcode(String text, String prefix, String postfix) {
		if (ApiClient.isEmpty(text)) {
			return;
		}
		String nameColumn = UserSession.getInstance(this).settings.getCustomerNameColumn();
		// coalesce makes a null barcode compare as ''; since empty text returned above, addresses
		// without a barcode never match. Only active customers count, and limit 1 keeps the first
		// match.
		Cursor c = ApiClient.database.rawQuery("select b._id,b.code,b." + nameColumn + " as name,a.code as customer_address_code"
			+ " from customer_addresses a inner join customers b on b.code=a.customer_code"
			+ " where coalesce(a.barcode,'')=? and b.status=1 limit 1", new String[] {text});
		boolean ok = false;
		int id = 0;
		if (c.moveToNext()) {
			id = c.getInt(0);
			customerCode = c.getString(1);
			customerName = c.getString(2);
			customerAddressCode = c.getString(3);
			routeCustomerAddressCode = customerAddressCode;
			hasBarcode = true;
			ok = true;
		}
		c.close();
		// Sent whether the barcode was found or not, before any sound or dialog.
		sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
		if (!ok) {
			SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
			UiUtils.showErrorDialog(this, getString(R.string.address_with_barcode_not_found_fmt, text));
			return;
		}
		SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
		// As with a tap, select mode returns the customer; otherwise the visit dialog opens on the
		// scanned address.
		if (selectMode) {
			returnCustomer(id, customerCode, customerName);
		} else {
			showDialog(DIALOG_IN_ROUTE);
		}
	}

	/**
	 * Puts the chosen customer's route data into the session before the visit starts.
	 */
	public void applyRouteState(UserSession session) {
		// A visit started from this list belongs to no planned route: empty route codes, week and
		// day 0, and no broken sequence.
		session.routeCode = "";
		session.routeDetailCode = "";
		session.week = 0;
		session.day = 0;
		session.routeCustomerAddressCode = customerAddressCode;
		session.sequenceBroken = false;
	}

	public void startVisit() {
		// A false result from either check stops the visit; invoices are checked before
		// form_results.
		if (!DatabaseHelper.warnUnconfirmed(this, false, "invoices", true)) return;
		if (!DatabaseHelper.warnUnconfirmed(this, false, "form_results", true)) return;
		Intent intent = new Intent(this, CustomerVisitActivity.class);
		intent.putExtra("route_detail_code", "");
		intent.putExtra("route_code", "");
		intent.putExtra("customer_code", customerCode);
		intent.putExtra("customer_address_code", customerAddressCode);
		// The chosen address is sent as both the customer address and the route address.
		intent.putExtra("route_customer_address_code", customerAddressCode);
		intent.putExtra("week", 0).putExtra("day", 0);
		intent.putExtra("has_barcode", hasBarcode);
		intent.putExtra("is_sequence_break", false);
		startActivity(intent);
	}

	public final void confirmVisit() {
		// The session is updated before the visit activity starts, so it sees this customer's
		// route state.
		applyRouteState(UserSession.getInstance(this));
		startVisit();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
			// Both ids share one dialog; onPrepareDialog sets a different message for each.
			case DIALOG_IN_ROUTE:
			case DIALOG_NOT_IN_ROUTE:
				return UiUtils.createSimpleDialog(this, getString(R.string.visit_customer), "", R.string.visit, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							confirmVisit();
						}
					}, null, true);
			case DIALOG_CHOOSE_ADDRESS: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.select_address);
				// Created with no items; onPrepareDialog sets the real adapter every time the
				// dialog is shown, so the list matches the current customerCode.
				builder.setSingleChoiceItems(new CharSequence[0], -1, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the row position, so it picks the matching entry in
						// addressOptions.
						customerAddressCode = addressOptions.get(which).code;
						confirmVisit();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
			case DIALOG_INFO: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.customer);
				builder.setView(LayoutInflater.from(this).inflate(R.layout.customer_dlg, null));
				builder.setNegativeButton(R.string.close, null);
				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_IN_ROUTE:
				((AlertDialog) dialog).setMessage(getString(R.string.visit_customer_confirm_fmt, customerName));
				break;
			case DIALOG_NOT_IN_ROUTE:
				((AlertDialog) dialog).setMessage(getString(R.string.visit_out_of_sequence_confirm_fmt, customerName));
				break;
			case DIALOG_CHOOSE_ADDRESS:
				// nullif turns an empty description into null, so coalesce falls back to street1
				// as the label.
				addressOptions = OptionItem.queryItems("select code,coalesce(nullif(description,''),street1) from customer_addresses where customer_code=? order by code",
					new String[] {customerCode});
				((AlertDialog) dialog).getListView().setAdapter(OptionItem.createSpinnerAdapter(
					android.R.layout.select_dialog_singlechoice, this, addressOptions));
				break;
			case DIALOG_INFO:
				// onCreateDialog only inflates the empty layout, so the details are filled in each
				// time the dialog is shown.
				CustomerUtil.showCustomerDetails(this, selectedId, null, dialog);
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public void onCreateItemMenu(int id, ContextMenu menu) {
		Cursor cursor = listAdapter.getCursor();
		// Kept so that ACTION_SHOW_ON_MAP can still pass the customer after the menu closes.
		selectedCustomerCode = cursor.getString(cursor.getColumnIndex("code"));
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
		menu.add(0, ACTION_INFO, 0, R.string.info);
		menu.add(0, ACTION_SHOW_ON_MAP, 0, R.string.show_on_map);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ACTION_INFO:
				showDialog(DIALOG_INFO);
				return true;
			case ACTION_SHOW_ON_MAP:
				startActivity(new Intent(this, Map1Activity.class).putExtra("customer_code", selectedCustomerCode)
					.putExtra("customer_address_code", ""));
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_CUSTOMER, 0, R.string.new_customer).setShowAsAction(8);
		menu.add(0, MENU_ADD_CUSTOMER_ADDRESS, 0, R.string.new_customer_address).setShowAsAction(8);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		UserSession session = UserSession.getInstance(this);
		// Each add item is shown only when the session holds the matching right.
		menu.findItem(MENU_ADD_CUSTOMER).setVisible(session.hasRight("CreateCustomer"));
		menu.findItem(MENU_ADD_CUSTOMER_ADDRESS).setVisible(session.hasRight("CreateCustomerAddress"));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD_CUSTOMER:
				startActivityForResult(new Intent(this, CustomerEditActivity.class).putExtra("id", 0).putExtra("pos", pos),
					REQUEST_NEW_CUSTOMER);
				return true;
			case MENU_ADD_CUSTOMER_ADDRESS:
				startActivityForResult(new Intent(this, CustomerAddressEditActivity.class), REQUEST_NEW_CUSTOMER_ADDRESS);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A customer created from the select list is returned as the selection.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The returned intent is read only on RESULT_OK. In select mode a customer found by the
		// returned code is handed back at once; in every other case the list is refreshed so the
		// new record shows.
		if ((requestCode == REQUEST_NEW_CUSTOMER || requestCode == REQUEST_NEW_CUSTOMER_ADDRESS) && resultCode == RESULT_OK) {
			String code = intent.getStringExtra("code");
			if (selectMode && !ApiClient.isEmpty(code)) {
				String nameColumn = UserSession.getInstance(this).settings.getCustomerNameColumn();
				Cursor c = ApiClient.database.rawQuery("select _id," + nameColumn + " from customers where code=?", new String[] {code});
				if (c.moveToNext()) {
					int id = c.getInt(0);
					String name = c.getString(1);
					// Closed before returnCustomer, because that call finishes the activity.
					c.close();
					returnCustomer(id, code, name);
					return;
				}
				c.close();
			}
			refreshList();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Adds a "label: value" line to the panel and returns the value's view.
	 */
	public final TextView addLabeledValue(LinearLayout panel, int labelId, String value) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(this);
		// The label gets a ": " suffix and the same small text style as the value.
		label.setText(getString(labelId) + ": ");
		UiUtils.setTextStyle(label, this, android.R.style.TextAppearance_Small);
		TextView valueView = new TextView(this);
		valueView.setText(value);
		UiUtils.setTextStyle(valueView, this, android.R.style.TextAppearance_Small);
		row.addView(label);
		row.addView(valueView);
		panel.addView(row);
		return valueView;
	}
}
