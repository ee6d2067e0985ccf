/*
 * Tests the customer's balance screen and payments against its invoices. The seeded invoice
 * 001-101-000000100 owes 57.50, with a subtotal of 50 and taxes of 7.50. `openBalance` and
 * `payFirstRow` reach a new payment screen, `selectType` picks the payment kind, and `confirm`
 * accepts the save dialog. The tests then read the local tables `balance_debit`,
 * `balance_debit_payments`, `balance_debit_retentions` and `params`, or the fake server's stored
 * rows after a sync. External apps and the QR screen are played by handing a built reply back
 * through `receiveResult`. A refused or cancelled reply must leave `transactionCode` null and save
 * nothing.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quarenia.api.SmrApiClient;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.invoice.OptionItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer's balance, a payment registered against its invoices, then sent by the sync; the same payment
 * through a Deuna QR code; through the DataMovil card terminal and the micropagos app, which the tests play.
 */
public class PaymentTest extends AppTestBase {


	/** The balance screen as the visit's row 17 opens it. */
	protected BalanceActivity openBalance(String customer) {
		// The customer code is passed as both code and name, and the screen must list at least one
		// row within 15 seconds.
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class,
				new Intent().putExtra("customer_code", customer).putExtra("customer_name", customer)).setup().get();
		assertTrue("balance never loaded", waitFor(() -> balance.listAdapter.getCount() > 0, 15000));
		return balance;
	}

	/** Ticks the first row of the balance and opens a new payment for it. */
	protected PaymentEditActivity payFirstRow(BalanceActivity balance) {
		// A view for position 0 is built and its box ticked; the pay button is expected to act on
		// that ticked row.
		View row = balance.listAdapter.getView(0, null, balance.listView);
		((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
		click(balance.payButton);
		return next(balance, PaymentEditActivity.class);
	}

	protected static void confirm() {
		// Fails when no dialog has shown; otherwise the positive button is pressed and the screen
		// gets 300 ms to act on it.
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
		// The amount starts at the ticked invoice's whole balance, 57.50.
		assertEquals("57.50", pay.paymentEdit.getText().toString());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		// The payment is its own balance_debit row, of type 1 with a negative amount and a zero
		// balance, found by the code the screen kept.
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=1 and amount=-57.5 and balance=0", pay.transactionCode));
		// Each invoice the payment covers gets a link row holding the payment's code, the
		// invoice's code and the amount applied.
		assertEquals(1, count("select count(*) from balance_debit_payments where payment_code=? and invoice_code='001-101-000000100' and amount=57.5", pay.transactionCode));
		assertEquals(0, count("select count(*) from balance_debit where code='001-101-000000100' and balance>0"));
		pay.onBackPressed();
		assertTrue(pay.isFinishing());

		// `position` turns menu entry 7 into its adapter position before the click.
		main.menuList.performItemClick(null, position(main, 7), 0);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		// The loop keeps the last server row whose code matches, and stays null if none does.
		JsonObject sent = null;
		for (JsonObject r : server.stored("balance_debit"))
			if (r.has("code") && pay.transactionCode.equals(r.get("code").getAsString()))
				sent = r;
		assertNotNull("payment never reached the server", sent);
		assertEquals(-57.5, sent.get("amount").getAsDouble(), 0.001);
		// The paid invoice is also sent, with its balance brought down to 0.
		for (JsonObject r : server.stored("balance_debit"))
			if ("001-101-000000100".equals(r.get("code").getAsString()))
				assertEquals(0.0, r.get("balance").getAsDouble(), 0.001);
	}

	/** A payment not yet sent is ticked on its invoice's screen and removed, so the invoice owes its amount again; an invoice that is gone shows no payments. */
	@Test
	public void aPaymentNotYetSentIsRemovedFromItsInvoice() {
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		click(pay.submitButton);
		confirm();
		String code = pay.transactionCode;
		// Row _id 1 is the paid invoice, as the balance check below shows; removal stays disabled
		// until a payment is ticked.
		BalanceDebitInfoActivity info = Robolectric.buildActivity(BalanceDebitInfoActivity.class, new Intent().putExtra("id", 1)).setup().get();
		assertTrue(!info.removePaymentsButton.isEnabled());
		((CheckBox) info.detailsLayout.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
		assertTrue(info.removePaymentsButton.isEnabled());
		click(info.removePaymentsButton);
		confirm();
		assertEquals(0, count("select count(*) from balance_debit_payments where payment_code=?", code));
		assertEquals(0, count("select count(*) from balance_debit where code=?", code));
		// Removing the payment deletes both its row and its link row, and the invoice owes 57.50
		// again.
		assertEquals(1, count("select count(*) from balance_debit where _id=1 and abs(balance-57.5)<0.001"));

		// Id 999 matches no row, so the first child of the details is the "no payments" text.
		BalanceDebitInfoActivity gone = Robolectric.buildActivity(BalanceDebitInfoActivity.class, new Intent().putExtra("id", 999)).setup().get();
		assertEquals(gone.getString(R.string.no_payments), ((android.widget.TextView) gone.detailsLayout.getChildAt(0)).getText().toString());
	}

	/** A Deuna QR payment: the request, the customer paying, the status check, then the payment saved with the transaction. */
	@Test
	public void deunaQrPaymentIsSavedWithTheTransaction() throws Exception {
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 201);
		// Leaving the QR screen before the customer pays cancels: nothing is saved.
		click(pay.submitButton);
		confirm();
		// The intent the payment screen started is kept, because `receiveResult` has to be given
		// the same intent back.
		Intent first = nextStarted(pay);
		DeunaPaymentRequestActivity left = Robolectric.buildActivity(DeunaPaymentRequestActivity.class, first).setup().get();
		left.onBackPressed();
		confirm();
		assertTrue(left.isFinishing());
		// The QR screen's result code and intent are handed back to the payment screen, as Android
		// would do when the screen closes.
		shadowOf(pay).receiveResult(first, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		assertEquals(pay.getString(R.string.operation_canceled), dialogMessage());
		assertEquals(null, pay.transactionCode);
		assertEquals(0, count("select count(*) from balance_debit where type=201"));

		click(pay.submitButton);
		confirm();
		Intent started = nextStarted(pay);
		assertEquals(DeunaPaymentRequestActivity.class.getName(), started.getComponent().getClassName());
		DeunaPaymentRequestActivity qr = Robolectric.buildActivity(DeunaPaymentRequestActivity.class, started).setup().get();
		// Index 1 is read because this is the second QR screen opened in this test.
		JsonObject asked = server.stored("deuna_transactions").get(1);
		assertEquals(57.5, asked.get("amount").getAsDouble(), 0.001);
		assertEquals(qr.transactionId, asked.get("transaction_id").getAsString());

		click(qr.findViewById(R.id.statusBtn));
		settle(1000);
		// A status check before the customer pays leaves the screen open.
		assertTrue("finished before the customer paid", !qr.isFinishing());
		// The customer pays through the link the server gave.
		new java.net.URL(started.getStringExtra("deeplink")).openStream().close();
		// A success notice that lacks the transaction's fields does not end the screen, and the status check still can.
		qr.sendBroadcast(new Intent("com.velvonix.mobilesales2.CUSTOM_MESSAGE_EVENT").putExtra("action", "deuna.paymentSuccessful")
				.putExtra("data", new JSONObject().put("transaction_id", qr.transactionId).toString()));
		settle(300);
		assertTrue("finished on an incomplete notice", !qr.isFinishing());
		click(qr.findViewById(R.id.statusBtn));
		// After the link has been opened, a status check closes the screen within 15 seconds.
		assertTrue(waitFor(qr::isFinishing, 15000));
		shadowOf(pay).receiveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
		settle(300);
		assertNotNull(pay.transactionCode);
		int id = pay.newPaymentId;
		// The Deuna payment is saved as type 201. Its provider, transaction id and the server's
		// transaction reference go to params, keyed by the payment's _id in record_ref.
		assertEquals(1, count("select count(*) from balance_debit where _id=? and type=201 and amount=-57.5 and balance=0", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where table_name='balance_debit' and record_ref=? and code='provider' and value='Deuna'", String.valueOf(id)));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionId' and value=?", String.valueOf(id), qr.transactionId));
		assertEquals(1, count("select count(*) from params where record_ref=? and code='transactionRef' and value=?", String.valueOf(id), server.stored("deuna_transactions").get(1).get("transaction_reference").getAsString()));
	}

	/** A card payment through DataMovil: the intent carries the server's key and the encrypted amounts; the terminal's reply is saved as the payment's transaction. */
	@Test
	public void cardPaymentThroughDataMovilIsSavedWithTheTransaction() throws Exception {
		// The config row marks the terminal app as installed; it is added before the login sync
		// that loads it.
		serverAdd("config", "{code:'datamovil.installed',value_i:1}");
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 1002);
		installDataMovil(pay);
		click(pay.submitButton);
		confirm();
		Intent sent = nextStarted(pay);
		assertEquals(MPOS + "action.TRANSACTION_PAYMENT", sent.getAction());
		assertEquals("demo-datafast-key", sent.getBundleExtra(MPOS + "EXTRA_MPOS_CONFIGURATION").getString("apiKey"));
		// The sale request travels encrypted and is read back with the same client's
		// `decryptData`.
		JSONObject sale = new JSONObject(SmrApiClient.decryptData(sent.getStringExtra(MPOS + "EXTRA_REQUEST_SALE")));
		assertEquals("57.50", sale.getString("amount"));
		assertEquals("0.00", sale.getString("amountNotPayVAT"));

		// a denied card saves nothing; the approved one is saved
		JSONObject reply = new JSONObject().put("status", 3).put("type", 1).put("authorization", "A7731").put("lot", "000012")
				.put("referenceNumber", "R-88").put("totalAmount", "57.50").put("deferred", "{\"months\": 3, \"monthsGrace\": 1}");
		// Status 3 is refused with the denied message and nothing is saved; the same reply with
		// status 1 is then accepted.
		shadowOf(pay).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(MPOS + "EXTRA_RESULT_DATA", SmrApiClient.encryptData(reply.toString())));
		assertEquals("DataMovil: " + pay.getString(R.string.payment_denied), dialogMessage());
		assertEquals(null, pay.transactionCode);
		reply.put("status", 1);
		shadowOf(pay).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(MPOS + "EXTRA_RESULT_DATA", SmrApiClient.encryptData(reply.toString())));
		settle(300);
		assertNotNull(pay.transactionCode);
		String id = String.valueOf(pay.newPaymentId);
		// The row is saved with type 7, although the type picked on the screen was 1002.
		assertEquals(1, count("select count(*) from balance_debit where _id=? and type=7 and amount=-57.5", id));
		// Each expected param is checked on its own, with its code as the failure message, so a
		// failure names the param that is missing.
		for (String[] p : new String[][] {{"provider", "DataMovil"}, {"auth", "A7731"}, {"lot", "000012"}, {"reference", "R-88"},
				{"transactionType", "C"}, {"creditType", "D"}, {"months", "3"}, {"monthsGrace", "1"}})
			assertEquals(p[0], 1, count("select count(*) from params where table_name='balance_debit' and record_ref=? and code=? and value=?", id, p[0], p[1]));
	}

	/** A micropagos charge: the intent carries the encrypted key and the invoices; the app's reply is saved with its codes. Then registration and report. */
	@Test
	public void micropagosChargeIsSavedWithItsCodes() throws Exception {
		// The config row marks the micropagos app as installed; it is added before the login sync
		// that loads it.
		serverAdd("config", "{code:'micropagos.installed',value_i:1}");
		MainActivity main = loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 1003);
		click(pay.submitButton);
		confirm();
		Intent sent = nextStarted(pay);
		assertEquals("com.quarenia.micropagos.action.CHARGE", sent.getAction());
		Uri uri = sent.getData();
		// The key parameter carries four characters ahead of the encrypted key; `substring(4)`
		// drops them before decrypting.
		assertEquals("demo-micropagos-key", SmrApiClient.decryptData(uri.getQueryParameter("key").substring(4)));
		assertEquals("DEMO", uri.getQueryParameter("dis"));
		assertEquals("V01", uri.getQueryParameter("col"));
		assertEquals("QA", uri.getQueryParameter("env"));
		JSONObject charge = new JSONObject(SmrApiClient.decryptData(sent.getStringExtra(SmrApiClient.EXTRA_CHARGE_DATA)));
		assertEquals(57.5, charge.getDouble("total"), 0.001);
		// The customer's name, "Supermercado El Ahorro" (22 characters), arrives cut to its first
		// 20 characters.
		assertEquals("Supermercado El Ahor", charge.getString("shopKeeper"));
		// The invoice number is sent without its dashes: 001-101-000000100 becomes
		// 001101000000100.
		assertEquals("001101000000100", charge.getJSONArray("invoice").getJSONObject(0).getString("number"));

		// refused: the app's code and message are shown
		shadowOf(pay).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("ResponseCode", "AP-004").putExtra("ResponseMessage", "Saldo insuficiente"));
		// A reply with ResponseCode and ResponseMessage is a refusal, shown as "Microcobros: code
		// - message".
		assertEquals("Microcobros: AP-004 - Saldo insuficiente", dialogMessage());
		assertEquals(null, pay.transactionCode);
		// A reply with ResponseData is the success case; its chargeCode, transactionId and
		// chargeMethod are saved as params.
		shadowOf(pay).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("ResponseData", "{chargeCode: 'CH-9', transactionId: 'T-31', chargeMethod: 'EFE'}"));
		settle(300);
		assertNotNull(pay.transactionCode);
		String id = String.valueOf(pay.newPaymentId);
		for (String[] p : new String[][] {{"provider", "Micropagos"}, {"transactionId", "T-31"}, {"chargeCode", "CH-9"}, {"chargeMethod", "EFE"}})
			assertEquals(p[0], 1, count("select count(*) from params where table_name='balance_debit' and record_ref=? and code=? and value=?", id, p[0], p[1]));

		// the collector's registration from the settings, and the report from the home screen's history
		pay.finish();
		menu(main, 103);
		AppPreferenceActivity settings = next(main, AppPreferenceActivity.class);
		android.preference.Preference register = settings.findPreference("micropagos.register");
		register.getOnPreferenceClickListener().onPreferenceClick(register);
		Intent registration = nextStarted(settings);
		assertEquals("com.quarenia.micropagos.action.REGISTRATION", registration.getAction());
		assertEquals("demo-micropagos-key", SmrApiClient.decryptData(registration.getData().getQueryParameter("key").substring(4)));
		shadowOf(settings).receiveResult(registration, Activity.RESULT_OK, new Intent().putExtra("ResponseCode", "AP-001").putExtra("ResponseMessage", "Registrado"));
		// The registration result is shown as "code :message".
		assertEquals("AP-001 :Registrado", dialogMessage());
		settings.finish();
		// `onPrepareDialog` is called by hand so the history options are filled before the last
		// one, the report, is clicked.
		main.showDialog(102);
		main.onPrepareDialog(102, latestAlert());
		shadowOf(latestAlert()).clickOnItem(main.historyOptions.size() - 1);
		Intent report = nextStarted(main);
		assertEquals("com.quarenia.micropagos.action.REPORT", report.getAction());
		assertEquals("V01", report.getData().getQueryParameter("col"));
	}

	/** The cheque's number is checked online: a cheque the server already has is refused, a new one is saved with its fields. */
	@Test
	public void chequeAlreadyRegisteredIsRefused() {
		loginAndSync("V01", "1234");
		PaymentEditActivity pay = payFirstRow(openBalance("C002"));
		selectType(pay, 2);
		EditText number = (EditText) pay.findField("number").view;
		Spinner bank = (Spinner) pay.findField("bank_code").view;
		// The bank is chosen by code through its position in the spinner's adapter.
		bank.setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter) bank.getAdapter(), "PIC"));
		number.setText("12345");
		click(pay.submitButton);
		// The server already has cheque 12345 as PAG-5, so saving is refused before any
		// confirmation dialog.
		assertTrue(waitFor(() -> dialogMessage().contains("Already registered as PAG-5"), 15000));
		assertEquals(null, pay.transactionCode);
		assertEquals(0, count("select count(*) from balance_debit where type=2 and number='12345'"));

		number.setText("12346");
		click(pay.submitButton);
		// A number the server lacks goes on to the confirmation dialog.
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
		// 1% of 50 is 0.50 and 30% of 7.50 is 2.25, so the payment is 2.75.
		assertEquals("2.75", pay.paymentEdit.getText().toString());
		assertTrue(pay.submitButton.isEnabled());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code=? and type=3 and amount=-2.75 and balance=0", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit_retentions where payment_code=? and retention_code='RREN1' and amount=0.5", pay.transactionCode));
		assertEquals(1, count("select count(*) from balance_debit_retentions where payment_code=? and retention_code='RIVA30' and amount=2.25", pay.transactionCode));
		// The invoice's balance falls by the retentions: 57.50 - 2.75 = 54.75.
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000100' and balance=54.75"));
		pay.onBackPressed();

		main.menuList.performItemClick(null, position(main, 7), 0);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		// Both retention rows reach the server.
		assertEquals(2, server.stored("balance_debit_retentions").size());
		for (JsonObject r : server.stored("balance_debit"))
			if ("001-101-000000100".equals(r.get("code").getAsString()))
				assertEquals(54.75, r.get("balance").getAsDouble(), 0.001);
	}

	/** With PayOldInvoicesFirst, a payment may not leave an older open invoice behind, neither when picked nor when saved. */
	@Test
	public void olderInvoicesMustBePaidFirst() {
		// The PayOldInvoicesFirst right is added to V01's staff row before the login sync.
		server.store.find("staff", "code", "V01").getAsJsonArray("rights").add("PayOldInvoicesFirst");
		long now = System.currentTimeMillis() / 1000;
		// A second invoice, id 10, owing 46.00, created a day ago and due in 40 days, so it is
		// newer than the seeded one.
		serverAdd("balance_debit", "{id:10,code:'001-101-000000120',quota:1,doc:'FAC',type:0,subtotal:40.0,subtotal_taxable:40.0,taxes:6.0,amount:46.0,balance:46.0,"
				+ "currency_code:'USD',customer_code:'C002',user_code:'V01',sales_department_code:'F1',create_date:" + (now - 86400) + ",expire_date:" + (now + 40 * 86400) + "}");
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
		// Both invoices are ticked: 57.50 + 46.00 = 103.50.
		assertEquals("103.50", pay.paymentEdit.getText().toString());
		// `invoiceRows` is looked up by invoice id: 1 is the older invoice and 10 the newer one.
		EditText older = pay.invoiceRows.get(1).row.findViewById(R.id.valueEdit);
		EditText newest = pay.invoiceRows.get(10).row.findViewById(R.id.valueEdit);
		// The older invoice paid in part and the newer one in full: refused on save.
		older.setText("10.00");
		newest.setText("46.00");
		// The total follows the rows: 10.00 + 46.00 = 56.00.
		assertEquals("56.00", pay.paymentEdit.getText().toString());
		click(pay.submitButton);
		assertEquals(pay.getString(R.string.older_invoices_pay_error), dialogMessage());
		assertEquals(null, pay.transactionCode);

		// A total spread over the rows pays the older invoice first.
		pay.paymentEdit.setText("60.00");
		// 60.00 fills the older invoice's 57.50 first, and the remaining 2.50 goes to the newer
		// one.
		assertEquals("57.50", older.getText().toString());
		assertEquals("2.50", newest.getText().toString());
		click(pay.submitButton);
		confirm();
		assertNotNull(pay.transactionCode);
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000100' and balance=0"));
		// The newer invoice is left owing 46.00 - 2.50 = 43.50.
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000000120' and balance=43.5"));
	}

	static String dialogMessage() {
		// Returns an empty string when the latest dialog is missing or is not an AlertDialog, so
		// callers such as `contains` or `equals` inside `waitFor` never get null.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
	}

	static void selectType(PaymentEditActivity pay, int type) {
		// Finds the spinner position whose IdItem id equals the type, then checks that the
		// screen's `paymentType` followed the selection. Throws if no such type is offered.
		for (int i = 0; i < pay.typeSpinner.getAdapter().getCount(); i++)
			if (((app.invoice.IdItem) pay.typeSpinner.getAdapter().getItem(i)).id == type) {
				pay.typeSpinner.setSelection(i);
				settle(200);
				assertEquals(type, pay.paymentType);
				return;
			}
		throw new AssertionError("no payment type " + type);
	}

	/**
	 * Maps a menu entry id to its position in the menu adapter, and throws if the entry is not
	 * listed.
	 */
	static int position(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++)
			if (main.menuAdapter.getItem(i).id == entryId)
				return i;
		throw new AssertionError("no menu entry " + entryId);
	}
}
