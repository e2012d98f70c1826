/*
 * Tests page and window control through the bridge on a MainActivity built with two menu entries,
 * home and site. Covered are popups and boxed pages stacked over home with their close callbacks,
 * switching and going to pages, the side menu and back key, lifecycle callbacks, reload and cookie
 * calls, settings URL changes and exit. The activity is built through an ActivityController so
 * tests can pause and resume it. Callbacks are checked through the javascript: URL the app last
 * sent to a page.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;
import static taltezo.common.hybridframe.AppHost.launchedWith;
import static taltezo.common.hybridframe.AppHost.menu;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.LauncherActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import tw.org.taitra.miceiti.R;

/**
 * Pages and windows, as the page calls them through ExtCall.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Kept so that pauseAndResumeReachThePage can drive the activity's lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebviewView home;

    @Before
    public void open() {
        // Built before the menu and the activity; the instance is not kept, since the tests use
        // only AppHost's static helpers.
        new AppHost();
        // Two menu entries, home with id 1 and site with id 2, each with a title; switching to
        // "site" later expects 網站, and reloadHtmlMenu expects two menu rows.
        launchedWith(menu("home", 1, "首頁"), menu("site", 2, "網站"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        home = main.getCurrentWebviewView();
    }

    @Test
    public void popupsOpenOnTopAndTellTheParentWhenTheyClose() throws Exception {
        // popWebview puts a new page on top, marked isPop, with the URL loaded; closeSelf from it
        // makes home current again.
        callBridge(home, "popWebview", "http://127.0.0.1/a.html");
        WebviewView pop = main.getCurrentWebviewView();
        assertTrue(pop.isPop);
        assertEquals("http://127.0.0.1/a.html", pop.getWebView().getUrl());
        callBridge(pop, "closeSelf");
        assertEquals(home, main.getCurrentWebviewView());

        // The box form shows its title in the title bar; goBack from the box closes it and calls
        // the parent's onChildClosed with no argument.
        callBridge(home, "popWebviewBox", "明細", "http://127.0.0.1/b.html", "onChildClosed");
        assertEquals("明細", main.getTv_title().getText().toString());
        callBridge(main.getCurrentWebviewView(), "goBack");
        assertEquals(home, main.getCurrentWebviewView());
        assertEquals("javascript:window.ExtCall.responseResult(onChildClosed())", lastSentToPage(home));

        // Without a title bar, rl_top_title is GONE while the box is open.
        callBridge(home, "popWebviewBoxWithoutTitlebar", "http://127.0.0.1/c.html", "cb");
        assertEquals(View.GONE, main.findViewById(R.id.rl_top_title).getVisibility());
        callBridge(main.getCurrentWebviewView(), "closeSelf");
        // the params reach the popped page once it has loaded; its close is told to the parent once
        callBridge(home, "popWebviewBoxHaveParms", "參數", "http://127.0.0.1/d.html", "onParms", "{\"a\":1}");
        // onParms receives the params JSON as a quoted string; the parent's onParms() on close has
        // no argument, and the cleared getCallbackForChildClosed shows it will not be called
        // again.
        WebviewView withParms = loaded(main.getCurrentWebviewView());
        assertEquals("javascript:window.ExtCall.responseResult(onParms('{\"a\":1}'))", lastSentToPage(withParms));
        callBridge(withParms, "closeSelf");
        assertEquals("javascript:window.ExtCall.responseResult(onParms())", lastSentToPage(home));
        assertNull(home.getCallbackForChildClosed());
        // The zoom form sets the title and turns on supportZoom in the popped page's WebView
        // settings.
        callBridge(home, "postMessage", "{\"function\":\"popWebviewBoxAllowZoom\",\"title\":\"放大\",\"url\":\"http://127.0.0.1/e.html\","
                + "\"callback\":\"onZoomClosed\"}");
        WebviewView zoomed = main.getCurrentWebviewView();
        assertEquals("放大", main.getTv_title().getText().toString());
        assertTrue(zoomed.getWebView().getSettings().supportZoom());
        callBridge(zoomed, "closeSelf");
        assertEquals("javascript:window.ExtCall.responseResult(onZoomClosed())", lastSentToPage(home));
        // The frame form with isbox, both callbacks and params p=1; after loading, the frame's
        // onLoaded gets 'p=1'.
        callBridge(home, "postMessage", "{\"function\":\"popWebviewFrame\",\"title\":\"框架\",\"url\":\"http://127.0.0.1/f.html\","
                + "\"isbox\":true,\"afterLoadCallback\":\"onLoaded\",\"afterCloseCallback\":\"onClosed\",\"params\":\"p=1\",\"zoom\":false}");
        WebviewView frame = loaded(main.getCurrentWebviewView());
        assertEquals("javascript:window.ExtCall.responseResult(onLoaded('p=1'))", lastSentToPage(frame));
        // closeWebview takes the frame's menu item id, after which listWebviewView must be empty.
        callBridge(home, "closeWebview", frame.getMenuItem().getId());
        assertEquals(0, main.listWebviewView.size());
        // switchViewWithId takes the entry's id string; the title then shows that entry's title.
        callBridge(home, "switchViewWithId", "site");
        assertEquals("網站", main.getTv_title().getText().toString());
    }

    /** The WebView engine finishes loading the page. */
    static WebviewView loaded(WebviewView wvv) {
        // The client's onPageFinished is called by hand with the view's current URL, since the
        // test's WebView does not finish loading by itself.
        shadowOf(wvv.getWebView()).getWebViewClient().onPageFinished(wvv.getWebView(), wvv.getWebView().getUrl());
        // Idling the main looper runs work posted during onPageFinished before the caller checks
        // what the page received.
        shadowOf(Looper.getMainLooper()).idle();
        return wvv;
    }

    @Test
    public void switchingGotoAndMenu() throws Exception {
        callBridge(home, "switchViewWithId", "site");
        assertEquals("網站", main.getTv_title().getText().toString());
        // The switch counts when the current page is no longer home, or when its WebView has no
        // URL yet.
        assertTrue(main.getCurrentWebviewView().getWebView().getUrl() == null || main.getCurrentWebviewView() != home);
        // gotoURL with menu id home and a relative page loads it into home, whose URL must end in
        // /files/home/other.html.
        callBridge(home, "gotoURL", "home", "other.html");
        assertEquals(home, main.getCurrentWebviewView());
        assertTrue(home.getWebView().getUrl(), home.getWebView().getUrl().endsWith("/files/home/other.html"));
        // openMenu(true) shows sv_menu; the next back press must hide it.
        callBridge(home, "openMenu", true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_menu).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.sv_menu).getVisibility());

        // a store link opens the store and nothing else
        String store = "https://play.google.com/store/apps/details?id=tw.example";
        // The shown URL and page count are saved so the store link can be checked to change
        // neither.
        String shown = home.getWebView().getUrl();
        int pages = main.listWebviewView.size();
        // shouldOverrideUrlLoading returning true keeps the WebView from loading the link; the
        // next started activity must carry the link as its data.
        assertTrue(shadowOf(home.getWebView()).getWebViewClient().shouldOverrideUrlLoading(home.getWebView(), store));
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(shown, home.getWebView().getUrl());
        assertEquals(pages, main.listWebviewView.size());
    }

    @Test
    public void backKeyGoesToThePageCallbackUntilReset() throws Exception {
        // With a back callback set, a back press sends onBack() to the page instead of acting
        // itself.
        callBridge(home, "setBackButtonCallback", "onBack");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onBack())", lastSentToPage(home));
        // After resetting the callback, a back press must leave an alert on the activity.
        callBridge(home, "resetBackButtonCallback");
        main.onBackPressed();
        assertTrue(main.getAlert() != null);
    }

    @Test
    public void pauseAndResumeReachThePage() throws Exception {
        // The status callback gets 'pause' and then 'resume' as the controller drives the
        // lifecycle, each seen after idling the main looper.
        callBridge(home, "setApplicationStatusCallback", "onStatus");
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onStatus('pause'))", lastSentToPage(home));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onStatus('resume'))", lastSentToPage(home));
    }

    @Test
    public void reloadsZoomCookiesAndHistory() throws Exception {
        // setWebviewAllowZoom(true) must turn on the built-in zoom controls.
        callBridge(home, "setWebviewAllowZoom", true);
        assertTrue(home.getWebView().getSettings().getBuiltInZoomControls());
        // removeCookie must clear every cookie, so hasCookies is false even after one is set for
        // 127.0.0.1.
        CookieManager.getInstance().setCookie("http://127.0.0.1", "a=1");
        callBridge(home, "removeCookie");
        assertFalse(CookieManager.getInstance().hasCookies());
        // The reload and history calls must all return without throwing; only the menu rebuild is
        // checked, with one row for each of the two entries.
        callBridge(home, "reloadSelf");
        callBridge(home, "reloadWebview", "home");
        callBridge(home, "reloadWebviewForBackground", "home");
        callBridge(home, "reloadAllWebview");
        callBridge(home, "clearWebviewHistory");
        callBridge(home, "reloadHtmlMenu");
        assertEquals(2, ((android.view.ViewGroup) main.findViewById(R.id.ll_menu)).getChildCount());
    }

    @Test
    public void newSettingsUrlRestartsTheLauncher() throws Exception {
        // replaceSettingURL stores the user id and the new settings URL in shared preferences
        // under DataConfig's keys, starts LauncherActivity and finishes main.
        callBridge(home, "postMessage", "{\"function\":\"replaceSettingURL\",\"userid\":\"u42\",\"url\":\"http://127.0.0.1:8089/other.json\"}");
        assertEquals("u42", DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_userid(), null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/other.json", DataConfig.getInstance().getSharedPref()
                .getString(DataConfig.getInstance().getPref_settingsURL(), null));
        assertTrue(main.isFinishing());

        // A stored settings value of "{}" must be removed from shared preferences by
        // changeProjectSettingURL, called here with an empty first argument.
        DataConfig.getInstance().getSharedPref().edit().putString(DataConfig.getInstance().getPref_settings(), "{}").apply();
        callBridge(home, "changeProjectSettingURL", "", "http://127.0.0.1:8089/project.json");
        assertNull(DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_settings(), null));
        // reloadDefaultSettingURL must set the settings URL to settings.json on port 8089.
        callBridge(home, "reloadDefaultSettingURL");
        assertEquals("http://127.0.0.1:8089/settings.json", DataConfig.getInstance().getSettingsURL());
    }

    @Test
    public void exitAsksFirstThenCloses() throws Exception {
        // exitApplication(true) shows an alert instead of finishing; once it is dismissed,
        // exitApplication(false) finishes at once.
        callBridge(home, "exitApplication", true);
        assertFalse(main.isFinishing());
        main.getAlert().dismiss();
        callBridge(home, "exitApplication", false);
        assertTrue(main.isFinishing());
    }
}
