/*
 * Static bitmap helpers: base64 conversion in both directions, loading from a URL or from a media
 * id or content Uri, then saving and scaling. The URL, Uri and file helpers catch every exception,
 * log it and return null or false, so callers check the result instead of catching.
 */
package taltezo.common.hybridframe.tools;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageTools {

    private static final String TAG = "ImageTools";

    /**
     * base64 (可帶 "data:image/...;base64," 前綴) 轉成圖片，無法解碼時傳回 null。
     */
    public static Bitmap decodeBase64(String input) {
        if (input == null) {
            return null;
        }
        // Everything up to and including the 7-character "base64," is dropped, so
        // "data:image/png;base64,AAAA" leaves "AAAA".
        int comma = input.indexOf("base64,");
        String data = comma >= 0 ? input.substring(comma + 7) : input;
        // decodeByteArray returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 圖片轉成 PNG 的 base64。
     */
    public static String encodeTobase64(Bitmap image) {
        return encode(image, Bitmap.CompressFormat.PNG);
    }

    /**
     * 圖片轉成 JPEG 的 base64。
     */
    public static String encodeJPGTobase64(Bitmap image) {
        return encode(image, Bitmap.CompressFormat.JPEG);
    }

    private static String encode(Bitmap image, Bitmap.CompressFormat format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the best JPEG quality. PNG is lossless and ignores the value.
        image.compress(format, 100, baos);
        // NO_WRAP keeps the output on one line, without a newline every 76 characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            // The cast to HttpURLConnection limits this to HTTP(S) URLs. On the main thread
            // Android throws NetworkOnMainThreadException, which is caught, so the result there is
            // null.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // An error status throws on getInputStream, and a body that is not an image
                // decodes to null.
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromURL: " + e);
            return null;
        }
    }

    /**
     * 以相簿圖片的 id (或完整的 content Uri) 讀出圖片，讀不到時傳回 null。
     */
    public static Bitmap getBitmapWithUriByID(Context context, String id) {
        try {
            // An all-digit id is a MediaStore row id, so "42" becomes the images content Uri with
            // /42 appended. Anything else is parsed as a full Uri, and a null id ends in the
            // catch.
            Uri uri = id.matches("\\d+")
                    ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id))
                    : Uri.parse(id);
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapWithUriByID: " + e);
            return null;
        }
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Returns what compress reports. A path that cannot be opened is caught and reported
            // as false.
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmapToFile: " + e);
            return false;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // filter true smooths the scaled result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 等比例縮放到指定寬度。
     */
    public static Bitmap scaleBitmapByWidth(Bitmap bitmap, int width) {
        // The float cast keeps the fraction until rounding, so 300x100 scaled to width 50 gives
        // 16.67, which rounds to 17. The height never drops below 1.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return scaleBitmap(bitmap, width, height);
    }

    /**
     * 等比例縮放到指定高度。
     */
    public static Bitmap scaleBitmapByHeight(Bitmap bitmap, int height) {
        // Same rule by height: a 400x300 image at height 100 gets a width of round(133.3) = 133.
        int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        return scaleBitmap(bitmap, width, height);
    }
}
