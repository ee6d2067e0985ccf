package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** Helpers of the forms and merchandising tests: a visit opened as the route opens it, its rows, menus and dialogs (run as on Android: ManagedDialogsShadow). */
@Config(shadows = ManagedDialogsShadow.class)
public abstract class TgTestBase extends AppTestBase {

	/** Logs V01 in, syncs and opens the visit of the customer's address with the extras the route passes. */
	protected CustomerVisitActivity openVisit(String customer, String address) {
		loginAndSync("V01", "1234");
		Intent intent = new Intent().putExtra("route_detail_code", "R01-5").putExtra("route_code", "R01")
				.putExtra("customer_code", customer).putExtra("customer_address_code", address)
				.putExtra("route_customer_address_code", address).putExtra("week", 1).putExtra("day", 2)
				.putExtra("has_barcode", false).putExtra("is_sequence_break", false).putExtra("lat", 0.0).putExtra("lon", 0.0);
		return Robolectric.buildActivity(CustomerVisitActivity.class, intent).setup().get();
	}

	/** Runs the single sync the activity starts next until it finishes, and hands its result back. */
	protected static SyncActivity runSync(Activity from) {
		SyncActivity sync = next(from, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		returnResult(sync, from);
		return sync;
	}
}
