package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.invoice.OptionItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

	/** Clicks the home menu row with the given entry id. */
	protected static void openMenu(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++) {
			if (((MainActivity.MenuEntry) main.menuAdapter.getItem(i)).id == entryId) {
				main.menuList.performItemClick(null, i, i);
				settle(100);
				return;
			}
		}
		throw new AssertionError("no home menu entry " + entryId);
	}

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
		openMenu(main, 0);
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

	/** Clicks an options menu item as the action bar does. */
	protected static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		settle(200);
	}

	/** A touch of the given kind at a point of the view, in the view's coordinates. */
	protected static void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the visit row of the given action type; returns the screen it started, if any (left in the queue). */
	protected static Intent clickAction(CustomerVisitActivity visit, int type) {
		for (int i = 0; i < visit.adapter.getCount(); i++) {
			if (visit.adapter.getItem(i).type == type) {
				visit.listView.performItemClick(null, i, type);
				settle(200);
				return shadowOf(visit).peekNextStartedActivity();
			}
		}
		throw new AssertionError("no visit action " + type);
	}

	/** Adds a row to the stand-in server's store, as if the company had entered it. */
	protected void serverAdd(String kind, String json) {
		server.store.insert(kind, com.google.gson.JsonParser.parseString(json).getAsJsonObject());
	}

	/** Whether the server stored a row of the kind whose field has the value. */
	protected boolean serverHas(String kind, String field, String value) {
		for (com.google.gson.JsonObject r : server.stored(kind))
			if (r.has(field) && !r.get(field).isJsonNull() && value.equals(r.get(field).getAsString()))
				return true;
		return false;
	}

	/** Clicks a button of the dialog shown last. */
	protected static void clickDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		assertTrue("dialog not showing", dialog.isShowing());
		dialog.getButton(which).performClick();
		settle(200);
	}

	/** The first button under the view whose text is the given one. */
	protected static Button button(View root, String text) {
		if (root instanceof Button && text.equals(((Button) root).getText().toString()))
			return (Button) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Waits for the list's loader and returns the count of its rows. */
	protected static int rows(DatabaseListActivity list, int atLeast) {
		waitFor(() -> list.listAdapter != null && list.listAdapter.getCursor() != null && list.listAdapter.getCount() >= atLeast, 10000);
		return list.listAdapter.getCount();
	}

	protected static String column(DatabaseListActivity list, int position, String name) {
		android.database.Cursor c = list.listAdapter.getCursor();
		assertTrue(c.moveToPosition(position));
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	protected static void clickRow(DatabaseListActivity list, int position) {
		list.listView.performItemClick(null, position, list.listAdapter.getItemId(position));
		settle(200);
	}

	protected static Intent nextStarted(Activity from) {
		Intent[] started = new Intent[1];
		assertTrue(waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 10000));
		return started[0];
	}

	protected static void assertStarted(Intent intent, Class<?> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}
}
