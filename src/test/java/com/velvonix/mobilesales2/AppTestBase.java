package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.db.ApiClient;
import app.invoice.UserSession;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, against the stand-in server started on 127.0.0.1 for each test.
 * Seeded users (stubs/server/seed.json): V01/1234 is a seller with every right, company "demo" in Ecuador.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("app.server.url", server.getBaseUrl());
		// the key the app shares with the payment apps (read by the stand-in of their native library); the tests play those apps
		System.setProperty("secureapi.key", "payment-apps-shared-key");
		// The app's static state outlives one test in Robolectric's sandbox: start each one as a fresh install.
		ApiClient.database = null;
		ApiClient.openCount = 0;
		ApiClient.baseUrl = "https://v2.salesapp.example";
		ApiClient.fallbackRequest = null;
		ApiClient.sessionCookie = null;
		ApiClient.offlineMode = false;
		ApiClient.uploadFiles = null;
		UserSession.instance = null;
		// FileProvider caches each authority's roots in a static map; each test has its own cache directory.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		synchronized (cache.get(null)) {
			((java.util.Map<?, ?>) cache.get(null)).clear();
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Adds a row to the stand-in server's store, as if the company had entered it. */
	protected void serverAdd(String kind, String json) {
		server.store.insert(kind, com.google.gson.JsonParser.parseString(json).getAsJsonObject());
	}

	protected static final String MPOS = "com.bayteq.mpos.integration.";

	/** The DataMovil card terminal app installed: an activity takes its payment and annulment intents. */
	protected static void installDataMovil(Activity activity) {
		android.content.ComponentName terminal = new android.content.ComponentName("com.bayteq.mpos", "com.bayteq.mpos.Integration");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(terminal);
		android.content.IntentFilter filter = new android.content.IntentFilter(MPOS + "action.TRANSACTION_PAYMENT");
		filter.addAction(MPOS + "action.TRANSACTION_ANNULMENT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mpos");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(terminal, filter);
	}

	/** Runs the main thread's clock along with real time until the condition holds; false when it never did. */
	protected static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	protected static void settle(long millis) {
		waitFor(() -> false, millis);
	}

	/** Waits for the activity that `from` starts next, checks its class and runs it. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		return nextController(from, expected).get();
	}

	/** Waits for the intent of the activity that `from` starts next. */
	protected static Intent nextStarted(Activity from) {
		Intent[] started = new Intent[1];
		assertTrue("no activity started from " + from.getClass().getSimpleName(),
				waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000));
		return started[0];
	}

	protected static void click(View view) {
		assertTrue(view.isEnabled());
		view.performClick();
		settle(200);
	}

	/** A fresh install, as the launcher opens it: the country, the company, then the user. */
	protected LoginActivity openLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue("countries never came", waitFor(() -> login.countriesAdapter.getCount() > 0, 15000));
		assertEquals(3, login.viewFlipper.getDisplayedChild());
		login.countriesView.performItemClick(null, 0, 0);
		login.contextNameEdit.setText("demo");
		click(login.contextNameButton);
		assertTrue("company never described", waitFor(() -> login.viewFlipper.getDisplayedChild() == 1, 15000));
		login.emailOrCodeEdit.setText(user);
		login.passwordEdit.setText(password);
		return login;
	}

	/** Logs in through the login screen and returns the home screen it opens. */
	protected MainActivity login(String user, String password) {
		LoginActivity login = openLogin(user, password);
		click(login.loginButton);
		MainActivity main = next(login, MainActivity.class);
		assertNotNull(UserSession.instance);
		return main;
	}

	/** Logs in and runs the first full sync that the home screen starts; returns the home screen. */
	protected MainActivity loginAndSync(String user, String password) {
		MainActivity main = login(user, password);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		return main;
	}

	protected static int count(String sql, String... args) {
		android.database.Cursor c = ApiClient.database.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Clicks the home screen's menu row with the given entry id. */
	protected static void openMenuEntry(MainActivity main, int id) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++) {
			if (main.menuAdapter.getItemId(i) == id) {
				main.menuList.performItemClick(null, i, id);
				settle(200);
				return;
			}
		}
		throw new AssertionError("no home menu entry " + id);
	}

	/** Clicks an options menu item as the action bar does. */
	protected static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		settle(200);
	}

	/** The dialog shown last, which must be showing. */
	protected static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog showing", dialog instanceof AlertDialog && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last, which must be enabled. */
	protected static void clickDialogButton(int which) {
		click(latestAlert().getButton(which));
	}

	/** Clicks a button of the dialog shown last. */
	protected static void clickDialog(int which) {
		latestAlert().getButton(which).performClick();
		settle(200);
	}

	/** Clicks the position-th row of the list of the dialog shown last. */
	protected static void clickDialogItem(int position) {
		AlertDialog dialog = latestAlert();
		dialog.getListView().performItemClick(null, position, position);
		settle(200);
	}

	/** As next(), but hands back the controller, for screens that must be paused and resumed around a child. */
	protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
		Intent started = nextStarted(from);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup();
	}

	/** Hands the finished child's result back to the activity that started it. */
	protected static void returnResult(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", waitFor(child::isFinishing, 15000));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle(100);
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

	/** The shown button with the given text, searched in the activity's window. */
	protected static Button button(Activity activity, String text) {
		Button found = button(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, found != null);
		return found;
	}

	/** Waits for the list's loader and returns the count of its rows. */
	protected static int rows(DatabaseListActivity list, int atLeast) {
		waitFor(() -> list.listAdapter != null && list.listAdapter.getCursor() != null && list.listAdapter.getCount() >= atLeast, 10000);
		return list.listAdapter == null ? 0 : list.listAdapter.getCount();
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
}
