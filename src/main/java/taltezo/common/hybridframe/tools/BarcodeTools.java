/*
 * Converts between text and barcode images with zxing. drawBarcodeWithScreenWidth encodes a string
 * into a BitMatrix sized from the device's screen width and paints it pixel by pixel into a
 * Bitmap. readMultipleBarCode binarizes a Bitmap's pixels, scans them for several barcodes, and
 * returns what it finds as a JSON array. Both methods are static and keep no state.
 */
package taltezo.common.hybridframe.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeTools {

    /**
     * 以螢幕寬度畫出條碼 (內容以 UTF-8 編碼)：QR_CODE、DATA_MATRIX、AZTEC 為正方形，其餘一維條碼高度為寬度的三分之一。
     * barcodeFormat 為 zxing 的 BarcodeFormat 名稱，不認得的格式或無法編碼的內容丟出 IllegalArgumentException。
     */
    public static Bitmap drawBarcodeWithScreenWidth(String content, String barcodeFormat) {
        // valueOf needs the exact enum name, such as "QR_CODE". A null name throws
        // NullPointerException.
        BarcodeFormat format = BarcodeFormat.valueOf(barcodeFormat);
        // System resources give the full display width, independent of any activity. On a
        // 1080-pixel screen a CODE_128 code is requested at 1080 by 360.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC;
        int height = square ? width : width / 3;
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The returned matrix can differ from the requested size, so the loops below use its
            // own width and height.
            matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major fill: module (x, y) goes to index y*width+x, black when set and white
                // otherwise.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * 讀出圖片中所有條碼，傳回 [{"format":"QR_CODE","text":"..."}, ...]，找不到條碼時傳回 null。
     */
    public static String readMultipleBarCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the bitmap into ARGB ints. The stride equals the width because the array holds
        // the whole image with no padding.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer picks black and white with local thresholds, which copes with uneven
        // lighting better than one global threshold.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time to find codes that a quick pass would miss.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // The generic reader finds one code, then searches the regions around it for more, so
            // several codes in one picture can be reported.
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binaryBitmap, hints);
            List<Map<String, String>> list = new ArrayList<>();
            for (Result result : results) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("format", result.getBarcodeFormat().name());
                item.put("text", result.getText());
                list.add(item);
            }
            return new GsonBuilder().disableHtmlEscaping().create().toJson(list);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
