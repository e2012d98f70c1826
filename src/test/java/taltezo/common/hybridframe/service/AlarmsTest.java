/*
 * Drives the app inside Robolectric through AppHost. Each test starts the app from Start, waits
 * for MainActivity, and calls bridge methods on its WebviewView as the page's script would. Alarms
 * are added, changed and removed through the bridge and read back from the DataConfig singleton.
 * Scheduling is checked on the shadow AlarmManager after runAlarmService has run the AlarmService
 * the app asked for, because Robolectric records service starts without running them. Firing a
 * scheduled alarm and pumping the host brings up AlarmActivity; the last test covers local
 * notifications, the badge broadcast and push messages.
 */
package taltezo.common.hybridframe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.AlarmActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.view.WebviewView;
import tw.org.taitra.miceiti.R;
import tw.pelnovia.taltezo.hybridframe.Start;

/**
 * Alarms the page keeps, an alarm going off, local notifications and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * host, main and page are set by start, which every test calls first; page is the web view
     * whose bridge the tests call.
     */
    private AppHost host;
    private MainActivity main;
    private WebviewView page;

    /**
     * The sound provider and AppHost.settingsServer must be in place before Start runs; waitFor
     * then blocks for up to 20000 ms until MainActivity is current.
     */
    private void start() throws Exception {
        // the device plays any sound it is given
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHost.settingsServer();
        host = new AppHost();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        main = host.waitFor(MainActivity.class, 20000);
        page = main.getCurrentWebviewView();
    }

    /**
     * The shadow of the system AlarmManager records scheduled alarms, so tests can inspect and
     * fire them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The broadcasts setAlarmService sends reach BootReceiver, which starts AlarmService; the host runs it. */
    private void runAlarmService() {
        // Idling three seconds of looper time delivers pending broadcasts first; only then is a
        // start request queued to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent service;
        // Each queued start request is taken in turn; only AlarmService is built and given one
        // start command, and other services are dropped.
        while ((service = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
            }
        }
        // Lets work the service posted to the main looper finish before the test reads the alarm
        // manager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAlarmsAreKeptAndScheduledOnTheirDays() throws Exception {
        start();
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        String[] days = {"", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the array's indexes, so
        // day % 7 + 1 is the next day: Saturday 7 gives 0 + 1, Sunday, and Tuesday 3 gives 4,
        // Wednesday.
        String tomorrow = days[day % 7 + 1];
        // Midnight AM on tomorrow's weekday only, so the next trigger must fall on that day at
        // hour 0.
        String alarm = "{\"id\":\"a1\",\"type\":3,\"alarm_title\":\"起床\",\"meridiem\":\"AM\",\"hour\":0,\"minute\":0,\"second\":0,"
                + "\"repeat\":true,\"status\":true,\"" + tomorrow + "\":true}";
        assertTrue(((String) callBridge(page, "addAlarm", alarm)).contains("\"id\":\"a1\""));
        // The same alarm as id a2, sent through postMessage; the alarm JSON is a string inside the
        // envelope, so its quotes are escaped.
        callBridge(page, "postMessage", "{\"function\":\"addAlarm\",\"data\":\"" + alarm.replace("a1", "a2").replace("\"", "\\\"") + "\"}");
        assertEquals(2, DataConfig.getInstance().getListAlarm().size());
        assertTrue(((String) callBridge(page, "getAlarm", "a1")).contains("起床"));
        // stopAlarm keeps a2 in the list but switches it off, which getAlarmList shows as status
        // false.
        callBridge(page, "stopAlarm", "a2");
        assertTrue(((String) callBridge(page, "getAlarmList")).contains("\"status\":false"));
        // updateAlarm with id a1 replaces its title and adds no entry, which the count of four
        // below bears out.
        callBridge(page, "updateAlarm", alarm.replace("起床", "上班"));
        assertTrue(((String) callBridge(page, "getAlarm", "a1")).contains("上班"));

        runAlarmService();
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertNotNull(next);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(next.getTriggerAtMs());
        // Read in the default time zone, the trigger must land on tomorrow's weekday at hour 0.
        assertEquals(day % 7 + 1, when.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, when.get(Calendar.HOUR_OF_DAY));

        // an alarm without a meridiem gets the one of its hour, and is scheduled
        callBridge(page, "addAlarm", "{\"id\":\"a3\",\"type\":3,\"hour\":19,\"minute\":30,\"repeat\":false,\"status\":true}");
        // 19 on the 24-hour clock is kept as hour 7 with PM, while the schedule below still fires
        // at 19:30.
        assertTrue(((String) callBridge(page, "getAlarm", "a3")).contains("\"meridiem\":\"PM\",\"hour\":7"));
        // 12 PM is noon
        callBridge(page, "addAlarm", "{\"id\":\"a4\",\"type\":3,\"meridiem\":\"PM\",\"hour\":12,\"minute\":15,\"repeat\":false,\"status\":true}");
        runAlarmService();
        // Every scheduled alarm is scanned rather than only the next, because a3 and a4 are two of
        // several.
        boolean at1930 = false, at1215 = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            when.setTimeInMillis(a.getTriggerAtMs());
            at1930 |= when.get(Calendar.HOUR_OF_DAY) == 19 && when.get(Calendar.MINUTE) == 30;
            at1215 |= when.get(Calendar.HOUR_OF_DAY) == 12 && when.get(Calendar.MINUTE) == 15;
        }
        assertTrue(at1930);
        assertTrue(at1215);
        // alarms without an order id are passed over
        callBridge(page, "cancelAlarmNotificationWithOrderId", "A9");
        // Still four alarms, a1 to a4, none of which carries an order id.
        assertEquals(4, DataConfig.getInstance().getListAlarm().size());

        callBridge(page, "deleteAlarm", "a2");
        // deleteAlarm removes a2 alone; removeAllAlarms then clears the other three, leaving zero.
        callBridge(page, "removeAllAlarms");
        assertEquals(0, DataConfig.getInstance().getListAlarm().size());
    }

    @Test
    public void anAlarmGoingOffOpensTheAlarmScreenAndOkAnswersThePage() throws Exception {
        start();
        callBridge(page, "setAlarmForRing", "1");
        runAlarmService();
        ShadowAlarmManager.ScheduledAlarm due = alarms().peekNextScheduledAlarm();
        assertNotNull(due);
        // Firing runs the alarm's PendingIntent, and 500 ms of pumping lets AlarmActivity start
        // and show its dialog.
        alarms().fireAlarm(due);
        host.pump(500);
        AlarmActivity screen = host.waitFor(AlarmActivity.class, 3000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicks the dialog's OK button, which must finish the alarm screen within 300 ms of
        // pumping.
        dialog.getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
        host.pump(300);
        assertTrue(screen.isFinishing());
        // snoozed: the alarm is kept, switched off, and rings again when the snooze comes due
        assertEquals(1, DataConfig.getInstance().getListAlarm().size());
        assertTrue(!DataConfig.getInstance().getListAlarm().get(0).isStatus());
        // Firing the next scheduled alarm must open a new AlarmActivity, not the finished one.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        host.pump(500);
        assertTrue(host.waitFor(AlarmActivity.class, 3000) != screen);
    }

    @Test
    public void alarmScreensWithNothingToShowCloseAndAClosedOneStopsWaiting() throws Exception {
        start();
        // a location alarm waits for the permission; closed before it is given, it shows nothing more
        callBridge(page, "setAlarmForGps", "1");
        runAlarmService();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        host.pump(500);
        AlarmActivity gps = host.waitFor(AlarmActivity.class, 3000);
        // Dialog count before the screen closes; giving the permission afterwards must add none.
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        gps.finish();
        host.pump(300);
        // Sets MainActivity's location permission flag directly, then pumps 1500 ms for any
        // waiting callback to act.
        main.isPermission_ACCESS_FINE_LOCATION = true;
        host.pump(1500);
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());

        // a snooze of an alarm removed meanwhile closes its screen
        host.start(new Intent(main, AlarmActivity.class).putExtra("alarm_id", "gone").putExtra("requestCode", 1), 1500);
        // Id gone is in no list, so the started screen finishes and MainActivity is current again.
        assertEquals(main, host.current());

        // an alarm that goes off just after the main screen closed, and the system bringing the
        // alarm screen back in a new process: without the main screen, the alarm screen closes
        callBridge(page, "setAlarmForRing", "1");
        String ring = DataConfig.getInstance().getListAlarm().get(DataConfig.getInstance().getListAlarm().size() - 1).getId();
        main.finish();
        host.pump(300);
        host.start(new Intent(AppHost.app(), AlarmActivity.class).putExtra("alarm_id", ring).putExtra("requestCode", 1), 1500);
        assertTrue(!(host.current() instanceof AlarmActivity));
        // A new AppHost has no MainActivity of its own, so AlarmActivity started there with id a1
        // must close.
        AppHost fresh = new AppHost();
        fresh.start(new Intent(AppHost.app(), AlarmActivity.class).putExtra("alarm_id", "a1").putExtra("requestCode", 1), 1500);
        assertTrue(!(fresh.current() instanceof AlarmActivity));
    }

    @Test
    public void theStopBroadcastStopsTheAlarmService() throws Exception {
        start();
        // The start and stop actions are the package name with .alarm_service_start or
        // .alarm_service_stop appended.
        String pkg = AppHost.app().getPackageName();
        // the system hands each broadcast to a new receiver
        new taltezo.common.hybridframe.receiver.BootReceiver().onReceive(AppHost.app(), new Intent(pkg + ".alarm_service_start"));
        new taltezo.common.hybridframe.receiver.BootReceiver().onReceive(AppHost.app(), new Intent(pkg + ".alarm_service_stop"));
        // The stop action must end in a stopService for AlarmService, which Robolectric records as
        // a stopped service.
        assertEquals(AlarmService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theBackupServiceFiresEachDueAlarmAndStopsWithTheService() throws Exception {
        start();
        Calendar now = Calendar.getInstance();
        // Both alarms must fall in the current minute, so after second 55 the test waits into the
        // next minute: at second 57 it sleeps (61 - 57) * 1000 = 4000 ms and lands near second 1.
        if (now.get(Calendar.SECOND) > 55) {
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        // Calendar.HOUR is the 12-hour hour, matching the meridiem field: 15:20 becomes PM with
        // hour 3.
        String at = "\"meridiem\":\"" + (now.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM") + "\",\"hour\":" + now.get(Calendar.HOUR)
                + ",\"minute\":" + now.get(Calendar.MINUTE) + ",\"status\":true";
        String[] days = {"", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        callBridge(page, "addAlarm", "{\"id\":\"b1\",\"type\":3,\"alarm_title\":\"一\",\"repeat\":false," + at + "}");
        callBridge(page, "addAlarm", "{\"id\":\"b2\",\"type\":3,\"alarm_title\":\"二\",\"repeat\":true,\"" + days[now.get(Calendar.DAY_OF_WEEK)] + "\":true," + at + "}");
        int before = alarms().getScheduledAlarms().size();
        // Creating AlarmServiceBackup runs its check at once, with no looper idling, so the two
        // new schedules are there straight away.
        org.robolectric.android.controller.ServiceController<AlarmServiceBackup> backup = Robolectric.buildService(AlarmServiceBackup.class).create();
        // both alarms of this minute go off, and the one-shot one is off in the list both read
        assertEquals(before + 2, alarms().getScheduledAlarms().size());
        // The regex needs status false after b1's id within the same object, because [^}]* cannot
        // cross into the next alarm.
        assertTrue(DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), "")
                .matches(".*\"id\":\"b1\"[^}]*\"status\":false.*"));
        // stopped, it checks no more
        backup.destroy();
        for (ShadowAlarmManager.ScheduledAlarm fired : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(fired);
        }
        // 61 seconds of looper time would cover another minute check if the destroyed service
        // still ran one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, alarms().getScheduledAlarms().size());
        // getCorrectionDateAddSecond(0) must give a time no earlier than one second before the
        // test's now.
        assertTrue(backup.get().getCorrectionDateAddSecond(0) > now.getTimeInMillis() - 1000);
    }

    @Test
    public void notificationsBadgeAndPushMessages() throws Exception {
        start();
        callBridge(page, "sendNotification", "標題", "副標", "內容", 3, 5);
        // a second notification before the first is due: the later one is what shows
        callBridge(page, "sendNotification", "標題二", "副標", "內容二", 3, 5);
        // Only the next scheduled alarm is fired, and exactly one notification, carrying the
        // second title, must result.
        ShadowAlarmManager.ScheduledAlarm later = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(later);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("標題二", shadowOf(nm).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));

        callBridge(page, "setBadgeNumber", 4);
        // The badge goes out as a broadcast; the last one sent carries the count under
        // badge_count.
        Intent badge = shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1);
        assertEquals(4, badge.getIntExtra("badge_count", 0));

        // setupService creates the messaging service; the token it is handed must be what
        // getPushId returns to the page.
        MyFirebaseMessagingService firebase = Robolectric.setupService(MyFirebaseMessagingService.class);
        firebase.onNewToken("token-123");
        assertEquals("token-123", callBridge(page, "getPushId"));

        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "新消息").addData("body", "看看").addData("web_id", "home").addData("web_content", "news.html")
                .addData("payload", "{\"k\":1}").build();
        firebase.onMessageReceived(push);
        host.pump(500);
        // A message with push_service notification and a save_data key and value must store that
        // value, readable through getDataByKey.
        firebase.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("push_service", "notification")
                .addData("save_data_key", "coupon").addData("save_data_value", "C-100").build());
        host.pump(300);
        assertEquals("C-100", callBridge(page, "getDataByKey", "coupon"));
        assertTrue(shadowOf(nm).size() >= 1 || shadowOf(nm).getAllNotifications().size() >= 1);

        // tapping the notification opens LocalNotication, which goes through Start to the page
        host.start(new Intent(AppHost.app(), tw.pelnovia.taltezo.hybridframe.LocalNotication.class)
                .putExtra("web_id", "home").putExtra("web_title", "新消息").putExtra("web_content", "news.html"), 500);
        // reached lists the activities the host has shown, in order; the tap must pass through
        // LocalNotication and Start before MainActivity.
        assertTrue(host.reached.toString(), host.reached.toString().endsWith("LocalNotication, Start, MainActivity]"));
        // The web_id and web_content extras select the page that is loaded under files/home.
        assertTrue(main.getCurrentWebviewView().getWebView().getUrl().endsWith("/files/home/news.html"));
    }
}
