/*
 * Wraps a string-keyed LruCache that is sized in bytes. get returns null on a miss.
 */
package taltezo.common.hybridframe.data;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 圖示的記憶體快取：最多用到可用記憶體的八分之一，超過時先丟掉最久沒用的。
 */
public class MemoryCache {

    /**
     * Capacity is in bytes because sizeOf reports each bitmap's byte count. With a 256 MB heap
     * limit the cache holds about 32 MB.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public Bitmap get(String id) {
        return cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        // A null id or bitmap is dropped silently, since LruCache rejects nulls with an exception.
        if (id != null && bitmap != null) {
            cache.put(id, bitmap);
        }
    }
}
