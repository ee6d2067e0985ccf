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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.invoice.OptionItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J38: the customer's balance, a payment registered against its invoices, then sent by the sync; J41: the same payment
 * through a Deuna QR code. (J39 DataMovil and J40 micropagos stop at com.quarenia.api.SecureApi's native library.)
 */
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
		// Leaving the QR screen before the customer pays cancels: nothing is saved.
		click(pay.submitButton);
		confirm();
		Intent first = nextStarted(pay);
		DeunaPaymentRequestActivity left = Robolectric.buildActivity(DeunaPaymentRequestActivity.class, first).setup().get();
		left.onBackPressed();
		confirm();
		assertTrue(left.isFinishing());
		shadowOf(pay).receiveResult(first, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		assertEquals(pay.getString(R.string.operation_canceled), dialogMessage());
		assertEquals(null, pay.transactionCode);
		assertEquals(0, count("select count(*) from balance_debit where type=201"));

		click(pay.submitButton);
		confirm();
		Intent started = nextStarted(pay);
		assertEquals(DeunaPaymentRequestActivity.class.getName(), started.getComponent().getClassName());
		DeunaPaymentRequestActivity qr = Robolectric.buildActivity(DeunaPaymentRequestActivity.class, started).setup().get();
		JsonObject asked = server.stored("deuna_transactions").get(1);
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
		assertEquals(1, count("select count(*) from balance_debit where _id=? and type=201 and amount=-57.5 and balance=0", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where table_name='balance_debit' and record_ref=? and code='provider' and value='Deuna'", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionId' and value=?", String.valueOf(id), qr.transactionId));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionRef' and value=?", String.valueOf(id), server.stored("deuna_transactions").get(1).get("transaction_reference").getAsString()));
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

	/** A withholding (type 3): the customer's retentions on subtotal and taxes are stored and taken off the invoice's balance, and sent. */
	@Test
	public void retentionsAreTakenOffTheInvoiceAndSent() {
		MainActivity main = loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 3);
		pay.retention1Spinner.setSelection(1); // 1% on the subtotal of 50
		pay.retention2Spinner.setSelection(1); // 30% on the taxes of 7.50
		settle(200);
		assertEquals("2.75", pay.paymentEdit.getText().toString());
		assertTrue(pay.submitButton.isEnabled());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=3 and amount=-2.75 and balance=0", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit_retentions where payment_code=? and retention_code='RREN1' and amount=0.5", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit_retentions where payment_code=? and retention_code='RIVA30' and amount=2.25", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000100' and balance=54.75"));
		pay.onBackPressed();

		main.menuList.performItemClick(null, position(main, 7), 0);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		assertEquals(2, server.stored("balance_debit_retentions").size());
		for (JsonObject r : server.stored("balance_debit"))
			if ("001-101-000000100".equals(r.get("code").getAsString()))
				assertEquals(54.75, r.get("balance").getAsDouble(), 0.001);
	}

	/** With PayOldInvoicesFirst, a payment may not leave an older open invoice behind, neither when picked nor when saved. */
	@Test
	public void olderInvoicesMustBePaidFirst() {
		server.store.find("staff", "code", "V01").getAsJsonArray("rights").add("PayOldInvoicesFirst");
		JsonObject newer = new com.google.gson.Gson().fromJson("{\"id\": 10, \"code\": \"001-101-000000120\", \"quota\": 1, \"doc\": \"FAC\", \"type\": 0,"
				+ " \"subtotal\": 40.0, \"subtotal_taxable\": 40.0, \"taxes\": 6.0, \"amount\": 46.0, \"balance\": 46.0, \"currency_code\": \"USD\","
				+ " \"customer_code\": \"C002\", \"user_code\": \"V01\", \"sales_department_code\": \"F1\"}", JsonObject.class);
		long now = System.currentTimeMillis() / 1000;
		newer.addProperty("create_date", now - 86400);
		newer.addProperty("expire_date", now + 40 * 86400);
		server.store.insert("balance_debit", newer);
		loginAndSync("V01", "1234");
		BalanceActivity balance = openBalance("C002");
		assertTrue(waitFor(() -> balance.listAdapter.getCount() == 2, 15000));
		// Only the newer invoice: refused.
		((CheckBox) balance.listAdapter.getView(1, null, balance.listView).findViewById(R.id.checkBox)).setChecked(true);
		click(balance.payButton);
		assertEquals(balance.getString(R.string.older_invoices_pay_error), dialogMessage());
		assertEquals(null, shadowOf(balance).getNextStartedActivity());

		((CheckBox) balance.listAdapter.getView(0, null, balance.listView).findViewById(R.id.checkBox)).setChecked(true);
		click(balance.payButton);
		PaymentEditActivity pay = next(balance, PaymentEditActivity.class);
		assertEquals("103.50", pay.paymentEdit.getText().toString());
		EditText older = pay.invoiceRows.get(1).row.findViewById(R.id.valueEdit);
		EditText newest = pay.invoiceRows.get(10).row.findViewById(R.id.valueEdit);
		// The older invoice paid in part and the newer one in full: refused on save.
		older.setText("10.00");
		newest.setText("46.00");
		assertEquals("56.00", pay.paymentEdit.getText().toString());
		click(pay.submitButton);
		assertEquals(pay.getString(R.string.older_invoices_pay_error), dialogMessage());
		assertEquals(null, pay.transactionCode);

		// A total spread over the rows pays the older invoice first.
		pay.paymentEdit.setText("60.00");
		assertEquals("57.50", older.getText().toString());
		assertEquals("2.50", newest.getText().toString());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000100' and balance=0"));
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000120' and balance=43.5"));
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

	static int position(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++)
			if (main.menuAdapter.getItem(i).id == entryId)
				return i;
		throw new AssertionError("no menu entry " + entryId);
	}
}
