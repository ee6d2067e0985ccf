/*
 * Tests sales documents opened from a visit with newDocument, whose optional runnable changes data
 * or settings before the editor opens. Lines are added with sell, and the tests read the invoices
 * and invoice_details tables to check prices, taxes, promotions and removal. Confirming passes
 * through the promotions screen, and a sync sends the document to the test server. One test turns
 * on a truck-stock setting, so a line over stock is refused on the device and the server checks
 * stock at confirmation.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.db.ApiClient;
import app.invoice.UserSession;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sales document created from a visit, given lines, priced with taxes and promotions, confirmed and synced. */
public class InvoiceTest extends SalesTestBase {

	@Test
	public void orderFromVisitIsPricedPromotedConfirmedAndSynced() {
		InvoiceEditActivity edit = newDocument(13);
		int id = edit.document.invoiceId;
		// The new document is stored at once, with type 2, the visit's customer and its price
		// list.
		assertEquals(1, count("select count(*) from invoices where _id=? and type=2 and customer_code='C001' and price_list_code='PVP'", String.valueOf(id)));

		sell(edit, "A001", "12");
		sell(edit, "A005", "2");
		assertTrue(waitFor(() -> edit.listAdapter.getCount() == 2, 5000));
		// 12 x 0.35 + 2 x 3.10 with IVA 15%
		assertEquals(10.4, value("select subtotal from invoices where _id=?", String.valueOf(id)), 0.001);
		// At 15% tax, the subtotal 4.20 + 6.20 = 10.40 gives a total of 11.96.
		assertEquals(11.96, value("select total from invoices where _id=?", String.valueOf(id)), 0.001);

		shadowOf(edit).clickMenuItem(204);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Confirming first offers the promotions that apply. Both are accepted, and the results
		// then flow back to the editor and from there to the history screen.
		PromoApplyActivity promos = next(edit, PromoApplyActivity.class);
		assertEquals(2, promos.promos.size());
		click(button(promos.getWindow().getDecorView(), promos.getString(R.string.confirm)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returnResult(promos, edit);
		returnResult(edit, history);

		// P01 gives a 13th water free, P02 takes 5% off the detergent
		assertEquals(0, value("select total from invoice_details where invoice_id=? and article_code='A001' and quantity=1", String.valueOf(id)), 0.001);
		assertEquals(5.89, value("select subtotal from invoice_details where invoice_id=? and article_code='A005'", String.valueOf(id)), 0.001);
		// The water is 4.20 and the detergent is 6.20 less 5% = 5.89, so the subtotal is 10.09.
		// With 15% tax that is about 11.60, and the stored total must hold 11.60 to within 0.001.
		assertEquals(11.6, value("select total from invoices where _id=?", String.valueOf(id)), 0.001);
		assertNotEquals(0, count("select confirm_date from invoices where _id=?", String.valueOf(id)));

		SyncActivity sync = next(history, SyncActivity.class);
		assertTrue(waitFor(sync::isFinishing, 30000));
		List<JsonObject> invoices = server.stored("invoices");
		// The order is taken as the last invoice the server stored.
		JsonObject order = invoices.get(invoices.size() - 1);
		assertEquals("C001", order.get("customer_code").getAsString());
		assertEquals(11.6, order.get("total").getAsDouble(), 0.001);
		// Three lines reach the server: the 12 waters, the free 13th water and the detergent.
		assertEquals(3, server.stored("invoice_details").stream().filter(d -> d.get("invoice_id").getAsInt() == order.get("id").getAsInt()).count());
	}

	@Test
	public void removedDocumentLeavesNothing() {
		InvoiceEditActivity edit = newDocument(22);
		int id = edit.document.invoiceId;
		sell(edit, "A002", "3");
		assertEquals(1, count("select count(*) from invoice_details where invoice_id=?", String.valueOf(id)));
		shadowOf(edit).clickMenuItem(205);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(0, count("select count(*) from invoices where _id=?", String.valueOf(id)));
		assertEquals(0, count("select count(*) from invoice_details where invoice_id=?", String.valueOf(id)));
	}

	/** A tax charged on the total and on another tax's base is added to the line's total once. */
	@Test
	public void aTaxOnTheTotalAndOnAnotherTaxsBaseIsTotalledOnce() {
		InvoiceEditActivity edit = newDocument(13, () -> {
			// ICE10 is a 10% tax whose apply list names both TOT and TAX0, so it could be counted
			// by either route.
			ApiClient.database.execSQL("insert into taxes (code,value,is_percentage,index_,sequence,apply) values ('ICE10',10,1,1,0,'TOT,TAX0')");
			ApiClient.database.execSQL("insert into articles_in_taxes (article_code,tax_code,factor) values ('A005','ICE10',1)");
		});
		sell(edit, "A005", "2");
		String id = String.valueOf(edit.document.invoiceId);
		assertTrue(value("select tax1_value from invoice_details where invoice_id=? and article_code='A005'", id) > 0);
		// A zero here means the line's total equals its subtotal plus its taxes, so ICE10 is
		// counted once.
		assertEquals(0, value("select total-subtotal-taxes from invoice_details where invoice_id=? and article_code='A005'", id), 0.001);
	}

	@Test
	public void truckStockLimitsTheLineAndTheServerChecksItAtConfirmation() {
		// The runnable turns on CONFIRM_INVENTORY_2 in the session settings before the editor
		// opens.
		InvoiceEditActivity edit = newDocument(13, () -> UserSession.instance.settings.values.put("CONFIRM_INVENTORY_2", "1"));
		String id = String.valueOf(edit.document.invoiceId);
		sell(edit, "A002", "200");
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// 200 is more than the 120 on the truck, so the line is refused with this message and
		// nothing is stored.
		assertEquals("Only 120 in stock of article A002", String.valueOf(shadowOf(error).getMessage()));
		error.dismiss();
		assertEquals(0, count("select count(*) from invoice_details where invoice_id=?", id));

		sell(edit, "A002", "120");
		// Confirming with the setting on first asks the server about stock. Because the reply is
		// asynchronous, the test waits for the confirm dialog rather than an error.
		shadowOf(edit).clickMenuItem(204);
		// the server holds the same 120: the check passes and the confirmation is asked
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && edit.getString(R.string.confirm_document)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 10000));
		assertTrue(edit.invalidArticles.isEmpty());
	}
}
