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

/** J14-J18: the working day on a route. */
public class RouteTest extends RouteTestBase {

	/** J14: the route, week and day are picked, the day opens and the route lists its customers in visit order. */
	@Test
	public void openingTheDayListsTheRouteInVisitOrder() {
		RouteActivity route = startDay(2);
		SharedPreferences prefs = route.getSharedPreferences("Settings", 0);
		assertEquals("R01", prefs.getString("route.code", null));
		assertEquals("2", prefs.getString("route.day", null));
		assertTrue(prefs.getInt("route.started", 0) != 0);
		assertEquals("R01", UserSession.getInstance(route).routeCode);
		assertEquals(1, count("select count(*) from user_history where action=?", "day_start"));
		assertEquals(3, rows(route, 3));
		assertEquals("C001", column(route, 0, "customer_code"));
		assertEquals("C002", column(route, 1, "customer_code"));
		assertEquals("C004", column(route, 2, "customer_code"));
		assertEquals("Tienda La Esquina", route.nextVisitView.getText().toString());
	}

	/** J15: tapping the next customer of the route and confirming starts its visit with the route's data. */
	@Test
	public void theNextCustomerOfTheRouteIsVisited() {
		RouteActivity route = startDay(2);
		rows(route, 3);
		clickRow(route, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(route);
		assertStarted(visit, CustomerVisitActivity.class);
		assertEquals("C001", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
		assertEquals("R01-1", visit.getStringExtra("route_detail_code"));
		assertEquals(2, visit.getIntExtra("day", 0));
		assertFalse(visit.getBooleanExtra("is_sequence_break", true));
	}

	/** J17: a drag of the first customer to the last place and confirm reorder the day; the sync sends the new order. */
	@Test
	public void aDroppedCustomerReordersTheRouteAndTheServerGetsIt() {
		RouteActivity route = startDay(2);
		menu(route, 201);
		RouteReorderActivity reorder = next(route, RouteReorderActivity.class);
		assertEquals(3, reorder.listView.getCount());
		View first = reorder.listView.getChildAt(0), last = reorder.listView.getChildAt(2);
		View handle = first.findViewById(R.id.drag_handle);
		touch(reorder.listView, MotionEvent.ACTION_DOWN, handle.getLeft() + 2, first.getTop() + handle.getTop() + 2);
		touch(reorder.listView, MotionEvent.ACTION_MOVE, handle.getLeft() + 2, last.getTop() + 2);
		touch(reorder.listView, MotionEvent.ACTION_UP, handle.getLeft() + 2, last.getTop() + 2);
		assertEquals("C002", reorder.adapter.getItem(0).customerCode);
		assertEquals("C001", reorder.adapter.getItem(2).customerCode);
		menu(reorder, 301);
		returnResult(reorder, route);
		assertEquals(2, count("select sequence from route_details where code=?", "R01-1"));
		runSync(route);
		JsonObject stored = null;
		for (JsonObject r : server.stored("route_details"))
			if ("R01-1".equals(r.get("code").getAsString()))
				stored = r;
		assertEquals(2, stored.get("sequence").getAsInt());
		assertEquals(0, count("select count(*) from route_details where custom_sequence is not null"));
		assertTrue(waitFor(() -> route.listAdapter.getCount() == 3 && "C002".equals(column(route, 0, "customer_code")), 5000));
	}

	/** J18: the daily closing prints the day end report and, once confirmed printed, closes the route and returns home. */
	@Test
	public void theDailyClosingClosesTheRoute() {
		RouteActivity route = startDay(2);
		menu(route, 206);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue("no printed confirmation", waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && route.getString(R.string.is_document_printed_confirm)
				.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 15000));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(route.isFinishing());
		assertEquals("close", shadowOf(route).getResultIntent().getStringExtra("action"));
		SharedPreferences prefs = route.getSharedPreferences("Settings", 0);
		assertEquals(0, prefs.getInt("route.started", 0));
		assertEquals(null, prefs.getString("route.code", null));
		returnResult(route, main);
		runSync(main);
		assertTrue(serverHas("user_history", "action", "day_end"));
	}

	/** J19: the point of sale opens its day with starting cash, sells to a chosen customer and closes the day. */
	@Test
	public void pointOfSaleOpensTheDaySellsToAChosenCustomerAndCloses() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenu(main, 13);
		PosActivity pos = next(main, PosActivity.class);
		menu(pos, 201);
		SelectRouteWeekDayActivity select = next(pos, SelectRouteWeekDayActivity.class);
		assertEquals(1, select.routeSpinner.getCount());
		select.cashEdit.setText("50");
		click(button(select.getWindow().getDecorView(), select.getString(R.string.confirm)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returnResult(select, pos);
		SyncActivity sync = next(pos, SyncActivity.class);
		assertTrue(waitFor(sync::isFinishing, 60000));
		SharedPreferences prefs = pos.getSharedPreferences("Settings", 0);
		assertTrue(prefs.getBoolean("route.pos", false));
		assertEquals("POS", prefs.getString("route.code", null));
		assertEquals(50f, prefs.getFloat("route.startedCash", 0), 0.001);

		View edit = pos.customerEdit;
		touch(edit, MotionEvent.ACTION_UP, edit.getWidth() - edit.getPaddingRight() - 2, edit.getHeight() / 2);
		CustomersActivity customers = next(pos, CustomersActivity.class);
		assertTrue(customers.selectMode);
		int n = rows(customers, 5);
		int at = -1;
		for (int i = 0; i < n; i++)
			if ("C002".equals(column(customers, i, "code")))
				at = i;
		clickRow(customers, at);
		returnResult(customers, pos);
		assertEquals("C002", pos.customerCode);
		assertTrue(waitFor(pos.saleButton::isEnabled, 5000));
		click(pos.saleButton);
		Intent sale = nextStarted(pos);
		assertStarted(sale, InvoiceHeaderEditActivity.class);
		assertEquals("C002", sale.getStringExtra("customer_code"));
		assertEquals("1", sale.getStringExtra("customer_address_code"));
		assertTrue(sale.getBooleanExtra("pos", false));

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
}
