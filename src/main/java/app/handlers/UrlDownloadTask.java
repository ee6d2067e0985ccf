/*
 * Background download of a database file: creates a ".db" file named by the current millisecond
 * count in the cache dir, records its path on the activity, and copies the URL body into it. Then,
 * on the UI thread, it dismisses the progress dialog, restores the database from the file and
 * deletes it. Any failure dismisses the dialog and shows the exception message instead.
 */
package app.handlers;

import android.app.AlertDialog;
import android.app.Dialog;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.AppPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class UrlDownloadTask implements Runnable {

    public final Dialog dialog;
    public final String url;
    public final AppPreferenceActivity activity;

    public UrlDownloadTask(AppPreferenceActivity activity, String url, AlertDialog d) {
        this.activity = activity;
        this.url = url;
        this.dialog = d;
    }

    @Override
    public void run() {
        String res = url;
        AppPreferenceActivity activity = this.activity;

        try {
            File dir = activity.getApplicationContext().getCacheDir();
            if (!dir.isDirectory())
                dir.mkdirs();

            File file = new File(dir, String.valueOf(System.currentTimeMillis()) + ".db");
            // The path is stored on the activity before downloading because the UI-thread step
            // below reads it from there.
            activity.downloadPath = file.getAbsolutePath();

            // relative paths are resolved against the server base address
            if (!res.startsWith("http"))
                res = ApiClient.baseUrl + res;

            URL url = new URL(res);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // HTTPS connections use the socket factory from ApiClient; plain HTTP ones are left as
            // opened.
            if (conn instanceof HttpsURLConnection)
                ((HttpsURLConnection) conn).setSSLSocketFactory(ApiClient.getTrustedSocketFactory());

            // Allows 10 seconds to connect and 240 seconds between reads, and redirects are not
            // followed automatically.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(240000);
            conn.setInstanceFollowRedirects(false);

            InputStream is = null;
            OutputStream os = null;
            boolean copied = false;
            try {
                is = conn.getInputStream();
                os = new FileOutputStream(file);
                int written = ApiClient.copyStream(is, os);
                // Traffic counters: a fixed 175 bytes is added as sent and the copied byte count
                // as received.
                ApiClient.bytesOut.addAndGet(175);
                ApiClient.bytesIn.addAndGet(written);
                is.close();
                os.close();
                // copied is set only after both streams close without error; otherwise the finally
                // block deletes the partial file.
                copied = true;
            } finally {
                if (is != null)
                    try { is.close(); } catch (Exception ignored) { }
                if (os != null)
                    try { os.close(); } catch (Exception ignored) { }
                conn.disconnect();
                if (!copied)
                    file.delete();
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.dismiss();

                    activity.restoreDatabase(activity.downloadPath);

                    File file = new File(activity.downloadPath);
                    file.delete();
                }
            });
        } catch (final Exception e) {
            // The message is captured here for the UI-thread runnable; when the copy failed, the
            // finally block has already deleted the partial file.
            final String msg = e.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.dismiss();

                    UiUtils.showErrorDialog(activity, msg);
                }
            });
        }
    }
}
