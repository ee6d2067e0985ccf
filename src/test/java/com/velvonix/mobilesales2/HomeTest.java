/*
 * Checks the home screen after login: the menu entries and options, the work status picker, the
 * server time-zone warning, the location and exact-alarm permission sequence, and logging out
 * versus exiting. Tests read the shared preferences named "Settings" and the test server's stored
 * rows to see what each action left behind. The static permission flag is cleared before each test
 * so the flow starts unmarked. Dialogs are reached through prepared with a managed dialog id.
 */
package com.velvonix.mobilesales2;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.TimeZone;

import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import app.db.ApiClient;
import app.invoice.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home menu, work status, clock check, permissions, log out / exit. */
public class HomeTest extends TaTestBase {

	/** The permission flow runs once per process until logout or exit; other tests' home screens leave it marked. */
	@Before
	public void freshPermissionFlow() {
		MainActivity.permissionFlowActive = false;
	}

	@Test
	public void eachHomeEntryOpensItsScreen() {
		MainActivity main = loginAndSync("V01", "1234");
		// Entry ids and expected screens are matched by index, so both arrays must keep the same
		// length and order.
		int[] ids = {0, 12, 1, 2, 3, 4, 9, 10, 6, 7};
		Class<?>[] screens = {RouteActivity.class, UserAgendaActivity.class, CustomersActivity.class, ArticlesActivity.class,
				CatalogActivity.class, PromosActivity.class, StatsActivity.class, WebViewActivity.class, MessagesActivity.class,
				SyncActivity.class};
		for (int i = 0; i < ids.length; i++) {
			openMenuEntry(main, ids[i]);
			Activity screen = next(main, screens[i].asSubclass(Activity.class));
			settle(300);
			// Only entry 7, the sync screen, is allowed to be finishing already, as that screen is
			// awaited to finish on its own in the status test.
			assertTrue(screens[i].getSimpleName() + " closed", ids[i] == 7 || !screen.isFinishing());
			// Clears the started activities, so the next loop's next call sees the screen its
			// entry just opened.
			drainStarted(main);
		}
		// History asks which documents first; the connection row switches to offline and stays.
		openMenuEntry(main, 5);
		// Entry 5 shows managed dialog 102 first, and its first item is the invoices list.
		AlertDialog history = prepared(main, 102);
		assertEquals(main.getString(R.string.invoices), history.getListView().getAdapter().getItem(0).toString());
		shadowOf(history).clickOnItem(0);
		HistoryActivity invoices = next(main, HistoryActivity.class);
		// The invoices item opens the history with view_type 1.
		assertEquals(1, invoices.getIntent().getIntExtra("view_type", 0));
		drainStarted(main);
		// Entry 11 stores profile.online as false and starts no screen.
		openMenuEntry(main, 11);
		assertFalse(main.getSharedPreferences("Settings", 0).getBoolean("profile.online", true));
		assertNull(shadowOf(main).getNextStartedActivity());
		// The options menu: preferences, support ticket, personal accidents.
		option(main, 103);
		next(main, AppPreferenceActivity.class);
		option(main, 101);
		next(main, SupportCaseActivity.class);
		option(main, 102);
		next(main, IncidentActivity.class);
	}

	@Test
	public void workStatusIsSavedAndSynced() {
		MainActivity main = loginAndSync("V01", "1234");
		TextView statusView = main.findViewById(R.id.statusView);
		click(statusView);
		// Tapping the status opens managed dialog 103, where item 1 is Almuerzo with code ALM.
		AlertDialog dialog = prepared(main, 103);
		assertEquals("Almuerzo", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Almuerzo", statusView.getText().toString());
		assertEquals("ALM", main.getSharedPreferences("Settings", 0).getString("profile.status.code", ""));
		// Picking a status starts a sync, awaited for up to 60 s. After it, the server's
		// user_history must hold a status action with code ALM.
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		boolean sent = false;
		for (JsonObject h : server.stored("user_history"))
			sent |= "status".equals(text(h, "action")) && "ALM".equals(text(h, "comment_code"));
		assertTrue("status never reached the server", sent);
	}

	@Test
	public void clockCheckWarnsWhenTheServersZoneDiffers() {
		// Raw offset in seconds. The server is set one hour ahead, so a local -18000 becomes
		// -14400.
		int local = TimeZone.getDefault().getRawOffset() / 1000;
		server.store.seed.getAsJsonArray("contexts").get(0).getAsJsonObject().addProperty("time_zone", local + 3600);
		MainActivity main = login("V01", "1234");
		assertTrue("no clock warning", waitFor(() -> main.serverTimeZoneOffset == local + 3600, 15000));
		AlertDialog warning = latestAlert();
		TextView serverZone = warning.findViewById(R.id.serverTimeZoneView);
		assertEquals(MainActivity.formatGmtOffset(local + 3600), serverZone.getText().toString());
		// A positive server_date_check value records that the check ran.
		assertTrue(main.getSharedPreferences("Settings", 0).getInt("server_date_check", 0) > 0);
		drainStarted(main);
		// The positive button opens the system date settings.
		click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// checked at most about once a day: the home screen opened again doesn't ask
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1500);
		// A second home screen, given 1.5 s, leaves the offset at 0 because the check is not asked
		// again.
		assertEquals(0, again.serverTimeZoneOffset);
	}

	@Test
	public void permissionsThenExactAlarmsAreAskedAfterTheFirstSync() {
		MainActivity main = loginSynced("V01", "1234");
		click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		// The first batch uses request code 99121 and includes fine location.
		ShadowActivity.PermissionsRequest batch = shadowOf(main).getLastRequestedPermission();
		assertEquals(99121, batch.requestCode);
		assertTrue(Arrays.asList(batch.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		shadowOf(main.getApplication()).grantPermissions(batch.requestedPermissions);
		// An array of zeros reports every permission as granted, since PERMISSION_GRANTED is 0.
		int[] granted = new int[batch.requestedPermissions.length];
		main.onRequestPermissionsResult(99121, batch.requestedPermissions, granted);
		assertTrue(main.getSharedPreferences("Settings", 0).getBoolean("location.granted", false));
		// Granting the batch leads to a separate request, 99122, for background location.
		ShadowActivity.PermissionsRequest background = shadowOf(main).getLastRequestedPermission();
		assertEquals(99122, background.requestCode);
		assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
		// Exact alarms are denied first so the app has to ask for them. They are allowed again
		// before the settings result is delivered.
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		main.onRequestPermissionsResult(99122, background.requestedPermissions, new int[] {0});
		drainStarted(main);
		click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, ask.intent.getAction());
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		boolean exact = false;
		// Looks for an alarm whose pending intent targets TrackingService with an exact window.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			exact |= TrackingService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
					&& alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT;
		assertTrue("no exact tracking alarm", exact);
	}

	@Test
	public void logoutEndsTheSession() {
		MainActivity main = loginAndSync("V01", "1234");
		SharedPreferences prefs = main.getSharedPreferences("Settings", 0);
		// Option 104 logs out: the login screen opens, and the session, cookie and saved login are
		// cleared. The versions table is emptied, and the server records the logout for V01.
		option(main, 104);
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(UserSession.instance);
		assertNull(ApiClient.sessionCookie);
		assertFalse(prefs.contains("profile.code"));
		assertFalse(prefs.contains("rememberMe"));
		assertEquals(0, count("select count(*) from versions"));
		assertEquals("V01", server.stored("logouts").get(0).get("user_code").getAsString());
	}

	@Test
	public void logoutWaitsForUnsentWorkAndExitKeepsTheLogin() {
		MainActivity main = loginAndSync("V01", "1234");
		SharedPreferences prefs = main.getSharedPreferences("Settings", 0);
		// offline, a new status stays unsent
		openMenuEntry(main, 11);
		// Offline, the picked status stays unsent, so logout only shows have_not_sent_documents.
		click(main.findViewById(R.id.statusView));
		shadowOf(prepared(main, 103)).clickOnItem(0);
		drainStarted(main);
		option(main, 104);
		assertEquals(main.getString(R.string.have_not_sent_documents), shadowOf(latestAlert()).getMessage().toString());
		// With route.started set, the close-day message is expected instead. Still no screen opens
		// and the session stays.
		prefs.edit().putInt("route.started", 1).commit();
		option(main, 104);
		assertEquals(main.getString(R.string.close_day_legend), shadowOf(latestAlert()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(UserSession.instance != null && !main.isFinishing());
		// Option 105 exits: the activity finishes and the session ends, but rememberMe and
		// profile.code are kept.
		option(main, 105);
		assertTrue(main.isFinishing());
		assertNull(UserSession.instance);
		assertTrue(prefs.getBoolean("rememberMe", false));
		assertTrue(prefs.contains("profile.code"));
	}

	/**
	 * Returns null for a missing or JSON-null key, so the equals checks fail instead of throwing.
	 */
	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
