package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.invoice.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visit hub, fixing the customer's tax data before an e-invoice. */
public class VisitTest extends RouteTestBase {

	/** Opens the visit of the first customer of the route day, C001. */
	private CustomerVisitActivity visitFirst(RouteActivity route) {
		rows(route, 3);
		clickRow(route, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		return next(route, CustomerVisitActivity.class);
	}

	/** The visit of a route customer opens, its actions open their screens, and leaving records the visit. */
	@Test
	public void theVisitHubOpensItsActionsAndLeavingRecordsTheVisit() {
		RouteActivity route = startDay(2);
		CustomerVisitActivity visit = visitFirst(route);
		assertEquals("C001", UserSession.getInstance(visit).customerCode);
		assertEquals("R01-1", UserSession.getInstance(visit).routeDetailCode);
		assertEquals(1, count("select count(*) from user_history where action=? and customer_code=?", "visit_start", "C001"));

		assertStarted(clickAction(visit, 13), InvoiceHeaderEditActivity.class);
		Intent order = nextStarted(visit);
		assertEquals(2, order.getIntExtra("type", 0));
		assertEquals("C001", order.getStringExtra("customer_code"));
		assertStarted(clickAction(visit, 17), BalanceActivity.class);
		nextStarted(visit);
		clickAction(visit, 16);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle(200);
		Intent history = nextStarted(visit);
		assertStarted(history, HistoryActivity.class);
		assertEquals("C001", history.getStringExtra("customer_code"));

		visit.onBackPressed();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(visit.isFinishing());
		assertEquals(1, count("select count(*) from user_history where action=? and customer_code=?", "visit_end", "C001"));
		assertEquals(1, count("select count(*) from route_detail_visits where customer_code=? and week=1 and day=2", "C001"));
		returnResult(visit, route);
		assertTrue(waitFor(() -> "Supermercado El Ahorro".equals(route.nextVisitView.getText().toString()), 5000));
	}

	/** An e-invoice first shows the customer's tax data; fixing it there saves it, opens the invoice and the sync sends it. */
	@Test
	public void theCustomersTaxDataIsFixedBeforeTheInvoice() {
		RouteActivity route = startDay(2);
		CustomerVisitActivity visit = visitFirst(route);
		clickAction(visit, 12);
		AlertDialog sri = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(sri.isShowing());
		assertEquals("Tienda La Esquina", shadowOf(sri).getTitle().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		CustomerEditSriActivity edit = next(visit, CustomerEditSriActivity.class);
		assertEquals("C001", edit.customerCode);
		// The seeded RUC fails its check digit: the update is refused until a valid cedula is given.
		click(edit.updateButton);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, count("select count(*) from customers where code=? and coalesce(update_date,0)!=0", "C001"));
		ShadowDialog.getLatestDialog().dismiss();
		pick(edit.documentTypeSpinner, "C");
		edit.documentEdit.setText("0923456784");
		((EditText) edit.findViewById(R.id.street1Edit)).setText("Av. Quito 1210");
		click(edit.updateButton);
		assertTrue(edit.isFinishing());
		assertEquals(1, count("select count(*) from customers where code=? and identity_=? and identity_type=?", "C001", "0923456784", "C"));
		returnResult(edit, visit);
		Intent invoice = nextStarted(visit);
		assertStarted(invoice, InvoiceHeaderEditActivity.class);
		assertEquals(1, invoice.getIntExtra("type", 0));
		assertEquals("C001", invoice.getStringExtra("customer_code"));

		openMenuEntry(main, 7);
		runSync(main);
		assertTrue(serverHas("customers", "identity_", "0923456784"));
		assertTrue(serverHas("customer_addresses", "street1", "Av. Quito 1210"));
		assertTrue(serverHas("customer_addresses", "reference", "Frente al parque"));
		assertEquals(0, count("select count(*) from customers where coalesce(update_date,0)!=0"));
	}
}
