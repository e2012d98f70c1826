/*
 * Scans for iBeacon advertisements over BLE in repeated windows and uploads each window's
 * sightings as one JSON POST to a server URL read from shared preferences. onStartCommand does the
 * setup once, using the handler field as the started marker. It sets a restart alarm one minute
 * ahead, loads the URL, scan timing, dedupe flag and UUID filter, and starts a Handler loop that
 * calls startScanBeacon every SCAN_INTERVAL. Each startScanBeacon resets the upload list, starts
 * scanning and schedules stopScanBeacon after SCAN_PERIOD, which stops the scan and posts the
 * list. Both scan callbacks pass raw records to processCallbackData, which parses, filters, rates
 * distance and appends. onDestroy sets isStopService so the loop ends at its next tick.
 */
package taltezo.common.hybridframe.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import taltezo.common.hybridframe.data.BeaconCallbackData;
import taltezo.common.hybridframe.data.BeaconCallbackList;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.GsonTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.URLRequestTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BluetoothLeService extends Service {
    private static String TAG = BluetoothLeService.class.getName();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    private static final String CHANNEL_NAME = "default";
    private static final String CHANNEL_ID = "default";
    /**
     * The defaults here, 10 s between scan starts and 5 s of scanning, are overwritten from
     * preferences in onStartCommand, where the same values are the fallbacks.
     */
    private long SCAN_INTERVAL = 10000;
    private long SCAN_PERIOD = 5000;
    /**
     * Set only in onDestroy and read by the scan loop, which stops rescheduling once it is true.
     */
    private boolean isStopService;
    /**
     * When true, a new sighting of a UUID replaces the earlier one in the current list, so each
     * upload holds the latest sighting per UUID.
     */
    private boolean GET_LAST_ONE_THE_SAME_UUID = false;

    /**
     * Replaced on every startScanBeacon, filled by the scan callbacks and serialised by
     * stopScanBeacon.
     */
    private BeaconCallbackList uploadBeaconCallbackList;

    /**
     * Built from the stored UUID set. When it is null or empty, processCallbackData accepts every
     * beacon.
     */
    private List<String> filterUUIDList;
    /**
     * Null until the first onStartCommand; being non-null makes later start requests skip setup.
     */
    private Handler handler = null;
    private String server_url;
    private URLRequestTools urlRequestTools;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i(TAG, "callbackType " + callbackType);

            if (result.getDevice().getUuids() != null) {
                for (ParcelUuid tmp : result.getDevice().getUuids()) {
                    Log.i(TAG, "uuid:" + tmp);
                }
            }
            // requireNonNull throws if a result carries no scan record.
            byte[] scanRecord = Objects.requireNonNull(result.getScanRecord()).getBytes();
            Log.d(TAG, "getDevice:" + result.getDevice().getName() + " address:" + result.getDevice().getAddress() + " rssi:" + result.getRssi());
            processCallbackData(result.getDevice().getName(), scanRecord, result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.i(TAG, "ScanResult - Results" + result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the stop already scheduled still runs and uploads
            // whatever the list holds.
            Log.e(TAG, "Scan Failed Error Code: " + errorCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //當 Service 第一次被建立的時候會被呼叫，只會呼叫一次。
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        //Android 8.0 開始要設定NotificationChannel
        // This is to start the service as a foreground service that requires an ongoing notification.
        // 設定通知訊息的等級
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later the service goes foreground under id 1 with a blank
            // notification on a high-importance channel. This matters because the restart alarm
            // uses getForegroundService there, which expects startForeground. Below 8.0 it runs as
            // an ordinary started service.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            Notification notification1 = notification.build();
            startForeground(1, notification1);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Only the flag is set. Runnables already queued, such as a pending stop and upload, still
        // run, and the loop ends at its next tick.
        isStopService = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // 已經啟動過就不再重複設定
        if (handler!=null) {
            // Later start requests in the same instance, including the one-minute restart alarm,
            // return here. Preference changes are not reloaded until a new instance runs setup.
            return super.onStartCommand(intent, Service.START_STICKY, startId);
        }
        handler = new Handler();

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Sixty seconds ahead on the elapsed-time clock. If the service has been destroyed by
        // then, the alarm starts a new instance, whose setup runs again.
        long startTime = SystemClock.elapsedRealtime() + 60 * 1000;
        Log.d(TAG, "onStartCommand() startTime:" + startTime);
        Intent i = new Intent(this, BluetoothLeService.class);
        // Below Android 8.0 a plain service PendingIntent is used; from 8.0 a foreground-service
        // one is used, since background service starts are restricted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, PendingIntent.getService(this, 0, i, 0));
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, PendingIntent.getForegroundService(this, 0, i, 0));
        }
        urlRequestTools = new URLRequestTools();

        //加入server資訊
        DataConfig.getInstance().setPref_key(getPackageName());
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(DataConfig.getInstance().getPref_key(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPref(sharedPreferences);
        DataConfig.getInstance().setPref_key(getPackageName());
        // Example: for package "a.b" the URL key is "a.b_beacon_receiver_url".
        String pref_server_url = DataConfig.getInstance().getPref_key() + "_beacon_receiver_url";
        server_url = DataConfig.getInstance().getSharedPref().getString(pref_server_url, null);

        // Without a URL nothing is scanned; the service asks for its own close by broadcast and
        // returns before reading any scan settings.
        if (server_url == null) {
            Log.d(TAG, "server is null!!!!!!!");
            stopScanBeaconService();

            return (super.onStartCommand(intent, Service.START_STICKY_COMPATIBILITY, startId));
            }

        Log.d(TAG, "server:" + server_url);

        //開始進行BEACON的設定

        //user可以設定數值,如果無就用預設
        String pref_scan_sec = DataConfig.getInstance().getPref_key() + "_beacon_scan_sec";
        // Stored values are in seconds. Example: a stored 3 makes SCAN_PERIOD 3000 ms; a missing
        // key gives 5000 ms.
        SCAN_PERIOD = DataConfig.getInstance().getSharedPref().getInt(pref_scan_sec, 5) * 1000;

        String pref_intervel_sec = DataConfig.getInstance().getPref_key() + "_beacon_intervel_sec";
        SCAN_INTERVAL = DataConfig.getInstance().getSharedPref().getInt(pref_intervel_sec, 10) * 1000;

        String pref_geton = DataConfig.getInstance().getPref_key() + "_beacon_get_last_one";
        GET_LAST_ONE_THE_SAME_UUID = DataConfig.getInstance().getSharedPref().getBoolean(pref_geton, false);


        String pref_uuids = DataConfig.getInstance().getPref_key() + "_beacon_uuids";
        // With no stored UUID set the scan loop is never started, so this instance does no
        // scanning.
        Set<String> uuidSet = DataConfig.getInstance().getSharedPref().getStringSet(pref_uuids, null);

        //產生過濾用的UUID清單
        if (uuidSet != null) {
            filterUUIDList = new ArrayList<>();

            for (String tmp_uuid : uuidSet)
                filterUUIDList.add(tmp_uuid);

            // The first scan starts at once (delay 0). Each run then re-posts itself SCAN_INTERVAL
            // later, measured from when that scan started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStopService == true)
                        return;

                    //開始掃描
                    startScanBeacon();

                    handler.postDelayed(this, SCAN_INTERVAL);
                }
            },0);
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void initBluetoothAdapter() {
        // 開啟藍芽功能
        Log.d(TAG, "開啟藍芽設定");
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter may give null on devices without Bluetooth. The scanner is fetched only when
        // the BLE feature is present, and enable() asks for the radio to be turned on.
        bluetoothAdapter = bluetoothManager.getAdapter();

        //Use this check to determine whether BLE is supported on the device.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothAdapter != null)
            bluetoothAdapter.enable();

    }

    private void startScanBeacon() {
        Log.d(TAG, "startScanBeacon");
        // A fresh list per cycle makes each upload hold only the sightings from its own scan
        // window.
        uploadBeaconCallbackList=new BeaconCallbackList();
        if (bluetoothAdapter == null)
            initBluetoothAdapter();

        if (bluetoothLeScanner == null && bluetoothAdapter != null)
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanBeacon();
            }
        }, SCAN_PERIOD);

        //Version < 5.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Android 5.0 the older adapter-level scan API is used, with leScanCallback as
            // the receiver.
            if (bluetoothAdapter != null)
                bluetoothAdapter.startLeScan(leScanCallback);
        }
        // SDK_INT>=5.0
        else {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // The filter list is empty, so every advertisement is reported; UUID filtering happens
            // in processCallbackData instead.
            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
            // Starts scanning

            if (bluetoothLeScanner != null) {
                Log.d(TAG, "開始掃瞄!!!");
                bluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }
        }
    }

    public void stopScanBeacon() {
        Log.d(TAG, "stopScanBeacon");
        // Posting to the handler keeps the stop and upload on the same thread as the loop that
        // starts scans.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "runnable stop SDK_INT >= 21");
                if (bluetoothLeScanner != null)
                    bluetoothLeScanner.stopScan(mScanCallback);

                // The whole window's list is sent as one JSON POST to server_url.
                String json = GsonTools.toJson(uploadBeaconCallbackList,BeaconCallbackList.class);
                if (json.length() > 0) {
                    Log.d(TAG, "轉換：" + json);
                    urlRequestTools.callURLRequest(server_url, "POST", "application/json; charset=utf-8", "", json, null, null);
                }
            }
        });
    }

    /**
     * Receives results from the pre-5.0 scan and forwards them on the same path as mScanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            processCallbackData(device.getName(), scanRecord, rssi);
        }
    };

    private void processCallbackData(String device_name, byte[] byScanData, int rssi) {
        // A null result means the record holds no iBeacon frame, and the sighting is dropped.
        BeaconCallbackData beaconCallbackData = findBeaconPatternReturnBeaconCallbackData(byScanData);

        if (beaconCallbackData != null) {
            //先同意
            boolean is_same_uuid = true;

            //核對指定的UUID是不是我們要的~
            if (filterUUIDList != null && filterUUIDList.size() != 0) {
                is_same_uuid = false;
                for (String tmp_uuid : filterUUIDList) {
                    // The string compare is exact, so stored UUIDs must match, character for
                    // character, the hyphenated text built in
                    // findBeaconPatternReturnBeaconCallbackData.
                    if (tmp_uuid.equals(beaconCallbackData.getUuid()))
                        is_same_uuid = true;
                }
            }

            if (is_same_uuid == true) {
                beaconCallbackData.setCode("didRangeBeacons");
                beaconCallbackData.setIdentifier(device_name);
                beaconCallbackData.setDescription("");
                beaconCallbackData.setDeviceid(DataConfig.getInstance().getDevice_id());
                Log.d(TAG, "getDevice_id:" + StringTools.replaceNullToEmpty(beaconCallbackData.getDeviceid()));
                Log.d(TAG, "calculateDistance(rssi) = " + calculateDistance(rssi));
                beaconCallbackData.setRssi(rssi);

                //判斷距離
                //0 unknown
                //1 far
                //2 near
                //3 immediate
                int proximity = 0;
                // Examples: rssi -50 gives a ratio of 0.847 and a distance of about 0.19, so 3.
                // rssi -59 gives about 1.01, so 2. rssi -70 gives about 3.46, so 1. rssi 0 gives
                // -1, so 0.
                double distance = calculateDistance(rssi);

                if (distance > 2)
                    proximity = 1;
                else if (distance > 1 && distance <= 2)
                    proximity = 2;
                else if (distance > 0 && distance <= 1)
                    proximity = 3;

                beaconCallbackData.setProximity(proximity);

                //條件:先判斷發現過,就直接會覆蓋掉舊的資料

                if (GET_LAST_ONE_THE_SAME_UUID == true) {

                    // Matching is by UUID alone, not major or minor. The break right after remove
                    // is needed, because going on iterating after removing from the list would
                    // throw ConcurrentModificationException.
                    for (BeaconCallbackData tmp : uploadBeaconCallbackList.getData()) {
                        if (tmp.getUuid().equals(beaconCallbackData.getUuid())) {
                            uploadBeaconCallbackList.getData().remove(tmp);
                            break;
                        }
                    }
                }

                uploadBeaconCallbackList.getData().add(beaconCallbackData);
            }
        }
    }

    private double calculateDistance(int rssi) {
        // Assumes a fixed transmit power of -59 dBm at one metre. Weaker signals (ratio of 1 or
        // more) use the fitted power curve and stronger ones use ratio^10; an rssi of 0 gives -1
        // for unknown.
        double distance = -1;

        if (rssi != 0) {
            int txpower = -59;
            double ratio = rssi*1.0/txpower;

            if (ratio<1.0) {
                distance =  Math.pow(ratio,10);
            }
            else {
                double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
                distance = accuracy;
            }
        }
        return distance;
    }

    private BeaconCallbackData findBeaconPatternReturnBeaconCallbackData
            (final byte[] scanRecord) {
        boolean is_found = false;
        BeaconCallbackData beaconCallbackData = null;

        if (scanRecord == null)
            return null;

        //核對資料是不是在某個區段內
        int startByte = 2;
        // Tries the iBeacon prefix at offsets 2 through 5. The length check makes sure the last
        // minor byte, at startByte + 23, exists before any read.
        while (startByte <= 5 && startByte + 23 < scanRecord.length) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                is_found = true;
                if (scanRecord.length > 29) {
                    // This fixed-position byte is only logged; distance uses the constant in
                    // calculateDistance.
                    byte txPower = scanRecord[29];
                    Log.d(TAG, "TX Power:" + txPower);
                }
                break;
            } //end of if
            startByte++;
        } //end of while

        if (is_found == true) {
            // The 16-byte UUID follows the two prefix bytes, so it spans startByte + 4 to
            // startByte + 19.
            final int startIndex = startByte + 4;

            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startIndex, uuidBytes, 0, uuidBytes.length);

            String hexString = StringTools.byte2hex(uuidBytes);
            Log.d(TAG, "hexString:" + hexString);
            // Splits the 32 hex characters into 8-4-4-4-12 groups; this relies on byte2hex giving
            // two characters per byte.
            final String uuid = hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-" + hexString.substring(12, 16) + "-" + hexString.substring(16, 20) + "-" + hexString.substring(20, 32);

            //把byte轉成int
            //major minor 各佔兩byte
            final int major = (scanRecord[startByte + 20] & 0xFF) * 0x100 + (scanRecord[startByte + 21] & 0xFF);
            final int minor = (scanRecord[startByte + 22] & 0xFF) * 0x100 + (scanRecord[startByte + 23] & 0xFF);
            Log.i(TAG, "UUID: " + uuid + "\\nmajor: " + major + "\\nminor" + minor);

            beaconCallbackData = new BeaconCallbackData();
            beaconCallbackData.setUuid(uuid);
            beaconCallbackData.setMajor(major);
            beaconCallbackData.setMinor(minor);
        }

        return beaconCallbackData;
    }

    public void stopScanBeaconService() {
        // After a 1 ms delay, sends "<package>.close_scanbeacon" to receivers in this package
        // only; the service does not stop itself here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("sendBroadcast", getPackageName() + ".close_scanbeacon");
                Intent i = new Intent(getPackageName()  + ".close_scanbeacon");
                i.setAction(getPackageName()  + ".close_scanbeacon");
                i.setPackage(getPackageName());
                sendBroadcast(i);
            }
        }, 1);
    }
}
