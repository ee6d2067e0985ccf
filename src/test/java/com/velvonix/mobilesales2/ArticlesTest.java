/*
 * Drives the article list from the promotions screen and from the home menu. One test chooses an
 * article and checks that it narrows the promotions; the other types a barcode into the capture
 * screen and checks the dialog left showing.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Articles browsed, found by barcode, and one chosen for the promotions list. */
public class ArticlesTest extends SalesTestBase {

	@Test
	public void articleChosenInTheSearchFiltersThePromotions() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 4);
		PromosActivity promos = next(main, PromosActivity.class);
		assertEquals(2, rows(promos, 2));
		click(button(promos.getWindow().getDecorView(), promos.getString(R.string.article)));
		ArticlesActivity articles = next(promos, ArticlesActivity.class);
		assertEquals(6, rows(articles, 6));
		// Searches by the code column rather than relying on a row position.
		int pos = -1;
		for (int i = 0; i < 6; i++)
			if ("A001".equals(column(articles, i, "code")))
				pos = i;
		clickRow(articles, pos);
		// Hands the chosen row back to the promotions screen, whose list must then narrow from two
		// rows to the single promotion P01.
		returnResult(articles, promos);
		assertTrue(waitFor(() -> promos.listAdapter.getCount() == 1, 10000));
		assertEquals("P01", column(promos, 0, "code"));
	}

	@Test
	public void scannedBarcodeShowsItsArticle() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 2);
		ArticlesActivity articles = next(main, ArticlesActivity.class);
		rows(articles, 1);
		shadowOf(articles).clickMenuItem(102);
		CaptureActivity camera = next(articles, CaptureActivity.class);
		camera.codeEdit.setText("7861000000059");
		click(camera.scanButton);
		// click already ran the looper for 200 ms, so by now the capture screen must be finishing
		// and a dialog titled with the article's description must be showing.
		assertTrue(camera.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Detergente Blanquito 1 kg", shadowOf(dialog).getTitle().toString());
	}
}
