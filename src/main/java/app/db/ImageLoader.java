/*
 * Shows remote images in views through three lookups: an in-memory bitmap cache, a file in the app
 * cache directory named by ApiClient.sha256Hex of the URL, then an HTTP download. displayImage
 * records in viewUrls which URL each view currently wants, then either shows a cached bitmap at
 * once or queues a FetchTask on a five-thread pool. FetchTask reads or downloads the file, decodes
 * it scaled toward the requested size, stores the result in memoryCache and posts a DisplayTask to
 * the view's activity, which sets the bitmap or an error image. FetchTask and DisplayTask both
 * check viewUrls, so a view rebound to another URL skips the older result.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.velvonix.mobilesales2.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public final class ImageLoader
{
    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static ImageLoader instance;

    public final MemoryCache memoryCache = new MemoryCache();

    /**
     * Latest URL requested per view; weak keys let discarded views be collected, and the
     * synchronized wrapper lets pool threads read while the UI thread writes.
     */
    public final Map<View, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());

    /**
     * True when the view has since been given a different URL or its entry is gone, meaning this
     * request's result must not be shown.
     */
    public static boolean isViewStale(ImageLoader loader, LoadRequest task)
    {
        String view_url = loader.viewUrls.get(task.view);
        return view_url == null || !view_url.equals(task.url);
    }

    public final void displayImage(String url, ImageView view, int image_size)
    {
        // Recorded before any lookup so that an older FetchTask for the same view finds itself
        // stale.
        viewUrls.put(view, url);
        Map<String, Bitmap> entries = memoryCache.entries;
        Bitmap bitmap;
        try
        {
            // get on the access-ordered map also moves the entry to the most recently used end,
            // keeping it away from trimming.
            if (entries.containsKey(url))
                bitmap = entries.get(url);
            else
                bitmap = null;
        }
        catch (NullPointerException e)
        {
            bitmap = null;
        }

        if (bitmap != null)
        {
            if (view instanceof ImageView)
            {
                ((ImageView) view).setImageBitmap(bitmap);
            }
            else
            {
                final BitmapDrawable d = new BitmapDrawable(view.getResources(), bitmap);
                d.setTileModeX(Shader.TileMode.REPEAT);
                d.setTileModeY(Shader.TileMode.REPEAT);
                view.setBackground(d);
            }
        }
        else
        {
            // On a miss the fetch is queued and the download placeholder shown until DisplayTask
            // replaces it.
            FetchTask task = new FetchTask(new LoadRequest(url, view, image_size));
            executor.submit(task);
            if (view instanceof ImageView)
            {
                ((ImageView) view).setImageResource(R.drawable.download);
            }
        }
    }

    public final ExecutorService executor;
    public final File cacheDir;

    public ImageLoader(Context context)
    {
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5,
            context.getResources().getDisplayMetrics()
        );
        // At most five fetches run at once; further FetchTasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);

        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    public static ImageLoader getInstance(Context context)
    {
        // The context is used only on the first call; later calls return the existing loader
        // whatever context they pass.
        if (instance != null) return instance;
        instance = new ImageLoader(context);
        return instance;
    }

    /**
     * One display request: the URL, the target view and the size that decodeSampledBitmap scales
     * toward.
     */
    public final class LoadRequest
    {
        public final String url;
        public View view = null;
        public final int size;

        public LoadRequest(String url, ImageView view, int size)
        {
            this.url = url;
            this.view = view;
            this.size = size;
        }
    }

    public final class FetchTask implements Runnable
    {
        public final LoadRequest request;

        public FetchTask(LoadRequest request)
        {
            this.request = request;
        }

        @Override
        public final void run()
        {
            // Skips all work when the view was rebound before this task ran.
            if (isViewStale(ImageLoader.this, request)) return;

            final String url = request.url;
            File cache = getCacheFile(url);
            Bitmap bitmap = null;

            // A cached file that fails to decode leaves bitmap null and falls through to a fresh
            // download that overwrites it.
            if (cache.exists()) {
                bitmap = decodeSampledBitmap(cache, request.size);
            }
            if (bitmap == null) {
                try
                {
                    final String full_url;
                    // Relative paths are joined to ApiClient.baseUrl; anything starting with http,
                    // which includes https, is used as is.
                    if (url.startsWith("http"))
                        full_url = url;
                    else
                        full_url = ApiClient.baseUrl + url;
                    URL u = new URL(full_url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    if (conn instanceof HttpsURLConnection) {
                        HttpsURLConnection sslConn = (HttpsURLConnection) conn;
                        sslConn.setSSLSocketFactory(ApiClient.getTrustedSocketFactory());
                    }

                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(240000);
                    conn.setInstanceFollowRedirects(false);
                    InputStream is = null;
                    OutputStream os = null;
                    boolean complete = false;
                    try
                    {
                        is = conn.getInputStream();
                        os = new FileOutputStream(cache);
                        ApiClient.copyStream(is, os);
                        // Closing inside the try means a failed final write leaves complete false;
                        // the second close in finally then does nothing harmful.
                        os.close();
                        complete = true;
                    }
                    finally
                    {
                        closeQuietly(is);
                        closeQuietly(os);
                        conn.disconnect();
                        // A partial body is not kept under the cache name.
                        if (!complete) cache.delete();
                    }
                    // Decoded from the saved file rather than the network stream, because
                    // decodeSampledBitmap opens the file twice, once for bounds and once for
                    // pixels. Any other failure in this block leaves bitmap null.
                    bitmap = decodeSampledBitmap(cache, request.size);
                }
                catch (Throwable ex)
                {
                    // Out of memory: drop every cached bitmap
                    if (ex instanceof OutOfMemoryError)
                    {
                        // Locks the same monitor as the insertion below, so the map and size are
                        // reset together.
                        synchronized (memoryCache)
                        {
                            try
                            {
                                memoryCache.entries.clear();
                                memoryCache.size = 0L;
                            }
                            catch (NullPointerException e)
                            {
                            }
                        }
                    }
                }
            }
            // A null bitmap is stored too, with size 0, so the next displayImage finds the key
            // with a null value and queues another fetch.
            Map<String, Bitmap> entries = memoryCache.entries;
            synchronized (memoryCache)
            {
                try
                {
                    // The old entry's bytes are subtracted first so replacing a URL does not count
                    // it twice; swapping a 4 MB bitmap for a 1 MB one lowers size by 3 MB.
                    if (entries.containsKey(url))
                        memoryCache.size -= MemoryCache.sizeOf(entries.get(url));
                    entries.put(url, bitmap);
                    memoryCache.size += MemoryCache.sizeOf(bitmap);
                    // If this bitmap alone exceeds maxSize, trimming empties the map, this entry
                    // last, since it sits at the most recently used end.
                    memoryCache.trimToSize();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
            // Checked again because the view may have been rebound during the download.
            if (isViewStale(ImageLoader.this, request)) return;
            DisplayTask task = new DisplayTask(bitmap, request);
            // Requires the view's context to be an Activity, whose UI thread then runs the
            // DisplayTask.
            Activity activity = (Activity) request.view.getContext();
            activity.runOnUiThread(task);
        }
    }

    /**
     * Close failures are ignored because the stream is finished with either way.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try { c.close(); } catch (IOException e) { }
    }

    public final File getCacheFile(String url)
    {
        // One file per URL in the app cache directory, so the same URL maps to the same file and a
        // later run reuses it.
        return new File(cacheDir, ApiClient.sha256Hex(url));
    }

    public final class DisplayTask implements Runnable
    {
        public final Bitmap bitmap;
        public final LoadRequest request;

        public DisplayTask(Bitmap bitmap, LoadRequest request)
        {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public final void run()
        {
            // Last check, made on the UI thread just before drawing.
            if (isViewStale(ImageLoader.this, request)) return;

            if (bitmap != null)
            {
                if (request.view instanceof ImageView)
                {
                    ((ImageView) request.view).setImageBitmap(bitmap);
                }
                else
                {
                    final BitmapDrawable d = new BitmapDrawable(request.view.getResources(), bitmap);
                    d.setTileModeX(Shader.TileMode.REPEAT);
                    d.setTileModeY(Shader.TileMode.REPEAT);
                    request.view.setBackground(d);
                }
            }
            else
            {
                // A failed load shows the error drawable only on ImageViews; other views keep
                // their current background.
                if (request.view instanceof ImageView)
                {
                    ((ImageView) request.view).setImageResource(R.drawable.download_error);
                }
            }
        }
    }

    public static Bitmap decodeSampledBitmap(File file, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the header for width and height, allocating no pixels.
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                closeQuietly(boundsStream);
            }
            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;
            // Halves while both halves stay at least size, giving the largest power-of-two sample
            // that keeps each edge at or above size; a 1600x1200 image with size 300 goes to
            // 800x600 (2), then 400x300 (4), then 200x150 fails, so it decodes at 400x300. If the
            // header cannot be read, the bounds are -1, the loop does not run and the second
            // decode returns null.
            while (width / 2 >= size && height / 2 >= size) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            BitmapFactory.Options newOptions = new BitmapFactory.Options();
            newOptions.inSampleSize = sampleSize;
            FileInputStream stream = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(stream, null, newOptions);
            } finally {
                closeQuietly(stream);
            }
        } catch (FileNotFoundException e) {
            // A missing file yields null, which callers treat like a failed decode.
            return null;
        }
    }
}
