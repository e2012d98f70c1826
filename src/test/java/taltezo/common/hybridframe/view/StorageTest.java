/*
 * Robolectric tests of the page's storage calls, each made through the bridge on a freshly opened
 * home page. Plain, encrypted and temporary values are saved and read back by key, and removal is
 * checked. Sets, the hash call and the remembered account are covered too. Some calls go through
 * postMessage with a JSON body naming the function, and their answer comes back as a callback sent
 * to the page.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.data.DataConfig;

/**
 * The page's storage: saved data, encrypted data, temporary values, sets and the remembered account.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private WebviewView page;

    @Before
    public void open() {
        page = new AppHost().openHome().getCurrentWebviewView();
    }

    @Test
    public void savedDataIsKeptUntilRemoved() throws Exception {
        callBridge(page, "saveDataByKey", "k1", "值一");
        callBridge(page, "saveDataByKey", "k2", "v2");
        assertEquals("值一", callBridge(page, "getDataByKey", "k1"));
        callBridge(page, "removeDataByKey", "k1");
        // A removed or unknown key reads as an empty string, not null.
        assertEquals("", callBridge(page, "getDataByKey", "k1"));
        callBridge(page, "removeAllData");
        assertEquals("", callBridge(page, "getDataByKey", "k2"));

        // The JSON form takes the bridge function name plus key, value and callback, and a save
        // answers the callback with 'ok'.
        callBridge(page, "postMessage", "{\"function\":\"saveDataByKey\",\"key\":\"p\",\"value\":\"v\",\"callback\":\"cb\"}");
        assertEquals("javascript:window.ExtCall.responseResult(cb('ok'))", lastSentToPage(page));
        callBridge(page, "postMessage", "{\"function\":\"getDataByKey\",\"key\":\"p\",\"callback\":\"cb\"}");
        assertEquals("javascript:window.ExtCall.responseResult(cb('v'))", lastSentToPage(page));
    }

    @Test
    public void encryptedDataIsStoredEncryptedAndReadBack() throws Exception {
        callBridge(page, "saveEncryptDataByKey", "secret", "密碼123");
        // Reading the raw shared preference shows the value is not stored as given, while the
        // decrypting read returns it unchanged.
        String stored = DataConfig.getInstance().getSharedPref().getString("secret", "");
        assertNotEquals("密碼123", stored);
        assertEquals("密碼123", callBridge(page, "getDecryptDataByKey", "secret"));

        // getEncryptData and getDecryptData only convert text and store nothing, so their round
        // trip must give back the input.
        String sealed = (String) callBridge(page, "getEncryptData", "hello");
        assertEquals("hello", callBridge(page, "getDecryptData", sealed));

        // mode encrypt on the save and mode decrypt on the read make the JSON form follow the same
        // encrypted path as the direct calls.
        callBridge(page, "postMessage", "{\"function\":\"saveDataByKey\",\"key\":\"e\",\"value\":\"v\",\"mode\":\"encrypt\"}");
        callBridge(page, "postMessage", "{\"function\":\"getDataByKey\",\"key\":\"e\",\"mode\":\"decrypt\",\"callback\":\"cb\"}");
        assertEquals("javascript:window.ExtCall.responseResult(cb('v'))", lastSentToPage(page));
    }

    @Test
    public void tempValuesSetsHashAndAccount() throws Exception {
        callBridge(page, "saveTempByKey", "t", "1");
        assertEquals("1", callBridge(page, "getTempByKey", "t"));
        callBridge(page, "removeTempByKey", "t");
        callBridge(page, "saveTempByKey", "u", "2");
        callBridge(page, "removeAllTemp");
        // Clearing all temporary values leaves DataConfig's temp map empty, whatever single
        // removals came before.
        assertTrue(DataConfig.getInstance().getMapTemp().isEmpty());

        callBridge(page, "appendDataToSet", "s", "a");
        callBridge(page, "appendDataToSet", "s", "b");
        String set = (String) callBridge(page, "getDataFromSet", "s");
        // Only membership is checked, since the set's text does not fix the order of a and b.
        assertTrue(set, set.contains("a") && set.contains("b"));
        // The same URL must give the same hash on every call.
        assertEquals(callBridge(page, "getHashCode", "http://x/y.pdf"), callBridge(page, "getHashCode", "http://x/y.pdf"));

        callBridge(page, "saveRememberAccount", true, "amy", "pw");
        // Account info is user, password and a flag joined by commas, and logout only turns the
        // flag from 1 to 0.
        assertEquals("amy,pw,1", callBridge(page, "getAccountInfo"));
        callBridge(page, "logout");
        assertEquals("amy,pw,0", callBridge(page, "getAccountInfo"));
    }
}
