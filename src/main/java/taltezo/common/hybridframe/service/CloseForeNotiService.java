/*
 * Briefly puts itself in the foreground, using a notification with the app logo and name under the
 * id AlarmService.ALARM_SERVICE, then removes that notification and stops itself. Each start
 * request repeats this. onBind returns null, so clients cannot bind to it.
 */
package taltezo.common.hybridframe.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;

import tw.org.taitra.miceiti.R;

public class CloseForeNotiService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CloseForeNotiService", "onStartCommand");
        startForeground(AlarmService.ALARM_SERVICE, new Notification(R.drawable.app_logo, DataConfig.getInstance().getApp_name(), System.currentTimeMillis()));
        //讓通知停下來啊~~
        stopForeground(true);
        //結束掉這個Service
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
