/*
 * Intent action strings that MusicPlayer sends to ForegroundService, plus the notification ID that
 * the pre-O notification and closeNotification share.
 */
package taltezo.common.hybridframe.streamradio;

public class Constants {
    public interface ACTION {
         String STARTFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.startforeground";
         String STOPFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.stopforeground";
         String STOPFOREGROUND_PLAYER = "com.nkdroid.alertdialog.action.stopforegroundplayer";
    }
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 273;
    }
}
