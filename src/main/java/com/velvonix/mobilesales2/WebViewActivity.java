/*
 * Shows the server's app-service page in a WebView after giving it the app's session cookie. Each
 * time the activity resumes, it posts a specificFunctions request to that page, and a progress
 * dialog covers each page load until it finishes.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import org.json.JSONObject;

import app.db.ApiClient;
import app.db.UiUtils;

public class WebViewActivity extends DatabaseLockActivity {
    public WebView webView;
    public AlertDialog loadingDialog;

    /**
     * Keeps at most one progress dialog: each page start replaces the old one, and each finish
     * dismisses it.
     */
    public final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                }
                catch (Exception e) {}

                loadingDialog = null;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                }
                catch (Exception e) {}
                finally {
                    loadingDialog = null;
                }
            }

            loadingDialog = UiUtils.createProgressDialog(WebViewActivity.this, getString(R.string.app_name),
                    getString(R.string.receiving_data_ell), false);
            loadingDialog.show();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens inside this WebView rather than being passed to another app.
            view.loadUrl(url);

            return true;
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        String host;

        try {
            URI uri = new URI(ApiClient.baseUrl);
            host = uri.getHost();

            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
        }
        catch (Exception e) {
            // A URL that cannot be parsed, or has no host so getHost returns null, ends up here
            // through the caught exception.
            host = "";
        }

        cm.setCookie(host, ApiClient.sessionCookie);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        webView.setWebViewClient(webViewClient);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen reloads the page, with the form body
        // data={"action":"specificFunctions"}.
        try {
            JSONObject json = new JSONObject()
                    .put("action", "specificFunctions");

            String data = "data=" + json.toString();

            webView.postUrl(ApiClient.baseUrl + "/app-service", data.getBytes("UTF-8"));
        }
        catch (Exception e) {
        }
    }
}
