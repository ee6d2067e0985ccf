package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordActivity;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the agenda, supervising, settings and background tests: the home screen's menu rows and dialogs. */
public abstract class ThTestBase extends AppTestBase {

	/** The position of the agenda's row with the given title, once the list has loaded. */
	protected static int agendaRow(UserAgendaActivity agenda, String title) {
		int[] row = {-1};
		assertTrue("no appointment " + title, waitFor(() -> {
			for (int i = 0; i < agenda.listAdapter.getCount(); i++) {
				android.database.Cursor c = (android.database.Cursor) agenda.listAdapter.getItem(i);
				if (title.equals(c.getString(c.getColumnIndex("title"))))
					return (row[0] = i) >= 0;
			}
			return false;
		}, 10000));
		return row[0];
	}

	/** Home → agenda → today's seeded appointment (C002) → "visit customer": the visit's intent. */
	protected Intent visitFromAgenda() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 12);
		UserAgendaActivity agenda = next(main, UserAgendaActivity.class);
		TextView today = agenda.calendar.getDayView(CalendarDay.from(new Date()));
		assertTrue("today's appointment is not marked", ((Spanned) today.getText()).getSpans(0, today.length(), Object.class).length > 0);
		java.util.Calendar other = java.util.Calendar.getInstance();
		other.add(java.util.Calendar.DAY_OF_MONTH, other.get(java.util.Calendar.DAY_OF_MONTH) > 14 ? -7 : 7);
		TextView free = agenda.calendar.getDayView(CalendarDay.from(other));
		assertEquals("a day without appointments is marked", 0, free.getText() instanceof Spanned ? ((Spanned) free.getText()).getSpans(0, free.length(), Object.class).length : 0);
		int row = agendaRow(agenda, "Visita de cobranza");
		agenda.listView.performItemClick(null, row, agenda.listAdapter.getItemId(row));
		UserAgendaRecordActivity record = next(agenda, UserAgendaRecordActivity.class);
		assertEquals("C002", record.customerCode);
		menu(record, 103);
		clickDialogButton(YES);
		Intent visit = shadowOf(record).getNextStartedActivity();
		assertEquals(CustomerVisitActivity.class.getName(), visit.getComponent().getClassName());
		return visit;
	}

	/** Runs the LocationService the app started last (as the platform would) and gives it a GPS fix. */
	protected static LocationService runLocationService(double lat, double lon, float accuracy) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent started = shadowOf(app).getNextStartedService();
		assertTrue("LocationService was not started", started != null && LocationService.class.getName().equals(started.getComponent().getClassName()));
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
		LocationService service = org.robolectric.Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(service.locationManager).simulateLocation(fix);
		settle(200);
		return service;
	}

	/**
	 * Tests that shadow Activity with ManagedDialogsShadow run in a sandbox of their own (an extra instrumented package
	 * sets it apart): in a sandbox shared with tests that made the same activity classes under Robolectric's own
	 * ShadowActivity, those classes keep that shadow and the dialog calls fail.
	 */
	public static final String OWN_SANDBOX = "com.velvonix.mobilesales2.thsandbox";

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}
