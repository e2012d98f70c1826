/*
 * Exercises ExtCall bridge functions that leave the app or answer the page: dialer, mail, share,
 * browser and other-app launches, APK download and install, sign-in and biometric answers, ads,
 * and restart. Each test starts from the home page opened in open(). callBridge invokes a bridge
 * method on a WebviewView. Results are read either from host.outside, the intents sent out of the
 * app, or from lastSentToPage, the last javascript: URL sent back.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.File;
import java.util.Base64;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.service.KillSelfService;
import taltezo.common.hybridframe.tools.RestartAppTool;
import taltezo.common.hybridframe.view.WebviewView;
import tw.pelnovia.taltezo.hybridframe.Start;

/**
 * Other apps, sign-in, ads and restart, called from the page through ExtCall.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsSignInAdsTest {

    /**
     * Shared by open() and started(), which reads this host's record of outgoing intents.
     */
    private final AppHost host = new AppHost();
    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    private Intent started() {
        // Pumps briefly so the intent reaches host.outside, then reads the newest one without
        // removing it. Calling started() twice in a row therefore sees the same intent, as the
        // sendEmail checks do.
        host.pump(100);
        Intent intent = host.outside.get(host.outside.size() - 1);
        // Share calls go out wrapped in a chooser, so the chooser is unwrapped to its inner intent
        // and checked like a direct launch.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * Registers packageName with Robolectric's package manager and adds an activity
     * packageName.Main answering MAIN with the LAUNCHER category, so a launch-intent lookup for
     * that package resolves.
     */
    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void otherAppsStartWithThePagesData() throws Exception {
        callBridge(page, "callPhone", "0212345678");
        assertEquals("tel:0212345678", started().getDataString());
        callBridge(page, "sendEmail", "a@b.tw");
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertEquals("mailto:a@b.tw", started().getDataString());
        callBridge(page, "shareMessage", "看這個");
        assertEquals("看這個", started().getStringExtra(Intent.EXTRA_TEXT));
        // Base64 image data passed as share's last argument; the expected image/png type shows the
        // outgoing share carries it.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        callBridge(page, "share", "標題", "https://x.tw/a", null, "分享", png);
        // Title and URL are joined with one space into the text extra; the null and label
        // arguments do not appear in it.
        assertEquals("標題 https://x.tw/a", started().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", started().getType());

        // A URL containing a space goes out exactly as given.
        callBridge(page, "toBrowser", "https://x.tw/a b.html");
        assertEquals("https://x.tw/a b.html", started().getDataString());
        int before = host.outside.size();
        // A javascript: URL is refused with a toast, and the unchanged count of host.outside shows
        // no intent left the app.
        callBridge(page, "toBrowser", "javascript:alert(1)");
        assertEquals("不支援的外部連結", AppHost.latestToastText());
        assertEquals(before, host.outside.size());

        callBridge(page, "gotoAnotherApp", "myapp", "open", "news", "id=3", null);
        assertEquals("myapp://open/news?id=3", started().getDataString());
        installed("tw.example.other");
        // The method name is spelled as the bridge exposes it, and the lookup finds the launcher
        // registered just above.
        callBridge(page, "gotoAnthorAppWithPackage", "tw.example.other", null);
        assertEquals("tw.example.other.Main", started().getComponent().getClassName());

        // %s is filled with the package to test. When the package is installed, open_url is opened
        // and restricted to that package; when it is missing, apk_url is opened instead.
        String check = "{\"function\":\"openURLSchemeForCheckInstall\",\"open_url\":\"other://home\",\"apk_url\":\"https://x.tw/other.apk\",\"android_id\":\"%s\"}";
        callBridge(page, "postMessage", String.format(check, "tw.example.other"));
        assertEquals("other://home", started().getDataString());
        assertEquals("tw.example.other", started().getPackage());
        callBridge(page, "postMessage", String.format(check, "tw.example.missing"));
        assertEquals("https://x.tw/other.apk", started().getDataString());
    }

    @Test
    public void aDownloadedApkGoesToTheInstaller() throws Exception {
        MockWebServer server = new MockWebServer();
        // Any path gets the same body, so the saved file name comes from the bridge's first
        // argument, not from the URL.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("PK-apk-bytes");
            }
        });
        server.start();
        try {
            callBridge(page, "downloadAPKFromURLUseProgress", "new.apk", server.url("/new.apk").toString(), "onApk");
            // The download finishes asynchronously, so the test polls up to 50 pumps of 100 until
            // the callback payload mentions done.
            for (int i = 0; i < 50 && !lastSentToPage(page).contains("done"); i++) {
                host.pump(100);
            }
            // The payload is the failure message, so a wrong status shows what the page actually
            // got.
            assertTrue(lastSentToPage(page), lastSentToPage(page).contains("\"status\":\"done\""));
            Intent install = started();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getDataString().endsWith("new.apk"));
        } finally {
            server.shutdown();
        }

        // old.apk is created in filesDir, where installAPK is expected to find it by name.
        File apk = new File(main.getFilesDir(), "old.apk");
        assertTrue(apk.createNewFile());
        callBridge(page, "installAPK", "old.apk");
        assertTrue(started().getDataString().endsWith("old.apk"));
    }

    @Test
    public void signInStandInsAnswerThatNobodyIsSignedIn() throws Exception {
        // googleSignIn, googleSignInfo and lineLogin answer with this payload, quoted as a string
        // argument of the page's callback; googleSignOut answers ok.
        String none = "{\"status\":\"fail\",\"message\":\"no signed-in user\"}";
        callBridge(page, "googleSignIn", "onIn");
        assertEquals("javascript:window.ExtCall.responseResult(onIn('" + none + "'))", lastSentToPage(page));
        callBridge(page, "googleSignInfo", "onInfo");
        assertEquals("javascript:window.ExtCall.responseResult(onInfo('" + none + "'))", lastSentToPage(page));
        callBridge(page, "googleSignOut", "onOut");
        assertEquals("javascript:window.ExtCall.responseResult(onOut('{\"status\":\"ok\"}'))", lastSentToPage(page));
        callBridge(page, "lineLogin", "1650000000", "onLine");
        assertEquals("javascript:window.ExtCall.responseResult(onLine('" + none + "'))", lastSentToPage(page));
        // a device without biometric hardware
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // With canAuthenticate false, the biometric request answers not_available to the named
        // callback.
        callBridge(page, "postMessage", "{\"function\":\"biometric\",\"title\":\"登入\",\"message\":\"請驗證\",\"cancelText\":\"取消\",\"callback\":\"onBio\"}");
        assertEquals("javascript:window.ExtCall.responseResult(onBio('{\"status\":\"not_available\"}'))", lastSentToPage(page));
    }

    /**
     * Builds the exact URL the page receives when an ad of the given format has none:
     * returnAdResult with status no_ad.
     */
    private static String noAd(String format) {
        return "javascript:window.ExtCall.responseResult(returnAdResult('{\"format\":\"" + format + "\",\"status\":\"no_ad\"}'))";
    }

    @Test
    public void thePageHearsThereIsNoAdAndItsPopUpStillCloses() throws Exception {
        // Each ad call replaces lastSentToPage, so each one is checked straight after.
        callBridge(page, "showBannerAd", true);
        assertEquals(noAd("banner"), lastSentToPage(page));
        callBridge(page, "showInterstitialAd");
        assertEquals(noAd("interstitial"), lastSentToPage(page));
        callBridge(page, "showRewardedAd");
        assertEquals(noAd("rewarded"), lastSentToPage(page));
        callBridge(page, "showNativeAd", 5);
        assertEquals(noAd("native"), lastSentToPage(page));

        // The URL variant reports no ad too, but also opens a second WebviewView on top that loads
        // the URL. hideNativeAd and closeSelf from that pop-up then bring the home page back as
        // current.
        callBridge(page, "showNativeAdWithURL", "https://x.tw/ad.html", 5);
        assertEquals(noAd("native"), lastSentToPage(page));
        WebviewView pop = main.getCurrentWebviewView();
        assertNotEquals(page, pop);
        assertEquals("https://x.tw/ad.html", pop.getWebView().getUrl());
        callBridge(pop, "hideNativeAd");
        callBridge(pop, "closeSelf");
        assertEquals(page, main.getCurrentWebviewView());
    }

    @Test
    public void restartStartsTheAppAgain() {
        // Restart goes through KillSelfService. Robolectric only records started services, so the
        // service is built and run by hand. After a pump, Start must be among the activities
        // reached.
        RestartAppTool.restartAPP(main);
        Intent kill = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(KillSelfService.class.getName(), kill.getComponent().getClassName());
        KillSelfService service = Robolectric.buildService(KillSelfService.class, kill).create().get();
        service.onStartCommand(kill, 0, 1);
        host.pump(200);
        assertTrue(host.reached.contains(Start.class.getSimpleName()));
    }
}
