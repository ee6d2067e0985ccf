package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sales document tests: a customer visit, its action rows, results and dialogs. */
@Config(shadows = SalesTestBase.ShadowDialogActivity.class)
public abstract class SalesTestBase extends AppTestBase {

	/**
	 * Activity.showDialog as Android runs it: the dialog is created (its views installed) before onPrepareDialog,
	 * and onPrepareDialog runs again each time a kept dialog is shown. Robolectric's own version skips both.
	 */
	@Implements(Activity.class)
	public static class ShadowDialogActivity extends ShadowActivity {
		@RealObject Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Bundle.class, args));
				if (dialog == null)
					return false;
				ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}
	}

	/** Logs V01 in, syncs and opens the visit of the customer's address as the customer list starts it. */
	protected CustomerVisitActivity visit(String customer, String address) {
		loginAndSync("V01", "1234");
		Intent intent = new Intent().putExtra("route_detail_code", "").putExtra("route_code", "")
				.putExtra("customer_code", customer).putExtra("customer_address_code", address)
				.putExtra("route_customer_address_code", address).putExtra("week", 0).putExtra("day", 0)
				.putExtra("has_barcode", false).putExtra("is_sequence_break", false);
		return Robolectric.buildActivity(CustomerVisitActivity.class, intent).setup().get();
	}

	/** Clicks the visit's action row of the given type. */
	protected static void clickRow(CustomerVisitActivity visit, int type) {
		for (int i = 0; i < visit.adapter.getCount(); i++) {
			if (visit.adapter.getItemId(i) == type) {
				visit.listView.performItemClick(null, i, type);
				settle(200);
				return;
			}
		}
		throw new AssertionError("no visit row " + type);
	}

	/** Hands the finished child's result back to the activity that started it. */
	protected static void returnResult(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", waitFor(child::isFinishing, 15000));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle(100);
	}

	/** Clicks a button of the dialog shown last. */
	protected static void clickDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		assertTrue("dialog not showing", dialog.isShowing());
		dialog.getButton(which).performClick();
		settle(200);
	}

	/** The first button under the view whose text is the given one. */
	protected static android.widget.Button button(android.view.View root, String text) {
		if (root instanceof android.widget.Button && text.equals(((android.widget.Button) root).getText().toString()))
			return (android.widget.Button) root;
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.widget.Button b = button(((android.view.ViewGroup) root).getChildAt(i), text);
				if (b != null)
					return b;
			}
		}
		return null;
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
		clickRow(visit, row);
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

	/** Clicks the home menu row with the given entry id. */
	protected static void openMenu(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++) {
			if (((MainActivity.MenuEntry) main.menuAdapter.getItem(i)).id == entryId) {
				main.menuList.performItemClick(null, i, i);
				settle(100);
				return;
			}
		}
		throw new AssertionError("no home menu entry " + entryId);
	}

	/** Waits for the list's loader and returns the count of its rows. */
	protected static int rows(DatabaseListActivity list, int atLeast) {
		waitFor(() -> list.listAdapter != null && list.listAdapter.getCursor() != null && list.listAdapter.getCount() >= atLeast, 10000);
		return list.listAdapter == null ? 0 : list.listAdapter.getCount();
	}

	protected static String column(DatabaseListActivity list, int position, String name) {
		android.database.Cursor c = list.listAdapter.getCursor();
		assertTrue(c.moveToPosition(position));
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	protected static void clickRow(DatabaseListActivity list, int position) {
		list.listView.performItemClick(null, position, list.listAdapter.getItemId(position));
		settle(200);
	}
}
