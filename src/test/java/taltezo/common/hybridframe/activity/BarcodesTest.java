/*
 * Drives the page's ExtCall bridge against a MainActivity opened by AppHost and checks what comes
 * back through the last URL loaded into the page. Activities the bridge starts (the bill scanner,
 * the file picker, the file viewer) stay queued on the main activity's shadow, because
 * AppHost.pump is never run here. Each test therefore builds those activities itself and hands
 * their results back to the main activity by hand. Native graphics mode lets barcodes be drawn and
 * decoded as real bitmaps.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.tools.BarcodeTools;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.view.WebviewView;
import tw.org.taitra.miceiti.R;

/**
 * The bill scanner, barcode images for the page, and barcodes read from pictures and files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodesTest {

    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        AppHost host = new AppHost();
        // The bridge is reached with camera permission already granted, and one camera is
        // registered at id 0 so a scanner can find one.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /**
     * Asks for a scanner the way the page does; main only queues the start for a result, so the
     * scanner is built from that queued intent and is not tracked by AppHost.
     */
    private EzBillZXingScanner billScanner(String function) throws Exception {
        callBridge(page, "postMessage", "{\"function\":\"" + function + "\",\"title\":\"繳費\",\"callback\":\"onBill\"}");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(EzBillZXingScanner.class, asked.intent).setup().get();
    }

    private void next(EzBillZXingScanner scanner) {
        scanner.findViewById(R.id.btn_next).performClick();
        // The scanner was built outside main, so its result code and intent are passed to main
        // explicitly; idling the main looper lets main answer the page before the test reads it.
        shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void billScannerChecksTheRulesAndSendsTheFields() throws Exception {
        // One rule for agency ABC: barcode lengths of 9, 16 and 15, bill_ym taken from characters
        // 1-5 of barcode 2, and amount from characters 10-15 of barcode 3.
        callBridge(page, "postMessage", "{\"function\":\"setEzbillBarcodeRule\",\"callback\":\"onRule\",\"rules\":\"{\\\"list\\\":[{"
                + "\\\"agency_code\\\":\\\"ABC\\\",\\\"barcode1_length\\\":9,\\\"barcode2_length\\\":16,\\\"barcode3_length\\\":15,"
                + "\\\"collection_date\\\":\\\"barcode1.1-6\\\",\\\"payment_deadline\\\":\\\"barcode1.1-6\\\","
                + "\\\"bill_ym\\\":\\\"barcode2.1-5\\\",\\\"amount\\\":\\\"barcode3.10-15\\\"}]}\"}");
        EzBillZXingScanner scanner = billScanner("openEzBillScanner");
        // The QR result is given first, yet the first field ends up holding the 9-character
        // CODE_39 value, as the assertion below shows.
        scanner.handleResult(new Result("http://x", null, null, BarcodeFormat.QR_CODE));
        scanner.handleResult(new Result("113120ABC", null, null, BarcodeFormat.CODE_39));
        scanner.handleResult(new Result("11311AAAAAAAAAAA", null, null, BarcodeFormat.CODE_39));
        scanner.handleResult(new Result("999999999000150", null, null, BarcodeFormat.CODE_39));
        assertEquals("113120ABC", ((EditText) scanner.findViewById(R.id.et_barcode_1)).getText().toString());

        // The third barcode is cleared and then retyped between two presses of the input button,
        // so the sent fields must come from the typed value.
        scanner.findViewById(R.id.btn_delete_barcode_3).performClick();
        assertEquals("", ((EditText) scanner.findViewById(R.id.et_barcode_3)).getText().toString());
        scanner.findViewById(R.id.btn_input).performClick();
        ((EditText) scanner.findViewById(R.id.et_barcode_3)).setText("999999999000200");
        scanner.findViewById(R.id.btn_input).performClick();
        next(scanner);

        String js = lastSentToPage(page);
        // 999999999000200 has 15 characters, so the rule applies: characters 10-15 are 000200,
        // sent as number 200, and characters 1-5 of 11311AAAAAAAAAAA give bill_ym 11311.
        assertTrue(js, js.contains("\"string\":\"999999999000200\""));
        assertTrue(js, js.contains("\"name\":\"agency_code\",\"string\":\"ABC\""));
        assertTrue(js, js.contains("\"name\":\"bill_ym\",\"string\":\"11311\""));
        assertTrue(js, js.contains("\"name\":\"amount\",\"number\":200"));

        // a field retyped by hand that no longer fits the rule: the barcodes go back alone
        scanner = billScanner("openEzBillScanner");
        scanner.handleResult(new Result("113120ABC", null, null, BarcodeFormat.CODE_39));
        scanner.handleResult(new Result("11311AAAAAAAAAAA", null, null, BarcodeFormat.CODE_39));
        scanner.handleResult(new Result("999999999000150", null, null, BarcodeFormat.CODE_39));
        scanner.findViewById(R.id.btn_input).performClick();
        ((EditText) scanner.findViewById(R.id.et_barcode_3)).setText("9999");
        scanner.findViewById(R.id.btn_input).performClick();
        next(scanner);
        js = lastSentToPage(page);
        assertTrue(js, js.contains("\"string\":\"9999\"") && !js.contains("agency_code"));
    }

    @Test
    public void parkingBillTakesTwoBarcodes() throws Exception {
        // No rule is set in this test; the two fields are typed directly, and only barcode 1 and
        // barcode 2 are expected in the reply.
        EzBillZXingScanner scanner = billScanner("openEzBillScannerForParking");
        ((EditText) scanner.findViewById(R.id.et_barcode_1)).setText("A12345678");
        ((EditText) scanner.findViewById(R.id.et_barcode_2)).setText("B123456789012345");
        next(scanner);
        String js = lastSentToPage(page);
        assertTrue(js, js.contains("barcode2") && !js.contains("barcode3"));
    }

    @Test
    public void genBarcodeSendsTheImageAndRefusesAnUnknownFormat() throws Exception {
        callBridge(page, "genBarcode", "票號-001", "QR_CODE");
        String js = lastSentToPage(page);
        String prefix = "javascript:window.ExtCall.responseResult(returnGetBarcodeResult('";
        assertTrue(js.startsWith(prefix));
        // The image is the base64 text between the prefix and the last three characters of the
        // URL; decoding it and reading it back must give the non-ASCII ticket text.
        Bitmap qr = ImageTools.decodeBase64(js.substring(prefix.length(), js.length() - 3));
        assertTrue(BarcodeTools.readMultipleBarCode(qr).contains("票號-001"));
        // callBridge invokes the method reflectively, so an exception thrown inside it arrives
        // wrapped in InvocationTargetException. The AssertionError is not caught here, so the test
        // fails if no exception is thrown.
        try {
            callBridge(page, "genBarcode", "1", "NO_SUCH");
            throw new AssertionError("refused");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void barcodesReadFromPicturesAndFilesReachThePage() throws Exception {
        // An empty 50x50 bitmap holds no code, so the reply is a dialog showing could_not_barcode
        // rather than a call to the page.
        String blank = ImageTools.encodeTobase64(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        callBridge(page, "sendImageParseBarcode", blank, "onParse");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.could_not_barcode),
                ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.tv_message)).getText().toString());
        callBridge(page, "sendImageParseBarcode", ImageTools.encodeTobase64(BarcodeTools.drawBarcodeWithScreenWidth("P-1", "QR_CODE")), "onParse");
        assertTrue(lastSentToPage(page).contains("P-1"));

        // The QR is written as a PNG file, so this path reads the code from a file chosen through
        // the document picker.
        File picture = new File(main.getCacheDir(), "code.png");
        Bitmap code = BarcodeTools.drawBarcodeWithScreenWidth("FILE-42", "QR_CODE");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        callBridge(page, "postMessage", "{\"function\":\"openImageToBarcode\",\"callback\":\"onFile\",\"title\":\"圖片\","
                + "\"fileFormat\":\"image\",\"button_action\":\"barcode\"}");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker is answered with the file's Uri; main then queues the file viewer as a plain
        // start, not one for a result.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        FileViewerActivity fileViewer = Robolectric.buildActivity(FileViewerActivity.class, viewer).setup().get();
        // Pressing the viewer's barcode button and idling the main looper sends the decoded
        // FILE-42 to the page's onFile callback.
        fileViewer.findViewById(R.id.btn_barcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastSentToPage(page), lastSentToPage(page).startsWith("javascript:window.ExtCall.responseResult(onFile('")
                && lastSentToPage(page).contains("FILE-42"));
    }
}
