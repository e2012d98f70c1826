package taltezo.common.hybridframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.braririo.service.agent.NuwaRobotAPI;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.service.MyFirebaseMessagingService;
import taltezo.common.hybridframe.view.WebviewView;
import tw.pelnovia.taltezo.hybridframe.Share;
import tw.pelnovia.taltezo.hybridframe.Start;
import tw.pelnovia.taltezo.hybridframe.TagNFC;

/**
 * The start command (start.sh): runs the app under Robolectric from Start with the settings stand-in,
 * prints the activities it reaches and the pages it loads, saves a PNG of the main screen, then runs
 * the lines of the script given in -Ddriver.script, printing what the app sends back to the page, its
 * toasts and dialogs, and the activities and services it starts. A line is a bridge call on the current
 * page, as its script would make it (name(arg, ...) with JSON arguments), or what the system or the user
 * would do:
 *   intent ACTIVITY [ACTION [URI]]   deliver an intent (Start, Share, TagNFC or any activity of the app)
 *   share FILE                       another app shares a file (ACTION_SEND)
 *   nfc HEXID                        an NFC tag is read
 *   boot                             the device has booted
 *   push JSON                        Firebase hands the app a message with this data
 *   result ok|cancel [FILE]          answer the last activity started for a result (a camera, a picker);
 *                                    a camera given an output first writes FILE there
 *   grant                            the user allows the last permission request
 *   tap VIEW_ID|TEXT                 tap a view, by its id or its text, of the open dialog or the current screen
 *   item N                           tap the Nth item (from 0) of the list or grid shown
 *   type VIEW_ID TEXT                type TEXT into an input of the open dialog or the current screen
 *   back                             press back
 *   wait MILLIS                      let time pass (alarms that come due go off, each by its own clock)
 *   heard TEXT                       the speech recognizer listening, and the robot, hear TEXT
 *   robot wake | robot touch PART    the robot's user wakes it, or touches PART (head, belly, right_arm,
 *                                    left_arm, right_face, left_face, right_eye, left_eye, pir)
 *   shake                            the device is shaken
 *   location LAT LNG                 a GPS fix
 *   device NAME ADDRESS              a bluetooth device is found (paired and in discovery)
 *   beacon UUID MAJOR MINOR          an iBeacon advertisement reaches the active scans
 *   frame FILE                       the open camera hands this picture to its preview callback
 *   screenshot FILE                  save a PNG of the current screen (the open dialog if there is one)
 * Services the app starts run as the system runs them, text-to-speech engines bind, and the device has
 * mounted external storage, a player for any sound, a microphone (silence, at its pace), a back camera,
 * an accelerometer, GPS on and no biometric hardware.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppDriver.RecordingWebView.class, AppDriver.OpenedCamera.class})
public class AppDriver {

    /** Records every URL and script the app sends to a page; a page, as the engine would, starts and finishes loading. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> sent = new ArrayList<>();
        @org.robolectric.annotation.RealObject
        private WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            sent.add(url);
            if (!url.isEmpty() && !url.startsWith("javascript:")) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageStarted(view, url, null);
                        getWebViewClient().onPageFinished(view, url);
                    }
                });
            }
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            sent.add("evaluateJavascript: " + script);
        }
    }

    /** Keeps the camera the app opened last, for frame. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            return last = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected static Camera open() {
            return last = ShadowCamera.open();
        }
    }

    private final AppHost host = new AppHost();
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private final Set<SurfaceView> shownSurfaces = new HashSet<>();
    private int reachedShown;
    private int outsideShown;
    private int servicesShown;
    private String lastToast;
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        AppHost.settingsServer();
        new socketserver.SocketServer(socketserver.SocketServer.DEFAULT_PORT).start();
        host.playsSystem = true;
        device();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        host.pump(500);
        report();
        for (WebviewView wvv : main.listWebviewView) {
            System.out.println("page: " + wvv.getWebView().getUrl());
        }
        System.out.println("page: " + main.getCurrentWebviewView().getWebView().getUrl());
        System.out.println("screenshot: " + screenshot(main.getWindow().getDecorView(), new File("target/main-screen.png")).getAbsolutePath());

        String script = System.getProperty("driver.script");
        List<String> lines = script == null ? new ArrayList<>() : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            RecordingWebView.sent.clear();
            try {
                perform(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    /**
     * The device: mounted external storage, a player for any sound, a microphone, a back camera, an
     * accelerometer, GPS on, no biometric hardware.
     */
    private static void device() {
        Context app = AppHost.app();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the microphone hears silence, as fast as 16-bit mono sound at 44.1 kHz comes
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    private void report() {
        host.pump(300);
        while (reachedShown < host.reached.size()) {
            System.out.println("activity: " + host.reached.get(reachedShown++));
        }
        while (outsideShown < host.outside.size()) {
            Intent started = host.outside.get(outsideShown++);
            Intent offered = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started + (offered == null ? "" : " offering " + offered + " stream="
                    + offered.getParcelableExtra(Intent.EXTRA_STREAM) + " text=" + offered.getStringExtra(Intent.EXTRA_TEXT)));
        }
        for (String s : RecordingWebView.sent) {
            System.out.println("to page: " + s);
        }
        RecordingWebView.sent.clear();
        String toast = AppHost.latestToastText();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            View root = dialog.getWindow().getDecorView();
            System.out.println("dialog: " + text(root, "tv_title") + " / " + text(root, "tv_message"));
        }
        lastDialog = dialog;
        while (servicesShown < host.services.size()) {
            System.out.println("service: " + host.services.get(servicesShown++));
        }
    }

    private static String text(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View v = root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private void perform(String line) throws Exception {
        Context app = AppHost.app();
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "intent": {
                String[] p = rest.split("\\s+");
                Intent intent = new Intent().setComponent(new ComponentName(app, activityClass(p[0])));
                if (p.length > 1) {
                    intent.setAction(p[1]);
                }
                if (p.length > 2) {
                    intent.setData(Uri.parse(p[2]));
                }
                host.start(intent, 300);
                return;
            }
            case "share":
                host.start(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(rest)))
                        .setClass(app, Share.class), 300);
                return;
            case "nfc": {
                byte[] id = new java.math.BigInteger(rest, 16).toByteArray();
                Tag tag = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
                host.start(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id)
                        .putExtra(NfcAdapter.EXTRA_TAG, tag).setClass(app, TagNFC.class), 300);
                return;
            }
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                host.pump(300);
                return;
            case "push": {
                RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
                for (java.util.Map.Entry<String, JsonElement> e : JsonParser.parseString(rest).getAsJsonObject().entrySet()) {
                    message.addData(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
                MyFirebaseMessagingService service = org.robolectric.Robolectric.setupService(MyFirebaseMessagingService.class);
                service.onMessageReceived(message.build());
                host.pump(300);
                return;
            }
            case "result": {
                AppHost.Pending pending = host.waitingOutside.get(host.waitingOutside.size() - 1);
                String[] p = rest.split("\\s+", 2);
                Intent data = new Intent();
                if (p.length > 1) {
                    data.setData(Uri.fromFile(new File(p[1])));
                    // a camera writes what it took to the output it was given
                    Uri output = pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(pending.intent.getAction())
                            || MediaStore.ACTION_VIDEO_CAPTURE.equals(pending.intent.getAction());
                    if (camera && output != null && "ok".equals(p[0])) {
                        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                            Files.copy(new File(p[1]).toPath(), out);
                        }
                    }
                }
                host.answer(pending, "ok".equals(p[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                return;
            }
            case "grant": {
                Activity asking = host.current();
                ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
                if (request == null) {
                    throw new IllegalStateException("no permission was asked for");
                }
                shadowOf(AppHost.app()).grantPermissions(request.requestedPermissions);
                host.waitingOutside.removeIf(p -> String.valueOf(p.intent.getAction()).endsWith(".REQUEST_PERMISSIONS"));
                asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                // the page's job looks at the answer once a second
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                host.pump(300);
                return;
            }
            case "tap": {
                View view = find(rest);
                if (view.hasOnClickListeners()) {
                    view.performClick();
                } else {
                    // a view that watches the touches themselves
                    for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
                    }
                }
                host.pump(300);
                return;
            }
            case "item": {
                // the list or grid shown on the screen
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) shown(host.current().getWindow().getDecorView(),
                        v -> v instanceof android.widget.AdapterView);
                int n = Integer.parseInt(rest);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                host.pump(300);
                return;
            }
            case "type": {
                String[] p = rest.split("\\s+", 2);
                ((TextView) find(p[0])).setText(p.length > 1 ? p[1] : "");
                return;
            }
            case "back":
                host.current().onBackPressed();
                host.pump(300);
                return;
            case "wait": {
                // the time passes for real, and the app's clock keeps up with it
                long start = System.currentTimeMillis(), end = start + Long.parseLong(rest);
                long clock = SystemClock.uptimeMillis();
                while (true) {
                    long lag = (System.currentTimeMillis() - start) - (SystemClock.uptimeMillis() - clock);
                    if (lag > 0) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag));
                    }
                    fireDueAlarms();
                    if (System.currentTimeMillis() >= end) {
                        break;
                    }
                    host.pump(Math.min(200, end - System.currentTimeMillis()));
                }
                host.pump(300);
                return;
            }
            case "heard": {
                SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                if (recognizer != null && shadowOf(recognizer).getLastRecognizerIntent() != null) {
                    Bundle results = new Bundle();
                    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(rest)));
                    shadowOf(recognizer).triggerOnResults(results);
                }
                if (NuwaRobotAPI.last() != null) {
                    NuwaRobotAPI.last().setHeardText(rest);
                }
                host.pump(300);
                return;
            }
            case "robot":
                robot(rest);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NuwaRobotAPI.SPEAK_MS + 10));
                host.pump(300);
                return;
            case "shake": {
                SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30f, 0f, 9.8f}).build());
                host.pump(300);
                return;
            }
            case "location": {
                String[] p = rest.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(p[0]));
                fix.setLongitude(Double.parseDouble(p[1]));
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                host.pump(300);
                return;
            }
            case "device": {
                int space = rest.lastIndexOf(' ');
                BluetoothDevice device = adapter().getRemoteDevice(rest.substring(space + 1));
                shadowOf(device).setName(rest.substring(0, space));
                paired.add(device);
                shadowOf(adapter()).setBondedDevices(new HashSet<>(paired));
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                host.pump(300);
                return;
            }
            case "beacon": {
                String[] p = rest.split("\\s+");
                int major = Integer.parseInt(p[1]), minor = Integer.parseInt(p[2]);
                String address = String.format("02:00:%02X:%02X:%02X:%02X", major >> 8 & 0xff, major & 0xff, minor >> 8 & 0xff, minor & 0xff);
                ScanResult result = AppHost.beacon(adapter().getRemoteDevice(address), p[0], major, minor);
                BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                host.pump(300);
                return;
            }
            case "frame": {
                Camera camera = OpenedCamera.last;
                showSurfaces(host.current().getWindow().getDecorView());
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(nv21(rest, size.width, size.height));
                host.pump(500);
                return;
            }
            case "screenshot": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : host.current().getWindow().getDecorView();
                System.out.println("screenshot: " + screenshot(root, new File(rest)).getAbsolutePath());
                return;
            }
            default:
                callOnPage(line);
        }
    }

    /** Each alarm that has come due by its own clock goes off. */
    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            if (alarm.getTriggerAtMs() <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** A view of the open dialog, else of the current screen, by its id name (the app's, else Android's) or its text. */
    private View find(String idName) {
        Activity current = host.current();
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        if (id == 0) {
            id = current.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        View view = root == null ? null : id != 0 ? root.findViewById(id) : withText(root, idName);
        if (view == null) {
            view = id != 0 ? current.findViewById(id) : withText(current.getWindow().getDecorView(), idName);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    /** The first view in this tree, itself included, that is shown and matches. */
    private static View shown(View view, java.util.function.Predicate<View> matches) {
        if (view.isShown() && matches.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View root, String text) {
        return shown(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The robot's user: wake, or touch PART. */
    private static void robot(String what) {
        NuwaRobotAPI robot = NuwaRobotAPI.last();
        String[] p = what.split("\\s+");
        if ("wake".equals(p[0])) {
            robot.wakeUp();
            return;
        }
        List<String> parts = java.util.Arrays.asList("", "head", "belly", "right_arm", "left_arm", "right_face", "left_face");
        if (p[1].endsWith("_eye")) {
            robot.touchEyes(p[1].startsWith("left") ? 2 : 1, 0);
        } else if ("pir".equals(p[1])) {
            robot.pir(0);
        } else {
            robot.touch(parts.indexOf("chest".equals(p[1]) ? "belly" : p[1]), 0);
        }
    }

    /** The display makes each preview surface of the screen. */
    private void showSurfaces(View view) {
        if (view instanceof SurfaceView && shownSurfaces.add((SurfaceView) view)) {
            SurfaceHolder fake = ((SurfaceView) view).getHolder();
            android.view.Surface made = new android.view.Surface();
            SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, m, args) -> "getSurface".equals(m.getName()) ? made : m.invoke(fake, args));
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A preview frame (NV21) of the camera's size: the picture held up in its middle, on white. */
    private static byte[] nv21(String path, int w, int h) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min(w * 0.6f / picture.getWidth(), h * 0.6f / picture.getHeight());
        float pw = picture.getWidth() * scale, ph = picture.getHeight() * scale;
        canvas.drawBitmap(picture, null, new RectF((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2), null);
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = frame.getPixel(x, y);
                data[y * w + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        java.util.Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    private static String activityClass(String name) {
        for (String pkg : new String[]{"tw.pelnovia.taltezo.hybridframe.", "taltezo.common.hybridframe.activity."}) {
            try {
                return Class.forName(pkg + name).getName();
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return name;
    }

    /** name(arg, ...) on the current page's ExtCall bridge, each argument JSON; objects are passed as their JSON text. */
    private void callOnPage(String line) throws Exception {
        String name = line.substring(0, line.indexOf('(')).trim();
        JsonArray args = JsonParser.parseString("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]").getAsJsonArray();
        WebviewView page = ((MainActivity) taltezo.common.hybridframe.activity.ActivitySet.get(MainActivity.class.getName())).getCurrentWebviewView();
        Object bridge = shadowOf(page.getWebView()).getJavascriptInterface("ExtCall");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size() && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    JsonElement a = args.get(i);
                    Class<?> t = m.getParameterTypes()[i];
                    values[i] = t == String.class ? (a.isJsonPrimitive() ? a.getAsString() : a.isJsonNull() ? null : a.toString())
                            : new Gson().fromJson(a, t);
                }
                m.setAccessible(true);
                Object result = m.invoke(bridge, values);
                shadowOf(Looper.getMainLooper()).idle();
                if (m.getReturnType() != void.class) {
                    System.out.println("returned: " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static File screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
