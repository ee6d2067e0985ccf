/*
 * Downloads a URL into the ImageLoader cache file for that URL and adds the traffic to ApiClient's
 * byte counters. Afterwards, on the activity's UI thread, it flushes the traffic counters and
 * reports true or false to the callback. The network and file work blocks the calling thread; only
 * the callback is posted to the UI thread.
 */
package app.handlers;

import android.app.Activity;

import com.velvonix.mobilesales2.SyncActivity;

import app.db.ApiClient;
import app.db.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class FileDownloadTask implements Runnable {
    public final SyncActivity activity;
    public final String url;
    public final ApiClient.BooleanCallback callback;

    @Override
    public final void run() {
        final Activity activity = this.activity;
        String urlString = this.url;

        try {
            // The cache file is looked up from the raw url string, before any base URL is
            // prepended, so a relative path and its full form can map to different files.
            File cacheFile = ImageLoader.getInstance(activity).getCacheFile(urlString);

            // A relative path is joined to ApiClient.baseUrl; for example "/img/a.png" becomes
            // baseUrl + "/img/a.png". Any string that starts with "http", including "https", is
            // used unchanged.
            String fullUrl = urlString.startsWith("http") ? urlString : ApiClient.baseUrl + urlString;
            URL url = new URL(fullUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Only HTTPS connections get the socket factory from ApiClient; plain HTTP keeps the
            // default settings.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                SSLSocketFactory socketFactory = ApiClient.getTrustedSocketFactory();
                httpsConnection.setSSLSocketFactory(socketFactory);
            }

            // Connecting may take up to 10 s and each read up to 240 s; redirects are not
            // followed.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(240000);
            connection.setInstanceFollowRedirects(false);

            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            boolean complete = false;
            try {
                // For HTTP statuses of 400 and above, getInputStream throws. The outer catch then
                // reports false, and the finally block deletes the cache file.
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(cacheFile);

                int bytesRead = ApiClient.copyStream(inputStream, outputStream);

                // A fixed 175 is added to bytesOut for each download, while bytesIn gets the byte
                // count that copyStream returned.
                ApiClient.bytesOut.addAndGet(175);
                ApiClient.bytesIn.addAndGet(bytesRead);
                complete = true;
            } finally {
                // The nested finally blocks make each close run even if an earlier one throws, and
                // they make disconnect and the partial-file cleanup run last.
                try {
                    if (outputStream != null) outputStream.close();
                } finally {
                    try {
                        if (inputStream != null) inputStream.close();
                    } finally {
                        connection.disconnect();
                        // A partial body is not kept under the cache name.
                        if (!complete) cacheFile.delete();
                    }
                }
            }

            // Reached only when nothing threw, including during the closes, so true is reported
            // only after the file is fully written.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ApiClient.flushTraffic(FileDownloadTask.this.activity, false);
                    callback.onResult(true);
                }
            });

        } catch (Exception e) {
            // Any exception reports false: a bad URL, the cache lookup, connecting, copying or
            // closing. Traffic is still flushed on this path.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ApiClient.flushTraffic(FileDownloadTask.this.activity, false);
                    callback.onResult(false);
                }
            });
        }
    }


    public FileDownloadTask(final SyncActivity activity, final String url, final ApiClient.BooleanCallback callback) {
        this.activity = activity;
        this.url = url;
        this.callback = callback;
    }
}
