/*
 * Drives supervisor S01 through two screens against the test server. The first test checks that a
 * V01 invoice dated now shows among V01's actions, and that clicking its row opens
 * InvoiceInfoActivity remotely. The second taps V01's marker on the tracking map at its computed
 * pixel and confirms, which reaches V01's PathActivity.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvonix.mobilesales2.map.PathActivity;
import com.velvonix.mobilesales2.map.TrackingActivity;
import com.velvonix.mobilesales2.supervising.ActionsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.osmdroid.views.Projection;

import app.map.overlay.TrackingMarkerOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The supervisor looks at a seller's actions of the day, the sellers' last locations and a seller's path. */
public class SupervisingTest extends ThTestBase {

	@Test
	public void supervisorSeesASellersInvoiceOfTodayAndOpensIt() {
		long now = System.currentTimeMillis() / 1000;
		// create_date is in seconds, like now, so the invoice falls on today and is among V01's
		// actions of the day.
		serverAdd("invoices", "{type:1,status:1,code:'001-101-000000101',customer_code:'C001',user_code:'V01',create_date:" + now + ",total:12.5}");
		MainActivity main = loginAndSync("S01", "1234");
		openMenuEntry(main, 8);
		clickDialogItem(0);
		ActionsActivity actions = next(main, ActionsActivity.class);
		click(actions.getWindow().getDecorView().findViewWithTag("user"));
		clickDialogItem(0); // V01 Carlos Andrade, the first of the supervised users by name
		assertTrue("V01's actions never came", waitFor(() -> actions.adapter != null && actions.adapter.getCount() > 0, 10000));
		// row stays -1 when no item has the code; with several matches the last one wins.
		int row = -1;
		for (int i = 0; i < actions.adapter.getCount(); i++)
			if ("001-101-000000101".equals(actions.adapter.getItem(i).code))
				row = i;
		assertTrue("today's invoice is not listed", row >= 0);
		assertEquals("invoice", actions.adapter.getItem(row).action);
		actions.listView.performItemClick(null, row, row);
		Intent info = shadowOf(actions).getNextStartedActivity();
		assertEquals(InvoiceInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("001-101-000000101", info.getStringExtra("code"));
		assertTrue(info.getBooleanExtra("remote", false));
	}

	@Test
	@Config(shadows = ManagedDialogsShadow.class, instrumentedPackages = OWN_SANDBOX)
	public void supervisorTapsASellersMarkerAndSeesTheDaysPath() {
		long now = System.currentTimeMillis() / 1000;
		serverAdd("locations", "{user_code:'V01',date:" + now + ",lat:-2.18,lon:-79.89,acc:8,provider:'g'}");
		MainActivity main = loginAndSync("S01", "1234");
		openMenuEntry(main, 8);
		// The second entry of the same dialog opens the tracking map instead of the actions list.
		clickDialogItem(1);
		TrackingActivity tracking = next(main, TrackingActivity.class);
		tracking.mapView.setUseDataConnection(false); // as a device without network: no tiles are fetched
		assertTrue("no users' locations", waitFor(() -> tracking.usersOverlay.markers.size() > 0, 10000));
		TrackingMarkerOverlay.TrackingPoint v01 = null;
		for (TrackingMarkerOverlay.TrackingPoint marker : tracking.usersOverlay.markers)
			if ("V01".equals(marker.code))
				v01 = marker;
		assertNotNull("no marker of V01", v01);
		assertEquals(-2.18, v01.location.getLatitude(), 1e-6);
		// the user taps V01's marker on the drawn map
		View map = tracking.mapView;
		// The map is centered on V01, then measured, laid out and drawn at 480 by 800, so its
		// projection has that size and center before pixels are read.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		tracking.mapView.getController().setCenter(v01.location);
		map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		Projection projection = tracking.mapView.getProjection();
		Point origin = new Point(), marker = new Point();
		// toPixels gives projected pixels, not view coordinates, so the pixel of the view's
		// top-left corner is subtracted: origin (1000, 2000) and marker (1240, 2400) give a tap at
		// (240, 400).
		projection.toPixels(projection.fromPixels(0, 0), origin);
		projection.toPixels(v01.location, marker);
		// y moves up by half the icon's height: a 40-pixel icon puts the tap 20 pixels above the
		// location's own pixel.
		float x = marker.x - origin.x, y = marker.y - origin.y - tracking.usersOverlay.icon.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(200);
		assertEquals(v01, tracking.selectedUser);
		// Confirming the dialog the tap raised starts the path screen for the selected user.
		clickDialogButton(YES);
		PathActivity path = next(tracking, PathActivity.class);
		assertEquals("V01", path.userCode);
		assertTrue("no path", waitFor(() -> path.pathOverlay.points.size() >= 1, 10000));
	}
}
