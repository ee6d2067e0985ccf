package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;

import com.velvonix.mobilesales2.map.Map1Activity;

import org.junit.Test;

import model.MapMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: the route of the day on a map. */
public class MapTest extends RouteTestBase {

	/** J16: the route's map shows a marker per customer of the day; tapping the next one and "visit" opens its visit. */
	@Test
	public void theRouteMapMarksItsCustomersAndATapOpensTheVisit() {
		RouteActivity route = startDay(2);
		route.getSharedPreferences("Settings", 0).edit().putBoolean("map.offline", true).commit();
		menu(route, 207);
		Map1Activity map = next(route, Map1Activity.class);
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
}
