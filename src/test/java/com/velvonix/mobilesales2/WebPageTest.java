package com.velvonix.mobilesales2;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The company-specific functions page is posted with the user's session, so the server answers with the user's page. */
@Config(shadows = {WebPageTest.PostingWebView.class, ManagedDialogsShadow.class}, instrumentedPackages = ThTestBase.OWN_SANDBOX)
public class WebPageTest extends ThTestBase {

	/** Robolectric's WebView loads nothing: this one keeps what the app posts. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		static String url;
		static byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			PostingWebView.url = url;
			PostingWebView.data = data;
		}
	}

	@Test
	public void specificFunctionsPageIsPostedWithTheSessionCookie() throws Exception {
		PostingWebView.url = null;
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 10);
		WebViewActivity web = next(main, WebViewActivity.class);
		assertTrue(web.webView.getSettings().getJavaScriptEnabled());
		assertEquals(server.getBaseUrl() + "/app-service", PostingWebView.url);
		// what the web view would send: the posted form with the cookies the app gave it for the server
		HttpURLConnection c = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(server.getBaseUrl()));
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(PostingWebView.data);
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(page);
		}
		assertTrue(page.toString(StandardCharsets.UTF_8.name()), page.toString(StandardCharsets.UTF_8.name()).contains("Carlos Andrade"));
	}
}
