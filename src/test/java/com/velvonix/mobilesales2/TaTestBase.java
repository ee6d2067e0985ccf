package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the home, push and messages tests: the home screen's rows, its options menu and dialogs. */
public abstract class TaTestBase extends AppTestBase {

	/** Builds the activity's options menu as the platform does and selects the item with the given id. */
	protected static void option(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull("no option " + id, menu.findItem(id));
		activity.onOptionsItemSelected(menu.findItem(id));
		settle(200);
	}

	/**
	 * The dialog shown last, prepared once more: the platform creates a dialog's views before onPrepareDialog, while
	 * Robolectric's showDialog prepares it first, so the list adapter set there is replaced by the builder's empty one.
	 */
	protected static AlertDialog prepared(MainActivity activity, int id) {
		AlertDialog dialog = latestAlert();
		activity.onPrepareDialog(id, dialog);
		return dialog;
	}

	/** Forgets the activities started so far (Robolectric keeps one list for all activities, so a screen's own starts show up there too). */
	protected static void drainStarted(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
	}

	private static int delivered;

	/**
	 * Delivers an intent as Google Play services does: to the messaging receiver, then the service it starts. The
	 * receiver is called directly, since the manifest declares it without the c2dm RECEIVE filter a broadcast needs.
	 */
	protected static void deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		new FirebaseInstanceIdReceiver().onReceive(app, intent);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		Robolectric.buildService(MyFirebaseMessagingService.class, start).create().startCommand(0, ++delivered);
	}

	protected static void push(String event, String data) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", event).putExtra("data", data)
				.putExtra("google.message_id", "0:" + System.nanoTime()));
	}

	/** Logs in and runs the first sync that the home screen starts, handing the sync's result back to it. */
	protected MainActivity loginSynced(String user, String password) {
		MainActivity main = login(user, password);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		shadowOf(main).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		settle(200);
		return main;
	}
}
