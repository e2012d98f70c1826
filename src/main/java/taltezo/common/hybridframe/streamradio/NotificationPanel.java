/*
 * Builds and posts the radio notification. Each call creates the channel when needed, aims the
 * single action button at MediaNotificationReceiver with a pause or play code, and posts under a
 * fixed id, so repeated calls replace the same notification instead of adding more.
 */
package taltezo.common.hybridframe.streamradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import taltezo.common.hybridframe.receiver.MediaNotificationReceiver;
import tw.org.taitra.miceiti.R;

/**
 * 電台播放的通知：顯示電台與曲目，按鈕由 MediaNotificationReceiver 暫停或繼續播放。
 */
public class NotificationPanel {

    private static final String CHANNEL_ID = "radio";
    private final Context context;

    public NotificationPanel(Context context) {
        this.context = context;
    }

    public void showNotification(String title, String content, boolean playing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it on every update
            // costs little. From Android O on, a notification needs a channel before it can be
            // shown.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        Intent action = new Intent(context, MediaNotificationReceiver.class);
        // The extra names what the button will do, which is the opposite of the current state:
        // while playing, the button pauses.
        action.putExtra("notify_id", playing ? MediaNotificationReceiver.MEDIA_PAUSE : MediaNotificationReceiver.MEDIA_PLAY);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the button carries the latest action. FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, action,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The id is fixed, so posting again with it replaces the earlier notification in place.
        manager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .addAction(0, playing ? "暫停" : "播放", pendingIntent)
                .build());
    }
}
