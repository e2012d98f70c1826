/*
 * Shows a full-screen alarm prompt over the lock screen when an alarm fires. It looks up the alarm
 * in the shared DataConfig list by the id carried in the launching intent, then branches on the
 * alarm type to start radio, music, a ring, a location reminder or a timed message through the
 * MainActivity instance held in ActivitySet. Each branch configures one AlertDialog whose buttons
 * either schedule a snooze through AlarmManager or point the main screen's web view at a page,
 * optionally stop playback, and close this screen. Delayed playback and stop calls go through one
 * shared Handler, and onDestroy cancels whatever is still queued on it.
 */
package taltezo.common.hybridframe.activity;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.receiver.HomeReceiver;
import taltezo.common.hybridframe.streamradio.MusicPlayer;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.AudioTools;
import taltezo.common.hybridframe.tools.ToastTools;

import java.util.Calendar;

import tw.org.taitra.miceiti.R;

public class AlarmActivity extends BasicActivity {
    private String TAG = AlarmActivity.class.getName();

    // These window flags let the alarm show over the lock screen, wake the display and keep it
    // on. onCreate adds them and onDestroy clears the same set.
    private static final int ALARM_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    private String alarm_id;
    private String alarm_title;
    private String channel_name;
    private String channel_content;
    /**
     * Starts empty and is replaced in initData only by a non-empty alarm callback; the radio
     * branch passes it to playRadioURL.
     */
    private String callback = "";
    private AlarmData alarmData;
    private boolean willFinish = false;
    /**
     * Read from the launching extras (getInt gives 0 when the key is absent) and reused as the
     * PendingIntent request code, so a rescheduled alarm matches the same PendingIntent identity.
     */
    private int requestCode;

    private HomeReceiver homeReceiver;

    private MainActivity mainActivity;
    private AlertDialog dialog;
    /**
     * Built while the activity is being constructed on the main thread, so posted runnables run on
     * the UI thread after onCreate returns.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get mainActivity instance from activity set
        mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
        // All playback, navigation and permission calls below go through mainActivity, so without
        // it the screen closes at once.
        if (mainActivity == null) {
            finish();
            return;
        }

        // Registering under the class name lets the delayed check posted in onDestroy tell whether
        // another alarm screen has taken over; a newer alarm screen overwrites this entry.
        ActivitySet.add(AlarmActivity.class.getName(), this);

        matomoTrackScreen("onCreate:"+ DataConfig.getInstance().getUserid(), this.getClass().getSimpleName());


        getWindow().addFlags(ALARM_WINDOW_FLAGS);

        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // An intent without extras carries no alarm id, so nothing can be looked up and the screen
        // closes.
        if (bundle != null) {
            alarm_id = bundle.getString("alarm_id");

            alarm_title = bundle.getString("alarm_title");
            channel_name = bundle.getString("channel_name");
            channel_content = bundle.getString("channel_content");
            requestCode = bundle.getInt("requestCode");
            Log.d(TAG, alarm_id + " - " + alarm_title + " - " + channel_name + " - " + channel_content + " - " + requestCode);
        } else {
            finish();
            return;
        }

        // initData must run first because every branch below reads alarmData; an alarm no longer
        // in the list closes the screen. initView must run before any branch because it creates
        // the dialog they configure.
        initData();
        if (alarmData == null) {
            finish();
            return;
        }
        initView();

        // Set audio volume
        AudioTools at = new AudioTools(this);
        at.setAudioType(AudioManager.STREAM_MUSIC);
        at.setVolume100(40);

        Log.d(TAG, "alarmData.getType():" + alarmData.getType());

        // Radio alarm: the dialog names the channel, and the stream starts only after the dialog
        // is shown.
        if (alarmData.getType() == AlarmData.ALARM_BROADCAST) {

            dialog.setTitle(alarm_title);
            dialog.setMessage("正在播放頻道：" + channel_name);

            // The snooze button exists only when the alarm allows sleep mode; without it the only
            // exit is the wake-up button.
            if (!alarmData.isDisable_sleep_mode()) {
                dialog.setPositiveButton("小賴一下", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The snooze is scheduled before the radio stop is queued, so the
                        // replacement alarm is already registered when this screen finishes.
                        setDelayAlarm();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopRadio();
                            }
                        }, 1000);

                        dialog.dismiss();
                        MyFinish();
                    }

                });
            }

            dialog.setNegativeButton("起床收聽", new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The target page defaults to the first entry of the current menu, and the
                    // alarm's own web id and content override it independently; for example, an
                    // alarm with web_id set but web_content null opens the menu's first URL under
                    // the alarm's id.
                    String webid = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getId();
                    String weburl = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getContent();

                    if (alarmData.getWeb_id() != null) webid = alarmData.getWeb_id();
                    if (alarmData.getWeb_content() != null) weburl = alarmData.getWeb_content();

                    mainActivity.gotoURL(webid, weburl);
                    willFinish = true;
                    dialog.dismiss();
                    // gotoURL runs whatever webid is, but MainActivity is brought to the front
                    // only when webid is non-null.
                    if (webid != null) {
                        Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    // Playback keeps running in the main screen unless the alarm asks for it to
                    // stop after confirmation.
                    if (alarmData.isStop_ring_after_ok()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopRadio();
                            }
                        }, 1);
                    }

                    MyFinish();

                }

            });


            dialog.show();

            // Posting the start instead of calling it directly lets onCreate finish and the dialog
            // appear before the stream begins.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.playRadioURL(channel_name, "", channel_content, callback);
                }
            }, 1);

        } else if (alarmData.getType() == AlarmData.ALARM_START_GPS){
            // Location alarm: without the permission the dialog is dismissed while the permission
            // request runs, and the prompt is only built once the permission flag turns true.
            if (!mainActivity.isPermission_ACCESS_FINE_LOCATION) dialog.dismiss();
            mainActivity.requestPermission(PERMISSION_ACCESS_FINE_LOCATION);
            // Checks the permission flag on each pass and re-posts itself every 1000 ms until the
            // flag is set; it then plays ring 4 and shows the prompt once.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mainActivity.isPermission_ACCESS_FINE_LOCATION) {

                        mainActivity.playRing(4);

                        dialog.setTitle("定位提醒");
                        dialog.setMessage("請開啟定位功能。");

                        dialog.setPositiveButton("確定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming opens the location setting, stops beep and ring, then
                                // navigates like the other branches.
                                mainActivity.openGPS();

                                mainActivity.stopPlayBeep();
                                mainActivity.stopPlayRing();

                                String webid = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getId();
                                String weburl = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getContent();

                                if (alarmData.getWeb_id() != null) webid = alarmData.getWeb_id();
                                if (alarmData.getWeb_content() != null) weburl = alarmData.getWeb_content();

                                mainActivity.gotoURL(webid, weburl);
                                willFinish = true;
                                dialog.dismiss();
                                if (webid != null) {
                                    Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }

                                MyFinish();
                            }

                        });

                        if (!alarmData.isDisable_sleep_mode()) {
                            // Refusing turns GPS off and silences the sounds without navigating.
                            dialog.setNegativeButton("拒絕", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mainActivity.stopGPS();
                                    mainActivity.stopPlayBeep();
                                    mainActivity.stopPlayRing();

                                    dialog.dismiss();
                                    MyFinish();

                                }

                            });
                        }

                        dialog.show();

                    } else {
                        handler.postDelayed(this, 1000);
                    }

                }
            });


        } else if (alarmData.getType() == AlarmData.ALARM_MUSIC) {

            // Music alarm: channel_name is only shown in the message; the track started below is a
            // fixed media URL.
            dialog.setTitle(alarm_title);
            dialog.setMessage("正在播放音樂：" + channel_name);

            if (!alarmData.isDisable_sleep_mode()) {
                dialog.setPositiveButton("小賴一下", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setDelayAlarm();
                        dialog.dismiss();

                        // The music stop is queued 1 ms later, after the dialog dismissal and the
                        // snooze scheduling.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopMusic();
                            }
                        }, 1);

                        MyFinish();

                    }

                });
            }

            dialog.setNegativeButton("起床收聽", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String webid = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getId();
                    String weburl = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getContent();

                    if (alarmData.getWeb_id() != null) webid = alarmData.getWeb_id();
                    if (alarmData.getWeb_content() != null) weburl = alarmData.getWeb_content();

                    mainActivity.gotoURL(webid, weburl);
                    willFinish = true;
                    dialog.dismiss();

                    if (webid != null) {
                        Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    if (alarmData.isStop_ring_after_ok()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopMusic();
                            }
                        }, 1);
                    }

                    MyFinish();

                }

            });


            dialog.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.playMusicURL("https://media.example/brief_demo/school/ocean.mp3", "ocean");
                }
            }, 1);

        } else if (alarmData.getType() == AlarmData.ALARM_RING) {

            // Ring alarm: same button layout as music, but playback is ring 1, started 500 ms
            // after the dialog is shown.
            dialog.setTitle(alarm_title);
            dialog.setMessage("正在播放鈴聲：" + channel_name);

            if (!alarmData.isDisable_sleep_mode()) {
                dialog.setPositiveButton("小賴一下", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setDelayAlarm();
                        dialog.dismiss();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopPlayRing();
                            }
                        }, 1);

                        MyFinish();

                    }

                });
            }

            dialog.setNegativeButton("起床收聽", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String webid = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getId();
                    String weburl = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getContent();

                    if (alarmData.getWeb_id() != null) webid = alarmData.getWeb_id();
                    if (alarmData.getWeb_content() != null) weburl = alarmData.getWeb_content();

                    mainActivity.gotoURL(webid, weburl);
                    willFinish = true;
                    dialog.dismiss();

                    if (webid != null) {
                        Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    if (alarmData.isStop_ring_after_ok()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopPlayRing();
                            }
                        }, 1);
                    }

                    MyFinish();

                }

            });


            dialog.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.playRing(1);
                }
            }, 500);

        } else if (alarmData.getType() == AlarmData.ALARM_WIMI) {

            // Timed message alarm: the message body is the alarm's channel content, and there is
            // no snooze button in this branch.
            dialog.setTitle(alarm_title);
            dialog.setMessage(alarmData.getChannel_content());

            dialog.setPositiveButton("確認", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String webid = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getId();
                    String weburl = DataConfig.getInstance().getCurrentDefineMenuItems().get(0).getContent();

                    if (alarmData.getWeb_id() != null) webid = alarmData.getWeb_id();
                    if (alarmData.getWeb_content() != null) weburl = alarmData.getWeb_content();

                    willFinish = true;
                    dialog.dismiss();

                    // Navigation here needs both id and URL non-null, and one second after the
                    // page is opened, the alarm's callback name and order id are sent into the
                    // current web view.
                    if (webid != null && weburl != null) {
                        Log.d(TAG, "webid:" + webid + ", weburl:" + weburl);
                        mainActivity.gotoURL(webid, weburl);

                        Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
                        startActivity(intent);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.getCurrentWebviewView().callBackToHTMLByString(alarmData.getCallback(), alarmData.getOrder_id());
                            }
                        }, 1000);

                    }

                    if (alarmData.isStop_ring_after_ok()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.stopPlayRing();
                            }
                        }, 1);
                    }

                    MyFinish();

                }

            });


            dialog.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.playRing(1);
                }
            }, 1);

            // Auto-closes the prompt after the alarm's wait_timeout in milliseconds; the public
            // setDelayAlarm overload shortens that value by 5000 on each call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.stopPlayRing();
                    dialog.dismiss();
                    MyFinish();
                }
            }, alarmData.getWait_timeout());

        } else {
            // Any other alarm type closes the screen without sound or dialog.
            MyFinish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is registered on every resume and unregistered in onPause, so each
        // registration has exactly one matching unregister.
        homeReceiver = new HomeReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        unregisterReceiver(homeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        // a location alarm still waiting for its permission stops polling
        handler.removeCallbacksAndMessages(null);

        // Posted after the queue is cleared so it survives, and it runs after ActivitySet.remove
        // below; after one second it stops the ring only if no other alarm screen has registered
        // meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alarmData != null && alarmData.isStop_ring_after_ok()) {
                    AlarmActivity alarmActivity = (AlarmActivity) ActivitySet.get(AlarmActivity.class.getName());
                    if (alarmActivity == null) {
                        mainActivity.stopPlayRing();
                    }
                }

            }
        }, 1000);

        ActivitySet.remove(AlarmActivity.class.getName());

        getWindow().clearFlags(ALARM_WINDOW_FLAGS);

        // Clears the shared-preference flag that marks an alarm as currently ringing; a screen
        // the system brought back in a new process has no preferences loaded and set no flag.
        if (DataConfig.getInstance().getSharedPref() != null)
            DataConfig.getInstance().getSharedPref().edit().putBoolean("alarm_ringing", false).apply();
    }

    /**
     * The keyguard state is only logged; the dialog created here is bound to this activity and is
     * reused by every branch in onCreate.
     */
    private void initView() {

        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean was_locked = km.inKeyguardRestrictedInputMode();
        Log.d(TAG, "鎖頻狀態：" + was_locked);

        dialog = new AlertDialog(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("onKeyDown", keyCode + "");
        // Back and home return false without reaching super.onKeyDown, so neither key is passed to
        // the activity's default key handling; home also shows a toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            ToastTools.showToast(this, "HOME 键已被禁用...", Toast.LENGTH_SHORT);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Single exit point used by every button, timeout and unknown-type path.
     */
    private void MyFinish() {
        finish();
    }

    /**
     * Snooze: stops the stream player if it is playing, then re-fires the alarm ten minutes from
     * now; for example, an alarm firing at 7:00 is rescheduled for 7:10.
     */
    private void setDelayAlarm() {
        if (MusicPlayer.playerStatus) MusicPlayer.stopRealMediaPlayer();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);

        // The extras use the same keys onCreate reads, so the rescheduled alarm can open this
        // screen again with the same data.
        Intent alarmIntent = new Intent(mainActivity, AlarmReceiver.class);
        alarmIntent.putExtra("alarm_id", alarmData.getId());
        alarmIntent.putExtra("alarm_title", alarmData.getAlarm_title());
        alarmIntent.putExtra("channel_name", alarmData.getChannel_name());
        alarmIntent.putExtra("channel_content", alarmData.getChannel_content());
        alarmIntent.putExtra("requestCode", requestCode);
        // With the same request code and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
        // is reused with updated extras, and AlarmManager.set with an equal PendingIntent replaces
        // any alarm already set for it.
        PendingIntent pi = PendingIntent.getBroadcast(mainActivity, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

        Log.d(TAG, "設置一個貪睡魔鈴，" + calendar.getTimeInMillis());

    }

    /**
     * Scans the shared alarm list for the intent's alarm_id; the first match wins, and when
     * nothing matches alarmData stays null and onCreate closes the screen.
     */
    private void initData() {


        Log.d(TAG, "initData 找尋 alarm_id:" + alarm_id);

        for (AlarmData alarm:DataConfig.getInstance().getListAlarm()) {
            Log.d(TAG, "找尋 alarm.getId:" + alarm.getId());
            if (alarm.getId().equals(alarm_id)) {

                Log.d(TAG, "找到了");

                // A one-shot alarm is switched off once it fires, optionally removed from the
                // list, and the list is saved; repeating alarms are left untouched.
                if (!alarm.isRepeat()) {
                    alarm.setStatus(false);
                    if (alarm.isClear_for_action()) {
                        // Removing during the for-each is followed straight away by break, so the
                        // iterator never advances over the changed list.
                        DataConfig.getInstance().getListAlarm().remove(alarm);
                    }
                    DataConfig.getInstance().saveAlarmListToSharePreference();
                }

                if (alarm.getCallback() != null && alarm.getCallback().length() > 0) callback = alarm.getCallback();

                alarmData = alarm;

                break;
            }
        }

    }

    /**
     * Reschedules the alarm five seconds from now under the given request code and shortens its
     * auto-close timeout. The id must be in the list, because alarmData is used after the loop
     * without a null check.
     */
    public void setDelayAlarm(String alarm_id, int requestCode) {

        Log.d(TAG, "setDelayAlarm 找尋 alarm_id:" + alarm_id);

        AlarmData alarmData = null;

        for (AlarmData alarm:DataConfig.getInstance().getListAlarm()) {
            Log.d(TAG, "setDelayAlarm 找尋 alarm_id:" + alarm.getId());
            if (alarm.getId().equals(alarm_id)) {

                Log.d(TAG, "setDelayAlarm 找到了");

                // Each call takes 5000 ms off the wait; only a negative result is raised to 1000.
                // For example, 12000 becomes 7000 and 3000 becomes 1000, while exactly 5000
                // becomes 0 and stays 0.
                int timeOut = alarm.getWait_timeout() - 5000;
                if (timeOut < 0) timeOut = 1000;

                // The shortened timeout is set only on the in-memory entry; this method does not
                // call saveAlarmListToSharePreference.
                alarm.setWait_timeout(timeOut);

                alarmData = alarm;

                break;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);

        // Same extras and PendingIntent identity as the snooze above, so this five-second
        // reschedule replaces any pending snooze for this request code.
        Intent alarmIntent = new Intent(mainActivity, AlarmReceiver.class);
        alarmIntent.putExtra("alarm_id", alarmData.getId());
        alarmIntent.putExtra("alarm_title", alarmData.getAlarm_title());
        alarmIntent.putExtra("channel_name", alarmData.getChannel_name());
        alarmIntent.putExtra("channel_content", alarmData.getChannel_content());
        alarmIntent.putExtra("requestCode", requestCode);
        PendingIntent pi = PendingIntent.getBroadcast(mainActivity, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

        Log.d(TAG, "設置一個延遲魔鈴，" + calendar.getTimeInMillis());
    }


}
