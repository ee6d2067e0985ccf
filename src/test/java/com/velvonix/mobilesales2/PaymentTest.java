package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;

import app.invoice.OptionItem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38: the customer's balance, a payment registered against an invoice, then sent by the sync. */
public class PaymentTest extends AppTestBase {

	/** The balance screen as the visit's row 17 opens it. */
	protected BalanceActivity openBalance(String customer) {
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class,
				new Intent().putExtra("customer_code", customer).putExtra("customer_name", customer)).setup().get();
		assertTrue("balance never loaded", waitFor(() -> balance.listAdapter.getCount() > 0, 15000));
		return balance;
	}

	/** Ticks the first row of the balance and opens a new payment for it. */
	protected PaymentEditActivity payFirstRow(BalanceActivity balance) {
		View row = balance.listAdapter.getView(0, null, balance.listView);
		((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
		click(balance.payButton);
		return next(balance, PaymentEditActivity.class);
	}

	protected static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
	}

	@Test
	public void cashPaymentSettlesTheInvoiceAndTheSyncSendsIt() {
		MainActivity main = loginAndSync("V01", "1234");
		BalanceActivity balance = openBalance("C002");
		PaymentEditActivity pay = payFirstRow(balance);
		assertEquals("57.50", pay.paymentEdit.getText().toString());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=1 and amount=-57.5 and balance=0", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit_payments where payment_code=? and invoice_code='001-101-000000100' and amount=57.5", pay.transactionCode));
		assertEquals(0, count("select count(*) from balance_debit where code='001-101-000000100' and balance>0"));
		pay.onBackPressed();
		assertTrue(pay.isFinishing());

		main.menuList.performItemClick(null, position(main, 7), 0);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		JsonObject sent = null;
		for (JsonObject r : server.stored("balance_debit"))
			if (r.has("code") && pay.transactionCode.equals(r.get("code").getAsString()))
				sent = r;
		assertNotNull("payment never reached the server", sent);
		assertEquals(-57.5, sent.get("amount").getAsDouble(), 0.001);
		for (JsonObject r : server.stored("balance_debit"))
			if ("001-101-000000100".equals(r.get("code").getAsString()))
				assertEquals(0.0, r.get("balance").getAsDouble(), 0.001);
	}

	/** J41: a Deuna QR payment: the request, the customer paying, the status check, then the payment saved with the transaction. */
	@Test
	public void deunaQrPaymentIsSavedWithTheTransaction() throws Exception {
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 201);
		click(pay.submitButton);
		confirm();
		Intent started = nextIntent(pay);
		assertEquals(DeunaPaymentRequestActivity.class.getName(), started.getComponent().getClassName());
		DeunaPaymentRequestActivity qr = Robolectric.buildActivity(DeunaPaymentRequestActivity.class, started).setup().get();
		JsonObject asked = server.stored("deuna_transactions").get(0);
		assertEquals(57.5, asked.get("amount").getAsDouble(), 0.001);
		assertEquals(qr.transactionId, asked.get("transaction_id").getAsString());

		click(qr.findViewById(R.id.statusBtn));
		settle(1000);
		assertTrue("finished before the customer paid", !qr.isFinishing());
		// The customer pays through the link the server gave.
		new java.net.URL(started.getStringExtra("deeplink")).openStream().close();
		click(qr.findViewById(R.id.statusBtn));
		assertTrue(waitFor(qr::isFinishing, 15000));
		shadowOf(pay).receiveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
		settle(300);
		assertNotNull(pay.transactionCode);
		int id = pay.newPaymentId;
		assertEquals(1, count("select count(*) from balance_debit where _id=? and amount=-57.5 and balance=0", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where table_name='balance_debit' and record_ref=? and code='provider' and value='Deuna'", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionId' and value=?", String.valueOf(id), qr.transactionId));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionRef' and value=?", String.valueOf(id), server.stored("deuna_transactions").get(0).get("transaction_reference").getAsString()));
	}

	/** The cheque's number is checked online: a cheque the server already has is refused, a new one is saved with its fields. */
	@Test
	public void chequeAlreadyRegisteredIsRefused() {
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 2);
		EditText number = (EditText) pay.findField("number").view;
		Spinner bank = (Spinner) pay.findField("bank_code").view;
		bank.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter) bank.getAdapter(), "PIC"));
		number.setText("12345");
		click(pay.submitButton);
		assertTrue(waitFor(() -> dialogMessage().contains("Already registered as PAG-5"), 15000));
		assertEquals(null, pay.transactionCode);
		assertEquals(0, count("select count(*) from balance_debit where type=2 and number='12345'"));

		number.setText("12346");
		click(pay.submitButton);
		assertTrue(waitFor(() -> dialogMessage().equals(pay.getString(R.string.confirm_document_confirm)), 15000));
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=2 and number='12346' and bank_code='PIC' and amount=-57.5", pay.transactionCode));
	}

	static String dialogMessage() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
	}

	static void selectType(PaymentEditActivity pay, int type) {
		for (int i = 0; i < pay.typeSpinner.getAdapter().getCount(); i++)
			if (((app.invoice.IdItem) pay.typeSpinner.getAdapter().getItem(i)).id == type) {
				pay.typeSpinner.setSelection(i);
				settle(200);
				assertEquals(type, pay.paymentType);
				return;
			}
		throw new AssertionError("no payment type " + type);
	}

	static Intent nextIntent(android.app.Activity from) {
		Intent[] started = new Intent[1];
		assertTrue("nothing started", waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000));
		return started[0];
	}

	static int position(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++)
			if (main.menuAdapter.getItem(i).id == entryId)
				return i;
		throw new AssertionError("no menu entry " + entryId);
	}
}
