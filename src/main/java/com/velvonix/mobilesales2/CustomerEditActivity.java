/*
 * Creates a customer, or edits one found by database _id, together with its main address, an
 * optional delivery address, map positions, route weeks and days, and a visit-after position.
 * onCreate reads intent extras and settings and builds the spinners from lookup tables. It then
 * fills the fields from an existing customer, from a lead customer, or from defaults plus a newly
 * generated code. Listeners keep shared fields current: taps and drags write the lat/lon fields,
 * route boxes rebuild the visit-after list, and geo-area picks arrive in onActivityResult.
 * saveCustomer runs its checks in a fixed order and writes everything in one transaction.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.velvonix.mobilesales2.forms.FormEditActivity;
import com.velvonix.mobilesales2.forms.FormInfoActivity;
import com.velvonix.mobilesales2.map.MapView1;

import config.Preferences;
import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.DocumentSequence;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import org.osmdroid.views.overlay.Overlay;
import app.map.overlay.DraggableMarkerOverlay;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class CustomerEditActivity extends DatabaseViewActivity {
	/**
	 * Route the new or edited customer is placed on; onCreate turns a missing extra into an empty
	 * string, and an empty value keeps the route section from being built at all.
	 */
	public String routeCode = null;
	public Button saveButton;
	public LinearLayout mainLayout, addressLayout, deliveryAddressLayout, weeksLayout, daysLayout, routeLayout;
	public EditText nameEdit;
	public TextView censusLabel;
	public Button censusButton;
	public MapView1 mainMapView = null, deliveryMapView = null;
	public DraggableMarkerOverlay mainOverlay, deliveryOverlay;
	public Spinner documentTypeSpinner, officeSpinner, priceListSpinner, businessTypeSpinner, subChannelSpinner, customerGroupSpinner,
		paymentTermSpinner, paymentMethodSpinner, visitAfterSpinner, taxRegimeSpinner, customerTypeSpinner;
	public EditText documentEdit;
	public TextView documentErrorView, visitAfterLabel;
	public Button geoAreaButton, deliveryGeoAreaButton;
	/**
	 * Fallback selection for the visit-after spinner while it has no selected item; for an
	 * existing customer it is the customer's first active route sequence minus one, so it points
	 * at the entry just before the customer.
	 */
	public int visitAfterSequence;
	/**
	 * receiverRegistered records whether locationReceiver was registered, so onDestroy only
	 * unregisters it in that case; phoneValidationInstalled turns on the phone check that relies
	 * on the phone field's tag.
	 */
	public boolean isPos, deliveryAddressEnabled, updateCustomerLocation, phoneValidationInstalled, receiverRegistered;
	public Preferences settings;
	/**
	 * customerId 0 means a new customer; formResultId 0 means no census form result is attached
	 * yet, and formConfirmDate 0 means the attached result has not been confirmed.
	 */
	public int customerId = 0, formResultId = 0, formConfirmDate = 0;
	public String customerCode, customerAddressCode, deliveryAddressCode, leadCustomerCode, leadCustomerAddressCode, formListCode,
		newCustomersSetting, extraCode;
	/**
	 * Positions written to the address rows; placeMarker and the overlays' drag callbacks keep
	 * them in step with the markers, and a pair where either value is 0 is treated as no position
	 * when loading addresses.
	 */
	public double mainLat = 0, mainLon = 0, deliveryLat = 0, deliveryLon = 0;
	/**
	 * areaCode stays null unless NEW_CUSTOMER_CHECK_AREA is set, and only a non-null value turns
	 * on the inside-area checks in saveCustomer and locationReceiver.
	 */
	public String geoAreaCode, deliveryGeoAreaCode, areaCode = null;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings and rights are read before any view is built because most of the layout,
		// spinner and validation setup below branches on them.
		settings = UserSession.getInstance(this).settings;
		updateCustomerLocation = UserSession.getInstance(this).hasRight("UpdateCustomerLocation");
		phoneValidationInstalled = settings.getBoolean("phone_validation.installed", false);
		deliveryAddressEnabled = settings.getBoolean("mobilvendor.customer.new.delivery_address", false);
		newCustomersSetting = settings.getString("NEW_CUSTOMERS", "");
		isPos = getIntent().getBooleanExtra("pos", false);
		customerId = getIntent().getIntExtra("id", customerId);
		routeCode = getIntent().getStringExtra("route_code");
		// Normalised to empty so query arguments and the isEmpty test for the route section never
		// see null.
		if (routeCode == null) routeCode = "";
		leadCustomerCode = getIntent().getStringExtra("lead_customer_code");
		leadCustomerAddressCode = getIntent().getStringExtra("lead_customer_address_code");
		if (settings.getBoolean("NEW_CUSTOMER_CHECK_AREA", false))
			areaCode = DatabaseHelper.queryString("select area_code from users where code=?", new String[] { UserSession.getInstance(this).userCode });
		// No marker is drawn for these intent values here; the census button and saveCustomer use
		// them as they are unless an address row, a tap, a drag or a location broadcast replaces
		// them.
		mainLat = getIntent().getDoubleExtra("lat", mainLat);
		mainLon = getIntent().getDoubleExtra("lon", mainLon);
		int selectedDay = getIntent().getIntExtra("selected_day", 0);
		int selectedWeek = getIntent().getIntExtra("selected_week", 0);
		createBottomLayout();
		// The save button exists before any field is filled because the name watcher and the final
		// check after loading both toggle its enabled state.
		saveButton = addIconButton(getString(R.string.save), 1, 0, new SaveClickListener(this));
		mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.customer_edit, null);
		addressLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.customer_address_edit, null);
		// osmdroid's configuration is loaded before the first MapView is constructed, since map
		// views read that configuration when they are built.
		org.osmdroid.config.Configuration.getInstance().load(getApplicationContext(),
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		mainMapView = new MapView1(this, null);
		mainMapView.setMultiTouchControls(true);
		mainMapView.setBuiltInZoomControls(false);
		mainMapView.getController().setZoom(18.0);
		final SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// The map starts at the position stored under map.lat/map.lon in the Settings preferences,
		// or at 0,0 when nothing is stored; a loaded address or location broadcast recenters it
		// later.
		mainMapView.getController().setCenter(new GeoPoint(sp.getInt("map.lat", 0), sp.getInt("map.lon", 0)));
		List<Overlay> items = mainMapView.getOverlays();
		mainOverlay = new DraggableMarkerOverlay(this, mainMapView);
		mainOverlay.dragging = true;
		// A tap moves the marker only for users with the UpdateCustomerLocation right, and
		// returning false otherwise leaves the tap unhandled; canDrag applies the same right to
		// dragging, and the end of a drag copies the point into mainLat/mainLon.
		mainOverlay.listener = new DraggableMarkerOverlay.DragListener() {
			@Override
			public boolean onMapTap(GeoPoint point) {
				if (updateCustomerLocation) {
					placeMarker(point.getLatitude(), point.getLongitude(), mainMapView, mainOverlay);
					return true;
				} else {
					return false;
				}
			}
			@Override
			public boolean onDragEnd(DraggableMarkerOverlay.MarkerItem item) {
				mainLat = item.point.getLatitude();
				mainLon = item.point.getLongitude();
				return false;
			}
			@Override
			public boolean canDrag(DraggableMarkerOverlay.MarkerItem item) {
				return updateCustomerLocation;
			}
		};
		items.add(mainOverlay);
		// The map goes in as child 1 of the address form, 200 dp high, so it sits right after the
		// form's first child.
		addressLayout.addView(mainMapView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, (float) 200)));
		geoAreaButton = (Button) addressLayout.findViewById(R.id.selectGeoAreaBtn);
		((LinearLayout) mainLayout.findViewById(R.id.addressLayout)).addView(addressLayout);
		addToContent(mainLayout);
		// The route section needs route support (default on), a non-empty route code and a non-POS
		// start. Without it weeksLayout and daysLayout stay null, so no check boxes are built,
		// getCheckedValues returns empty lists and saveCustomer inserts no route rows.
		if (settings.getBoolean("route.supported", true) && !ApiClient.isEmpty(routeCode) && !isPos) {
			routeLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.route_edit, null);
			weeksLayout = (LinearLayout) routeLayout.findViewById(R.id.weeksLayout);
			daysLayout = (LinearLayout) routeLayout.findViewById(R.id.daysLayout);
			addToContent(routeLayout);
		}
		// With NEW_CUSTOMERS set to "1" the full field set and the route section are hidden but
		// still present, so filling and saving run unchanged; the week and day checks in
		// saveCustomer are skipped because they require a visible route layout.
		if ("1".equals(newCustomersSetting)) {
			mainLayout.findViewById(R.id.allFieldsLayout).setVisibility(View.GONE);
			if (routeLayout != null) routeLayout.setVisibility(View.GONE);
		}
		String priceListCode = null, officeCode = null;
		// The user's default price list and office come from the users row; with no row both stay
		// null, and an empty price list then falls back to DEFAULT_PRICE_LIST_CODE.
		Cursor cursor = ApiClient.database.rawQuery("select default_price_list_code,office_code from users where code=?", 
			new String[] { UserSession.getInstance(this).userCode });
		if (cursor.moveToNext()) {
			priceListCode = cursor.getString(0);
			officeCode = cursor.getString(1);
		}
		cursor.close();
		if (ApiClient.isEmpty(priceListCode)) priceListCode = settings.getString("DEFAULT_PRICE_LIST_CODE", "");
		ArrayAdapter<OptionItem> officesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,name || ' (' || code || ')' from offices order by name", null));
		ArrayAdapter<OptionItem> businessTypesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from business_types where status=1 order by description", null));
		ArrayAdapter<OptionItem> customerGroupsAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from customer_groups where status=1 order by priority,description", null));
		ArrayAdapter<OptionItem> paymentsTermAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from payment_methods where status=1 order by days,description", null));
		ArrayAdapter<OptionItem> paymentsMethodAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from payment_methods_2 where status=1 order by code", null));
		ArrayAdapter<OptionItem> taxRegimesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from tax_regimes where 1=1 order by code", null));
		ArrayAdapter<OptionItem> customerTypesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from customer_types where 1=1 order by code", null));
		ArrayAdapter<OptionItem> priceListsAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
			"select code,description from price_lists where (status=1 and purchases=0) or code=? order by description", new String[] { priceListCode }));
		officeSpinner = (Spinner) mainLayout.findViewById(R.id.officeSpinner);
		officeSpinner.setAdapter(officesAdapter);
		// A spinner with one choice or none is disabled because there is nothing to pick; the same
		// rule is applied to the other lookups below.
		officeSpinner.setEnabled(officesAdapter.getCount() > 1);
		if (!ApiClient.isEmpty(officeCode)) {
			officeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(officesAdapter, officeCode));
			// When the user's office is found in the list, the choice is locked to it.
			if (officeSpinner.getSelectedItem() != null) officeSpinner.setEnabled(false);
		}
		priceListSpinner = (Spinner) mainLayout.findViewById(R.id.priceListSpinner);
		priceListSpinner.setAdapter(priceListsAdapter);
		// Changing the price list also needs the Wholesaler right, not just more than one list.
		priceListSpinner.setEnabled(priceListsAdapter.getCount() > 1 && UserSession.getInstance(this).hasRight("Wholesaler"));
		priceListSpinner.setSelection(OptionItem.indexOfCodeInAdapter(priceListsAdapter, priceListCode));
		businessTypeSpinner = (Spinner) mainLayout.findViewById(R.id.businessTypeSpinner);
		businessTypeSpinner.setAdapter(businessTypesAdapter);
		businessTypeSpinner.setEnabled(businessTypesAdapter.getCount() > 1);
		subChannelSpinner = (Spinner) mainLayout.findViewById(R.id.subChannelSpinner);
		subChannelSpinner.setEnabled(false);
		customerGroupSpinner = (Spinner) mainLayout.findViewById(R.id.customerGroupSpinner);
		customerGroupSpinner.setAdapter(customerGroupsAdapter);
		customerGroupSpinner.setEnabled(customerGroupsAdapter.getCount() > 1);
		paymentTermSpinner = (Spinner) mainLayout.findViewById(R.id.paymentTermSpinner);
		paymentTermSpinner.setAdapter(paymentsTermAdapter);
		// SELECT_PAYMENT_TERM equal to "1" locks the payment term spinner on whatever is
		// preselected below.
		paymentTermSpinner.setEnabled(paymentsTermAdapter.getCount() > 1 && !"1".equals(settings.getString("SELECT_PAYMENT_TERM", "")));
		paymentMethodSpinner = (Spinner) mainLayout.findViewById(R.id.paymentMethodSpinner);
		paymentMethodSpinner.setAdapter(paymentsMethodAdapter);
		paymentMethodSpinner.setEnabled(paymentsMethodAdapter.getCount() > 1);
		paymentMethodSpinner.setSelection(OptionItem.indexOfCodeInAdapter(paymentsMethodAdapter,
			settings.getString("SRI.DEFAULT_PAYMENT_TERM", "01")));
		String paymentTermCode = DatabaseHelper.queryString("select payment_term_code from users where code=?",
			new String[] { UserSession.getInstance(this).userCode });
		// The payment term default is the user's own payment_term_code, then the setting; if both
		// are empty the spinner keeps its first entry.
		if (ApiClient.isEmpty(paymentTermCode)) paymentTermCode = settings.getString("mobilvendor.default_payment_term", "");
		if (!ApiClient.isEmpty(paymentTermCode))
			paymentTermSpinner.setSelection(OptionItem.indexOfCodeInAdapter(paymentsTermAdapter, paymentTermCode));
		taxRegimeSpinner = (Spinner) mainLayout.findViewById(R.id.taxRegimeSpinner);
		taxRegimeSpinner.setAdapter(taxRegimesAdapter);
		taxRegimeSpinner.setEnabled(taxRegimesAdapter.getCount() > 1);
		taxRegimeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(taxRegimesAdapter, settings.getString("SRI.DEFAULT_TAX_REGIME", "616")));
		// The tax regime and customer type rows are only made visible when their lookup tables
		// return rows.
		if (taxRegimesAdapter.getCount() > 0) mainLayout.findViewById(R.id.taxRegimeLayout).setVisibility(View.VISIBLE);
		customerTypeSpinner = (Spinner) mainLayout.findViewById(R.id.customerTypeSpinner);
		customerTypeSpinner.setAdapter(customerTypesAdapter);
		customerTypeSpinner.setEnabled(customerTypesAdapter.getCount() > 1);
		customerTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(customerTypesAdapter, settings.getString("SRI.DEFAULT_CUSTOMER_TYPE", "S01")));
		if (customerTypesAdapter.getCount() > 0) mainLayout.findViewById(R.id.customerTypeLayout).setVisibility(View.VISIBLE);
		documentTypeSpinner = (Spinner) mainLayout.findViewById(R.id.documentTypeSpinner);
		documentErrorView = (TextView) findViewById(R.id.documentErrorView);
		visitAfterLabel = (TextView) findViewById(R.id.visitAfterLabel);
		visitAfterSpinner = (Spinner) findViewById(R.id.visitAfterSpinner);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Save stays disabled while the name is empty; the same test runs once more after
				// all the loading below.
				saveButton.setEnabled(!ApiClient.isEmpty(getFieldValue(mainLayout, R.id.nameEdit)));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		documentEdit = (EditText) findViewById(R.id.documentEdit);
		documentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit revalidates the identity so the error text below the field always
				// matches the current input.
				validateIdentity(s.toString());
			}
		});
		((Button) findViewById(R.id.documentCheckBtn)).setOnClickListener(new LookupClickListener(this));
		businessTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
				// Selecting a business type rebuilds the sub-channel list for it; losing the
				// selection clears and disables that list.
				loadSubChannels(((OptionItem) businessTypeSpinner.getSelectedItem()).code);
			}
			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				loadSubChannels(null);
			}
		});
		taxRegimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
				String taxRegimeCode = ((OptionItem) taxRegimeSpinner.getSelectedItem()).code;
				// Customer types are narrowed to the selected tax regime only when the mapping
				// table has rows. The current type code is read before the adapter is swapped and
				// then reselected in the new list, so a type still valid for the new regime stays
				// chosen.
				if (DatabaseHelper.queryInt("select count(*) from customer_types_in_tax_regimes", new String[0]) > 0) {
					String customerTypeCode = customerTypeSpinner.getSelectedItem() == null ? null :
						((OptionItem) customerTypeSpinner.getSelectedItem()).code;
					ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, CustomerEditActivity.this,
						OptionItem.queryItems("select code,description from customer_types where exists(" + 
						"select * from customer_types_in_tax_regimes where customer_type_code=code and tax_regime_code=?) order by code",
						new String[] { taxRegimeCode }));
					customerTypeSpinner.setAdapter(adapter);
					customerTypeSpinner.setEnabled(customerTypeSpinner.getAdapter().getCount() > 1);
					if (customerTypeCode != null)
						customerTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(adapter, customerTypeCode));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> spinner) {}
		});
		final ArrayAdapter<OptionItem> docTypesAdapter = OptionItem.createSpinnerAdapter(
			android.R.layout.simple_spinner_item, this, new ArrayList<OptionItem>());
		// The setting is a flat code;label list read in pairs; the default
		// "R;RUC;C;CEDULA;D;DOCUMENT" gives three types, R, C and D, and a trailing unpaired part
		// is skipped by the length - 1 bound.
		String[] docTypesParts = settings.getString("IDENTITY_TYPES", "R;RUC;C;CEDULA;D;DOCUMENT").split(";");
		for (int i = 0; i < docTypesParts.length - 1; i += 2)
			docTypesAdapter.add(new OptionItem(docTypesParts[i], docTypesParts[i + 1]));
		documentTypeSpinner.setAdapter(docTypesAdapter);
		documentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
				// Guard against a selection callback arriving before documentEdit is bound.
				if (documentEdit == null) return;
				String docType = ((OptionItem) documentTypeSpinner.getSelectedItem()).code;
				// Ecuador is the default country code. There, type C allows 10 characters and type
				// R allows 13, both on the numeric keyboard; type R in Mexico allows 13 characters
				// of text. Every other case allows 25 characters of text with suggestions off.
				if ("C".equals(docType) && "EC".equals(settings.getString("COUNTRY_CODE", "EC"))) {
					documentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
					documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else if ("R".equals(docType) && "EC".equals(settings.getString("COUNTRY_CODE", "EC"))) {
					documentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
					documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else if ("R".equals(docType) && "MX".equals(settings.getString("COUNTRY_CODE", "EC"))) {
					documentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
					documentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else  {
					documentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(25) });
					documentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				// The current text is checked again under the rules of the newly selected type.
				validateIdentity(documentEdit.getEditableText().toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		censusLabel = (TextView) findViewById(R.id.censusLabel);
		censusButton = (Button) findViewById(R.id.censusBtn);
		censusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The form result is created on the first click and reused afterwards, so repeated
				// clicks open the same form. FormEditActivity opens while it has no confirm date
				// and FormInfoActivity once it has one; both get the id and the new_customer flag.
				if (formResultId == 0) formResultId = SoundPlayer.createFormResult(CustomerEditActivity.this, formListCode,
					customerCode, customerAddressCode, mainLat, mainLon, 0, 0, true, null);
				startActivity((formConfirmDate == 0 ?
					new Intent(CustomerEditActivity.this, FormEditActivity.class) :
					new Intent(CustomerEditActivity.this, FormInfoActivity.class))
					.putExtra("id", formResultId).putExtra("new_customer", true));
			}
		});
		// verifica si se debe mostrar el boton y label de formulario de levantamiento
		final OptionItem formList = DatabaseHelper.queryNamedValue(
			"select code,description from form_lists where type=? and status=1 limit 1", new String[] { String.valueOf(2) } );
		// The census button and label are shown only when an active form list of type 2 exists,
		// and its description becomes the button text.
		formListCode = formList.code;
		if (ApiClient.isEmpty(formListCode)) {
			censusButton.setVisibility(View.GONE);
			censusLabel.setVisibility(View.GONE);
		} else {
			censusButton.setText(formList.label);
		}
		// Default codes for the main and delivery addresses; when editing, the main code is
		// replaced by the code of the stored main address row.
		customerAddressCode = settings.getString("mobilvendor.customer_address_code", "PRINCIPAL");
		deliveryAddressCode = settings.getString("mobilvendor.customer_delivery_address_code", "ENTREGA");
		// Cargar cliente o direccion actual o predeterminados
		if (customerId == 0) {
			// 5 is the sequence used for customer codes
			customerCode = DocumentSequence.create(this, 5, null).code;
			((EditText) findViewById(R.id.codeEdit)).setText(customerCode);
			// For a new customer the office spinner is set to the user's office code; a lead's
			// data filled below can still change it through fillCustomer.
			String currentOffice = DatabaseHelper.queryString("select office_code from users where code=?", 
				new String[] { UserSession.getInstance(this).userCode });
			if (!ApiClient.isEmpty(currentOffice))
				officeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(officesAdapter, currentOffice));
			// Without a lead, the week and day from the intent are pre-checked; both default to 0
			// when absent, which only checks a box if the route has a week or day numbered 0.
			if (ApiClient.isEmpty(leadCustomerCode)) {
				ArrayList<Integer> values1 = new ArrayList<Integer>(), values2 = new ArrayList<Integer>();
				values1.add(selectedWeek);
				values2.add(selectedDay);
				addRouteCheckBoxes(weeksLayout, false, values1);
				addRouteCheckBoxes(daysLayout, true, values2);
			} else {
				// The lead branch copies the lead customer's fields, then its given address into
				// the main address form and marker, then the weeks and days that address has on
				// this route.
				cursor = ApiClient.database.rawQuery("select * from customers where code=?", new String[] { leadCustomerCode });
				if (cursor.moveToNext()) fillCustomer(cursor);
				cursor.close();
				cursor = ApiClient.database.rawQuery("select * from customer_addresses where code=? and customer_code=?",
					new String[] { leadCustomerAddressCode, leadCustomerCode });
				while (cursor.moveToNext()) {
					((EditText) addressLayout.findViewById(R.id.street1Edit)).setText(cursor.getString(cursor.getColumnIndex("street1")));
					((EditText) addressLayout.findViewById(R.id.street2Edit)).setText(cursor.getString(cursor.getColumnIndex("street2")));
					((EditText) addressLayout.findViewById(R.id.blockEdit)).setText(cursor.getString(cursor.getColumnIndex("block")));
					((EditText) addressLayout.findViewById(R.id.referenceEdit)).setText(cursor.getString(cursor.getColumnIndex("reference")));
					((EditText) addressLayout.findViewById(R.id.phoneEdit)).setText(cursor.getString(cursor.getColumnIndex("phone")));
					((EditText) addressLayout.findViewById(R.id.faxEdit)).setText(cursor.getString(cursor.getColumnIndex("fax")));
					((EditText) addressLayout.findViewById(R.id.emailEdit)).setText(cursor.getString(cursor.getColumnIndex("email")));
					((EditText) addressLayout.findViewById(R.id.zipcodeEdit)).setText(cursor.getString(cursor.getColumnIndex("zipcode")));
					mainLat = cursor.getDouble(cursor.getColumnIndex("lat"));
					mainLon = cursor.getDouble(cursor.getColumnIndex("lon"));
					geoAreaCode = cursor.getString(cursor.getColumnIndex("geo_area_code"));
					if (!ApiClient.isEmpty(geoAreaCode)) geoAreaButton.setText(
						DatabaseHelper.queryString("select description from geo_areas where code=?", new String[] { geoAreaCode }));
					if (mainLat != 0 && mainLon != 0) placeMarker(mainLat, mainLon, mainMapView, mainOverlay);
					// When the lead address has a contact, it becomes both the name and the
					// contact of the new customer, overriding what fillCustomer put there.
					if (!CommonHelpers.isColumnEmpty(cursor, "contact")) {
						fillEditText(cursor, R.id.nameEdit, "contact");
						fillEditText(cursor, R.id.contactEdit, "contact");
					}
				}
				cursor.close();
				addRouteCheckBoxes(weeksLayout, false, loadRouteValuesForAddress(leadCustomerCode, leadCustomerAddressCode, false));
				addRouteCheckBoxes(daysLayout, true, loadRouteValuesForAddress(leadCustomerCode, leadCustomerAddressCode, true));
			}
		} else {
			// Edit branch: the customer row is found by _id, and its code drives all the address
			// and route queries that follow.
			cursor = ApiClient.database.rawQuery("select * from customers where _id=?", new String[] { String.valueOf(customerId) });
			if (cursor.moveToNext()) {
				customerCode = cursor.getString(cursor.getColumnIndex("code"));
				setTitle(getString(R.string.edit) + " " + cursor.getString(cursor.getColumnIndex(settings.getNameColumn())));
				fillCustomer(cursor);
			}
			cursor.close();
			cursor = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=?", new String[] { customerCode });
			while (cursor.moveToNext()) {
				// Rows are split by code: the delivery code builds and fills the delivery panel,
				// and any other row fills the main address and sets customerAddressCode, so with
				// several such rows the last one read is the one kept and later saved.
				if (cursor.getString(cursor.getColumnIndex("code")).equals(deliveryAddressCode)) {
					// setupDeliveryAddress must run before filling, since it inflates the delivery
					// form, its map and overlay that the lines below write into.
					setupDeliveryAddress();
					fillEditFromCursor(R.id.street1Edit, cursor, deliveryAddressLayout, "street1");
					fillEditFromCursor(R.id.street2Edit, cursor, deliveryAddressLayout, "street2");
					fillEditFromCursor(R.id.blockEdit, cursor, deliveryAddressLayout, "block");
					fillEditFromCursor(R.id.referenceEdit, cursor, deliveryAddressLayout, "reference");
					fillEditFromCursor(R.id.phoneEdit, cursor, deliveryAddressLayout, "phone");
					fillEditFromCursor(R.id.faxEdit, cursor, deliveryAddressLayout, "fax");
					fillEditFromCursor(R.id.emailEdit, cursor, deliveryAddressLayout, "email");
					fillEditFromCursor(R.id.zipcodeEdit, cursor, deliveryAddressLayout, "zipcode");
					deliveryLat = cursor.getDouble(cursor.getColumnIndex("lat"));
					deliveryLon = cursor.getDouble(cursor.getColumnIndex("lon"));
					deliveryGeoAreaCode = cursor.getString(cursor.getColumnIndex("geo_area_code"));
					if (!ApiClient.isEmpty(deliveryGeoAreaCode)) deliveryGeoAreaButton.setText(
						DatabaseHelper.queryString("select description from geo_areas where code=?", new String[] { deliveryGeoAreaCode }));
					if (deliveryLat != 0 && deliveryLon != 0) placeMarker(deliveryLat, deliveryLon, deliveryMapView, deliveryOverlay);
				} else {
					customerAddressCode = cursor.getString(cursor.getColumnIndex("code"));
					fillEditFromCursor(R.id.street1Edit, cursor, addressLayout, "street1");
					fillEditFromCursor(R.id.street2Edit, cursor, addressLayout, "street2");
					fillEditFromCursor(R.id.blockEdit, cursor, addressLayout, "block");
					fillEditFromCursor(R.id.referenceEdit, cursor, addressLayout, "reference");
					fillEditFromCursor(R.id.phoneEdit, cursor, addressLayout, "phone");
					fillEditFromCursor(R.id.faxEdit, cursor, addressLayout, "fax");
					fillEditFromCursor(R.id.emailEdit, cursor, addressLayout, "email");
					fillEditFromCursor(R.id.zipcodeEdit, cursor, addressLayout, "zipcode");
					mainLat = cursor.getDouble(cursor.getColumnIndex("lat"));
					mainLon = cursor.getDouble(cursor.getColumnIndex("lon"));
					geoAreaCode = cursor.getString(cursor.getColumnIndex("geo_area_code"));
					if (!ApiClient.isEmpty(geoAreaCode)) geoAreaButton.setText(
						DatabaseHelper.queryString("select description from geo_areas where code=?", new String[] { geoAreaCode }));
					if (mainLat != 0 && mainLon != 0) placeMarker(mainLat, mainLon, mainMapView, mainOverlay);
				}
			}
			cursor.close();
			// The week and day boxes are checked from every address of this customer on the route,
			// not only the main one.
			addRouteCheckBoxes(weeksLayout, false, loadRouteValues(customerCode, false));			
			addRouteCheckBoxes(daysLayout, true, loadRouteValues(customerCode, true));
			// Example: a customer whose first active row has sequence 5 preselects the entry with
			// id 4, the customer just before it; sequence 1 gives 0, which is the leading "first"
			// entry.
			visitAfterSequence = DatabaseHelper.queryInt(
				"select sequence from route_details where customer_code=? and customer_address_code=? and status=1 order by week,day,sequence limit 1",
				new String[] { customerCode, customerAddressCode }) - 1;
		}
		saveButton.setEnabled(!ApiClient.isEmpty(getFieldValue(mainLayout, R.id.nameEdit)));
		geoAreaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CustomerEditActivity.this, GeoAreasActivity.class).putExtra("tag", ""), 1001);
			}
		});
		// Runs the route listener once by hand so the visit-after list matches the initial boxes;
		// passing null is fine because the listener ignores its arguments.
		if (routeLayout != null) routeCheckListener.onCheckedChanged(null, false);
		if (customerId == 0) {
			// Only new customers start LocationService and listen for its position broadcasts; the
			// flag lets onDestroy unregister only when registration happened.
			startService(new Intent(this, LocationService.class).putExtra("new_customer", true));
			ApiClient.registerReceiverCompat(this, locationReceiver, 
				new IntentFilter("com.velvonix.mobilesales2.BACKGROUND_LOCATION"));
			receiverRegistered = true;
		}
		// Caps are added after all fields are filled and their filters set, appending to any
		// filters already present.
		if (settings.getBoolean("NEW_CUSTOMER_UPPER_CASE", false)) {
			setAllCaps(mainLayout, new int[] { R.id.documentEdit, R.id.nameEdit, R.id.companyNameEdit, R.id.commercialNameEdit, R.id.contactEdit,
				R.id.commentEdit });
			setAllCaps(addressLayout, new int[] { R.id.descriptionEdit, R.id.street1Edit, R.id.street2Edit, R.id.blockEdit, R.id.referenceEdit, R.id.phoneEdit,
				R.id.faxEdit, R.id.emailEdit, R.id.zipcodeEdit });
		}
		// For this session context type two labels are renamed while the fields and saved columns
		// stay the same.
		if ("servifreno".equals(UserSession.getInstance(this).contextType)) {
			((TextView) findViewById(R.id.commercialNameLabel)).setText(R.string.guarantee_type);
			((TextView) findViewById(R.id.customerGroupLabel)).setText(R.string.sales_territory);
		}
		if (deliveryAddressEnabled) {
			findViewById(R.id.deliveryAddressLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.deliveryAddressLayout).setVisibility(View.VISIBLE);
			// The delivery form is only built on request, and saveCustomer treats a non-null
			// deliveryAddressLayout as the sign that a delivery address should be saved.
			if (findViewById(R.id.withDeliveryAddressBtn) != null) findViewById(R.id.withDeliveryAddressBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setupDeliveryAddress();
					deliveryAddressLayout.findViewById(R.id.street1Edit).requestFocus();
				}
			});
		}
		// In Mexico the zip code is limited to 5 characters; the delivery form applies the same
		// limit when it is built.
		if ("MX".equals(settings.getString("COUNTRY_CODE", "EC")))
			((EditText) addressLayout.findViewById(R.id.zipcodeEdit)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		// With phone validation on, an empty phone gets an enabled check button. An already filled
		// phone is locked and tagged "1", which saveCustomer reads as already validated; an
		// untagged non-empty phone blocks saving.
		if (phoneValidationInstalled) {
			final EditText phoneEdit = (EditText) addressLayout.findViewById(R.id.phoneEdit);
			if (ApiClient.isEmpty(phoneEdit.getEditableText().toString())) {
				final Button phoneCheckBtn = (Button) addressLayout.findViewById(R.id.phoneCheckBtn);
				phoneCheckBtn.setEnabled(true);
				phoneCheckBtn.setOnClickListener(new PhoneValidateClickListener(phoneCheckBtn, phoneEdit, this));
			} else {
				phoneEdit.setEnabled(false);
				phoneEdit.setTag("1");
			}
		}
	}

	/**
	 * Rebuilds the visit-after spinner on any week or day box change. Only the first checked week
	 * and first checked day feed the query; e.g. weeks 2 and 4 with day 1 list route customers of
	 * week 2, day 1 by sequence. Item ids are route sequences, and a leading "first" item has id
	 * 0.
	 */
	public final CompoundButton.OnCheckedChangeListener routeCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			ArrayList<Integer> arrayWeeks = getCheckedValues(weeksLayout), arrayDays = getCheckedValues(daysLayout);
			if (arrayWeeks.size() > 0 && arrayDays.size() > 0) {
				IdItem selectedCustomer = (IdItem) visitAfterSpinner.getSelectedItem();
				int selectedCustomerId;
				// The current selection, or visitAfterSequence before anything is selected, is
				// kept so rebuilding the list does not lose the user's choice.
				if (selectedCustomer == null) selectedCustomerId = visitAfterSequence;
					else selectedCustomerId = selectedCustomer.id;
				ArrayList<IdItem> visitAfterItems = IdItem.queryItems("select a.sequence,b." + UserSession.getInstance(CustomerEditActivity.this).settings.getNameColumn() + " from route_details a " +
					"inner join customers b on b.code=a.customer_code where a.route_code=? and a.week=? and a.day=? order by a.sequence",
					new String[] { routeCode, String.valueOf(arrayWeeks.get(0)), String.valueOf(arrayDays.get(0)) });
				visitAfterItems.add(0, new IdItem(0, getString(R.string.first)));
				ArrayAdapter<IdItem> visitAfterAdapter = IdItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, CustomerEditActivity.this, visitAfterItems);
				visitAfterSpinner.setAdapter(visitAfterAdapter);
				visitAfterSpinner.setEnabled(visitAfterAdapter.getCount() > 0);
				// -1, which comes from a stored sequence of 0, leaves the new adapter on its first
				// entry instead of searching for an id.
				if (selectedCustomerId != -1) visitAfterSpinner.setSelection(IdItem.indexOfId(visitAfterItems, selectedCustomerId));
				visitAfterLabel.setVisibility(View.VISIBLE);
				visitAfterSpinner.setVisibility(View.VISIBLE);
			} else {
				// Without at least one week and one day there is nothing to order against, so the
				// visit-after controls are hidden.
				visitAfterLabel.setVisibility(View.GONE);
				visitAfterSpinner.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Null clears and disables the sub-channel spinner. Otherwise the list is reloaded for the
	 * business type and the previously selected sub-channel code is reselected when still present,
	 * which lets fillCustomer's selection survive the later callback from the business type
	 * spinner.
	 */
	public void loadSubChannels(String businessTypeCode) {
		if (businessTypeCode == null) {
			subChannelSpinner.setAdapter(null);
			subChannelSpinner.setEnabled(false);
		} else {
			String selectedSubChannelCode = null;
			if (subChannelSpinner.getSelectedItem() != null)
				selectedSubChannelCode = ((OptionItem) subChannelSpinner.getSelectedItem()).code;
			ArrayAdapter<OptionItem> subChannelsAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
				"select code,description from subchannels where business_type_code=? and status=1 order by code", new String[] { businessTypeCode }));
			subChannelSpinner.setAdapter(subChannelsAdapter);
			subChannelSpinner.setEnabled(subChannelSpinner.getAdapter().getCount() > 1);
			if (selectedSubChannelCode != null) subChannelSpinner.setSelection(OptionItem.indexOfCodeInAdapter(subChannelsAdapter, selectedSubChannelCode));
		}
	}

	/**
	 * Copies one customers row into the text fields and spinner selections. Spinners are matched
	 * by stored code, and the form result id and its confirm date are loaded so the census button
	 * and back dialog know whether an unconfirmed form is attached.
	 */
	public void fillCustomer(Cursor cursor) {
		fillEditText(cursor, R.id.codeEdit, "code");
		fillEditText(cursor, R.id.nameEdit, "name");
		fillEditText(cursor, R.id.companyNameEdit, "company_name");
		fillEditText(cursor, R.id.commercialNameEdit, "commercial_name");
		fillEditText(cursor, R.id.contactEdit, "contact");
		fillEditText(cursor, R.id.commentEdit, "comment");
		fillEditText(cursor, R.id.documentEdit, "identity_");
		officeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(
			(ArrayAdapter<OptionItem>) officeSpinner.getAdapter(), cursor.getString(cursor.getColumnIndex("office_code"))));
		priceListSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) priceListSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("price_list_code"))));
		businessTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) businessTypeSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("business_type_code"))));
		customerGroupSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) customerGroupSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("customer_group_code"))));
		documentTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) documentTypeSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("identity_type"))));
		// Sub-channels are loaded here explicitly because the business type listener runs only
		// later, and the sub-channel selection below needs the list to exist now.
		loadSubChannels(cursor.getString(cursor.getColumnIndex("business_type_code")));
		if (subChannelSpinner.getAdapter() != null)
			subChannelSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) subChannelSpinner.getAdapter(),
				cursor.getString(cursor.getColumnIndex("subchannel_code"))));
		// payment_method_code feeds the payment term spinner and payment_method_code_2 the payment
		// method spinner, the same mapping saveCustomer writes back.
		paymentTermSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) paymentTermSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("payment_method_code"))));
		paymentMethodSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) paymentMethodSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("payment_method_code_2"))));
		formResultId = cursor.getInt(cursor.getColumnIndex("form_result_id"));
		if (formResultId != 0)
			formConfirmDate = DatabaseHelper.queryInt("select confirm_date from form_results where _id=?", new String[] { String.valueOf(formResultId) });
		taxRegimeSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) taxRegimeSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("tax_regime_code"))));
		customerTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter<OptionItem>) customerTypeSpinner.getAdapter(),
			cursor.getString(cursor.getColumnIndex("customer_type_code"))));
	}

	/**
	 * Looks the edit up inside the given layout, so the main and delivery address forms, which
	 * share view ids, are filled separately; a null column value shows as empty text.
	 */
	public static void fillEditFromCursor(int editId, Cursor cursor, LinearLayout layout, String field) {
		((EditText) layout.findViewById(editId)).setText(cursor.getString(cursor.getColumnIndex(field)));
	}

	/**
	 * Activity-wide lookup, so it fills the first view with that id in the window; used for fields
	 * that exist once, plus the name and contact.
	 */
	public void fillEditText(Cursor cursor, int editId, String field) {
		((EditText) findViewById(editId)).setText(cursor.getString(cursor.getColumnIndex(field)));
	}
	
	/**
	 * Appends an AllCaps filter to each listed edit while keeping its existing filters, such as a
	 * length limit, in place. A null parent searches the whole activity instead of one layout.
	 */
	public void setAllCaps(ViewGroup parentView, int[] editIds) {
		EditText editText;
		InputFilter[] filters;
		ArrayList<InputFilter> localFilters = new ArrayList<InputFilter>();
		for (int id : editIds) {
			editText = (EditText) (parentView == null ? findViewById(id) : parentView.findViewById(id));
			filters = editText.getFilters();
			localFilters.clear();
			if (filters != null && filters.length > 0)
				for (InputFilter filter : filters) localFilters.add(filter);
			localFilters.add(new InputFilter.AllCaps());
			editText.setFilters(localFilters.toArray(new InputFilter[localFilters.size()]));
		}
	}
	
	/**
	 * Runs every check in order and stops at the first failure. Failures gathered in msg share one
	 * dialog at the end, while duplicate, mandatory-field and phone failures show their own dialog
	 * and return early. With validateOnly true it returns after the checks without touching the
	 * database.
	 */
	public boolean saveCustomer(boolean validateOnly) {
		String msg;
		// Area, then geo-area, then census checks come first; the delivery geo-area is only
		// required when a delivery form exists.
		if (areaCode != null && !app.invoice.GeoPoint.isInsideArea(mainLat, mainLon, areaCode)) {
			msg = getString(R.string.customer_location_must_be_inside_area, areaCode);
		} else if (ApiClient.isEmpty(geoAreaCode) && settings.getBoolean("NEW_CUSTOMER_GEO_AREA_CODE", false)) {
			msg = String.format(getString(R.string.required_for_fmt), getString(R.string.location), getString(R.string.address));
		} else if (deliveryAddressLayout != null && ApiClient.isEmpty(deliveryGeoAreaCode) && settings.getBoolean("NEW_CUSTOMER_GEO_AREA_CODE", false)) {
			msg = String.format(getString(R.string.required_for_fmt), getString(R.string.location), getString(R.string.delivery_address));
		} else if (formResultId == 0 && settings.getBoolean("NEW_CUSTOMER_CENSUS", false)) {
			msg = String.format(getString(R.string.required_for_fmt), getString(R.string.additional_data), getString(R.string.customer));
		} else {
			final OptionItem officeItem = (OptionItem) officeSpinner.getSelectedItem();
			// A missing office, price list, payment term or document type returns false without
			// any message.
			if (officeItem == null) return false;
			final OptionItem priceListItem = (OptionItem) priceListSpinner.getSelectedItem();
			if (priceListItem == null) return false;
			final OptionItem businessTypeItem = (OptionItem) businessTypeSpinner.getSelectedItem();
			final OptionItem subChannelItem = (OptionItem) subChannelSpinner.getSelectedItem();
			final OptionItem customerGroupItem = (OptionItem) customerGroupSpinner.getSelectedItem();
			final OptionItem paymentTermItem = (OptionItem) paymentTermSpinner.getSelectedItem();
			if (paymentTermItem == null) return false;
			final OptionItem paymentMethodItem = (OptionItem) paymentMethodSpinner.getSelectedItem();
			final OptionItem documentTypeItem = (OptionItem) documentTypeSpinner.getSelectedItem();
			if (documentTypeItem == null) return false;
			final OptionItem taxRegimeItem = (OptionItem) taxRegimeSpinner.getSelectedItem();
			final OptionItem customerTypeItem = (OptionItem) customerTypeSpinner.getSelectedItem();
			final String email = getFieldValue(addressLayout, R.id.emailEdit);
			// An empty email passes; a non-empty one must parse as a valid email list.
			if (!ApiClient.isEmpty(email) && !UiUtils.isValidEmailList(email)) {
				msg = getString(R.string.invalid_email);
			} else {
				final String document = getFieldValue(mainLayout, R.id.documentEdit);
				// On an identity failure the error already shown under the field is reused as the
				// dialog text.
				if (validateIdentity(document)) {
					// Duplicates are checked by customer code and by identity, each excluding this
					// record's own _id.
					if (!ApiClient.isEmpty(customerCode) && isDuplicate("code", customerCode)) return false;
					if (!ApiClient.isEmpty(document) && isDuplicate("identity_", document)) return false;
					final ArrayList<Integer> arrayWeeks = getCheckedValues(weeksLayout);
					// Weeks and days are only required when the route section is visible, so a
					// hidden or missing section skips both checks.
					if (arrayWeeks.size() == 0 && routeLayout != null && routeLayout.getVisibility() == View.VISIBLE) {
						msg = String.format(getString(R.string.define_at_least_one_fmt), getString(R.string.week));
					} else {
						final ArrayList<Integer> arrayDays = getCheckedValues(daysLayout);
						if (arrayDays.size() == 0 && routeLayout != null && routeLayout.getVisibility() == View.VISIBLE) {
							msg = String.format(getString(R.string.define_at_least_one_fmt), getString(R.string.day));
						} else if (!requireField(R.string.company_name, R.id.companyNameEdit, "company_name")) {
							return false;
						} else if (!requireField(R.string.commercial_name, R.id.commercialNameEdit, "commercial_name")) {
							return false;
						} else if (!requireField(R.string.contact, R.id.contactEdit, "contact")) {
							return false;
						} else if (!requireField(R.string.comment, R.id.commentEdit, "comment")) {
							return false;
						} else if (!requireField(R.string.business_type, R.id.businessTypeSpinner, "business_type")) {
							return false;
						} else if (!requireField(R.string.customer_group, R.id.customerGroupSpinner, "customer_group")) {
							return false;
						} else if (!requireFieldIfMandatory(addressLayout, "description", R.string.description, R.id.descriptionEdit)) {
							return false;
						} else if (!requireField(R.string.street_1, R.id.street1Edit, "street1")) {
							return false;
						} else if (!requireField(R.string.block, R.id.blockEdit, "block")) {
							return false;
						} else if (!requireField(R.string.street_2, R.id.street2Edit, "street2")) {
							return false;
						} else if (!requireField(R.string.reference, R.id.referenceEdit, "reference")) {
							return false;
						} else if (!requireField(R.string.phone, R.id.phoneEdit, "phone")) {
							return false;
						} else if (!requireField(R.string.fax, R.id.faxEdit, "fax")) {
							return false;
						} else if (!requireField(R.string.email, R.id.emailEdit, "email")) {
							return false;
						} else if (!requireField(R.string.zipcode, R.id.zipcodeEdit, "zipcode")) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "description", R.string.description, R.id.descriptionEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "street1", R.string.street_1, R.id.street1Edit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "block", R.string.block, R.id.blockEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "street2", R.string.street_2, R.id.street2Edit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "reference", R.string.reference, R.id.referenceEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "phone", R.string.phone, R.id.phoneEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "fax", R.string.fax, R.id.faxEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "email", R.string.email, R.id.emailEdit)) {
							return false;
						} else if (deliveryAddressLayout != null && !requireFieldIfMandatory(deliveryAddressLayout, "zipcode", R.string.zipcode, R.id.zipcodeEdit)) {
							return false;
						} else {
							if (phoneValidationInstalled) {
								EditText phoneEdit = (EditText) addressLayout.findViewById(R.id.phoneEdit);
								String phoneNumber = phoneEdit.getEditableText().toString();
								// A non-empty phone without a tag has not been through the phone
								// check, so saving is refused until it is validated.
								if (!ApiClient.isEmpty(phoneNumber) && phoneEdit.getTag() == null) {
									msg = String.format(getString(R.string.phone_number_must_be_validated_fmt), phoneNumber);
									UiUtils.showErrorDialog(this, msg);
									return false;
								}
							}
							if (validateOnly) {
								return true;
							}
							// An unconfirmed form result is confirmed before any write, and a
							// failed confirmation stops the save; this only happens on a full
							// save, not in validate-only mode.
							if (formResultId != 0 && formConfirmDate == 0) {
								if (!SoundPlayer.confirmFormResult(this, formResultId)) {
									return false;
								}
							}
							ContentValues values;
							// All customer, address, route and lead writes share one transaction;
							// anything thrown before it is marked successful rolls them all back
							// in endTransaction, and the exception still leaves the method.
							ApiClient.database.beginTransaction();
							try {
								int lastCustomerId = 0;
								values = new ContentValues();
								if (customerId == 0) {
									// New customers get an id from minTempId and the creating
									// user's code; edits keep their _id and only update columns.
									lastCustomerId = DatabaseHelper.minTempId("customers");
									values.put("_id", lastCustomerId);
									values.put("user_code", UserSession.getInstance(this).userCode);
								}
								values.put("code", customerCode);
								values.put("name", getFieldValue(mainLayout, R.id.nameEdit));
								values.put("company_name", getFieldValue(mainLayout, R.id.companyNameEdit));
								values.put("commercial_name", getFieldValue(mainLayout, R.id.commercialNameEdit));
								values.put("contact", getFieldValue(mainLayout, R.id.contactEdit));
								values.put("comment", getFieldValue(mainLayout, R.id.commentEdit));
								values.put("identity_type", documentTypeItem.code);
								values.put("identity_", document);
								String currencyCode = DatabaseHelper.queryString("select code from currencies order by is_default desc,code", null);
								// The default currency is taken first, then the lowest code; with
								// no currencies at all "USD" is stored.
								values.put("currency_code", ApiClient.isEmpty(currencyCode) ? "USD" : currencyCode);
								values.put("office_code", officeItem.code);
								values.put("price_list_code", priceListItem.code);
								values.put("business_type_code", businessTypeItem == null ? null : businessTypeItem.code);
								values.put("subchannel_code", subChannelItem == null ? null : subChannelItem.code);
								values.put("customer_group_code", customerGroupItem == null ? null : customerGroupItem.code);
								values.put("payment_method_code", paymentTermItem.code);
								// An unselected payment method is stored as an empty string, while
								// the other optional lookups store null.
								values.put("payment_method_code_2", paymentMethodItem == null ? "" : paymentMethodItem.code);
								values.put("status", 1);
								values.put("has_credit", 0);
								values.put("form_result_id", formResultId);
								values.put("tax_regime_code", taxRegimeItem == null ? null : taxRegimeItem.code);
								values.put("customer_type_code", customerTypeItem == null ? null : customerTypeItem.code);
								if (customerId == 0) {
									ApiClient.database.insertOrThrow("customers", null, values);
									// The counter is only bumped for a genuine insert, not when
									// editing.
									SoundPlayer.updateCounter(5, 1, UserSession.getInstance(this).userCode, false);
								} else {
									ApiClient.database.update("customers", values, "_id=?", new String[] { String.valueOf(customerId) });
								}
								values.clear();
								// Code and customer_code are only set on insert; an update uses
								// them as the key instead of changing them.
								if (customerId == 0) {
									values.put("code", customerAddressCode);
									values.put("customer_code", customerCode);
								}
								values.put("description", getFieldValue(addressLayout, R.id.descriptionEdit));
								values.put("street1", getFieldValue(addressLayout, R.id.street1Edit));
								values.put("street2", getFieldValue(addressLayout, R.id.street2Edit));
								values.put("block", getFieldValue(addressLayout, R.id.blockEdit));
								values.put("reference", getFieldValue(addressLayout, R.id.referenceEdit));
								values.put("phone", getFieldValue(addressLayout, R.id.phoneEdit));
								values.put("fax", getFieldValue(addressLayout, R.id.faxEdit));
								values.put("email", getFieldValue(addressLayout, R.id.emailEdit));
								values.put("zipcode", getFieldValue(addressLayout, R.id.zipcodeEdit));
								values.put("lat", mainLat);
								values.put("lon", mainLon);
								values.put("geo_area_code", geoAreaCode);
								if (customerId == 0) {
									ApiClient.database.insertOrThrow("customer_addresses", null, values);
								} else {
									ApiClient.database.update("customer_addresses", values, "code=? and customer_code=?",
										new String[] { customerAddressCode, customerCode });
								}
								// Route rows with a negative _id for this customer address are
								// deleted first, so the current week and day choice replaces them
								// instead of adding to them.
								ApiClient.database.execSQL("delete from route_details where _id<0 and customer_code=? and customer_address_code=?",
									new String[] { customerCode, customerAddressCode });
								// The current time in epoch seconds seeds the route row codes and,
								// without a visit-after choice, the sequence.
								int routeDetailCode = ApiClient.toEpochSeconds(new Date());
								final IdItem visitAfterItem = visitAfterSpinner == null ? null : (IdItem) visitAfterSpinner.getSelectedItem();
								int seq;
								// With a visit-after item the customer goes one place after it:
								// picking sequence 7 gives 8, and the "first" item with id 0 gives
								// 1; without an item the epoch value is used as the sequence.
								if (visitAfterItem == null) {
									seq = routeDetailCode;
								} else {
									seq = visitAfterItem.id + 1;
								}
								// One row per week and day pair, all with the same sequence but
								// distinct codes; e.g. weeks 1 and 3 with day 2 give two rows
								// coded T and T+1 for start time T.
								for (int i = 0; i < arrayWeeks.size(); i++) {
									for (int j = 0; j < arrayDays.size(); j++) {
										values.clear();
										values.put("_id", DatabaseHelper.minTempId("route_details"));
										values.put("code", String.valueOf(routeDetailCode));
										values.put("route_code", routeCode);
										values.put("customer_code", customerCode);
										values.put("customer_address_code", customerAddressCode);
										values.put("week", arrayWeeks.get(i));
										values.put("day", arrayDays.get(j));
										values.put("status", 1);
										values.put("sequence", seq);
										ApiClient.database.insert("route_details", null, values);
										routeDetailCode++;
									}
								}
								// A delivery form counts as a delivery address to save, whether it
								// came from loading or from the add button.
								if (deliveryAddressLayout != null) {
									values.clear();
									if (customerId == 0) {
										values.put("code", deliveryAddressCode);
										values.put("customer_code", customerCode);
									}
									values.put("description", getFieldValue(deliveryAddressLayout, R.id.descriptionEdit));
									values.put("street1", getFieldValue(deliveryAddressLayout, R.id.street1Edit));
									values.put("street2", getFieldValue(deliveryAddressLayout, R.id.street2Edit));
									values.put("block", getFieldValue(deliveryAddressLayout, R.id.blockEdit));
									values.put("reference", getFieldValue(deliveryAddressLayout, R.id.referenceEdit));
									values.put("phone", getFieldValue(deliveryAddressLayout, R.id.phoneEdit));
									values.put("fax", getFieldValue(deliveryAddressLayout, R.id.faxEdit));
									values.put("email", getFieldValue(deliveryAddressLayout, R.id.emailEdit));
									values.put("zipcode", getFieldValue(deliveryAddressLayout, R.id.zipcodeEdit));
									values.put("lat", deliveryLat);
									values.put("lon", deliveryLon);
									values.put("geo_area_code", deliveryGeoAreaCode);
									if (customerId == 0) {
										ApiClient.database.insertOrThrow("customer_addresses", null, values);
									} else if (ApiClient.database.update("customer_addresses", values, "code=? and customer_code=?",
											new String[] { deliveryAddressCode, customerCode }) == 0) {
										values.put("code", deliveryAddressCode);
										values.put("customer_code", customerCode);
										ApiClient.database.insertOrThrow("customer_addresses", null, values);
									}
								}
								if (customerId == 0) {
									// The customer code sequence is advanced only after the
									// insert, so an aborted save leaves the next code unchanged.
									DocumentSequence.incrementSequence(this, 5, null);
									SoundPlayer.addHistory(this, "new_customer", customerCode, "", "", 0, customerCode, customerAddressCode);
									// When converting a lead, the lead address's route rows are
									// set inactive and the new customer is linked to the lead code
									// and lead address in params.
									if (!ApiClient.isEmpty(leadCustomerCode)) {
										ApiClient.database.execSQL("update route_details set status=0 where customer_code=? and customer_address_code=?",
											new String[] { leadCustomerCode, leadCustomerAddressCode });
										if (lastCustomerId != 0) {
											ApiClient.database.execSQL("insert into params(table_name, record_ref, code, value) values(?, ?, ?, ?)",
												new String[] { "customers", String.valueOf(lastCustomerId), "Lead", leadCustomerCode });
											ApiClient.database.execSQL("insert into params(table_name, record_ref, code, value) values(?, ?, ?, ?)",
												new String[] { "customers", String.valueOf(lastCustomerId), "Lead.Address", leadCustomerAddressCode });
										}
									}
								}
								ApiClient.database.setTransactionSuccessful();
							} finally {
								ApiClient.database.endTransaction();
							}
							return true;
						}
					}
				} else {
					msg = documentErrorView.getText().toString();
				}
			}
		}
		// Shared exit for every failure that produced msg.
		UiUtils.showErrorDialog(this, msg);
		return false;
	}

	/**
	 * Empty input fails only when CUSTOMER.IDENTITY_OBLIGATED, default true, is set. Types C and R
	 * go through their validators, whose exception text is shown under the field; any other type
	 * is accepted as typed. The error view is hidden on success and shown on failure.
	 */
	public boolean validateIdentity(String document) {
		boolean result = true;
		final OptionItem documentTypeItem = (OptionItem) documentTypeSpinner.getSelectedItem();
		String docType = documentTypeItem.code;
		try {
			if (ApiClient.isEmpty(document)) {
				if (settings.getBoolean("CUSTOMER.IDENTITY_OBLIGATED", true))
					throw new Exception(getString(R.string.identity) + ": " + getString(R.string.invalid_value));
			} else if ("C".equals(docType)) {
				SoundPlayer.validateCedula(this, document);
			} else if ("R".equals(docType)) {
				SoundPlayer.validateRuc(this, document);
			}
			documentErrorView.setVisibility(View.GONE);
		} catch (Exception e) {
			result = false;
			documentErrorView.setText(e.getMessage());
			documentErrorView.setVisibility(View.VISIBLE);
		}
		return result;
	}
	
	public void setupDeliveryAddress() {
		// Inflates a new delivery form and replaces whatever was in its container, so calling it
		// again discards values typed into the earlier delivery form.
		deliveryAddressLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.customer_address_edit, null);
		((LinearLayout) findViewById(R.id.deliveryAddressLayout)).removeAllViews();
		((LinearLayout) findViewById(R.id.deliveryAddressLayout)).addView(deliveryAddressLayout);
		if (settings.getBoolean("NEW_CUSTOMER_UPPER_CASE", false)) {
			setAllCaps(deliveryAddressLayout, new int[] { R.id.descriptionEdit, R.id.street1Edit, R.id.street2Edit, R.id.blockEdit, R.id.referenceEdit,
				R.id.phoneEdit, R.id.faxEdit, R.id.emailEdit, R.id.zipcodeEdit });
		}
		deliveryGeoAreaButton = (Button) deliveryAddressLayout.findViewById(R.id.selectGeoAreaBtn);
		deliveryGeoAreaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(CustomerEditActivity.this, GeoAreasActivity.class).putExtra("tag", "delivery"), 1001);
			}
		});
		deliveryMapView = new MapView1(this, null);
		deliveryMapView.setMultiTouchControls(true);
		deliveryMapView.setBuiltInZoomControls(false);
		deliveryMapView.getController().setZoom(18.0);
		SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// The delivery map starts at the main address position when both coordinates are non-zero,
		// otherwise at the stored default position.
		if (mainLat != 0 && mainLon != 0) deliveryMapView.getController().setCenter(new GeoPoint(mainLat, mainLon));
			else deliveryMapView.getController().setCenter(new GeoPoint(sp.getInt("map.lat", 0), sp.getInt("map.lon", 0)));
		List<Overlay> items = deliveryMapView.getOverlays();
		deliveryOverlay = new DraggableMarkerOverlay(this, deliveryMapView);
		deliveryOverlay.dragging = true;
		// Unlike the main map, taps and drags here need no right; a tap places the marker and the
		// end of a drag writes deliveryLat/deliveryLon.
		deliveryOverlay.listener = new DraggableMarkerOverlay.DragListener() {
    		@Override
    		public boolean onMapTap(GeoPoint point) {
				placeMarker(point.getLatitude(), point.getLongitude(), deliveryMapView, deliveryOverlay);
				return true;
    		}
			@Override
			public boolean onDragEnd(DraggableMarkerOverlay.MarkerItem item) {
				deliveryLat = item.point.getLatitude();
				deliveryLon = item.point.getLongitude();
				return false;
			}
			@Override
			public boolean canDrag(DraggableMarkerOverlay.MarkerItem item) {
				return true;
			}
    	};
    	items.add(deliveryOverlay);
    	// The delivery map takes the same place and height in its form as the main map does in the
    	// main address form.
    	deliveryAddressLayout.addView(deliveryMapView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, (float) 200)));
		if ("MX".equals(settings.getString("COUNTRY_CODE", "EC")))
			((EditText) deliveryAddressLayout.findViewById(R.id.zipcodeEdit)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
	}

	/**
	 * Both geo-area buttons use request 1001; the returned tag tells them apart, "delivery" for
	 * the delivery form and anything else for the main address. A cancelled pick leaves the
	 * current code and label unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				if ("delivery".equals(data.getStringExtra("tag"))) {
					deliveryGeoAreaCode = data.getStringExtra("code");
					deliveryGeoAreaButton.setText(data.getStringExtra("description"));
				} else {
					geoAreaCode = data.getStringExtra("code");
					geoAreaButton.setText(data.getStringExtra("description"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back always asks for confirmation first instead of leaving right away.
		showDialog(101);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case 101: return UiUtils.createSimpleDialog(this, getString(R.string.leave), getString(R.string.leave_confirm),
				R.string.yes, R.string.no, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Confirming the exit deletes an attached form result that has no confirm
						// date, then closes the screen without saving.
						if (formResultId != 0 && formConfirmDate == 0) SoundPlayer.deleteFormResult(CustomerEditActivity.this, formResultId);
						finish();
					}
				}, null, true);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that was never registered throws, hence the flag set in
		// onCreate.
		if (receiverRegistered) {
			unregisterReceiver(locationReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Builds one check box per distinct week or day found in this route's rows, in ascending
	 * order. Each box stores its number as an Integer tag, which getCheckedValues reads back, and
	 * is pre-checked when that number is in values. A null layout means there is no route section
	 * and nothing is built.
	 */
	public void addRouteCheckBoxes(LinearLayout layout, boolean isDay, ArrayList<Integer> values) {
		if (layout == null) return;
		String column = isDay ? "day" : "week";
		int value;
		Cursor cursor = ApiClient.database.rawQuery("select distinct " + column + " from route_details where route_code=? order by " + column, 
			new String[] { routeCode });
		while (cursor.moveToNext()) {
			value = cursor.getInt(0);
			final CheckBox checkBox = new CheckBox(this);
			// Day boxes show the weekday name for the number, week boxes the number itself.
			checkBox.setText(isDay ? ApiClient.weekdayName(value) : String.valueOf(value));
			checkBox.setTag(value);
			checkBox.setChecked(values.indexOf(value) != -1);
			checkBox.setOnCheckedChangeListener(routeCheckListener);
			layout.addView(checkBox);
		}
		cursor.close();
	}

	public boolean isDuplicate(String key, String value) {
		// With CUSTOMER.NO_DUPLICATES off, which defaults to on, nothing counts as a duplicate.
		// Otherwise another customer with the same value in the given column, other than this _id,
		// is reported in a dialog and true is returned.
		if (!settings.getBoolean("CUSTOMER.NO_DUPLICATES", true)) return false;
		OptionItem obj = DatabaseHelper.queryNamedValue(
			"select code," + settings.getNameColumn() +
			" from customers where " + key + "=? and _id!=?", new String[] { value, String.valueOf(customerId) });
		if (!ApiClient.isEmpty(obj.code)) {
			String msg = String.format(getString(R.string.customer_already_exists_fmt), getString(R.string.document), value, obj.label);
			UiUtils.showErrorDialog(this, msg);
			return true;
		}
		return false;
	}

	public boolean requireField(int labelId, int editId, String column) {
		return requireFieldIfMandatory(mainLayout, column, labelId, editId);
	}

	/**
	 * The setting is a list of column names each followed by a semicolon; e.g.
	 * "company_name;phone;" makes just those two required. A listed field that is empty shows the
	 * required dialog, gets focus and returns false; unlisted fields always pass.
	 */
	public boolean requireFieldIfMandatory(LinearLayout layout, String column, int labelId, int editId) {
		String mandatoryFields = settings.getString("NEW_CUSTOMER_MANDATORY_FIELDS", "");
		if (mandatoryFields != null && mandatoryFields.indexOf(column + ";") != -1) {
			if (ApiClient.isEmpty(getFieldValue(layout, editId))) {
				UiUtils.showErrorDialog(this,
					String.format(getString(R.string.required_for_fmt), getString(labelId), getString(R.string.new_customer)));
				View focused = layout.findViewById(editId);
				if (focused != null) focused.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the text of an EditText, the code of a Spinner's selected item, or null when the
	 * view is missing, is another kind or has no selection.
	 */
	public String getFieldValue(LinearLayout parentView, int id) {
		String result = null;
		View view = parentView.findViewById(id);
		if (view instanceof EditText) result = ((EditText) view).getText().toString();
		else if (view instanceof Spinner) {
			OptionItem item = (OptionItem) ((Spinner) view).getSelectedItem();
			if (item != null)	result = item.code;
		}
		return result;
	}

	public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts with action newCustomerLocation are handled; placeMarker moves the
			// main marker and updates mainLat/mainLon, and the delivery map is recentered on that
			// point. A position outside the required area only shows a warning here, while
			// saveCustomer is what refuses it.
			if ("newCustomerLocation".equals(intent.getStringExtra("action"))) {
				placeMarker(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lon", 0.0), mainMapView, mainOverlay);
				if (deliveryMapView != null) deliveryMapView.getController().setCenter(new GeoPoint(mainLat, mainLon));
				if (areaCode != null && !app.invoice.GeoPoint.isInsideArea(mainLat, mainLon, areaCode))
					UiUtils.showErrorDialog(CustomerEditActivity.this, CustomerEditActivity.this.getString(R.string.customer_location_must_be_inside_area, CustomerEditActivity.this.areaCode));
			}
		}
	};

	/**
	 * Collects the Integer tags of checked boxes in child order; a null layout gives an empty
	 * list.
	 */
	public ArrayList<Integer> getCheckedValues(LinearLayout layout) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View view = layout.getChildAt(i);
				if (view instanceof CheckBox && ((CheckBox) view).isChecked()) values.add((Integer) view.getTag());
			}
		}
		return values;
	}

	/**
	 * Keeps a single marker per overlay by clearing any existing one, then centers the map on the
	 * point and redraws it. The coordinates are written to the main or delivery fields depending
	 * on which map was passed.
	 */
	public void placeMarker(double lat, double lon, MapView1 mapView, DraggableMarkerOverlay overlay) {
		mapView.getController().setCenter(new GeoPoint(lat, lon));
		GeoPoint point = ApiClient.baseUrl == null ? new GeoPoint(lat, lon) : new GeoPoint(lat, lon);
		if (overlay.markers.size() > 0) overlay.markers.clear();
		overlay.markers.add(new DraggableMarkerOverlay.MarkerItem(point, BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_green),
			getString(R.string.location), getString(R.string.customer), null));
		mapView.invalidate();
		if (mapView == mainMapView) {
			mainLat = lat;
			mainLon = lon;
		} else {
			deliveryLat = lat;
			deliveryLon = lon;
		}
	}

	/**
	 * Distinct weeks or days this customer has on the route across all of its addresses.
	 */
	public ArrayList<Integer> loadRouteValues(String customerCode, boolean isDay) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int value;
		String column = isDay ? "day" : "week";
		Cursor cursor = ApiClient.database.rawQuery("select distinct " + column + " from route_details where route_code=? and customer_code=?", 
			new String[] { routeCode, customerCode });
		while (cursor.moveToNext()) {
			value = cursor.getInt(0);
			result.add(value);
		}
		cursor.close();
		return result;
	}

	/**
	 * Same as loadRouteValues but limited to one address, used when copying a lead's schedule.
	 */
	public ArrayList<Integer> loadRouteValuesForAddress(String customerCode, String customerAddressCode, boolean isDay) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int value;
		String column = isDay ? "day" : "week";
		Cursor cursor = ApiClient.database.rawQuery("select distinct " + column + " from route_details " +
			"where route_code=? and customer_code=? and customer_address_code=?", 
			new String[] { routeCode, customerCode, customerAddressCode });
		while (cursor.moveToNext()) {
			value = cursor.getInt(0);
			result.add(value);
		}
		cursor.close();
		return result;
	}
}
