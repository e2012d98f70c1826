/*
 * Startup screen that loads manifest metadata, the package version and saved preferences into the
 * DataConfig singleton, then decides where the app goes next. After an optional unlock through
 * LockInputActivity, it either copies bundled assets on a first load or fetches the remote
 * settings JSON on a worker thread, offering an APK update when the online release version for the
 * same app code is higher. Otherwise initData compares the online define menus with the local ones
 * and queues zip packages in listZipUrl. The mHandler message chain downloads those packages one
 * at a time, unzips them into the files directory and saves the online settings. The successful
 * paths end in initMenu, which posts forwardRunnable to open or wake MainActivity.
 */
package taltezo.common.hybridframe.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.data.Settings;
import taltezo.common.hybridframe.tools.AESTools;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.BitTools;
import taltezo.common.hybridframe.tools.DeviceUuidFactory;
import taltezo.common.hybridframe.tools.FileTools;
import taltezo.common.hybridframe.tools.NetworkTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.ToastTools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.org.taitra.miceiti.R;
import tw.pelnovia.taltezo.hybridframe.BuildConfig;

/**
 * Network and file work runs on plain threads and reports back through mHandler or handler, so the
 * download index and all view updates change in those callbacks; download threads only read
 * downloadZipIndex and listZipUrl to label their progress.
 */
public class LauncherActivity extends BasicActivity {
    /**
     * Values for Message.what on mHandler. APK and zip codes share one switch, so each must stay
     * distinct; the APK codes use 1 to 3 and -1, the zip codes -11 and 11 to 16.
     */
    public static final int APKURL_ERROR = -1;
    private static final String TAG = LauncherActivity.class.getName();
    public static final int ZIPURL_ERROR = -11;
    public static final int DOWN_ZIP_PROCESS_INDEX = 11;
    public static final int DOWN_ZIP_UPDATE = 12;
    public static final int DOWN_ZIP_OVER = 13;
    public static final int UNZIP_UPDATE = 14;
    public static final int UNZIP_FINISH = 15;
    public static final int UNZIP_ERROR = 16;
    public static final int DOWN_APK_UPDATE = 1;
    public static final int DOWN_APK_OVER = 2;
    public static final int DOWN_ERROE = 3;
    public static final int INSTALL_PACKAGES_REQUESTCODE = 99;
    /**
     * Request code for the system screen that grants unknown-source installs; onActivityResult
     * routes this code back into checkIsAndroidO so the grant is checked again.
     */
    public static final int GET_UNKNOWN_APP_SOURCES = 100;
    /**
     * Percentage of the current download, computed as bytes read over content length times 100;
     * shared by the APK and zip download loops and sent as arg1 with arg2 fixed at 100.
     */
    private int progress;
    private Thread downLoadThread;
    private ProgressBar uProgress;
    /**
     * Release APK link taken from online settings after the same host rewrite and ?dl=0 removal
     * that is applied to the settings URL; read by mdownApkRunnable.
     */
    private String apkUrl = "";
    /**
     * Absolute path of the app's external Downloads folder, set in onCreate; the APK and every
     * package zip are written here, zips as <id>.zip.
     */
    private String savePath = "";
    /**
     * Full APK target path, savePath plus the app code and .apk; both the download loop and
     * installApk read it, so they always agree on the file.
     */
    private String apkFileName = "";
    private TextView tv_update_message;
    private Button btn_update;
    private Button btn_cancel;
    private LinearLayout ll_update_progress;
    private AlertDialog downloadDialog;
    /**
     * Set once the installer has been launched; onResume then restarts the startup path when the
     * user comes back, and the settings callback clears it on the next fetch.
     */
    private boolean isDownloadAPKAction = false;
    /**
     * Both download loops keep reading only while this is false; it is reset to false each time
     * online settings arrive.
     */
    private boolean interceptFlag = false;
    /**
     * Position in listZipUrl of the package being downloaded; advanced by mHandler on
     * DOWN_ZIP_OVER and ZIPURL_ERROR and read by the zip thread to show the package count.
     */
    private int downloadZipIndex = 0;
    /**
     * Extraction root, the app's internal files directory with a trailing slash; unzipFiles writes
     * every entry below it and isInsideFolder checks against it.
     */
    private String zipPath = "";
    /**
     * Packages queued by initData for download and then extraction, in the order added: icon,
     * menu, then qualifying define menu items.
     */
    private List<DefineMenuItem> listZipUrl;
    /**
     * Milliseconds initMenu waits before forwardRunnable; 50 until onCreate replaces it with the
     * launcher_delay metadata, which becomes 0 when the key is absent because Bundle.getInt
     * defaults to 0.
     */
    private int launcher_delay = 50;
    /**
     * Manifest metadata values, copied into the SETUP preferences in onCreate only when no value
     * is stored there yet.
     */
    private String matomo_api = null;
    private int matomo_siteid = 0;

    /**
     * First-load path, chosen while the SETUP preference first_loading is still true: copies
     * bundled assets through FileTools. It does not post runCheckVersion itself;
     * continueRunCheckVersion is the public method that does.
     */
    private Runnable runInitSource = new Runnable() {
        @Override
        public void run() {
            Log.d("runInitSource", "FileTools.copyAssets");
            FileTools.copyAssets(LauncherActivity.this);
        }
    };

    /**
     * Re-posts itself every 50 ms until the write-storage permission flag is set and Build.MODEL
     * equals the one model name checked, then copies the model-specific assets once.
     */
    private final Runnable runCheckAfoBot = new Runnable() {
        @Override
        public void run() {
            if(isPermission_WRITE_EXTERNAL_STORAGE && Build.MODEL.equals("AfoBot")){
                Log.d("runCheckAfoBot", "FileTools.copyAssetsForAfoBot");
                FileTools.copyAssetsForAfoBot(LauncherActivity.this);
            }else
                handler.postDelayed(this, 50);
        }
    };

    /**
     * Version check step: hides the update bar, then fetches remote settings when a connection is
     * reported, or goes straight to initData; if DataConfig holds no online settings, initData
     * queues nothing and calls initMenu.
     */
    private final Runnable runCheckVersion = new Runnable() {
        @Override
        public void run() {
            Log.d("runCheckVersion", "isPermission_WRITE_EXTERNAL_STORAGE=" + isPermission_WRITE_EXTERNAL_STORAGE);
            ll_update_progress.setVisibility(View.GONE);
            uProgress.setVisibility(View.GONE);
            if (NetworkTools.checkInternetConnection(LauncherActivity.this)) {
                downloadSettingText(DataConfig.getInstance().getSettingsURL());
            } else {
                initData();
            }
        }
    };

    /**
     * Logs every extra of the launching intent, one key and value per line; nothing is stored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        Log.d(TAG, "id:" + StringTools.replaceNullToEmpty(getIntent().getStringExtra("id")));

        Intent intent = getIntent();
        StringBuilder stringBuilder = new StringBuilder();
        if (intent.getExtras() != null) {
            for (String key: intent.getExtras().keySet()) {
                stringBuilder.append ("键：" + key + "-值：" + intent.getExtras().get(key) + "\n");
            }
            Log.d("推播", stringBuilder.toString());
        }
    }

    @Override
    protected void onPause() {
        Log.d("onPause", "oPause");
        super.onPause();
    }

    /**
     * When returning from the installer, repeats the branch onCreate takes on first_loading, so
     * the version check or the asset copy runs again. runCheckAfoBot is posted on every resume.
     */
    @Override
    protected void onResume() {
        Log.d("onResume", "onResume");
        super.onResume();
        if (isDownloadAPKAction) {
            if (!DataConfig.getInstance().getSharedPrefForSETUP().getBoolean("first_loading", true)) {
                handler.postDelayed(runCheckVersion, 50);
            } else {
                handler.postDelayed(runInitSource, 50);
            }
        }
        handler.postDelayed(runCheckAfoBot, 50);
        setScreenOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts runCheckVersion on handler after 50 ms, the same step onCreate posts when
     * first_loading is false.
     */
    public void continueRunCheckVersion() {
        Log.d("continueRunCheckVersion","continueRunCheckVersion");
        handler.postDelayed(runCheckVersion, 50);
    }

    /**
     * Builds startup state in a fixed order: manifest metadata and package info into DataConfig,
     * then the three preference files, then values read from them, then the views. The preference
     * files must be opened after setPref_key because the main one is named by it, and the lock
     * check comes last so no settings fetch is posted before the user unlocks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        Log.d(TAG, "onCreate");
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "LauncherActivity");
        savePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        Log.d(TAG, "getExternalCacheDir():" + getExternalCacheDir().getAbsolutePath());
        Log.d("savePath", savePath);
        Log.d("language_country", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        String setupURL = "";
        // Any exception in this block, such as missing metadata or a non-numeric name suffix,
        // skips the remaining assignments; setupURL then stays empty and the later DataConfig
        // values are not set here.
        try {
            int nCurrentAPIVersion = Build.VERSION.SDK_INT;
            boolean isCPUx86 = BitTools.checkIfCPUx86();
            String architecture = BitTools.getArchType(this);
            Log.d(TAG, "isX86:" + isCPUx86 + ", archType:" + architecture);

            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            matomo_api = info.metaData.getString("matomo_api");
            matomo_siteid = info.metaData.getInt("matomo_siteid");

            Log.d("metadata", "matomo:" + matomo_api + ":" + matomo_siteid);

            Log.d("MODEL", Build.MODEL);
            // The robot_service metadata is read only on the one device model checked here;
            // downloadSettingText and downloadZipUrl later compare it to decide whether to add an
            // Authorization header.
            if (Build.MODEL.equals("AfoBot")) {
                DataConfig.getInstance().setRobot_service(info.metaData.getString("robot_service"));
            }
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            Log.i("versionNameSuffix", BuildConfig.VERSION_NAME_SUFFIX);
            // Strips parentheses and spaces from the build suffix before parsing: "(3)" becomes
            // "3" and is stored as 3, an empty suffix stores 1, and any other non-digit text makes
            // parseInt throw into the catch below.
            String versionNameSuffix = BuildConfig.VERSION_NAME_SUFFIX.replace("(","").replace(")","").replace(" ","");
            if (versionNameSuffix.length() > 0)
                DataConfig.getInstance().setVersionNameSuffix(Integer.parseInt(versionNameSuffix));
            else
                DataConfig.getInstance().setVersionNameSuffix(1);
            // Bundle.getInt returns 0 for a missing key, so without launcher_delay metadata the
            // forward to MainActivity is posted with no delay.
            launcher_delay = info.metaData.getInt("launcher_delay");
            String storeID = info.metaData.getString("store_id");
            String appName = info.metaData.getString("app_name");
            String appCode = info.metaData.getString("app_code");
            boolean isFirebaseGoogleSignInMode = info.metaData.getBoolean("firebase_google_sign_in_mode");
            Log.i("APP", "appName:" + appName + ", appCode:" + appCode);
            String pushService = info.metaData.getString("push_service_type");
            Log.i("pushService", pushService);
            boolean auto_ws_flag = info.metaData.getBoolean("boot_start_openwebsocket_service");
            DataConfig.getInstance().setAuto_ws_flag(auto_ws_flag);
            boolean auto_sb_flag = info.metaData.getBoolean("boot_start_scanbeacon_service");
            DataConfig.getInstance().setAuto_sb_flag(auto_sb_flag);
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
            UUID deviceUuid = deviceUuidFactory.getDeviceUuid();
            String deviceID = deviceUuid.toString();
            Log.i("uuid:", deviceID);
            Log.i("packageName()", getPackageName());
            // The package name becomes the preference key, which names the main SharedPreferences
            // file opened right after this block.
            DataConfig.getInstance().setPref_key(getPackageName());
            DataConfig.getInstance().setApp_code(appCode);
            DataConfig.getInstance().setApp_name(appName);
            DataConfig.getInstance().setStore_id(storeID);
            DataConfig.getInstance().setVersion_code(versionCode);
            DataConfig.getInstance().setVersion_name(versionName);
            DataConfig.getInstance().setDevice_id(deviceID);
            DataConfig.getInstance().setPushService(pushService);
            DataConfig.getInstance().setCustomize_user_agent(getCustomUserAgentString());
            DataConfig.getInstance().setDefault_user_agent(getDefaultUserAgentString());
            DataConfig.getInstance().setFirebase_google_signin(isFirebaseGoogleSignInMode);
            // Manifest settings URL; used when no URL is saved and whenever the installed version
            // code is newer than the one recorded in the SETUP preferences.
            setupURL = info.metaData.getString("version_check_url");
        } catch (Exception ex) {
            Log.e("exception:", ex.toString());
            matomoTrackException(new Exception("Exception"), ex.getMessage().toString());
        }
        // Opens three private preference files, main, AES and SETUP, with names supplied by
        // DataConfig; each handle is stored in DataConfig for use by the rest of the app.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(DataConfig.getInstance().getPref_key(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPref(sharedPreferences);
        SharedPreferences sharedPreferencesForAES = getApplicationContext().getSharedPreferences(DataConfig.getInstance().getPref_aes_key(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPrefForAES(sharedPreferencesForAES);
        SharedPreferences sharedPreferencesForSetup = getApplicationContext().getSharedPreferences(DataConfig.getInstance().getPref_setup(), Context.MODE_PRIVATE);
        DataConfig.getInstance().setSharedPrefForSETUP(sharedPreferencesForSetup);



        // Push id lookup prefers the SETUP file; if only the main file has one, it is copied into
        // SETUP so later starts find it there, and with neither the id is set to empty.
        if (!DataConfig.getInstance().getSharedPrefForSETUP().getString("pushid", "").equals("")) {
            DataConfig.getInstance().setPushid(DataConfig.getInstance().getSharedPrefForSETUP().getString("pushid", ""));
        } else if (!DataConfig.getInstance().getSharedPref().getString("pushid", "").equals("")) {
            DataConfig.getInstance().setPushid(DataConfig.getInstance().getSharedPref().getString("pushid", ""));
            DataConfig.getInstance().getSharedPrefForSETUP().edit().putString("pushid", DataConfig.getInstance().getSharedPref().getString("pushid", "")).apply();
            Log.d("pushid", DataConfig.getInstance().getPushid());
        } else
            DataConfig.getInstance().setPushid("");

        // Stores the manifest analytics endpoint and site id only when SETUP has none yet (a null
        // string, a 0 id), so a value already saved there wins over the manifest on later starts.
        if (DataConfig.getInstance().getSharedPrefForSETUP().getString("matomo_api", null) == null)
            DataConfig.getInstance().getSharedPrefForSETUP().edit().putString("matomo_api", matomo_api).apply();

        if (DataConfig.getInstance().getSharedPrefForSETUP().getInt("matomo_siteid", 0) == 0)
            DataConfig.getInstance().getSharedPrefForSETUP().edit().putInt("matomo_siteid", matomo_siteid).apply();

        Log.d(TAG, "matomo:" + DataConfig.getInstance().getMatomo_api() + ":" + DataConfig.getInstance().getMatomo_siteid());
        matomoTrackScreen(getApplication().getPackageName() + " - " + DataConfig.getInstance().getApp_code() + " - " + DataConfig.getInstance().getApp_name(), "LauncherActivity");
        matomoTrackScreen(DataConfig.getInstance().getVersion_name() + " - " + DataConfig.getInstance().getVersion_code() + " (" + DataConfig.getInstance().getVersionNameSuffix() + ")", "LauncherActivity");

        // User id and settings URL come from the main preferences; when no settings URL is saved
        // the user id is also cleared and the manifest URL is used.
        String userid = sharedPreferences.getString(DataConfig.getInstance().getPref_userid(), "");
        Log.d(TAG, "userid:" + userid);
        DataConfig.getInstance().setUserid(userid);
        //not empty
        if (!sharedPreferences.getString(DataConfig.getInstance().getPref_settingsURL(), "").equals("")) {
            Log.d(TAG, "這裏1:" + sharedPreferences.getString(DataConfig.getInstance().getPref_settingsURL(), ""));
            DataConfig.getInstance().setSettingsURL(sharedPreferences.getString(DataConfig.getInstance().getPref_settingsURL(), ""));
        } else { // no settings
            DataConfig.getInstance().setUserid("");
            Log.d(TAG, "設定檔連結是空的");
            DataConfig.getInstance().setSettingsURL(setupURL);
        }
        // Forces the manifest settings URL after an upgrade: with installed version_code 12 and 11
        // recorded in SETUP (0 if never recorded), 12 > 11, so any saved URL is replaced.
        if (DataConfig.getInstance().getVersion_code() > DataConfig.getInstance().getSharedPrefForSETUP().getInt("version_code",0)) {
            DataConfig.getInstance().setSettingsURL(setupURL);
            Log.d(TAG, "版本比較小");
            Log.d(TAG, "目前的版本：" + DataConfig.getInstance().getVersion_code());
            Log.d(TAG, "之前記錄的版本：" + DataConfig.getInstance().getSharedPrefForSETUP().getInt("version_code",0));
        }


        //pref_settings
        if (!sharedPreferences.getString(DataConfig.getInstance().getPref_settings(), "").equals("")) {
            // Saved settings JSON is parsed with the Timestamp adapter into the local Settings,
            // and its define menus, when present, become the current menu items.
            Log.d("pref_settings", DataConfig.getInstance().getPref_settings());
            Log.d("settings", "get:" + sharedPreferences.getString(DataConfig.getInstance().getPref_settings(), ""));
            Type settingsType = new TypeToken<Settings>() {}.getType();
            Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
            Settings tmpSettings = gson.fromJson(sharedPreferences.getString(DataConfig.getInstance().getPref_settings(), ""), settingsType);
            DataConfig.getInstance().setSettings(tmpSettings);
            if (tmpSettings.getDefineMenus() != null)
                DataConfig.getInstance().setCurrentDefineMenuItems(tmpSettings.getDefineMenus());
            else
                DataConfig.getInstance().setCurrentDefineMenuItems(null);
        } else {
            Log.d("settings", "NO!!!!");

            // No saved settings: builds defaults from the app code and name plus fixed colours,
            // saves them, and starts with no current menu items, so the first online settings with
            // define menus will queue every downloadable item.
            Settings tmpSettings = new Settings();
            tmpSettings.setApp_code(DataConfig.getInstance().getApp_code());
            tmpSettings.setApp_name(DataConfig.getInstance().getApp_name());
            tmpSettings.setNav_header_bg_color("#999999");
            tmpSettings.setNav_header_image_name("face.png");
            tmpSettings.setNav_header_image_url("");
            tmpSettings.setNav_header_title_color("#FFFFFF");
            tmpSettings.setNav_header_subtitle_color("#BBBBBB");
            tmpSettings.setIcon_zip_url("");
            tmpSettings.setNav_menu_bg_color("#993333");
            tmpSettings.setNav_menu_text_color("#FFFFFF");
            tmpSettings.setTop_bg_color("#000000");
            tmpSettings.setTop_text_color("#FFFFFF");
            tmpSettings.setBottom_bg_color("#000000");
            tmpSettings.setBottom_text_color("#FFFFFF");
            tmpSettings.setOpen_update_notification(true);
            DataConfig.getInstance().setSettings(tmpSettings);
            DataConfig.getInstance().setCurrentDefineMenuItems(null);
            new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
            DataConfig.getInstance().saveSettingsToSharePreference();
            Log.d("settings", "writing!!!!");
        }
        // Saved accounts are one comma-separated string of id, password and an optional third
        // login field; "u,p" sets the login to empty and "u,p,x" sets it to x.
        if (!sharedPreferences.getString(DataConfig.getInstance().getPref_saveaccounts(), "").equals("")) {
            String[] accountStrAry = sharedPreferences.getString(DataConfig.getInstance().getPref_saveaccounts(), "").split(",");
            DataConfig.getInstance().setAccount_id(accountStrAry[0]);
            DataConfig.getInstance().setAccount_password(accountStrAry[1]);
            if (accountStrAry.length > 2)
                DataConfig.getInstance().setAccount_login(accountStrAry[2]);
            else
                DataConfig.getInstance().setAccount_login("");
        } else {
            DataConfig.getInstance().setAccount_id("");
            DataConfig.getInstance().setAccount_password("");
            DataConfig.getInstance().setAccount_login("");
        }

        Log.d("passlock key", DataConfig.getInstance().getPref_passlock());
        // A non-empty saved pass lock makes the lock screen appear before any of the loading
        // below.
        if (!sharedPreferences.getString(DataConfig.getInstance().getPref_passlock(), "").equals("")) {
            String passlock = sharedPreferences.getString(DataConfig.getInstance().getPref_passlock(), "");
            Log.d("passlock", "******");
            DataConfig.getInstance().setPasslock(passlock);
        } else {
            DataConfig.getInstance().setPasslock("");
        }
        zipPath = getFilesDir().getPath() + "/";
        Log.d("zipPath", zipPath);
        apkFileName = savePath + File.separator + DataConfig.getInstance().getApp_code() + ".apk";
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText(getResources().getString(R.string.version) + " " + DataConfig.getInstance().getVersion_name());
        ll_update_progress = (LinearLayout) findViewById(R.id.ll_update_progress);
        tv_update_message = (TextView) findViewById(R.id.tv_update_message);
        btn_update = (Button) findViewById(R.id.btn_update);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        uProgress = findViewById(R.id.progress);
        uProgress.setVisibility(View.GONE);

        // With a pass lock, LockInputActivity is started with request code 1 and everything after
        // unlocking happens in onActivityResult; otherwise loading starts here.
        if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getPasslock()).length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "start_lock");
            toActivityForResult(LockInputActivity.class, 1, bundle);
        } else {
            // Before the first reload, shows a separate reload spinner and hides the version
            // label; both branches show the same loading text.
            if (DataConfig.getInstance().isFirst_reload() == false){
                findViewById(R.id.progress_reload).setVisibility(View.VISIBLE);
                tv_version.setVisibility(View.INVISIBLE);
                tv_update_message.setText(getString(R.string.data_loading));
            }else
                tv_update_message.setText(getString(R.string.data_loading));
            ll_update_progress.setVisibility(View.VISIBLE);

            //pref_alarmlist
            if (!sharedPreferences.getString(DataConfig.getInstance().getPref_alarmlist(), "").equals("")) {
                // Restores the saved alarm list from JSON; with no saved list the list in
                // DataConfig is left untouched.
                Type alarmListtype = new TypeToken<List<AlarmData>>() {}.getType();
                Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
                List<AlarmData> tmpAlarmList = gson.fromJson(sharedPreferences.getString(DataConfig.getInstance().getPref_alarmlist(), ""), alarmListtype);
                DataConfig.getInstance().setListAlarm(tmpAlarmList);
            }

            // first_loading defaults to true, so a fresh install copies assets first and only
            // starts where the flag is stored as false go to the version check.
            if (!DataConfig.getInstance().getSharedPrefForSETUP().getBoolean("first_loading", true)) {
                handler.postDelayed(runCheckVersion, 50);
            } else {
                handler.postDelayed(runInitSource, 50);
            }
        }
    }

    /**
     * On API 26 and above an install needs canRequestPackageInstalls; without it the
     * unknown-sources settings page for this package opens, and its result calls this method
     * again, so the page reopens until the grant is given. Older versions install at once.
     */
    private void checkIsAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                //有安装未知来源应用权限
                installApk();
            } else {
                //请求安装未知应用来源的权限
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
            }
        } else {
            //直接执行安装代码
            installApk();
        }

    }

    /**
     * Handles the lock screen (request code 1) and the unknown-sources page; other request codes
     * only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", requestCode + " , " + resultCode);
        if (requestCode == 1) {   //LockInputActivity
            // Unlocking continues with a storage permission check and the version check;
            // cancelling closes the launcher. Other result codes from the lock screen do nothing.
            if (resultCode == RESULT_OK) {
                checkPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
                //完成登入動作，可以初始化APP所要使用資料
                handler.postDelayed(runCheckVersion, 50);
            } else if (resultCode == RESULT_CANCELED) {
                //使用者取消登入認證，直接關閉APP
                finish();
            }
        }
        if (requestCode == GET_UNKNOWN_APP_SOURCES) {
            checkIsAndroidO();
        }
    }

    /**
     * Builds listZipUrl by comparing the online settings in DataConfig with the local ones, then
     * either adopts the online settings at once or starts the download chain at downloadZipIndex.
     * localSettings is always set in onCreate, so only onlineSettings is null-checked. Any
     * exception is tracked and printed, and no later step is posted.
     */
    private void initData() {
        try {
            listZipUrl = new ArrayList<>();
            Settings onlineSettings = DataConfig.getInstance().getOnlineSettings();
            Settings localSettings = DataConfig.getInstance().getSettings();

            // Queues the icon package when the online icon version is higher, for example 5
            // against 4; the id "icon" makes its saved file icon.zip in savePath.
            if (onlineSettings != null && onlineSettings.getIcon_version_code() > localSettings.getIcon_version_code()) {
                Log.d("icon version", onlineSettings.getIcon_version_code()  + " > "+ localSettings.getIcon_version_code());
                String preIconFilePath = getFilesDir().getPath() + "/";
                Log.d("filesPath", preIconFilePath);
                String iconPath = preIconFilePath + "icon";
                File iconPathFiles = new File(iconPath);
                int currentIconFileCount = 0;
                if (iconPathFiles.isDirectory()) {
                    currentIconFileCount = iconPathFiles.list().length;
                }
                if (StringTools.replaceNullToEmpty(onlineSettings.getIcon_zip_url()).length() > 0) {
                    DefineMenuItem defineMenuItem = new DefineMenuItem();
                    defineMenuItem.setOrder(9999);
                    defineMenuItem.setId("icon");
                    defineMenuItem.setDownload_url(onlineSettings.getIcon_zip_url());
                    listZipUrl.add(defineMenuItem);
                }
            }

            // Same rule for the menu package, but only when the online settings turn on custom
            // menu HTML; its zip is saved as menu.zip.
            if (onlineSettings != null && onlineSettings.isMenu_html_custom() && onlineSettings.getMenu_version_code() > localSettings.getMenu_version_code()) {
                String preFilePath = getFilesDir().getPath() + "/";
                Log.d("filesPath", preFilePath);
                String menuPath = preFilePath + "menu";
                File menuPathFiles = new File(menuPath);
                int currentIconFileCount = 0;
                if (menuPathFiles.isDirectory()) {
                    currentIconFileCount = menuPathFiles.list().length;
                }
                if (StringTools.replaceNullToEmpty(onlineSettings.getMenu_zip_url()).length() > 0) {
                    DefineMenuItem defineMenuItem = new DefineMenuItem();
                    defineMenuItem.setOrder(9998);
                    defineMenuItem.setId("menu");
                    defineMenuItem.setDownload_url(onlineSettings.getMenu_zip_url());
                    listZipUrl.add(defineMenuItem);
                }
            }

            // Downloads are started only inside this branch, so icon or menu packages queued above
            // are fetched only when the online settings also list define menus; otherwise initMenu
            // runs.
            if (onlineSettings != null && onlineSettings.getDefineMenus() != null && onlineSettings.getDefineMenus().size() > 0) {
                //modify current defineMenuItems : if not in online settings, delete it.
                if (localSettings.getDefineMenus() != null) {
                    // Keeps only local items whose id still appears online, in local order, and
                    // makes that list current; they keep their local versions so the comparison
                    // below still works.
                    List<DefineMenuItem> tmpDefineMenuItems = new ArrayList<>();
                    for (DefineMenuItem oMenuitem : localSettings.getDefineMenus()) {
                        Log.d("oMenuitem", oMenuitem.getId());
                        for(DefineMenuItem nMenuitem : onlineSettings.getDefineMenus()) {
                            if (oMenuitem.getId().equals(nMenuitem.getId())) {
                                tmpDefineMenuItems.add(oMenuitem);
                                break;
                            }
                        }
                    }
                    DataConfig.getInstance().setCurrentDefineMenuItems(tmpDefineMenuItems);
                }

                // For each online item with a download URL, queues it when it is an HTML, image
                // slider or image grid type and either no current items exist, its id is missing,
                // or its version is higher. Example: current a v1 and b v2; online a v2, b v2 and
                // c v1 queue a and c.
                for (DefineMenuItem nMenuitem : onlineSettings.getDefineMenus()) {
                    Log.d("nMenuitem", nMenuitem.getId());

                    //若有新的目錄拿開始沒有下載網址
                    if (StringTools.replaceNullToEmpty(nMenuitem.getDownload_url()).length() == 0) {
                        Log.d("新目錄項目："+nMenuitem.getId(), "have not download url!!");
                        continue;
                    }

                    if (DataConfig.getInstance().getCurrentDefineMenuItems() == null || DataConfig.getInstance().getCurrentDefineMenuItems().size() <= 0 ) {
                        Log.d("目前定義的目錄數", "DataConfig.getInstance().getCurrentDefineMenuItems() is empty");
                        if (nMenuitem.getType() == DataConfig.TYPE_HTML || nMenuitem.getType() == DataConfig.TYPE_IMAGE_SLIDER || nMenuitem.getType() == DataConfig.TYPE_IMAGE_GRID) {
                            Log.d("要下載的資料包", nMenuitem.getId() + " url:" + nMenuitem.getDownload_url());
                            listZipUrl.add(nMenuitem);
                        }
                    } else {
                        boolean isContain = false;
                        for (DefineMenuItem oMenuitem : DataConfig.getInstance().getCurrentDefineMenuItems()) {
                            if (nMenuitem.getId().equals(oMenuitem.getId())) {
                                isContain = true;
                                if (nMenuitem.getVersion() > oMenuitem.getVersion()) {
                                    Log.d("比對版本", "舊資料包版本：" + oMenuitem.getVersion() + ", 新資料包版本：" + nMenuitem.getVersion());
                                    if (nMenuitem.getType() == DataConfig.TYPE_HTML || nMenuitem.getType() == DataConfig.TYPE_IMAGE_SLIDER || nMenuitem.getType() == DataConfig.TYPE_IMAGE_GRID) {
                                        Log.d("要下載的資料包", nMenuitem.getDownload_url());
                                        listZipUrl.add(nMenuitem);
                                    }
                                }
                                break;
                            }
                        }
                        if (isContain == false) {
                            Log.d("目前這個目錄不存在", nMenuitem.getId() + "的資料包必須要下載");
                            if (nMenuitem.getType() == DataConfig.TYPE_HTML || nMenuitem.getType() == DataConfig.TYPE_IMAGE_SLIDER || nMenuitem.getType() == DataConfig.TYPE_IMAGE_GRID) {
                                Log.d("要下載的資料包", nMenuitem.getDownload_url());
                                listZipUrl.add(nMenuitem);
                            }
                        }
                    }
                }
                // Nothing to download: the online settings become the saved local settings and the
                // forward is posted.
                if (listZipUrl.size() == 0) {
                    DataConfig.getInstance().setSettings(DataConfig.getInstance().getOnlineSettings());
                    DataConfig.getInstance().setCurrentDefineMenuItems(DataConfig.getInstance().getSettings().getDefineMenus());
                    new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
                    DataConfig.getInstance().saveSettingsToSharePreference();
                    initMenu();
                } else {
                    // Resets the bar and starts the first package; each later package is started
                    // from mHandler when the previous one ends.
                    ll_update_progress.setVisibility(View.VISIBLE);
                    tv_update_message.setText("");
                    uProgress.setVisibility(View.VISIBLE);
                    uProgress.setProgress(0);
                    downloadNextZipUrl(downloadZipIndex);
                }
            } else {
                initMenu();
            }
        } catch (Exception ex) {
            matomoTrackException(new Exception("Exception"), ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Posts forwardRunnable on handler after launcher_delay milliseconds.
     */
    private void initMenu() {
        List<DefineMenuItem> defineMenuItems = new ArrayList<>();
        if (DataConfig.getInstance().getCurrentDefineMenuItems() != null) {
            defineMenuItems = DataConfig.getInstance().getCurrentDefineMenuItems();
        }
        handler.postDelayed(forwardRunnable, launcher_delay);
    }

    /**
     * Opens MainActivity and passes the launch extras along. With extras, a payload extra is kept
     * as the notification message and a MainActivity already registered in ActivitySet gets
     * forwardPage instead of a new start; without extras MainActivity is always started and the
     * fade transition is used only when none was registered.
     */
    private Runnable forwardRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "xxxxx forwardRunnable");
            matomoTrackScreen("userid:" + DataConfig.getInstance().getUserid(), "LauncherActivity");
            matomoTrackScreen("setupURL:" + DataConfig.getInstance().getSettingsURL(), "LauncherActivity");
            if (getIntent().getExtras() != null) {
                Log.d(LauncherActivity.class.getName(),"有參數" + getIntent().getStringExtra("from"));
                Bundle bundle = getIntent().getExtras();
                if (getIntent().getStringExtra("payload") != null) {
                    DataConfig.getInstance().setNotification_message(getIntent().getStringExtra("payload"));
                }
                MainActivity mActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
                if (mActivity != null) {
                    //don't close app and just wake it up.
                    mActivity.forwardPage(bundle);
                } else {
                    //use new open activity
                    Intent openIntent = new Intent();
                    openIntent.setClass(LauncherActivity.this, MainActivity.class);
                    openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    toActivity(MainActivity.class, getIntent().getExtras());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            } else {
                MainActivity mActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
                Log.i(TAG, "xxxxx 1");
                toActivity(MainActivity.class);
                if (mActivity == null) {
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    Log.i(TAG, "xxxxx 3");
                }
            }
        }
    };

    /**
     * Message loop for the download and unzip steps. Created with the no-argument Handler
     * constructor while the activity object is built, so it uses the main thread's looper and may
     * touch views. Download and unzip threads only send messages; index changes and view updates
     * happen here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the percentage and arg2 the fixed maximum 100.
                case DOWN_APK_UPDATE:
                    ll_update_progress.setVisibility(View.VISIBLE);
                    tv_update_message.setText("檔案正在下載中，下載完畢後將開啟安裝畫面。");
                    uProgress.setMax(msg.arg2);
                    uProgress.setProgress(msg.arg1);
                    break;
                case DOWN_APK_OVER:
                    checkIsAndroidO();
                    break;
                case APKURL_ERROR:
                    ToastTools.showToast(LauncherActivity.this, getString(R.string.download_path_error), Toast.LENGTH_SHORT);
                    if (downloadDialog!=null)
                        downloadDialog.dismiss();
                    // the update may be tried again or passed over
                    btn_update.setVisibility(View.VISIBLE);
                    btn_cancel.setVisibility(View.VISIBLE);
                    break;
                // A failed package advances the chain the same way a finished one does; its zip is
                // still looked up later in unzipFiles, and if it is missing that item reports
                // UNZIP_ERROR while the others still extract.
                case ZIPURL_ERROR:
                    downloadZipIndex++;
                    if (downloadZipIndex < listZipUrl.size()) {
                        downloadNextZipUrl(downloadZipIndex);
                    } else {
                        if (listZipUrl.size() > 0)
                            unzipFiles();
                    }
                    break;
                case DOWN_ZIP_UPDATE:
                    ll_update_progress.setVisibility(View.VISIBLE);
                    uProgress.setMax(msg.arg2);
                    uProgress.setProgress(msg.arg1);
                    break;
                // Example with three packages: indices 0, 1 and 2 each end here or in
                // ZIPURL_ERROR; when the index reaches 3, equal to the size, unzipFiles starts.
                case DOWN_ZIP_OVER:
                    downloadZipIndex++;
                    if (downloadZipIndex < listZipUrl.size()) {
                        downloadNextZipUrl(downloadZipIndex);
                    } else {
                        if (listZipUrl.size() > 0)
                            unzipFiles();
                    }
                    break;
                // Shows which package is loading as arg1 of arg2, for example ( 2 / 3 ) while
                // downloadZipIndex is 1.
                case DOWN_ZIP_PROCESS_INDEX:
                    tv_update_message.setText(getString(R.string.data_loading) + " ( " + msg.arg1 + " / " + msg.arg2 + " ) ");
                    break;
                // Sent both per file by checkFile and once per extracted package, so the bar
                // restarts for each listing.
                case UNZIP_UPDATE:
                    ll_update_progress.setVisibility(View.VISIBLE);
                    tv_update_message.setText(getString(R.string.data_loading));
                    uProgress.setMax(msg.arg2);
                    uProgress.setProgress(msg.arg1);
                    break;
                // Sent after the unzip loop even when some packages reported UNZIP_ERROR, so the
                // online settings and their define menus are saved as local and the forward
                // proceeds.
                case UNZIP_FINISH:
                    DataConfig.getInstance().setCurrentDefineMenuItems(DataConfig.getInstance().getOnlineSettings().getDefineMenus());
                    DataConfig.getInstance().setSettings(DataConfig.getInstance().getOnlineSettings());
                    new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
                    DataConfig.getInstance().saveSettingsToSharePreference();
                    Log.d("settings", "writing!!!!");

                    initMenu();
                    break;
                // Only the message changes; the chain continues because unzipFiles goes on to the
                // next package.
                case UNZIP_ERROR:
                    tv_update_message.setText("天啊！檔案解壓縮失敗。");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Fetches the settings file on a new thread with 10 second connect and read timeouts, saves
     * the raw text to SETUP under settings_data, parses it and stores it as the online settings.
     * View work is posted to handler: the same app code with a higher release version shows the
     * update offer, and any other result goes to initData.
     */
    private void downloadSettingText(final String setupurl) {
        Log.d(TAG, "downloadSettingText setupurl:" + setupurl);
        Thread checkThread = new Thread() {
            public void run() {
                try {

                    String setup_url = setupurl.replace("www.dropbox.com", "dl.dropboxusercontent.com").replace("?dl=0", "");
                    Log.d("setup_url", setup_url);

                    //set timeout to 10 seconds
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();

                    Request request = new Request.Builder()
                            .url(setup_url)
                            .build();

                    Log.d(TAG, "robot_service:" + DataConfig.getInstance().getRobot_service());
                    // For the one robot service value checked, the saved etoken preference is
                    // decrypted with AESTools and sent as the Authorization header.
                    if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getRobot_service()).equals("kebbi_maker")) {
                        String resText = DataConfig.getInstance().getSharedPref().getString("etoken","");
                        Log.d(TAG, "eToken:" + resText);
                        resText  = AESTools.decode_aes_use_define_key(resText, null);
                        Log.d(TAG, "dToken:" + (resText != null ? "******" : null));
                        request = new Request.Builder()
                                .url(setup_url)
                                .addHeader("Authorization",  resText)
                                .build();
                    }

                    Response response = client.newCall(request).execute();

                    Log.d(TAG, "response:" + response);
                    // Lines are joined with no separator before parsing. The raw text is saved
                    // before parsing, so even text that fails to parse is kept in SETUP.
                    if(response.isSuccessful()) {
                        InputStream inputStream = response.body().byteStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sbTmp = new StringBuilder();
                        String lineTmp = "";
                        while ((lineTmp = reader.readLine()) != null) {
                            Log.d(TAG, "readLine:" + lineTmp);
                            sbTmp.append(lineTmp);
                        }
                        Log.d(TAG, "sbTmp:" + sbTmp.toString());
                        response.body().close();

                        final Type settingsType = new TypeToken<Settings>() {}.getType();
                        final Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
                        DataConfig.getInstance().getSharedPrefForSETUP().edit().putString("settings_data", sbTmp.toString()).apply();
                        final Settings settings = gson.fromJson(sbTmp.toString(), settingsType);
                        // Gson returns null for an empty body; then nothing further is posted and
                        // the launcher stays on this screen.
                        if(settings != null) {
                            final String app_code = settings.getApp_code();
                            final int version_code = settings.getRelease_version_code();
                            final String apk_url = settings.getRelease_apk_url();

                            Log.d("Settings settings.getApp_code()", StringTools.replaceNullToEmpty(settings.getApp_code()));
                            Log.d("Settings DataConfig.getInstance().getApp_code()", StringTools.replaceNullToEmpty(DataConfig.getInstance().getApp_code()));
                            Log.d("Settings app_code", StringTools.replaceNullToEmpty(app_code));
                            Log.d("Settings version_code", "" + settings.getVersion_code());
                            Log.d("Settings DataConfig.getInstance().getVersion_code()", "" + DataConfig.getInstance().getVersion_code());
                            DataConfig.getInstance().setOnlineSettings(settings);
                            // Both flags are cleared so a later download loop can run and onResume
                            // no longer restarts startup.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isDownloadAPKAction = false;
                                    interceptFlag = false;
                                    if (StringTools.replaceNullToEmpty(app_code).equals(DataConfig.getInstance().getApp_code())) {
                                        // Example: installed version code 20 and
                                        // release_version_code 21 shows the update offer; 20 or
                                        // lower goes on to initData.
                                        if (version_code > DataConfig.getInstance().getVersion_code()) {
                                            apkUrl = apk_url;
                                            apkUrl = apkUrl.replace("?dl=0", "");
                                            apkUrl = apkUrl.replace("www.dropbox.com", "dl.dropboxusercontent.com");
                                            Log.d(TAG, "apk url = " + apk_url);
                                            ll_update_progress.setVisibility(View.VISIBLE);
                                            btn_update.setVisibility(View.VISIBLE);
                                            btn_cancel.setVisibility(View.VISIBLE);
                                            tv_update_message.setText("release 目前有新版本，請按更新進行下載。");
                                            tv_update_message.setTextColor(getResources().getColor(R.color.white));
                                            btn_update.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    btn_update.setVisibility(View.GONE);
                                                    btn_cancel.setVisibility(View.GONE);
                                                    uProgress.setVisibility(View.VISIBLE);
                                                    //取得手機存取權限
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Polls every second on mHandler, requesting the
                                                            // write-storage permission until the flag turns
                                                            // true, then starts the APK download once.
                                                            if (isPermission_WRITE_EXTERNAL_STORAGE) {
                                                                downloadApk();
                                                            } else {
                                                                requestPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
                                                                mHandler.postDelayed(this, 1000);
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                            // Skipping the update continues startup with the
                                            // online settings just stored.
                                            btn_cancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    btn_update.setVisibility(View.GONE);
                                                    btn_cancel.setVisibility(View.GONE);
                                                    initData();
                                                }
                                            });
                                        } else {
                                            btn_update.setVisibility(View.GONE);
                                            btn_cancel.setVisibility(View.GONE);
                                            initData();
                                        }
                                    } else {
                                        // An app code that differs from the installed one skips
                                        // the update check but still loads the online packages.
                                        initData();
                                        ToastTools.showToast(LauncherActivity.this, "appcode not found!!!!", 1000);
                                        Log.d("appcode", "not found!!!!!!");
                                    }
                                }
                            });
                        }
                    } else {
                        // On an HTTP error the local settings are used when they hold define
                        // menus; otherwise only a toast is shown and no later step is posted.
                        Log.e("exception response", response.toString());
                        matomoTrackException(new Exception("Exception"), response.toString());
                        if (DataConfig.getInstance().getSettings().getDefineMenus() != null)
                            initData();
                        else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastTools.showToast(LauncherActivity.this, "無法取得設定檔", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Timeouts, connection failures and parse errors take the same fallback as an
                    // HTTP error.
                    Log.e("exception", e.toString());
                    matomoTrackException(new Exception("Exception"), e.toString());
                    if (DataConfig.getInstance().getSettings().getDefineMenus() != null)
                        initData();
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastTools.showToast(LauncherActivity.this, "無法取得設定檔", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }
        };
        checkThread.start();
    }

    /**
     * Each call starts a new thread running mdownApkRunnable.
     */
    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * Returns without doing anything if the APK file is missing. From API 24 the file is shared
     * through FileProvider with the authority packageName + ".fileProvider" and a read grant;
     * older versions pass a file URI. isDownloadAPKAction is set so onResume restarts startup
     * after the installer.
     */
    private void installApk() {
        Log.d(TAG,"installApk");
        File apkfile = new File(apkFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(LauncherActivity.this, getApplication().getPackageName() + ".fileProvider", apkfile);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //设置Intent的数据类型是应用程序application
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
        isDownloadAPKAction = true;
    }



    /**
     * Streams apkUrl into apkFileName in 1 KB chunks, sending a progress message per chunk and
     * DOWN_APK_OVER when the read reports the end. Any failure, including an unparsable URL, sends
     * APKURL_ERROR.
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("apkUrl", apkUrl);
                Log.i("saveFile", apkFileName);
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File file = new File(savePath);
                // Creates savePath if missing; mkdir makes only the last folder of the path.
                if (!file.exists()) {
                    file.mkdir();
                }
                File apkFile = new File(apkFileName);
                FileOutputStream fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buf = new byte[1024];
                do {
                    int numRead = is.read(buf);
                    count += numRead;
                    // Example: with a content length of 4096, two 1 KB reads give count 2048 and
                    // progress 50.
                    progress = (int) (((float) count / length) * 100);
                    //更新進度
                    Message m = new Message();
                    m.what = DOWN_APK_UPDATE;
                    m.arg1 = progress;
                    m.arg2 = 100;
                    mHandler.sendMessage(m);
                    // A non-positive read ends the loop: DOWN_APK_OVER is sent before anything
                    // more is written, and mHandler then starts the install check.
                    if (numRead <= 0) {
                        //下载完成通知安装
                        mHandler.sendEmptyMessage(DOWN_APK_OVER);
                        break;
                    }
                    fos.write(buf, 0, numRead);
                } while (!interceptFlag);
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                mHandler.sendEmptyMessage(APKURL_ERROR);
                matomoTrackException(new Exception("MalformedURLException"), e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("IOException", String.valueOf(e.getMessage()));
                mHandler.sendEmptyMessage(APKURL_ERROR);
                matomoTrackException(new Exception("IOException"), e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Exception", String.valueOf(e.getMessage()));
                mHandler.sendEmptyMessage(APKURL_ERROR);
                matomoTrackException(new Exception("Exception"), e.toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Downloads one package on a new thread with 30 s connect and 300 s read timeouts. The
     * Content-Type picks the path: a text body is taken as the real download URL and the method is
     * run again with it, a zip or octet-stream body is saved as savePath/<id>.zip, and anything
     * else skips the package. Every path ends in a re-run, DOWN_ZIP_OVER or ZIPURL_ERROR, which
     * mHandler needs to start the next package.
     */
    private void downloadZipUrl(final DefineMenuItem defineMenuItem) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String result = "";

                    String zipUrl = defineMenuItem.getDownload_url().replace("www.dropbox.com","dl.dropboxusercontent.com").replace("?dl=0", "");
                    Log.i("zipUrl", zipUrl);
                    URL url = new URL(zipUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //add request header
                    if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getRobot_service()).equals("kebbi_maker")) {
                        // The Authorization header is added only when the decrypted etoken is not
                        // null.
                        String dToken  = AESTools.decode_aes_use_define_key(DataConfig.getInstance().getSharedPref().getString("etoken",""), null);
                        if (dToken != null)
                            conn.setRequestProperty("Authorization", dToken);
                    }

                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(300 * 1000);

                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    System.out.println("GET Response Code :: " + responseCode);
                    Log.d(TAG, "content:" + conn.getContentType());
                    if ( conn.getContentType().equals("text/plain; charset=utf-8") || conn.getContentType().contains("text")) {
                        // read the response from inputstream
                        try {
                            if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(conn.getInputStream()));

                                String inputLine;
                                StringBuffer response = new StringBuffer();

                                while ((inputLine = in.readLine()) != null) {
                                    response.append(inputLine);
                                }
                                in.close();
                                // print result
                                System.out.println(response.toString());
                                result = response.toString();
                                Log.d(TAG, "取得文字內容：" + result);
                            } else {
                                System.out.println("GET request not worked");
                            }
                            if (result.length() > 0) {
                                defineMenuItem.setDownload_url(result);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadZipUrl(defineMenuItem);
                                    }
                                }, 0);
                            } else {
                                // no link came back: this package is passed over
                                mHandler.sendEmptyMessage(ZIPURL_ERROR);
                            }
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(ZIPURL_ERROR);
                            Log.e("Exception", String.valueOf(e.getMessage()));
                            matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        }
                        return;
                    }

                    // Matches any content type containing zip as well as application/octet-stream.
                    if (conn.getContentType().equals("application/zip") || conn.getContentType().equals("application/octet-stream") || conn.getContentType().contains("zip")) {
                        String saveFile = savePath + File.separator + defineMenuItem.getId() + ".zip";
                        Log.i("saveFile", saveFile);
                        InputStream is = conn.getInputStream();
                        int length = conn.getContentLength();

                        File file = new File(savePath);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        File saveZipFile = new File(saveFile);
                        FileOutputStream fos = new FileOutputStream(saveZipFile);
                        int count = 0;
                        byte[] buf = new byte[1024];
                        do {
                            int numRead = is.read(buf);
                            count += numRead;
                            progress = (int) (((float) count / length) * 100);
                            //更新進度
                            Message m = new Message();
                            // Two messages per chunk: the package position, where downloadZipIndex
                            // + 1 makes the first package show as 1, and the percentage of this
                            // package.
                            m.what = DOWN_ZIP_PROCESS_INDEX;
                            m.arg1 = downloadZipIndex + 1;
                            m.arg2 = listZipUrl.size();
                            mHandler.sendMessage(m);

                            m = new Message();
                            m.what = DOWN_ZIP_UPDATE;
                            m.arg1 = progress;
                            m.arg2 = 100;
                            mHandler.sendMessage(m);

                            if (numRead <= 0) {
                                mHandler.sendEmptyMessage(DOWN_ZIP_OVER);
                                break;
                            }
                            fos.write(buf, 0, numRead);
                        } while (!interceptFlag);
                        fos.close();
                        is.close();
                    } else {
                        // neither a link nor a zip: this package is passed over
                        mHandler.sendEmptyMessage(ZIPURL_ERROR);
                    }
                } catch (MalformedURLException e) {
                    mHandler.sendEmptyMessage(ZIPURL_ERROR);
                    matomoTrackException(new Exception("MalformedURLException"), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("IOException", String.valueOf(e.getMessage()));
                    mHandler.sendEmptyMessage(ZIPURL_ERROR);
                    matomoTrackException(new Exception("IOException"), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Exception", String.valueOf(e.getMessage()));
                    mHandler.sendEmptyMessage(ZIPURL_ERROR);
                    matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the download of listZipUrl[i] on mHandler; callers check the index against the list
     * size first.
     */
    private void downloadNextZipUrl(int i) {
       final DefineMenuItem dmi =  listZipUrl.get(i);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadZipUrl(dmi);
            }
        }, 0);
    }

    /**
     * Extracts every queued package that has a download URL, in queue order, into zipPath on one
     * background thread, deleting each zip after it is read. Per package it sends UNZIP_UPDATE on
     * success or UNZIP_ERROR on failure, then UNZIP_FINISH once the loop ends; a null or empty
     * list returns without any message.
     */
    private void unzipFiles() {
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    if (listZipUrl == null) {
                        return;
                    }
                    if (listZipUrl.size() <= 0) {
                        return;
                    }
                    int i = 0;
                    for (DefineMenuItem dmi : listZipUrl){
                        // i counts every item, skipped ones too, so the progress arg1 matches the
                        // item's position in the list.
                        i++;
                        if (StringTools.replaceNullToEmpty(dmi.getDownload_url()).equals(""))
                            continue;
                        //get the zip file content
                        String zipFile = savePath + File.separator + dmi.getId() + ".zip";

                        try {
                            FileInputStream fis = new FileInputStream(zipFile);
                            //get the zipped file list entry
                            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                            FileOutputStream fos = null;
                            BufferedOutputStream bos = null;
                            boolean first = true;
                            ZipEntry ze;
                            // Entries are read in archive order; a failure on one entry is
                            // tracked, its streams are closed and the loop moves to the next
                            // entry.
                            while((ze = zis.getNextEntry()) != null) {
                                String zipName = ze.getName();
                                // Skips the metadata folder that some archive tools add.
                                if (zipName.startsWith("__MACOSX")) {
                                    continue;
                                }
                                Log.d("zipName", zipName);

                                try {
                                    // The cleaned path must resolve inside zipPath; entries such
                                    // as ../x that would land outside are logged and skipped.
                                    File fe = new File(StringTools.cleanString(zipPath + zipName));
                                    if (!isInsideFolder(new File(zipPath), fe)) {
                                        Log.e(TAG, "unzip skip : " + zipName);
                                        continue;
                                    }
                                    // the first entry decides which target folder is cleared before extracting
                                    if (first) {
                                        Log.d("first", zipPath + zipName);
                                        File dirCheck = new File( StringTools.cleanString(zipPath + zipName));
                                        if (dirCheck.isDirectory()) {
                                            Log.d("dir path", dirCheck.getPath());
                                            FileTools.delFolder(dirCheck.getPath());
                                        } else {
                                            // Example: first entry icon/a.png names a file, so its
                                            // first segment icon gives zipPath/icon, which is
                                            // deleted if it exists and then recreated, so the
                                            // package replaces that whole folder. A first entry at
                                            // the root, like a.png, clears nothing.
                                            String [] file_ary  = zipName.split("/");
                                            Log.d("file_ary", file_ary[0]);
                                            File dirCheck2 = new File(StringTools.cleanString(zipPath + file_ary[0]));
                                            if (file_ary.length > 1 && isInsideFolder(new File(zipPath), dirCheck2)) {
                                                Log.d("dir2 path", dirCheck2.getPath());
                                                Log.d("dir2.isDirectory()", dirCheck2.isDirectory() + "");
                                                if (dirCheck2.isDirectory())
                                                    FileTools.delFolder(dirCheck2.getPath());
                                                dirCheck2.mkdirs();
                                            }
                                        }
                                        first = false;
                                    }

                                    Log.d(TAG, "after clearString -> " + StringTools.cleanString(zipPath + zipName));
                                    // Existing paths are skipped rather than overwritten, so only
                                    // the folder cleared for the first entry is refreshed from the
                                    // archive.
                                    if (fe.exists())
                                        continue;
                                    // Directory entries only create folders; file entries are
                                    // copied in 1 KB blocks until the entry's stream returns -1.
                                    if (ze.isDirectory()){
                                        fe.mkdirs();
                                        continue;
                                    }
                                    byte b[] = new byte[1024];
                                    int bytesBufferSize = 1024;
                                    fos = new FileOutputStream(fe);
                                    bos = new BufferedOutputStream(fos, bytesBufferSize);
                                    int readBytes;

                                    while ((readBytes = zis.read(b, 0, bytesBufferSize)) != -1) {
                                        bos.write(b, 0, readBytes);
                                    }
                                    bos.flush();
                                    bos.close();
                                    fos.close();
                                } catch (Exception ex) {
                                    matomoTrackException(new Exception("Exception"), ex.getMessage().toString());
                                    ex.printStackTrace();
                                    Log.e(TAG, "unzip fail : " + zipName);
                                    if (bos != null) {
                                        bos.flush();
                                        bos.close();
                                    }
                                    if (fos != null) {
                                        fos.close();
                                    }
                                }
                            }

                            fis.close();
                            zis.close();

                            // Reports one UNZIP_UPDATE per top-level item in zipPath, then the zip
                            // file is deleted and a final UNZIP_UPDATE shows this package as i of
                            // the list size.
                            checkFile(mHandler, zipPath);

                            File file = new File(StringTools.cleanString(zipFile));
                            if(file.exists()) {
                                file.delete();
                            }
                            Message m = new Message();
                            m.what = UNZIP_UPDATE;
                            m.arg1 = i;
                            m.arg2 = listZipUrl.size();
                            mHandler.sendMessage(m);
                        } catch (Exception ex) {
                            // A missing or unreadable zip lands here; the item is reported with
                            // UNZIP_ERROR and the loop goes on to the next package.
                            matomoTrackException(new Exception("Exception"), ex.getMessage().toString());
                            ex.printStackTrace();
                            Message m = new Message();
                            m.what = UNZIP_ERROR;
                            m.arg1 = i;
                            m.arg2 = listZipUrl.size();
                            mHandler.sendMessage(m);
                        }
                    }
                    // Sent after every package has been tried, whatever each one's outcome.
                    Message m = new Message();
                    m.what = UNZIP_FINISH;
                    mHandler.sendMessage(m);
                } catch (Exception ex) {
                    matomoTrackException(new Exception("Exception"), ex.getMessage().toString());
                    ex.printStackTrace();
                }
            };
        }).start();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and appends a separator to
     * the base. Example: with base /x/files, /x/files/icon/a.png is inside, while /x/files2/a,
     * /x/other reached through /x/files/../other, and /x/files itself are not.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Lists the direct children of zipFilePath and sends UNZIP_UPDATE for each, so the bar steps
     * from 1 of n up to n of n.
     */
    public void checkFile(Handler handler, String zipFilePath) {
        Log.d("Filepath", zipFilePath);
        File file= new File(zipFilePath);

        File[] files= file.listFiles();
        Log.d("Files", "Size: "+ files.length);
        for (int i=0; i < files.length; i++){
            Log.d("Files", "FileName:" + files[i].getName());
            Message m = new Message();
            m.what = UNZIP_UPDATE;
            m.arg1 = i + 1;
            m.arg2 = files.length;
            mHandler.sendMessage(m);
        }
    }

    /**
     * Empty override, so the call in onResume changes no orientation on this screen.
     */
    @Override
    protected void setScreenOrientation() {}
}
