/*
 * Robolectric tests of the app's background services, run against the fake server and local
 * database that ThTestBase provides. Most tests first call loginGrantingLocation, which drives the
 * first sync and the location permission prompt so that the tracking alarm is set. alarmFor then
 * finds an alarm by the service class its PendingIntent starts, and the test starts that service
 * by hand with the alarm's saved intent, as the alarm would. Location fixes built by fix are
 * pushed into each service's own locationManager shadow. Static app state
 * (MainActivity.permissionFlowActive, UserSession.instance, ApiClient.database) is read and reset
 * directly by the tests.
 */
package com.velvonix.mobilesales2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import app.db.ApiClient;
import app.invoice.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's background work: location tracking (+ nearest customer), one-shot location stamps, restart after reboot, daily purge. */
public class BackgroundTest extends ThTestBase {

	@Before
	public void freshProcess() {
		// Static fields are not reset by building new activities, so the flag is cleared before
		// each test and every login starts with the permission flow idle.
		MainActivity.permissionFlowActive = false;
	}

	/**
	 * Builds a GPS fix stamped with both the current wall clock and the current elapsed-realtime
	 * clock, so it reads as just taken on either time base; accuracy is in metres, as Location
	 * defines it.
	 */
	private static Location fix(double lat, double lon, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** After the first sync (its result handed back to the home screen) the home screen asks for the location permissions; the user grants them. */
	private MainActivity loginGrantingLocation(String user) {
		// The home screen returned by login starts the first sync on its own, and its intent is
		// captured below so the sync screen can be built from it.
		MainActivity main = login(user, "1234");
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda store the started intent, since a lambda may only
		// capture effectively final locals; the home screen gets 15000 ms to start it.
		assertTrue(waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 15000));
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, started[0]).setup().get();
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		// Handing the sync's result code and intent back to the home screen is what leads it to
		// show the tracking explanation and ask for the permissions checked below.
		shadowOf(main).receiveResult(started[0], shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		settle(200);
		clickDialogButton(YES); // the tracking explanation
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertNotNull("no location permission asked", request);
		Application app = RuntimeEnvironment.getApplication();
		// Whatever permissions were requested are granted on the application shadow, so later
		// permission checks in the services pass.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// Reporting the GPS feature makes the device look as if it has a GPS receiver.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// A new int array holds only zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
		// requested permission is reported as granted.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		return main;
	}

	/**
	 * Robolectric's shadow of this manager records each alarm set, which alarmFor and the reboot
	 * test read.
	 */
	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm set to start the given service, or null. */
	private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
		// Scans the alarms in the order the shadow lists them and returns the first whose
		// PendingIntent's saved intent names the service class; intents with no explicit component
		// are skipped.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName()))
				return alarm;
		}
		return null;
	}

	@Test
	public void scheduledTrackingUploadsFixesAndAlertsTheNearestCustomer() {
		loginGrantingLocation("V01");
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(TrackingService.class);
		assertNotNull("tracking was not scheduled", alarm);
		Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
		// The tracking alarm's intent carries action "scheduled", and that same intent is passed
		// to the service below.
		assertEquals("scheduled", scheduled.getStringExtra("action"));
		// the alarm goes off
		TrackingService service = Robolectric.buildService(TrackingService.class, scheduled).create().startCommand(0, 1).get();
		shadowOf(service.locationManager).simulateLocation(fix(-2.18945, -79.88912, 10f)); // at Tienda La Esquina
		// The latitude is compared exactly, so the uploaded value must be the simulated one,
		// unrounded.
		assertTrue("the fix was never uploaded", waitFor(() -> server.stored("locations").stream().anyMatch(l -> l.get("lat").getAsDouble() == -2.18945), 15000));
		// Once uploaded, the fix must also be gone from the local locations table.
		assertTrue(waitFor(() -> count("select count(*) from locations") == 0, 5000));
		// The nearest-customer alert is posted under notification id 101 on the service's own
		// notificationManager, with text built from location_near_customer_fmt and the customer's
		// name.
		Notification near = shadowOf(service.notificationManager).getNotification(101);
		assertNotNull("no nearest customer alert", near);
		assertEquals(service.getString(R.string.location_near_customer_fmt, "Tienda La Esquina"), shadowOf(near).getContentText().toString());
		// After uploading and alerting, the service stops itself.
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
	}

	@Test
	public void afterARebootTheRememberedUserIsTrackedAgain() {
		// nobody ever logged in on this device: a reboot starts nothing
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle(200);
		// With no remembered user, the boot broadcast leaves both the session and the tracking
		// alarm absent.
		assertEquals(null, UserSession.instance);
		assertEquals(null, alarmFor(TrackingService.class));
		loginGrantingLocation("V01");
		// the device restarts: no process state, no alarms
		UserSession.instance = null;
		// Every alarm is cancelled through its own PendingIntent, leaving the shadow's list empty
		// as after a real restart.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
			alarms().cancel(alarm.operation);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle(200);
		// The second boot rebuilds the session from what the login remembered, user V01, and sets
		// the tracking alarm again.
		assertNotNull(UserSession.instance);
		assertEquals("V01", UserSession.instance.userCode);
		assertNotNull("tracking was not scheduled again", alarmFor(TrackingService.class));
	}

	@Test
	public void dailyPurgeDeletesOldHistoryAndSchedulesItself() {
		login("V01", "1234");
		// Dates are in seconds: old lies 40 days back, 40 × 86400 = 3,456,000 s before now.
		long now = System.currentTimeMillis() / 1000, old = now - 40 * 86400L;
		// In each table _id 900 is the old row and 901 the recent one, so each assertion below can
		// tell them apart.
		ApiClient.database.execSQL("insert into invoices (_id, type, status, code, user_code, create_date) values (900, 1, 1, 'OLD-1', 'V01', ?), (901, 1, 1, 'NEW-1', 'V01', ?)", new Object[]{old, now});
		ApiClient.database.execSQL("insert into invoice_details (_id, invoice_id, article_code, quantity) values (900, 900, 'A001', 1), (901, 901, 'A001', 1)");
		ApiClient.database.execSQL("insert into user_history (_id, date, user_code, action) values (900, ?, 'V01', 'visit_start'), (901, ?, 'V01', 'visit_start')", new Object[]{old, now});
		// Both messages are old; they differ only in sync, 1 for the read one and 0 for the one
		// not sent yet.
		ApiClient.database.execSQL("insert into messages (_id, date, message, sync) values (900, ?, 'read long ago', 1), (901, ?, 'not sent yet', 0)", new Object[]{old, old});
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(EraseHistoryService.class);
		assertNotNull("the purge was not scheduled", alarm);
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// The purge alarm falls at hour 4 of the local calendar.
		assertEquals(4, at.get(java.util.Calendar.HOUR_OF_DAY));
		// the alarm goes off at 04:00
		EraseHistoryService service = Robolectric.buildService(EraseHistoryService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1).get();
		assertTrue("the purge never ran", waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
		// The database is opened again, with the service as context, before the counts below.
		ApiClient.openDatabase(service);
		assertEquals(0, count("select count(*) from invoices where _id=900"));
		assertEquals(0, count("select count(*) from invoice_details where _id=900"));
		assertEquals(1, count("select count(*) from invoices where _id=901"));
		assertEquals(1, count("select count(*) from invoice_details where _id=901"));
		// Exactly one of the two history rows is left.
		assertEquals(1, count("select count(*) from user_history where _id in (900, 901)"));
		// Only the count is asserted, so which of the two messages survives is not pinned down by
		// this line.
		assertEquals(1, count("select count(*) from messages where _id in (900, 901)"));
		ShadowAlarmManager.ScheduledAlarm next = alarmFor(EraseHistoryService.class);
		assertNotNull("the purge did not schedule itself", next);
		// The purge sets its own next alarm more than an hour ahead, 3600 × 1000 ms.
		assertTrue(next.triggerAtTime > System.currentTimeMillis() + 3600 * 1000L);
	}

	@Test
	public void aVisitWithoutCoordinatesGetsTheFirstGoodFix() {
		Intent visitIntent = visitFromAgenda(); // "visit customer" asked LocationService for a fix
		// this address was never located
		ApiClient.database.execSQL("update customer_addresses set lat=0, lon=0, update_date=null where customer_code='C002' and code='1'");
		CustomerVisitActivity visit = Robolectric.buildActivity(CustomerVisitActivity.class, visitIntent).setup().get();
		// runLocationService delivers a 30 m fix, which is accepted as good at once.
		runLocationService(-2.1702, -79.8993, 30f);
		assertEquals(-2.1702, UserSession.instance.latitude, 1e-9);
		// count returns the query's single value, so here it reads coord_type itself, expected to
		// be 2 after the fix is stored.
		assertEquals(2, count("select coord_type from customer_addresses where customer_code='C002' and code='1'"));
		// -2.1702 × 10000 rounds to -21702, so the stored latitude matches to four decimals.
		assertEquals(-21702, count("select round(lat * 10000) from customer_addresses where customer_code='C002' and code='1'"));
		// the visit's sync sends the new coordinates
		menu(visit, 31);
		SyncActivity sync = next(visit, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		// The server's row for address C002/1 must hold the new latitude after the visit's sync.
		JsonObject address = server.store.find("customer_addresses", "customer_code", "C002", "code", "1");
		assertEquals(-2.1702, address.get("lat").getAsDouble(), 1e-9);
	}

	@Test
	public void poorFixesAreHeldBackAndTheBestIsUsedAfterFiveMinutes() {
		MainActivity main = loginAndSync("V01", "1234");
		menu(main, 102);
		IncidentActivity incident = next(main, IncidentActivity.class);
		assertTrue(waitFor(() -> incident.typeSpinner != null, 10000)); // the form starts LocationService
		// The first fix has 400 m accuracy and is held back: the form's latitude stays 0.
		LocationService service = runLocationService(-2.20, -79.90, 400f);
		assertEquals(0.0, incident.latitude, 0);
		// The main looper is advanced 6 s between fixes so each later fix arrives at a later time.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		shadowOf(service.locationManager).simulateLocation(fix(-2.19, -79.90, 200f));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		shadowOf(service.locationManager).simulateLocation(fix(-2.18, -79.90, 300f));
		settle(200);
		assertEquals(0.0, incident.latitude, 0);
		// Of the three poor fixes (400, 200, 300 m) the service keeps the 200 m one, the most
		// accurate, even though a 300 m fix came after it.
		assertEquals(-2.19, service.lastLatitude, 1e-9);
		// no fix good enough within five minutes: the best one is used
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		// After five more minutes of looper time that best fix is handed to the form and the
		// service stops itself.
		assertEquals(-2.19, incident.latitude, 1e-9);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
