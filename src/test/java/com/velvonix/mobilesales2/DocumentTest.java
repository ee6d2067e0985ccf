/*
 * Drives synced and unsynced sales documents through the customer history and checks both the
 * local database and the test server afterwards. Each test logs in first and then works from the
 * history screen. Every cancel test turns on the allow_cancel_documents setting in the live
 * session before cancelling. Two of them write quota, document and payment rows straight into the
 * database, so the balance arithmetic is known. The cancelFirst helper always acts on row 0 of the
 * chosen view type, so the document under test has to be listed first.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.db.ApiClient;
import app.invoice.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A synced document viewed from the customer's history, its server report opened as PDF, and the document cancelled. */
public class DocumentTest extends SalesTestBase {

	@Test
	public void documentInfoDownloadsTheServersReportAsPdf() {
		loginAndSync("V01", "1234");
		HistoryActivity history = history("C002", 1);
		contextItem(history, 0, 101);
		InvoiceInfoActivity info = next(history, InvoiceInfoActivity.class);
		// The title joins the localized invoice label and the document code, so the expected text
		// is built from the same string resource rather than fixed text.
		assertEquals(info.getString(R.string.invoice) + " 001-101-000000100", info.getTitle().toString());
		// Menu item 103 is expected to bring up a list dialog. It is polled for up to 10 s instead
		// of checked at once, and the list view check makes sure the latest dialog is an alert
		// with items.
		shadowOf(info).clickMenuItem(103);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000));
		AlertDialog reports = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two reports are offered, and the first one is picked.
		assertEquals(2, reports.getListView().getCount());
		shadowOf(reports).clickOnItem(0);
		// One-element array, because the lambda can only capture effectively final locals but must
		// hand back the started intent.
		Intent[] view = new Intent[1];
		assertTrue(waitFor(() -> (view[0] = shadowOf(info).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/pdf", view[0].getType());
		// The report is expected in the app's files directory, named after the document code with
		// a .pdf suffix. File.length returns 0 for a missing file, so a non-zero length shows
		// content was written.
		File pdf = new File(info.getFilesDir(), "001-101-000000100.pdf");
		assertTrue(pdf.length() > 0);
	}

	@Test
	public void cancellingASyncedInvoiceCancelsItOnTheServer() {
		loginAndSync("V01", "1234");
		// Set after loginAndSync, directly in the session's settings map, so the cancel option is
		// enabled for this run.
		UserSession.instance.settings.values.put("mobilvendor.allow_cancel_documents", "1");
		cancelFirst("C002", 1);
		// The helper reads the row's status value here. It is polled until it reads 3, and then
		// the server's stored copy of the invoice must carry 3 as well.
		assertTrue(waitFor(() -> count("select status from invoices where _id=1") == 3, 10000));
		assertEquals(3, server.stored("invoices").get(0).get("status").getAsInt());
	}

	/** Cancels the first document the customer's history of that view type lists, answering yes. */
	private static void cancelFirst(String customer, int viewType) {
		// Context item 105 on row 0 starts the cancel, and the positive button answers its
		// confirmation.
		contextItem(history(customer, viewType), 0, 105);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** A cancelled refund gives its amount back only to the invoice quota it paid. */
	@Test
	public void cancellingARefundRestoresOnlyTheQuotaItPaid() {
		loginAndSync("V01", "1234");
		UserSession.instance.settings.values.put("mobilvendor.allow_cancel_documents", "1");
		// Seconds since the epoch, used for both the create and confirm dates, so the planted
		// document is dated now.
		int now = (int) (System.currentTimeMillis() / 1000);
		// Quota 2 of the invoice's debt: amount 20 and balance 20, owned by customer C002 and user
		// V01.
		ApiClient.database.execSQL("insert into balance_debit (_id,code,quota,type,amount,balance,customer_code,user_code) values (10,'001-101-000000100',2,0,20,20,'C002','V01')");
		ApiClient.database.execSQL("insert into invoices (_id,type,status,code,customer_code,user_code,create_date,confirm_date,total) values (-50,6,1,'DV-1','C002','V01',?,?,5)", new Object[]{now, now});
		// Ties refund DV-1 to quota row 10 with an amount of 5; no payment row points at quota
		// _id=1.
		ApiClient.database.execSQL("insert into balance_debit_payments (_id,payment_code,invoice_id,invoice_code,amount) values (-1,'DV-1',10,'001-101-000000100',5)");
		cancelFirst("C002", 6);
		assertEquals(3, count("select status from invoices where _id=-50"));
		// Worked check: quota 10 goes from 20 to 20 + 5 = 25. Quota _id=1 is expected at 57.5,
		// although nothing here changes it.
		assertEquals(57.5, value("select balance from balance_debit where _id=1"), 0.001);
		assertEquals(25, value("select balance from balance_debit where _id=10"), 0.001);
	}

	/** A cancelled refund order gives back to the invoice's quotas only the 5 it took from each. */
	@Test
	public void cancellingARefundOrderRestoresOnlyWhatItTookFromTheQuotas() {
		loginAndSync("V01", "1234");
		UserSession.instance.settings.values.put("mobilvendor.allow_cancel_documents", "1");
		int now = (int) (System.currentTimeMillis() / 1000);
		// Lowers quota _id=1 to 52.5, so a give-back of 5 shows as 57.5.
		ApiClient.database.execSQL("update balance_debit set balance=52.5 where _id=1");
		// Quota row 10 starts at balance 15 of its amount 20, so 5 has already been taken from it.
		ApiClient.database.execSQL("insert into balance_debit (_id,code,quota,type,amount,balance,customer_code,user_code) values (10,'001-101-000000100',2,0,20,15,'C002','V01')");
		// Refund order DO-1 of type 31 points at invoice _id 1 through parent_id, with a total of
		// 10.
		ApiClient.database.execSQL("insert into invoices (_id,type,status,code,parent_id,customer_code,user_code,create_date,confirm_date,total) values (-51,31,1,'DO-1',1,'C002','V01',?,?,10)", new Object[]{now, now});
		cancelFirst("C002", 31);
		assertEquals(3, count("select status from invoices where _id=-51"));
		// Expected: 52.5 + 5 = 57.5 and 15 + 5 = 20, which together give back the order's total of
		// 10.
		assertEquals(57.5, value("select balance from balance_debit where _id=1"), 0.001);
		assertEquals(20, value("select balance from balance_debit where _id=10"), 0.001);
	}

	@Test
	public void cancellingAnUnsyncedOrderReleasesItsReservedStock() {
		// The callback enables cancelling while the new type-13 document is set up. The id read
		// next is the local row that the cancel must later reach.
		InvoiceEditActivity edit = newDocument(13, () -> UserSession.instance.settings.values.put("mobilvendor.allow_cancel_documents", "1"));
		String id = String.valueOf(edit.document.invoiceId);
		sell(edit, "A004", "2");
		confirmDocument(edit);
		// the truck's stock of the confirmed order is reserved
		assertEquals(2, value("select reserved from inventory where article_code='A004' and storage_code='B-V01'"), 0.001);
		// Status 1 after confirming. The cancel below is expected to move it to 3 and drop the
		// reservation from 2 to 0.
		assertEquals(1, count("select status from invoices where _id=?", id));

		// The confirmed order is cancelled from C001's history of view type 2.
		cancelFirst("C001", 2);
		assertEquals(3, count("select status from invoices where _id=?", id));
		assertEquals(0, value("select reserved from inventory where article_code='A004' and storage_code='B-V01'"), 0.001);
	}
}
