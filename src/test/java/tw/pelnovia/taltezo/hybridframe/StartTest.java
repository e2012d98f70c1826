/*
 * Robolectric tests of the app's launch paths, each starting at an entry activity such as Start,
 * Share or TagNFC through AppHost. AppHost.settingsServer() is called first, and host.reached
 * records the activities reached in order. Most tests run firstStart to reach MainActivity and
 * then drive the page through the bridge, comparing the reply sent to the page with the expected
 * callback text. Some tests make a new AppHost after finishing the main activity, to start again
 * as a closed app. Settings are changed by text replacement on the settings.json file and passed
 * to AppHost.setSettings before the start that should read them.
 */
package tw.pelnovia.taltezo.hybridframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.AlarmActivity;
import taltezo.common.hybridframe.activity.LauncherActivity;
import taltezo.common.hybridframe.activity.LockInputActivity;
import taltezo.common.hybridframe.activity.LockSettingActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.view.WebviewView;
import tw.org.taitra.miceiti.R;

/**
 * The launch jobs, from the launcher activity Start, with the settings stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Starts from Start with no delay and waits up to 20000 for MainActivity.
     */
    private MainActivity firstStart(AppHost host) {
        host.start(new Intent(AppHost.app(), Start.class), 0);
        return host.waitFor(MainActivity.class, 20000);
    }

    @Test
    public void firstStartDownloadsSettingsAndPackagesThenAStartWithTheServerDownUsesTheCache() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        MainActivity main = firstStart(host);

        // A first start passes through the launcher before the main activity, and the home package
        // is unpacked into the app's files folder.
        assertEquals("[Start, LauncherActivity, MainActivity]", host.reached.toString());
        assertTrue(new File(AppHost.app().getFilesDir(), "home/index.html").exists());
        assertEquals("首頁", main.getTv_title().getText().toString());
        assertTrue(main.getCurrentWebviewView().getWebView().getUrl().endsWith("/files/home/index.html"));

        main.finish();
        // With the server stopped, the second start must rely on what the first one saved: five
        // menu items and the home page on disk.
        AppHost.stopSettingsServer();
        AppHost again = new AppHost();
        MainActivity second = firstStart(again);
        assertEquals(5, DataConfig.getInstance().getCurrentDefineMenuItems().size());
        assertTrue(second.getCurrentWebviewView().getWebView().getUrl().endsWith("/files/home/index.html"));
    }

    @Test
    public void deepLinkSchemeParameterReachesThePageOnce() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        MainActivity main = firstStart(host);

        // Started on an app that is already open, with the link's host and query as the scheme
        // parameter.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miceiti://home?web_id=home")).setClass(AppHost.app(), Start.class), 300);
        WebviewView page = main.getCurrentWebviewView();
        // resetAfterGetSchemeParameter answers with the stored parameter and clears it, so
        // getSchemeParameter gives null after it.
        callBridge(page, "postMessage", "{\"function\":\"resetAfterGetSchemeParameter\",\"callback\":\"cb\"}");
        assertEquals("javascript:window.ExtCall.responseResult(cb('home?web_id=home'))", lastSentToPage(page));
        assertEquals(null, callBridge(page, "getSchemeParameter"));

        // a link that signs the user in: its password is in no log line
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miceiti://home?userid=u1&password=pw123")).setClass(AppHost.app(), Start.class), 300);
        // Every captured log message is scanned, so a password from a sign-in link must not appear
        // in any of them.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            assertTrue(item.msg, !String.valueOf(item.msg).contains("pw123"));
        }
    }

    @Test
    public void coldStartsOpenTheNotifiedPageAfterTheFirstLoadAndTheAlarmThatCameDue() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        // Notification extras name the site package and the page inside it, and after the first
        // load the query string must still be on the URL.
        host.start(new Intent(AppHost.app(), Start.class).putExtra("push_service", "notification").putExtra("web_id", "site")
                .putExtra("web_content", "index.html?deep=1"), 0);
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        host.pump(300);
        WebviewView site = main.getCurrentWebviewView();
        assertTrue(site.getWebView().getUrl(), site.getWebView().getUrl().endsWith("/site/index.html?deep=1"));

        callBridge(site, "setAlarmForRing", "1");
        // The alarm set by the page is read back from DataConfig to get its id for the receiver.
        String id = DataConfig.getInstance().getListAlarm().get(0).getId();
        main.finish();
        AppHost closed = new AppHost();
        // Fired after the main activity finished, the alarm goes through the full launch chain
        // before AlarmActivity opens.
        new AlarmReceiver().onReceive(AppHost.app(), new Intent().putExtra("alarm_id", id).putExtra("alarm_title", "提醒").putExtra("requestCode", 1));
        closed.waitFor(AlarmActivity.class, 20000);
        assertEquals("[Start, LauncherActivity, MainActivity, AlarmActivity]", closed.reached.toString());
    }

    @Test
    public void sharedFileReachesThePageWithTheAppOpenOrClosed() throws Exception {
        AppHost.settingsServer();
        File shared = new File(AppHost.app().getCacheDir(), "note.txt");
        Files.write(shared.toPath(), "共享".getBytes(StandardCharsets.UTF_8));
        // The page must receive the shared file's bytes as standard Base64.
        String expected = Base64.getEncoder().encodeToString("共享".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .setClass(AppHost.app(), Share.class);

        AppHost closed = new AppHost();
        closed.start(send, 0);
        MainActivity main = closed.waitFor(MainActivity.class, 20000);
        assertEquals(expected, callBridge(main.getCurrentWebviewView(), "getTempBase64Code"));

        // Sent again while the app is open, the share reaches MainActivity without passing through
        // the launcher.
        closed.start(send, 300);
        assertEquals("[Share, LauncherActivity, MainActivity, Share, MainActivity]", closed.reached.toString());
        assertEquals(expected, callBridge(main.getCurrentWebviewView(), "getTempBase64Code"));

        // shared text, with no file, while the app is closed
        main.finish();
        AppHost text = new AppHost();
        // Shared text with no file stream must still open the app to the main activity.
        text.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "看看").setClass(AppHost.app(), Share.class), 0);
        text.waitFor(MainActivity.class, 20000);
        assertEquals("[Share, LauncherActivity, MainActivity]", text.reached.toString());
    }

    @Test
    public void nfcTagIdReachesThePageCallback() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        MainActivity main = firstStart(host);
        WebviewView page = main.getCurrentWebviewView();
        // Registers onTag as the page callback that later tag reads answer.
        callBridge(page, "postMessage", "{\"function\":\"setGetNfcCallback\",\"callback\":\"onTag\"}");

        byte[] id = {0x04, 0x1a, 0x2b, 0x3c};
        Tag tag = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        host.start(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setClass(AppHost.app(), TagNFC.class), 300);

        // The tag code is read from DataConfig, not computed here, and the page must get exactly
        // that value.
        String code = DataConfig.getInstance().getNfc_data().getCode_4H4H10D();
        assertNotNull(code);
        assertEquals("javascript:window.ExtCall.responseResult(onTag('" + code + "'))", lastSentToPage(page));
        assertEquals("NFC TAG", AppHost.latestToastText());

        // a tag that carries NDEF messages gives its id as well
        DataConfig.getInstance().setNfc_data(null);
        android.nfc.NdefMessage ndef = new android.nfc.NdefMessage(android.nfc.NdefRecord.createUri("https://example.org/t"));
        host.start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[]{ndef}).setClass(AppHost.app(), TagNFC.class), 300);
        assertEquals(code, DataConfig.getInstance().getNfc_data().getCode_4H4H10D());
        assertEquals("javascript:window.ExtCall.responseResult(onTag('" + code + "'))", lastSentToPage(page));
    }

    @Test
    public void newerReleaseOffersTheUpdateDownloadsItAndOpensTheInstaller() throws Exception {
        AppHost.settingsServer();
        String settings = new String(Files.readAllBytes(new File("stubs/settingsserver/site/settings.json").toPath()), StandardCharsets.UTF_8);
        // Raising release_version_code from 9 to 10 in the served settings makes the launcher
        // offer the update.
        AppHost.setSettings(settings.replace("\"release_version_code\": 9", "\"release_version_code\": 10"));
        // Storage permission and package-install rights are granted first, so the update path can
        // go on to the installer.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
        AppHost host = new AppHost();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        LauncherActivity launcher = host.waitFor(LauncherActivity.class, 5000);
        host.pump(2000);

        Button update = launcher.findViewById(R.id.btn_update);
        assertTrue(update.isShown());
        update.performClick();
        host.pump(2000);
        // host.outside holds intents sent outside the app, and the last one must view an APK.
        Intent install = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        host.start(new Intent(AppHost.app(), Start.class), 0);
        LauncherActivity again = host.waitFor(LauncherActivity.class, 5000);
        host.pump(2000);
        // Cancelling the update offer lets the start go on to the main activity.
        again.findViewById(R.id.btn_cancel).performClick();
        host.waitFor(MainActivity.class, 20000);
    }

    @Test
    public void packagesThatGiveNoZipAreSkippedAndAFailedUpdateOrAMissingAppCodeLeaveAWayOn() throws Exception {
        AppHost.settingsServer();
        okhttp3.mockwebserver.MockWebServer links = new okhttp3.mockwebserver.MockWebServer();
        links.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                // /link answers 404 with plain text, and every other path answers JSON with an
                // empty object.
                return request.getPath().equals("/link") ? new okhttp3.mockwebserver.MockResponse().setResponseCode(404).setHeader("Content-Type", "text/plain")
                        : new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/json").setBody("{}");
            }
        });
        links.start();
        String settings = new String(Files.readAllBytes(new File("stubs/settingsserver/site/settings.json").toPath()), StandardCharsets.UTF_8);
        // a package whose link answers with no link, and one that answers with JSON
        String menus = settings.replace("\"defineMenus\": [", "\"defineMenus\": [\n    {\"id\": \"t\", \"type\": 1, \"title\": \"T\", \"content\": \"index.html\", \"download_url\": \""
                + links.url("/link") + "\", \"version\": 1, \"order\": 8},\n    {\"id\": \"j\", \"type\": 1, \"title\": \"J\", \"content\": \"index.html\", \"download_url\": \""
                + links.url("/json") + "\", \"version\": 1, \"order\": 9},");
        AppHost.setSettings(menus);
        MainActivity main = firstStart(new AppHost());
        main.finish();

        // an update whose download fails offers the buttons again
        int closed = AppHost.freePort();
        // The APK link is pointed at a local port taken from freePort, so the download after the
        // update click fails.
        AppHost.setSettings(settings.replace("\"release_version_code\": 9", "\"release_version_code\": 10")
                .replace("{base}/app.apk", "http://127.0.0.1:" + closed + "/app.apk"));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = new AppHost();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        LauncherActivity launcher = host.waitFor(LauncherActivity.class, 5000);
        host.pump(2000);
        launcher.findViewById(R.id.btn_update).performClick();
        host.pump(2000);
        // After the failed download the update button is shown again, and cancel still leads to
        // the main activity.
        assertTrue(launcher.findViewById(R.id.btn_update).isShown());
        launcher.findViewById(R.id.btn_cancel).performClick();
        host.waitFor(MainActivity.class, 20000).finish();

        // settings without their app code
        AppHost.setSettings(settings.replace("\"app_code\": \"miceiti\",", ""));
        AppHost last = new AppHost();
        last.start(new Intent(AppHost.app(), Start.class), 0);
        last.pump(3000);
        assertEquals("appcode not found!!!!", AppHost.latestToastText());
        links.shutdown();
    }

    @Test
    public void passwordLockIsAskedAtTheNextStartAndAWrongOneRefused() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        MainActivity main = firstStart(host);
        callBridge(main.getCurrentWebviewView(), "openLockSetting");
        host.pump(200);
        // The lock is turned on with the same four digits typed twice, then saved with OK.
        LockSettingActivity setting = host.waitFor(LockSettingActivity.class, 2000);
        ((CheckBox) setting.findViewById(R.id.chk_lock_on)).performClick();
        ((EditText) setting.findViewById(R.id.et_password)).setText("1234");
        ((EditText) setting.findViewById(R.id.et_password_confirm)).setText("1234");
        setting.findViewById(R.id.btn_ok).performClick();
        main.finish();

        AppHost next = new AppHost();
        next.start(new Intent(AppHost.app(), Start.class), 0);
        // The next start must ask for the lock password before the main activity.
        LockInputActivity lock = next.waitFor(LockInputActivity.class, 5000);
        ((EditText) lock.findViewById(R.id.et_password)).setText("0000");
        lock.findViewById(R.id.btn_ok).performClick();
        // A wrong password keeps the lock screen open, and the right one lets the start go on to
        // the main activity.
        assertTrue(!lock.isFinishing());
        ((EditText) lock.findViewById(R.id.et_password)).setText("1234");
        lock.findViewById(R.id.btn_ok).performClick();
        next.waitFor(MainActivity.class, 20000);
    }
}
