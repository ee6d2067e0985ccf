package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the forms and merchandising tests: a visit opened as the route opens it, its rows, menus and dialogs (run as on Android: ManagedDialogsShadow). */
@Config(shadows = ManagedDialogsShadow.class)
public abstract class TgTestBase extends AppTestBase {

	/** FileProvider caches each authority's roots in a static map; each test has its own cache directory. */
	@org.junit.Before
	public void forgetFileProviderRoots() throws Exception {
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		synchronized (cache.get(null)) {
			((java.util.Map<?, ?>) cache.get(null)).clear();
		}
	}

	/** Logs V01 in, syncs and opens the visit of the customer's address with the extras the route passes. */
	protected CustomerVisitActivity openVisit(String customer, String address) {
		loginAndSync("V01", "1234");
		Intent intent = new Intent().putExtra("route_detail_code", "R01-5").putExtra("route_code", "R01")
				.putExtra("customer_code", customer).putExtra("customer_address_code", address)
				.putExtra("route_customer_address_code", address).putExtra("week", 1).putExtra("day", 2)
				.putExtra("has_barcode", false).putExtra("is_sequence_break", false).putExtra("lat", 0.0).putExtra("lon", 0.0);
		return Robolectric.buildActivity(CustomerVisitActivity.class, intent).setup().get();
	}

	/** As next(), but hands back the controller, for screens that must be paused and resumed around a child. */
	protected static <T extends Activity> org.robolectric.android.controller.ActivityController<T> nextController(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		assertTrue("no activity started from " + from.getClass().getSimpleName(),
				waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000));
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup();
	}

	/** Clicks the visit's row of the given type. */
	protected static void clickVisitRow(CustomerVisitActivity visit, int type) {
		for (int i = 0; i < visit.adapter.getCount(); i++) {
			if (visit.adapter.getItem(i).type == type) {
				visit.listView.performItemClick(null, i, type);
				settle(200);
				return;
			}
		}
		throw new AssertionError("no visit row of type " + type);
	}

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

	protected static void clickDialogButton(int which) {
		click(latestAlert().getButton(which));
	}

	protected static void clickDialogItem(int position) {
		AlertDialog dialog = latestAlert();
		dialog.getListView().performItemClick(null, position, position);
		settle(200);
	}

	/** Hands the finished child's result back to the activity that started it. */
	protected static void returnResult(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", waitFor(child::isFinishing, 15000));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle(100);
	}

	/** Runs the single sync the activity starts next until it finishes, and hands its result back. */
	protected static SyncActivity runSync(Activity from) {
		SyncActivity sync = next(from, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		returnResult(sync, from);
		return sync;
	}

	/** The first button under the view whose text is the given one. */
	protected static android.widget.Button button(android.view.View root, String text) {
		if (root instanceof android.widget.Button && text.equals(((android.widget.Button) root).getText().toString()))
			return (android.widget.Button) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.Button b = button(group.getChildAt(i), text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
