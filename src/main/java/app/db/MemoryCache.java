/*
 * Holds decoded bitmaps by URL in an access-ordered map with a running byte total, bounded by a
 * sixth of the maximum heap. Callers change entries and size themselves while holding this
 * object's lock, then call trimToSize, which evicts from the least recently used end.
 */
package app.db;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MemoryCache {

    public static long sizeOf(Bitmap value) {
        if(value == null)
            return 0;
        // Bytes held by the pixel rows; a 400x300 ARGB_8888 bitmap has 1600 row bytes, giving
        // 480000.
        int k = value.getRowBytes() * value.getHeight();
        return k;
    }

    /**
     * Access order is on, so each get or put moves an entry to the end and iteration starts at the
     * least recently used.
     */
    public final Map<String, Bitmap> entries = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    public long size = 0L;
    public long maxSize = 0L;

    public MemoryCache() {
        // Use a sixth of the maximum heap for this memory cache.
        maxSize = (Runtime.getRuntime().maxMemory() / 6);
        String.valueOf(maxSize / 1024 / 1024);
    }

    // Drops least recently used entries until the cache fits its limit
    public final void trimToSize() {
        if (size > maxSize) {
            final Map<String, Bitmap> map = this.entries;
            final Iterator<Map.Entry<String, Bitmap>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, Bitmap> entry = iter.next();
                size -= sizeOf(entry.getValue());
                iter.remove();
                // Stops as soon as the total fits, so only as many of the oldest entries as needed
                // are removed.
                if (size <= maxSize) break;
            }
            map.size();
        }
    }

}
