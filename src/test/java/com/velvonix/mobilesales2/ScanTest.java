package com.velvonix.mobilesales2;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Codes typed into the camera scan screen reach the document editor that asked for them. */
public class ScanTest extends SalesTestBase {

	@Test
	public void cameraScanAddsTheArticleOfTheBarcodeAsALine() {
		InvoiceEditActivity edit = newDocument(13);
		String id = String.valueOf(edit.document.invoiceId);
		shadowOf(edit).clickMenuItem(102);
		CaptureActivity camera = next(edit, CaptureActivity.class);
		camera.codeEdit.setText("7861000000028");
		click(camera.scanButton);
		camera.codeEdit.setText("7861000000028");
		click(camera.scanButton);
		// the box's own barcode starts a line of its own unit
		camera.codeEdit.setText("1861000000028");
		click(camera.scanButton);
		assertEquals(2, value("select quantity from invoice_details where invoice_id=? and article_code='A002' and unit_code='UND'", id), 0.001);
		assertEquals(1, value("select quantity from invoice_details where invoice_id=? and article_code='A002' and unit_code='CAJ'", id), 0.001);
		assertTrue(camera.feedbackView.getText().toString().contains("Gaseosa Colita"));
		// the editor's line page shows both lines
		assertTrue(waitFor(() -> edit.listAdapter.getCount() == 2, 5000));
	}
}
