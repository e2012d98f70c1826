/*
 * Starts or stops BluetoothLeService for two actions prefixed with the package name,
 * "<package>.open_scanbeacon" and "<package>.close_scanbeacon". BootReceiver sends the open action
 * after boot. The close action stops the service 50 ms later through a Handler.
 */
package taltezo.common.hybridframe.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import taltezo.common.hybridframe.service.BluetoothLeService;

public class BluetoothLeReceiver extends BroadcastReceiver {
    private String TAG = this.getClass().getName();
    /**
     * Bound to the looper of the thread that constructs the receiver; used only for the delayed
     * stop.
     */
    private Handler handler = new Handler();

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "action:" + action);

        // The action must equal the package name plus ".open_scanbeacon" exactly, so the same
        // receiver code serves any package built on it.
        if (intent.getAction().equals(context.getPackageName() + ".open_scanbeacon")) {
            Log.d(TAG, "啟動:" + context.getPackageName() + ".open_scanbeacon");
            try {
                // From Android O a service started this way must call startForeground shortly
                // after starting, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BluetoothLeService.class));
                    Log.d("啟動服務", "BluetoothLeService:startForegroundService");
                } else {
                    context.startService(new Intent(context, BluetoothLeService.class));
                    Log.d("啟動服務", "BluetoothLeService:startService");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Checked separately from the open action; at most one of the two can match a given
        // action.
        if (intent.getAction().equals(context.getPackageName() + ".close_scanbeacon")) {
            Log.d(TAG, context.getPackageName() + ".close_scanbeacon");
            try {
                Intent i = new Intent(context, BluetoothLeService.class);
                // The stop intent names the service class, so it stops whichever instance is
                // running, 50 ms after this broadcast.
                handler.postDelayed(() -> {
                    context.stopService(i);
                    Log.d("停止服務", "BluetoothLeService");
                }, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
