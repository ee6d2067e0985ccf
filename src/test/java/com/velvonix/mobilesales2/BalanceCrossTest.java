/*
 * Drives a credit-note cross for customer C004 from start to end: a cross-mode BalanceActivity
 * lists the credit, tapping it opens BalanceCrossActivity, a second BalanceActivity started by the
 * cross screen picks the invoice, and its result is handed back by hand. Submitting and
 * PaymentTest.confirm write the cross to the local tables; the home screen's menu then runs a
 * sync, after which the fake server's balance_debit rows must carry the same balances.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A credit note is crossed against an open invoice of the same customer; the sync sends the cross. */
public class BalanceCrossTest extends AppTestBase {

	@Test
	public void creditNoteIsCrossedAgainstAnInvoice() {
		MainActivity main = loginAndSync("V01", "1234");
		// The visit's row 27 opens the balance in cross mode: only the credit documents are listed.
		BalanceActivity credits = Robolectric.buildActivity(BalanceActivity.class,
				new Intent().putExtra("customer_code", "C004").putExtra("customer_name", "Minimarket Don Pepe").putExtra("cross", true)).setup().get();
		assertTrue(waitFor(() -> credits.listAdapter.getCount() == 1, 15000));
		credits.listView.performItemClick(null, 0, credits.listAdapter.getItemId(0));
		BalanceCrossActivity cross = next(credits, BalanceCrossActivity.class);
		// The cross screen starts with the credit as its one open row and submit disabled until an
		// invoice is added.
		assertEquals(1, cross.openRows.size());
		assertTrue(!cross.submitButton.isEnabled());

		click(cross.addInvoiceButton);
		Intent pick = shadowOf(cross).getNextStartedActivity();
		BalanceActivity bills = Robolectric.buildActivity(BalanceActivity.class, pick).setup().get();
		assertTrue(waitFor(() -> bills.listAdapter.getCount() == 1, 15000));
		bills.listView.performItemClick(null, 0, bills.listAdapter.getItemId(0));
		// The picker ends as soon as a row is tapped; its result reaches the cross screen only
		// through receiveResult.
		assertTrue(bills.isFinishing());
		shadowOf(cross).receiveResult(pick, shadowOf(bills).getResultCode(), shadowOf(bills).getResultIntent());
		// Adding the invoice fills the amount with 10.00.
		assertEquals("10.00", cross.amountEdit.getText().toString());

		click(cross.submitButton);
		PaymentTest.confirm();
		assertNotNull(cross.paymentCode);
		// The cross is stored as a type 9 document under the new payment code, with 30 left on one
		// document, 0 on the other, and two payment links.
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=9", cross.paymentCode));
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000090' and balance=30"));
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000005' and balance=0"));
		assertEquals(2, count("select count(*) from balance_debit_payments where payment_code=?", cross.paymentCode));
		cross.onBackPressed();
		assertTrue(cross.isFinishing());

		// PaymentTest.position finds the menu row to tap on the home screen.
		main.menuList.performItemClick(null, PaymentTest.position(main, 7), 0);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		for (JsonObject r : server.stored("balance_debit")) {
			if (r.get("id").getAsInt() == 2)
				assertEquals(30.0, r.get("balance").getAsDouble(), 0.001);
			if (r.get("id").getAsInt() == 4)
				assertEquals(0.0, r.get("balance").getAsDouble(), 0.001);
		}
		// Exactly one server row carries the cross's code, so it was sent once.
		assertEquals(1, server.stored("balance_debit").stream().filter(r -> cross.paymentCode.equals(r.get("code").getAsString())).count());
	}
}
