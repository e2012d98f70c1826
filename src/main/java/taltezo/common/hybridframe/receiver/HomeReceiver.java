/*
 * Filters for ACTION_CLOSE_SYSTEM_DIALOGS, uses the reason extra to tell the home key from other
 * dialog-closing events, and checks ActivitySet for a registered AlarmActivity before bringing it
 * forward.
 */
package taltezo.common.hybridframe.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.AlarmActivity;

/**
 * 鬧鐘響起時 HOME 鍵被停用：按下 HOME 時把響鈴中的 AlarmActivity 帶回前景。
 */
public class HomeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra("reason");
        Log.d("HomeReceiver", "reason:" + reason);
        // ActivitySet is looked up by class name. A null result means no alarm screen is
        // registered, so nothing is started.
        Activity alarm = ActivitySet.get(AlarmActivity.class.getName());
        if ("homekey".equals(reason) && alarm != null) {
            Intent front = new Intent(context, AlarmActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            // REORDER_TO_FRONT moves an existing instance up instead of stacking a second one.
            front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(front);
        }
    }
}
