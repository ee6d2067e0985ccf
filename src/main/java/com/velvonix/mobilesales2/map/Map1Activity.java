/*
 * Shows an osmdroid map in one of four modes chosen in onCreate from intent extras: a single
 * labelled point, the stored addresses of one customer, the stops of one route day, or picking a
 * location to return to the caller. Overlays are filled once in onCreate, and tap and drag
 * listeners then record a selection in shared fields (selectedLat/selectedLon,
 * customerAddressCode, selectedItem) before calling showDialog. The managed dialogs are built in
 * onCreateDialog and read those fields when they are refreshed in onPrepareDialog or when a button
 * is pressed. In customer mode a confirmed choice writes new coordinates through CustomerUtil and
 * redraws that address's marker with addMarker. In route mode a tapped stop can open
 * CustomerVisitActivity, and in pick mode the chosen point goes back through setResult.
 */
package com.velvonix.mobilesales2.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonix.mobilesales2.CustomerVisitActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.CustomerUtil;
import app.invoice.GeoPoint2;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.map.overlay.DraggableMarkerOverlay;
import app.map.overlay.ItemizedMarkerOverlay;
import app.map.overlay.PolygonOverlay;
import app.map.overlay.TrackOverlay;

import model.MapMarker;

import androidx.core.content.ContextCompat;

import app.util.SoundPlayer;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class Map1Activity extends MapWithSettingsActivity
{
    /**
     * Managed dialog ids: showDialog builds each dialog once through onCreateDialog and refreshes
     * it through onPrepareDialog every time it is shown.
     */
    private static final int DLG_LOCATION = 101;
    private static final int DLG_UPDATE_LOCATION_CONFIRM = 102;
    private static final int DLG_SELECT_ADDRESS = 103;
    private static final int DLG_CUSTOMER = 104;

    /**
     * locationOverlay is created in every mode. markerOverlay2 exists only in customer mode,
     * routeOverlay only in route mode, and areaOverlay only in route mode when the route type is
     * 1.
     */
    public ItemizedMarkerOverlay locationOverlay = null;
    public DraggableMarkerOverlay markerOverlay2 = null;
    public TrackOverlay routeOverlay = null;
    public PolygonOverlay areaOverlay = null;

    /* Customer or route mode */
    public String customerCode;
    /**
     * Holds one RouteDetailItem per marker, added in the same loop step and order as the marker in
     * locationOverlay, so a tapped marker index is also its index here.
     */
    public ArrayList routeItems = null;
    /**
     * Address whose coordinates are about to be written. Null means no address is chosen, and the
     * Yes handler of the confirm dialog then does nothing.
     */
    public String customerAddressCode;
    /**
     * Refilled from the database each time the address list dialog is prepared. The confirm dialog
     * looks up the marker label here by code.
     */
    public final ArrayList addresses = new ArrayList();

    /**
     * Degrees of the point that the next location dialog acts on. It is set before
     * DLG_SELECT_ADDRESS, DLG_UPDATE_LOCATION_CONFIRM or DLG_LOCATION is shown.
     */
    public double selectedLat, selectedLon;
    /**
     * Route stop that the last marker tap chose. DLG_CUSTOMER reads it when it is prepared and
     * when its buttons are pressed.
     */
    public RouteDetailItem selectedItem;

    /* Route mode */
    public String routeCode;
    /**
     * Read from routes.type. A value of 1 also loads the route's area polygon.
     */
    public int routeType;
    /**
     * A nonzero value turns the visit join into an inner join, so only stops that already have a
     * visit row for this user are listed.
     */
    public int randomVisits;
    public String week, day;
    /**
     * When true, only the stop given by the next-customer codes keeps a coloured marker (if
     * unvisited) and an enabled Visit button.
     */
    public boolean keepSequence;
    /**
     * Both next-customer codes default to "" when the extra is absent, so the equals calls made on
     * them below cannot hit null.
     */
    public String nextCustomerCode;
    public String nextCustomerAddressCode;

    /**
     * Copy of one route_details row, taken while the cursor sits on that row. The route query
     * selects a.*, so these columns are present there.
     */
    public final class RouteDetailItem
    {
        public final String detailCode;
        public final String routeCode;
        public final String customerCode;
        public final String customerAddressCode;
        public final int week;
        public final int day;

        /**
         * Reads the cursor's current row. The caller must already have moved the cursor onto a
         * valid row.
         */
        public RouteDetailItem(Cursor cursor)
        {
            detailCode = cursor.getString(cursor.getColumnIndex("code"));
            routeCode = cursor.getString(cursor.getColumnIndex("route_code"));
            customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
            customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
            week = cursor.getInt(cursor.getColumnIndex("week"));
            day = cursor.getInt(cursor.getColumnIndex("day"));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The inherited map view fills a RelativeLayout that becomes the whole screen.
        ViewGroup contentView = new RelativeLayout(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(mapView, params);

        setContentView(contentView);

        ContextCompat.getDrawable(this, R.drawable.ic_launcher_2021);

        /* Create overlay */
        locationOverlay = new ItemizedMarkerOverlay(mapView, this);
        // Added before any mode-specific overlay. In route mode the track overlay is later put at
        // the front of the list, ahead of this one.
        overlays.add(locationOverlay);

        /* Single point mode */
        final Intent intent = getIntent();
        // Single point mode needs both extras. The marker's title is the name of the document
        // type, and its text doubles as the screen title.
        if (intent.hasExtra("lat") && intent.hasExtra("lon"))
        {
            setTitle(intent.getStringExtra("text"));

            final double lat = intent.getDoubleExtra("lat", 0);
            final double lon = intent.getDoubleExtra("lon", 0);
            final GeoPoint point = new GeoPoint(lat, lon);
            final MapMarker item = new MapMarker(
                point,
                SoundPlayer.getDocumentTypeName(this, intent.getIntExtra("type", 0)),
                intent.getStringExtra("text")
            );
            locationOverlay.addItem(item, ContextCompat.getDrawable(this, R.drawable.map_marker_green));

            mapView.getController().setCenter(point);
            centered = true;
        }
        /* Customer location mode */
        else if (intent.hasExtra("customer_code"))
        {
            // Customer mode. An address code in the intent limits the markers to that single
            // address.
            customerCode = intent.getStringExtra("customer_code");
            customerAddressCode = intent.getStringExtra("customer_address_code");

            // The name column comes from the user's settings and is joined into the SQL text,
            // while the customer code is bound as a parameter.
            final String display = DatabaseHelper.queryString(
                "select " + UserSession.getInstance(this).settings.getCustomerNameColumn()
                    + " from customers where code=?",
                new String[] { String.valueOf(customerCode) }
            );
            // The title falls back to "?" when the customer has no name value.
            setTitle(ApiClient.isEmpty(display) ? "?" : display);

            /* Create overlay */
            markerOverlay2 = new DraggableMarkerOverlay(this, mapView);

            /* Dragging is allowed only with the right to update customer locations */
            markerOverlay2.dragging =
                UserSession.getInstance(this).hasRight("UpdateCustomerLocation");

            overlays.add(markerOverlay2);

            // The database stays open while addresses load and the listener is installed, and is
            // closed at the end of this branch.
            ApiClient.openDatabase(getApplicationContext());

            // Without an address code, every address of the customer is loaded. With one, at most
            // the single matching address is loaded.
            final Cursor cursor =
                ApiClient.isEmpty(customerAddressCode)
                    ? ApiClient.database.rawQuery(
                        "select * from customer_addresses where customer_code=?",
                        new String[] { customerCode })
                    : ApiClient.database.rawQuery(
                        "select * from customer_addresses where code=? and customer_code=?",
                        new String[] { customerAddressCode, customerCode });

            GeoPoint first = null;
            while (cursor.moveToNext())
            {
                final double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                final double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                // A coordinate of exactly 0 counts as unset, so that address gets no marker and is
                // not used for centering.
                if (lat == 0 || lon == 0) continue;
                final String addressCode = cursor.getString(cursor.getColumnIndex("code"));
                final String formatted = CustomerUtil.formatAddress(this, cursor);
                final GeoPoint point = addMarker(lat, lon, addressCode, formatted);

                // The first address drawn becomes the map centre.
                if (first == null) first = point;
            }
            cursor.close();

            markerOverlay2.listener = new DraggableMarkerOverlay.DragListener() {
                @Override public boolean onMapTap(GeoPoint p) {
                    // A tap that ends a multi-finger gesture is ignored, as flagged by the map
                    // view's isShortTap.
                    if (mapView.isShortTap) return false;
                    if (UserSession.getInstance(Map1Activity.this).hasRight(
                        "UpdateCustomerLocation") == false) return false;
                    // The E6 fields are integer micro-degrees, and the trailing dot makes the
                    // division floating point, e.g. 45123456 / 1000000. = 45.123456.
                    selectedLat = p.getLatitudeE6() / 1000000.;
                    selectedLon = p.getLongitudeE6() / 1000000.;
                    // Cleared because a map tap is not tied to an address. The user picks one in
                    // DLG_SELECT_ADDRESS, which then opens the confirmation.
                    customerAddressCode = null;

                    mapView.getController().animateTo(p);
                    showDialog(DLG_SELECT_ADDRESS);
                    return true;
                }
                // The dragged marker's extra holds its address code, so a drop goes straight to
                // confirmation without the address list.
                @Override public boolean onDragEnd(DraggableMarkerOverlay.MarkerItem item) {
                    selectedLat = item.point.getLatitudeE6() / 1000000.;
                    selectedLon = item.point.getLongitudeE6() / 1000000.;
                    customerAddressCode = item.extra;
                    mapView.getController().animateTo(item.point);
                    showDialog(DLG_UPDATE_LOCATION_CONFIRM);
                    return true;
                }
                // coalesce takes coord_type when it is not null, otherwise location_status. For
                // example, coord_type null and location_status 5 give 5, which makes the marker
                // fixed.
                @Override public boolean canDrag(DraggableMarkerOverlay.MarkerItem item) {
                    /* Status 5 marks a confirmed location, which cannot be moved */
                    return DatabaseHelper.queryInt(
                        "select coalesce(coord_type,location_status)"
                            + " from customer_addresses where code=? and customer_code=?",
                        new String[] { item.extra, customerCode }
                    ) != 5;
                }
            };

            // With no valid address the map keeps its existing centre and centered stays
            // unchanged.
            if (first != null) {
                mapView.getController().setCenter(first);
                centered = true;
            }

            ApiClient.closeDatabase();
        }
        /* Route mode */
        else if (intent.hasExtra("route_code"))
        {
            // Route mode. The week and day extras are bound as string parameters in the queries
            // below.
            randomVisits = getIntent().getIntExtra("random_visits", 0);
            routeType = 0;
            routeCode = getIntent().getStringExtra("route_code");
            week = getIntent().getStringExtra("week");
            day = getIntent().getStringExtra("day");
            keepSequence = getIntent().getBooleanExtra("route_keep_sequence", false);
            nextCustomerCode = (intent.getStringExtra("route_next_customer_code"));
            if (nextCustomerCode == null) nextCustomerCode = "";
            nextCustomerAddressCode = (intent.getStringExtra("route_next_customer_address_code"));
            if (nextCustomerAddressCode == null) nextCustomerAddressCode = "";

            routeOverlay = new TrackOverlay();
            // Put at the front of the overlay list, ahead of the markers already added.
            overlays.add(0, routeOverlay);

            ApiClient.openDatabase(getApplicationContext());

            String display = "";
            Cursor cursor = ApiClient.database.rawQuery(
                "select * from routes where code=?", new String[] { routeCode });
            // If no route row matches, the code from the intent is kept, the description stays
            // empty and routeType stays 0, so no area is loaded.
            if (cursor.moveToNext()) {
                routeCode = cursor.getString(cursor.getColumnIndex("code"));
                display = cursor.getString(cursor.getColumnIndex("description"));
                routeType = cursor.getInt(cursor.getColumnIndex("type"));
            }
            cursor.close();
            setTitle(routeCode + " " + display);

            locationOverlay.listener = new ItemizedMarkerOverlay.ItemTapListener() {
                @Override
                public boolean onItemTap(int index)
                {
                    // Works only because routeItems and the overlay items are appended together in
                    // the loop below.
                    selectedItem = (RouteDetailItem)routeItems.get(index);
                    showDialog(DLG_CUSTOMER);
                    return true;
                }

                @Override
                public boolean onMapTap(GeoPoint p)
                {
                    // Taps on empty map are not handled in route mode.
                    return false;
                }
            };

            routeItems = new ArrayList();
            // Lists the day's active stops of active customers in sequence order, together with
            // the address coordinates and any visit row for this user on the same customer,
            // address, week and day. With the left join, a stop without a visit gets null visit
            // columns, which the cursor reads as 0 below.
            cursor = ApiClient.database.rawQuery(
                "select a.*,b.lat,b.lon"
                    + ",c._id as visit_id,c.invoices as visit_invoices,c.payments as visit_payments"
                    + " from route_details a"
                    + " inner join customer_addresses b on"
                    + " b.customer_code=a.customer_code and b.code=a.customer_address_code"
                    + " inner join customers d on d.code=a.customer_code"
                    + " " + ((randomVisits == 0) ? "left" : "inner") + " join route_detail_visits c"
                    + " on c.user_code=? and c.customer_code=a.customer_code"
                    + " and c.customer_address_code=a.customer_address_code"
                    + " and c.week=a.week and c.day=a.day"
                    + " where a.route_code=? and a.week=? and a.day=?"
                    + " and a.status=1 and d.status=1"
                    + " order by a.sequence",
                new String[] { UserSession.getInstance(this).userCode,
                    routeCode, week, day });
            boolean firstPoint = true;
            for (final Cursor c = cursor; c.moveToNext(); )
            {
                final double lat = c.getDouble(c.getColumnIndex("lat"));
                final double lon = c.getDouble(c.getColumnIndex("lon"));
                // Stops without coordinates are skipped before anything is added. This keeps the
                // marker list and routeItems the same length and order.
                if (lat == 0 || lon == 0) continue;

                final GeoPoint point = new GeoPoint(lat, lon);
                final MapMarker item = new MapMarker(
                    point, getString(R.string.customer), "");
                // Marker colour in order of precedence: green when invoices plus payments are
                // above 0, blue when a visit row exists with no amounts, gray under keepSequence
                // when this is not the next stop, otherwise red. Example: a visit with 0 invoices
                // and 0 payments gives blue.
                int markerId = R.drawable.map_marker_red;
                final double invoices = c.getDouble(c.getColumnIndex("visit_invoices"));
                if (invoices + c.getDouble(c.getColumnIndex("visit_payments")) > 0) {
                    markerId = R.drawable.map_marker_green;
                }
                else if (c.getInt(c.getColumnIndex("visit_id")) != 0) {
                    markerId = R.drawable.map_marker_blue;
                }
                else if (keepSequence)
                {
                	// These locals shadow the fields of the same names, so the fields keep their
                	// values.
                	String customerCode = c.getString(c.getColumnIndex("customer_code"));
                	String customerAddressCode = c.getString(c.getColumnIndex("customer_address_code"));
                    if(!nextCustomerCode.equals(customerCode) || !nextCustomerAddressCode.equals(customerAddressCode))
                    {
                        markerId = R.drawable.map_marker_gray;
                    }
                }
                locationOverlay.addItem(item, ContextCompat.getDrawable(this, markerId));
                // Each drawn stop also becomes a vertex of the route line, in sequence order.
                final TrackOverlay.TimeLabel label = new TrackOverlay.TimeLabel(0, 0, point);
                routeOverlay.points.add(label);

                // The map is centred on the first stop that has coordinates.
                if (firstPoint) {
                    mapView.getController().setCenter(point);
                    centered = true;
                    firstPoint = false;
                }
                // Built from the same row the marker came from, keeping the indexes aligned.
                routeItems.add(new RouteDetailItem(c));
            }
            cursor.close();

            /* Load area */
            if(routeType == 1)
            {
                // The area is drawn as a polygon from the route's points for this week and day,
                // read in descending _id order.
                areaOverlay = new PolygonOverlay(mapView);
                cursor = ApiClient.database.rawQuery(
                    "select lat,lon from route_area_points"
                        + " where route_code=? and week=? and day=? order by _id desc",
                    new String[] { routeCode, week, day });
                while(cursor.moveToNext())
                {
                    // Indexes 0 and 1 follow the select list, lat then lon.
                    final double lat = cursor.getDouble(0);
                    final double lon = cursor.getDouble(1);
                    GeoPoint gp = new GeoPoint(lat, lon);
                    areaOverlay.points.add(gp);
                }
                cursor.close();
                overlays.add(areaOverlay);
            }

            ApiClient.closeDatabase();
        }
        else if (intent.getBooleanExtra("choose_location", false))
        {
            // Pick mode. A long tap places the single candidate marker and asks for confirmation.
            locationOverlay.listener = new ItemizedMarkerOverlay.ItemTapListener() {
                @Override
                public boolean onMapTap(GeoPoint p)
                {
                    if (mapView.isShortTap) return false;
                    selectedLat = p.getLatitudeE6() / 1000000.;
                    selectedLon = p.getLongitudeE6() / 1000000.;

                    final GeoPoint point = new GeoPoint(selectedLat, selectedLon);
                    MapMarker markerItem = new MapMarker(
                            point, getString(R.string.location),
                            getString(R.string.location));
                    // The previous candidate is removed first, so at most one chosen marker is
                    // shown.
                    locationOverlay.removeAllItems();
                    locationOverlay.refresh();
                    locationOverlay.refresh();
                    locationOverlay.addItem(markerItem, ContextCompat.getDrawable(Map1Activity.this, R.drawable.map_marker_green));

                    mapView.getController().animateTo(point);
                    // Yes in DLG_LOCATION returns selectedLat and selectedLon to the caller.
                    showDialog(DLG_LOCATION);
                    return true;
                }
                @Override public boolean onItemTap(int index) {
                    return false;
                }
            };
        }

        // The inherited markerOverlay is added last in every mode, after all the mode overlays.
        overlays.add(markerOverlay);
    }

    /**
     * Builds the confirm dialog from an inflated view. The confirm checkbox is shown only to users
     * with the ConfirmCustomerLocation right.
     */
    private Dialog updateLocationConfirmDialog(View view) {
        view.findViewById(R.id.checkBox).setVisibility(
            UserSession.getInstance(this).hasRight("ConfirmCustomerLocation")
                ? View.VISIBLE
                : View.GONE
        );
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.address);
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int whichButton) {
            // Nothing is written unless an address was chosen by a drag or from the address list.
            if (customerAddressCode == null) return;
            final AlertDialog dialog = (AlertDialog)dlg;
            final CheckBox chkConfirm = (CheckBox)dialog.findViewById(R.id.checkBox);
            // A hidden checkbox counts as unchecked, whatever state it holds.
            final boolean confirmed = chkConfirm.getVisibility() == View.VISIBLE
                && chkConfirm.isChecked();
            /* 5 marks a confirmed location, 1 a plain update */
            final int coordType = confirmed ? 5 : 1;
            // Writes selectedLat and selectedLon to the chosen address together with the
            // coordinate type.
            CustomerUtil.updateAddressCoordinates(
                customerCode, customerAddressCode, selectedLat, selectedLon, coordType);
            // The label comes from the last filled address list. If the code is not there, for
            // example after a drag when the list was never opened, no marker is redrawn here.
            int index = OptionItem.indexOfCode(customerAddressCode, addresses);
            if (index != -1)
            {
                // addMarker replaces this address's old marker, so the map shows the new position.
                addMarker(selectedLat, selectedLon, customerAddressCode,
                    ((OptionItem)addresses.get(index)).label);
                mapView.invalidate();
            }
            // Reset so that a later confirmation cannot write to this address again by accident.
            customerAddressCode = null; }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int whichButton) {
            customerAddressCode = null; }
        });
        return dialog;
    }

    /**
     * Created once with an empty item list. onPrepareDialog puts in an adapter built from
     * addresses, so a tapped row index is also an index into addresses.
     */
    private Dialog selectAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_address);
        /* The list is filled in onPrepareDialog */
        builder.setItems(new CharSequence[0],
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int which) {
                customerAddressCode = ((OptionItem)addresses.get(which)).code;
                // The confirm dialog's message is refilled with the chosen code when it is
                // prepared.
                showDialog(DLG_UPDATE_LOCATION_CONFIRM);
            }
        });
        builder.setNegativeButton(R.string.close, null);
        return builder.create();
    }

    /**
     * Offers Close, a view in an external map app, and Visit for the stop in selectedItem.
     */
    private Dialog customerDialog(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.customer);
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close),
            (DialogInterface.OnClickListener)null);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.show_on_external_map),
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int whichButton) {
                // Coordinates are read fresh from the database. For example, 45.5 and 12.25 give
                // "geo:45.5,12.25?q=45.5%2C12.25&z=16", because Uri.encode escapes the comma.
                GeoPoint2 p = DatabaseHelper.queryDoublePair(
                    "select lat,lon from customer_addresses where code=? and customer_code=?",
                    new String[] { selectedItem.customerAddressCode, selectedItem.customerCode }
                );
                String url = "geo:" + p.latitude + "," + p.longitude;
                url += "?q=" + Uri.encode(p.latitude + "," + p.longitude) + "&z=16";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(intent, getString(R.string.choose)));
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.visit),
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int whichButton) {
                // The visit starts only when warnUnconfirmed returns true, and it receives the
                // stop's codes, week and day.
                if (selectedItem == null) return;
                if (DatabaseHelper.warnUnconfirmed(
                        Map1Activity.this, false, "invoices", true)) {
                    Intent intent = new Intent(Map1Activity.this, CustomerVisitActivity.class);
                    intent.putExtra("route_detail_code", selectedItem.detailCode);
                    intent.putExtra("route_code", selectedItem.routeCode);
                    intent.putExtra("customer_code", selectedItem.customerCode)
                        .putExtra("customer_address_code", selectedItem.customerAddressCode);
                    intent.putExtra("week", selectedItem.week).putExtra("day", selectedItem.day);
                    intent.putExtra("is_sequence_break", false);
                    startActivity(intent);
                }
            }
        });
        return dialog;
    }

    /**
     * Each id's dialog is built once. The two view-based dialogs get a freshly inflated layout,
     * and all content that depends on the selection is filled in onPrepareDialog.
     */
    @Override
    public final Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_UPDATE_LOCATION_CONFIRM:
                return updateLocationConfirmDialog(
                    LayoutInflater.from(this).inflate(R.layout.customer_address_update_dlg, null));
            case DLG_SELECT_ADDRESS:
                return selectAddressDialog();
            case DLG_CUSTOMER:
                return customerDialog(
                    LayoutInflater.from(this).inflate(R.layout.customer_dlg, null));
            case DLG_LOCATION:
            {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.location);
                dialog.setMessage(getString(R.string.select_this_location));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int whichButton) {
                        // Hands back the picked point in degrees under the same lat and lon keys
                        // that single point mode reads, then closes the map.
                        setResult(RESULT_OK, new Intent().putExtra("lat", selectedLat).putExtra("lon", selectedLon));
                        finish();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                    (DialogInterface.OnClickListener)null);
                return dialog;
            }
        }
        // Ids not handled here go to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showing of a reused dialog, so the content follows the current selection.
     */
    @Override
    public final void onPrepareDialog(int id, Dialog dlg) {
        switch (id) {
            case DLG_UPDATE_LOCATION_CONFIRM: {
                TextView text = (TextView)((AlertDialog)dlg).findViewById(R.id.messageView);
                // The message names the address code that is about to be updated.
                text.setText(String.format(getString(R.string.update_location_confirm_fmt),
                    customerAddressCode));
                break;
            }
            case DLG_SELECT_ADDRESS: {
                final ListView listView = ((AlertDialog)dlg).getListView();
                // Rebuilt on each showing so that addresses written earlier in the session are
                // reflected. The list may end up empty.
                addresses.clear();
                Cursor cursor = ApiClient.database.rawQuery(
                    "select * from customer_addresses where customer_code=?",
                    new String[] { customerCode });
                while (cursor.moveToNext()) {
                    int locationStatus = cursor.getInt(cursor.getColumnIndex("location_status"));
                    int coordType = cursor.getInt(cursor.getColumnIndex("coord_type"));
                    /* Confirmed locations are not offered for update */
                    if (locationStatus == 5 || coordType == 5) continue;
                    addresses.add(new OptionItem(cursor.getString(cursor.getColumnIndex("code")),
                        CustomerUtil.formatAddress(this, cursor)));
                }
                cursor.close();

                listView.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_list_item_1, this, addresses));
                break;
            }
            case DLG_CUSTOMER: {
                // Fills the dialog with the details of the selected stop's customer, found by _id,
                // and of the stop's address.
                CustomerUtil.showCustomerDetails(
                    this, DatabaseHelper.queryInt("select _id from customers where code=?",
                        new String[] { selectedItem.customerCode }),
                    selectedItem.customerAddressCode, dlg
                );
                // Both branches set the button state because the same dialog instance is reused
                // for different stops. Visit is enabled unless keepSequence is on and this is not
                // the next stop.
                if (keepSequence
                    && (nextCustomerCode.equals(selectedItem.customerCode) == false
                        || nextCustomerAddressCode.equals(selectedItem.customerAddressCode) == false)) {
                    ((AlertDialog)dlg).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    ((AlertDialog)dlg).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                break;
            }
        }
        super.onPrepareDialog(id, dlg);
    }

    /**
     * Acts only in customer mode and only with the UpdateCustomerLocation right. The address is
     * then chosen from the list.
     */
    @Override
    public final boolean onMarkerTapped(GeoPoint p) {
        if (ApiClient.isEmpty(customerCode)) return false;
        if (UserSession.getInstance(this).hasRight(
            "UpdateCustomerLocation") == false) return false;

        // The position comes from the inherited latitude/longitude (the current-location marker). p is only passed to the controller.
        selectedLat = latitude;
        selectedLon = longitude;
        customerAddressCode = null;
        mapView.getController().animateTo(p);
        showDialog(DLG_SELECT_ADDRESS);
        return true;
    }

    /**
     * Drops the first marker whose extra equals addressCode, then appends a new green marker, so
     * each address keeps a single marker that moves to the end of the list. Returns the point so
     * callers can centre on it.
     */
    public final GeoPoint addMarker(final double lat, final double lon, final String addressCode, final String formatted)
    {
        /* Replace an existing marker of the same address */
        int index = -1;
        for (int i = 0; i < markerOverlay2.markers.size(); ++i) {
            // Markers without an extra, such as ones with no address code, never match.
            if (markerOverlay2.markers.get(i).extra != null && markerOverlay2.markers.get(i).extra.equals(addressCode))
            {
                index = i;
                break;
            }
        }
        if (index != -1) {
            markerOverlay2.markers.remove(index);
        }

        final GeoPoint point = new GeoPoint(lat, lon);
        // The extra carries the address code, which onDragEnd and canDrag read back. The snippet
        // shows the code followed by the formatted address.
        final DraggableMarkerOverlay.MarkerItem item = new DraggableMarkerOverlay.MarkerItem(point,
            BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_green),
            getString(R.string.address), addressCode + " " + formatted, addressCode);
        markerOverlay2.markers.add(item);
        return point;
    }
}
