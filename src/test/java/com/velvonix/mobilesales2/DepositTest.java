/*
 * Cash deposit for user V01: the payments history (view_type 4) opens DepositActivity through menu
 * item 109, yesterday's one payment, balance_debit 3 for 20.0, is ticked and deposited under
 * number DEP-778, and after the confirmations it is linked locally to a deposit with a negative
 * id. The sync that follows gives the deposit its server id, which replaces the link on both
 * sides.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Yesterday's cash payment is ticked and registered as a bank deposit, which the sync sends. */
public class DepositTest extends AppTestBase {

	@Test
	public void tickedPaymentIsDepositedAndSent() {
		loginAndSync("V01", "1234");
		HistoryActivity payments = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 4)).setup().get();
		assertTrue(shadowOf(payments).clickMenuItem(109));
		DepositActivity deposit = next(payments, DepositActivity.class);
		// The list's cursor must exist before the period filter is changed.
		assertTrue(waitFor(() -> deposit.listAdapter.getCursor() != null, 15000));
		HistoryTest.pickFilter(deposit, "period", "yesterday");
		assertTrue("no payment to deposit", waitFor(() -> deposit.listAdapter.getCount() == 1, 15000));
		assertEquals(3, deposit.listAdapter.getItemId(0));
		// getView with no view to reuse builds a fresh row; ticking its checkbox is enough for
		// getSelectedTotal to count 20.0.
		View row = deposit.listAdapter.getView(0, null, deposit.listView);
		((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
		assertEquals(20.0, deposit.getSelectedTotal(), 0.001);
		click(deposit.depositButton);

		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.numberEdit)).setText("DEP-778");
		// The first positive button saves the form, the second confirms it.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		// The account CTA-001 is not typed by the test, so it comes from the form itself.
		assertEquals(1, count("select count(*) from balance_debit_deposits where number='DEP-778' and account_code='CTA-001' and amount=20"));
		assertEquals(1, count("select count(*) from balance_debit where _id=3 and deposit_id<0"));
		assertTrue(waitFor(() -> deposit.listAdapter.getCount() == 0, 15000));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SyncActivity sync = next(deposit, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		JsonObject sent = server.stored("balance_debit_deposits").get(0);
		assertEquals("DEP-778", sent.get("number").getAsString());
		int depositId = sent.get("id").getAsInt();
		for (JsonObject r : server.stored("balance_debit"))
			if (r.get("id").getAsInt() == 3)
				assertEquals(depositId, r.get("deposit_id").getAsInt());
		// After the sync the local payment points to the server's deposit id, not the negative
		// one.
		assertEquals(1, count("select count(*) from balance_debit where _id=3 and deposit_id=?", String.valueOf(depositId)));
	}
}
