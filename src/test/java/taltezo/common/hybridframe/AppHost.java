package taltezo.common.hybridframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import settingsserver.SettingsServer;
import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.data.Settings;
import taltezo.common.hybridframe.view.WebviewView;

/**
 * The host's part, under Robolectric: starts the activities the app asks for, lets its threads and
 * its main looper run, and plays the page's side of the ExtCall bridge.
 */
public class AppHost {

    public final List<String> reached = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();

    /**
     * Set by the start command: the services the app starts run as the system runs them (created,
     * onStartCommand, destroyed on stopService or stopSelf), and each text-to-speech engine binds.
     */
    public boolean playsSystem;
    public final List<Intent> services = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;
    private TextToSpeech boundTts;

    private static final String SERVER = "settings.standin";

    /**
     * The settings stand-in at the manifest's version_check_url, one per test JVM: each Robolectric
     * sandbox loads its own classes, so it is kept in the system properties and called reflectively.
     */
    public static synchronized void settingsServer() throws Exception {
        Object s = System.getProperties().get(SERVER);
        if (s == null) {
            s = new SettingsServer(SettingsServer.DEFAULT_PORT, new File("stubs/settingsserver/site")).start();
            System.getProperties().put(SERVER, s);
        }
        setSettings(null);
    }

    /** Serves this settings document instead of the stand-in's own (null goes back). */
    public static void setSettings(String json) throws Exception {
        Object s = System.getProperties().get(SERVER);
        s.getClass().getMethod("setSettings", String.class).invoke(s, json);
    }

    public static synchronized void stopSettingsServer() throws Exception {
        Object s = System.getProperties().remove(SERVER);
        if (s != null) {
            s.getClass().getMethod("stop").invoke(s);
        }
    }

    public AppHost() {
        // FileProvider keeps the folders it maps per authority; each test has new folders
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // the device's key store: its stand-in, for runs and tests only
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new androidkeystore.AndroidKeyStoreProvider());
        }
        for (String name : new String[]{"MainActivity", "LauncherActivity", "AlarmActivity", "LockInputActivity", "FileViewerActivity"}) {
            ActivitySet.remove("taltezo.common.hybridframe.activity." + name);
        }
        // a new process: nothing is kept in memory from the last one
        org.robolectric.util.ReflectionHelpers.setStaticField(DataConfig.class, "_instance", null);
    }

    /** A port on this machine that nothing listens on: free a moment ago. */
    public static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity of the app as the system would, then runs what follows for up to millis. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, long millis) {
        launch(intent);
        pump(millis);
        return current();
    }

    /** An activity started for a result: who asked, with what code. */
    public static class Pending {
        public final Activity parent;
        public final int requestCode;
        public final Intent intent;
        public Activity child;

        Pending(Activity parent, int requestCode, Intent intent) {
            this.parent = parent;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    /** Started for a result by an outside app (camera, gallery, settings ...), waiting for answer(). */
    public final List<Pending> waitingOutside = new ArrayList<>();
    private final List<Pending> waitingInside = new ArrayList<>();

    private void launch(Intent intent) {
        Activity parent = current();
        Pending pending = null;
        if (parent != null) {
            ShadowActivity.IntentForResult r = shadowOf(parent).peekNextStartedActivityForResult();
            if (r != null && r.intent == intent) {
                shadowOf(parent).getNextStartedActivityForResult();
                pending = new Pending(parent, r.requestCode, intent);
            }
        }
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<?> type = null;
        try {
            type = cls == null ? null : Class.forName(cls);
        } catch (ClassNotFoundException e) {
            // not an activity of this app
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            outside.add(intent);
            if (pending != null) {
                waitingOutside.add(pending);
            }
            return;
        }
        ActivityController<? extends Activity> existing = controllers.get(cls);
        Activity live = ActivitySet.get(cls);
        if (existing != null && live == existing.get() && !live.isFinishing()) {
            existing.newIntent(intent).resume();
        } else {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            controllers.remove(cls);
            controllers.put(cls, c);
        }
        if (pending != null) {
            pending.child = controllers.get(cls).get();
            waitingInside.add(pending);
        }
        reached.add(type.getSimpleName());
    }

    /** Answers an activity an outside app was started for, as that app would. */
    public void answer(Pending pending, int resultCode, Intent data) {
        waitingOutside.remove(pending);
        shadowOf(pending.parent).callOnActivityResult(pending.requestCode, resultCode, data);
        pump(100);
    }

    /** Lets the app's threads and main looper run for up to millis, starting what it asks for. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // the app's clock runs with the real one, so its delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                launch(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (playsSystem) {
                runServices();
                bindTextToSpeech();
            }
            for (Pending p : new ArrayList<>(waitingInside)) {
                if (p.child.isFinishing()) {
                    waitingInside.remove(p);
                    shadowOf(p.parent).callOnActivityResult(p.requestCode, shadowOf(p.child).getResultCode(), shadowOf(p.child).getResultIntent());
                }
            }
            // a finished activity is destroyed, as the system does
            for (ActivityController<? extends Activity> c : new ArrayList<>(controllers.values())) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.close();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent next;
        while ((next = shadowOf(app()).getNextStoppedService()) != null) {
            stopService(next.getComponent() == null ? null : next.getComponent().getClassName());
        }
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            services.add(next);
            String cls = next.getComponent() == null ? null : next.getComponent().getClassName();
            if (cls == null) {
                continue;
            }
            try {
                ServiceController<? extends Service> c = running.get(cls);
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), next).create();
                    running.put(cls, c);
                }
                c.withIntent(next).startCommand(0, ++startId);
            } catch (Exception e) {
                System.out.println("error: " + cls + ": " + e);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(running.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                stopService(e.getKey());
            }
        }
    }

    private void stopService(String cls) {
        ServiceController<? extends Service> c = running.remove(cls);
        if (c != null) {
            c.destroy();
        }
    }

    /** The engine the app made last binds and tells its OnInitListener it is ready. */
    private void bindTextToSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != boundTts && shadowOf(tts).getOnInitListener() != null) {
            boundTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** Runs until an activity of this class is live, for up to millis. */
    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump(100);
            Activity a = ActivitySet.get(cls.getName());
            if (a == null && controllers.containsKey(cls.getName())) {
                a = controllers.get(cls.getName()).get();
            }
            if (a != null && !a.isFinishing()) {
                return cls.cast(a);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not reached; reached " + reached);
    }

    public Activity current() {
        Activity last = null;
        for (ActivityController<? extends Activity> c : controllers.values()) {
            if (!c.get().isFinishing()) {
                last = c.get();
            }
        }
        return last;
    }

    /** DataConfig as LauncherActivity leaves it for MainActivity, with these menus. */
    public static void launchedWith(DefineMenuItem... menus) {
        Context context = app();
        DataConfig config = DataConfig.getInstance();
        config.setPref_key(context.getPackageName());
        config.setSharedPref(context.getSharedPreferences(config.getPref_key(), Context.MODE_PRIVATE));
        config.setSharedPrefForSETUP(context.getSharedPreferences(config.getPref_setup(), Context.MODE_PRIVATE));
        config.setSharedPrefForAES(context.getSharedPreferences(config.getPref_aes_key(), Context.MODE_PRIVATE));
        config.setApp_code("miceiti");
        config.setImageMaxSidePixel(0);
        Settings settings = new Settings();
        settings.setApp_code("miceiti");
        List<DefineMenuItem> list = new ArrayList<>();
        for (DefineMenuItem m : menus) {
            list.add(m);
        }
        settings.setDefineMenus(list);
        config.setSettings(settings);
        config.setCurrentDefineMenuItems(list);
    }

    /** The app launched with a home page alone, and its MainActivity started as the system would. */
    public MainActivity openHome() {
        launchedWith(menu("home", 1, "首頁"));
        return (MainActivity) start(new Intent(app(), MainActivity.class), 0);
    }

    public static DefineMenuItem menu(String id, int type, String title) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"type\":" + type + ",\"title\":\"" + title + "\"}", DefineMenuItem.class);
    }

    /** Calls a bridge method as the page's script would: window.ExtCall.name(args), of the methods the WebView exposes. */
    public static Object callBridge(WebviewView wvv, String name, Object... args) throws Exception {
        Object bridge = shadowOf(wvv.getWebView()).getJavascriptInterface("ExtCall");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The text of the last toast the app showed (ToastTools shows it in its own view), or null. */
    public static String latestToastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            android.widget.TextView text = toast.getView().findViewById(com.zhihu.matisse.R.id.message);
            return text == null ? null : text.getText().toString();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** An iBeacon advertisement from the device: 0x02 0x15, the UUID, major, minor and power. */
    public static android.bluetooth.le.ScanResult beacon(android.bluetooth.BluetoothDevice device, String uuid, int major, int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5;
        android.bluetooth.le.ScanRecord scanRecord = org.robolectric.util.ReflectionHelpers.callStaticMethod(android.bluetooth.le.ScanRecord.class,
                "parseFromBytes", org.robolectric.util.ReflectionHelpers.ClassParameter.from(byte[].class, record));
        return new android.bluetooth.le.ScanResult(device, scanRecord, -60, 0);
    }

    /** The last URL the app loaded into the page (javascript: URLs are its answers). */
    public static String lastSentToPage(WebviewView wvv) {
        return shadowOf(wvv.getWebView()).getLastLoadedUrl();
    }
}
