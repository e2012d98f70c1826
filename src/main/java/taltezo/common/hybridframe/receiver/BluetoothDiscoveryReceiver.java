/*
 * Logs Bluetooth discovery and bonding broadcasts: discovery start and finish, the name and
 * address of each found device, and bond state changes. Nothing is stored or forwarded.
 */
package taltezo.common.hybridframe.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import taltezo.common.hybridframe.tools.BluetoothDeviceInfo;

public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    private String TAG = this.getClass().getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action:" + action);

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            Log.d(TAG, "search start");
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            Log.d(TAG, "Action Found");
            // The found device comes from the standard EXTRA_DEVICE parcelable extra.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothDeviceInfo bDevice = new BluetoothDeviceInfo(device.getName(), device.getAddress());
            Log.d(TAG, "Action Found : " + device.getName() + " , " + device.getAddress());

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(TAG, "search finish");

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A bond change carries the device whose state changed, and its current state is read
            // from the device itself.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = device.getBondState();
            // The literals match BluetoothDevice.BOND_NONE (10), BOND_BONDING (11) and BOND_BONDED
            // (12); any other value is ignored.
            switch (bondState) {
                case 10:
                    Log.d(TAG, "取消配對");
                    break;
                case 11:
                    Log.d(TAG, "正在配對......");
                    break;
                case 12:
                    Log.d(TAG, "完成配對");
                    break;
                default:
                    break;
            }
        }

    }
}
