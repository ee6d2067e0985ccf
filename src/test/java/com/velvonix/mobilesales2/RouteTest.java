/*
 * Robolectric tests of the route working day and the point of sale: opening the day, visits in and
 * out of sequence, reordering, nearest customers, and the daily closing. Most tests begin with
 * startDay(2) from the base class and then read the Settings preferences, where route.code,
 * route.day, route.started and route.date hold the open day. Closing clears route.started and
 * route.code and returns an 'action' extra of 'close'. Results are passed back with returnResult,
 * and the server sees the history only after runSync. Dialogs are answered through clickDialog.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.invoice.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The working day on a route, and at the point of sale. */
public class RouteTest extends RouteTestBase {

	/** The route, week and day are picked, the day opens and the route lists its customers in visit order. */
	@Test
	public void openingTheDayListsTheRouteInVisitOrder() {
		// startDay(2) saves route R01, day '2' and a non-zero start mark in Settings, gives the
		// session the route code, and writes one day_start history row.
		RouteActivity route = startDay(2);
		SharedPreferences prefs = route.getSharedPreferences("Settings", 0);
		assertEquals("R01", prefs.getString("route.code", null));
		assertEquals("2", prefs.getString("route.day", null));
		assertTrue(prefs.getInt("route.started", 0) != 0);
		assertEquals("R01", UserSession.getInstance(route).routeCode);
		assertEquals(1, count("select count(*) from user_history where action=?", "day_start"));
		// The day's three stops are listed in visit order, C001, C002, C004. The next visit view
		// shows the first stop's customer name.
		assertEquals(3, rows(route, 3));
		assertEquals("C001", column(route, 0, "customer_code"));
		assertEquals("C002", column(route, 1, "customer_code"));
		assertEquals("C004", column(route, 2, "customer_code"));
		assertEquals("Tienda La Esquina", route.nextVisitView.getText().toString());
	}

	/** With strict day closing the server is asked for the day's status before the day opens. */
	@Test
	public void strictDayClosingAsksTheServerBeforeOpeningTheDay() {
		// With the strict closing config on the server, startDay must send one daily_status
		// request for route R01, week '1', day '2'. The day still opens with its three stops.
		serverAdd("config", "{code:'mobilvendor.strict_day_close',value_i:1}");
		RouteActivity route = startDay(2);
		JsonObject status = server.stored("daily_status").get(0);
		assertEquals("R01", status.get("route_code").getAsString());
		assertEquals("1", status.get("week").getAsString());
		assertEquals("2", status.get("day").getAsString());
		assertEquals("R01", route.getSharedPreferences("Settings", 0).getString("route.code", null));
		assertEquals(3, rows(route, 3));
	}

	/** Tapping the next customer of the route and confirming starts its visit with the route's data. */
	@Test
	public void theNextCustomerOfTheRouteIsVisited() {
		RouteActivity route = startDay(2);
		rows(route, 3);
		// Tapping the first stop asks for confirmation. Accepting starts the visit with the
		// customer, address and route detail codes and day 2 as extras.
		clickRow(route, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(route);
		assertStarted(visit, CustomerVisitActivity.class);
		assertEquals("C001", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
		assertEquals("R01-1", visit.getStringExtra("route_detail_code"));
		assertEquals(2, visit.getIntExtra("day", 0));
		// The extra is read with a default of true, so this assertion also fails when
		// is_sequence_break is missing.
		assertFalse(visit.getBooleanExtra("is_sequence_break", true));
	}

	/** A drag of the first customer to the last place and confirm reorder the day; the sync sends the new order. */
	@Test
	public void aDroppedCustomerReordersTheRouteAndTheServerGetsIt() {
		RouteActivity route = startDay(2);
		menu(route, 201);
		RouteReorderActivity reorder = next(route, RouteReorderActivity.class);
		assertEquals(3, reorder.listView.getCount());
		// The drag is simulated on the list: down on the first row's handle, a move to the top of
		// the last row, and up there. The +2 offsets keep each point inside the target view.
		View first = reorder.listView.getChildAt(0), last = reorder.listView.getChildAt(2);
		View handle = first.findViewById(R.id.drag_handle);
		touch(reorder.listView, MotionEvent.ACTION_DOWN, handle.getLeft() + 2, first.getTop() + handle.getTop() + 2);
		touch(reorder.listView, MotionEvent.ACTION_MOVE, handle.getLeft() + 2, last.getTop() + 2);
		touch(reorder.listView, MotionEvent.ACTION_UP, handle.getLeft() + 2, last.getTop() + 2);
		// After the drop, C002 is first and C001 is last.
		assertEquals("C002", reorder.adapter.getItem(0).customerCode);
		assertEquals("C001", reorder.adapter.getItem(2).customerCode);
		// Confirming the order and returning the result saves sequence 2 locally for route detail
		// R01-1.
		menu(reorder, 301);
		returnResult(reorder, route);
		assertEquals(2, count("select sequence from route_details where code=?", "R01-1"));
		runSync(route);
		// The loop keeps the last server row with code R01-1.
		JsonObject stored = null;
		for (JsonObject r : server.stored("route_details"))
			if ("R01-1".equals(r.get("code").getAsString()))
				stored = r;
		assertEquals(2, stored.get("sequence").getAsInt());
		// After the sync, no local row keeps a custom_sequence, and the reloaded list shows C002
		// first.
		assertEquals(0, count("select count(*) from route_details where custom_sequence is not null"));
		assertTrue(waitFor(() -> route.listAdapter.getCount() == 3 && "C002".equals(column(route, 0, "customer_code")), 5000));
	}

	/** The daily closing prints the day end report and, once confirmed printed, closes the route and returns home. */
	@Test
	public void theDailyClosingClosesTheRoute() {
		RouteActivity route = startDay(2);
		// Menu item 206 asks to confirm the closing. The printed confirmation dialog is polled for
		// up to 15000 ms.
		menu(route, 206);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue("no printed confirmation", waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && route.getString(R.string.is_document_printed_confirm)
				.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 15000));
		// Confirming the print finishes the route with action 'close' and clears route.started and
		// route.code.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(route.isFinishing());
		assertEquals("close", shadowOf(route).getResultIntent().getStringExtra("action"));
		SharedPreferences prefs = route.getSharedPreferences("Settings", 0);
		assertEquals(0, prefs.getInt("route.started", 0));
		assertEquals(null, prefs.getString("route.code", null));
		// The result goes back to main, and the day_end entry reaches the server only with the
		// next sync.
		returnResult(route, main);
		runSync(main);
		assertTrue(serverHas("user_history", "action", "day_end"));
	}

	/** The point of sale opens its day with starting cash, sells to a chosen customer and closes the day. */
	@Test
	public void pointOfSaleOpensTheDaySellsToAChosenCustomerAndCloses() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 13);
		PosActivity pos = next(main, PosActivity.class);
		// The point of sale day is opened through the route, week and day picker with 50 as
		// starting cash. After the confirmation and the returned result, a sync starts.
		menu(pos, 201);
		SelectRouteWeekDayActivity select = next(pos, SelectRouteWeekDayActivity.class);
		assertEquals(1, select.routeSpinner.getCount());
		select.cashEdit.setText("50");
		click(button(select.getWindow().getDecorView(), select.getString(R.string.confirm)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returnResult(select, pos);
		SyncActivity sync = next(pos, SyncActivity.class);
		assertTrue(waitFor(sync::isFinishing, 60000));
		// Once the sync finishes, Settings hold route.pos as true, route code 'POS', and the
		// starting cash as a float, 50.
		SharedPreferences prefs = pos.getSharedPreferences("Settings", 0);
		assertTrue(prefs.getBoolean("route.pos", false));
		assertEquals("POS", prefs.getString("route.code", null));
		assertEquals(50f, prefs.getFloat("route.startedCash", 0), 0.001);
		// while the point of sale's day is open the route can't be opened
		openMenuEntry(main, 0);
		// While the point of sale day is open, menu entry 0 starts no activity and shows a dialog,
		// which the test dismisses.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		View edit = pos.customerEdit;
		// An ACTION_UP 2 px left of the field's right padding, halfway down, opens
		// CustomersActivity in select mode.
		touch(edit, MotionEvent.ACTION_UP, edit.getWidth() - edit.getPaddingRight() - 2, edit.getHeight() / 2);
		CustomersActivity customers = next(pos, CustomersActivity.class);
		assertTrue(customers.selectMode);
		int n = rows(customers, 5);
		// The row for C002 is found by scanning the listed codes instead of assuming its position.
		// at stays -1 if C002 is not listed.
		int at = -1;
		for (int i = 0; i < n; i++)
			if ("C002".equals(column(customers, i, "code")))
				at = i;
		clickRow(customers, at);
		returnResult(customers, pos);
		assertEquals("C002", pos.customerCode);
		// The sale button enables once the chosen customer is set. The sale opens the header
		// editor for C002 at address '1' with the pos flag set.
		assertTrue(waitFor(pos.saleButton::isEnabled, 5000));
		click(pos.saleButton);
		Intent sale = nextStarted(pos);
		assertStarted(sale, InvoiceHeaderEditActivity.class);
		assertEquals("C002", sale.getStringExtra("customer_code"));
		assertEquals("1", sale.getStringExtra("customer_address_code"));
		assertTrue(sale.getBooleanExtra("pos", false));

		// Menu item 202 closes the point of sale the same way the route closes. The day_end
		// history row records the starting cash of 50 as its amount.
		menu(pos, 202);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue("no printed confirmation", waitFor(() -> pos.getString(R.string.is_document_printed_confirm)
				.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 15000));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pos.isFinishing());
		assertEquals("close", shadowOf(pos).getResultIntent().getStringExtra("action"));
		assertEquals(0, prefs.getInt("route.started", 0));
		assertEquals(1, count("select count(*) from user_history where action=? and amount=50", "day_end"));
	}

	/** A customer tapped out of order is visited as a sequence break; breaking the sequence lists and searches every route day. */
	@Test
	public void outOfOrderVisitsAreSequenceBreaks() {
		RouteActivity route = startDay(2);
		rows(route, 3);
		// Tapping the third stop skips the first two. The dialog asks to confirm an
		// out-of-sequence visit and names that customer, and the visit starts with
		// is_sequence_break true.
		clickRow(route, 2);
		assertEquals(route.getString(R.string.visit_out_of_sequence_confirm_fmt, "Minimarket Don Pepe"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(route);
		assertEquals("C004", visit.getStringExtra("customer_code"));
		assertTrue(visit.getBooleanExtra("is_sequence_break", false));

		// Menu item 205 lists every active route detail whose customer and address are also
		// active. The query counts the same set, which must be larger than the day's three stops.
		menu(route, 205);
		int all = count("select count(*) from route_details a inner join customers b on b.code=a.customer_code"
				+ " inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code where a.status=1 and b.status=1");
		assertTrue(all > 3);
		assertTrue(waitFor(() -> route.listAdapter.getCount() == all, 5000));
		((android.widget.EditText) route.filters.get("filter").view).setText("farmacia");
		assertTrue(waitFor(() -> route.listAdapter.getCount() == 4, 5000));
		assertEquals("C003", column(route, 0, "customer_code"));
		menu(route, 205);
		assertTrue(waitFor(() -> route.listAdapter.getCount() == 3, 5000));
	}

	/** Opened from the nearest-customer notification, the route lists the stops of the addresses near the user, visited in route. */
	@Test
	public void theNearestCustomersViewListsTheStopsNearBy() {
		startDay(2);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Location permissions are granted and a last known GPS fix is set, so the
		// nearest-customers mode has a position to measure from.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(-2.17001);
		here.setLongitude(-79.89901);
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		RouteActivity near = org.robolectric.Robolectric.buildActivity(RouteActivity.class,
				new Intent(app, RouteActivity.class).putExtra("nearest_customers", true)).setup().get();
		// All four rows belong to C002, one row per nearby stop, and the title shows the count in
		// parentheses.
		assertEquals(4, rows(near, 4));
		for (int i = 0; i < 4; i++)
			assertEquals("C002", column(near, i, "customer_code"));
		assertEquals(near.getString(R.string.nearest_customers) + " (4)", near.getTitle().toString());
		clickRow(near, 1);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(near);
		assertEquals("C002", visit.getStringExtra("customer_code"));
		assertFalse(visit.getBooleanExtra("is_sequence_break", true));
	}

	/** With visits not yet sent, the daily closing runs the sync first; once sent it closes. */
	@Test
	public void theDailyClosingSendsPendingDataFirst() {
		RouteActivity route = startDay(2);
		rows(route, 3);
		clickRow(route, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		CustomerVisitActivity visit = next(route, CustomerVisitActivity.class);
		// Backing out of the visit and confirming ends it, leaving its visit_end unsent.
		visit.onBackPressed();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returnResult(visit, route);

		menu(route, 206);
		AlertDialog closing = (AlertDialog) ShadowDialog.getLatestDialog();
		// With unsent data, the closing dialog's positive button reads sync instead of close. It
		// runs the sync, and the day stays started.
		assertEquals(route.getString(R.string.have_not_sent_documents), shadowOf(closing).getMessage().toString());
		assertEquals(route.getString(R.string.sync), closing.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		runSync(route);
		assertTrue(serverHas("user_history", "action", "visit_end"));
		assertTrue(route.getSharedPreferences("Settings", 0).getInt("route.started", 0) != 0);

		// Opening the closing again shows the normal confirmation with the close-day button.
		menu(route, 206);
		assertEquals(route.getString(R.string.daily_closing_confirm), shadowOf(closing).getMessage().toString());
		assertEquals(route.getString(R.string.close_day), closing.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	/** The route reopens the same day without asking again; a day left open from an earlier date must be closed first. */
	@Test
	public void aDayLeftOpenFromAnEarlierDateMustBeClosed() {
		RouteActivity route = startDay(2);
		route.finish();
		openMenuEntry(main, 0);
		RouteActivity again = next(main, RouteActivity.class);
		// Reopening on the same date starts no other screen and lists the three stops again
		// straight away.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		assertEquals(3, rows(again, 3));
		again.finish();

		// Backdating route.date to an earlier day makes the open day stale. Reopening then shows
		// the closing confirmation without starting any screen.
		route.getSharedPreferences("Settings", 0).edit().putString("route.date", "01/01/2020").commit();
		openMenuEntry(main, 0);
		RouteActivity stale = next(main, RouteActivity.class);
		assertEquals(null, shadowOf(stale).getNextStartedActivity());
		AlertDialog closing = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(closing.isShowing());
		assertEquals(stale.getString(R.string.daily_closing_confirm), shadowOf(closing).getMessage().toString());
		closing.dismiss();
		// Menu item 207 shows the same closing dialog again and starts no activity.
		menu(stale, 207);
		assertTrue(closing.isShowing());
		assertEquals(null, shadowOf(stale).getNextStartedActivity());
	}
}
