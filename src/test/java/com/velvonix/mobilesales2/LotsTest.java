/*
 * Follows the lots of one line: it sells five of A006, opens the lots screen from the line's row,
 * and splits the quantity over two lots. It then checks quantity_reserved in inventory_lots and
 * the lot params kept on the line. Clearing and then removing the document must release only the
 * reservations this document made.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The lots of a line chosen from the storage's lots, reserved and kept with the line, and released with it. */
public class LotsTest extends SalesTestBase {

	@Test
	public void lotsChosenForALineAreReserved() {
		InvoiceEditActivity edit = newDocument(13);
		sell(edit, "A006", "5");
		// The document has a single line, so this query yields that line's _id, which is kept as a
		// string for the params query below.
		String detail = String.valueOf(count("select _id from invoice_details where invoice_id=?", String.valueOf(edit.document.invoiceId)));
		assertTrue(waitFor(() -> edit.listAdapter != null && edit.listAdapter.getCount() > 0, 10000));
		View row = edit.listAdapter.getView(0, null, edit.listView);
		click(row.findViewById(R.id.defineLotsBtn));
		LotsActivity lots = next(edit, LotsActivity.class);
		assertEquals(2, rows(lots, 2));
		assertEquals("L2501", column(lots, 0, "lot"));
		clickRow(lots, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first lot is offered the line's whole quantity of 5, and 3 is entered instead.
		assertEquals("5", ((EditText) dialog.findViewById(R.id.valueEdit)).getText().toString());
		((EditText) dialog.findViewById(R.id.valueEdit)).setText("3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		clickRow(lots, 1);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The second lot is offered the rest: 5 - 3 = 2.
		assertEquals("2", ((EditText) dialog.findViewById(R.id.valueEdit)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		click(button(lots.getWindow().getDecorView(), lots.getString(R.string.accept)));
		assertTrue(lots.isFinishing());
		assertEquals(3, value("select quantity_reserved from inventory_lots where lot='L2501' and storage_code='B-V01'"), 0.001);
		assertEquals(2, value("select quantity_reserved from inventory_lots where lot='L2502' and storage_code='B-V01'"), 0.001);
		assertEquals(2, count("select count(*) from invoice_detail_params where invoice_detail_id=? and code='lot'", detail));

		// Clearing the document, then removing it, gives back only its own lots; another draft still holds 4 of L2501.
		app.db.ApiClient.database.execSQL("update inventory_lots set quantity_reserved=quantity_reserved+4 where lot='L2501' and storage_code='B-V01'");
		menu(edit, 213);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// L2501 held 3 from this line plus the 4 added above, and clearing takes back only the 3,
		// leaving 4. L2502 drops from 2 to 0.
		assertEquals(4, value("select quantity_reserved from inventory_lots where lot='L2501' and storage_code='B-V01'"), 0.001);
		assertEquals(0, value("select quantity_reserved from inventory_lots where lot='L2502' and storage_code='B-V01'"), 0.001);
		menu(edit, 205);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// Removing the already cleared document releases nothing more.
		assertEquals(4, value("select quantity_reserved from inventory_lots where lot='L2501' and storage_code='B-V01'"), 0.001);
	}
}
