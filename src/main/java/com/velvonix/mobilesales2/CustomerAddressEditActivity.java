/*
 * Lets a user add a new address to an existing customer. A search sends the typed identity to the
 * server. Picking a result stores customerCode and addressCode and reveals the address form. The
 * form gathers address fields and a map location, which comes from the intent, map taps, marker
 * drags or location broadcasts. When a route code is given, it also gathers route weeks and days
 * and a visit-after position. Saving validates first, then writes customer_addresses and
 * route_details rows in one transaction and returns both codes in the result intent. Fields such
 * as lat, lon, geoAreaCode and the two codes are shared state read by the save step.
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
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;

import com.velvonix.mobilesales2.map.MapView1;

import config.Preferences;

import app.invoice.GeoPoint;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.map.overlay.DraggableMarkerOverlay;

import org.osmdroid.views.overlay.Overlay;

import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields are public because the listener classes in this package read and write them:
 * CustomerChoiceListener sets customerCode and addressCode and shows routeView, and the other
 * listeners reach the activity through their own fields.
 */
public class CustomerAddressEditActivity extends DatabaseViewActivity {

    /**
     * Assigned in the shown code only by CustomerChoiceListener when a customer is picked from the
     * search results; both are written into the saved rows and the result intent.
     */
    public String customerCode;
    public String addressCode;

    public Preferences settings;

    public LinearLayout routeView;
    public LinearLayout addressView;

    public LinearLayout weeksLayout;
    public LinearLayout daysLayout;

    /**
     * Filled from the GeoAreasActivity result (request 1001); it is required on save only when
     * NEW_CUSTOMER_GEO_AREA_CODE is on.
     */
    public String geoAreaCode;
    public Button geoAreaButton;

    public TextView visitAfterLabel;
    public Spinner visitAfterSpinner;

    /**
     * Start from the intent extras, or 0.0 when absent, and are later replaced by placeMarker and
     * by marker drags; save stores them and tests them against areaCode.
     */
    public double lat = 0.0;
    public double lon = 0.0;
    /**
     * Never null after onCreate, because a missing route_code extra becomes "". An empty value
     * turns off the route section and the week and day validation.
     */
    public String routeCode = null;
    /**
     * Stays null unless NEW_CUSTOMER_CHECK_AREA is on; when set, the location must lie inside this
     * area both on save and when a location broadcast arrives.
     */
    public String areaCode = null;

    public MapView1 mapView;
    public DraggableMarkerOverlay overlay;
    /**
     * User right that gates marker dragging and map taps; location broadcasts move the marker
     * whether or not it is granted.
     */
    public boolean updateCustomerLocation;
    /**
     * Lets onDestroy unregister the receiver only after onCreate has registered it.
     */
    public boolean receiverRegistered;

    @SuppressLint("NewApi")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = UserSession.getInstance(this).settings;
        updateCustomerLocation = UserSession.getInstance(this).hasRight("UpdateCustomerLocation");

        String sRouteCode = getIntent().getStringExtra("route_code");
        this.routeCode = (sRouteCode == null ? "" : sRouteCode);

        // Looks up the current user's area code only when the setting is on; otherwise areaCode
        // stays null and the area checks are skipped.
        if (settings.getBoolean("NEW_CUSTOMER_CHECK_AREA", false)) {
            this.areaCode = DatabaseHelper.queryString("select area_code from users where code=?", new String[] { UserSession.getInstance(this).userCode });
        }

        lat = getIntent().getDoubleExtra("lat", 0.0);
        lon = getIntent().getDoubleExtra("lon", 0.0);
        // A missing extra yields 0, which pre-checks a box only if the route already has rows with
        // day or week 0.
        int selectedDay = getIntent().getIntExtra("selected_day", 0);
        int selectedWeek = getIntent().getIntExtra("selected_week", 0);

        createBottomLayout();

        // Save runs two passes. The first pass, with test set to true, only validates, so an error
        // dialog stops it before any database work. The second pass validates again and then
        // writes. Once both succeed, the result intent carries the customer and address codes with
        // id 0.
        addButton(getString(R.string.save), 1.0f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!saveNewAddress(true))
                {
                    return;
                }

                if (!saveNewAddress(false))
                {
                    return;
                }

                Toast.makeText(CustomerAddressEditActivity.this, getString(R.string.new_customer_address_created), Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                intent.putExtra("code", customerCode);
                intent.putExtra("address_code", addressCode);
                intent.putExtra("id", 0);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        View view;
        view = LayoutInflater.from(this).inflate(R.layout.customer_address_new, null);

        addToContent((LinearLayout)view);

        // The address form is inflated separately and later added into addressLayout, so its
        // fields are looked up through addressView rather than the activity.
        addressView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.customer_address_edit, null);

        // Makes the address code field visible; CustomerChoiceListener fills it with the new
        // address code from the server.
        view = addressView.findViewById(R.id.codeEdit);
        view.setVisibility(View.VISIBLE);

        // The route section exists only when routes are supported and a route code was given.
        // Otherwise routeView, weeksLayout and daysLayout stay null, addCheckBoxes returns at once
        // and getCheckedValues returns empty lists. It starts hidden and CustomerChoiceListener
        // shows it after a customer is picked.
        if (settings.getBoolean("route.supported", true) && !ApiClient.isEmpty(routeCode)) {
            routeView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.route_edit, null);
            weeksLayout = (LinearLayout) routeView.findViewById(R.id.weeksLayout);
            daysLayout = (LinearLayout) routeView.findViewById(R.id.daysLayout);
            addToContent(routeView);
            routeView.setVisibility(View.GONE);
        }

        // osmdroid reads its configuration from the default shared preferences; it is loaded here
        // before the map view is created.
        org.osmdroid.config.Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()));

        mapView = new MapView1(this, null);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);
        mapView.getController().setZoom(18.0);

        SharedPreferences prefs = getSharedPreferences("Settings", 0);
        // The initial centre comes from int values map.lat and map.lon in the "Settings"
        // preferences, defaulting to 0,0; the view opens at zoom level 18.
        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(prefs.getInt("map.lat", 0), prefs.getInt("map.lon", 0)));

        List<Overlay> overlays = mapView.getOverlays();
        overlay = new DraggableMarkerOverlay(this, mapView);
        // Dragging is enabled on the overlay, but canDrag still refuses every drag unless the user
        // holds the location right.
        overlay.dragging = true;
        overlay.listener = new DraggableMarkerOverlay.DragListener() {

            @Override
            public boolean canDrag(DraggableMarkerOverlay.MarkerItem marker) {
                return updateCustomerLocation;
            }

            @Override
            public boolean onDragEnd(DraggableMarkerOverlay.MarkerItem marker) {
                // Copies the dropped marker position into lat and lon so the save uses it;
                // returning false leaves the event unconsumed.
                org.osmdroid.util.GeoPoint point = marker.point;
                lat = point.getLatitude();
                lon = point.getLongitude();
                return false;
            }

            @Override
            public boolean onMapTap(final org.osmdroid.util.GeoPoint point) {
                if (updateCustomerLocation) {
                    placeMarker(point.getLatitude(), point.getLongitude(), mapView, overlay);
                    return true;
                } else {
                    return false;
                }
            }
        };
        overlays.add(overlay);

        // Inserts the map as the second child of the address form, full width and 200 dp high.
        addressView.addView(mapView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, 200)));

        geoAreaButton = (Button) addressView.findViewById(R.id.selectGeoAreaBtn);

        LinearLayout addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        addressLayout.addView(addressView);

        // The visit-after label and spinner belong to the activity layout; routeCheckListener
        // fills and shows them.
        visitAfterLabel = (TextView) findViewById(R.id.visitAfterLabel);
        visitAfterSpinner = (Spinner) findViewById(R.id.visitAfterSpinner);

        final Button searchButton = (Button)findViewById(R.id.documentCheckBtn);
        searchButton.setOnClickListener(new DocumentSearchClickListener(this));

        // Each list holds the single week or day from the intent, so at most one checkbox per
        // group starts checked.
        ArrayList<Integer> selectedWeeks = new ArrayList<>();
        ArrayList<Integer> selectedDays = new ArrayList<>();

        selectedWeeks.add(selectedWeek);
        selectedDays.add(selectedDay);

        addCheckBoxes(weeksLayout, false, selectedWeeks);
        addCheckBoxes(daysLayout, true, selectedDays);

        geoAreaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerAddressEditActivity.this, GeoAreasActivity.class).putExtra("tag", "");
                // Request code 1001 is the one onActivityResult matches to take the selected geo
                // area.
                startActivityForResult(intent, 1001);
            }

        });

        // Runs the listener once so the visit-after spinner reflects the pre-checked week and day,
        // or is hidden; the null button is never read by the listener.
        if (routeView != null) {
            routeCheckListener.onCheckedChanged(null, false);
        }

        // Starts LocationService flagged for a new customer and listens for its
        // BACKGROUND_LOCATION broadcasts; locationReceiver acts only on the "newCustomerLocation"
        // action.
        this.startService(new Intent(this, LocationService.class).putExtra("new_customer", true));
        IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
        ApiClient.registerReceiverCompat(this, locationReceiver, filter);
        receiverRegistered = true;

        // Adds an AllCaps filter after each field's existing filters, so filters such as length
        // limits stay in effect.
        if (settings.getBoolean("NEW_CUSTOMER_UPPER_CASE", false)) {
            int[] textViews = new int[] { R.id.descriptionEdit, R.id.street1Edit, R.id.street2Edit, R.id.blockEdit, R.id.referenceEdit, R.id.phoneEdit, R.id.faxEdit, R.id.emailEdit, R.id.zipcodeEdit };
            List<InputFilter> filterList = new ArrayList<InputFilter>();

            for (int textViewId : textViews) {
                // addressView was assigned earlier, so every field is looked up inside the address
                // form.
                EditText editText = (addressView == null ? (EditText) this.findViewById(textViewId) : (EditText) addressView.findViewById(textViewId));
                InputFilter[] filters = editText.getFilters();
                // The list is shared across fields and cleared each time, so one field's filters
                // are not carried into the next.
                filterList.clear();

                if (filters != null && filters.length > 0) {
                    for (InputFilter inputFilter : filters) {
                        filterList.add(inputFilter);
                    }
                }

                filterList.add(new InputFilter.AllCaps());
                editText.setFilters(filterList.toArray(new InputFilter[filterList.size()]));
            }
        }
    }

    // Validates the form; unless test is set, also stores the address and its route entries.
    public final boolean saveNewAddress(boolean test) {
        // Local copy, which is the value validated and then written to geo_area_code.
        String geoAreaCode = this.geoAreaCode;

        // The location is checked against the user's area only when areaCode was loaded; points
        // outside it block the save.
        if(this.areaCode != null) {
            if(!GeoPoint.isInsideArea(this.lat, this.lon, this.areaCode)) {
                UiUtils.showErrorDialog(this, this.getString(R.string.customer_location_must_be_inside_area, this.areaCode));
                return false;
            }
        }

        if(ApiClient.isEmpty(geoAreaCode) && this.settings.getBoolean("NEW_CUSTOMER_GEO_AREA_CODE", false)) {
            UiUtils.showErrorDialog(this, String.format(getString(R.string.required_for_fmt), new Object[]{this.getString(R.string.location), this.getString(R.string.address)}));
            return false;
        }

        // Email is optional unless listed as mandatory, but any non-empty value must pass the
        // email-list check.
        String email = this.getFieldValue(this.addressView, R.id.emailEdit);
        if(!ApiClient.isEmpty(email) && !UiUtils.isValidEmailList(email)) {
            UiUtils.showErrorDialog(this, getString(R.string.invalid_email));
            return false;
        }

        // At least one week and one day are required whenever route.supported is on, which is the
        // default, and a route code was given.
        ArrayList weeks = this.getCheckedValues(this.weeksLayout);
        if(weeks.size() == 0 && this.settings.getBoolean("route.supported", true) && !ApiClient.isEmpty(this.routeCode)) {
            UiUtils.showErrorDialog(this, String.format(this.getString(R.string.define_at_least_one_fmt), new Object[]{this.getString(R.string.week)}));
            return false;
        }

        ArrayList days = this.getCheckedValues(this.daysLayout);
        if(days.size() == 0 && this.settings.getBoolean("route.supported", true) && !ApiClient.isEmpty(this.routeCode)) {
            UiUtils.showErrorDialog(this, String.format(this.getString(R.string.define_at_least_one_fmt), new Object[]{this.getString(R.string.days)}));
            return false;
        }

        // Mandatory fields are checked in this fixed order. The first empty one shows its dialog,
        // takes focus and ends validation, so later fields are not checked.
        if(!this.checkRequiredField(this.addressView, "description", R.string.description, R.id.descriptionEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "street1", R.string.street_1, R.id.street1Edit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "block", R.string.block, R.id.blockEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "street2", R.string.street_2, R.id.street2Edit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "reference", R.string.reference, R.id.referenceEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "phone", R.string.phone, R.id.phoneEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "fax", R.string.fax, R.id.faxEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "email", R.string.email, R.id.emailEdit)) {
            return false;
        } else if(!this.checkRequiredField(this.addressView, "zipcode", R.string.zipcode, R.id.zipcodeEdit)) {
            return false;
        } else if(test) {
            return true;
        } else {

            // The address row, the route row cleanup and the route inserts share one transaction.
            // If insertOrThrow throws, setTransactionSuccessful is skipped, endTransaction rolls
            // everything back and the exception leaves this method.
            ApiClient.database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("code", this.addressCode);
                values.put("customer_code", this.customerCode);
                values.put("description", this.getFieldValue(this.addressView, R.id.descriptionEdit));
                values.put("street1", this.getFieldValue(this.addressView, R.id.street1Edit));
                values.put("street2", this.getFieldValue(this.addressView, R.id.street2Edit));
                values.put("block", this.getFieldValue(this.addressView, R.id.blockEdit));
                values.put("reference", this.getFieldValue(this.addressView, R.id.referenceEdit));
                values.put("phone", this.getFieldValue(this.addressView, R.id.phoneEdit));
                values.put("fax", this.getFieldValue(this.addressView, R.id.faxEdit));
                values.put("email", this.getFieldValue(this.addressView, R.id.emailEdit));
                values.put("zipcode", this.getFieldValue(this.addressView, R.id.zipcodeEdit));
                values.put("lat", Double.valueOf(this.lat));
                values.put("lon", Double.valueOf(this.lon));
                values.put("geo_area_code", geoAreaCode);
                values.put("process_status", Integer.valueOf(0));
                ApiClient.database.insertOrThrow("customer_addresses", null, values);

                // Clears earlier route rows with negative _id for this customer and address before
                // the new ones are inserted, so a second save for the same pair does not add a
                // second set.
                ApiClient.database.execSQL("delete from route_details where _id<0 and customer_code=? and customer_address_code=?", new String[]{customerCode, this.addressCode});

                // Current time in seconds. It seeds the route row codes and goes up by one after
                // each row, so codes within one save differ. For example, with nextCode at 1000 and 2
                // weeks by 3 days checked, the codes are "1000" to "1005".
                int nextCode = (int)(new Date().getTime() / 1000L);
                // Without a visit-after choice the sequence is the time-based nextCode value.
                // Otherwise it is the chosen item's id plus one. The spinner's ids come from a
                // query whose first column is a.sequence, plus a "first" entry with id 0. For
                // example, choosing "first" gives sequence 1, and choosing a customer at sequence
                // 5 gives 6.
                int lastSequence = nextCode;
                IdItem afterItem = (IdItem)(this.visitAfterSpinner == null ? null : this.visitAfterSpinner.getSelectedItem());
                if(afterItem != null) {
                    lastSequence = afterItem.id + 1;
                }

                // Writes one row for every week and day pair, all with the same sequence; 2 weeks
                // by 3 days gives 6 rows.
                for(int i = 0; i < weeks.size(); ++i)
                {
                    for(int d = 0; d < days.size(); ++d)
                    {
                        values.clear();
                        // Each row gets its _id from DatabaseHelper.minTempId, evaluated again for
                        // every insert.
                        values.put("_id", Integer.valueOf(DatabaseHelper.minTempId("route_details")));
                        values.put("code", String.valueOf(nextCode++));
                        values.put("route_code", this.routeCode);
                        values.put("customer_code", this.customerCode);
                        values.put("customer_address_code", this.addressCode);
                        values.put("week", (Integer)weeks.get(i));
                        values.put("day", (Integer)days.get(d));
                        values.put("status", Integer.valueOf(1));
                        values.put("sequence", Integer.valueOf(lastSequence));
                        ApiClient.database.insert("route_details", null, values);
                    }
                }

                SoundPlayer.addHistory(this, "custom1", this.addressCode, "", "", 0.0, this.customerCode, this.addressCode);
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }

            return true;
        }
    }

    /**
     * Keeps exactly one marker. It centres the map on the point, clears old markers, adds a green
     * marker, redraws the view and then records the point in lat and lon for the save.
     */
    public final void placeMarker(double lat, double lon, MapView1 mapView, DraggableMarkerOverlay overlay) {
        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
        String baseUrl = ApiClient.baseUrl;
        org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lon);
        if (overlay.markers.size() > 0) {
            overlay.markers.clear();
        }
        overlay.markers.add(new DraggableMarkerOverlay.MarkerItem(point, BitmapFactory.decodeResource(this.getResources(), R.drawable.map_marker_green), this.getString(R.string.location), this.getString(R.string.customer), null));
        mapView.invalidate();
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from GeoAreasActivity supplies the code kept for the save and the description
        // shown on the button; other requests and cancels are ignored here.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            this.geoAreaCode = data.getStringExtra("code");
            this.geoAreaButton.setText(data.getStringExtra("description"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back does not finish directly; it opens confirmation dialog 101.
     */
    @Override
    public final void onBackPressed() {

        showDialog(101);
    }

    @Override
    public final Dialog onCreateDialog(int id) {

        switch (id) {
            // The yes button finishes the activity without saving; the no button has no handler
            // and only closes the dialog.
            case 101:
                return UiUtils.createSimpleDialog(this, getString(R.string.leave), getString(R.string.leave_confirm), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null, true);
            default:
                return super.onCreateDialog(id);

        }

    }

    /**
     * Each newCustomerLocation broadcast moves the marker and the saved location. When an area is
     * set, a point outside it only shows a warning; the block happens on save.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");

            if ("newCustomerLocation".equals(action)) {

                placeMarker(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lon", 0.0), mapView, overlay);

                if(CustomerAddressEditActivity.this.areaCode != null) {
                    if(!GeoPoint.isInsideArea(CustomerAddressEditActivity.this.lat, CustomerAddressEditActivity.this.lon, CustomerAddressEditActivity.this.areaCode)) {
                        UiUtils.showErrorDialog(CustomerAddressEditActivity.this, CustomerAddressEditActivity.this.getString(R.string.customer_location_must_be_inside_area, CustomerAddressEditActivity.this.areaCode));
                    }
                }
            }
        }
    };

    /**
     * A field is mandatory when NEW_CUSTOMER_MANDATORY_FIELDS contains its name followed by ";".
     * For example, "phone;email;" makes phone and email required, and the default "" makes none
     * required. The match is a plain substring search, so the name can appear anywhere in the
     * list.
     */
    public final boolean checkRequiredField(LinearLayout viewLayout, String fieldName, int labelRes, int viewId) {

        String fields = this.settings.getString("NEW_CUSTOMER_MANDATORY_FIELDS", "");
        int pos = (fields == null ? -1 : fields.indexOf(fieldName + ";"));

        if ((pos != -1) && ApiClient.isEmpty(getFieldValue(viewLayout, viewId))) {
            UiUtils.showErrorDialog(this, String.format(this.getString(R.string.required_for_fmt), new Object[] { this.getString(labelRes), this.getString(R.string.new_customer) }));
            View field = viewLayout.findViewById(viewId);
            if (field != null) {
                field.requestFocus();
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the text of an EditText or the code of a Spinner's selected OptionItem. It returns
     * null when the view is missing, is another type, or the spinner has no selection.
     */
    public final String getFieldValue(LinearLayout view, int id) {

        Object tag = view.findViewById(id);

        if (tag instanceof EditText) {
            return ((EditText) tag).getText().toString();

        } else {
            if (tag instanceof Spinner) {
                OptionItem item = (OptionItem) ((Spinner) tag).getSelectedItem();
                return (item == null ? null : item.code);
            } else {
                return null;
            }
        }
    }

    /**
     * Collects the Integer tags of checked checkboxes in child order. A null layout gives an empty
     * list, which is how save and the visit-after logic see a missing route section.
     */
    public final ArrayList getCheckedValues(LinearLayout viewGroup) {
        ArrayList  values = new ArrayList ();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
                    values.add((Integer) child.getTag());
                }
            }
        }
        return values;
    }

    /**
     * Adds one checkbox per distinct week or day already used in route_details for this route, in
     * ascending order. Each box's tag holds the value. Days are labelled by weekday name and weeks
     * by number. For example, existing days 1, 3 and 5 with values [3] give three boxes with only
     * the second checked.
     */
    public final void addCheckBoxes(LinearLayout viewGroup, boolean days, ArrayList values) {

        if (viewGroup == null) {
            return;
        }

        String field = (days?"day":"week");
        Cursor data = ApiClient.database.rawQuery(
                "select distinct " + field + " from route_details where route_code=? order by " + field,
                new String[] { this.routeCode });

        while (data.moveToNext()) {
            int value = data.getInt(0);
            CheckBox cb = new CheckBox(this);
            cb.setText((days?ApiClient.weekdayName(value):String.valueOf(value)));
            cb.setTag(value);
            // indexOf compares the boxed int by value, so a matching Integer from the intent
            // checks the box.
            cb.setChecked(values.indexOf(value) != -1);
            cb.setOnCheckedChangeListener(routeCheckListener);
            viewGroup.addView(cb);
        }

        data.close();
    }

    /**
     * Rebuilds the visit-after choices from the route's existing rows for the first checked week
     * and first checked day, ordered by sequence. A "first" entry with id 0 sits at the top. The
     * previous selection is restored by id. With no week or no day checked, the label and spinner
     * are hidden.
     */
    public final CompoundButton.OnCheckedChangeListener routeCheckListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            ArrayList weeks = getCheckedValues(weeksLayout);
            ArrayList days = getCheckedValues(daysLayout);

            if ((weeks.size() > 0) && (days.size() > 0)) {
                IdItem visitAfter = (IdItem)visitAfterSpinner.getSelectedItem();
                int visitAfterId = (visitAfter == null?0:visitAfter.id);

                // The select list after "b." is completed by
                // CommonHelpers.appendCustomerNameColumn, which is given the settings, the builder
                // and the join clause.
                StringBuilder sql = new StringBuilder("select a.sequence,b.");

                ArrayList items = IdItem.queryItems(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(CustomerAddressEditActivity.this).settings, sql,
                        " from route_details a inner join customers b on b.code=a.customer_code where a.route_code=? and a.week=? and a.day=? order by a.sequence"),
                        new String[] { routeCode, String.valueOf(weeks.get(0)), String.valueOf(days.get(0)) });
                items.add(0, new IdItem(0, getString(R.string.first)));

                ArrayAdapter adapter = IdItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, CustomerAddressEditActivity.this, items);
                visitAfterSpinner.setAdapter(adapter);
                visitAfterSpinner.setEnabled(adapter.getCount() > 0);
                if (visitAfterId != -1) {
                    visitAfterSpinner.setSelection(IdItem.indexOfId(items, visitAfterId));
                }

                visitAfterLabel.setVisibility(View.VISIBLE);
                visitAfterSpinner.setVisibility(View.VISIBLE);

            } else {
                visitAfterLabel.setVisibility(View.GONE);
                visitAfterSpinner.setVisibility(View.GONE);
            }
        }

    };

    @Override
    public final void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards the call.
        if (receiverRegistered) {
            unregisterReceiver(locationReceiver);
        }

        super.onDestroy();
    }
}
