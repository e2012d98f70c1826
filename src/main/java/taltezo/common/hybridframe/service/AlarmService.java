/*
 * Rebuilds every pending alarm from a JSON list kept in SharedPreferences and keeps that list's
 * state in step. Each start request runs checkAlarmData, which cancels the request codes used last
 * time and decodes the list. It then schedules one exact AlarmManager broadcast to AlarmReceiver
 * per due entry, numbering them 1, 2, 3 and so on, and saves the list plus the next unused code.
 * If anything was scheduled, the service puts itself in the foreground with an ongoing
 * notification. A static time-tick receiver registered in onCreate checks every minute whether the
 * service is still listed as running and starts it again if not.
 */
package taltezo.common.hybridframe.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import tw.pelnovia.taltezo.hybridframe.Start;
import tw.org.taitra.miceiti.R;

/**
 * A started, unbound service whose work all happens in onStartCommand; onCreate only registers the
 * minute receiver, and onDestroy unregisters it.
 */
public class AlarmService extends Service {
    public static String TAG = AlarmService.class.getName();
    private Context context;
    private Handler minHandler = new Handler();
    /**
     * Replaced on each checkAlarmData call with the freshly decoded list; it is handed to
     * DataConfig once scheduling ends.
     */
    private List<AlarmData> listAlarm = null;
    /**
     * Set true once any alarm is scheduled and cleared only in onCreate, so it stays true for the
     * rest of this service instance's life and decides whether onStartCommand goes to the
     * foreground.
     */
    private boolean mustSetAlarm = false;
    public final static String STRING = "最棒的電台，值得您24小時品味收聽！";
    /**
     * Used as the foreground notification id. Because this static field hides the inherited
     * Context.ALARM_SERVICE string, the getSystemService calls must name Context.ALARM_SERVICE
     * explicitly to get the AlarmManager.
     */
    public static int ALARM_SERVICE = 273;

    /**
     * Compares each running service's component class name with the full name of serviceClass, so
     * only an exact class match counts.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager
                .getRunningServices(Integer.MAX_VALUE);

        // No list, or an empty one, is treated as not running.
        if (services == null || services.size() == 0) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo info : services
        ) {
            if (info.service.getClassName().equals(serviceClass.getName()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        Log.d(TAG, "onCreate");
        // The filter holds only ACTION_TIME_TICK, which the system sends once a minute to
        // receivers registered at runtime like this one.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // If registration throws, the error is only logged and onCreate carries on, so the service
        // runs without the minute check.
        try {
            registerReceiver(receiver, filter);
            Log.e(TAG, "Intent.ACTION_TIME_TICK receiver 已註冊");
        } catch (Exception e) {
            Log.e(TAG, "Intent.ACTION_TIME_TICK receiver 已註冊" + e.getMessage());
        }
        Log.d(TAG, "onCreate 設定鬧鐘 這個先...");
        mustSetAlarm = false;
    }

    /**
     * A single static instance shared by every service instance; onCreate registers it and
     * onDestroy unregisters the same object.
     */
    public static BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                // 每分鐘檢查服務是否仍在執行，沒有就重新啟動
                Log.d(TAG, "ACTION_TIME_TICK 每分鐘監聽");
                boolean running = isServiceRunning(AlarmService.class, context);
                Log.d(TAG, "ACTION_TIME_TICK check AlarmService running is " + running);
                if (!running) {
                    // Starting the service calls onCreate and then onStartCommand, so a restart
                    // also reschedules every alarm from the stored list.
                    context.startService(new Intent(context, AlarmService.class));
                    Log.d("ACTION_TIME_TICK 再啟動", "AlarmService");
                }
            }
        }
    };

    /**
     * Cancels whatever alarm was scheduled under request_code. PendingIntent matching uses the
     * target component and the request code but not the extras, so a bare intent to AlarmReceiver
     * finds the alarm set with the same code.
     */
    public void removeAlarm(int request_code) {
        Intent alarm_intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pintent = PendingIntent.getBroadcast(this, request_code, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);// 建立一個即將要發出去的Intent
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pintent);
        Log.d(TAG, "am.cancel:" + request_code);
    }

    /**
     * Reads the alarm list, cancels the old alarms, schedules new ones and saves the list and the
     * code counter back. Request codes are handed out in list order, so an entry's code can change
     * from one run to the next.
     */
    public void checkAlarmData() {
        Log.d(TAG, "checkAlarmData:" + Calendar.getInstance().getTime().toString());
        SharedPreferences sharedPref = null;
        String _alarmlist = "";
        // When DataConfig has an app code, its preferences and key are used. Otherwise the code
        // falls back to the preferences file named after the package.
        if (DataConfig.getInstance().getApp_code() != null) {
            Log.d(TAG, "取到DataConfig");
            Log.d(TAG, "app_code:" + DataConfig.getInstance().getApp_code());
            sharedPref = DataConfig.getInstance().getSharedPref();
            _alarmlist = sharedPref.getString(DataConfig.getInstance().getPref_alarmlist(), "");
        } else {
            Log.d(TAG, "取到sharedPref");
            Log.i("packageName()", context.getPackageName());
            sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String pref_userid = context.getPackageName() + "_userid";
            String pref_alarmlist = context.getPackageName() + "_alarmlist";
            String _userid = sharedPref.getString(pref_userid, ""); /*User ID */
            Log.d(TAG, "_userid:" + sharedPref.getString(pref_userid, ""));
            // With a non-empty user id the key gets a suffix, for example package a.b with user 42
            // reads a.b_alarmlist_42.
            if (_userid.length() > 0) {
                pref_alarmlist = pref_alarmlist + "_" + _userid;
            }
            _alarmlist = sharedPref.getString(pref_alarmlist, ""); /*提醒列表*/
        }
        Log.d(TAG, "_alarmlist:" + _alarmlist);
        Type listType = new TypeToken<List<AlarmData>>() {
        }.getType();
        // Timestamps are decoded by the project's adapter. Gson returns null for an empty string,
        // so a missing list falls through to the else branch below.
        listAlarm = (new GsonBuilder()).registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create().fromJson(_alarmlist, listType);
        if (listAlarm != null && listAlarm.size() != 0) {
            // The count saved by the previous run, or on a first run the list size, bounds the
            // codes to cancel before anything new is set.
            int max_request_code = sharedPref.getInt("max_request_code", listAlarm.size());
            for (int i = 1; i <= max_request_code; i++) {
                removeAlarm(i);
            }

            // Counts expired entries in this pass so that each one gets its own later trigger
            // time.
            int del_request_count = 0;
            // Next request code to hand out; it grows only when an alarm is actually scheduled.
            int request_code = 1; /*流水號*/
            for (AlarmData alarmData : listAlarm
            ) {

                // An entry of this type whose time today has already passed is marked failed and
                // rescheduled as below. If its time is still ahead, it goes through the ordinary
                // status, repeat and one-shot handling.
                if (alarmData.getType() == AlarmData.ALARM_WIMI) {
                    // Meridiem must be non-null here. Example: 7 PM becomes hour 19, and 12 PM
                    // (stored as 0 or 12) hour 12.
                    int hour = alarmData.getHourOfDay();
                    int minute = alarmData.getMinute();
                    int second = alarmData.getSecond();
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal2.set(Calendar.HOUR_OF_DAY, hour);
                    cal2.set(Calendar.MINUTE, minute);
                    cal2.set(Calendar.SECOND, second);
                    cal2.set(Calendar.MILLISECOND, 0);
                    // Today at the entry's own time has been reached, so the entry counts as
                    // expired.
                    if (cal1.getTimeInMillis() >= cal2.getTimeInMillis()) {
                        //到期了
                        del_request_count++;
                        // The trigger moves to a fixed time of day today, and no day is added.
                        hour = 11;
                        minute = 12;
                        second = 13;
                        cal2.set(Calendar.HOUR_OF_DAY, hour);
                        cal2.set(Calendar.MINUTE, minute);
                        cal2.set(Calendar.SECOND, second);
                        cal2.set(Calendar.MILLISECOND, 14);
                        // Each expired entry adds 20 more seconds: the first triggers at
                        // 11:12:33.014 and the second at 11:12:53.014, so their triggers don't
                        // collide.
                        cal2.add(Calendar.SECOND, del_request_count * 20);
                        // The entry itself is changed here. These values are saved by the save
                        // call below and again once the loop ends.
                        alarmData.setWait_timeout(1000);
                        alarmData.setOrder_status("fail");

                        DataConfig.getInstance().saveAlarmListToSharePreference();
                        Log.d(TAG, "取得鬧鐘資料");
                        Log.d(TAG, "requestCode : " + request_code);
                        Log.d(TAG, "alarm_id : " + alarmData.getId());
                        Log.d(TAG, "alarm_title : " + alarmData.getAlarm_title());
                        Log.d(TAG, "channel_name : " + alarmData.getChannel_name());
                        Log.d(TAG, "channel_content : " + alarmData.getChannel_content());
                        Log.d(TAG, "status : " + alarmData.isStatus());
                        Log.d(TAG, "設置時間 : " + cal2.get(Calendar.DATE) + " " + cal2.get(Calendar.HOUR_OF_DAY) + ":" + cal2.get(Calendar.MINUTE) + ":" + cal2.get(Calendar.SECOND));
                        Intent alarm_intent = new Intent(context, AlarmReceiver.class);
                        alarm_intent.putExtra("alarm_title", alarmData.getAlarm_title());
                        alarm_intent.putExtra("channel_name", alarmData.getChannel_name());
                        alarm_intent.putExtra("channel_content", alarmData.getChannel_content());
                        alarm_intent.putExtra("alarm_id", alarmData.getId());
                        alarm_intent.putExtra("requestCode", request_code);
                        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent with this code and
                        // replaces its extras with the new ones.
                        PendingIntent pintent = PendingIntent.getBroadcast(context, request_code, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);// 建立一個即將要發出去的Intent
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // From KitKat on, set may be delivered late or batched, so setExact is
                        // used there to keep the exact trigger time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), pintent);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), pintent);
                        }
                        Log.d(TAG, "設置一個外賣網過期訂單鬧鐘，" + cal2.getTimeInMillis());
                        mustSetAlarm = true;
                        request_code++;
                        // Skips the status check below, so an expired entry of this type is
                        // rescheduled even when it is switched off.
                        continue;
                    }
                }

                // A disabled entry uses no request code, which is why codes are not tied to list
                // positions.
                if (alarmData.isStatus() == false)
                    continue; /*如果有開啟*/

                // Repeating entry: it starts from today at the stored time and moves forward day
                // by day until it reaches a selected weekday whose time is still ahead.
                if (alarmData.isRepeat()) {   /*重複的*/
                    Calendar cal1 = Calendar.getInstance();
                    int hour = alarmData.getHourOfDay();
                    int minute = alarmData.getMinute();
                    int second = alarmData.getSecond();
                    Calendar alarm_time = Calendar.getInstance();
                    alarm_time.set(Calendar.HOUR_OF_DAY, hour);
                    alarm_time.set(Calendar.MINUTE, minute);
                    alarm_time.set(Calendar.SECOND, second);
                    alarm_time.set(Calendar.MILLISECOND, 0);
                    // Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7, and each value
                    // maps to one weekday flag below.
                    int day_of_week = alarm_time.get(Calendar.DAY_OF_WEEK);
                    Log.d(TAG, "day_of_week:" + day_of_week);
                    // Eight checks cover the worst case, where only today is selected and its time
                    // has passed. Example on a Wednesday: checks 0 to 6 walk Wed through Tue, each
                    // adding a day, and check 7 lands on next Wednesday and stops.
                    boolean is_set = false;
                    //先找出最接近的那天的選項 (今天的時間已過時，最晚是下週的今天)
                    for (int i = 0; i < 8; i++) {
                        switch (day_of_week) {
                            case Calendar.SUNDAY:
                                if (alarmData.isSunday()) is_set = true;
                                break;
                            case Calendar.MONDAY:
                                if (alarmData.isMonday()) is_set = true;
                                break;
                            case Calendar.TUESDAY:
                                if (alarmData.isTuesday()) is_set = true;
                                break;
                            case Calendar.WEDNESDAY:
                                if (alarmData.isWednesday()) is_set = true;
                                break;
                            case Calendar.THURSDAY:
                                if (alarmData.isThursday()) is_set = true;
                                break;
                            case Calendar.FRIDAY:
                                if (alarmData.isFriday()) is_set = true;
                                break;
                            case Calendar.SATURDAY:
                                if (alarmData.isSaturday()) is_set = true;
                                break;
                        }
                        // Moves forward a day when the weekday is not selected or when the time is
                        // not strictly in the future, then resets is_set so the next check starts
                        // fresh.
                        if (!is_set || cal1.getTimeInMillis() >= alarm_time.getTimeInMillis()) {
                            alarm_time.add(Calendar.DATE, 1);
                            day_of_week = alarm_time.get(Calendar.DAY_OF_WEEK);
                            Log.d(TAG, "day_of_week:" + day_of_week);
                            is_set = false;
                        }

                        if (is_set) {
                            break;
                        }
                    }
                    // If no weekday flag is set, is_set stays false after all eight checks and the
                    // entry is skipped without using a request code.
                    if (is_set) {
                        Log.d(TAG, "取得鬧鐘資料");
                        Log.d(TAG, "requestCode : " + request_code);
                        Log.d(TAG, "alarm_id : " + alarmData.getId());
                        Log.d(TAG, "alarm_title : " + alarmData.getAlarm_title());
                        Log.d(TAG, "channel_name : " + alarmData.getChannel_name());
                        Log.d(TAG, "channel_content : " + alarmData.getChannel_content());
                        Log.d(TAG, "status : " + alarmData.isStatus());
                        Log.d(TAG, "設置時間 : " + alarm_time.get(Calendar.DATE) + " " + alarm_time.get(Calendar.HOUR_OF_DAY) + ":" + alarm_time.get(Calendar.MINUTE) + ":" + alarm_time.get(Calendar.SECOND));
                        Intent alarm_intent = new Intent(context, AlarmReceiver.class);
                        alarm_intent.putExtra("alarm_title", alarmData.getAlarm_title());
                        alarm_intent.putExtra("channel_name", alarmData.getChannel_name());
                        alarm_intent.putExtra("channel_content", alarmData.getChannel_content());
                        alarm_intent.putExtra("alarm_id", alarmData.getId());
                        alarm_intent.putExtra("requestCode", request_code);
                        // Only repeating entries of this type carry a 60000 wait_timeout extra for
                        // the receiver.
                        if (alarmData.getType() == AlarmData.ALARM_WIMI) {
                            alarm_intent.putExtra("wait_timeout", 60000);
                        }
                        PendingIntent pintent = PendingIntent.getBroadcast(context, request_code, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);// 建立一個即將要發出去的Intent
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), pintent);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), pintent);
                        }
                        Log.d(TAG, "設置一個循環性鬧鐘，" + alarm_time.getTimeInMillis());
                        mustSetAlarm = true;
                        request_code++;
                    }
                } else {

                    //一次性的
                    Calendar cal1 = Calendar.getInstance(); /*now*/
                    // One-shot entry: it fires today at the stored time, or tomorrow if that
                    // moment has already passed.
                    int hour = alarmData.getHourOfDay();
                    int minute = alarmData.getMinute();
                    int second = alarmData.getSecond();
                    Calendar alarm_time = Calendar.getInstance();
                    alarm_time.set(Calendar.HOUR_OF_DAY, hour);
                    alarm_time.set(Calendar.MINUTE, minute);
                    alarm_time.set(Calendar.SECOND, second);
                    alarm_time.set(Calendar.MILLISECOND, 0);
                    Log.d(TAG, "Cal1:" + alarm_time.getTimeInMillis());
                    Log.d(TAG, "Now:" + cal1.getTimeInMillis());

                    //過期的隔天才執行
                    if (cal1.getTimeInMillis() >= alarm_time.getTimeInMillis()) {
                        Log.d(TAG, "Cal1 + 1Day:" + alarm_time.getTimeInMillis());
                        // A time equal to now also counts as past, so a 08:00:00 alarm checked at
                        // exactly 08:00:00.000 is set for tomorrow.
                        alarm_time.add(Calendar.DATE, 1);
                    }
                    Log.d(TAG, "取得鬧鐘資料");
                    Log.d(TAG, "requestCode : " + request_code);
                    Log.d(TAG, "alarm_id : " + alarmData.getId());
                    Log.d(TAG, "alarm_title : " + alarmData.getAlarm_title());
                    Log.d(TAG, "channel_name : " + alarmData.getChannel_name());
                    Log.d(TAG, "channel_content : " + alarmData.getChannel_content());
                    Log.d(TAG, "status : " + alarmData.isStatus());
                    Log.d(TAG, "設置時間 : " + alarm_time.get(Calendar.DATE) + " " + alarm_time.get(Calendar.HOUR_OF_DAY) + ":" + alarm_time.get(Calendar.MINUTE) + ":" + alarm_time.get(Calendar.SECOND));


                    Intent alarm_intent = new Intent(context, AlarmReceiver.class);
                    alarm_intent.putExtra("alarm_title", alarmData.getAlarm_title());
                    alarm_intent.putExtra("channel_name", alarmData.getChannel_name());
                    alarm_intent.putExtra("channel_content", alarmData.getChannel_content());
                    alarm_intent.putExtra("alarm_id", alarmData.getId());
                    alarm_intent.putExtra("requestCode", request_code);
                    PendingIntent pintent = PendingIntent.getBroadcast(context, request_code, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);// 建立一個即將要發出去的Intent
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), pintent);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), pintent);
                    }
                    Log.d(TAG, "設置一個一次性鬧鐘，" + alarm_time.getTimeInMillis());
                    mustSetAlarm = true;
                    request_code++; /*流水號*/
                }
            }
            // The decoded list is handed back to DataConfig and written out, so the changes made
            // to expired entries are stored.
            DataConfig.getInstance().setListAlarm(listAlarm);
            DataConfig.getInstance().saveAlarmListToSharePreference();
            // The stored value is one past the last code used. For example, three scheduled alarms
            // leave request_code at 4, and the next run cancels codes 1 to 4.
            DataConfig.getInstance().getSharedPref().edit().putInt("max_request_code", request_code).apply();
        } else {
            // With no entries, codes 1 up to the saved count, or up to 10 if none was saved, are
            // cancelled so that no earlier alarm is left pending.
            int max_request_code_before = sharedPref.getInt("max_request_code", 10);
            for (int i = 1; i <= max_request_code_before; i++) {
                removeAlarm(i);
            }

        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Log.d(TAG, "Intent.ACTION_TIME_TICK receiver 反註冊");
        // Matches the registration in onCreate. unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null means clients can't bind; the service is driven only through
        // startService.
        return null;
    }

    /**
     * Holds the id of the latest start request; onStartCommand writes it each time.
     */
    private int startId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("AlarmService", "onStartCommand startId:" + startId);
        this.startId = startId;
        // Passes the id of the previous start request to stopSelf; the first request, with id 1,
        // skips this.
        if (startId > 1) {
            stopSelf(startId - 1);
        }
        // Runs first because it sets mustSetAlarm, which the branch below reads.
        checkAlarmData();
        if (mustSetAlarm) {
            // Android O and later need a notification channel, which is created before the
            // notification that uses it is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String CHANNEL_ID = "xxx";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "xxx",
                        NotificationManager.IMPORTANCE_LOW);

                Intent notificationIntent;


                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Without a NotificationManager the method returns early, so the service stays in
                // the background this time.
                if (manager == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
                manager.createNotificationChannel(channel);

                // The tap target is MainActivity when one is registered in ActivitySet, otherwise
                // Start.
                MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
                if (mainActivity != null) {
                    notificationIntent = new Intent(this, MainActivity.class);
                } else {
                    notificationIntent = new Intent(this, Start.class);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(DataConfig.getInstance().getApp_name())
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setWhen(0)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .build();

                // Uses the same id as the pre-O branch, so repeated calls update one notification
                // instead of adding another.
                startForeground(ALARM_SERVICE, notification);
            } else {
                Intent notificationIntent;
                MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
                if (mainActivity != null) {
                    notificationIntent = new Intent(this, MainActivity.class);
                } else {
                    notificationIntent = new Intent(this, Start.class);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(DataConfig.getInstance().getApp_name())
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setWhen(0)
                        .setOngoing(true)
                        .build();

                // These flags keep the notification from being cleared by the user and mark it as
                // ongoing.
                notification.flags = Notification.FLAG_NO_CLEAR |
                        Notification.FLAG_ONGOING_EVENT;


                startForeground(ALARM_SERVICE, notification);
            }
        }


        // The base Service implementation chooses the restart mode; its default ignores the flags
        // argument, so passing 1 has no effect there.
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, "stopService");
        return super.stopService(name);
    }

    /*
    將 AM/PM 與 "時:分" 換算成今天該時間的毫秒值
     */
    public long getCorrectionDateAddSecond(String meridiem, String time) {
        String[] times = time.split(":");
        // Hour modulo 12, plus 12 for PM: "7:15" PM gives 19:15, "12:30" PM gives 12:30 and
        // "12:05" AM gives 00:05. Any other meridiem counts as AM.
        int hour = Integer.parseInt(times[0]) % 12;
        // Input without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
        // NumberFormatException.
        int minute = Integer.parseInt(times[1]);
        if (meridiem.equals("PM")) hour = hour + 12;
        Calendar alarm_time = Calendar.getInstance();
        // The result is always today's date at that time, even when the moment has already passed;
        // seconds and milliseconds are zeroed.
        alarm_time.set(Calendar.HOUR_OF_DAY, hour);
        alarm_time.set(Calendar.MINUTE, minute);
        alarm_time.set(Calendar.SECOND, 0);
        alarm_time.set(Calendar.MILLISECOND, 0);
        return alarm_time.getTimeInMillis();
    }

    /**
     * Returns now plus the given number of seconds in epoch milliseconds; a negative value gives a
     * time in the past.
     */
    public long getCorrectionDateAddSecond(int second) {
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.SECOND, second);
        return cal1.getTimeInMillis();

    }

}
