/*
 * Robolectric tests of the promotions listed for a sale being edited and of a loyalty reward
 * document checked with the server. Each test starts a document through the base class, drives the
 * screens with menu and button clicks, and follows the activity each screen starts with next(...).
 * The assertions read the listed rows, the text in the dialogs, the rows the fake server stored,
 * and the local database through count(...).
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.invoice.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promotions that apply to the document being edited, and their conditions and actions. */
public class PromosTest extends SalesTestBase {

	@Test
	public void editorListsThePromotionsOfTheDocument() {
		InvoiceEditActivity edit = newDocument(13);
		// Twelve units of A001 match the quantity that the first promotion's conditions show below
		// as '>= 12'.
		sell(edit, "A001", "12");
		sell(edit, "A002", "1");
		shadowOf(edit).clickMenuItem(206);
		PromosActivity promos = next(edit, PromosActivity.class);
		// listed by the header's conditions (customer, document type, dates); the inactive reward promo is not
		assertEquals(2, rows(promos, 2));
		assertEquals("P01", column(promos, 0, "code"));
		assertEquals("P02", column(promos, 1, "code"));
		// Tapping the first row opens a dialog. ShadowDialog.getLatestDialog returns the dialog
		// shown most recently, and the test casts it to AlertDialog.
		clickRow(promos, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String conditions = ((TextView) dialog.findViewById(R.id.conditionsView)).getText().toString();
		String actions = ((TextView) dialog.findViewById(R.id.actionsView)).getText().toString();
		// The dialog text is passed as the assertion message, so a failure prints what the dialog
		// really showed.
		assertTrue(conditions, conditions.contains("A001") && conditions.contains(">= 12"));
		assertTrue(actions, actions.contains("Gift 1 every 12"));
	}

	/** A loyalty reward document checked with the server and attached to the sale. */
	@Test
	public void rewardDocumentIsCheckedAndAttached() {
		InvoiceEditActivity edit = newDocument(13);
		// The setting is put into the shared session before the menu item is clicked, so the
		// reward screen opens with it already in place.
		UserSession.instance.settings.values.put("rewards.installed", "1");
		shadowOf(edit).clickMenuItem(210);
		RewardDocumentActivity reward = next(edit, RewardDocumentActivity.class);
		reward.documentEdit.setText("RW-1001");
		click(reward.checkButton);
		// waitFor gets a condition and a limit of 10000 ms. The use button turning enabled is the
		// sign that the server check has finished.
		assertTrue(waitFor(() -> reward.useButton.isEnabled(), 10000));
		assertEquals(View.VISIBLE, reward.promoView.getVisibility());
		assertEquals(1, server.stored("crm_reward_documents").get(0).get("status").getAsInt());
		click(reward.useButton);
		assertTrue(reward.isFinishing());
		// Using the document stores it on the edited invoice as a parameter with code 'Reward
		// document'. Exactly one such row must exist.
		assertEquals(1, count("select count(*) from invoice_params where invoice_id=? and code='Reward document' and value='RW-1001'",
				String.valueOf(edit.document.invoiceId)));

		// a used document is refused
		RewardDocumentActivity again = org.robolectric.Robolectric.buildActivity(RewardDocumentActivity.class,
				new android.content.Intent().putExtra("invoice_id", edit.document.invoiceId)).setup().get();
		// A second reward screen is built for the same invoice id and given the same document
		// number that the first check just used.
		again.documentEdit.setText("RW-1001");
		click(again.checkButton);
		// The condition looks up the latest dialog again on every check, because the refusal
		// dialog may not exist yet. It must be an AlertDialog whose message contains 'already
		// used'.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("already used"), 10000));
		// After a refused check the use button stays disabled.
		assertTrue(!again.useButton.isEnabled());
	}
}
