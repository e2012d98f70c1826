/*
 * Checks the static string, image and barcode helpers. It runs under Robolectric's native graphics
 * mode, so bitmaps are actually drawn, encoded and decoded. The tests cover string cleanup, a
 * base64 image round trip, aspect-preserving scaling, and barcodes drawn and then read back.
 */
package taltezo.common.hybridframe.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    @Test
    public void stringRules() {
        // Leading and trailing whitespace and the newline are trimmed, the double slash is
        // collapsed, and '..' removes the segment before it.
        assertEquals("/data/files/menu/index.html", StringTools.cleanString(" /data//files/../menu/index.html\n"));
        assertEquals("", StringTools.replaceNullToEmpty(null));
        // A non-null value becomes its string form.
        assertEquals("3", StringTools.replaceNullToEmpty(3));
        // BluetoothLeService cuts this into the 8-4-4-4-12 form the page stores
        assertEquals("0AFF10", StringTools.byte2hex(new byte[]{0x0a, (byte) 0xff, 0x10}));
    }

    @Test
    public void base64RoundTripAndScaling() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // decodeBase64 accepts the data URL prefix. The width and a red pixel prove the round
        // trip.
        Bitmap decoded = ImageTools.decodeBase64("data:image/png;base64," + ImageTools.encodeTobase64(bitmap));
        assertEquals(400, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(10, 10));

        // Scaling keeps the aspect ratio: 400x200 scaled to width 100 gives height 50, and scaled
        // to height 100 gives width 200.
        Bitmap byWidth = ImageTools.scaleBitmapByWidth(bitmap, 100);
        assertEquals(100, byWidth.getWidth());
        assertEquals(50, byWidth.getHeight());
        Bitmap byHeight = ImageTools.scaleBitmapByHeight(bitmap, 100);
        assertEquals(200, byHeight.getWidth());
    }

    @Test
    public void barcodeDrawThenRead() {
        // A QR code comes out square. Reading it returns a JSON array of objects holding format
        // and text.
        Bitmap qr = BarcodeTools.drawBarcodeWithScreenWidth("https://example.org/a?b=1", "QR_CODE");
        assertEquals(qr.getWidth(), qr.getHeight());
        String json = BarcodeTools.readMultipleBarCode(qr);
        assertEquals("[{\"format\":\"QR_CODE\",\"text\":\"https://example.org/a?b=1\"}]", json);

        // CODE_128 is drawn wider than it is tall.
        Bitmap code128 = BarcodeTools.drawBarcodeWithScreenWidth("AB12345678", "CODE_128");
        assertTrue(code128.getWidth() > code128.getHeight());
        assertTrue(BarcodeTools.readMultipleBarCode(code128).contains("AB12345678"));

        // A blank white image gives null rather than an empty array.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(BarcodeTools.readMultipleBarCode(blank));
    }

    /**
     * An unknown format name is refused with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownBarcodeFormatIsRefused() {
        BarcodeTools.drawBarcodeWithScreenWidth("123", "NOT_A_FORMAT");
    }
}
