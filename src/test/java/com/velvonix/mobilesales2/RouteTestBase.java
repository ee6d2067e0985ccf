package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.invoice.OptionItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the route and customer tests: the home menu, the route selection, results and dialogs. Managed
 * dialogs run as on Android (ManagedDialogsShadow).
 */
@Config(shadows = ManagedDialogsShadow.class)
public abstract class RouteTestBase extends AppTestBase {

	/** The home screen startDay went through. */
	protected MainActivity main;

	private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	/**
	 * As AppTestBase.next, and the screen that started it pauses as it does on a device (when this test built it);
	 * returnResult resumes it.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent started = nextStarted(from);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, started).setup();
		controllers.put(controller.get(), controller);
		if (controllers.containsKey(from))
			controllers.get(from).pause();
		return controller.get();
	}

	/** Hands the finished child's result back to the activity that started it, which then resumes. */
	protected static void returnResult(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", waitFor(child::isFinishing, 15000));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		if (controllers.containsKey(parent))
			controllers.get(parent).resume();
		settle(100);
	}

	/**
	 * Spinners select as on Android: Robolectric's own setSelection calls the listener at once, even for position -1
	 * (a stored code missing from the list), which Android never does.
	 */
	@org.junit.Before
	public void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@org.junit.After
	public void forgetControllers() {
		controllers.clear();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Picks the route, week 1 and the given day on the selection screen and confirms it. */
	protected static void selectRoute(SelectRouteWeekDayActivity select, String route, int day) {
		pick(select.routeSpinner, route);
		pick(select.weekSpinner, "1");
		pick(select.daySpinner, String.valueOf(day));
		click(button(select.getWindow().getDecorView(), select.getString(R.string.confirm)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	protected static void pick(Spinner spinner, String code) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (code.equals(((OptionItem) spinner.getItemAtPosition(i)).code)) {
				spinner.setSelection(i);
				settle(50);
				return;
			}
		}
		throw new AssertionError("no option " + code);
	}

	/** Logs V01 in, syncs, opens the route from home and starts week 1 of the given day on R01. */
	protected RouteActivity startDay(int day) {
		main = loginAndSync("V01", "1234");
		openMenuEntry(main, 0);
		RouteActivity route = next(main, RouteActivity.class);
		SelectRouteWeekDayActivity select = next(route, SelectRouteWeekDayActivity.class);
		selectRoute(select, "R01", day);
		returnResult(select, route);
		runSync(route);
		return route;
	}

	/** Runs the sync the activity started next to its end and hands its result back. */
	protected static void runSync(Activity from) {
		SyncActivity sync = next(from, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		returnResult(sync, from);
	}

	/** A touch of the given kind at a point of the view, in the view's coordinates. */
	protected static void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Whether the server stored a row of the kind whose field has the value. */
	protected boolean serverHas(String kind, String field, String value) {
		for (com.google.gson.JsonObject r : server.stored(kind))
			if (r.has(field) && !r.get(field).isJsonNull() && value.equals(r.get(field).getAsString()))
				return true;
		return false;
	}

	protected static void assertStarted(Intent intent, Class<?> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}
}
