/*
 * On boot completion, starts MyFirebaseMessagingService and AlarmService. Then, if manifest
 * meta-data flags and stored preference values allow it, it broadcasts the package-scoped actions
 * that make OpenWebSocketReceiver and BluetoothLeReceiver start their services. It also starts or
 * stops AlarmService for "<package>.alarm_service_start" and "<package>.alarm_service_stop".
 * Preferences are loaded into the DataConfig singleton first because the boot checks read keys
 * through it.
 */
package taltezo.common.hybridframe.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.service.AlarmService;
import taltezo.common.hybridframe.service.MyFirebaseMessagingService;

import java.util.Objects;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Set only when this same instance handles the start action. The stop action names the
     * service itself, since each broadcast reaches a new instance.
     */
    public Intent alarmServiceIntent = null;

    static public String TAG = BootReceiver.class.getName();

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {

        // The package name becomes the preference key, and it must be set before getPref_key names
        // the preference file.
        DataConfig.getInstance().setPref_key(context.getPackageName());
        Context pack_context = context.getApplicationContext();
        SharedPreferences shared = pack_context.getSharedPreferences(DataConfig.getInstance().getPref_key(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPref(shared);

        // Objects.equals tolerates a broadcast with no action here.
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {

            Log.d("自啟動", "ACTION_BOOT_COMPLETED");


            // Each start has its own try, so a failure starting one service does not skip the
            // others.
            try {
                Intent i = new Intent(context, MyFirebaseMessagingService.class);
                // From Android O a background start needs startForegroundService, and the started
                // service must then go to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
                Log.d("自啟動", "MyFirebaseMessagingService");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Log.d("自啟動", "AlarmService");
                Intent nIntent = new Intent(context, AlarmService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(nIntent);
                else
                    context.startService(nIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.getBoolean returns false for an absent key. If the application has no
                // meta-data bundle at all, the call throws inside this try and both checks below
                // are skipped.
                boolean autorun_wimisocket = appInfo.metaData.getBoolean("boot_start_openwebsocket_service");
                if (autorun_wimisocket) {
                    Log.d("自啟動", "OpenWebSocketService");
                    // Only the presence of "<prefkey>_wimi_socket_server" is checked; the stored
                    // value itself is not used here.
                    String wimi_socket_url = DataConfig.getInstance().getPref_key() + "_" + "wimi_socket_server";
                    String val = DataConfig.getInstance().getSharedPref().getString(wimi_socket_url, null);
                    if (val != null) {

                        Intent webSocketIntent = new Intent(context.getPackageName() + ".open_websocket");
                        webSocketIntent.setAction(context.getPackageName() + ".open_websocket");
                        // setPackage limits delivery to receivers inside this app, such as
                        // OpenWebSocketReceiver.
                        webSocketIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(webSocketIntent);
                        Log.d("sendBroadcast", context.getPackageName() + ".open_websocket");

                    }
                }
                boolean autostart_scanbeacon = appInfo.metaData.getBoolean("boot_start_scanbeacon_service");
                if (autostart_scanbeacon) {
                    Log.d("自啟動", "BluetoothLeService");
                    // As with the socket, the broadcast is sent only when
                    // "<prefkey>_beacon_receiver_url" has a stored value.
                    String beacon_url = DataConfig.getInstance().getPref_key() + "_" + "beacon_receiver_url";;
                    String val = DataConfig.getInstance().getSharedPref().getString(beacon_url, null);
                    if (val != null) {

                        Intent webSocketIntent = new Intent(context.getPackageName() + ".open_scanbeacon");
                        webSocketIntent.setAction(context.getPackageName() + ".open_scanbeacon");
                        webSocketIntent.setPackage(context.getPackageName());
                        // Delivered to BluetoothLeReceiver, which starts BluetoothLeService.
                        context.sendBroadcast(webSocketIntent);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }


        if (Objects.equals(intent.getAction(), context.getPackageName() + ".alarm_service_start")) {
            try {

                alarmServiceIntent = new Intent(context, AlarmService.class);
                // Uses plain startService on every version, unlike the boot path, which switches
                // to startForegroundService on Android O and later.
                context.startService(alarmServiceIntent);
                Log.d("啟動服務", "AlarmService");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent.getAction().equals(context.getPackageName() + ".alarm_service_stop")) {

            try {
                // Stops the service by class name, without using alarmServiceIntent.
                context.stopService(new Intent(context, AlarmService.class));
                Log.d("停止服務", "AlarmService");
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }


}
