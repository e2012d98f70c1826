/*
 * Runs the main screen under Robolectric, with location and Bluetooth permissions granted and a
 * MockWebServer started before and shut down after each test. Each test calls bridge methods by
 * name through AppHost.callBridge and acts on the shadowed radio, location manager or server. It
 * then reads back what the app sent into the page with lastSentToPage, in the form
 * javascript:window.ExtCall.responseResult(callback(...)). Where an answer arrives off the main
 * thread, awaitPage pumps the host until it appears. Robolectric only records service starts, so
 * the tests build and start BluetoothLeService and OpenWebSocketService themselves.
 */
package taltezo.common.hybridframe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import socketserver.SocketServer;
import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.view.WebviewView;
import tw.org.taitra.miceiti.R;

/**
 * Bluetooth, beacons, HTTP requests and location; the radios and GPS are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndNetworkTest {

    /**
     * Each test instance has its own server; enqueued responses are handed to requests one by one,
     * in order.
     */
    private final MockWebServer server = new MockWebServer();
    private AppHost host;
    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() throws Exception {
        server.start();
        host = new AppHost();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The permissions are granted before openHome, so the main screen starts with them.
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    @After
    public void close() throws Exception {
        server.shutdown();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void bluetoothOnOffListVisibleAndSearch() throws Exception {
        callBridge(page, "initBluetoothAdapter", "onInit");
        // The bridge answers by calling back the name it was given, here with true.
        assertEquals("javascript:window.ExtCall.responseResult(onInit(true))", lastSentToPage(page));
        callBridge(page, "onBluetooth", "onOn");
        assertTrue(adapter().isEnabled());
        BluetoothDevice speaker = adapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("喇叭");
        // The bonded set is what bluetoothList reports, as a JSON array of name and address quoted
        // inside the callback.
        shadowOf(adapter()).setBondedDevices(Collections.singleton(speaker));
        callBridge(page, "bluetoothList", "onList");
        assertEquals("javascript:window.ExtCall.responseResult(onList('[{\"name\":\"喇叭\",\"address\":\"00:11:22:33:44:55\"}]'))",
                lastSentToPage(page));
        callBridge(page, "getBluetoothVisible", "onVisible");
        // The discoverable request may sit in the host's outside list or stay as the activity's
        // next started intent; either way its action must be ACTION_REQUEST_DISCOVERABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, host.outside.isEmpty()
                ? shadowOf(main).getNextStartedActivity().getAction() : host.outside.get(0).getAction());
        callBridge(page, "searchBluetooth", "onFound", "喇叭");
        // ACTION_FOUND reaches the receiver searchBluetooth registered once the looper idles, and
        // the found device's name matches the one searched for.
        AppHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onFound('{\"name\":\"喇叭\",\"address\":\"00:11:22:33:44:55\"}'))",
                lastSentToPage(page));
        callBridge(page, "offBluetooth", "onOff");
        assertTrue(!adapter().isEnabled());
    }

    /**
     * Builds an iBeacon scan result through AppHost for the given device, with a fixed UUID and
     * the given major and minor.
     */
    static ScanResult beacon(BluetoothDevice device, int major, int minor) {
        return AppHost.beacon(device, "A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", major, minor);
    }

    @Test
    public void beaconsInRangeReachThePage() throws Exception {
        adapter().enable();
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a beacon in range: the scanner reports it once scanning starts
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(beacon(adapter().getRemoteDevice("00:11:22:33:44:66"), 1, 2));
        callBridge(page, "iBeaconScanStart", "A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", "門口", "onBeacon");
        shadowOf(Looper.getMainLooper()).idle();
        String js = lastSentToPage(page);
        // The beacon's UUID, major 1 and minor 2 must reach the page inside the JSON the callback
        // gets.
        assertTrue(js, js.contains("\"uuid\":\"A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF\"") && js.contains("\"major\":1") && js.contains("\"minor\":2"));
        callBridge(page, "iBeaconScanStop", "", "", "onBeacon");
    }

    @Test
    public void theBeaconServiceScansAndPostsWhatItFoundToTheReceiver() throws Exception {
        adapter().enable();
        // The server URL is where the service posts what it finds; the String[] is cast to Object
        // so callBridge's varargs take it as one argument rather than spreading its elements.
        callBridge(page, "startScanBeaconService", 1, 2, false, server.url("/beacons").toString(),
                (Object) new String[]{"A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF"});
        host.pump(100);
        // The bridge only asks for the service; the test builds and starts BluetoothLeService from
        // that same intent so its extras arrive.
        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(BluetoothLeService.class, start).create().startCommand(0, 1);
        // the service scans with an empty filter list, which Robolectric's scanner matches to nothing:
        // the radio's report goes to the scan's callback directly
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter().getRemoteDevice("00:11:22:33:44:77"), 3, 4));
        }
        host.pump(1500);
        // takeRequest waits up to five seconds for the service's POST, whose body is a JSON object
        // with a data array holding the beacon with major 3 and minor 4.
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        String body = post.getBody().readUtf8();
        assertEquals("POST", post.getMethod());
        assertTrue(body, body.startsWith("{\"data\":[") && body.contains("\"major\":3") && body.contains("\"minor\":4"));

        callBridge(page, "stopScanBeaconService");
        host.pump(100);
        // stopScanBeaconService must end in a stopService for BluetoothLeService.
        assertTrue(shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName().endsWith("BluetoothLeService"));
    }

    @Test
    public void httpRequestsReportTheirStatusAndKeepTheBody() throws Exception {
        // Two queued responses: 201 with a JSON body for the POST, then a default 200 with got for
        // the GET.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"ok\":true}"));
        server.enqueue(new MockResponse().setBody("got"));
        // The body is given with single quotes, and the server receives {"a":1}, so the app turns
        // them into double quotes before sending.
        callBridge(page, "callURLRequest", server.url("/api").toString(), "POST", "application/json", "", "{'a':1}", "onHttp");
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        host.pump(300);
        assertEquals("POST", post.getMethod());
        assertEquals("{\"a\":1}", post.getBody().readUtf8());
        // The callback gets the status code alone; the body is kept and fetched separately through
        // getURLResponseData.
        assertEquals("javascript:window.ExtCall.responseResult(onHttp(201))", lastSentToPage(page));
        assertEquals("{\"ok\":true}", callBridge(page, "getURLResponseData"));
        callBridge(page, "callURLRequest", server.url("/q?x=1").toString(), "GET", "", "", "", "onGet");
        assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
        host.pump(300);
        assertEquals("got", callBridge(page, "getURLResponseData"));

        // an empty body keeps the method; a form value keeps its "=" and may be empty
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        callBridge(page, "callURLRequest", server.url("/api").toString(), "POST", "application/json", "", "", "onHttp");
        assertEquals("POST", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
        callBridge(page, "callURLRequest", server.url("/form").toString(), "PUT", "application/x-www-form-urlencoded", "", "k=YQ==&e=", "onHttp");
        RecordedRequest put = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT", put.getMethod());
        // The value's = signs are percent-encoded as %3D while each pair's separating = stays, and
        // e= keeps its empty value.
        assertEquals("k=YQ%3D%3D&e=", put.getBody().readUtf8());
        // a request that cannot connect still answers the page
        int closed = AppHost.freePort();
        callBridge(page, "callURLRequest", "http://127.0.0.1:" + closed + "/api", "GET", "", "", "", "onFail");
        // Only the start of the failure answer is checked; the text after onFail(' is not fixed
        // here.
        awaitPage("onFail('");

        // the chat message goes in the path as one encoded segment
        server.enqueue(new MockResponse());
        new taltezo.common.hybridframe.tools.URLRequestTools().callURLRequest(AppHost.app(), server.url("/chat/").toString(), "r1", "a b?c/d");
        // Space, ? and / become %20, %3F and %2F, so the message stays one path segment after r1.
        assertEquals("/chat/r1/a%20b%3Fc%2Fd", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void locationsReachThePageAndAreKeptAndGpsOffIsShown() throws Exception {
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        callBridge(page, "startGPS", "onGps");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        here.setTime(1000);
        // simulateLocation delivers the fix to the listener startGPS registered, and latitude,
        // longitude and time reach the page as JSON.
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onGps('{\"latitude\":25.03,\"longitude\":121.56,\"time\":1000}'))",
                lastSentToPage(page));
        // the coarse location, granted at its prompt
        main.requestPermission(MainActivity.PERMISSION_ACCESS_COARSE_LOCATION);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // After granting, the permission result is delivered by hand, which must set
        // isPermission_COARSE_LOCATION.
        main.onRequestPermissionsResult(MainActivity.PERMISSION_ACCESS_COARSE_LOCATION, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isPermission_COARSE_LOCATION);
        callBridge(page, "getCurrentLocation", "onHere");
        // The answer carries the simulated fix's latitude 25.03, and getUserLocationHistory has
        // kept it as well.
        assertTrue(lastSentToPage(page).startsWith("javascript:window.ExtCall.responseResult(onHere('{\"latitude\":25.03"));
        assertTrue(((String) callBridge(page, "getUserLocationHistory")).contains("25.03"));
        callBridge(page, "stopGPS");

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        callBridge(page, "startGPS", "onGps");
        // With GPS off, startGPS shows a dialog whose message is the not_open_gps string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.not_open_gps),
                ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.tv_message)).getText().toString());
    }

    /**
     * Waits up to 100 rounds of 50 ms of pumping, about five seconds, for an answer containing the
     * text, then fails with the last answer in the message.
     */
    private void awaitPage(String answer) {
        for (int i = 0; i < 100 && !lastSentToPage(page).contains(answer); i++) {
            host.pump(50);
        }
        assertTrue(lastSentToPage(page) + " lacks " + answer, lastSentToPage(page).contains(answer));
    }

    @Test
    public void socketEventsAndRoomMessagesReachThePageAndTheAlarmService() throws Exception {
        // A local socket server on a free port, stopped in the finally block even when an
        // assertion fails.
        int port = AppHost.freePort();
        SocketServer socket = new SocketServer(port).start();
        try {
            // The connect JSON names the socket id, the server, a general callback and a map that
            // sends message events to onMessage.
            callBridge(page, "connectWebSocket", "{\"id\":\"chat\",\"url\":\"http://127.0.0.1:" + port + "\",\"callback\":\"onSocket\","
                    + "\"mapEventMethod\":{\"message\":\"onMessage\"}}");
            awaitPage("onSocket('connect','chat')");
            callBridge(page, "joinRoomWebSocket", "chat", "r1");
            // Joining room r1 is answered through the general callback with is_joined, the socket
            // id and the room.
            awaitPage("onSocket('is_joined','chat','r1')");
            callBridge(page, "emitRoomMessageWebSocket", "chat", "message", "r1", "hi room");
            awaitPage("onMessage('message','chat','hi room')");
            callBridge(page, "emitMessageWebSocket", "chat", "message", "hi all");
            awaitPage("onMessage('message','chat','hi all')");
            // a quote in the payload stays inside the page's string
            callBridge(page, "emitMessageWebSocket", "chat", "message", "it's");
            // The apostrophe arrives with a backslash before it, so the page's single-quoted
            // string is not cut short.
            awaitPage("onMessage('message','chat','it\\'s')");
            callBridge(page, "emitMessagesWebSocket", "chat", "message", (Object) new String[]{"r1", "from a list"});
            awaitPage("onMessage('message','chat','from a list')");

            // the alarm socket: OpenWebSocketReceiver starts OpenWebSocketService, which joins the room
            callBridge(page, "connectAlarmWebSocketForWIMI", "http://127.0.0.1:" + port, "shop7", "tok");
            // getSocketToken returns the token given to connectAlarmWebSocketForWIMI.
            assertEquals("tok", callBridge(page, "getSocketToken"));
            host.pump(100);
            Intent start = shadowOf(AppHost.app()).getNextStartedService();
            assertEquals(OpenWebSocketService.class.getName(), start.getComponent().getClassName());
            // The service is built from the recorded intent; the page then joins room shop7 itself
            // so it can send into that room.
            Robolectric.buildService(OpenWebSocketService.class, start).create().startCommand(0, 1);
            callBridge(page, "joinRoomWebSocket", "chat", "shop7");
            awaitPage("onSocket('is_joined','chat','shop7')");
            host.pump(2500);
            int before = DataConfig.getInstance().getListAlarm().size();
            String set = "{\"command\":\"set_alarm\",\"alarm_title\":\"新訂單\",\"order_id\":\"A1\",\"ring_delay_mintunes\":5}";
            // The set_alarm command is URL-encoded before sending, and the service must add one
            // alarm with order id A1 to the list.
            callBridge(page, "emitRoomMessageWebSocket", "chat", "message", "shop7", URLEncoder.encode(set, "UTF-8"));
            // Polls up to 60 times at 50 ms each, about three seconds, for the alarm list to grow.
            for (int i = 0; i < 60 && DataConfig.getInstance().getListAlarm().size() == before; i++) {
                host.pump(50);
            }
            assertEquals(before + 1, DataConfig.getInstance().getListAlarm().size());
            assertEquals("A1", DataConfig.getInstance().getListAlarm().get(before).getOrder_id());
            // A plain, unencoded cancel_alarm with the same order id must take that alarm out
            // again.
            callBridge(page, "emitRoomMessageWebSocket", "chat", "message", "shop7", "{\"command\":\"cancel_alarm\",\"order_id\":\"A1\"}");
            for (int i = 0; i < 60 && DataConfig.getInstance().getListAlarm().size() > before; i++) {
                host.pump(50);
            }
            assertEquals(before, DataConfig.getInstance().getListAlarm().size());
            // a service stopped before its delayed connection opens no socket
            org.robolectric.android.controller.ServiceController<OpenWebSocketService> early =
                    Robolectric.buildService(OpenWebSocketService.class, start).create().startCommand(0, 3);
            // The service is destroyed after 100 ms, before its delayed connect runs; a further
            // 1100 ms passes the delay, and socketIOTools must still be null.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            early.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
            assertEquals(null, org.robolectric.util.ReflectionHelpers.<Object>getField(early.get(), "socketIOTools"));
            // with no server stored, the service sends the close broadcast and OpenWebSocketReceiver stops it
            while (shadowOf(AppHost.app()).getNextStoppedService() != null) {
                // the alarm service stops and starts again with each alarm change
            }
            // Removes the stored server under the pref key with _wimi_socket_server appended, so
            // the next start finds none.
            DataConfig.getInstance().getSharedPref().edit().remove(DataConfig.getInstance().getPref_key() + "_wimi_socket_server").apply();
            Robolectric.buildService(OpenWebSocketService.class, start).create().startCommand(0, 2);
            host.pump(300);
            // With earlier stops drained, the first stop recorded must be OpenWebSocketService.
            assertEquals(OpenWebSocketService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());

            callBridge(page, "leaveRoomWebSocket", "chat", "r1");
            awaitPage("onSocket('is_leaved','chat','r1')");
            callBridge(page, "disconnectWebSocket", "chat");
            awaitPage("onSocket('disconnect','chat')");
        } finally {
            socket.stop();
        }
    }
}
