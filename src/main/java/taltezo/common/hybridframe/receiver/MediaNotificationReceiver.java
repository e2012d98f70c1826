/*
 * Resumes or pauses the player held by the registered MainActivity according to the "notify_id"
 * extra; it does nothing when no MainActivity is registered or its player is null.
 */
package taltezo.common.hybridframe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.MainActivity;

public class MediaNotificationReceiver extends BroadcastReceiver {
    /**
     * Left at the default 0, which is also the extra's default, so a broadcast without "notify_id"
     * pauses. Any value other than 0 or 1 is ignored.
     */
    public static int MEDIA_PAUSE;
    public static int MEDIA_PLAY = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {

        int notifyID = intent.getIntExtra("notify_id", 0);
        Log.d("notifyID",""+notifyID);

        MainActivity activity = (MainActivity) ActivitySet.get(MainActivity.class.getName());

        if (activity != null && activity.player != null) {
            if (notifyID == MEDIA_PLAY) {
                activity.player.goOnPlay();
            } else if (notifyID == MEDIA_PAUSE) {
                activity.player.goOnPause();
            }
        }

    }


}
