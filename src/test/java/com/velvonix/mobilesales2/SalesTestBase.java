package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sales document tests: a customer visit, its action rows, results and dialogs (run as on Android: ManagedDialogsShadow). */
@Config(shadows = ManagedDialogsShadow.class)
public abstract class SalesTestBase extends AppTestBase {

	/** Logs V01 in, syncs and opens the visit of the customer's address as the customer list starts it. */
	protected CustomerVisitActivity visit(String customer, String address) {
		loginAndSync("V01", "1234");
		Intent intent = new Intent().putExtra("route_detail_code", "").putExtra("route_code", "")
				.putExtra("customer_code", customer).putExtra("customer_address_code", address)
				.putExtra("route_customer_address_code", address).putExtra("week", 0).putExtra("day", 0)
				.putExtra("has_barcode", false).putExtra("is_sequence_break", false);
		return Robolectric.buildActivity(CustomerVisitActivity.class, intent).setup().get();
	}

	protected CustomerVisitActivity visit;
	protected HistoryActivity history;

	/** From the visit of C001, the action row of the given type: a new document's header is saved and its line editor opens. */
	protected InvoiceEditActivity newDocument(int row) {
		return newDocument(row, () -> { });
	}

	/** The same, with a setting changed once the user is logged in. */
	protected InvoiceEditActivity newDocument(int row, Runnable setting) {
		visit = visit("C001", "1");
		setting.run();
		clickAction(visit, row);
		InvoiceHeaderEditActivity header = next(visit, InvoiceHeaderEditActivity.class);
		click(header.saveButton);
		returnResult(header, visit);
		history = next(visit, HistoryActivity.class);
		return next(history, InvoiceEditActivity.class);
	}

	/** Clicks the article in the editor's catalogue page, types the quantity in the line dialog and updates. */
	protected static void sell(InvoiceEditActivity edit, String article, String quantity) {
		// as a user would, wait for the screen's lists to show before touching them
		assertTrue(waitFor(() -> edit.articleAdapter != null && edit.articleAdapter.getCount() > 0
				&& edit.listAdapter != null && edit.listAdapter.getCursor() != null, 15000));
		int pos = -1;
		for (int i = 0; i < edit.articleAdapter.getCount(); i++) {
			android.database.Cursor c = (android.database.Cursor) edit.articleAdapter.getItem(i);
			if (article.equals(c.getString(c.getColumnIndex("code"))))
				pos = i;
		}
		assertTrue("no article " + article, pos >= 0);
		edit.listView2.performItemClick(null, pos, edit.articleAdapter.getItemId(pos));
		settle(200);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.quantityEdit)).setText(quantity);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
	}

	protected static double value(String sql, String... args) {
		android.database.Cursor c = app.db.ApiClient.database.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getDouble(0) : Double.NaN;
		} finally {
			c.close();
		}
	}

	/** The history of the customer's documents of one type, as the visit's history dialog opens it, listing every period. */
	protected static HistoryActivity history(String customer, int viewType) {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("view_type", viewType).putExtra("customer_code", customer)).setup().get();
		int period = history.filterKeys.indexOf("period");
		history.showDialog(period);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		org.robolectric.Shadows.shadowOf(dialog).clickOnItem(dialog.getListView().getCount() - 1);
		settle(200);
		return history;
	}

	/** Long-presses the list row: the activity builds its context menu, and the item with the given id is chosen. */
	protected static void contextItem(DatabaseListActivity list, int position, int itemId) {
		assertTrue("no rows", waitFor(() -> list.listAdapter != null && list.listAdapter.getCount() > position, 10000));
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(list);
		Object info = ReflectionHelpers.getField(list.listView, "mListenerInfo");
		android.view.View.OnCreateContextMenuListener listener = ReflectionHelpers.getField(info, "mOnCreateContextMenuListener");
		listener.onCreateContextMenu(menu, list.listView,
				new android.widget.AdapterView.AdapterContextMenuInfo(null, position, list.listAdapter.getItemId(position)));
		android.view.MenuItem item = menu.findItem(itemId);
		assertNotNull("no context menu item " + itemId, item);
		list.onContextItemSelected(item);
		settle(200);
	}

	/** Confirms the document from the editor's menu: the question, the promotions screen, the last question. */
	protected static void confirmDocument(InvoiceEditActivity edit) {
		shadowOf(edit).clickMenuItem(204);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		PromoApplyActivity promos = next(edit, PromoApplyActivity.class);
		click(button(promos.getWindow().getDecorView(), promos.getString(R.string.confirm)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}
}
