package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;

import com.velvonix.mobilesales2.map.Map1Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.map.overlay.DraggableMarkerOverlay;
import model.MapMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route of the day and a customer on a map. */
public class MapTest extends RouteTestBase {

	/** The route's map shows a marker per customer of the day; tapping the next one and "visit" opens its visit. */
	@Test
	public void theRouteMapMarksItsCustomersAndATapOpensTheVisit() {
		RouteActivity route = startDay(2);
		menu(route, 207);
		Map1Activity map = next(route, Map1Activity.class);
		map.mapView.setUseDataConnection(false); // as a device without network: no tiles are fetched
		assertEquals(3, map.locationOverlay.size());
		assertEquals(3, map.routeItems.size());
		settle(300);
		MapMarker first = map.locationOverlay.getItem(0);
		Point p = map.mapView.getProjection().toPixels(first.point, null);
		int y = p.y + first.drawable.getIntrinsicHeight() / 2;
		touch(map.mapView, MotionEvent.ACTION_DOWN, p.x, y);
		touch(map.mapView, MotionEvent.ACTION_UP, p.x, y);
		settle(500);
		assertEquals("C001", map.selectedItem.customerCode);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(map);
		assertStarted(visit, CustomerVisitActivity.class);
		assertEquals("C001", visit.getStringExtra("customer_code"));
		assertEquals("R01-1", visit.getStringExtra("route_detail_code"));
	}

	/** A customer's address is shown on the map from the route; tapping a new place and confirming moves it, and the sync sends it. */
	@Test
	public void aCustomersLocationIsMovedOnTheMapAndSent() {
		RouteActivity route = startDay(2);
		rows(route, 3);
		route.listView.getChildAt(1).performLongClick();
		settle(200);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		int at = -1;
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (route.getString(R.string.show_on_map).equals(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString()))
				at = i;
		shadowOf(menu).clickOnItem(at);
		settle(200);
		Map1Activity map = next(route, Map1Activity.class);
		map.mapView.setUseDataConnection(false); // as a device without network: no tiles are fetched
		assertEquals("C002", map.customerCode);
		assertEquals(1, map.markerOverlay2.markers.size());
		settle(300);

		// the screen is drawn before the user taps it (the overlays keep the projection of their last drawing)
		android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		map.mapView.draw(new android.graphics.Canvas(frame));
		// a press on the marker that shakes by a few pixels is a tap: its address is shown and it stays in place
		DraggableMarkerOverlay.MarkerItem marker = map.markerOverlay2.markers.get(0);
		org.osmdroid.util.GeoPoint before = marker.point;
		Point corner = map.markerOverlay2.projection.toPixels(map.markerOverlay2.projection.fromPixels(0, 0), null);
		Point place = map.markerOverlay2.projection.toPixels(marker.point, null);
		int mx = place.x - corner.x - marker.icon.getWidth() / 2, my = place.y - corner.y - marker.icon.getHeight();
		touch(map.mapView, MotionEvent.ACTION_DOWN, mx, my);
		touch(map.mapView, MotionEvent.ACTION_MOVE, mx + 3, my + 4);
		touch(map.mapView, MotionEvent.ACTION_UP, mx + 3, my + 4);
		settle(300);
		assertSame(before, marker.point);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(marker.title, shadowOf(info).getTitle().toString());
		info.dismiss();
		// a tap away from the marker picks the new place, then the address and the confirmation
		int x = map.mapView.getWidth() / 4, y = map.mapView.getHeight() / 4;
		touch(map.mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(map.mapView, MotionEvent.ACTION_UP, x, y);
		settle(300);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle(200);
		assertEquals("1", map.customerAddressCode);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		double lat = map.selectedLat, lon = map.selectedLon;
		assertTrue(lat > -2.17 && lon < -79.899);
		assertEquals(1, count("select count(*) from customer_addresses where customer_code=? and code=? and abs(lat-?)<1e-6 and abs(lon-?)<1e-6 and update_date!=0",
				"C002", "1", String.valueOf(lat), String.valueOf(lon)));

		openMenuEntry(main, 7);
		runSync(main);
		boolean sent = false;
		for (com.google.gson.JsonObject a : server.stored("customer_addresses"))
			if ("C002".equals(a.get("customer_code").getAsString()) && "1".equals(a.get("code").getAsString()))
				sent = Math.abs(a.get("lat").getAsDouble() - lat) < 1e-6;
		assertTrue(sent);
	}
}
