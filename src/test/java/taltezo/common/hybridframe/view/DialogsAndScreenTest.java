/*
 * Opens the home page before each test and drives dialogs and screen settings in two ways. Some go
 * through bridge calls from the page, others through the page's WebChromeClient, called as the
 * WebView would call it. dialogView and click act on the latest dialog shown, so each check must
 * follow the call that opened that dialog. Screen settings are checked on the activity's window
 * attributes, its started intents, system settings and stored preferences.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.MainActivity;
import tw.org.taitra.miceiti.R;

/**
 * The app's own dialogs, the page's JavaScript dialogs, and the screen settings a page asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndScreenTest {

    /**
     * The home activity, whose console views, window flags and started intents are checked
     * directly.
     */
    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        AppHost host = new AppHost();
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /**
     * Fails at once if the latest dialog is not showing, so a dialog that never opened shows up as
     * an assertion failure rather than a null lookup.
     */
    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static void click(int id) {
        dialogView().findViewById(id).performClick();
        // Idling lets the result script posted by the button reach the page before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bridgeToastAlertConfirmAndPrompt() throws Exception {
        // The second argument is the toast duration; 0 is Toast.LENGTH_SHORT.
        callBridge(page, "toast", "你好", 0);
        assertEquals("你好", AppHost.latestToastText());

        callBridge(page, "alert", "標題", "內容");
        // The message must be set and visible; the title is not checked.
        TextView message = dialogView().findViewById(R.id.tv_message);
        assertEquals("內容", message.getText().toString());
        assertTrue(message.isShown());
        click(R.id.btn_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Confirm answers true for OK and false for Cancel.
        callBridge(page, "confirm", "確認", "要嗎？", "onConfirm");
        click(R.id.btn_ok);
        assertEquals("javascript:window.ExtCall.responseResult(onConfirm(true))", lastSentToPage(page));
        callBridge(page, "confirm", "確認", "要嗎？", "onConfirm");
        click(R.id.btn_cancel);
        assertEquals("javascript:window.ExtCall.responseResult(onConfirm(false))", lastSentToPage(page));

        callBridge(page, "prompt", "輸入", "名字？", "name", "onPrompt");
        ((EditText) dialogView().findViewById(R.id.et_input)).setText("小明's");
        click(R.id.btn_ok);
        // The apostrophe is escaped with a backslash so the typed text stays inside the script's
        // single-quoted argument.
        assertEquals("javascript:window.ExtCall.responseResult(onPrompt('小明\\'s'))", lastSentToPage(page));
    }

    @Test
    public void thePagesOwnJavaScriptDialogsAnswerIt() {
        List<String> answers = new ArrayList<>();
        // Records each result as confirmed:text. A confirm carries no text, so it shows as null.
        JsResult.ResultReceiver receiver = r -> answers.add(r.getResult() + ":" + ((JsPromptResult) r).getStringResult());
        android.webkit.WebChromeClient chrome = shadowOf(page.getWebView()).getWebChromeClient();

        // A JsPromptResult is passed even for confirm and alert, so the receiver can call
        // getStringResult on every result.
        chrome.onJsConfirm(page.getWebView(), "file://", "確定？", new JsPromptResult(receiver));
        click(R.id.btn_ok);
        chrome.onJsPrompt(page.getWebView(), "file://", "名字？", "預設", new JsPromptResult(receiver));
        ((EditText) dialogView().findViewById(R.id.et_input)).setText("阿華");
        click(R.id.btn_ok);
        assertEquals("[true:null, true:阿華]", answers.toString());

        // The alert is only checked for its message; no button is pressed.
        chrome.onJsAlert(page.getWebView(), "file://", "注意", new JsPromptResult(receiver));
        assertEquals("注意", ((TextView) dialogView().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void consoleTitleBarAndFavouriteButton() throws Exception {
        // Turning on the console display makes its panel visible. Each console message is then
        // shown as '> message -- source (line)'.
        callBridge(page, "displayConsoleMessage", true);
        assertEquals(View.VISIBLE, main.rl_console_message.getVisibility());
        shadowOf(page.getWebView()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        // The message is shown through the main looper, so it must idle before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("> hello -- index.html (3)", main.tv_console_message.getText().toString());

        callBridge(page, "showTitleBar", false);
        // The title bar status comes back as the string "false", not as a boolean.
        assertEquals("false", callBridge(page, "getTitleBarStatus"));
        // The favourite button's click calls the given callback with no arguments.
        callBridge(page, "showFavoriteButton", true, "onFavourite");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_add_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onFavourite())", lastSentToPage(page));
    }

    @Test
    public void screenSettings() throws Exception {
        callBridge(page, "setStatusBarBackgroundColor", "#FF0000");
        assertEquals(Color.RED, main.getWindow().getStatusBarColor());
        // After landscape is requested, getOrientation still gives portrait in this test
        // environment.
        callBridge(page, "transitionOrientation", "landscape", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals("portrait", callBridge(page, "getOrientation"));
        callBridge(page, "setScreenOn", true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // kept for the next start
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        callBridge(page, "switchFullScreen", true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Write-settings access is allowed for this app so that the brightest call can also change
        // the system brightness setting.
        android.app.AppOpsManager ops = (android.app.AppOpsManager) AppHost.app().getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), AppHost.app().getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // postMessage takes a JSON object whose function key names the action.
        callBridge(page, "postMessage", "{\"function\":\"setScreenBrightest\"}");
        // The window brightness goes to 1 and the system setting to 255. The default call sets
        // BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(255, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        callBridge(page, "postMessage", "{\"function\":\"setScreenDefaultBrightness\"}");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);

        callBridge(page, "openSettings");
        // openSettings starts this app's details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // the lock setting with no lock ever stored: its box checked and unchecked again
        callBridge(page, "openLockSetting");
        // The lock setting activity is built from the intent the page started, so it opens with
        // the same extras the page gave it.
        android.app.Activity lockSetting = Robolectric.buildActivity(taltezo.common.hybridframe.activity.LockSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        lockSetting.findViewById(R.id.chk_lock_on).performClick();
        lockSetting.findViewById(R.id.chk_lock_on).performClick();
        // The activity stays open after the box is toggled twice.
        assertTrue(!lockSetting.isFinishing());
        // The chosen locale is stored under name in the language preferences and applied to the
        // resources' configuration.
        callBridge(page, "changeLocaleLanguage", "zh_TW");
        assertEquals("zh_TW", main.getSharedPreferences("language", 0).getString("name", ""));
        assertEquals("zh", main.getResources().getConfiguration().locale.getLanguage());
    }
}
