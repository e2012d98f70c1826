/*
 * Tests the two barcode scanner activities opened by the page's openScancode bridge call. Setup
 * grants the camera permission and registers one back-facing camera before opening home. Each test
 * builds the scanner activity that main started for a result and feeds its camera a synthetic NV21
 * preview frame holding a barcode. It then passes the scanner's result back to main and checks the
 * callback string sent to the page. Both also check that pausing releases the camera and resuming
 * takes it again.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.view.WebviewView;
import tw.org.taitra.miceiti.R;

/**
 * The barcode scanners, fed by Robolectric's camera with preview frames that hold a barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {

    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        AppHost host = new AppHost();
        // Done before openHome, so the permission and camera are in place when a scanner later
        // asks for the camera.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /** An NV21 frame of the camera's preview size whose luminance is the barcode, centred. */
    static byte[] frame(Camera camera, String text, BarcodeFormat format, android.graphics.Rect area) throws Exception {
        // NV21 is a w*h luminance plane followed by w*h/2 bytes of interleaved chroma, so a
        // 640x480 preview needs 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // With no area, the whole frame is used; the zxing test passes the view's framing
        // rectangle so the code lies inside the region it decodes.
        area = area != null ? area : new android.graphics.Rect(0, 0, w, h);
        byte[] data = new byte[w * h * 3 / 2];
        // Luminance 255 is the white background; barcode modules are later set to 0.
        Arrays.fill(data, (byte) 255);
        // The code's side is three quarters of the area's shorter edge. A 640x480 area gives 360:
        // a 360x360 QR code, or a 360x120 request for linear formats.
        int side = Math.min(area.width(), area.height()) * 3 / 4;
        BitMatrix m = new MultiFormatWriter().encode(text, format, side, format == BarcodeFormat.QR_CODE ? side : side / 3);
        // Uses the matrix's own size, which the writer decides, so the code is centred on the area
        // as actually encoded.
        int x0 = area.centerX() - m.getWidth() / 2, y0 = area.centerY() - m.getHeight() / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Row-major index into the luminance plane, offset by the code's top-left
                    // corner.
                    data[(y0 + y) * w + x0 + x] = 0;
                }
            }
        }
        // Chroma bytes of 128 carry no colour, leaving a grey-scale frame.
        Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    private <T extends Activity> org.robolectric.android.controller.ActivityController<T> started(Class<T> type) {
        // Takes the next activity main started for a result and checks that it targets the
        // expected scanner class. It then builds that activity from the same intent through
        // create, start and resume.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked.intent).setup();
    }

    private <T extends Activity> T scanner(Class<T> type) {
        return started(type).get();
    }

    /**
     * Hands the scanner's result code and intent back to main, then idles the main looper so the
     * page callback is sent before the assertions.
     */
    private void resultToMain(Activity scanner) {
        ShadowActivity s = shadowOf(scanner);
        shadowOf(main).receiveResult(scanner.getIntent(), s.getResultCode(), s.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 20 ms sleeps, idling the main looper each round so work posted
     * from camera threads runs. On timeout it returns quietly and leaves the next assertion to
     * fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void zxingScannerReadsTheFrameAndCloseCancels() throws Exception {
        callBridge(page, "postMessage", "{\"function\":\"openScancode\",\"scanner\":\"zxing\",\"callback\":\"onCode\"}");
        ZXingScanner scanner = scanner(ZXingScanner.class);
        Object view = ReflectionHelpers.getField(scanner, "zXingScannerView");
        // The scanner view opens its camera off the main thread, so the test waits until the
        // wrapper field is set.
        waitFor(() -> ReflectionHelpers.getField(view, "mCameraWrapper") != null);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraWrapper"), "mCamera");
        // the display makes the preview's surface
        android.view.SurfaceView surface = ReflectionHelpers.getField(view, "mPreview");
        // Calls every registered SurfaceHolder callback, as a real display would, so the view
        // starts its preview.
        for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
            c.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        }
        // the camera hands a frame to the scanner view, its preview callback
        ((Camera.PreviewCallback) view).onPreviewFrame(frame(camera, "ZX-12345", BarcodeFormat.QR_CODE,
                ((me.dm7.barcodescanner.core.BarcodeScannerView) view).getFramingRectInPreview(640, 480)), camera);
        // A successful read sets the result and finishes the scanner.
        waitFor(scanner::isFinishing);
        resultToMain(scanner);
        assertEquals("javascript:window.ExtCall.responseResult(onCode('ZX-12345'))", lastSentToPage(page));

        // The positional form with no callback name, used here only to open a second scanner.
        callBridge(page, "openScancode", "zxing");
        org.robolectric.android.controller.ActivityController<ZXingScanner> paused = started(ZXingScanner.class);
        ZXingScanner closed = paused.get();
        // the camera is let go while the scanner is behind another screen, and taken again after
        Object closedView = ReflectionHelpers.getField(closed, "zXingScannerView");
        waitFor(() -> ReflectionHelpers.getField(closedView, "mCameraWrapper") != null);
        paused.pause();
        assertEquals(null, ReflectionHelpers.<Object>getField(closedView, "mCameraWrapper"));
        paused.resume();
        waitFor(() -> ReflectionHelpers.getField(closedView, "mCameraWrapper") != null);
        assertTrue(ReflectionHelpers.getField(closedView, "mCameraWrapper") != null);
        closed.findViewById(R.id.iv_close).performClick();
        // The close button finishes the scanner with RESULT_CANCELED, so the page gets no code.
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void zbarScannerReadsTheFrame() throws Exception {
        callBridge(page, "openScancode", "zbar");
        org.robolectric.android.controller.ActivityController<ZBarScanner> opened = started(ZBarScanner.class);
        ZBarScanner scanner = opened.get();
        // behind another screen the camera is released, and opened again when the scanner is back
        opened.pause();
        assertEquals(null, ReflectionHelpers.<Object>getField(scanner, "mCamera"));
        opened.resume();
        CameraPreview preview = ReflectionHelpers.getField(scanner, "mPreview");
        // The zbar preview starts on surfaceChanged, so a 320x240 size is supplied by hand.
        preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        // The shadow camera hands the frame straight to the preview callback, so the scanner is
        // already finishing on the next line.
        shadowOf(camera).invokePreviewCallback(frame(camera, "4006381333931", BarcodeFormat.EAN_13, null));
        assertTrue(scanner.isFinishing());
        resultToMain(scanner);
        // With no callback named, the answer goes to returnGetScancodeResult, with a leading space
        // inside responseResult.
        assertEquals("javascript:window.ExtCall.responseResult( returnGetScancodeResult('4006381333931'))", lastSentToPage(page));
    }
}
