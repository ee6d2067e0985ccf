package com.velvonix.mobilesales2;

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

/** J20-J23: customers: browse, search, select, create, add an address, fix the tax data. */
public class CustomersTest extends RouteTestBase {

	/** J20: the customers list shows the synced customers, a search narrows it, and a tapped one is visited. */
	@Test
	public void theCustomersListShowsFiltersAndVisits() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenu(main, 1);
		CustomersActivity list = next(main, CustomersActivity.class);
		int all = count("select count(*) from customers where status=1");
		assertTrue(all >= 5);
		assertEquals(all, rows(list, all));
		((EditText) list.filters.get("filter").view).setText("ahorro");
		assertTrue(waitFor(() -> list.listAdapter.getCount() == 1, 5000));
		assertEquals("C002", column(list, 0, "code"));
		clickRow(list, 0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent visit = nextStarted(list);
		assertStarted(visit, CustomerVisitActivity.class);
		assertEquals("C002", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
	}

	/** J20: in select mode (as the point of sale opens it) the tapped customer is returned. */
	@Test
	public void selectModeReturnsTheChosenCustomer() {
		loginAndSync("V01", "1234");
		CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomersActivity.class)
						.putExtra("select", true).putExtra("pos", true)).setup().get();
		rows(list, 5);
		((EditText) list.filters.get("filter").view).setText("farmacia");
		assertTrue(waitFor(() -> list.listAdapter.getCount() == 1, 5000));
		clickRow(list, 0);
		assertTrue(list.isFinishing());
		assertEquals(RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("C003", shadowOf(list).getResultIntent().getStringExtra("code"));
		assertEquals("Farmacia San Jose", shadowOf(list).getResultIntent().getStringExtra("name"));
	}

	/** J21: a new customer made from the route is saved with its address on the route day and reaches the server. */
	@Test
	public void aNewCustomerFromTheRouteIsSavedAndSent() {
		RouteActivity route = startDay(2);
		menu(route, 106);
		CustomerEditActivity edit = next(route, CustomerEditActivity.class);
		assertEquals("R01", edit.routeCode);
		String localCode = edit.customerCode;
		assertFalse(edit.saveButton.isEnabled());
		edit.nameEdit.setText("Bazar Nuevo");
		pick(edit.documentTypeSpinner, "P");
		edit.documentEdit.setText("AB123456");
		((EditText) edit.addressLayout.findViewById(R.id.street1Edit)).setText("Calle Nueva 1");
		click(edit.saveButton);
		assertTrue(edit.isFinishing());
		assertEquals(1, count("select count(*) from customers where code=? and name=? and _id<0", localCode, "Bazar Nuevo"));
		assertEquals(1, count("select count(*) from route_details where customer_code=? and route_code=? and week=1 and day=2", localCode, "R01"));
		returnResult(edit, route);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, rows(route, 4));

		openMenu(main, 7);
		runSync(main);
		assertTrue(serverHas("customers", "name", "Bazar Nuevo"));
		assertTrue(serverHas("customer_addresses", "street1", "Calle Nueva 1"));
		assertEquals(0, count("select count(*) from customers where code=?", localCode));
		assertEquals(1, count("select count(*) from customers where name=? and _id>0", "Bazar Nuevo"));
	}

	private static final int RESULT_OK = android.app.Activity.RESULT_OK;
}
