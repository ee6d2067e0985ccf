/*
 * Takes an invoice on the manual numbering sequence from creation to sync. A preference set after
 * login picks the manual sequence, so the new document starts with a TEMP_ code, and confirming it
 * flags the invoice for a number to be registered. The register screen then takes a code typed on
 * the camera scan screen and saves it to the invoice and its balance debit row. Its result, handed
 * to the history, starts a sync, and the server's newest invoice must carry that code.
 */
package com.velvonix.mobilesales2;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An invoice of the manual sequence gets its printed number (read by the camera) registered, then synced. */
public class SequenceTest extends SalesTestBase {

	@Test
	public void manualNumberIsRegisteredAndSynced() {
		// the user's chosen sequence for invoices is the manual one
		InvoiceEditActivity edit = newDocument(12, () -> RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
				.edit().putString("sequence.1", "MANUAL").commit());
		int id = edit.document.invoiceId;
		String temp = edit.document.invoiceCode;
		assertTrue(temp, temp.startsWith("TEMP_"));
		sell(edit, "A004", "2");
		confirmDocument(edit);
		// Confirming the unnumbered document sets register_bad_sequence to 1; saving a registered
		// number later must clear it to 0.
		assertEquals(1, count("select register_bad_sequence from invoices where _id=?", String.valueOf(id)));

		// as the history starts it once the paper came out
		RegisterSequenceActivity register = Robolectric.buildActivity(RegisterSequenceActivity.class, new Intent()
				.putExtra("object", 1).putExtra("id", id).putExtra("success", true).putExtra("code", temp)
				.putExtra("sequence_code", "SEQ-V01").putExtra("object_code", "MANUAL")).setup().get();
		click(register.findViewById(R.id.readBarCodeBtn));
		CaptureActivity camera = next(register, CaptureActivity.class);
		camera.codeEdit.setText("001-101-000005555");
		click(camera.scanButton);
		// Started from the register screen, the camera screen closes after a single scan, unlike
		// the editor's, which stays open for several.
		assertTrue(camera.isFinishing());
		assertEquals("001-101-000005555", register.codeEdit.getText().toString());
		click(register.saveButton);
		assertEquals(1, count("select count(*) from invoices where _id=? and code='001-101-000005555' and register_bad_sequence=0", String.valueOf(id)));
		assertEquals(1, count("select count(*) from balance_debit where code='001-101-000005555'"));

		assertTrue(register.isFinishing());
		// The register screen was built directly rather than through next, so its result reaches
		// the history by calling onActivityResult by hand.
		history.onActivityResult(1003, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		SyncActivity sync = next(history, SyncActivity.class);
		assertTrue(waitFor(sync::isFinishing, 30000));
		List<JsonObject> invoices = server.stored("invoices");
		// The last invoice the server stored is taken as the one this sync sent.
		assertEquals("001-101-000005555", invoices.get(invoices.size() - 1).get("code").getAsString());
	}
}
