/*
 * Opens the home page through AppHost and checks that its web view loaded files/home/index.html
 * with the expected title. It then sends a postMessage bridge call asking for getOS. The app must
 * answer with a javascript: URL that passes 'android' to the page's named callback inside
 * ExtCall.responseResult.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.view.WebviewView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheHtmlPageAndAnswersItsBridgeCall() throws Exception {
        MainActivity main = new AppHost().openHome();

        WebviewView page = main.getCurrentWebviewView();
        assertTrue(page.getWebView().getUrl().endsWith("/files/home/index.html"));
        assertEquals("首頁", main.getTv_title().getText().toString());

        callBridge(page, "postMessage", "{\"function\":\"getOS\",\"callback\":\"cb\"}");
        assertEquals("javascript:window.ExtCall.responseResult(cb('android'))", lastSentToPage(page));
    }
}
