/*
 * Checks a JSON list of alarm entries from shared preferences about once a minute, and fires each
 * entry that matches the current time at once through an AlarmManager broadcast to AlarmReceiver.
 * onCreate starts a Handler loop lined up with minute boundaries, and onDestroy removes it. Each
 * checkAlarmData call first cancels earlier broadcasts by request code. It then compares every
 * enabled entry with the current hour and minute, and also the weekday for repeating entries.
 * Finally it writes the list back, with fired one-shot entries now disabled. The list is read from
 * a key built from the package name and a stored user id, unless the DataConfig singleton has an
 * app code.
 */
package taltezo.common.hybridframe.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

public class AlarmServiceBackup extends Service {
    public static String TAG = AlarmServiceBackup.class.getName();
    private Context context;
    private Runnable runnable;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the service; the check
     * loop and its removal in onDestroy both go through it.
     */
    private Handler minHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.d(TAG, "設定鬧鐘");

        //取得現在時間
        Calendar cur_cal = Calendar.getInstance();
        // Example: at 10:15:42.300 this becomes 10:16:00.300, since only SECOND is zeroed and
        // milliseconds stay, so subNumber is about 18000 ms.
        Calendar new_cal = Calendar.getInstance();

        //加一分鐘
        new_cal.add(Calendar.MINUTE, 1);
        //設定為0秒
        new_cal.set(Calendar.SECOND, 0);

        //新的時間 -　現在的時間　＝　後面還有幾秒呢?
        long subNumber = new_cal.getTimeInMillis() - cur_cal.getTimeInMillis();
        Log.d(TAG, "subNumber:" + subNumber);


        // Each run re-posts itself for the start of the next minute by the clock, so the checks
        // stay at second 0 of every minute however late a run was.
        runnable = new Runnable() {
            @Override
            public void run() {
                checkAlarmData();
                // Example: a run that reaches this at 10:16:00.250 waits 60000 - 250 = 59750 ms.
                minHandler.postDelayed(this, 60 * 1000 - System.currentTimeMillis() % (60 * 1000));
            }
        };

        // A positive gap runs one check right away, so the current minute is not skipped, and then
        // starts the loop at the next minute; otherwise the loop starts at once.
        if (subNumber > 0) {
            checkAlarmData();
            minHandler.postDelayed(runnable, subNumber);
        } else
            minHandler.post(runnable);
    }

    /**
     * Rebuilds an intent for the same receiver with the same request code. PendingIntent matching
     * ignores extras, so this finds a broadcast set by checkAlarmData and cancels it.
     */
    public void removeAlarm(int requestCode) {
        Intent intent = new Intent(AlarmServiceBackup.this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(AlarmServiceBackup.this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        Log.d(TAG, "am.cancel:" + requestCode);
    }

    //檢查資料，符合條件的就叫他鬧
    private void checkAlarmData() {
        String current_date = Calendar.getInstance().getTime().toString();
        Log.d(TAG, "checkAlarmData:" + current_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The stored user id picks which alarm list to read; a missing id gives the empty string.
        String userid_key = context.getPackageName() + "_userid";
        String userid = sharedPreferences.getString(userid_key, "");
        Log.d(TAG, "_userid:" + sharedPreferences.getString(userid_key, ""));
        String alarmlist;

        //有userid 把userid接在後面
        String pref_alarmlist = context.getPackageName() + "_alarmlist";
        // Example: package "a.b" with user id "42" reads "a.b_alarmlist_42"; an empty id reads
        // "a.b_alarmlist".
        if (userid.length() > 0)
            pref_alarmlist += "_" + userid;
        alarmlist = sharedPreferences.getString(pref_alarmlist, "");

        Log.d(TAG, "_alarmlist:" + alarmlist);

        //指定DataConfig 裡頭的Sharedpreferences 抓出app_code的鬧鐘資料!!!!!
        if (DataConfig.getInstance().getApp_code() != null) {
            Log.d(TAG, "app_code:" + DataConfig.getInstance().getApp_code());
            alarmlist = DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), "");
        }

        Type listType = new TypeToken<List<AlarmData>>() {}.getType();
        // The same Gson reads and writes the list, so Timestamp fields keep one format across the
        // round trip.
        Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
        List<AlarmData> alarmDataList = gson.fromJson(alarmlist, listType);
        // Gson returns null for an empty string, so with no stored list nothing is cancelled and
        // nothing is saved.
        if (alarmDataList == null)
            return;

        // Cancels request codes 1 through size + 9; for example, 3 entries cancel codes 1 to 12.
        for (int x = 1; x < alarmDataList.size() + 10; x++)
            removeAlarm(x);

        // Counts alarms fired in this check; each one's request code, cancelled above next time.
        int requestCode = 1;
        for (AlarmData alarmData : alarmDataList) {
            // Disabled entries are skipped and never fire.
            if (alarmData.isStatus() == false)
                continue;

            Log.d(TAG, "id : " + alarmData.getId());
            Log.d(TAG, "hour : " + alarmData.getHour());
            Log.d(TAG, "minute : " + alarmData.getMinute());

            //單次提醒
            if (alarmData.isRepeat() == false) {
                Calendar calendar_now = Calendar.getInstance();
                // The 12-hour value as HOUR_OF_DAY. Example: 7 PM becomes 19, 12 PM 12 and 12 AM 0.
                int hour = alarmData.getHourOfDay();

                // Matching is to the minute, so an entry fires only on a check that falls inside
                // its minute.
                if (hour == calendar_now.get(java.util.Calendar.HOUR_OF_DAY) && alarmData.getMinute() == calendar_now.get(java.util.Calendar.MINUTE)) {

                    Log.d(TAG, "取得鬧鐘資料");
                    Log.d(TAG, "requestCode : " + requestCode);
                    Log.d(TAG, "alarm_title : " + alarmData.getAlarm_title());
                    Log.d(TAG, "channel_name : " + alarmData.getChannel_name());
                    Log.d(TAG, "channel_content : " + alarmData.getChannel_content());

                    Intent intent = new Intent(this.context, AlarmReceiver.class);
                    intent.putExtra("alarm_title", alarmData.getAlarm_title());
                    intent.putExtra("channel_name", alarmData.getChannel_name());
                    intent.putExtra("channel_content", alarmData.getChannel_content());

                    // Each fired alarm gets its own request code. With FLAG_UPDATE_CURRENT,
                    // sharing a code would overwrite the earlier broadcast's extras rather than
                    // add a second one.
                    PendingIntent pi = PendingIntent.getBroadcast(this.context, requestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The trigger time is now, so the broadcast is delivered right away, waking
                    // the device if needed.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);

                    //單次鬧鐘完成後要把status設false
                    requestCode++;
                    // This change reaches storage only through the write-back after the loop,
                    // which keeps the entry from firing again.
                    alarmData.setStatus(false);
                }
            }
            //重複性提醒
            else {
                Calendar calendar_now = Calendar.getInstance();
                int hour = alarmData.getHourOfDay();

                // Calendar numbers days from 1 for Sunday to 7 for Saturday, the order the cases
                // below follow.
                int dayOfTheWeek = calendar_now.get(Calendar.DAY_OF_WEEK);
                boolean open = false;

                switch (dayOfTheWeek) {
                    case 1:
                        if (alarmData.isSunday())
                            open = true;
                        break;
                    case 2:
                        if (alarmData.isMonday())
                            open = true;
                        break;
                    case 3:
                        if (alarmData.isTuesday())
                            open = true;
                        break;
                    case 4:
                        if (alarmData.isWednesday())
                            open = true;
                        break;
                    case 5:
                        if (alarmData.isThursday())
                            open = true;
                        break;
                    case 6:
                        if (alarmData.isFriday())
                            open = true;
                        break;
                    case 7:
                        if (alarmData.isSaturday())
                            open = true;
                        break;
                }

                if (hour == calendar_now.get(Calendar.HOUR_OF_DAY) && alarmData.getMinute() == calendar_now.get(Calendar.MINUTE) && open == true) {

                    Log.d(TAG, "取得鬧鐘資料");
                    Log.d(TAG, "requestCode : " + requestCode);
                    Log.d(TAG, "alarm_title : " + alarmData.getAlarm_title());
                    Log.d(TAG, "channel_name : " + alarmData.getChannel_name());
                    Log.d(TAG, "channel_content : " + alarmData.getChannel_content());


                    Intent intent = new Intent(this.context, AlarmReceiver.class);
                    intent.putExtra("alarm_title", alarmData.getAlarm_title());
                    intent.putExtra("channel_name", alarmData.getChannel_name());
                    intent.putExtra("channel_content", alarmData.getChannel_content());

                    PendingIntent pi = PendingIntent.getBroadcast(this.context, requestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);

                    // Repeating entries keep their status, so they fire again on the next matching
                    // day.
                    requestCode++;
                }
            }//end of else

        }   // end of for-loop
        //自己的存一份
        String alarm_json = gson.toJson(alarmDataList);
        // commit writes synchronously before the check returns.
        sharedPreferences.edit().putString(pref_alarmlist, alarm_json).commit();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Without this the loop would keep re-posting itself after the service is gone.
        minHandler.removeCallbacks(runnable);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null means clients cannot bind to this service.
        return null;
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

    /**
     * Turns a 12-hour "h:mm" time into today's epoch milliseconds at that minute. Example: "7:30"
     * with "PM" gives 7 % 12 + 12 = 19, so 19:30:00.000; "12:05" with "AM" gives 0:05. Any
     * meridiem other than exactly "PM" counts as AM. Text without a colon or with non-numeric
     * parts throws.
     */
    public long getCorrectionDateAddSecond(String meridiem, String time) {

        String[] time_split = time.split(":");

        int hour = Integer.parseInt(time_split[0]);
        int minute = Integer.parseInt(time_split[1]);

        hour = hour % 12;
        if (meridiem.equals("PM"))
            hour += 12;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns now plus the given seconds in epoch milliseconds; a negative value goes back in
     * time.
     */
    public long getCorrectionDateAddSecond(int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, second);
        return calendar.getTimeInMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed and redeliver the last
        // intent. The check loop itself is started in onCreate, not here.
        return Service.START_REDELIVER_INTENT;
    }
}
