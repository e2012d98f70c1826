/*
 * Robolectric tests that drive the signature panels and the page's image cache through the page
 * bridge, with native graphics so bitmaps hold real pixels. Each panel test follows one path: a
 * bridge call makes the main activity start a panel for a result, openPanel builds that panel from
 * the started intent, and the test clicks its buttons. finishPanel then hands the panel's result
 * back to the main activity and runs the main looper. The test reads the reply the page was sent
 * and decodes the base64 picture out of the callback text. Each test gets a fresh home activity
 * and page from open().
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.CustomSignatureActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.activity.SignatureActivity;
import taltezo.common.hybridframe.tools.ImageTools;
import tw.org.taitra.miceiti.R;

/**
 * The signature panels, and the page's image cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignAndImageCacheTest {

    private MainActivity main;
    private WebviewView page;

    /**
     * Runs before each test, so no test sees panels or page replies left by another.
     */
    @Before
    public void open() {
        AppHost host = new AppHost();
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /**
     * Builds a plain white ARGB bitmap of the given size and returns it as JPEG base64, the
     * picture form the bridge calls take.
     */
    private static String base64(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return ImageTools.encodeJPGTobase64(b);
    }

    /** Opens the panel the app started, signs on it, saves, and gives the result back to the app. */
    private <T extends Activity> T openPanel(Class<T> type) {
        // Takes the next activity the main activity started for a result, so it must follow a
        // bridge call that opened a panel.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        // setup() runs the panel through create, start and resume with the intent the app built,
        // so the panel reads the same extras the app sent.
        ActivityController<T> panel = Robolectric.buildActivity(type, asked.intent).setup();
        // The request code is added after setup, so only code that reads the intent later, not the
        // panel's onCreate, can see it.
        panel.get().getIntent().putExtra("requestCode", asked.requestCode);
        return panel.get();
    }

    private void finishPanel(Activity panel, Intent asked) {
        // The result code and intent are whatever the panel set before finishing, for example
        // after save or back.
        shadowOf(main).receiveResult(asked, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        // Idling the main looper lets the delivered result be handled and the reply reach the page
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs on the panel the app opened and saves; the picture the page got back. */
    private Bitmap signAndSave(String callback) {
        SignatureActivity panel = openPanel(SignatureActivity.class);
        Intent asked = panel.getIntent();
        SignaturePad pad = panel.findViewById(R.id.signaturePad);
        // A pad that has not been laid out reports 0 for width and height, and createBitmap
        // rejects a zero side, so 200 by 100 is used then.
        Bitmap stroke = Bitmap.createBitmap(pad.getWidth() > 0 ? pad.getWidth() : 200, pad.getHeight() > 0 ? pad.getHeight() : 100, Bitmap.Config.ARGB_8888);
        stroke.eraseColor(Color.BLACK);
        pad.setSignatureBitmap(stroke);
        panel.findViewById(R.id.saveButton).performClick();
        assertTrue(panel.isFinishing());
        finishPanel(panel, asked);
        // The reply has the form responseResult(callback('base64')), so the picture starts right
        // after this prefix.
        String prefix = "javascript:window.ExtCall.responseResult(" + callback + "('";
        assertTrue(lastSentToPage(page), lastSentToPage(page).startsWith(prefix + "/9j/"));
        // Dropping the last 3 characters removes the closing quote and the two closing brackets,
        // leaving only the base64 text to decode.
        return ImageTools.decodeBase64(lastSentToPage(page).substring(prefix.length(), lastSentToPage(page).length() - 3));
    }

    @Test
    public void signedImageReachesThePageAndBackCancels() throws Exception {
        callBridge(page, "openImageSignPanelWithCallback", base64(200, 100), "onSigned");
        signAndSave("onSigned");
        // The 100 passed here is checked on the next line as the width of the saved picture.
        callBridge(page, "scaleImageSignPanelWithCallback", base64(200, 100), 100, "onScaled");
        assertEquals(100, signAndSave("onScaled").getWidth());
        // an empty base64 opens the panel without a picture
        callBridge(page, "openImageSignPanelWithCallback", "", "onBlank");
        signAndSave("onBlank");

        // The panel without a picture is closed with back instead of save, so no signing happens
        // on it.
        callBridge(page, "openSignPanelWithCallback", "onSigned");
        SignatureActivity empty = openPanel(SignatureActivity.class);
        Intent asked2 = empty.getIntent();
        empty.onBackPressed();
        finishPanel(empty, asked2);
        // A cancelled panel still calls the page's callback, with an empty string as its argument.
        assertEquals("javascript:window.ExtCall.responseResult(onSigned(''))", lastSentToPage(page));
    }

    @Test
    public void customPanelSwitchesModesZoomsClearsAndSaves() throws Exception {
        // A 300 by 150 picture with 100 passed, which the final assertion checks as the width of
        // the saved picture.
        callBridge(page, "customSignPanelWithCallback", base64(300, 150), 100, "onCustom");
        CustomSignatureActivity panel = openPanel(CustomSignatureActivity.class);
        Intent asked = panel.getIntent();
        // The scale button swaps in the zoom toolbar, then scale2 doubles the pad's horizontal
        // scale to 2.
        panel.findViewById(R.id.scaleButton).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.scaleToolbar).getVisibility());
        panel.findViewById(R.id.scale2).performClick();
        assertEquals(2f, panel.findViewById(R.id.signaturePad).getScaleX(), 0f);
        // Closing the zoom toolbar brings the base toolbar back, where clear and save are found.
        panel.findViewById(R.id.closeScale).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.baseToolbar).getVisibility());
        panel.findViewById(R.id.clearButton).performClick();
        // Save still returns a picture after clear, with its width limited to the 100 given at
        // opening.
        panel.findViewById(R.id.saveButton).performClick();
        finishPanel(panel, asked);
        String prefix = "javascript:window.ExtCall.responseResult(onCustom('";
        assertTrue(lastSentToPage(page).startsWith(prefix + "/9j/"));
        assertEquals(100, ImageTools.decodeBase64(lastSentToPage(page).substring(prefix.length(), lastSentToPage(page).length() - 3)).getWidth());
    }

    @Test
    public void panelsOpenedWithExtrasButNoPictureSaveOnABlankOne() throws Exception {
        // Both panel classes are built directly with only maxSidePixcal set, so neither gets a
        // picture and both must still finish when saved.
        for (Class<? extends Activity> type : new Class[]{SignatureActivity.class, CustomSignatureActivity.class}) {
            Activity panel = Robolectric.buildActivity(type, new Intent(AppHost.app(), type).putExtra("maxSidePixcal", 100)).setup().get();
            panel.findViewById(R.id.saveButton).performClick();
            assertTrue(panel.isFinishing());
        }
    }

    @Test
    public void imageCacheKeepsImagesByKey() throws Exception {
        // Both save calls return the key of the stored image, which the later calls take to read
        // or delete it.
        String key = (String) callBridge(page, "saveJPGFileByBase64", base64(80, 40));
        String key2 = (String) callBridge(page, "saveJPGFileByBase64WithoutCopy", base64(20, 20));
        assertTrue(((String) callBridge(page, "getAllInternalImageKey")).contains(key));
        assertEquals(80, ImageTools.decodeBase64((String) callBridge(page, "getImageBase64ByKey", key)).getWidth());
        callBridge(page, "deleteImageFileByKey", key);
        // Reading a deleted key gives null, while a key that was not deleted still gives its
        // image.
        assertNull(callBridge(page, "getImageBase64ByKey", key));
        assertTrue(callBridge(page, "getImageBase64ByKey", key2) != null);
        // Deleting all images removes the second key as well, so the listing checked below holds
        // only the two files made by hand.
        callBridge(page, "deleteAllInternalImageFile");
        assertNull(callBridge(page, "getImageBase64ByKey", key2));

        // a key inside another key is still listed
        new File(AppHost.app().getFilesDir(), "fileDir/123.jpg").createNewFile();
        new File(AppHost.app().getCacheDir(), "cacheDir/12.jpg").createNewFile();
        // Files in fileDir are listed before those in cacheDir, joined by commas without the .jpg
        // ending, and 12 is kept even though it is a prefix of 123.
        assertEquals("123,12", callBridge(page, "getAllInternalImageKey"));
    }
}
