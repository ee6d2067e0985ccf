package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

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
		shadowOf(service.locationManager).simulateLocation(fix);
		settle(200);
		return service;
	}

	/**
	 * Managed dialogs as the platform shows them: created (with their content) once, then prepared before every show.
	 * Robolectric's own showDialog prepares a dialog before its content exists, and only the first time.
	 * Use with @Config(shadows = ThTestBase.ManagedDialogs.class).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		Activity activity;
		private final HashMap<Integer, Dialog> dialogs = new HashMap<>();

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null)
					return false;
				dialog.create();
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}

		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		protected void dismissDialog(int id) {
			Dialog dialog = dialogs.get(id);
			if (dialog != null)
				dialog.dismiss();
		}

		@Implementation
		protected void removeDialog(int id) {
			Dialog dialog = dialogs.remove(id);
			if (dialog != null)
				dialog.dismiss();
		}
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}
