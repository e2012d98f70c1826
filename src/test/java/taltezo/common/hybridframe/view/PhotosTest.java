/*
 * Tests the camera, gallery, album, scanner, video and the page's file input through the bridge
 * and the WebChromeClient. Each request the app starts for a result is answered by hand through
 * the shadow activity, with image files the test writes itself. Most checks decode the base64
 * picture sent to the page's callback and compare its size, so the scaling limits set by the page
 * can be traced in pixels.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.activity.SignatureActivity;
import taltezo.common.hybridframe.tools.ImageTools;

/**
 * Camera, gallery, album and the page's file input: the device's camera and picker are answered here
 * with an image file the test made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        AppHost host = new AppHost();
        // CAMERA is granted before the home page opens, so the camera calls in these tests start
        // the capture intent; the file input test later denies it.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /**
     * Writes a solid blue w by h JPEG at quality 90, creating parent folders first, and returns
     * the file so it can be used inline, as in Uri.fromFile.
     */
    private static File image(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The file the capture intent is expected to fill: FILE_NAME inside FOLDER_NAME under
     * mediaStorageDir; no camera app runs here, so tests create the picture at this path.
     */
    private File cameraFile() {
        return new File(new File(main.mediaStorageDir, MainActivity.FOLDER_NAME), MainActivity.FILE_NAME);
    }

    /**
     * Takes the next activity started for a result and delivers result and data to main as if it
     * had answered. It then idles the main looper so the app's handling and its callback finish,
     * and returns the request so its intent can be checked.
     */
    private ShadowActivity.IntentForResult answer(int result, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked;
    }

    /** The base64 picture in the last callback, decoded. */
    private Bitmap pictureSentToPage(String callback) {
        String js = lastSentToPage(page);
        String prefix = "javascript:window.ExtCall.responseResult(" + callback + "('";
        assertTrue(js, js.startsWith(prefix));
        // The picture text sits between the prefix and the last three characters, the quote and
        // two closing brackets: for onPhoto('abc')) the substring is abc.
        return ImageTools.decodeBase64(js.substring(prefix.length(), js.length() - 3));
    }

    @Test
    public void cameraPictureScaledToTheMaxSideReachesTheCallbackAndCancelToo() throws Exception {
        // With a max side of 100, a 400 by 200 picture must come back 100 wide, with its longer
        // side scaled to the limit.
        callBridge(page, "setImageMaxSidePixel", 100);
        callBridge(page, "openCameraWithCallback", "onPhoto");
        // The picture is written after the camera call but before the answer, so the file exists
        // when the result is handled.
        image(cameraFile(), 400, 200);
        ShadowActivity.IntentForResult asked = answer(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        assertNotNull(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(100, pictureSentToPage("onPhoto").getWidth());
        // getPhotoCode64 returns the same scaled picture again, also 100 wide.
        assertEquals(100, ImageTools.decodeBase64((String) callBridge(page, "getPhotoCode64")).getWidth());

        // A cancelled capture reports an empty string to returnGetPhotoResult.
        callBridge(page, "openCamera", false);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("javascript:window.ExtCall.responseResult(returnGetPhotoResult(''))", lastSentToPage(page));

        // The message name setImageMaxSidePixcel is used as it stands, with pixel 50; a 200 by 100
        // file given to getPhotoCode64WithID must then come back 50 wide.
        callBridge(page, "postMessage", "{\"function\":\"setImageMaxSidePixcel\",\"pixel\":50}");
        assertEquals(50, ImageTools.decodeBase64((String) callBridge(page, "getPhotoCode64WithID",
                Uri.fromFile(image(new File(main.getCacheDir(), "id.jpg"), 200, 100)).toString())).getWidth());
    }

    @Test
    public void galleryAlbumAndVideoAnswersReachTheCallback() throws Exception {
        // A 60 by 30 picture answers the gallery, and the picture sent to onGallery must be 60
        // wide.
        Uri picked = Uri.fromFile(image(new File(main.getCacheDir(), "picked.jpg"), 60, 30));
        callBridge(page, "openGalleryWithCallback", "onGallery");
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(60, pictureSentToPage("onGallery").getWidth());
        // a later scan without a callback of its own goes to returnGetScancodeResult, not the gallery's
        callBridge(page, "openScancode", "zxing");
        // The scanner's answer carries the scanned text in the message extra.
        answer(Activity.RESULT_OK, new Intent().putExtra("message", "Z1"));
        assertEquals("javascript:window.ExtCall.responseResult( returnGetScancodeResult('Z1'))", lastSentToPage(page));

        callBridge(page, "openAlbumWithCallback", "onAlbum");
        // The album opens with ACTION_GET_CONTENT, and the 30-pixel height of the picked picture
        // must reach onAlbum.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, new Intent().setData(picked)).intent.getAction());
        assertEquals(30, pictureSentToPage("onAlbum").getHeight());

        callBridge(page, "postMessage", "{\"function\":\"openVideoCapture\",\"callback\":\"onVideo\"}");
        // startActivityIfNeeded: the camera app answers as it would
        shadowOf(main).callOnActivityResult(MainActivity.REQUEST_VIDEO_CAPTURE_RETURN_RESULT, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://v/1")));
        // The main looper is idled so the video URI reaches onVideo before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onVideo('content://v/1'))", lastSentToPage(page));
    }

    @Test
    public void openGoingFunctionsScaleToTheirOwnMaxSideAndSignWhenAsked() throws Exception {
        // The net form with editing and saving off and maxSidePixel 40 scales the 400 by 200
        // capture to 40 wide.
        callBridge(page, "postMessage", "{\"function\":\"openGoingNetImageFunction\",\"opentype\":\"camera\",\"rotate_editable\":false,"
                + "\"sign_editable\":false,\"maxSidePixel\":40,\"original_saveable\":false,\"copy_saveable\":false,\"callback\":\"onNet\"}");
        image(cameraFile(), 400, 200);
        answer(Activity.RESULT_OK, null);
        assertEquals(40, pictureSentToPage("onNet").getWidth());

        // With sign_editable true, the capture result leads to a signature step instead of a
        // direct callback.
        callBridge(page, "postMessage", "{\"function\":\"openGoingRepairImageFunction\",\"opentype\":\"camera\",\"rotate_editable\":false,"
                + "\"sign_editable\":true,\"sign_message\":\"請簽收\",\"maxSidePixel\":40,\"original_saveable\":false,\"copy_saveable\":false,\"callback\":\"onRepair\"}");
        image(cameraFile(), 400, 200);
        answer(Activity.RESULT_OK, null);
        // peek leaves the SignatureActivity request in the queue while its class is checked, and
        // sign_message must be stored in imageSignMessage.
        Intent sign = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("請簽收", main.imageSignMessage);
    }

    @Test
    public void thePagesFileInputGetsThePickedFile() throws Exception {
        // A one-cell array holds the URIs, since a lambda can only capture effectively final
        // locals but may write into an array they point to.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> input = uris -> got[0] = uris;
        // FileChooserParams is abstract, so an anonymous subclass describes a single-file,
        // image-only input with no capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return "選擇"; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // The page's chrome client is called as the WebView would for a file input; idling lets
        // the app start its picker, which answer() then completes.
        shadowOf(page.getWebView()).getWebChromeClient().onShowFileChooser(page.getWebView(), input, params);
        shadowOf(Looper.getMainLooper()).idle();
        Uri picked = Uri.parse("content://picked/2");
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        // The input must receive the picked URI as its first element.
        assertEquals(picked, got[0][0]);

        // the user refuses the camera: the input is answered with nothing, so the page may ask again
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CAMERA);
        // The shadow application and main's own flag are both set to denied before the input is
        // shown again.
        main.isPermission_CAMERA = false;
        boolean[] answered = {false};
        // The flag is set only when the input is answered with null.
        shadowOf(page.getWebView()).getWebChromeClient().onShowFileChooser(page.getWebView(), uris -> answered[0] = uris == null, params);
        // The denial arrives through onRequestPermissionsResult with PERMISSION_DENIED for CAMERA.
        main.onRequestPermissionsResult(MainActivity.PERMISSION_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // Idling two seconds of main looper time runs delayed work, after which the input must
        // have been answered with null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(answered[0]);
    }
}
