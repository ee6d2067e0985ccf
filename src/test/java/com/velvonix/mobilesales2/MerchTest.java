/*
 * Runs merchandising screens from a customer visit against the test server. Most tests open a
 * visit, start an action by its number, and pass through the history screen into an editor. They
 * fill the editor with two helpers, one that taps a row by its code and one that types a quantity
 * into the latest dialog. They confirm from the editor's menu and return results up the chain. A
 * sync then sends the rows and the server's stored lists are checked; the last test checks only a
 * dialog's text.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.velvonix.mobilesales2.merch.InstallEditActivity;
import com.velvonix.mobilesales2.merch.InstallInfoActivity;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;
import com.velvonix.mobilesales2.merch.InventoryMovementEditActivity;
import com.velvonix.mobilesales2.merch.InventoryMovementHeaderEditActivity;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Merchandising at the customer: installs, inventory counts, movements and installed equipment. */
public class MerchTest extends TgTestBase {

	/** Clicks the row of the article in a list of articles, as a tap does. */
	static void clickArticle(DatabaseListActivity list, String code) {
		// The list loads its cursor in the background, so the helper waits up to 15 seconds for
		// rows.
		assertTrue("articles never listed", waitFor(() -> list.listAdapter != null && list.listAdapter.getCursor() != null
				&& list.listAdapter.getCount() > 0, 15000));
		android.database.Cursor c = list.listAdapter.getCursor();
		for (int i = 0; i < list.listAdapter.getCount(); i++) {
			c.moveToPosition(i);
			// Rows are matched on the cursor's code column, so the helper works for any list whose
			// cursor has one, including the customers list below.
			if (code.equals(c.getString(c.getColumnIndexOrThrow("code")))) {
				// A null view is passed, so the list's item-click handling runs as a tap on row i
				// would.
				list.listView.performItemClick(null, i, list.listAdapter.getItemId(i));
				settle(200);
				return;
			}
		}
		// A missing code fails the test rather than silently clicking nothing.
		throw new AssertionError("no article " + code);
	}

	/** Types the quantity into the article dialog shown last and presses its update button. */
	static void enterQuantity(String quantity) {
		// The article dialog must be the latest alert shown.
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.quantityEdit)).setText(quantity);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** A new install of the request valid today, with a comment and a photo, confirmed and sent by the visit's sync; then checked, with a review sent too. */
	@Test
	public void installWithPhotoIsConfirmedAndSent() throws Exception {
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 20);
		// Item 0 of the dialog picks the request, and the editor then opens on top of the history
		// screen.
		clickDialogItem(0);
		HistoryActivity history = next(visit, HistoryActivity.class);
		InstallEditActivity install = next(history, InstallEditActivity.class);
		install.commentEdit.setText("Exhibidor junto a la caja");

		click(install.imageList.findViewById(R.id.newBtn));
		Intent camera = shadowOf(install).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The image list names the file the camera would fill. A small JPEG is written there
		// before RESULT_OK arrives, because the result carries no data.
		try (FileOutputStream out = new FileOutputStream(install.imageList.pendingPhoto)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(install).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, install.imageList.getImageCount());

		// Confirming takes the editor's menu entry plus a yes in its dialog, after which the
		// result goes back to history.
		menu(install, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(install, history);

		menu(visit, 31);
		runSync(visit);
		List<JsonObject> installs = server.stored("merch_installs");
		assertEquals(1, installs.size());
		// The install is tied to request MR01 and carries the typed comment, and its single photo
		// is sent as its own row.
		assertEquals("MR01", installs.get(0).get("merch_request_code").getAsString());
		assertEquals("Exhibidor junto a la caja", installs.get(0).get("comment").getAsString());
		assertEquals(1, server.stored("merch_install_images").size());

		// the sent install is offered for checking: a review marks its display as removed
		clickAction(visit, 20);
		AlertDialog choice = latestAlert();
		int check = -1;
		// The loop stops at the first entry whose text starts with the check label.
		for (int i = 0; i < choice.getListView().getAdapter().getCount() && check < 0; i++)
			if (choice.getListView().getAdapter().getItem(i).toString().startsWith(visit.getString(R.string.check)))
				check = i;
		assertTrue("no install to check", check >= 0);
		clickDialogItem(check);
		InstallInfoActivity info = next(visit, InstallInfoActivity.class);
		click(button(info.getWindow().getDecorView(), info.getString(R.string.new_review)));
		// The second radio button of the first review group is chosen, and the server receives it
		// as status 2.
		RadioGroup group = info.reviewGroups.valueAt(0);
		((RadioButton) group.getChildAt(1)).setChecked(true);
		((EditText) group.findViewById(R.id.commentEdit)).setText("Retirado por el cliente");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		menu(visit, 31);
		runSync(visit);
		List<JsonObject> reviews = server.stored("merch_install_reviews");
		assertEquals(1, reviews.size());
		assertEquals(2, reviews.get(0).get("status").getAsInt());
		assertEquals("Retirado por el cliente", reviews.get(0).get("review").getAsString());
	}

	/** The customer's shelf is counted, the count confirmed and sent at once; the server takes it as the customer's stock. */
	@Test
	public void inventoryCountIsConfirmedAndSent() {
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 21);
		HistoryActivity history = next(visit, HistoryActivity.class);
		InventoryEditActivity inventory = next(history, InventoryEditActivity.class);
		clickArticle(inventory, "A001");
		enterQuantity("7");
		// The entered quantity is kept per article in linesByArticle before confirming.
		assertEquals(7.0, inventory.linesByArticle.get("A001").quantity, 0);

		menu(inventory, 303);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(inventory, history);
		runSync(history);

		List<JsonObject> sent = server.stored("merch_inventories");
		assertEquals(1, sent.size());
		assertEquals("C002", sent.get(0).get("customer_code").getAsString());
		// The server turns the confirmed count into the customer's stock for A001.
		JsonObject shelf = server.store.find("customer_inventory", "article_code", "A001", "customer_code", "C002");
		assertEquals(7.0, shelf.get("stock").getAsDouble(), 0);
	}

	/** With two count types the user picks one; a count of a type that must fill each article is refused while empty or partial, and passes once filled. */
	@Test
	public void fillEachCountIsRefusedUntilEveryArticleIsCounted() {
		// A second count type, which must fill each article, makes the visit ask which type to
		// use.
		serverAdd("merch_inventory_types", "{id:3,description:'Conteo completo',movement:'none',fill_each:1,presentation:0,status:1}");
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 21);
		// Item 1 picks the new type, as the check on inventoryType shows.
		clickDialogItem(1);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		HistoryActivity history = next(visit, HistoryActivity.class);
		InventoryEditActivity inventory = next(history, InventoryEditActivity.class);
		assertEquals(3, inventory.inventoryType);

		// Confirming an empty count shows an alert, and the editor stays open.
		menu(inventory, 303);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(latestAlert().isShowing());
		assertFalse(inventory.isFinishing());
		latestAlert().dismiss();
		// Counting only A001 is still partial, so confirming is refused again.
		clickArticle(inventory, "A001");
		enterQuantity("2");
		menu(inventory, 303);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(inventory.isFinishing());
		latestAlert().dismiss();

		// Menu entry 204 leaves a line for every article, six in all, and after that confirming
		// passes.
		menu(inventory, 204);
		assertEquals(6, count("select count(*) from merch_inventory_details where merch_inventory_id=?", String.valueOf(inventory.merchInventoryId)));
		menu(inventory, 303);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(inventory, history);
		runSync(history);
		List<JsonObject> sent = server.stored("merch_inventories");
		assertEquals(1, sent.size());
		assertEquals(3, sent.get(0).get("type").getAsInt());
		// All six lines reach the server with the count.
		assertEquals(6, server.stored("merch_inventory_details").size());
	}

	/** Stock moved from the customer's storage to another customer, with its merchandising form, confirmed and sent by the visit's sync. */
	@Test
	public void inventoryMovementToAnotherCustomerIsSent() {
		// Server config rows turn movements on and give them form list FL02.
		serverAdd("config", "{code:'MERCH.MOVEMENTS',value_i:1}");
		serverAdd("config", "{code:'MERCH.MOVEMENTS.FORM_LIST_CODE',value_s:'FL02'}");
		CustomerVisitActivity visit = openVisit("C004", "1");
		clickAction(visit, 26);
		InventoryMovementHeaderEditActivity header = next(visit, InventoryMovementHeaderEditActivity.class);
		// The create button is found by its label, built from the create text and the name of
		// document type 29.
		Button create = button(header.getWindow().getDecorView(), header.getString(R.string.create) + " "
				+ app.util.SoundPlayer.getDocumentTypeName(header, 29));
		// no destination yet: refused
		click(create);
		// The refusal is an alert, and no movement row is stored yet.
		assertTrue(latestAlert().isShowing());
		assertEquals(0, count("select count(*) from merch_inventory_movements"));
		latestAlert().dismiss();
		click(header.toCustomerButton);
		CustomersActivity customers = next(header, CustomersActivity.class);
		// The customers list is clicked by code with the same helper used for articles.
		clickArticle(customers, "C003");
		returnResult(customers, header);
		click(header.merchandisingButton);
		com.velvonix.mobilesales2.forms.FormEditActivity form = next(header, com.velvonix.mobilesales2.forms.FormEditActivity.class);
		((app.form.field.EditTextItem) form.formsByCode.get("F03")).input.setText("8");
		// Pressing back closes the form with F03 set to 8.
		form.onBackPressed();
		assertTrue(form.isFinishing());
		click(create);
		// Creating returns to the visit, which then opens history and the movement editor.
		returnResult(header, visit);
		HistoryActivity history = next(visit, HistoryActivity.class);
		InventoryMovementEditActivity movement = next(history, InventoryMovementEditActivity.class);
		clickArticle(movement, "A001");
		enterQuantity("3");

		menu(movement, 203);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(movement, history);
		menu(visit, 31);
		runSync(visit);

		List<JsonObject> sent = server.stored("merch_inventory_movements");
		assertEquals(1, sent.size());
		assertEquals("C003", sent.get(0).get("to_customer_code").getAsString());
		// The origin storage B-V01 is set without being picked on this screen.
		assertEquals("B-V01", sent.get(0).get("org_storage_code").getAsString());
		List<JsonObject> details = server.stored("merch_inventory_movement_details");
		assertEquals(1, details.size());
		assertEquals(3.0, details.get(0).get("quantity").getAsDouble(), 0);
		// the movement's form is confirmed with it and sent under its server id
		List<JsonObject> forms = server.stored("form_results");
		assertEquals(1, forms.size());
		assertEquals("FL02", forms.get(0).get("form_list_code").getAsString());
		// The movement refers to its form by the id the server gave the form result.
		assertEquals(forms.get(0).get("id").getAsInt(), sent.get(0).get("form_result_id").getAsInt());
	}

	/** The equipment installed at the customer is listed with its stock. */
	@Test
	public void installedEquipmentIsListed() {
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 30);
		AlertDialog dialog = latestAlert();
		String text = shadowOf(dialog).getMessage().toString();
		// The dialog lists the installed articles with their stock, here 12 of A001.
		assertTrue(text, text.contains("A001: 12"));
		assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}
}
