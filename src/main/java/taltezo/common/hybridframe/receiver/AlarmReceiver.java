/*
 * Handles two kinds of broadcast: a "newMessage" action, which posts a notification that opens
 * MainActivity, and any other action with extras, which is treated as an alarm. Before either path
 * the shared preferences are loaded into the DataConfig singleton, and the alarm path uses them to
 * keep an "alarm_ringing" flag. The alarm work runs on a Handler. If an AlarmActivity is
 * registered in ActivitySet it is told to delay. If the flag is set, the work retries every
 * second. Otherwise it starts AlarmActivity, or Start when no MainActivity is registered, and then
 * sets the flag. A separate polling thread pushes radio track text into a static
 * NotificationPanel.
 */
package taltezo.common.hybridframe.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.AlarmActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.streamradio.MusicPlayer;
import taltezo.common.hybridframe.streamradio.NotificationPanel;
import taltezo.common.hybridframe.streamradio.RadioElement;
import taltezo.common.hybridframe.tools.StringTools;

import tw.pelnovia.taltezo.hybridframe.Start;
import tw.org.taitra.miceiti.R;

public class AlarmReceiver extends BroadcastReceiver {

    public static String TAG = AlarmReceiver.class.getName();


    private MusicPlayer player = null;


    /**
     * Static, so every instance and the static newNotification share one panel; it must be set
     * before newNotification runs.
     */
    private static NotificationPanel nPanel;
    /**
     * Its title is the notification title each time trackDetection posts an update.
     */
    private RadioElement radioElement;
    /**
     * Last text sent to the panel; the background thread writes it and compares it with
     * MusicPlayer.getLocation() to skip repeated notifications.
     */
    private String radioLocation = "";
    /**
     * A Handler created with no argument binds to the looper of the thread that builds the
     * receiver; the alarm runnable and its one-second retries run there.
     */
    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(TAG, TAG);

        // Repeated on every broadcast so the DataConfig singleton has the preference file keyed by
        // package name even when nothing else in this process has set it up; setPref_key must run
        // before getPref_key is used as the file name.
        Context pack_context = context.getApplicationContext();
        DataConfig.getInstance().setPref_key(context.getPackageName());
        SharedPreferences shared = pack_context.getSharedPreferences(DataConfig.getInstance().getPref_key(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPref(shared);

        // A broadcast with no action is turned into a value that does not equal "newMessage", so
        // it goes down the alarm path.
        String event = StringTools.replaceNullToEmpty(intent.getAction());

        if (event.equals("newMessage")) {

            // A message broadcast without extras is dropped without a notification.
            if (intent.getExtras() == null) {
                return;
            }

            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            int badge = intent.getIntExtra("badge", 0);

            Log.d("title", String.valueOf(title));
            Log.d("body", String.valueOf(body));
            Log.d("badge", badge + "");


            Intent deepLinkActivity = new Intent(context, MainActivity.class);
            deepLinkActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 99 with FLAG_ONE_SHOT gives a PendingIntent that can be sent once and
            // that opens MainActivity with CLEAR_TOP, so activities above an existing MainActivity
            // are closed.
            PendingIntent deepLinkIntent = PendingIntent.getActivity(context, 99 /* Request code */, deepLinkActivity, PendingIntent.FLAG_ONE_SHOT);

            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The badge extra becomes the notification number, so 0 when the extra is absent.
            // Auto-cancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setNumber(badge)
                            .setContentIntent(deepLinkIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 99 means each new message replaces the previous one instead of
            // stacking.
            notificationManager.notify(99, notificationBuilder.build());

            return;
        }


        // Alarm broadcasts need extras; the alarm values below are read only from them.
        if (intent.getExtras() == null) {
            return;
        }


        String alarm_title = intent.getStringExtra("alarm_title");
        String channel_name = intent.getStringExtra("channel_name");
        String channel_content = intent.getStringExtra("channel_content");
        String alarm_id = intent.getStringExtra("alarm_id");
        // A missing requestCode becomes 0 and is passed on unchanged to setDelayAlarm or the
        // launched activity.
        int requestCode = intent.getIntExtra("requestCode", 0);

        Log.d(TAG, alarm_title + " - " + channel_name + " - " + channel_content);


        // The flag is cleared before posting, so the runnable sees true only if an earlier posted
        // run set it in the meantime.
        DataConfig.getInstance().getSharedPref().edit().putBoolean("alarm_ringing", false).apply();


        // Work is deferred to the handler so the runnable can re-post itself with postDelayed.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent alarmActivity= new Intent(context, AlarmActivity.class);
                // ActivitySet is looked up by class name; null means no MainActivity is
                // registered.
                MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());

                if (mainActivity != null) {
                    Log.d(TAG, "mainActivity is not null");

                    // An AlarmActivity that is already registered takes this alarm through
                    // setDelayAlarm, and nothing is launched and the flag is left unchanged.
                    AlarmActivity activity = (AlarmActivity) ActivitySet.get(AlarmActivity.class.getName());
                    if (activity != null) {
                        Log.d(TAG, "alarmActivity is not null");
                        activity.setDelayAlarm(alarm_id, requestCode);
                        return;
                    } else {
                        Log.d(TAG, "檢查alarm_ringing : " + DataConfig.getInstance().getSharedPref().getBoolean("alarm_ringing", false));
                        // While the flag is true the same runnable is re-posted every 1000 ms
                        // until it is cleared.
                        if (DataConfig.getInstance().getSharedPref().getBoolean("alarm_ringing", false)) {
                            // retry once the alarm currently ringing is done
                            handler.postDelayed(this, 1000);
                            return;
                        }

                        // The intent is rebuilt with mainActivity as its context and replaces the
                        // one created at the top.
                        alarmActivity = new Intent(mainActivity, AlarmActivity.class);
                        alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    }
                } else {
                    Log.d(TAG, "mainActivity is null open APP");
                    // With no MainActivity the app is opened through Start, which gets the same
                    // alarm extras. NEW_TASK is required because the start comes from the
                    // receiver's context and not from an activity.
                    alarmActivity = new Intent(context, Start.class);
                    alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }


                // The extras are attached the same way for both targets, and "from" marks this
                // receiver as the sender.
                alarmActivity.putExtra("from", AlarmReceiver.class.getName());
                alarmActivity.putExtra("alarm_title", alarm_title);
                alarmActivity.putExtra("channel_name", channel_name);
                alarmActivity.putExtra("channel_content", channel_content);
                alarmActivity.putExtra("alarm_id", alarm_id);
                alarmActivity.putExtra("requestCode", requestCode);

                if (mainActivity != null) {
                    Log.d(TAG, "mainActivity open AlarmActivity");
                    mainActivity.startActivity(alarmActivity);
                } else {
                    Log.d(TAG, "alarmReceiver open AlarmActivity");
                    context.startActivity(alarmActivity);
                }

                // Set after the launch so later alarm runs wait in the retry loop above.
                DataConfig.getInstance().getSharedPref().edit().putBoolean("alarm_ringing", true).apply();

            }
        });


    }


    /**
     * Forwards straight to the static panel with no null check.
     */
    public static void newNotification(String title, String content, boolean playing) {
        nPanel.showNotification(title, content, playing);
    }


    /**
     * Each call starts another thread that loops forever, polling MusicPlayer every 3 s and
     * pushing the current text to the panel.
     */
    public void trackDetection() {
        // 開一線程每三秒鐘偵測一次playTrack
        Thread track;
        track = new Thread() {
            public void run() {

                while (true) {
                    try {
                        if (!MusicPlayer.getTrackTitle().trim().toString().equals("")) {

                            radioLocation = MusicPlayer.getTrackTitle().trim().toString();

                            // Titles containing either marker are shown as "COMMERCIAL BREAK".
                            if (radioLocation.contains("~+") || radioLocation.contains("ad|")) {
                                radioLocation = "COMMERCIAL BREAK";
                            }
                            // Drops one trailing '-', for example "Song - Artist -" becomes "Song
                            // - Artist".
                            if (radioLocation.length() > 0 && radioLocation.charAt(radioLocation.length() - 1) == '-') {
                                radioLocation = radioLocation.substring(0, radioLocation.length() - 1).trim();
                            }
                            // For "Song (Live)" the split gives ["Song ", "Live)"]. With exactly
                            // two parts the notification still gets the unsplit text, and
                            // radioLocation becomes "Song \n(Live)" afterwards. Both branches send
                            // the same text to the panel.
                            String[] splitText = radioLocation.split("\\(");
                            if (splitText.length == 2) {
                                newNotification(radioElement.getTitle(), radioLocation, false);

                                radioLocation = splitText[0].toString() + "\n(" + splitText[1];
                            } else {
                                newNotification(radioElement.getTitle(), radioLocation, false);
                            }
                        } else {  //MusicPlay 取不到TrackTitle
                            // With no track title, a notification is sent only when the location
                            // differs from the last text, so an unchanged location is not re-sent
                            // every 3 s.
                            if (MusicPlayer.getTrackTitle().trim().toString().equals("") && !radioLocation.equals(MusicPlayer.getLocation())) {
                                radioLocation = MusicPlayer.getLocation();
                                newNotification(radioElement.getTitle(), radioLocation, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, e.getMessage().toString());
                    }
                    // An interrupt during the sleep is only printed, so interrupting the thread
                    // does not end the loop.
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        track.start();
    }


    public MusicPlayer getPlayer() {
        return player;
    }
}
