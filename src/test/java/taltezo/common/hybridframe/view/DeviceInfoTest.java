/*
 * Launches the app from its start activity and waits up to 20 s for MainActivity. It then reads
 * each app and device fact through bridge calls on that activity's page. The values checked are
 * the app code and name, version, settings URL and content, push settings, device identifiers,
 * model, locale, package versions, user agents and storage sizes. The phone-state permission is
 * granted before launch.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.MainActivity;
import tw.pelnovia.taltezo.hybridframe.Start;

/**
 * Device and app information, as LauncherActivity gathers it and the page reads it through ExtCall.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void theAppAndDeviceFactsReachThePage() throws Exception {
        // Called before the launch so that, once the app has loaded, getSettingsData holds content
        // containing defineMenus.
        AppHost.settingsServer();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost host = new AppHost();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        WebviewView page = host.waitFor(MainActivity.class, 20000).getCurrentWebviewView();

        assertEquals("miceiti", callBridge(page, "getApp_code"));
        assertEquals("台貿展覽", callBridge(page, "getApp_name"));
        assertEquals(9, callBridge(page, "getVersion_code"));
        // The version name carries 263 in parentheses, and getCoreVersion returns that as a
        // number.
        assertEquals("1.0.9 (263)", callBridge(page, "getVersion_name"));
        assertEquals(263, callBridge(page, "getCoreVersion"));
        assertEquals("", callBridge(page, "getStore_id"));
        assertEquals("http://127.0.0.1:8089/settings.json", callBridge(page, "getSettingsURL"));
        assertTrue(((String) callBridge(page, "getSettingsData")).contains("\"defineMenus\""));
        assertEquals("firebase", callBridge(page, "getPushService"));
        assertEquals("", callBridge(page, "getPushId"));
        // getRegId gives the same value as getPushId.
        assertEquals(callBridge(page, "getPushId"), callBridge(page, "getRegId"));
        String deviceId = (String) callBridge(page, "getDeviceId");
        // 36 characters of lower-case hex and dashes, the length and alphabet of the UUID text
        // form.
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));
        assertEquals("robolectric", callBridge(page, "getModel"));
        assertEquals("en_US", callBridge(page, "getLocale"));
        assertEquals(9, callBridge(page, "getPackageVersionCode", "tw.org.taitra.miceiti"));
        // A package that is not installed gives 0.
        assertEquals(0, callBridge(page, "getPackageVersionCode", "com.example.notinstalled"));
        assertTrue(((String) callBridge(page, "getCustomizeUserAgent")).startsWith("miceiti/1.0.9 (263)"));
        assertTrue(((String) callBridge(page, "getDefaultUserAgent")).startsWith("Mozilla/5.0"));

        // The serial comes back through the named callback as a quoted string.
        callBridge(page, "getSerial", "onSerial");
        assertTrue(lastSentToPage(page).startsWith("javascript:window.ExtCall.responseResult(onSerial('"));

        // Registers 1024 blocks in all, 512 free and 256 available on the data directory. With the
        // shadow's 4096-byte blocks, the total is 1024 × 4096 = 4 MB, giving "4.00", and the
        // available space is 256 × 4096 = 1 MB, giving "1.00".
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 512, 256);
        assertEquals("4.00", callBridge(page, "getTotalMemory", "MB"));
        assertEquals("1.00", callBridge(page, "getAvailableMemory", "MB"));
        assertTrue(((String) callBridge(page, "getDataMemory")).length() > 0);
        assertTrue(callBridge(page, "getExternalStorageMemory") != null);
    }
}
