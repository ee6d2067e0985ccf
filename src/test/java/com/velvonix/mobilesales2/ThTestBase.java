package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the agenda, supervising, settings and background tests: the home screen's menu rows and dialogs. */
public abstract class ThTestBase extends AppTestBase {

	/** Clicks the home screen's menu row with the given action id. */
	protected static void openMenuEntry(MainActivity main, int id) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++) {
			if (main.menuAdapter.getItem(i).id == id) {
				main.menuList.performItemClick(null, i, id);
				settle(200);
				return;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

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

	/** Clicks an options menu item of an activity. */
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

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last. */
	protected static void clickDialogButton(int which) {
		click(latestAlert().getButton(which));
	}

	/** Clicks the position-th row of the list of the dialog shown last. */
	protected static void clickDialogItem(int position) {
		AlertDialog dialog = latestAlert();
		dialog.getListView().performItemClick(null, position, position);
		settle(200);
	}

	/** The shown button with the given text, searched in the activity's window. */
	protected static android.widget.Button button(Activity activity, String text) {
		android.widget.Button found = findButton(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, found != null);
		return found;
	}

	private static android.widget.Button findButton(android.view.View view, String text) {
		if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText()))
			return (android.widget.Button) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.Button found = findButton(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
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
