package com.velvonix.mobilesales2;

import org.junit.Test;

import app.db.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sales statistics sum the user's confirmed sales of the period by article, or by another dimension. */
public class StatsTest extends ThTestBase {

	@Test
	public void statsSumTodaysSalesByArticleThenByCategory() {
		MainActivity main = loginAndSync("V01", "1234");
		// a confirmed invoice of today, as the sale screen leaves it
		long now = System.currentTimeMillis() / 1000;
		ApiClient.database.execSQL("insert into invoices (_id, type, status, code, customer_code, user_code, create_date) values (-5, 1, 1, '001-101-000000102', 'C001', 'V01', ?)", new Object[]{now});
		ApiClient.database.execSQL("insert into invoice_details (invoice_id, article_code, quantity, total) values (-5, 'A001', 10, 4.0), (-5, 'A002', 2, 2.2), (-5, 'A001', 5, 2.0)");
		openMenuEntry(main, 9);
		StatsActivity stats = next(main, StatsActivity.class);
		assertTrue(waitFor(() -> stats.listAdapter.getCount() == 2, 10000));
		assertEquals(ApiClient.currencyFormat.format(8.2), stats.amountView.getText().toString());
		click(stats.getWindow().getDecorView().findViewWithTag("dimension"));
		clickDialogItem(1);
		assertTrue(waitFor(() -> stats.listAdapter.getCount() == 1, 10000));
		assertEquals(ApiClient.currencyFormat.format(8.2), stats.amountView.getText().toString());
	}
}
