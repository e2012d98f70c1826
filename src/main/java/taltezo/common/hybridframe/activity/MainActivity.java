/*
 * Runs the app's main screen. buildPages turns each item of the current menu configuration into a
 * hidden page inside fl_content, plus a button in the slide-out menu, and switchViewWithId shows
 * one page at a time. Pop-up WebviewViews stack in listWebviewView above the menu pages; the back
 * key, page switches and pop-up closing all work on that stack. Device features requested by pages
 * run here. Results that arrive later go back through a remembered WebviewView and callback name,
 * so those fields must be set before the activity, sensor or service being waited on is started.
 */
package taltezo.common.hybridframe.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.data.MotionData;
import taltezo.common.hybridframe.data.PhotoList;
import taltezo.common.hybridframe.data.SpeechData;
import taltezo.common.hybridframe.data.UserLocation;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.streamradio.MusicPlayer;
import taltezo.common.hybridframe.streamradio.RadioElement;
import taltezo.common.hybridframe.tools.FileTools;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.InternalFileManager;
import taltezo.common.hybridframe.tools.KebbiRobotTools;
import taltezo.common.hybridframe.tools.MediaCtrManager;
import taltezo.common.hybridframe.tools.MediaPlayerTools;
import taltezo.common.hybridframe.tools.PlayMusicManager;
import taltezo.common.hybridframe.tools.RingTools;
import taltezo.common.hybridframe.tools.SocketIOTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.tools_not_used.AudioFileTools;
import taltezo.common.hybridframe.view.IconAdapter;
import taltezo.common.hybridframe.view.WebviewView;

import tw.org.taitra.miceiti.R;

/**
 * 主畫面：目前設定檔的每個目錄項目一個頁面 (HTML 資料包、網址或相簿)，加上標題列、選單與彈出的
 * WebviewView。頁面經 ExtCall 呼叫的功能在這裡執行，結果以 callBackToHTML 回到呼叫的頁面。
 */
public class MainActivity extends BasicActivity {

    private static final String TAG = "MainActivity";

    /**
     * Camera output is read from photo/photo.jpg under the external files dir, and signed images
     * from the same two names under its Download dir, so whatever writes those files must use
     * exactly these names.
     */
    public static final String FOLDER_NAME = "photo";
    public static final String FILE_NAME = "photo.jpg";

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
     * must stay distinct. The three scanner codes share one branch, and so do the three
     * file-to-barcode codes.
     */
    public static final int REQUEST_CAMERA_RETURN_RESULT = 1001;
    public static final int REQUEST_GALLERY_RETURN_RESULT = 1002;
    public static final int REQUEST_ALBUM_RETURN_RESULT = 1003;
    public static final int REQUEST_VIDEO_CAPTURE_RETURN_RESULT = 1004;
    public static final int REQUEST_ZXING_RETURN_RESULT = 1005;
    public static final int REQUEST_ZBAR_RETURN_RESULT = 1006;
    public static final int REQUEST_EZBILL_ZXING_RETURN_RESULT = 1007;
    public static final int REQUEST_INPUT_FILE_REQUEST_CODE = 1008;
    public static final int REQUEST_SIGNATURE_RETURN_RESULT = 1009;
    public static final int REQUEST_WRITE_SETTINGS_MAX_BRIGHT = 1010;
    public static final int REQUEST_WRITE_SETTINGS_DEFAULT_BRIGHT = 1011;
    public static final int REQUEST_OPEN_PDF_TO_PARSE_BARCODE = 1012;
    public static final int REQUEST_OPEN_IMAGE_TO_PARSE_BARCODE = 1013;
    public static final int REQUEST_OPEN_FILE_TO_PARSE_BARCODE = 1014;
    public static final int REQUEST_FILE_VIEWER_RETURN_RESULT = 1015;
    public static final int REQUEST_IMAGE_VIEWER_RETURN_RESULT = 1016;
    public static final int ACTION_LOCATION_SOURCE_SETTINGS = 1017;
    public static final int REQUEST_PDF_SHARE_RETURN_RESULT = 1018;

    // ---- 頁面
    private RelativeLayout rl_top_title;
    private TextView tv_title;
    private Button btn_back;
    private Button btn_menu;
    private Button btn_favorite;
    private FrameLayout fl_content;
    private ScrollView sv_menu;
    private LinearLayout ll_menu;
    public RelativeLayout rl_console_message;
    public TextView tv_console_message;

    /** 目錄頁面，依目錄 id */
    private final Map<String, View> menuViews = new LinkedHashMap<>();
    /**
     * Holds only the HTML, URL and call-method pages, while menuViews also holds image pages. Both
     * maps keep insertion order, which lets buildPages show the first configured page.
     */
    private final Map<String, WebviewView> menuWebviews = new LinkedHashMap<>();
    /**
     * Id of the menu page now visible. It stays null until a page is shown, and
     * getCurrentWebviewView falls back to it when no pop-up is open.
     */
    private String currentMenuId;
    /** 彈出的頁面，最後一個在最上面 */
    public List<WebviewView> listWebviewView = new ArrayList<>();

    // ---- 等待結果的頁面
    public WebviewView listenCameraWVV;
    /**
     * Page and callback name waiting for a camera, gallery, album, signature, video or scanner
     * result. The name is set to null after one delivery, so photoToPage's guard drops any later
     * result until a page registers again.
     */
    public String listenCameraCallbackName;
    public WebviewView listenFileParseBarcodeWVV;
    public String listenFileParseBarcodeCallback;
    public Bundle listenFileParseBarcodeBundle;
    public WebviewView listenGetNfcWVV;
    public String listenGetNfcCallback;
    public WebviewView listenGpsWVV;
    public String listenGpsCallbackName;
    public WebviewView currentLocationWVV;
    public String currentLocationCallbackName;
    public WebviewView applicationStatusWVV;
    public String applicationStatusCallbackName;
    public WebviewView listenNativeAdWVV;
    /**
     * isGetLocationAlways sends every new fix to listenGpsWVV. isGetLocationOneTimes sends only
     * the next fix to currentLocationWVV and is cleared by onNewLocation when it does.
     */
    public boolean isGetLocationAlways = false;
    public boolean isGetLocationOneTimes = false;
    /**
     * One-shot flag: the next onPause finishes the activity and clears the flag, so later pauses
     * behave normally.
     */
    public boolean onPauseGotoFinish = false;

    // ---- 相機、相簿與簽名
    public File mediaStorageDir;
    public Uri imageUri;
    public String mCameraPhotoPath;
    public ValueCallback<Uri[]> mUploadMessage;
    /**
     * Name of the page function that opened the camera or gallery. scaledBase64 and photoToPage
     * read imageMaxSidePixel and imageSignable only when this starts with openGoing;
     * clearOpenGoingImageFunctionParams resets it to empty.
     */
    public String functionName = "";
    public boolean imageRotateable;
    public boolean imageSignable;
    public String imageSignMessage;
    public int imageMaxSidePixel;
    /** 簽名面板給的最大邊長，0 為不限 */
    private int signMaxSidePixel;
    public boolean imageSaveOriginal;
    public boolean imageSaveCopy;

    // ---- 語音
    public SpeechData speechData;
    public boolean isListenAfterRead = false;
    /**
     * callSpeech treats this as a one-shot stop request: it clears the flag and stops the running
     * recognizer instead of starting speech.
     */
    public boolean isListenStop = false;
    private TextToSpeech tts;
    /**
     * Becomes true only when the engine's init listener reports SUCCESS. Until then withTts keeps
     * building a new engine instead of running actions directly.
     */
    private boolean ttsReady = false;
    /**
     * Rate and pitch are kept here so withTts can apply them when the engine is built later; the
     * setters also push them to an engine that already exists.
     */
    private float ttsRate = 1f;
    private float ttsPitch = 1f;
    private SpeechRecognizer speechRecognizer;
    /**
     * Recognizer language used when SpeechData gives none. It starts as the device locale's
     * language tag and is replaced by switchListenDefaultLanguage.
     */
    private String listenLanguage = Locale.getDefault().toLanguageTag();

    // ---- 媒體
    public MusicPlayer player;
    /**
     * Page that started the radio; listenPlayStatusChangeCallback reports playing or stopped to it
     * with radioCallback.
     */
    private WebviewView radioWVV;
    private String radioCallback;
    /**
     * True while a delayed radio stop is pending. The runnable clears it when it fires, and
     * setStopPlayRadio(false, …) clears it when cancelling.
     */
    private boolean readyStopPlayRadio = false;
    private PlayMusicManager playMusicManager;
    private InternalFileManager fileManager;
    private MediaCtrManager mediaCtrManager;
    private ContentObserver volumeObserver;
    private SensorEventListener shakeListener;

    /** loadPDF2Share 下載完 PDF 後一起分享的文字 */
    private String pdfShareText;

    // ---- 其他
    private KebbiRobotTools kebbiRobotTools;
    /**
     * One socket.io connection per page-chosen id; connecting with an id already in use
     * disconnects the old connection first.
     */
    private final Map<String, SocketIOTools> mapSocket = new HashMap<>();
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * At most one BLE scan is kept; startScanBeacon stops the previous callback before it
     * registers a new one.
     */
    private ScanCallback beaconScanCallback;
    /**
     * Registered by searchBluetooth. It is unregistered when a new search replaces it, and again
     * in onDestroy.
     */
    private BroadcastReceiver bluetoothReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered under the class name so other components can reach this instance through
        // ActivitySet; onDestroy removes the entry first.
        ActivitySet.add(MainActivity.class.getName(), this);

        // Camera photos are written as photo/photo.jpg under this directory, and onActivityResult
        // reads them back from there.
        mediaStorageDir = getExternalFilesDir(null);
        // The file cache lives in the DataConfig singleton, so it is built only once and survives
        // a recreated activity.
        if (DataConfig.getInstance().getFileCache() == null) {
            DataConfig.getInstance().setFileCache(new taltezo.common.hybridframe.data.FileCache(this));
        }
        fileManager = new InternalFileManager(this);
        mediaCtrManager = new MediaCtrManager(this);
        player = new MusicPlayer(this);

        rl_top_title = findViewById(R.id.rl_top_title);
        tv_title = findViewById(R.id.tv_title);
        btn_back = findViewById(R.id.btn_back);
        btn_menu = findViewById(R.id.btn_menu);
        btn_favorite = findViewById(R.id.btn_add_favorite);
        fl_content = findViewById(R.id.fl_content);
        sv_menu = findViewById(R.id.sv_menu);
        ll_menu = findViewById(R.id.ll_menu);
        rl_console_message = findViewById(R.id.rl_console_message);
        tv_console_message = findViewById(R.id.tv_console_message);
        btn_back.setOnClickListener(v -> onBackPressed());
        // The menu button toggles the menu: it opens when hidden and closes when visible.
        btn_menu.setOnClickListener(v -> openMenu(sv_menu.getVisibility() != View.VISIBLE));

        // Colours come before the pages so the title bar and menu are styled before the first page
        // is shown.
        applySettingsColors();
        buildPages();
        // Restores keep-screen-on from the preference. setScreenOn writes the value back, so the
        // choice survives restarts.
        setScreenOn(DataConfig.getInstance().getSharedPref().getBoolean(DataConfig.getInstance().getPref_set_screen_on(), false));
        // 頁面的第一次載入是 post 出去的：深層連結或通知的頁面在它之後開
        handler.post(() -> forwardPage(getIntent().getExtras()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first created the activity.
        setIntent(intent);
        forwardPage(intent.getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the top page is resumed: the top pop-up, or else the visible menu page. onPause
        // pauses the same page.
        WebviewView current = getCurrentWebviewView();
        if (current != null) {
            current.onResume();
        }
        callApplicationStatus("resume");
        // Checked on every resume, so a file shared while the app was in the background is picked
        // up when it returns.
        takeSharedFile();
    }

    /**
     * 別的 App 分享來的檔案 (Share 已存的路徑，或 App 開著時 Share 留下的 intent) 交給頁面：
     * 頁面以 getTempBase64Code 取得它的內容。
     */
    private void takeSharedFile() {
        // Each value is set to null once read, so every shared file is handed to the page only
        // once. A share intent without EXTRA_STREAM is dropped without setting a path.
        Intent share = DataConfig.getInstance().getShareIntent();
        if (share != null) {
            DataConfig.getInstance().setShareIntent(null);
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                DataConfig.getInstance().setShareFilePath(FileTools.uriToFile(this, uri).getAbsolutePath());
            }
        }
        if (DataConfig.getInstance().getShareFilePath() != null) {
            Log.d(TAG, "share file:" + DataConfig.getInstance().getShareFilePath());
            // Moving the path into temp_file_path is what lets a later getTempBase64Code call read
            // the file's content.
            DataConfig.getInstance().setTemp_file_path(DataConfig.getInstance().getShareFilePath());
            DataConfig.getInstance().setShareFilePath(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebviewView current = getCurrentWebviewView();
        if (current != null) {
            current.onPause();
        }
        callApplicationStatus("pause");
        // The flag is cleared before finish so a recreated activity does not inherit it.
        if (onPauseGotoFinish) {
            onPauseGotoFinish = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Location, sensor and volume listeners are removed and the speech engines released before
        // super.onDestroy, so none of them calls back into a destroyed page.
        ActivitySet.remove(MainActivity.class.getName());
        stopGPS();
        stopListenShake();
        stopListenVolumeChange();
        if (tts != null) {
            tts.shutdown();
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
        mediaCtrManager.releasePlayers();
        super.onDestroy();
    }

    /** 頁面呼叫 matomo 紀錄瀏覽 */
    @Override
    public void matomoTrackScreen(String title, String url) {
        super.matomoTrackScreen(title, url);
    }

    private void callApplicationStatus(String status) {
        // The status is recorded in DataConfig even when no page listens; a registered page also
        // gets "resume" or "pause" as a string.
        DataConfig.getInstance().setApplicationViewStatus(status);
        if (applicationStatusWVV != null && applicationStatusCallbackName != null) {
            applicationStatusWVV.callBackToHTMLByString(applicationStatusCallbackName, status);
        }
    }

    // =====================================================================================
    // 頁面、標題列與選單

    private void applySettingsColors() {
        taltezo.common.hybridframe.data.Settings settings = DataConfig.getInstance().getSettings();
        if (settings == null) {
            return;
        }
        // Color.parseColor throws on a malformed or missing value. The throw is only logged, and
        // any colours after the failing one stay at their layout defaults.
        try {
            rl_top_title.setBackgroundColor(Color.parseColor(settings.getTop_bg_color()));
            tv_title.setTextColor(Color.parseColor(settings.getTop_text_color()));
            sv_menu.setBackgroundColor(Color.parseColor(settings.getNav_menu_bg_color()));
        } catch (Exception e) {
            Log.d(TAG, "colors: " + e);
        }
    }

    /**
     * 目錄項目的頁面網址：HTML 資料包解壓在 getFilesDir()/id/ 下 (content 為頁面檔名，預設 index.html)，
     * 網址類型直接用 content。
     */
    private String pageUrl(DefineMenuItem item) {
        if (item.getType() == DataConfig.TYPE_URL) {
            return item.getContent();
        }
        String page = StringTools.replaceNullToEmpty(item.getContent());
        return "file://" + getFilesDir().getPath() + "/" + item.getId() + "/" + (page.isEmpty() ? "index.html" : page);
    }

    private void buildPages() {
        // Everything is cleared first, so reloadHtmlMenu can call this again without keeping pages
        // or menu buttons from the earlier configuration.
        fl_content.removeAllViews();
        ll_menu.removeAllViews();
        menuViews.clear();
        menuWebviews.clear();
        List<DefineMenuItem> items = DataConfig.getInstance().getCurrentDefineMenuItems();
        // With no configuration the activity shows an empty content area and an empty menu instead
        // of failing.
        if (items == null) {
            items = new ArrayList<>();
        }
        for (final DefineMenuItem item : items) {
            View page = null;
            int type = item.getType();
            // Only these types get a page. Phone, email, share and setting items get just a menu
            // button, handled by onMenuItemClick.
            if (type == DataConfig.TYPE_HTML || type == DataConfig.TYPE_URL || type == DataConfig.TYPE_HTML_CALLMETHOD) {
                // Mode 0 marks a menu page, while pushWebview builds pop-ups with mode 1.
                WebviewView wvv = new WebviewView(this, 0, pageUrl(item), item);
                menuWebviews.put(item.getId(), wvv);
                page = wvv.getView();
            } else if (type == DataConfig.TYPE_IMAGE_GRID || type == DataConfig.TYPE_IMAGE_SLIDER) {
                page = buildImagePage(item);
            }
            if (page != null) {
                // Pages start hidden; switchViewWithId makes exactly one visible.
                page.setVisibility(View.GONE);
                fl_content.addView(page);
                menuViews.put(item.getId(), page);
            }
            Button entry = new Button(this);
            // Falls back to the item id when the title is null or empty, so every button has a
            // label.
            entry.setText(StringTools.replaceNullToEmpty(item.getTitle()).isEmpty() ? item.getId() : item.getTitle());
            entry.setOnClickListener(v -> {
                // The menu is closed before acting, so a page switch or an external intent is not
                // left behind an open menu.
                openMenu(false);
                onMenuItemClick(item);
            });
            ll_menu.addView(entry);
        }
        // Menu entries and pages are added in configuration order, so the first item that has a
        // page is shown.
        if (!menuViews.isEmpty()) {
            switchViewWithId(menuViews.keySet().iterator().next());
        }
    }

    /**
     * 相簿：資料包的 photos.json (PhotoList) 是圖片清單，收藏與隱藏記在偏好設定；圖片格狀列表，
     * 點選後以 ImageFlipperActivity 或 SlideShowActivity 瀏覽。
     */
    private View buildImagePage(final DefineMenuItem item) {
        try {
            // Looks for photos.json inside the item's unpacked package folder, e.g.
            // <filesDir>/m1/photos.json.
            File list = new File(getFilesDir(), item.getId() + "/photos.json");
            if (list.exists()) {
                PhotoList photos = new Gson().fromJson(new String(FileTools.loadFile(list), "UTF-8"), PhotoList.class);
                DataConfig.getInstance().setListPhoto(photos.getListPhoto());
            }
            // Favourites and hidden images come from the saved preference, not from the package,
            // so they persist across package updates.
            String saved = DataConfig.getInstance().getSharedPref().getString(DataConfig.getInstance().getPref_photolist(), "");
            if (!saved.isEmpty()) {
                PhotoList kept = new Gson().fromJson(saved, PhotoList.class);
                DataConfig.getInstance().setListFavorite(kept.getListFavorite());
                DataConfig.getInstance().setListHidden(kept.getListHidden());
            }
            // transListToHashMap runs even when neither source existed, so it rebuilds from
            // whatever lists DataConfig already holds.
            DataConfig.getInstance().transListToHashMap();
        } catch (Exception e) {
            // Any read or JSON failure is logged; the grid is still built from the lists
            // DataConfig already holds.
            Log.e(TAG, "photos: " + e);
        }
        GridView grid = new GridView(this);
        // Grid items show three columns; slider items show one image per row.
        grid.setNumColumns(item.getType() == DataConfig.TYPE_IMAGE_GRID ? 3 : 1);
        // 幻燈片 (type 7) 列出收藏的圖片，SlideShowActivity 依收藏清單的位置開啟
        boolean slider = item.getType() == DataConfig.TYPE_IMAGE_SLIDER;
        grid.setAdapter(new IconAdapter(this, slider ? DataConfig.getInstance().getListFavorite() : DataConfig.getInstance().getListPhoto(),
                slider ? 1 : item.getType()));
        // position is an index into the list the adapter was given, so the slider passes a
        // favourites index and the grid a full-list index.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, item.getType() == DataConfig.TYPE_IMAGE_GRID ? ImageFlipperActivity.class : SlideShowActivity.class);
            intent.putExtra("index", position);
            intent.putExtra("target", "");
            startActivity(intent);
        });
        return grid;
    }

    private void onMenuItemClick(DefineMenuItem item) {
        int type = item.getType();
        // Phone, email, share and setting items open another screen or app and leave the visible
        // page unchanged.
        if (type == DataConfig.TYPE_PHONE) {
            callPhone(item.getContent());
        } else if (type == DataConfig.TYPE_EMAIL) {
            sendEmail(item.getContent());
        } else if (type == DataConfig.TYPE_SHARE) {
            shareMessage(item.getContent());
        } else if (type == DataConfig.TYPE_SETTING) {
            toActivityWithoutFinish(LockSettingActivity.class);
        } else {
            switchViewWithId(item.getId());
        }
    }

    public void switchViewWithId(String id) {
        // Ids without a page, such as phone or email items, are ignored, so the current page and
        // pop-ups stay as they are.
        if (!menuViews.containsKey(id)) {
            return;
        }
        // Pop-ups are closed top-down. Each removal may call its parent's close callback, and
        // removeNewWebviewItem always takes the last element, so the loop ends.
        while (!listWebviewView.isEmpty()) {
            removeNewWebviewItem(listWebviewView.get(listWebviewView.size() - 1));
        }
        for (Map.Entry<String, View> e : menuViews.entrySet()) {
            e.getValue().setVisibility(e.getKey().equals(id) ? View.VISIBLE : View.GONE);
        }
        currentMenuId = id;
        // findMenuItem never returns null; an unknown id yields an item with no title, shown as an
        // empty title.
        tv_title.setText(StringTools.replaceNullToEmpty(findMenuItem(id).getTitle()));
        btn_back.setVisibility(View.INVISIBLE);
    }

    /** 切到 id 的目錄頁面並開啟網址 */
    public void gotoURL(String id, String url) {
        switchViewWithId(id);
        WebviewView wvv = menuWebviews.get(id);
        if (wvv != null && StringTools.replaceNullToEmpty(url).length() > 0) {
            wvv.loadURL(url.contains("://") ? url : pageUrl(findMenuItem(id)).replaceFirst("[^/]*$", url));
        }
    }

    private DefineMenuItem findMenuItem(String id) {
        // Returns the first item whose id matches. Otherwise a fresh item with only the id is
        // returned, so callers can read its title or type without a null check.
        if (DataConfig.getInstance().getCurrentDefineMenuItems() != null) {
            for (DefineMenuItem item : DataConfig.getInstance().getCurrentDefineMenuItems()) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }
        DefineMenuItem item = new DefineMenuItem();
        item.setId(id);
        return item;
    }

    public void openMenu(boolean flag) {
        sv_menu.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /** 重新讀入目錄 */
    public void reloadHtmlMenu() {
        buildPages();
    }

    public TextView getTv_title() {
        return tv_title;
    }

    public void showTitleBar(boolean flag) {
        rl_top_title.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public String getTitleBarStatus() {
        // Returned as the string "true" or "false" so it can be passed to a page as is.
        return String.valueOf(rl_top_title.getVisibility() == View.VISIBLE);
    }

    /** 最上層的彈出頁面，沒有時為目前的目錄頁面 */
    public WebviewView getCurrentWebviewView() {
        if (!listWebviewView.isEmpty()) {
            return listWebviewView.get(listWebviewView.size() - 1);
        }
        // Null before any menu page is shown, and also when the visible page is an image grid,
        // since menuWebviews holds no entry for it.
        return currentMenuId == null ? null : menuWebviews.get(currentMenuId);
    }

    private WebviewView findWebview(String id) {
        // Pop-ups are searched first, oldest to newest, and menu pages only when no pop-up has
        // that id.
        for (WebviewView wvv : listWebviewView) {
            if (id.equals(wvv.getMenuItem().getId())) {
                return wvv;
            }
        }
        return menuWebviews.get(id);
    }

    private WebviewView pushWebview(String title, String id, String parentId, String url, boolean showTitle, String params, boolean zoom) {
        DefineMenuItem item = new DefineMenuItem();
        // Pop-ups without an id get "pop" plus the current time in ms, e.g. pop1700000000000, so
        // they can still be found by id.
        item.setId(StringTools.replaceNullToEmpty(id).isEmpty() ? "pop" + System.currentTimeMillis() : id);
        item.setTitle(title);
        // Mode 1 and isPop mark this as a pop-up. The view is added last to the FrameLayout, so it
        // is drawn above the menu pages and earlier pop-ups.
        WebviewView wvv = new WebviewView(this, 1, url, item);
        wvv.isPop = true;
        wvv.parent_id = parentId;
        wvv.setParams(params);
        if (zoom) {
            wvv.isAllowZoom = true;
            wvv.resetWebviewAllowZoom(true);
        }
        listWebviewView.add(wvv);
        fl_content.addView(wvv.getView());
        tv_title.setText(StringTools.replaceNullToEmpty(title));
        showTitleBar(showTitle);
        // The back button is shown whenever a pop-up is open; removeNewWebviewItem hides it again
        // when the last one closes.
        btn_back.setVisibility(View.VISIBLE);
        return wvv;
    }

    public WebviewView addNewWebviewItem(String title, String parentId, String url, boolean showTitle) {
        return pushWebview(title, null, parentId, url, showTitle, null, false);
    }

    /**
     * Box variants also register callbackForChildClosed on the parent page, which gets it once
     * when this pop-up closes.
     */
    public WebviewView addNewWebviewItemForBox(String title, String parentId, String url, String callbackForChildClosed) {
        WebviewView wvv = pushWebview(title, null, parentId, url, true, null, false);
        notifyParentOnClose(parentId, callbackForChildClosed);
        return wvv;
    }

    public WebviewView addNewWebviewItemForBoxWithoutTitleBar(String title, String parentId, String url, String callbackForChildClosed) {
        WebviewView wvv = pushWebview(title, null, parentId, url, false, null, false);
        notifyParentOnClose(parentId, callbackForChildClosed);
        return wvv;
    }

    /**
     * The same callback serves both as the parent's close callback and as the new page's on-loaded
     * callback that receives params.
     */
    public WebviewView addNewWebviewItemForBoxHaveParms(String title, String parentId, String url, String callbackForChildClosed, String params) {
        WebviewView wvv = pushWebview(title, null, parentId, url, true, params, false);
        notifyParentOnClose(parentId, callbackForChildClosed);
        callOnLoaded(wvv, callbackForChildClosed);
        return wvv;
    }

    /** 彈出一個框架頁面；isbox 時有標題列，載入後以 afterLoadCallback 把 params 交給新頁面 */
    public WebviewView addNewWebviewFrame(boolean isbox, String title, String parentId, String url, String afterLoadCallback, String params, boolean zoom) {
        WebviewView wvv = pushWebview(title, null, parentId, url, isbox, params, zoom);
        // Unlike the box variants, no close callback is registered on the parent here.
        callOnLoaded(wvv, afterLoadCallback);
        return wvv;
    }

    /** 頁面載入後以 callback 把 params 交給它 (WebviewView 只對 TYPE_HTML_CALLMETHOD 的項目這樣做) */
    private void callOnLoaded(WebviewView wvv, String callback) {
        wvv.setCallbackForLoaded(callback);
        // An empty or null callback leaves the item type unchanged, so no on-loaded call is made.
        if (StringTools.replaceNullToEmpty(callback).length() > 0) {
            wvv.getMenuItem().setType(DataConfig.TYPE_HTML_CALLMETHOD);
        }
    }

    private void notifyParentOnClose(String parentId, String callback) {
        // Nothing is registered when the parent id is null, the parent is not found, or the
        // callback is null.
        WebviewView parent = parentId == null ? null : findWebview(parentId);
        if (parent != null && callback != null) {
            parent.setCallbackForChildClosed(callback);
        }
    }

    /** 關閉彈出頁面，通知上一層頁面的 callbackForChildClosed */
    public void removeNewWebviewItem(WebviewView wvv) {
        // Pages not in the stack, such as menu pages, are ignored, so this never destroys a menu
        // WebView.
        if (!listWebviewView.remove(wvv)) {
            return;
        }
        fl_content.removeView(wvv.getView());
        // The view is detached before its WebView is destroyed, so nothing on screen keeps
        // referring to a destroyed WebView.
        wvv.getWebView().destroy();
        // The parent is looked up after the child left the stack. Its callback is cleared after
        // one call, so a later child closing does not fire it again unless it is registered again.
        WebviewView parent = wvv.parent_id == null ? null : findWebview(wvv.parent_id);
        if (parent != null && parent.getCallbackForChildClosed() != null) {
            parent.callBackToHTML(parent.getCallbackForChildClosed(), "");
            parent.setCallbackForChildClosed(null);
        }
        // When the last pop-up closes, the title bar, hidden back button and menu page title are
        // restored.
        if (listWebviewView.isEmpty()) {
            showTitleBar(true);
            btn_back.setVisibility(View.INVISIBLE);
            if (currentMenuId != null) {
                tv_title.setText(StringTools.replaceNullToEmpty(findMenuItem(currentMenuId).getTitle()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open menu closes first; a page's own goback callback comes before
        // WebView history; only then is the top pop-up closed; the exit prompt appears only on a
        // bare menu page.
        WebviewView current = getCurrentWebviewView();
        if (sv_menu.getVisibility() == View.VISIBLE) {
            openMenu(false);
        } else if (current != null && current.getGobackCallback() != null) {
            current.callBackToHTML(current.getGobackCallback(), "");
        } else if (current != null && current.getWebView().canGoBack()) {
            current.getWebView().goBack();
        } else if (!listWebviewView.isEmpty()) {
            removeNewWebviewItem(listWebviewView.get(listWebviewView.size() - 1));
        } else {
            exitApplication(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the system never finishes the activity on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void reloadWebview(String id) {
        WebviewView wvv = findWebview(id);
        if (wvv != null) {
            wvv.getWebView().reload();
        }
    }

    /**
     * Unlike reloadWebview, this clears the page and runs initData(0), reloading from the item's
     * start address instead of the current one.
     */
    public void reloadWebviewForBackground(String id) {
        WebviewView wvv = findWebview(id);
        if (wvv != null) {
            wvv.clearWebViewContent();
            wvv.initData(0);
        }
    }

    public void reloadAllWebview() {
        for (WebviewView wvv : menuWebviews.values()) {
            wvv.getWebView().reload();
        }
        for (WebviewView wvv : listWebviewView) {
            wvv.getWebView().reload();
        }
    }

    /** 離開程式；ask 時先確認 */
    public void exitApplication(boolean ask) {
        // finishAffinity closes this activity and the ones below it in the same task, not only
        // this one.
        if (!ask) {
            finishAffinity();
            return;
        }
        alert(getString(R.string.exit_app), getString(R.string.exit_app_detail));
        getAlert().setPositiveButton(getString(R.string.ok), v -> {
            getAlert().dismiss();
            finishAffinity();
        });
        getAlert().setNeutralButton(getString(R.string.cancel), v -> getAlert().dismiss());
    }

    /** 以新的設定檔網址重新啟動；path 為使用者 id (LauncherActivity 與 AlarmService 以它區分各使用者的資料) */
    public void restartLauncherActivity(String path, String url) {
        // A null path keeps the saved user id, and an empty url keeps the saved settings address;
        // each value given is saved before the launcher starts.
        if (path != null) {
            DataConfig.getInstance().getSharedPref().edit().putString(DataConfig.getInstance().getPref_userid(), path).apply();
        }
        if (StringTools.replaceNullToEmpty(url).length() > 0) {
            DataConfig.getInstance().setSettingsURL(url);
            DataConfig.getInstance().getSharedPref().edit().putString(DataConfig.getInstance().getPref_settingsURL(), url).apply();
        }
        Intent intent = new Intent(this, LauncherActivity.class);
        // CLEAR_TOP together with finish means the launcher starts fresh and this activity does
        // not stay behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** 換專案：清掉已存的設定與資料包再重新啟動 */
    public void restartLauncherActivityForChangeProject(String path, String url) {
        // Dropping the saved settings and the in-memory menu makes the launcher load the new
        // project's configuration instead of reusing the old one.
        DataConfig.getInstance().getSharedPref().edit().remove(DataConfig.getInstance().getPref_settings()).apply();
        DataConfig.getInstance().setCurrentDefineMenuItems(null);
        restartLauncherActivity(null, url);
    }

    /**
     * 由通知、深層連結或鬧鐘帶來的參數：web_id 的頁面開啟 web_content，display_top_title 決定標題列。
     */
    public void forwardPage(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Example: web_id news with web_content a.html, where news is a menu page, opens a.html in
        // that page. An unknown id with content opens a pop-up over the current page. An id
        // without content only switches to it.
        String webId = bundle.getString("web_id");
        String webContent = bundle.getString("web_content");
        if (StringTools.replaceNullToEmpty(webId).length() > 0) {
            String title = bundle.getString("web_title");
            if (StringTools.replaceNullToEmpty(webContent).length() > 0 && menuViews.containsKey(webId)) {
                gotoURL(webId, webContent);
            } else if (StringTools.replaceNullToEmpty(webContent).length() > 0) {
                addNewWebviewItemForBox(title, currentMenuId, webContent, null);
            } else {
                switchViewWithId(webId);
            }
            // The title-bar choice applies only when web_id is given; it defaults to showing the
            // bar.
            showTitleBar(bundle.getBoolean("display_top_title", true));
        }
        if (bundle.getString("payload") != null) {
            DataConfig.getInstance().setNotification_message(bundle.getString("payload"));
        }
        // App 關著時響的鬧鐘：Start 帶來 AlarmReceiver 的參數，如同 App 開著時交給 AlarmActivity
        if (AlarmReceiver.class.getName().equals(bundle.getString("from"))) {
            startActivity(new Intent(this, AlarmActivity.class).putExtras(bundle));
        }
    }

    /** 推播要存的資料：save_data_value 存在 save_data_key 下，頁面以 getDataByKey 讀取 */
    public void saveDataByNotification(Bundle bundle) {
        String key = bundle.getString("save_data_key");
        if (StringTools.replaceNullToEmpty(key).length() > 0) {
            // Stored under the preference key prefix plus "_" plus the given key, e.g.
            // <prefix>_token. A null value is saved as an empty string, and nothing is saved when
            // the key is empty.
            DataConfig.getInstance().getSharedPref().edit().putString(DataConfig.getInstance().getPref_key() + "_" + key,
                    StringTools.replaceNullToEmpty(bundle.getString("save_data_value"))).apply();
        }
        if (bundle.getString("payload") != null) {
            DataConfig.getInstance().setNotification_message(bundle.getString("payload"));
        }
    }

    /** App 在前景時收到推播：問使用者要不要前往推播的頁面 */
    public void confirmGotoPageForNotification(final Bundle bundle) {
        alert(StringTools.replaceNullToEmpty(bundle.getString("web_title")), StringTools.replaceNullToEmpty(bundle.getString("body")));
        // Only the OK button calls forwardPage; cancel just closes the dialog.
        getAlert().setPositiveButton(getString(R.string.ok), v -> {
            getAlert().dismiss();
            forwardPage(bundle);
        });
        getAlert().setNeutralButton(getString(R.string.cancel), v -> getAlert().dismiss());
    }

    // =====================================================================================
    // 螢幕與裝置

    public void setStatusBarBackgroundColor(String color) {
        // Color.parseColor throws on a malformed colour string, and this method does not catch it.
        getWindow().setStatusBarColor(Color.parseColor(color));
    }

    public void setScreenOn(boolean flag) {
        if (flag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        DataConfig.getInstance().getSharedPref().edit().putBoolean(DataConfig.getInstance().getPref_set_screen_on(), flag).apply();
    }

    public void switchFullscreen(boolean flag) {
        if (flag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Entering fullscreen hides the title bar and leaving it shows it, whatever its state was
        // before.
        showTitleBar(!flag);
    }

    /** 螢幕方向："landscape"、"portrait" 或 "auto"；landscapeShow 為 false 時橫向時隱藏標題列 */
    public void transitionOrientation(String orientation, boolean landscapeShow) {
        // Any value other than landscape or portrait, including null, returns the choice to the
        // system. That branch leaves the title bar as it is.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            showTitleBar(landscapeShow);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showTitleBar(true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public String getOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public void setScreenBrightest() {
        // Writing the system brightness needs the write-settings permission. onActivityResult
        // calls this again only when Settings.System.canWrite is true. The window override of 1f
        // also raises this window at once.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
    }

    public void setScreenDefaultBright() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the window override is reset; the system brightness value is left as it is.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    public void displayConsoleMessage(boolean display) {
        rl_console_message.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /** 標題列的收藏鈕：按下時回呼頁面 */
    public void showFavoriteButton(final boolean flag, final WebviewView wvv, final String callback) {
        // Posted to the UI thread so callers on other threads can change the button. The listener
        // is replaced each time, so only the latest page and callback are used.
        runOnUiThread(() -> {
            btn_favorite.setVisibility(flag ? View.VISIBLE : View.GONE);
            btn_favorite.setOnClickListener(v -> wvv.callBackToHTML(callback, ""));
        });
    }

    public boolean checkPermissionWriteExternalStorage() {
        return requestPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    // =====================================================================================
    // 其他 App

    public void callPhone(String phoneNumber) {
        // ACTION_DIAL only fills in the dialler; no call is placed without the user.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public void sendEmail(String email) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public void shareMessage(String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, ""));
    }

    /** 分享文字、網址與圖片 (有 bitmap 時以 FileProvider 分享圖檔；沒有時先在背景下載 imageUrl 的圖) */
    public void share(String text, String url, String imageUrl, String chooserTitle, Bitmap bitmap) {
        // With no bitmap but an image URL, the download runs on a thread. The retry is posted back
        // with imageUrl null, so it cannot loop. If the download yields no bitmap, the retry
        // shares text only.
        if (bitmap == null && StringTools.replaceNullToEmpty(imageUrl).length() > 0) {
            new Thread(() -> {
                Bitmap fetched = ImageTools.getBitmapFromURL(imageUrl);
                handler.post(() -> share(text, url, null, chooserTitle, fetched));
            }).start();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        String body = (StringTools.replaceNullToEmpty(text) + " " + StringTools.replaceNullToEmpty(url)).trim();
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("text/plain");
        if (bitmap != null) {
            // The image is always written to the same share.png in the external cache, so each
            // share overwrites the last one.
            File file = new File(getExternalCacheDir(), "share.png");
            if (ImageTools.saveBitmapToFile(bitmap, file.getPath(), Bitmap.CompressFormat.PNG)) {
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws. If saving fails, the intent stays plain text.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file));
                intent.setType("image/png");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        startActivity(Intent.createChooser(intent, StringTools.replaceNullToEmpty(chooserTitle)));
    }

    /** 頁面拿到的路徑是相對 getFilesDir() 的 (getFilePath、saveFileWithBase64、下載的 path)，絕對路徑照用 */
    private File appFile(String path) {
        // Example: docs/a.pdf becomes <filesDir>/docs/a.pdf, while /storage/x.pdf is used as
        // given.
        File file = new File(path);
        return file.isAbsolute() ? file : new File(getFilesDir(), path);
    }

    /** 以其他 App 開啟檔案：以 dstName 為檔名分享 */
    public void sendFileToOtherApp(Context context, String srcPath, String dstName, String intentType, String chooserTitle) {
        File file = appFile(srcPath);
        // A copy is made only when dstName differs from the file's own name; only the last segment
        // of dstName is used. If the copy fails, the original file is shared under its own name.
        if (StringTools.replaceNullToEmpty(dstName).length() > 0 && !dstName.equals(file.getName())) {
            File named = new File(new File(getCacheDir(), "share"), new File(dstName).getName());
            try {
                named.getParentFile().mkdirs();
                java.nio.file.Files.copy(file.toPath(), named.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                file = named;
            } catch (Exception e) {
                Log.e(TAG, "share as " + dstName + ": " + e);
            }
        }
        shareFile(file, StringTools.replaceNullToEmpty(intentType).contains("/") ? intentType : "*/*", null, dstName, chooserTitle);
    }

    private void shareFile(File file, String type, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, StringTools.replaceNullToEmpty(chooserTitle)));
    }

    public void installAPK(String filePath) {
        File apk = appFile(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apk), "application/vnd.android.package-archive");
        // NEW_TASK starts the package installer in its own task, and the read grant lets it open
        // the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // =====================================================================================
    // 檔案、下載與檢視

    public InternalFileManager getFileManager() {
        return fileManager;
    }

    public MediaCtrManager getMediaCtrManager() {
        return mediaCtrManager;
    }

    /** 下載進度回給頁面：{"status":"progress","progress":n}、{"status":"done","path":...}、{"status":"fail"} */
    private Handler downloadHandler(final WebviewView wvv, final String callback, final boolean withProgress, final boolean install) {
        // Bound to the main looper, so callbacks reach the page on the UI thread even though the
        // file manager reports from elsewhere.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Map<String, Object> result = new LinkedHashMap<>();
                // what 0 is progress (arg1 is the value), 1 is done with a path, 3 is failure. Any
                // other code is ignored, and progress is dropped when withProgress is false.
                if (msg.what == 0) {
                    if (!withProgress) {
                        return;
                    }
                    result.put("status", "progress");
                    result.put("progress", msg.arg1);
                } else if (msg.what == 1) {
                    String path = msg.getData().getString("path");
                    result.put("status", "done");
                    result.put("path", path);
                    if (install && path != null) {
                        // The path in the message is relative to getFilesDir, so it is joined with
                        // it before installing.
                        installAPK(new File(getFilesDir(), path).getPath());
                    }
                } else if (msg.what == 3) {
                    result.put("status", "fail");
                } else {
                    return;
                }
                if (wvv != null && callback != null) {
                    // Each result goes out as JSON, e.g. {"status":"progress","progress":40} or
                    // {"status":"done","path":"apk/app.apk"}.
                    wvv.callBackToHTMLByString(callback, new Gson().toJson(result));
                }
            }
        };
    }

    public void downloadFileFromURL(String url, String folder, String fileName, WebviewView wvv, String callback) {
        fileManager.downloadFileFromURL(folder, fileName, url, downloadHandler(wvv, callback, false, false));
    }

    public void downloadFileFromURLUseProgress(String url, String folder, String fileName, WebviewView wvv, String callback) {
        fileManager.downloadFileFromURLUseProgress(folder, fileName, url, downloadHandler(wvv, callback, true, false));
    }

    public void downloadImageFromURL(String url, String folder, String fileName, WebviewView wvv, String callback) {
        // Uses the progress download but passes withProgress false, so the page sees only the done
        // or fail result.
        fileManager.downloadFileFromURLUseProgress(folder, fileName, url, downloadHandler(wvv, callback, false, false));
    }

    public void downloadAPKFromURLUseProgress(String fileName, String url, WebviewView wvv, String callback) {
        // APKs always go to the apk folder, and the install flag opens the installer as soon as
        // the download is done.
        fileManager.downloadFileFromURLUseProgress("apk", fileName, url, downloadHandler(wvv, callback, true, true));
    }

    public void moveFile(String fromPath, String toPath, WebviewView wvv, String callback) {
        boolean ok = fileManager.moveFile(fromPath, toPath);
        // The page gets "true" or "false" as the move result.
        wvv.callBackToHTML(callback, String.valueOf(ok));
    }

    public void loadOpenPDF(String url, int versionCode) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putInt("version", versionCode);
        toActivityWithoutFinish(PDFViewerActivity.class, b);
    }

    public void loadPDF2View(String url, String accessToken, String title) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("key", accessToken);
        b.putString("display_name", title);
        toActivityWithoutFinish(PDFViewerActivity.class, b);
    }

    /** 下載 PDF 後分享 (mode 1)：PDFViewerActivity 傳回 pdf_path，分享它與 shareUrl */
    public void loadPDF2Share(String url, String accessToken, String title, String shareUrl) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("key", accessToken);
        b.putString("display_name", title);
        b.putInt("mode", 1);
        // Kept until REQUEST_PDF_SHARE_RETURN_RESULT arrives, where it becomes the text shared
        // along with the PDF.
        pdfShareText = shareUrl;
        toActivityForResult(PDFViewerActivity.class, REQUEST_PDF_SHARE_RETURN_RESULT, b);
    }

    public void loadOpenPDFWithKey(String key, String url, String hashcode) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("key", key);
        b.putString("timestamp", hashcode);
        toActivityWithoutFinish(PDFViewerActivity.class, b);
    }

    public void loadOpenImage(String title, String url, int versionCode) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        b.putInt("version", versionCode);
        toActivityWithoutFinish(ImageViewerActivity.class, b);
    }

    /** 以存在 getTempByKey 的 base64 開啟圖片 */
    public void loadOpenImage(String title, String key) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("base64", key);
        toActivityWithoutFinish(ImageViewerActivity.class, b);
    }

    public void loadOpenFile(String title, String url, int version, String fileFormat, String buttonAction, WebviewView wvv,
                             String callback, String message, String filename) {
        // The viewer's result later goes back through these two fields, so they are set before the
        // viewer starts.
        listenFileParseBarcodeWVV = wvv;
        listenFileParseBarcodeCallback = callback;
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        b.putInt("version", version);
        b.putString("format", fileFormat);
        b.putString("button_action", buttonAction);
        b.putString("callback", callback);
        b.putString("message", message);
        b.putString("filename", filename);
        toActivityForResult(FileViewerActivity.class, REQUEST_FILE_VIEWER_RETURN_RESULT, b);
    }

    public WebviewView getListenBarcodeWVV() {
        return listenFileParseBarcodeWVV;
    }

    // =====================================================================================
    // 相機、相簿與簽名

    public void clearOpenGoingImageFunctionParams() {
        // Resets every openGoing option, so a later plain camera or gallery call is not signed or
        // resized by an earlier request.
        functionName = "";
        imageRotateable = false;
        imageSignable = false;
        imageSignMessage = null;
        imageMaxSidePixel = 0;
        imageSaveOriginal = false;
        imageSaveCopy = false;
    }

    /** 簽名畫面把簽好的圖存到 Download/photo 下 */
    private void signatureFolder() {
        // The folder must exist before a signature panel opens, because onActivityResult reads
        // photo/photo.jpg from it.
        new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME).mkdirs();
    }

    public void openSignatureActivity() {
        openSignature(SignatureActivity.class, null, 0);
    }

    public void openSignatureActivity(String base64, int maxSidePixel) {
        openSignature(SignatureActivity.class, base64, maxSidePixel);
    }

    public void openCustomSignatureActivity(String base64, int maxSidePixel) {
        openSignature(CustomSignatureActivity.class, base64, maxSidePixel);
    }

    /** base64 為空字串時開沒有圖的面板；簽好的圖縮到最大邊長 maxSidePixel (0 為不限) */
    private void openSignature(Class<? extends Activity> panel, String base64, int maxSidePixel) {
        signatureFolder();
        // Stored for onActivityResult, which shrinks the signed image to this size; 0 leaves it at
        // full size.
        signMaxSidePixel = maxSidePixel;
        if (StringTools.replaceNullToEmpty(base64).isEmpty()) {
            toActivityForResult(panel, REQUEST_SIGNATURE_RETURN_RESULT);
            return;
        }
        Bundle b = new Bundle();
        b.putString("base64", base64);
        // The key is spelled maxSidePixcal, which is the key the panels look up.
        b.putInt("maxSidePixcal", maxSidePixel);
        toActivityForResult(panel, REQUEST_SIGNATURE_RETURN_RESULT, b);
    }

    /** 長邊超過 max (大於 0) 時等比縮小 */
    private static Bitmap fitMaxSide(Bitmap bitmap, int max) {
        // Example with max 1000: 4000x3000 takes the width branch, 800x1200 the height branch, and
        // 900x700 is returned unchanged. A null bitmap or a max of 0 or less also returns the
        // input.
        if (bitmap != null && max > 0 && (bitmap.getWidth() > max || bitmap.getHeight() > max)) {
            bitmap = bitmap.getWidth() >= bitmap.getHeight() ? ImageTools.scaleBitmapByWidth(bitmap, max) : ImageTools.scaleBitmapByHeight(bitmap, max);
        }
        return bitmap;
    }

    /** 圖片縮到最大邊長 (openGoing 功能給的，否則設定的) 後以 base64 回給頁面 */
    private String scaledBase64(Bitmap bitmap) {
        // Example: for openGoingCamera with imageMaxSidePixel 800 the limit is 800; for any other
        // function name, or 0, the configured DataConfig limit is used.
        int max = functionName.startsWith("openGoing") && imageMaxSidePixel > 0 ? imageMaxSidePixel : DataConfig.getInstance().getImageMaxSidePixel();
        return ImageTools.encodeJPGTobase64(fitMaxSide(bitmap, max));
    }

    private Bitmap readBitmap(Uri uri) {
        // try-with-resources closes the stream; an unreadable URI or failed decode yields null,
        // which reaches the page as an empty string.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "readBitmap: " + e);
            return null;
        }
    }

    /** 拍照或選圖的結果回給頁面；openGoing 功能要簽名時先開簽名畫面，簽好的圖再回給頁面 */
    private void photoToPage(Bitmap bitmap) {
        // Nothing happens when no page waits, so results of requests made without a callback are
        // dropped.
        if (listenCameraWVV == null || listenCameraCallbackName == null) {
            return;
        }
        // The photo is handed to the signature screen through DataConfig, and the
        // "getBase64"="DataConfig" extra tells the screen to read it from there.
        if (bitmap != null && functionName.startsWith("openGoing") && imageSignable) {
            DataConfig.getInstance().setBase64(ImageTools.encodeJPGTobase64(bitmap));
            Bundle b = new Bundle();
            b.putString("getBase64", "DataConfig");
            signatureFolder();
            // Set to 0 so the signed result is not shrunk in onActivityResult; scaledBase64 still
            // applies the openGoing limit when it goes to the page.
            signMaxSidePixel = 0;
            toActivityForResult(SignatureActivity.class, REQUEST_SIGNATURE_RETURN_RESULT, b);
            // Cleared so the signed image returning through photoToPage goes to the page instead
            // of opening the signature screen again.
            imageSignable = false;
            return;
        }
        // A null bitmap, from cancel or failure, reaches the page as an empty string.
        listenCameraWVV.callBackToHTMLByString(listenCameraCallbackName, bitmap == null ? "" : scaledBase64(bitmap));
        listenCameraCallbackName = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        boolean ok = resultCode == RESULT_OK;
        // This path is only used by the camera branch, which reads the photo/photo.jpg written
        // there.
        File photoFile = new File(new File(mediaStorageDir, FOLDER_NAME), FILE_NAME);
        switch (requestCode) {
            case REQUEST_CAMERA_RETURN_RESULT:
                // The photo is used only on RESULT_OK and when the file exists, so a cancelled
                // capture never sends an old photo.
                photoToPage(ok && photoFile.exists() ? BitmapFactory.decodeFile(photoFile.getPath()) : null);
                break;
            case REQUEST_VIDEO_CAPTURE_RETURN_RESULT:
                if (listenCameraWVV != null) {
                    // The page gets the video's content URI as a string, or an empty string on
                    // cancel or when no URI came back.
                    String path = ok && data != null && data.getData() != null ? data.getData().toString() : "";
                    listenCameraWVV.callBackToHTMLByString(listenCameraCallbackName, path);
                }
                listenCameraCallbackName = null;
                break;
            case REQUEST_GALLERY_RETURN_RESULT:
                photoToPage(ok && data != null && data.getData() != null ? readBitmap(data.getData()) : null);
                break;
            case REQUEST_ALBUM_RETURN_RESULT:
                // Only the first picked item is used; on cancel an empty list makes the page get
                // an empty string.
                List<Uri> uris = ok ? Matisse.obtainResult(data) : Collections.<Uri>emptyList();
                photoToPage(uris.isEmpty() ? null : readBitmap(uris.get(0)));
                break;
            case REQUEST_SIGNATURE_RETURN_RESULT:
                File signed = new File(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME), FILE_NAME);
                // The signature screen must both return OK with flag true and have written the
                // file; otherwise the page gets an empty string.
                boolean saved = ok && data != null && data.getBooleanExtra("flag", false) && signed.exists();
                photoToPage(saved ? fitMaxSide(BitmapFactory.decodeFile(signed.getPath()), signMaxSidePixel) : null);
                break;
            case REQUEST_ZXING_RETURN_RESULT:
            case REQUEST_ZBAR_RETURN_RESULT:
            case REQUEST_EZBILL_ZXING_RETURN_RESULT:
                // postMessage 帶了 callback；ExtCall.openScancode 沒帶，結果給目前頁面的 returnGetScancodeResult
                String code = ok && data != null ? StringTools.replaceNullToEmpty(data.getStringExtra("message")) : "";
                if (listenCameraWVV != null && listenCameraCallbackName != null) {
                    listenCameraWVV.callBackToHTMLByString(listenCameraCallbackName, code);
                } else if (getCurrentWebviewView() != null) {
                    getCurrentWebviewView().toScancodeToHTML(code);
                }
                listenCameraCallbackName = null;
                break;
            case REQUEST_INPUT_FILE_REQUEST_CODE:
                // The file chooser callback always gets a value, null on cancel, and is then
                // cleared. A camera photo path is used when the picker returned no URI.
                if (mUploadMessage != null) {
                    Uri[] results = null;
                    if (ok && data != null && data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    } else if (ok && mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                    mUploadMessage.onReceiveValue(results);
                    mUploadMessage = null;
                }
                break;
            case REQUEST_WRITE_SETTINGS_MAX_BRIGHT:
                // Brightness changes only if the user granted write-settings access on the screen
                // that just closed.
                if (Settings.System.canWrite(this)) {
                    setScreenBrightest();
                }
                break;
            case REQUEST_WRITE_SETTINGS_DEFAULT_BRIGHT:
                if (Settings.System.canWrite(this)) {
                    setScreenDefaultBright();
                }
                break;
            case REQUEST_OPEN_PDF_TO_PARSE_BARCODE:
            case REQUEST_OPEN_IMAGE_TO_PARSE_BARCODE:
            case REQUEST_OPEN_FILE_TO_PARSE_BARCODE:
                if (ok && data != null && data.getData() != null) {
                    File file = FileTools.uriToFile(this, data.getData());
                    // The saved bundle is copied so adding path and callback does not change the
                    // stored request.
                    Bundle b = listenFileParseBarcodeBundle == null ? new Bundle() : new Bundle(listenFileParseBarcodeBundle);
                    b.putString("path", file.getPath());
                    b.putString("callback", listenFileParseBarcodeCallback);
                    toActivityWithoutFinish(FileViewerActivity.class, b);
                } else if (listenFileParseBarcodeWVV != null) {
                    listenFileParseBarcodeWVV.callBackToHTMLByString(listenFileParseBarcodeCallback, "");
                }
                break;
            case REQUEST_PDF_SHARE_RETURN_RESULT:
                if (ok && data != null && data.getStringExtra("pdf_path") != null) {
                    // The PDF viewer supplies the path and display name; the display name becomes
                    // the share subject and pdfShareText the text.
                    shareFile(new File(data.getStringExtra("pdf_path")), "application/pdf", pdfShareText, data.getStringExtra("pdf_display_name"), "");
                }
                break;
            default:
                break;
        }
    }

    // =====================================================================================
    // 鬧鐘

    private static final Type ALARM_LIST_TYPE = new TypeToken<List<AlarmData>>() {}.getType();

    /** 排序規則同 OpenWebSocketService：AM/PM、時、分、標題 */
    private void sortAlarms() {
        // AM sorts before PM because "AM" < "PM". Hours are 0 to 11, so 12 o'clock, stored as 0,
        // sorts first in its half. Example: PM 0:30 before PM 2:05 before PM 2:10 Lunch before PM
        // 2:10 Tea.
        Collections.sort(DataConfig.getInstance().getListAlarm(), (a, b) -> {
            if (!StringTools.replaceNullToEmpty(a.getMeridiem()).equals(StringTools.replaceNullToEmpty(b.getMeridiem()))) {
                return StringTools.replaceNullToEmpty(a.getMeridiem()).compareTo(StringTools.replaceNullToEmpty(b.getMeridiem()));
            } else if (a.getHour() != b.getHour()) {
                return a.getHour() - b.getHour();
            } else if (a.getMinute() != b.getMinute()) {
                return a.getMinute() - b.getMinute();
            }
            return StringTools.replaceNullToEmpty(a.getAlarm_title()).compareTo(StringTools.replaceNullToEmpty(b.getAlarm_title()));
        });
    }

    /** 重新排程：先停 AlarmService，兩秒後再啟動，讓它重讀鬧鐘清單 */
    public void setAlarmService() {
        // The start is posted 2000 ms after the stop, so the service has stopped before it
        // restarts and reads the saved list again.
        sendPackageBroadcast(".alarm_service_stop");
        handler.postDelayed(() -> sendPackageBroadcast(".alarm_service_start"), 2000);
    }

    private AlarmData newAlarmIn(int minutes, int type, String title) {
        // Example: at 13:50 with minutes 15 the time is 14:05, stored as meridiem PM, hour 2,
        // minute 5.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        AlarmData data = new AlarmData();
        // The id is the creation time to the millisecond, e.g. 20240101093000123.
        data.setId(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()));
        data.setAlarm_title(title);
        data.setType(type);
        data.setRepeat(false);
        data.setStatus(true);
        data.setStop_ring_after_ok(true);
        data.setMeridiem(calendar.get(Calendar.HOUR_OF_DAY) > 11 ? "PM" : "AM");
        // Calendar.HOUR gives 0 to 11, matching the 12-hour form the sort and setupAlarm use.
        data.setHour(calendar.get(Calendar.HOUR));
        data.setMinute(calendar.get(Calendar.MINUTE));
        data.setSecond(calendar.get(Calendar.SECOND));
        return data;
    }

    private void addAlarm(AlarmData data) {
        // The alarm is added to the shared list, which is sorted and saved before the service
        // restarts.
        DataConfig.getInstance().getListAlarm().add(data);
        sortAlarms();
        DataConfig.getInstance().saveAlarmListToSharePreference();
        setAlarmService();
    }

    /** minutes 分鐘後的 GPS、音樂或響鈴鬧鐘 */
    public void setAlarmForType(int minutes, int type) {
        addAlarm(newAlarmIn(minutes, type, "提醒"));
    }

    /** minutes 分鐘後播放 url 的電台鬧鐘 */
    public void setAlarm(int minutes, String url) {
        AlarmData data = newAlarmIn(minutes, AlarmData.ALARM_BROADCAST, "鬧鐘");
        data.setChannel_content(url);
        addAlarm(data);
    }

    public String getAlarmList() {
        return new Gson().toJson(DataConfig.getInstance().getListAlarm(), ALARM_LIST_TYPE);
    }

    /**
     * 鬧鐘清單：add、update、delete、get、start、stop、removeall；parms 為鬧鐘的 JSON，或只有鬧鐘的 id
     * (刪除、取得、啟動與停止只看 id)。傳回結果的 JSON，找不到 id 時為 {"status":"not_found"}。
     */
    public String setupAlarm(String action, String parms) {
        List<AlarmData> list = DataConfig.getInstance().getListAlarm();
        AlarmData given = null;
        // parms is either alarm JSON or a bare id. A null parms leaves no alarm to look up.
        if (parms != null && parms.trim().startsWith("{")) {
            given = new Gson().fromJson(parms, AlarmData.class);
            // JSON without a meridiem is taken as 24-hour time: hour 14 becomes PM 2, and hour 12
            // becomes PM 0. When a meridiem is given, the hour is kept as sent.
            if (given.getMeridiem() == null) {
                given.setMeridiem(given.getHour() > 11 ? "PM" : "AM");
                given.setHour(given.getHour() % 12);
            }
        } else if (parms != null) {
            given = new AlarmData();
            given.setId(parms.trim());
        }
        AlarmData found = null;
        // The loop does not stop at a match, so if ids repeat, the last matching alarm is the one
        // used.
        if (given != null && given.getId() != null) {
            for (AlarmData a : list) {
                if (given.getId().equals(a.getId())) {
                    found = a;
                }
            }
        }
        String result;
        switch (StringTools.replaceNullToEmpty(action)) {
            case "add":
                if (given.getId() == null) {
                    given.setId(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()));
                }
                list.add(given);
                result = new Gson().toJson(given);
                break;
            case "update":
                if (found == null) {
                    return "{\"status\":\"not_found\"}";
                }
                // The whole alarm is replaced at the same index by the given object, so fields
                // missing from the JSON take Gson's defaults.
                list.set(list.indexOf(found), given);
                result = new Gson().toJson(given);
                break;
            case "delete":
                if (found == null) {
                    return "{\"status\":\"not_found\"}";
                }
                list.remove(found);
                result = "{\"status\":\"ok\"}";
                break;
            case "get":
                return found == null ? "{\"status\":\"not_found\"}" : new Gson().toJson(found);
            case "start":
            case "stop":
                if (found == null) {
                    return "{\"status\":\"not_found\"}";
                }
                // start and stop change only the status; all other fields are kept.
                found.setStatus("start".equals(action));
                result = new Gson().toJson(found);
                break;
            case "removeall":
                list.clear();
                result = "{\"status\":\"ok\"}";
                break;
            default:
                return "{\"status\":\"unknown_action\"}";
        }
        // Reached only by add, update, delete, start, stop and removeall; get and not-found cases
        // return earlier without saving or restarting the service.
        sortAlarms();
        DataConfig.getInstance().saveAlarmListToSharePreference();
        setAlarmService();
        return result;
    }

    // =====================================================================================
    // 電台、音樂與鈴聲

    public void playRadioURL(String name, String host, String url, String callback) {
        // The page is taken at play time, so later status updates go to the page that started the
        // radio, not to whatever page is on top then.
        radioWVV = getCurrentWebviewView();
        radioCallback = callback;
        player.play(new RadioElement(name, url));
    }

    public void stopRadio() {
        MusicPlayer.stopRealMediaPlayer();
    }

    public void playMusicURL(String url, String name) {
        player.play(new RadioElement(name, url));
    }

    public void stopMusic() {
        MusicPlayer.stopRealMediaPlayer();
    }

    /** 播放狀態改變時告訴播放電台的頁面：playing 或 stopped */
    public void listenPlayStatusChangeCallback() {
        // Reports only when a page started the radio with a callback; the status comes from the
        // player's static state.
        if (radioWVV != null && radioCallback != null) {
            radioWVV.callBackToHTMLByString(radioCallback, MusicPlayer.isPlayerStatus() ? "playing" : "stopped");
        }
    }

    /** seconds 秒後停止電台 (isStop 為 false 時取消) */
    public void setStopPlayRadio(boolean isStop, int seconds) {
        // Any pending stop is removed first, so at most one timer runs. seconds * 1000L uses long
        // math, so large values do not overflow int.
        handler.removeCallbacks(stopRadioRunnable);
        readyStopPlayRadio = isStop;
        if (isStop) {
            handler.postDelayed(stopRadioRunnable, seconds * 1000L);
        }
    }

    /**
     * Field of the activity so removeCallbacks can cancel exactly this runnable.
     */
    private final Runnable stopRadioRunnable = () -> {
        readyStopPlayRadio = false;
        stopRadio();
    };

    public boolean getReadyStopPlayRadioStatus() {
        return readyStopPlayRadio;
    }

    /** 1 鬧鐘鈴聲、其他為提示音 (raw ring2) */
    public void playRing(int type) {
        // Type 1 plays the ring tone through RingTools; any other value plays the ring2 sound with
        // vibration through a new PlayMusicManager.
        if (type == 1) {
            RingTools.PlayRingTone(this, type);
        } else {
            playMusicManager = new PlayMusicManager(this, 2, R.raw.ring2);
            playMusicManager.playBeepSoundAndVibrate();
        }
    }

    public void stopPlayRing() {
        RingTools.stopPlay();
    }

    public void stopPlayBeep() {
        // Closes and drops the beep manager; a second call does nothing.
        if (playMusicManager != null) {
            playMusicManager.close();
            playMusicManager = null;
        }
    }

    public int getCurrentVolume(int streamType) {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(streamType);
    }

    /**
     * Flags 0 changes the volume without showing the system volume panel.
     */
    public void setVolume(int streamType, int volume) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(streamType, volume, 0);
    }

    public void startListenVolumeChange(final String callback, final WebviewView wvv) {
        // Any earlier observer is removed, so only one is registered at a time.
        stopListenVolumeChange();
        volumeObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // The page gets the music stream volume as a string on every change under
                // Settings.System, not only volume changes.
                wvv.callBackToHTML(callback, String.valueOf(getCurrentVolume(AudioManager.STREAM_MUSIC)));
            }
        };
        // Observes all of Settings.System with descendants, which is where volume changes are
        // reported.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void stopListenVolumeChange() {
        if (volumeObserver != null) {
            getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }

    /** 搖晃：加速度超過重力 2.5 倍時回呼頁面，一秒內只算一次 */
    public void startListenShake(final String callback, final WebviewView wvv) {
        // Any earlier shake listener is removed first, so only the latest page and callback are
        // used.
        stopListenShake();
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        shakeListener = new SensorEventListener() {
            private long last;

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // Example: readings (0, 0, 25) m/s² give 25 / 9.81 ≈ 2.55, above 2.5, so a shake
                // is reported; a phone at rest reads about 1.
                double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                // Shakes within 1000 ms of the last reported one are ignored, so one motion does
                // not send a burst of callbacks.
                if (g > 2.5 && now - last > 1000) {
                    last = now;
                    wvv.callBackToHTML(callback, "");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // SENSOR_DELAY_UI gives a moderate event rate, enough to catch a shake without the fastest
        // sampling.
        sm.registerListener(shakeListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListenShake() {
        if (shakeListener != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
            shakeListener = null;
        }
    }

    // =====================================================================================
    // 語音：speechData 的 type 為 read (念出 text)、listen (聽寫)、record (念成檔案)

    private void withTts(Runnable action) {
        // Runs at once when the engine is ready. Otherwise a new engine is built and the action
        // runs inside its init callback; if init fails, the action is dropped.
        if (tts != null && ttsReady) {
            action.run();
            return;
        }
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                // Rate and pitch are applied at init because setters called before the engine
                // existed only stored them.
                tts.setSpeechRate(ttsRate);
                tts.setPitch(ttsPitch);
                action.run();
            }
        });
    }

    public void callSpeech() {
        // A local copy is taken so callbacks keep this request even if speechData is replaced
        // before they run.
        final SpeechData sd = speechData;
        if (sd == null) {
            return;
        }
        // A pending stop request takes priority over whatever type speechData holds.
        if (isListenStop) {
            isListenStop = false;
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
            return;
        }
        if ("listen".equals(sd.getType())) {
            listen(sd);
        } else if ("record".equals(sd.getType())) {
            withTts(() -> {
                // Output always goes to Download/tts.wav, so each record request overwrites the
                // previous file; the path is also stored in the SpeechData.
                File out = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tts.wav");
                sd.setMp3_path(out.getPath());
                tts.synthesizeToFile(sd.getText(), null, out, sd.getUtteranceId());
                // The page gets the file path right after synthesizeToFile is called.
                sd.getWvv().callBackToHTMLByString(sd.getCallback(), out.getPath());
            });
        } else {
            speakTextWithLanguage(sd.getLanguage(), sd.getText(), true, sd.getUtteranceId());
        }
    }

    public void speakTextWithLanguage(final String language, final String text, final boolean flush, final String utteranceId) {
        // A record request is sent to callSpeech, so a page that calls speak while in record mode
        // gets a file instead of sound.
        if (speechData != null && "record".equals(speechData.getType())) {
            callSpeech();
            return;
        }
        withTts(() -> {
            if (StringTools.replaceNullToEmpty(language).length() > 0) {
                // Underscores become hyphens so forLanguageTag can parse it: zh_TW becomes zh-TW.
                // An empty language keeps the engine's current one.
                tts.setLanguage(Locale.forLanguageTag(language.replace('_', '-')));
            }
            // flush true drops speech still queued; false appends this text after it.
            tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, utteranceId);
            // The page gets "true" once the text is queued, not when speaking ends.
            if (speechData != null && speechData.getWvv() != null) {
                speechData.getWvv().callBackToHTML(speechData.getCallback(), "true");
            }
        });
    }

    private void listen(final SpeechData sd) {
        // The recognizer is created once and reused; each call replaces its listener, so results
        // go to the latest request only.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        }
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is sent; no result, or an error, sends an empty string.
                sd.getWvv().callBackToHTMLByString(sd.getCallback(), texts == null || texts.isEmpty() ? "" : texts.get(0));
            }

            @Override
            public void onError(int error) {
                sd.getWvv().callBackToHTMLByString(sd.getCallback(), "");
            }

            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The request's own language wins; otherwise listenLanguage is used.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, StringTools.replaceNullToEmpty(sd.getLanguage()).isEmpty() ? listenLanguage : sd.getLanguage());
        speechRecognizer.startListening(intent);
    }

    public void switchListenDefaultLanguage(String language) {
        listenLanguage = language;
    }

    public void setRateForGoogleTTS(float rate) {
        ttsRate = rate;
        if (tts != null) {
            tts.setSpeechRate(rate);
        }
    }

    public void setPitchForGoogleTTS(float pitch) {
        ttsPitch = pitch;
        if (tts != null) {
            tts.setPitch(pitch);
        }
    }

    // =====================================================================================
    // 定位

    private String locationJson(Location location) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Example result: {"latitude":25.03,"longitude":121.56,"time":1700000000000}, with time in
        // ms since the epoch.
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("time", location.getTime());
        return new Gson().toJson(map);
    }

    private void onNewLocation(Location location) {
        // Every fix becomes the current location, is appended to the history, and the whole
        // history is saved again, so the stored list grows with each update.
        UserLocation userLocation = new UserLocation(location.getLatitude(), location.getLongitude(), location.getTime());
        DataConfig.getInstance().setCurrentLocation(userLocation);
        DataConfig.getInstance().getListUserLocation().add(userLocation);
        DataConfig.getInstance().saveUserLocationListToSharePreference();
        if (isGetLocationAlways && listenGpsWVV != null && listenGpsCallbackName != null) {
            listenGpsWVV.callBackToHTMLByString(listenGpsCallbackName, locationJson(location));
        }
        // The one-shot flag is cleared before the callback, so only the first fix after a request
        // is sent.
        if (isGetLocationOneTimes && currentLocationWVV != null) {
            isGetLocationOneTimes = false;
            currentLocationWVV.callBackToHTMLByString(currentLocationCallbackName, locationJson(location));
        }
    }

    /** 持續定位 (GPS 與網路)，每個新位置記入歷史並回給頁面 */
    @SuppressLint("MissingPermission")
    public void openGPS() {
        // With location off, the user is alerted and no listener is registered.
        if (!isOpenGps()) {
            alert(getString(R.string.alertmessage), getString(R.string.not_open_gps));
            return;
        }
        if (locationManager != null && locationListener != null) {
            // The old listener is removed first, so repeated calls do not stack updates.
            locationManager.removeUpdates(locationListener);
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = this::onNewLocation;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Each enabled provider sends updates at most every 5000 ms with no minimum
                // distance; both feed the same listener, so fixes from both arrive.
                locationManager.requestLocationUpdates(provider, 5000, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    public void stopGPS() {
        // Clearing the flag stops page callbacks even if an update is already queued.
        isGetLocationAlways = false;
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    /** 目前位置：有最近的位置就回傳，否則等下一個位置 */
    @SuppressLint("MissingPermission")
    public void getCurrentUserLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // GPS is tried before network. The first known fix is answered at once through
            // onNewLocation, which also stores it in the history.
            Location last = lm.isProviderEnabled(provider) ? lm.getLastKnownLocation(provider) : null;
            if (last != null) {
                onNewLocation(last);
                return;
            }
        }
        if (isOpenGps()) {
            // Without a known fix, one GPS update is requested, and onNewLocation answers the page
            // when it arrives.
            lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, this::onNewLocation, Looper.getMainLooper());
        } else {
            isGetLocationOneTimes = false;
            currentLocationWVV.callBackToHTMLByString(currentLocationCallbackName, "");
            alert(getString(R.string.alertmessage), getString(R.string.not_open_gps));
        }
    }

    public List<UserLocation> getListUserLocation() {
        return DataConfig.getInstance().getListUserLocation();
    }

    // =====================================================================================
    // 藍牙與 iBeacon

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Null means the device has no Bluetooth service, which the page sees as false.
        return manager == null ? null : manager.getAdapter();
    }

    public void initBluetoothAdapter(String callback, WebviewView wvv) {
        wvv.callBackToHTML(callback, String.valueOf(bluetoothAdapter() != null));
    }

    @SuppressLint("MissingPermission")
    public void onBluetooth(String callback, WebviewView wvv) {
        BluetoothAdapter adapter = bluetoothAdapter();
        // true when Bluetooth is already on or the enable request was accepted; a missing adapter
        // gives false.
        wvv.callBackToHTML(callback, String.valueOf(adapter != null && (adapter.isEnabled() || adapter.enable())));
    }

    @SuppressLint("MissingPermission")
    public void offBluetooth(String callback, WebviewView wvv) {
        BluetoothAdapter adapter = bluetoothAdapter();
        // true when Bluetooth is already off or the disable request was accepted.
        wvv.callBackToHTML(callback, String.valueOf(adapter != null && (!adapter.isEnabled() || adapter.disable())));
    }

    /** 已配對的裝置：[{"name":...,"address":...}] */
    @SuppressLint("MissingPermission")
    public void bluetoothList(String callback, WebviewView wvv) {
        List<Map<String, String>> list = new ArrayList<>();
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter != null) {
            // Only bonded devices are listed; a missing adapter gives an empty JSON array.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("name", device.getName());
                map.put("address", device.getAddress());
                list.add(map);
            }
        }
        wvv.callBackToHTMLByString(callback, new Gson().toJson(list));
    }

    /** 讓其他裝置找得到本機 */
    public void getBluetoothVisible(String callback, WebviewView wvv) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 300 seconds of visibility. The page gets "true" right after the request starts,
        // before the user answers.
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivity(intent);
        wvv.callBackToHTML(callback, "true");
    }

    /** 搜尋附近裝置，找到名稱為 deviceName 的裝置時回呼頁面 */
    @SuppressLint("MissingPermission")
    public void searchBluetooth(final String callback, final WebviewView wvv, final String deviceName) {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            wvv.callBackToHTML(callback, "false");
            return;
        }
        if (bluetoothReceiver != null) {
            // A new search replaces the earlier receiver, so results go only to the latest page
            // and callback.
            unregisterReceiver(bluetoothReceiver);
        }
        bluetoothReceiver = new taltezo.common.hybridframe.receiver.BluetoothDiscoveryReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An empty device name matches every found device. Each match is sent at once as
                // {"name":...,"address":...}, with a null name sent as empty.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && device != null
                        && (StringTools.replaceNullToEmpty(deviceName).isEmpty() || deviceName.equals(device.getName()))) {
                    wvv.callBackToHTMLByString(callback, "{\"name\":\"" + StringTools.replaceNullToEmpty(device.getName())
                            + "\",\"address\":\"" + device.getAddress() + "\"}");
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, filter);
        adapter.startDiscovery();
    }

    /**
     * iBeacon 掃描：廣播資料中 0x02 0x15 之後是 16 位元組 UUID 與各兩位元組的 major、minor。
     * 符合 uuid (空字串為全部) 的 beacon 以 [{"uuid","major","minor","rssi","identifier"}] 回給頁面；
     * seconds 大於 0 時掃描這麼久就停。
     */
    @SuppressLint("MissingPermission")
    public void startScanBeacon(final String uuid, final String identifier, final WebviewView wvv, final String callback, int seconds) {
        BluetoothAdapter adapter = bluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // No Bluetooth or no LE scanner sends an empty array and starts nothing.
        if (scanner == null) {
            wvv.callBackToHTMLByString(callback, "[]");
            return;
        }
        // Any running scan is stopped first, so only one scan callback is active.
        stopScanBeacon(uuid, identifier, wvv, callback);
        beaconScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord() == null) {
                    return;
                }
                byte[] r = result.getScanRecord().getBytes();
                // The bound i + 22 < r.length keeps the reads up to r[i + 21] inside the record.
                for (int i = 0; i + 22 < r.length; i++) {
                    if (r[i] == 0x02 && r[i + 1] == 0x15) {
                        byte[] id = new byte[16];
                        System.arraycopy(r, i + 2, id, 0, 16);
                        String hex = StringTools.byte2hex(id);
                        // 32 hex characters are grouped 8-4-4-4-12 with hyphens, the usual UUID
                        // form, so it can be compared with a page's uuid ignoring case.
                        String found = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                        // A non-matching UUID ends handling of this advertisement; an empty filter
                        // accepts every beacon.
                        if (!StringTools.replaceNullToEmpty(uuid).isEmpty() && !uuid.equalsIgnoreCase(found)) {
                            return;
                        }
                        Map<String, Object> beacon = new LinkedHashMap<>();
                        beacon.put("uuid", found);
                        // Big-endian two-byte values: bytes 0x01 0x02 give 258 for major.
                        beacon.put("major", ((r[i + 18] & 0xff) << 8) | (r[i + 19] & 0xff));
                        beacon.put("minor", ((r[i + 20] & 0xff) << 8) | (r[i + 21] & 0xff));
                        beacon.put("rssi", result.getRssi());
                        beacon.put("identifier", identifier);
                        // Each matching advertisement is sent alone as a one-element array, and
                        // the loop stops after the first beacon pattern in the record.
                        wvv.callBackToHTMLByString(callback, new Gson().toJson(Collections.singletonList(beacon)));
                        return;
                    }
                }
            }
        };
        scanner.startScan(beaconScanCallback);
        if (seconds > 0) {
            // A positive duration schedules the stop; 0, as in the four-argument overload, scans
            // until stopScanBeacon is called.
            handler.postDelayed(() -> stopScanBeacon(uuid, identifier, wvv, callback), seconds * 1000L);
        }
    }

    public void startScanBeacon(String uuid, String identifier, WebviewView wvv, String callback) {
        startScanBeacon(uuid, identifier, wvv, callback, 0);
    }

    @SuppressLint("MissingPermission")
    public void stopScanBeacon(String uuid, String identifier, WebviewView wvv, String callback) {
        BluetoothAdapter adapter = bluetoothAdapter();
        // The scan is stopped only if one is running and the adapter still has a scanner; the
        // callback is dropped either way.
        if (beaconScanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(beaconScanCallback);
        }
        beaconScanCallback = null;
    }

    public void startScanBeaconService() {
        sendPackageBroadcast(".open_scanbeacon");
    }

    public void stopScanBeaconService() {
        sendPackageBroadcast(".close_scanbeacon");
    }

    public void startOpenWebSocketService() {
        sendPackageBroadcast(".open_websocket");
    }

    private void sendPackageBroadcast(String suffix) {
        // The action is the package name plus the suffix, and setPackage limits delivery to this
        // app's receivers.
        Intent intent = new Intent(getPackageName() + suffix);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // =====================================================================================
    // WebSocket (socket.io)，以 id 區分連線

    public void connectWebSocket(String id, String url, HashMap<String, String> mapEventMethod, HashMap<String, String> mapParm,
                                 WebviewView wvv, String callback) {
        // An existing connection with the same id is closed first, so each id maps to one socket.
        disconnectWebSocket(id);
        SocketIOTools socket = new SocketIOTools(this, id, url, wvv, mapEventMethod, mapParm, callback);
        mapSocket.put(id, socket);
        socket.connectWebSocket();
    }

    public void emitMessageWebSocket(String id, String event, String message) {
        SocketIOTools socket = mapSocket.get(id);
        if (socket != null) {
            // Unknown ids are ignored, so emitting after a disconnect does nothing.
            socket.emitMessage(event, message);
        }
    }

    public void emitMessageWebSocket(String id, String event, String[] messages) {
        SocketIOTools socket = mapSocket.get(id);
        if (socket != null) {
            socket.emitMessage(event, (Object[]) messages);
        }
    }

    public void emitMessageWebSocket(String id, String event, String room, String message) {
        SocketIOTools socket = mapSocket.get(id);
        if (socket != null) {
            socket.emitMessage(event, room, message);
        }
    }

    public void joinRoomWebSocket(String id, String room) {
        // Joining and leaving rooms send "join" or "leave" events with the room name as the
        // message.
        emitMessageWebSocket(id, "join", room);
    }

    public void leaveRoomWebSocket(String id, String room) {
        emitMessageWebSocket(id, "leave", room);
    }

    public void disconnectWebSocket(String id) {
        // The socket is removed from the map before disconnecting, so it is no longer reachable
        // even if disconnecting fails.
        SocketIOTools socket = mapSocket.remove(id);
        if (socket != null) {
            socket.disConnect();
        }
    }

    // =====================================================================================
    // 機器人 (KebbiRobotTools)：mode 為開機問候語，power 為喚醒後的回應

    public void initKebbi(WebviewView wvv, String mode, String power, String callback) {
        // Any earlier KebbiRobotTools is released, so only one instance exists. Here the same
        // callback serves both constructor callbacks and wake-up listening is on.
        releaseKebbi();
        kebbiRobotTools = new KebbiRobotTools(this, wvv, callback, callback, mode);
        kebbiRobotTools.setWakeup_respon(StringTools.replaceNullToEmpty(power));
        kebbiRobotTools.setWakeupListen(true);
    }

    public void initKebbiWithoutListen(WebviewView wvv, String mode, String power, String callback) {
        releaseKebbi();
        // Passes null as the second callback and leaves wake-up listening off.
        kebbiRobotTools = new KebbiRobotTools(this, wvv, callback, null, mode);
        kebbiRobotTools.setWakeupListen(false);
    }

    public void releaseKebbi() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.releaseKebbi();
            kebbiRobotTools = null;
        }
    }

    public void enableKebbiListenWakeup(WebviewView wvv, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setWakeupWvv(wvv);
            kebbiRobotTools.setWakeupCallback(callback);
            kebbiRobotTools.setWakeupListen(true);
        }
    }

    public void disableKebbiListenWakeup() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setWakeupListen(false);
            kebbiRobotTools.setWakeupCallback(null);
        }
    }

    public void enableKebbiListenTouch(WebviewView wvv, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setTouchWvv(wvv);
            kebbiRobotTools.setTouchCallback(callback);
        }
    }

    public void disableKebbiListenTouch() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setTouchCallback(null);
        }
    }

    /** 一次性：下一個觸摸或聽到的話回給頁面，之後兩個監聽都取消；touchKey 之後開始聽 */
    public void callTouchAndASREvent(WebviewView wvv, String touchKey, String callback) {
        if (kebbiRobotTools != null) {
            // The same page and callback get the touch and the speech result. The cancel flag
            // makes whichever comes first cancel both listeners.
            kebbiRobotTools.setTouchWvv(wvv);
            kebbiRobotTools.setTouchCallback(callback);
            kebbiRobotTools.setAsrWvv(wvv);
            kebbiRobotTools.setAsrCallback(callback);
            kebbiRobotTools.setOnTouch_or_ASRCancelListen(true);
            kebbiRobotTools.letUserAskRobot(0);
        }
    }

    public void setKebbiResponText(String text) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setWakeup_respon(text);
        }
    }

    public void setKebbiLocation(String language) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setLocale(language);
        }
    }

    public void startKebbiTTS(String text, WebviewView wvv, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setTtsWvv(wvv);
            kebbiRobotTools.setTtsCallback(callback);
            kebbiRobotTools.startTTS(text);
        }
    }

    public void pauseKebbiTTS() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.pauseTTS();
        }
    }

    public void resumeKebbiTTS() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.resumeTTS();
        }
    }

    public void stopKebbiTTS() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.stopTTS();
        }
    }

    public void startKebbiASR(WebviewView wvv, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setAsrWvv(wvv);
            kebbiRobotTools.setAsrCallback(callback);
            kebbiRobotTools.letUserAskRobot(0);
        }
    }

    public void startKebbiLocalASR(WebviewView wvv, String[] commands, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setAsrWvv(wvv);
            kebbiRobotTools.setAsrCallback(callback);
            kebbiRobotTools.startLocalCommandASR(commands);
        }
    }

    public void startKebbiMixASR(WebviewView wvv, String[] commands, String callback) {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.setAsrWvv(wvv);
            kebbiRobotTools.setAsrCallback(callback);
            kebbiRobotTools.startMixCommandASR(commands);
        }
    }

    public void cancelKebbiASR() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.cancelAsr();
        }
    }

    /** 一個動作名稱、"random"，或 [{"code":...,"secondsOfDelay":n}] 的動作清單 */
    public void startKebbiMotion(String motion, WebviewView wvv, String callback) {
        if (kebbiRobotTools == null) {
            return;
        }
        kebbiRobotTools.setMotionWvv(wvv);
        kebbiRobotTools.setMotionCallback(callback);
        // Text starting with [ is read as a JSON list of MotionData; an empty list plays nothing.
        // Any other text is passed as one motion name.
        if (motion.trim().startsWith("[")) {
            List<MotionData> list = new Gson().fromJson(motion, new TypeToken<List<MotionData>>() {}.getType());
            if (!list.isEmpty()) {
                kebbiRobotTools.playMotions(list);
            }
        } else {
            kebbiRobotTools.startMotion(motion);
        }
    }

    public void stopKebbiMotion() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.stopMotion();
        }
    }

    public void pauseKebbiMotion() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.pauseMotion();
        }
    }

    public void resumeKebbiMotion() {
        if (kebbiRobotTools != null) {
            kebbiRobotTools.resumeMotion();
        }
    }

    // =====================================================================================
    // 登入、生物辨識與廣告：這些服務只有 stubs/ 的替身，沒有登入的使用者，也沒有廣告

    private static final String NOT_SIGNED_IN = "{\"status\":\"fail\",\"message\":\"no signed-in user\"}";
    private static final String AD_CALLBACK = "returnAdResult";
    private boolean nativeAdShowing = false;

    public void googleSignIn(WebviewView wvv, String callback) {
        // A null account is reported as the shared failure JSON; otherwise the account string goes
        // to the page as given.
        String account = GoogleSignIn.signIn(this);
        wvv.callBackToHTMLByString(callback, account == null ? NOT_SIGNED_IN : account);
    }

    public void googleSignOut(WebviewView wvv, String callback) {
        GoogleSignIn.signOut(this);
        wvv.callBackToHTMLByString(callback, "{\"status\":\"ok\"}");
    }

    public void googleSignInfo(WebviewView wvv, String callback) {
        String account = GoogleSignIn.getLastSignedInAccount(this);
        wvv.callBackToHTMLByString(callback, account == null ? NOT_SIGNED_IN : account);
    }

    public void lineLogin(String channelId, WebviewView wvv, String callback) {
        String profile = LineLoginApi.login(this, channelId);
        wvv.callBackToHTMLByString(callback, profile == null ? NOT_SIGNED_IN : profile);
    }

    /** 裝置沒有可用的生物辨識時回 {"status":"not_available"} */
    public void openBiometric(WebviewView wvv, String title, String message, String cancelText, String callback) {
        BiometricManager manager = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
        // A missing biometric service is treated as no hardware. Only BIOMETRIC_SUCCESS continues,
        // so any other answer sends not_available.
        int can = manager == null ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE : manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (can != BiometricManager.BIOMETRIC_SUCCESS) {
            wvv.callBackToHTMLByString(callback, "{\"status\":\"not_available\"}");
            return;
        }
        android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(this)
                .setTitle(StringTools.replaceNullToEmpty(title)).setDescription(StringTools.replaceNullToEmpty(message))
                .setNegativeButton(StringTools.replaceNullToEmpty(cancelText), getMainExecutor(),
                        (d, w) -> wvv.callBackToHTMLByString(callback, "{\"status\":\"cancel\"}")).build();
        prompt.authenticate(new android.os.CancellationSignal(), getMainExecutor(), new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                wvv.callBackToHTMLByString(callback, "{\"status\":\"success\"}");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                wvv.callBackToHTMLByString(callback, "{\"status\":\"fail\"}");
            }
        });
    }

    private void noAd(WebviewView wvv, String format) {
        if (wvv != null) {
            // Always uses the fixed returnAdResult callback, e.g.
            // {"format":"banner","status":"no_ad"}, so pages must define it to learn that no ad is
            // available.
            wvv.callBackToHTMLByString(AD_CALLBACK, "{\"format\":\"" + format + "\",\"status\":\"no_ad\"}");
        }
    }

    public void setBannerAd() {
        showBannerAd(true);
    }

    public void showBannerAd(boolean show) {
        // Only the no-ad report is made here; the show argument is not read.
        if (!AdLoader.hasAd("banner")) {
            noAd(getCurrentWebviewView(), "banner");
        }
    }

    public void setInterstitialAd() {
        if (!AdLoader.hasAd("interstitial")) {
            noAd(getCurrentWebviewView(), "interstitial");
        }
    }

    public void setRewardedAd() {
        if (!AdLoader.hasAd("rewarded")) {
            noAd(getCurrentWebviewView(), "rewarded");
        }
    }

    /** show 為 false 時收起原生廣告；沒有廣告可顯示時告訴頁面 */
    public void showNativeAd(boolean show, int seconds) {
        if (!show) {
            nativeAdShowing = false;
            return;
        }
        // The flag reflects whether a native ad exists. A positive seconds value schedules a call
        // that sets it back to false after that time.
        nativeAdShowing = AdLoader.hasAd("native");
        if (!nativeAdShowing) {
            noAd(listenNativeAdWVV, "native");
        } else if (seconds > 0) {
            handler.postDelayed(() -> showNativeAd(false, 0), seconds * 1000L);
        }
    }

    public boolean isHideNativeAdForGoback() {
        // Reports whether a native ad is shown, as tracked by showNativeAd.
        return nativeAdShowing;
    }
}
