/*
 * Keeps a Socket.IO connection open in the background, to a server read from shared preferences,
 * and turns its messages into saved alarms. Each onStartCommand schedules the service to start
 * again 60 s later, reloads the preference key, room id, token and server, and after short delays
 * replaces any existing SocketIOTools connection. callbackForWebSocket receives that connection's
 * events, tracks connect and join state, joins the room once connected, and sends set_alarm and
 * cancel_alarm commands to the handler. Alarm changes edit DataConfig's alarm list, sort it, save
 * it, and broadcast stop and start actions so a separate alarm service reloads it.
 */
package taltezo.common.hybridframe.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.SocketData;
import taltezo.common.hybridframe.data.SocketMessageData;
import taltezo.common.hybridframe.tools.DeviceUuidFactory;
import taltezo.common.hybridframe.tools.GsonTools;
import taltezo.common.hybridframe.tools.SocketIOTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.URLRequestTools;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OpenWebSocketService extends Service {
    private String TAG = this.getClass().getName();
    private URLRequestTools urlRequestTools = new URLRequestTools();
    private SocketIOTools socketIOTools;
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "default";
    private String uuid;
    private String roomId;
    private boolean isConnectWebSocket = false;
    /**
     * isConnectWebSocket is set on "connect", and isJoinRoom on "is_joined"; "disconnected" and
     * "connect_error" clear both, so after a reconnect the room is joined again.
     */
    private boolean isJoinRoom = false;
    /**
     * Created when the service is instantiated, so every runnable posted below runs on that
     * thread's looper, one at a time and after the callback that posted it returns.
     */
    private Handler handler = new Handler();
    /**
     * Set in onDestroy and checked by the delayed connect runnable, so no socket is opened once
     * the service has been destroyed.
     */
    private boolean isDestroyed = false;

    public OpenWebSocketService() {
        Log.d(TAG , "OpenWebSocketService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, a service started through PendingIntent.getForegroundService
        // must call startForeground soon after starting. The channel is created first so the
        // notification has a channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID).build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG , "onStartCommand()");
        // The service re-arms itself: every start schedules another start 60 000 ms of elapsed
        // real time later, waking the device. The same request code 0 and intent make each
        // PendingIntent match the previous one, so AlarmManager.set replaces the pending alarm
        // instead of adding another.
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long time = 60 * 1000;
        long mTriggerAtTime = SystemClock.elapsedRealtime() + time;
        Intent intentService = new Intent(this, OpenWebSocketService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mTriggerAtTime, PendingIntent.getForegroundService(OpenWebSocketService.this, 0, intentService, 0));
        }else{
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mTriggerAtTime, PendingIntent.getService(OpenWebSocketService.this, 0, intentService, 0));
        }
        {
            //初始化
            //SharedPreferences
            DataConfig.getInstance().setPref_key(this.getPackageName());
            // The package name is the preference key, and the SharedPreferences file of that name
            // is stored in DataConfig, where the alarm-list code below reads it.
            SharedPreferences pr = getApplicationContext().getSharedPreferences(DataConfig.getInstance().getPref_key() , MODE_PRIVATE);
            DataConfig.getInstance().setSharedPref(pr);
            this.getPackageName();

            //project
            ApplicationInfo ai = null;
            String project = null;
            // The project value is only logged; any failure here, including a missing meta-data
            // bundle, is caught and logged, and startup goes on.
            try {
                ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                project = ai.metaData.getString("project");
                if(project!=null)
                    Log.d("project", project);
            } catch (Exception e) {
                Log.e("exception:", e.toString());
            }
            //UUID
            uuid = new DeviceUuidFactory(this).getDeviceUuid().toString();
            Log.i("uuid", uuid);
            // Every key is the package-name prefix plus a fixed suffix. With no saved room id the
            // device UUID is used, so each device joins its own room; a missing token becomes the
            // empty string.
            String roomid_key = DataConfig.getInstance().getPref_key() + "_wimi_alarm_roomid";

            roomId = DataConfig.getInstance().getSharedPref().getString(roomid_key, uuid);
            String pref_key_token = DataConfig.getInstance().getPref_key() + "_wimi_alarm_token";
            String token = DataConfig.getInstance().getSharedPref().getString(pref_key_token, "");
            String pref_key_server = DataConfig.getInstance().getPref_key() + "_wimi_socket_server";
            String server = DataConfig.getInstance().getSharedPref().getString(pref_key_server, null);
            // Without a saved server nothing connects: a close_websocket broadcast is queued and
            // the method returns early. The alarm armed above still starts the service again a
            // minute later.
            if(server==null){
                Log.d(TAG , "server is null!!!!!!!");
                stopWebsocketService();
                return super.onStartCommand(intent, 0, startId);
            }
            Log.d(TAG , "server:" + server);

            //WebSocket
            if (roomId.length() > 0 && server.length()>0){
                // The connection is set up 50 ms later. Id "room" is the only id that
                // disconnectWebSocket and emitMessageWebSocket act on; the token goes in the
                // parameter map, and the "message" event is mapped to the name "callbackEvent" for
                // SocketIOTools.
                handler.postDelayed(() -> {
                    Log.d(TAG, "service 為您連結聊天室:" + roomId);
                    SocketData socketData = new SocketData();
                    socketData.setId("room");
                    socketData.setUrl(server);
                    HashMap<String, String> mapParm = new HashMap<>();
                    mapParm.put("token" , token);
                    socketData.setMapParm(mapParm);
                    HashMap<String, String> mapEventMethod = new HashMap<>();
                    mapEventMethod.put("message", "callbackEvent");
                    socketData.setMapEventMethod(mapEventMethod);
                    connectWebSocket(socketData);
                }, 50);
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any id other than "room" is ignored.
     */
    private void disconnectWebSocket(String id){
        if(id.equals("room")){
            if(socketIOTools!=null)
                socketIOTools.disConnect();
        }
    }

    /**
     * The current connection is dropped at once and the new one is created 1000 ms later. When two
     * starts come close together, each pending runnable disposes of whatever instance exists
     * before creating its own, so the last one to run leaves a single live connection.
     */
    private void connectWebSocket(SocketData socketData){
        if(socketIOTools!=null)
            socketIOTools.disConnect();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a start made meanwhile opened one already, or the service has gone
                if (isDestroyed) return;
                if (socketIOTools != null)
                    socketIOTools.disConnect();
                socketIOTools = new SocketIOTools(OpenWebSocketService.this , socketData.getId(),
                        socketData.getUrl(),
                        socketData.getMapEventMethod(),
                        socketData.getMapParm());
                socketIOTools.connectWebSocket();
            }
        }, 1000);
    }

    /**
     * Passes roomId to SocketIOTools.emitMessage as a separate target argument, unlike the public
     * overload below.
     */
    private void emitMessageWebSocket(String id , String event_name, String message, String roomId){
        if(id.equals("room")){
            socketIOTools.emitMessage(event_name, message, roomId);
        }
    }

    /**
     * Acts only on id "room" and expects socketIOTools to have been created by connectWebSocket
     * already.
     */
    public void emitMessageWebSocket(String id , String event_name , String message){
        if(id.equals("room")){
            socketIOTools.emitMessage(event_name, message);
        }
    }

    /**
     * Joining emits event "join" with the room id as its message. The server's "is_joined" reply,
     * not this call, sets isJoinRoom.
     */
    private void joinRoomWebSocket(String id , String roomId){
        emitMessageWebSocket(id , "join", roomId);
    }

    private void leaveRoomWebSocket(String id , String roomId){
        emitMessageWebSocket(id , "leave", roomId);
    }

    /**
     * Receives every event key from the socket. A "message" containing the room entry or exit
     * notice text is dropped; any other is URL-decoded as UTF-8 and parsed as JSON into
     * SocketMessageData. A message that fails to decode or parse is only printed.
     */
    public void callbackForWebSocket(String id, String key, String message) {
        Log.d(TAG , "callbackForWebSocket:" + id + " - " + key + " - " + message);
        if(key.equals("message")){
            if(message.contains("進入房間") || message.contains("離開房間"))
                return;
            try {
                SocketMessageData data = GsonTools.fromJson(URLDecoder.decode(message, "UTF-8") ,
                        SocketMessageData.class);
                if(data!=null){
                    // Posted to the handler so the alarm list is edited on the handler's thread. A
                    // ring delay of 5 gives an alarm 5 minutes ahead; 0 or a negative delay gives
                    // 3 minutes.
                    if(data.getCommand().equals("set_alarm")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setAlarmForType((data.getRing_delay_mintunes()>0)?data.getRing_delay_mintunes():3 , AlarmData.ALARM_WIMI , data);
                            }
                        });
                    }
                }
                if(data!=null){
                    // A cancel_alarm without an order id changes nothing.
                    if(data.getCommand().equals("cancel_alarm")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(data.getOrder_id()!=null)
                                    cancelAlarmForOrderId(data.getOrder_id());
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(key.equals("disconnected") || key.equals("connect_error")){
            isConnectWebSocket = false;
            isJoinRoom = false;
        }
        if(key.equals("connect"))
        {
            isConnectWebSocket = true;
            // A join is sent only while isJoinRoom is false, so a repeated "connect" after a
            // confirmed join sends nothing unless a failure key has cleared the flag.
            if(id.equals("room") && !isJoinRoom){
                joinRoomWebSocket("room" , roomId);
            }
        }
        if(key.equals("is_joined")){
            if(id.equals("room"))
                isJoinRoom = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG , "onDestroy()");
        // Setting this before disconnecting stops a connect runnable still queued in the handler
        // from creating a new socket afterwards.
        isDestroyed = true;
        if(socketIOTools!=null)
            socketIOTools.disConnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the request to the handler and uses a new URLRequestTools for each call rather than
     * the field.
     */
    private void callURLRequest(String url_id , String project_uuid ,  String reqdata){
        handler.post(new Runnable() {
            @Override
            public void run() {
                URLRequestTools urlRequestTools = new URLRequestTools();
                urlRequestTools.callURLRequest(OpenWebSocketService.this , StringTools.replaceNullToEmpty(url_id) , project_uuid, reqdata);
            }
        });
    }

    /**
     * When the saved JSON list is non-empty, it first replaces DataConfig's in-memory list, parsed
     * with the Timestamp adapter and date format used elsewhere for this list. setAlarmService
     * runs at the end even when no alarm matched.
     */
    public void cancelAlarmForOrderId(String orderId) {
        // 載入已儲存的alarm list
        if(!DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), "").equals("")){
            Type listType = new TypeToken<List<AlarmData>>() {
            }.getType();
            List<AlarmData> listAlarm = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create().fromJson(DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), ""), listType);
            DataConfig.getInstance().setListAlarm(listAlarm);
        }
        // Only ALARM_WIMI alarms are matched, and at most one is removed: the first, in sorted
        // list order, whose order id equals orderId.
        for (AlarmData alarmData : DataConfig.getInstance().getListAlarm()) {
            if(alarmData.getType()!=AlarmData.ALARM_WIMI)
                continue;
            if(orderId.equals(alarmData.getOrder_id())) {
                DataConfig.getInstance().getListAlarm().remove(alarmData);
                sortAlarmList(DataConfig.getInstance().getListAlarm());
                DataConfig.getInstance().saveAlarmListToSharePreference();
                // Leaving the loop right after the removal keeps the for-each iterator from
                // advancing over the list it just changed.
                break;
            }
        }
        setAlarmService();
    }

    /**
     * The ring time is now plus delay_minutes, stored as meridiem, 12-hour hour, minute and
     * second, with no date. Example: at 23:58 with a delay of 3 the calendar rolls to 00:01 the
     * next day, giving "AM", hour 0 and minute 1.
     */
    public void setAlarmForType(int delay_minutes , int type , SocketMessageData alarmData) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE , delay_minutes); //取出当前时间的delay_minutes分钟后
        Log.d(TAG , "配置鬧鐘於" + delay_minutes + "分後: " + calendar.getTimeInMillis());
        AlarmData data = new AlarmData();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmsssss");
        Timestamp current = new Timestamp(System.currentTimeMillis());
        data.setId(sdfDate.format(current));
        data.setAlarm_title((alarmData.getAlarm_title()!=null)?alarmData.getAlarm_title():"提醒");
        data.setChannel_name(null);
        data.setChannel_content((alarmData.getAlarm_message()!=null)?alarmData.getAlarm_message():"有訂單");
        data.setRepeat(false);
        data.setStatus(true);
        data.setType(type);
        // Only ALARM_WIMI alarms get a 60 000 ms wait timeout; other types keep AlarmData's
        // default.
        if(type==AlarmData.ALARM_WIMI)
            data.setWait_timeout(60000);
        data.setCallback((alarmData.getCallback()!=null)?alarmData.getCallback():"");
        data.setWeb_id(alarmData.getWeb_id());
        data.setWeb_content(alarmData.getWeb_content());
        data.setOrder_id(alarmData.getOrder_id());
        // HOUR_OF_DAY values 12 to 23 are PM. Calendar.HOUR runs from 0 to 11, so 12:30 is stored
        // as PM hour 0 and 00:30 as AM hour 0.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 11) {
            data.setMeridiem("PM");
        } else {
            data.setMeridiem("AM");
        }
        data.setHour(calendar.get(Calendar.HOUR));
        data.setMinute(calendar.get(Calendar.MINUTE));
        data.setSecond(calendar.get(Calendar.SECOND));
        data.setStop_ring_after_ok(true);
        data.setClear_for_action(true);

        // 載入已儲存的alarm list
        if(!DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), "").equals("")){
            Type listType = new TypeToken<List<AlarmData>>() {
            }.getType();
            List<AlarmData> listAlarm = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create().fromJson(DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_alarmlist(), ""), listType);
            DataConfig.getInstance().setListAlarm(listAlarm);
        }
        DataConfig.getInstance().getListAlarm().add(data);
        sortAlarmList(DataConfig.getInstance().getListAlarm());
        DataConfig.getInstance().saveAlarmListToSharePreference();
        setAlarmService();
    }

    /**
     * Sorts in place by meridiem string ("AM" before "PM"), then hour, then minute, then title;
     * seconds are not compared. Example: PM hour 0 (12:10) comes after AM 11:50 and before PM
     * 1:05. Collections.sort is stable, so alarms equal on all four keys keep their current order.
     */
    public void sortAlarmList(List<AlarmData> alarmDataList) {
        //排序
        Collections.sort(alarmDataList, new Comparator<AlarmData>() {
            @Override
            public int compare(AlarmData ad1, AlarmData ad2) {
                if (ad1.getMeridiem().equals(ad2.getMeridiem()) == false) {
                    // 先按AM/PM排序
                    return ad1.getMeridiem().compareTo(ad2.getMeridiem());
                } else if (ad1.getHour() != ad2.getHour()) {
                    // 再按小时排序
                    return ad1.getHour() - ad2.getHour();
                } else if (ad1.getMinute() != ad2.getMinute()) {
                    // 再按分钟排序
                    return ad1.getMinute() - ad2.getMinute();
                } else if (ad1.getAlarm_title().equals(ad2.getAlarm_title()) == false) {
                    // 最后按标题排序
                    return ad1.getAlarm_title().compareTo(ad2.getAlarm_title());
                }
                return 0;
            }
        });
    }

    /**
     * Stop goes out at once and start 2 s later, so the alarm service reloads the saved list from
     * scratch. Both actions carry the package prefix that BootReceiver listens for.
     */
    public void setAlarmService(){
        // The stop broadcast is posted at once; setPackage limits delivery to this app's own
        // receivers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getPackageName() + ".alarm_service_stop");
                intent.setAction(getPackageName() + ".alarm_service_stop");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getPackageName() + ".alarm_service_start");
                intent.setAction(getPackageName() + ".alarm_service_start");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                Log.d("sendBroadcast" , getPackageName() + ".alarm_service_start");
            }
        } , 2000);
    }

    /**
     * Sends the close_websocket broadcast, limited to this package, through the handler. Called
     * from onStartCommand, it goes out only after that method has returned.
     */
    public void stopWebsocketService(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("sendBroadcast" , getPackageName() + ".close_websocket");
                Intent intent = new Intent(getPackageName() + ".close_websocket");
                intent.setAction(getPackageName() + ".close_websocket");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } , 1);
    }
}
