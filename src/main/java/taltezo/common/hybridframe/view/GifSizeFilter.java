/*
 * Picker filter that accepts every non-GIF file at once. A GIF is first checked against its
 * reported byte size, then its bounds are read without decoding pixels and compared with the
 * minimum width and height.
 */
package taltezo.common.hybridframe.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zhihu.matisse.filter.Filter;

import java.io.InputStream;

/**
 * 相簿選擇的 GIF 限制：寬或高小於最小值、或檔案大於 maxSize 位元組的 GIF 不收；其他檔案都收。
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    public boolean accept(Context context, Uri uri) {
        // A null MIME type also counts as not GIF and is accepted.
        if (!"image/gif".equals(context.getContentResolver().getType(uri))) {
            return true;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // A missing cursor or an empty result skips the size check rather than rejecting the
            // file.
            if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) > mMaxSize) {
                return false;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            // A stream that cannot be opened or read rejects the GIF.
            return false;
        }
        // When decoding fails, outWidth and outHeight stay at -1, so the GIF fails for any
        // non-negative minimum.
        return options.outWidth >= mMinWidth && options.outHeight >= mMinHeight;
    }
}
