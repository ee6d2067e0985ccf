/*
 * Catalogue tests on top of SalesTestBase: one pages through CatalogActivity's pager, checks the
 * HTML its WebViews were given, and uses the article search to jump to A003; the other makes a
 * catalogue sale from a visit and checks quantity, total and the shown total. catalogPage, shared
 * with other tests, turns a catalogue screen to a given article's page.
 */
package com.velvonix.mobilesales2;

import android.webkit.WebView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HTML catalogue is browsed page by page and an article is found through the search. */
public class CatalogTest extends SalesTestBase {

	@Test
	public void catalogueShowsItsArticlesAndSearchMovesToOne() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 3);
		CatalogActivity catalog = next(main, CatalogActivity.class);
		// the welcome page and the three articles of the catalogue
		assertEquals(4, catalog.pagerAdapter.getCount());
		// Turning to page 1 without animation and joining every child WebView's last loaded HTML
		// lets the welcome page and the first article's page be checked in one string.
		catalog.articlePager.setCurrentItem(1, false);
		settle(200);
		String pages = "";
		for (int i = 0; i < catalog.articlePager.getChildCount(); i++)
			pages += shadowOf((WebView) catalog.articlePager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
		// the layout's placeholders filled from the article and its prices in the catalogue's price list
		assertTrue(pages, pages.contains("<h1>Catalogo de bebidas y alimentos</h1>"));
		assertTrue(pages, pages.contains("<h2>Agua Cristal 500 ml</h2><p>Bebidas</p>"));
		assertTrue(pages, pages.contains("<td class='code'>A001</td><td class='description'>Agua Cristal 500 ml</td><td class='price'>0.35</td>"));

		// Menu item 167 opens the article search; the chosen row's result returned to the
		// catalogue moves its pager to that article.
		shadowOf(catalog).clickMenuItem(167);
		ArticlesActivity articles = next(catalog, ArticlesActivity.class);
		assertEquals(3, rows(articles, 3));
		// The row is found by its code, not by a fixed position.
		int pos = -1;
		for (int i = 0; i < 3; i++)
			if ("A003".equals(column(articles, i, "code")))
				pos = i;
		clickRow(articles, pos);
		returnResult(articles, catalog);
		assertEquals("A003", catalog.pagerAdapter.items.get(catalog.articlePager.getCurrentItem()).code);
	}

	@Test
	public void catalogueSaleAddsTheShownArticle() {
		// visit and history are inherited fields, not locals.
		visit = visit("C001", "1");
		clickAction(visit, 13);
		InvoiceHeaderEditActivity header = next(visit, InvoiceHeaderEditActivity.class);
		header.catalogCheckBox.setChecked(true);
		click(header.saveButton);
		returnResult(header, visit);
		history = next(visit, HistoryActivity.class);
		InvoiceEditInCatalogActivity sale = next(history, InvoiceEditInCatalogActivity.class);
		// The sale screen is passed where a CatalogActivity is expected, so the A001 page is shown
		// before its info button opens the quantity dialog.
		catalogPage(sale, "A001");
		click(sale.infoButton);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.quantityEdit)).setText("24");
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
		String id = String.valueOf(sale.invoice.invoiceId);
		assertEquals(24, value("select quantity from invoice_details where invoice_id=? and article_code='A001'", id), 0.001);
		// 24 x 0.35 with IVA 15%, shown on the screen's total
		assertEquals(9.66, value("select total from invoices where _id=?", id), 0.001);
		assertEquals(app.db.ApiClient.currencyFormat.format(9.66), sale.totalButton.getText().toString());
	}

	/**
	 * Searches the pages in order and stops at the first with that code; with no such page it
	 * fails with an AssertionError naming the article.
	 */
	static void catalogPage(CatalogActivity catalog, String article) {
		for (int i = 0; i < catalog.pagerAdapter.getCount(); i++)
			if (article.equals(catalog.pagerAdapter.items.get(i).code)) {
				catalog.articlePager.setCurrentItem(i, false);
				settle(100);
				return;
			}
		throw new AssertionError("no page of " + article);
	}
}
