/*
 * Keeps a private helper that stores a token as the push id, and only when the configured push
 * service reads "firebase". Binding is refused.
 */
package taltezo.common.hybridframe.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.StringTools;

public class MyFirebaseInstanceIDService extends Service {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Saves the FCM token as the push id in the setup preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // 要是 PushService使用到此service，才保存裡面的值
        if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getPushService()).equals("firebase")) {

            Log.d(TAG, "sendRegistrationToServer token: " + token);
            // The token is set in memory first, then read back through the getter and written to
            // the SETUP preferences under "pushid".
            DataConfig.getInstance().setPushid(token);
            DataConfig.getInstance().getSharedPrefForSETUP().edit().putString("pushid", DataConfig.getInstance().getPushid()).apply();
        }
    }
}
