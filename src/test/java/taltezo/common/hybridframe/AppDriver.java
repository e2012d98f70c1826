package taltezo.common.hybridframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 *   result ok|cancel [FILE]          answer the last activity started for a result (a camera, a picker)
 *   tap VIEW_ID                      tap a view of the current screen
 *   back                             press back
 *   wait MILLIS                      let time pass (alarms that come due go off)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.RecordingWebView.class)
public class AppDriver {

    /** Records every URL and script the app sends to a page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            sent.add(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            sent.add("evaluateJavascript: " + script);
        }
    }

    private final AppHost host = new AppHost();
    private int reachedShown;
    private int outsideShown;
    private String lastToast;
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        AppHost.settingsServer();
        new socketserver.SocketServer(socketserver.SocketServer.DEFAULT_PORT).start();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        host.pump(500);
        report();
        for (WebviewView wvv : main.listWebviewView) {
            System.out.println("page: " + wvv.getWebView().getUrl());
        }
        System.out.println("page: " + main.getCurrentWebviewView().getWebView().getUrl());
        System.out.println("screenshot: " + screenshot(main, new File("target/main-screen.png")).getAbsolutePath());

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

    private void report() {
        host.pump(300);
        while (reachedShown < host.reached.size()) {
            System.out.println("activity: " + host.reached.get(reachedShown++));
        }
        while (outsideShown < host.outside.size()) {
            System.out.println("started: " + host.outside.get(outsideShown++));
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
        Intent service;
        while ((service = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            System.out.println("service: " + service);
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
                }
                host.answer(pending, "ok".equals(p[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                return;
            }
            case "tap": {
                Activity current = host.current();
                current.findViewById(current.getResources().getIdentifier(rest, "id", current.getPackageName())).performClick();
                host.pump(300);
                return;
            }
            case "back":
                host.current().onBackPressed();
                host.pump(300);
                return;
            case "wait": {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                        alarms.fireAlarm(alarm);
                    }
                }
                host.pump(300);
                return;
            }
            default:
                callOnPage(line);
        }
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
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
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

    private static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
