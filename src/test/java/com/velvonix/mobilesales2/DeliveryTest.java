/*
 * Deliveries of customer C002 for dispatcher user S01: a HistoryActivity built with view_type 998
 * lists one waybill invoice, tapping it opens InvoiceInfoActivity for waybill row 1, and picking a
 * delivery_status value through HistoryTest.pickFilter writes the status locally. The first test
 * hands the info screen's result back so the deliveries screen starts a sync, then checks the
 * server. The second adds a config row naming form list FL01 and checks that the status is kept
 * only when the form dialog is accepted.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dispatcher marks today's dispatched invoice as delivered; the sync sends the status. */
public class DeliveryTest extends AppTestBase {

	@Test
	public void deliveredStatusIsStoredAndSent() {
		loginAndSync("S01", "1234");
		// The visit's row 15 opens the deliveries of the customer.
		HistoryActivity deliveries = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("view_type", 998).putExtra("customer_code", "C002")).setup().get();
		assertTrue("no delivery listed", waitFor(() -> deliveries.listAdapter.getCount() == 1, 15000));
		deliveries.listView.performItemClick(null, 0, deliveries.listAdapter.getItemId(0));
		Intent started = shadowOf(deliveries).getNextStartedActivity();
		assertEquals(InvoiceInfoActivity.class.getName(), started.getComponent().getClassName());
		// The tapped delivery is invoices_in_waybills row 1.
		assertEquals(1, started.getIntExtra("invoice_in_waybill_id", 0));
		InvoiceInfoActivity info = Robolectric.buildActivity(InvoiceInfoActivity.class, started).setup().get();
		HistoryTest.pickFilter(info, "delivery_status", "1");
		// Picking value "1" stores status 1 with an update_date above 0.
		assertEquals(1, count("select count(*) from invoices_in_waybills where _id=1 and status=1 and update_date>0"));

		info.onBackPressed();
		assertTrue(info.isFinishing());
		// Leaving the screen gives RESULT_OK, which, once handed back, makes the deliveries screen
		// start a sync.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		shadowOf(deliveries).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		SyncActivity sync = next(deliveries, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		JsonObject sent = server.stored("invoices_in_waybills").get(0);
		assertEquals(1, sent.get("status").getAsInt());
	}

	/** With a dispatch form set for the status, the status is kept only once the user agrees to fill the form. */
	@Test
	public void dispatchFormIsCreatedBeforeTheStatusIsKept() {
		// Config code DISPATCH_FORM_CODE.1 names form list FL01; it is added on the server before
		// the login sync.
		serverAdd("config", "{code:'DISPATCH_FORM_CODE.1',value_s:'FL01'}");
		loginAndSync("S01", "1234");
		HistoryActivity deliveries = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("view_type", 998).putExtra("customer_code", "C002")).setup().get();
		assertTrue(waitFor(() -> deliveries.listAdapter.getCount() == 1, 15000));
		deliveries.listView.performItemClick(null, 0, deliveries.listAdapter.getItemId(0));
		InvoiceInfoActivity info = Robolectric.buildActivity(InvoiceInfoActivity.class, shadowOf(deliveries).getNextStartedActivity()).setup().get();

		HistoryTest.pickFilter(info, "delivery_status", "1");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(200);
		assertEquals("0", info.filters.get("delivery_status").getSelectedValue());
		assertEquals(0, count("select status from invoices_in_waybills where _id=1"));
		assertEquals(0, count("select count(*) from form_results"));

		HistoryTest.pickFilter(info, "delivery_status", "1");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		// count returns the single value, here the new row's _id, which is negative before any
		// sync.
		int formId = count("select _id from form_results where form_list_code='FL01' and customer_code='C002'");
		assertTrue(formId < 0);
		assertEquals(1, count("select count(*) from invoices_in_waybills where _id=1 and status=1 and form_result_id=?", String.valueOf(formId)));
		Intent form = shadowOf(info).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), form.getComponent().getClassName());
		// The form opens in HistoryActivity with view_type 11 and id_to_edit set to the new row's
		// id.
		assertEquals(11, form.getIntExtra("view_type", 0));
		assertEquals(formId, form.getIntExtra("id_to_edit", 0));
	}
}
