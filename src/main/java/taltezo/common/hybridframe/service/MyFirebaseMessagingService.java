/*
 * Handles Firebase Cloud Messaging. A new token is kept as the push id when the push service
 * setting is "firebase". For an incoming message, the data payload is checked first:
 * websocket-flagged messages are dropped, and "notification" messages can pass saved key/value
 * data and a page bundle to the registered MainActivity. A notification payload is then shown as a
 * system notification whose tap opens LocalNotication with that bundle. CHANNEL_TAG, refreshed per
 * message, and message_index together identify each posted notification.
 */
package taltezo.common.hybridframe.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.BasicActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.PlayMusicManager;
import taltezo.common.hybridframe.tools.StringTools;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import tw.pelnovia.taltezo.hybridframe.LocalNotication;
import tw.org.taitra.miceiti.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Stays 0 in this class, so only CHANNEL_TAG tells one posted notification from another.
     */
    private int message_index = 0;
    private String CHANNEL_ID = "messages";
    /**
     * Set to the receive time in milliseconds; two messages arriving in the same millisecond share
     * a tag, and the later one replaces the earlier one.
     */
    private String CHANNEL_TAG = null;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the service.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //在此判斷是哪個消息
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 1:
                        // For what == 1 it looks up the foreground task's top activity and, if
                        // ActivitySet holds that class name, beeps and vibrates through it.
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // The first in the list of RunningTasks is always the foreground task.
                        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
                        ComponentName topActivity = foregroundTaskInfo.topActivity;
                        Log.d("top activity name", topActivity.getClassName() + "class:" + topActivity.getClass().toString());

                        Bundle bundle = msg.getData();

                        // Any activity registered under that name must be a BasicActivity, or this
                        // cast throws.
                        BasicActivity top = (BasicActivity) ActivitySet.get(topActivity.getClassName());
                        if (top != null) {
                            // 響音並震動
                            PlayMusicManager music = new PlayMusicManager(top, 2, R.raw.open_door);
                            music.playBeepSoundAndVibrate();
                        }
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Saves the FCM token as the push id in the setup preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // 要是 PushService使用到此service，才保存裡面的值
        if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getPushService()).equals("firebase")) {
            // replaceNullToEmpty above makes a missing setting count as not "firebase" rather than
            // throw.
            Log.d(TAG, "sendRegistrationToServer token: " + token);

            DataConfig.getInstance().setPushid(token);
            // apply() writes the preference asynchronously.
            DataConfig.getInstance().getSharedPrefForSETUP().edit().putString("pushid", DataConfig.getInstance().getPushid()).apply();
        }
    }

    /**
     * 當Server傳送訊息過來時呼叫此method
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Date date = new Date();
        // Recomputed on every message, so the tag, the bundle's "tag" and the notify tag all match
        // for this message.
        CHANNEL_TAG = "" + date.getTime();

        Log.d(TAG, "onMessageReceived: " + CHANNEL_TAG);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Stays null unless a bundle is built below; whatever bundle exists at the end rides on
        // the tapped notification's intent.
        Bundle bundle = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The whole data map is kept as one string.
            DataConfig.getInstance().setNotification_message(remoteMessage.getData().toString());

            String push_service = remoteMessage.getData().get("push_service");
            String web_id = remoteMessage.getData().get("web_id");
            String web_title = remoteMessage.getData().get("web_title");
            String web_content = remoteMessage.getData().get("web_content");
            boolean is_display_top_title = true;
            // 预设值是true
            if (remoteMessage.getData().get("display_top_title") != null) {
                // parseBoolean accepts only "true" in any letter case, so "1" gives false here,
                // unlike the flags below that also accept "1".
                is_display_top_title = Boolean.parseBoolean(remoteMessage.getData().get("display_top_title"));
            }

            String web_socket_message = remoteMessage.getData().get("web_socket_message");
            // A value of "true" or "1" returns at once, so even a notification payload on the same
            // message is not shown.
            if (web_socket_message != null) {
                // 把來自websocket的訊息擋掉
                if (web_socket_message.equals("true") || web_socket_message.equals("1")) {
                    Log.d("web_socket_message", "來自websocket的訊息，擋掉！");
                    return;
                }
            }

            // 如果是notification的訊息，就要store進APP
            if (StringTools.replaceNullToEmpty(push_service).equals("notification")) {

                // This is null when MainActivity is not registered, and each call on it is
                // guarded.
                MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());

                // === 用來當Notification回來的存取值
                String save_data_key = remoteMessage.getData().get("save_data_key");
                String save_data_value = remoteMessage.getData().get("save_data_value");
                if ((save_data_key != null) && (save_data_value != null) && (mainActivity != null)) {
                    // This save bundle is replaced at the next step when web_id is present;
                    // otherwise it is the one attached to the notification.
                    bundle = new Bundle();
                    bundle.putString("save_data_key", save_data_key);
                    bundle.putString("save_data_value", save_data_value);

                    mainActivity.saveDataByNotification(bundle);
                } // === end

                // An empty or missing web_id means no page target, so no page bundle is built.
                if (StringTools.replaceNullToEmpty(web_id).length() > 0) {
                    // 是 notification ，要跳頁面，把資料存起來
                    String not_gotoPage = remoteMessage.getData().get("foreground_not_goto_page");
                    Log.d("not_gotoPage", "" + not_gotoPage);
                    if (not_gotoPage == null) {
                        // Replacing null with "" lets the equals checks below run without a null
                        // check.
                        not_gotoPage = "";
                        Log.d("not_gotoPage", "");
                    }

                    // A new bundle is made, so save_data_key and save_data_value are not carried
                    // into the page bundle.
                    bundle = new Bundle();
                    bundle.putString("from", push_service);
                    bundle.putString("web_id", web_id);
                    bundle.putString("web_title", web_title);
                    bundle.putString("web_content", web_content);
                    bundle.putString("tag", CHANNEL_TAG);
                    bundle.putInt("message_index", message_index);
                    bundle.putBoolean("display_top_title", is_display_top_title);

                    // APP 前景中，不要轉跳頁面，設定不轉跳才會不轉跳
                    if (!not_gotoPage.equals("true") && !not_gotoPage.equals("1")) {

                        // (replaceNullToEmpty: 防止當null時會遇到 not allowed to used with T變化的錯誤)
                        String receiver_confirm = remoteMessage.getData().get("receiver_confirm");
                        receiver_confirm = StringTools.replaceNullToEmpty(receiver_confirm);

                        // Only "true" or "1" asks for confirmation; any other value, or none,
                        // forwards straight to the page.
                        if (receiver_confirm.equals("true") || receiver_confirm.equals("1")) {
                            // 接收端跳確認頁面
                            if (mainActivity != null)
                                mainActivity.confirmGotoPageForNotification(bundle);

                        } else {
                            // 不跳確認頁面
                            if (mainActivity != null)
                                mainActivity.forwardPage(bundle);
                        }
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "version:" + Build.VERSION.SDK_INT);

            // Android O and above take the channel path; older versions use the compat builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sendNotificationLocation(
                        StringTools.replaceNullToEmpty(remoteMessage.getNotification().getTitle()),
                        StringTools.replaceNullToEmpty(remoteMessage.getNotification().getBody()),
                        bundle);
            } else {
                sendNotification(
                        StringTools.replaceNullToEmpty(remoteMessage.getNotification().getTitle()),
                        StringTools.replaceNullToEmpty(remoteMessage.getNotification().getBody()),
                        bundle);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(final String messageTitle, final String messageBody, Bundle bundle) {

        Log.d("messageTitle", messageTitle);
        Log.d("messageBody", messageBody);

        Intent intent = new Intent(this, LocalNotication.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // PendingIntents with the same request code and an equal intent are shared, and
        // FLAG_UPDATE_CURRENT would then overwrite an earlier notification's extras with this
        // bundle.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DataConfig.getInstance().getNextLocationIntentNumber(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The app code is passed as the channel id, which NotificationCompat ignores below Android
        // O, where this method runs.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DataConfig.getInstance().getApp_code())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_logo))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(pendingIntent);

        // send the notification
        notificationManager.notify(CHANNEL_TAG, message_index, notificationBuilder.build());
    }

    /**
     * Used only on Android O and above. The notification is built for channel "messages", and the
     * channel is created before notify so the post has a channel to land in.
     */
    private void sendNotificationLocation(final String messageTitle, final String messageBody, Bundle bundle) {
        Log.d("messageTitle", messageTitle);
        Log.d("messageBody", messageBody);

        Intent intent = new Intent(this, LocalNotication.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // This uses the same request-code sequence as sendNotification, so extras are kept apart
        // in the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DataConfig.getInstance().getNextLocationIntentNumber(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        //Notification置頂
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_logo))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .build();
        try {
            // Creating a channel whose id already exists does not reapply the lights, vibration or
            // lockscreen settings, so the first creation's values stay in effect.
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, DataConfig.getInstance().getApp_name(), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);  //是否開啟指示燈
            notificationChannel.setLightColor(Color.RED); //指示燈顏色
            notificationChannel.enableVibration(true); //是否每次接收通知時就震動
            notificationChannel.setShowBadge(true); //設定可以在手機icon上看到通知數量
            // The pattern alternates wait and vibrate times in milliseconds, starting with a 100
            // ms wait; the nine values add up to 2800 ms.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});  //震動規律
            // With VISIBILITY_SECRET, nothing from this channel shows on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);

            Log.d(TAG, "渠道建置");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage().toString());
        }
        // Posting with the same tag and index replaces an existing notification, so each message's
        // own timestamp tag is what keeps them apart.
        notificationManager.notify(CHANNEL_TAG, message_index, notification);
        Log.d(TAG, "end");
    }
}
