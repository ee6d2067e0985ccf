/*
 * Opens the history list for two view types, widens its period filter through the filter dialog,
 * and checks what a tapped row opens. pickFilter drives that dialog as a user would.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history lists documents by type; a row opens the document or the payment's details. */
@Config(shadows = ManagedDialogsShadow.class)
public class HistoryTest extends AppTestBase {

	/** Picks an option of a filter button through its dialog, as the user does. */
	static void pickFilter(DatabaseListActivity list, String tag, String code) {
		click(list.filters.get(tag).view);
		// The dialog's list is taken to follow the same order as the filter's options, so index i
		// selects the option with the matching code.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView options = dialog.getListView();
		for (int i = 0; i < list.filters.get(tag).options.size(); i++)
			if (code.equals(list.filters.get(tag).options.get(i).code)) {
				options.performItemClick(null, i, i);
				settle(200);
				return;
			}
		// Reached only when no option has that code, so a misspelt code fails the test.
		throw new AssertionError("no option " + code + " in " + tag);
	}

	@Test
	public void invoicesAndPaymentsAreListedAndOpen() {
		loginAndSync("V01", "1234");
		// View type 1 lists invoices. The cursor is awaited first, since the count means nothing
		// before it exists.
		HistoryActivity invoices = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 1)).setup().get();
		assertTrue(waitFor(() -> invoices.listAdapter.getCursor() != null, 15000));
		// The invoice is ten days old: today's list is empty until the period is widened.
		assertEquals(0, invoices.listAdapter.getCount());
		pickFilter(invoices, "period", "all");
		assertTrue(waitFor(() -> invoices.listAdapter.getCount() == 1, 15000));
		invoices.listView.performItemClick(null, 0, invoices.listAdapter.getItemId(0));
		InvoiceInfoActivity info = next(invoices, InvoiceInfoActivity.class);
		// The info screen is started with the invoice's id 1 and is expected to show two lines.
		assertEquals(1, info.getIntent().getIntExtra("id", 0));
		assertTrue(waitFor(() -> info.listAdapter.getCount() == 2, 15000));

		HistoryActivity payments = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("view_type", 4)).setup().get();
		assertTrue(waitFor(() -> payments.listAdapter.getCursor() != null, 15000));
		// With the period set to yesterday, exactly one payment is expected.
		pickFilter(payments, "period", "yesterday");
		assertTrue(waitFor(() -> payments.listAdapter.getCount() == 1, 15000));
		payments.listView.performItemClick(null, 0, payments.listAdapter.getItemId(0));
		settle(200);
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		// A payment row opens a details dialog. The amount is compared through the app's own
		// currency format, so the expected text follows its locale.
		assertEquals(app.db.ApiClient.currencyFormat.format(20.0), ((TextView) details.findViewById(R.id.amountView)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.infoView)).getText().toString().startsWith("Efectivo"));
	}
}
