/*
 * Robolectric tests of the customer screens on top of RouteTestBase: the customers list in browse
 * and select mode, new customers and addresses saved from a route day or from the list, a route
 * lead turned into a customer, and the checks that refuse a new customer. Shared helpers drive the
 * forms: saveNewCustomer fills in a passport customer and saves, newAddressForDocument opens the
 * address screen and takes the first customer found for a document, and assertRefused checks and
 * closes an error dialog. Route tests start from startDay, send their work through a sync run from
 * the inherited main field, then compare the fake server's stored rows with the local tables.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customers: browse, search, select, create, add an address, fix the tax data. */
public class CustomersTest extends RouteTestBase {

	/** The customers list shows the synced customers, a search narrows it, and a tapped one is visited. */
	@Test
	public void theCustomersListShowsFiltersAndVisits() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 1);
		CustomersActivity list = next(main, CustomersActivity.class);
		// Active customers (status=1) are counted locally, at least five after the sync, and the
		// list must show that many rows.
		int all = count("select count(*) from customers where status=1");
		assertTrue(all >= 5);
		assertEquals(all, rows(list, all));
		((EditText) list.filters.get("filter").view).setText("ahorro");
		assertTrue(waitFor(() -> list.listAdapter.getCount() == 1, 5000));
		assertEquals("C002", column(list, 0, "code"));
		clickRow(list, 0);
		// Tapping a row asks first; the positive button starts the visit for C002 at address "1".
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(list);
		assertStarted(visit, CustomerVisitActivity.class);
		assertEquals("C002", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
	}

	/** In select mode (as the point of sale opens it) the tapped customer is returned. */
	@Test
	public void selectModeReturnsTheChosenCustomer() {
		loginAndSync("V01", "1234");
		CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomersActivity.class)
						.putExtra("select", true).putExtra("pos", true)).setup().get();
		// The list shows its five rows before the filter is typed.
		rows(list, 5);
		((EditText) list.filters.get("filter").view).setText("farmacia");
		assertTrue(waitFor(() -> list.listAdapter.getCount() == 1, 5000));
		clickRow(list, 0);
		// In select mode the tap ends the screen with RESULT_OK and returns the customer's code
		// and name instead of starting a visit.
		assertTrue(list.isFinishing());
		assertEquals(RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("C003", shadowOf(list).getResultIntent().getStringExtra("code"));
		assertEquals("Farmacia San Jose", shadowOf(list).getResultIntent().getStringExtra("name"));
	}

	/** A new customer made from the route is saved with its address on the route day and reaches the server. */
	@Test
	public void aNewCustomerFromTheRouteIsSavedAndSent() {
		RouteActivity route = startDay(2);
		menu(route, 106);
		CustomerEditActivity edit = next(route, CustomerEditActivity.class);
		// The form opened from the started route day knows route R01.
		assertEquals("R01", edit.routeCode);
		// The generated code is kept so the local row can be found before and after the sync.
		String localCode = edit.customerCode;
		// Save stays disabled on the empty form.
		assertFalse(edit.saveButton.isEnabled());
		saveNewCustomer(edit, "Bazar Nuevo", "AB123456", "Calle Nueva 1");
		assertTrue(edit.isFinishing());
		// Before the sync the customer has a negative _id and, with no day ticked by the test, it
		// is placed on week 1, day 2 of R01.
		assertEquals(1, count("select count(*) from customers where code=? and name=? and _id<0", localCode, "Bazar Nuevo"));
		assertEquals(1, count("select count(*) from route_details where customer_code=? and route_code=? and week=1 and day=2", localCode, "R01"));
		returnResult(edit, route);
		// Back on the route a dialog opens; its negative button closes it and the route lists 4
		// stops.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, rows(route, 4));

		// main is the inherited field, not a local; the sync runs from it.
		openMenuEntry(main, 7);
		runSync(main);
		assertTrue(serverHas("customers", "name", "Bazar Nuevo"));
		assertTrue(serverHas("customer_addresses", "street1", "Calle Nueva 1"));
		// After the sync the generated code is gone and the customer exists with a positive _id,
		// so the server's row replaced the local one.
		assertEquals(0, count("select count(*) from customers where code=?", localCode));
		assertEquals(1, count("select count(*) from customers where name=? and _id>0", "Bazar Nuevo"));
	}

	/** From the customers list, with no route, a new customer and an address for a found one are saved. */
	@Test
	public void aNewCustomerAndAnAddressWithoutARouteAreSaved() {
		MainActivity home = loginAndSync("V01", "1234");
		openMenuEntry(home, 1);
		CustomersActivity list = next(home, CustomersActivity.class);
		menu(list, 106);
		CustomerEditActivity edit = next(list, CustomerEditActivity.class);
		// With no route the customer is saved straight from the list.
		saveNewCustomer(edit, "Bazar Sin Ruta", "AB123457", "Calle Nueva 2");
		assertTrue(edit.isFinishing());
		assertEquals(1, count("select count(*) from customers where name=?", "Bazar Sin Ruta"));

		// Document 0990011223001 leads to C002, as the route test below also checks.
		CustomerAddressEditActivity address = newAddressForDocument(list, "0990011223001");
		((EditText) address.addressView.findViewById(R.id.street1Edit)).setText("Av. Tercera 33");
		// The save button is found by its text, R.string.save, in the window's views.
		click(button(address.getWindow().getDecorView(), address.getString(R.string.save)));
		assertTrue(address.isFinishing());
		assertEquals(1, count("select count(*) from customer_addresses where customer_code=? and street1=?", "C002", "Av. Tercera 33"));
	}

	/** An address added to a customer found by its document is saved on the route day and reaches the server. */
	@Test
	public void aNewAddressForACustomerFoundByDocumentIsSavedAndSent() {
		RouteActivity route = startDay(2);
		CustomerAddressEditActivity edit = newAddressForDocument(route, "0990011223001");
		// The document leads to C002 and the new address gets code "2".
		assertEquals("C002", edit.customerCode);
		assertEquals("2", edit.addressCode);
		((EditText) edit.addressView.findViewById(R.id.street1Edit)).setText("Av. Segunda 22");
		click(button(edit.getWindow().getDecorView(), edit.getString(R.string.save)));
		assertTrue(edit.isFinishing());
		assertEquals(1, count("select count(*) from customer_addresses where customer_code=? and code=? and street1=?", "C002", "2", "Av. Segunda 22"));
		// The new address also gets a route stop on week 1, day 2 with a negative _id.
		assertEquals(1, count("select count(*) from route_details where customer_code=? and customer_address_code=? and week=1 and day=2 and _id<0", "C002", "2"));
		returnResult(edit, route);
		assertEquals(4, rows(route, 4));

		openMenuEntry(main, 7);
		runSync(main);
		assertTrue(serverHas("customer_addresses", "street1", "Av. Segunda 22"));
		// After the sync no address is left with process_status 0.
		assertEquals(0, count("select count(*) from customer_addresses where process_status=0"));
	}

	/** A lead visited on the route is turned into a customer: its data fill the form, its route stop ends, the server learns the link. */
	@Test
	public void aLeadVisitedOnTheRouteBecomesACustomer() {
		// The lead customer, its address L1 and its route stop on day 2 are added on the fake
		// server before the day starts, so the route then has 4 stops.
		serverAdd("customers", "{code:'LEAD',name:'Prospectos',company_name:'Prospectos',status:1,user_code:'V01',identity_type:'P',office_code:'MAT',price_list_code:'PVP',payment_method_code:'CONT'}");
		serverAdd("customer_addresses", "{code:'L1',customer_code:'LEAD',street1:'Av. Las Monjas 15',contact:'Pedro Salinas',phone:'042555555'}");
		serverAdd("route_details", "{code:'R01-L1',route_code:'R01',customer_code:'LEAD',customer_address_code:'L1',week:1,day:2,status:1,sequence:0}");
		RouteActivity route = startDay(2);
		assertEquals(4, rows(route, 4));
		assertEquals("LEAD", column(route, 0, "customer_code"));
		clickRow(route, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		CustomerVisitActivity visit = next(route, CustomerVisitActivity.class);
		// Visit action 34 is confirmed, and handing the visit's result to the route opens the
		// customer form.
		clickAction(visit, 34);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returnResult(visit, route);
		CustomerEditActivity edit = next(route, CustomerEditActivity.class);
		assertEquals("LEAD", edit.leadCustomerCode);
		// The form's name comes from the lead address's contact, Pedro Salinas, not from the lead
		// customer's name, and the street from that address.
		assertEquals("Pedro Salinas", edit.nameEdit.getText().toString());
		assertEquals("Av. Las Monjas 15", ((EditText) edit.addressLayout.findViewById(R.id.street1Edit)).getText().toString());
		edit.documentEdit.setText("XY998877");
		click(edit.saveButton);
		assertTrue(edit.isFinishing());
		// Saving ends the lead's route stop (status 0) and records the link as a params row: table
		// customers, code Lead, value LEAD.
		assertEquals(1, count("select count(*) from route_details where customer_code=? and customer_address_code=? and status=0", "LEAD", "L1"));
		assertEquals(1, count("select count(*) from params where table_name=? and code=? and value=?", "customers", "Lead", "LEAD"));
		returnResult(edit, route);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);

		openMenuEntry(main, 7);
		runSync(main);
		// The server must get the typed document in field identity_, and params rows holding both
		// the lead's code and its address code.
		assertTrue(serverHas("customers", "identity_", "XY998877"));
		assertTrue(serverHas("params", "value", "LEAD"));
		assertTrue(serverHas("params", "value", "L1"));
	}

	/** A new customer is refused with an invalid RUC, with another customer's document, or with no route day. */
	@Test
	public void aNewCustomerNeedsAValidUnusedDocumentAndARouteDay() {
		RouteActivity route = startDay(2);
		menu(route, 106);
		CustomerEditActivity edit = next(route, CustomerEditActivity.class);
		// The customer count is kept to show that none of the three refused saves stored anything.
		int customers = count("select count(*) from customers");
		edit.nameEdit.setText("Bazar Repetido");
		// Type "R" with 0991234567001 fails the RUC check.
		pick(edit.documentTypeSpinner, "R");
		edit.documentEdit.setText("0991234567001");
		click(edit.saveButton);
		assertRefused(edit, edit.getString(R.string.ruc) + ": " + edit.getString(R.string.invalid_value));

		// Type "P" with 0912345678001 passes as a document but already belongs to Tienda La
		// Esquina.
		pick(edit.documentTypeSpinner, "P");
		edit.documentEdit.setText("0912345678001");
		click(edit.saveButton);
		assertRefused(edit, String.format(edit.getString(R.string.customer_already_exists_fmt), edit.getString(R.string.document),
				"0912345678001", "Tienda La Esquina"));

		// An unused document with every day checkbox cleared is refused for having no route day.
		edit.documentEdit.setText("ZZ0001");
		for (int i = 0; i < edit.daysLayout.getChildCount(); i++)
			((android.widget.CheckBox) edit.daysLayout.getChildAt(i)).setChecked(false);
		click(edit.saveButton);
		assertRefused(edit, String.format(edit.getString(R.string.define_at_least_one_fmt), edit.getString(R.string.day)));
		assertEquals(customers, count("select count(*) from customers"));
	}

	/**
	 * Checks that the latest dialog is showing with exactly this message and that the form stayed
	 * open, then dismisses it so the next attempt starts with no error on screen.
	 */
	private static void assertRefused(android.app.Activity edit, String message) {
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(message, shadowOf(error).getMessage().toString());
		assertFalse(edit.isFinishing());
		error.dismiss();
	}

	/**
	 * Local copy of Activity.RESULT_OK.
	 */
	private static final int RESULT_OK = android.app.Activity.RESULT_OK;

	/** Types a passport customer's name, document and street into the new customer form and saves. */
	private static void saveNewCustomer(CustomerEditActivity edit, String name, String document, String street) {
		// Uses passport type "P" and leaves the route days as the form set them.
		edit.nameEdit.setText(name);
		pick(edit.documentTypeSpinner, "P");
		edit.documentEdit.setText(document);
		((EditText) edit.addressLayout.findViewById(R.id.street1Edit)).setText(street);
		click(edit.saveButton);
	}

	/** Opens the new address screen from the menu and picks the first customer the document finds. */
	private static CustomerAddressEditActivity newAddressForDocument(Activity from, String document) {
		// Menu item 107 opens the address screen from any activity that has it, such as the route
		// or the customers list.
		menu(from, 107);
		CustomerAddressEditActivity edit = next(from, CustomerAddressEditActivity.class);
		((EditText) edit.findViewById(R.id.documentEdit)).setText(document);
		click(edit.findViewById(R.id.documentCheckBtn));
		// Allows 15000 ms for the customer choice dialog, then picks its first item.
		assertTrue("no customer choice", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle(200);
		return edit;
	}
}
