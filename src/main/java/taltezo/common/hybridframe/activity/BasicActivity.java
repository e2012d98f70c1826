/*
 * Base screen behaviour shared by the app's activities. onCreate records the real screen size in
 * DataConfig and installs a layout scale factor: real width divided by a design width, taken from
 * the manifest's "design_width" metadata or else the screen width. onResume starts watching the
 * system auto-rotate setting and applies an orientation. It then checks DataConfig through
 * RestartAppTool and either leaves for LauncherActivity or re-applies the language saved by
 * changeLocale. Runtime permission requests set public boolean flags, and
 * onRequestPermissionsResult updates them once the system prompt closes. Helpers cover navigation,
 * a loading dialog driven by handler messages, Matomo tracking with one tracker cached in
 * DataConfig, user-agent strings, a delayed local notification and hiding the keyboard on outside
 * touches.
 */
package taltezo.common.hybridframe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.EditText;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.RestartAppTool;
import taltezo.common.hybridframe.tools.StringTools;

import im.quar.autolayout.AutoLayoutActivity;
import im.quar.autolayout.ScaleAdapter;
import im.quar.autolayout.config.AutoLayoutConfig;
import im.quar.autolayout.utils.ScreenUtils;

import java.util.Locale;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

import tw.org.taitra.miceiti.R;

/**
 * Subclasses must let onCreate, onResume and onPause reach this class. mRotationObserver is
 * created in onCreate and then used by the other two, so skipping super.onCreate makes onPause and
 * onResume throw.
 */
public abstract class BasicActivity extends AutoLayoutActivity {

    private final String TAG = "BasicActivity";

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     * PERMISSION_ALL appears only in the result handler, where it is treated like storage; on API
     * 23 and later, requestPermission and checkPermission return false for it without prompting.
     */
    public final static int PERMISSION_ALL = 100;
    public final static int PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
    public final static int PERMISSION_CAMERA = 102;
    public final static int PERMISSION_READ_PHONE_STATE = 103;
    public final static int PERMISSION_ACCESS_FINE_LOCATION = 104;
    public final static int PERMISSION_RECORD_AUDIO = 105;
    public final static int PERMISSION_ACCESS_COARSE_LOCATION = 106;

    /**
     * These flags are only ever set to true in this class, by a granted check or a granted result.
     * Nothing here resets them, so once true they stay true for the life of this activity
     * instance.
     */
    public boolean isPermission_WRITE_EXTERNAL_STORAGE = false;
    public boolean isPermission_CAMERA = false;
    /** The user answered the last camera prompt with no; cleared when the prompt opens again. */
    public boolean isPermission_CAMERA_refused = false;
    public boolean isPermission_READ_PHONE_STATE = false;
    public boolean isPermission_ACCESS_FINE_LOCATION = false;
    public boolean isPermission_RECORD_AUDIO = false;
    public boolean isPermission_COARSE_LOCATION = false;

    /**
     * 提示框
     */
    protected AlertDialog alert;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the activity is in the foreground.
     */
    private RotationObserver mRotationObserver;
    /**
     * Touched only inside myHandler, so it is always read and replaced on the main thread.
     */
    private ProgressDialog mProgdialog = null;
    /**
     * Width in design units that layout sizes are written against. It starts as the real screen
     * width and is replaced by the manifest's "design_width" metadata when that is present.
     */
    protected int designWidth;

    /**
     * Returns the dialog most recently built by alert(), or null before the first call.
     */
    public AlertDialog getAlert() {
        return alert;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must come first so that onPause and onResume have an observer even if a later step
            // in this block throws. Its Handler is bound to the main thread, which is where
            // onChange will run.
            mRotationObserver = new RotationObserver(new Handler());

            int[] wh = ScreenUtils.getRealScreenSize(this);
            DataConfig.getInstance().setScreenWidth(wh[0]);
            DataConfig.getInstance().setScreenHeight(wh[1]);

            designWidth = wh[0];
            Log.i("screen real size", wh[0] + "," + wh[1]);

            // When the application has metadata, it must hold "design_width" as an integer.
            // Otherwise the cast throws, the catch below swallows it, and AutoLayoutConfig.init is
            // never reached for this activity.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null) {
                if(applicationInfo.metaData != null) {
                    designWidth = (Integer)applicationInfo.metaData.get("design_width");
                }
            }

            AutoLayoutConfig.init(this, new ScaleAdapter() {
                @Override
                public float adapt(float designSize, int setUIWidthOrHeight, int designSizeWidthOrHeight) {
                    Log.d("screen size", setUIWidthOrHeight + "/" + designWidth);
                    // The scale is the actual size over designWidth; designSize and
                    // designSizeWidthOrHeight are ignored. For example, with a real width of 1080
                    // and a design_width of 750 the factor is 1080 / 750 = 1.44. designWidth is
                    // read on every call, so a later change to the field changes the scale.
                    float factor = setUIWidthOrHeight / (float) designWidth;
                    Log.d("screen scale", factor + "");
                    return factor;
                }
            });

        }catch (Exception ee){
            ee.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a hint to the runtime to collect; it may do nothing.
        System.gc();
    }

    @Override
    protected void onPause() {
        // Unregisters before the superclass pauses, mirroring startObserver in onResume, so the
        // setting is not watched while another screen is in front.
        mRotationObserver.stopObserver();
        super.onPause();
    }

    /**
     * Per-activity cache of the tracker. The shared instance lives in DataConfig so every activity
     * reuses one tracker.
     */
    protected Tracker matomoTracker = null;

    /**
     * Returns the DataConfig tracker if one exists. Otherwise it builds one only when the API URL
     * is non-empty and the site id is above 0, and stores it in DataConfig. When neither holds it
     * returns null, and because the field stays null the next call tries again.
     */
    protected Tracker getMatomoTracker() {
        if (matomoTracker == null) {
            if (DataConfig.getInstance().getTracker() != null) {
                matomoTracker = DataConfig.getInstance().getTracker();
            }else if(StringTools.replaceNullToEmpty(DataConfig.getInstance().getMatomo_api()).length() > 0 &&
                    DataConfig.getInstance().getMatomo_siteid() > 0){
                matomoTracker = TrackerBuilder.createDefault(DataConfig.getInstance().getMatomo_api(), DataConfig.getInstance().getMatomo_siteid())
                        .build(Matomo.getInstance(this));
                DataConfig.getInstance().setTracker(matomoTracker);
            }
        }

        return matomoTracker;
    }

    protected void matomoTrackScreen(String title, String url){
        if(getMatomoTracker() != null) {
            TrackHelper.track().screen(url)
                    .title(title)
                    .with(getMatomoTracker());
        }
    }

    /**
     * Records the exception as non-fatal, with title as its description. Nothing is sent when no
     * tracker can be obtained.
     */
    protected void matomoTrackException(Exception ex, String title){
        if(getMatomoTracker() != null) {
            TrackHelper.track().exception(ex)
                    .description(title).fatal(false)
                    .with(getMatomoTracker());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered and an orientation applied before the config check, so these
        // happen even when the check then sends the user away.
        mRotationObserver.startObserver();
        setScreenOrientation();

        // When the check fails, toActivity starts LauncherActivity and finishes this screen, and
        // the language step below is skipped.
        if(!RestartAppTool.checkDataConfigWithResult(this)){
            Log.d(TAG, "checkDataConfigWithResult");
            toActivity(LauncherActivity.class);
            return;
        }

        //language

        {
            // Reads the same preference file and key that changeLocale writes. On the first run
            // the stored value is "", which falls to the default branch of changeLocale and keeps
            // the system locale.
            SharedPreferences sharedata = getSharedPreferences("language", MODE_PRIVATE);
            String lang_name = sharedata.getString("name", "");
            Log.d("language", lang_name);
            changeLocale(lang_name);
        }


    }

    /**
     * 顯示提示框
     *
     * @param title
     * @param message
     */
    public void alert(String title, String message) {
        // Each call builds a new dialog and replaces the field; an earlier dialog is not dismissed
        // here. Any exception while building or showing is only printed.
        try {
            if (alert != null) {
                alert = null;
            }
            alert = new AlertDialog(this);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 開啟指定頁面
     *
     * @param toClass
     */
     public void toActivity(Class<? extends Activity> toClass) {
         // The current activity is finished after starting the target, so Back does not return to
         // it.
         Intent i = new Intent();
         i.setClass(this, toClass);
         startActivity(i);
         finish();
     }

    /**
     *
     * @param cls 類型
     * @param data 參數
     */
    public void toActivity(Class<? extends Activity> cls, Bundle data) {
        // Same as the one-argument form, but also copies the given bundle into the intent as
        // extras.
        Intent i = new Intent();
        i.setClass(this, cls);
        i.putExtras(data);
        startActivity(i);
        this.finish();
    }

    /**
     * Unlike toActivity, the current activity stays on the back stack.
     */
    public void toActivityWithoutFinish(Class<? extends Activity> cls, Bundle data) {
        Intent i = new Intent();
        i.setClass(this, cls);
        i.putExtras(data);
        startActivity(i);
    }
    public void toActivityWithoutFinish(Class<? extends Activity> cls) {
        Intent i = new Intent();
        i.setClass(this, cls);
        startActivity(i);
    }

    /**
     * 開啟指定頁面
     *
     * @param toClass
     */
    public void toActivityForResult(Class<? extends Activity> toClass, int requestCode) {
        // The result comes back through onActivityResult with the same requestCode; the current
        // activity is not finished.
        Intent i = new Intent();
        i.setClass(this, toClass);
        startActivityForResult(i, requestCode);
    }

    public void toActivityForResult(Class<? extends Activity> toClass, int requestCode, Bundle data) {
        Intent i = new Intent();
        i.setClass(this, toClass);
        i.putExtras(data);
        startActivityForResult(i, requestCode);
    }

    /**
     * 點擊螢幕收鍵盤
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs only for touches that no view consumed. If something has focus, the keyboard
        // is hidden and that call's result is returned instead of passing the event to the
        // superclass.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, before any view sees the event. The event is still
        // dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText can trigger hiding; a null or other view gives false. The touch
        // is compared against the view's rectangle in window coordinates, with strict bounds, so
        // the exact edge counts as outside. For a field at (100,200) sized 300x80, a touch at
        // (50,240) lies outside 100..400 by 200..280 and gives true.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private InputMethodManager imm;

    private void hideKeyboard(IBinder token) {
        // A view without a window has a null token, which is skipped. HIDE_NOT_ALWAYS leaves a
        // keyboard that was shown with SHOW_FORCED on screen.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Created during construction on the main thread, so onLoadingWait and onLoadingClose may be
     * called from any thread and the dialog work still runs on the main thread. what 0 closes the
     * dialog, what 1 replaces it, and any other value is ignored.
     */
    final protected Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mProgdialog != null) {
                        mProgdialog.dismiss();
                    }
                    break;
                case 1:
                    // An existing dialog is dismissed first, so repeated waits never stack more
                    // than one dialog.
                    if (mProgdialog != null) {
                        mProgdialog.dismiss();
                    }
                    // Indeterminate and cancelable, so the user can close it with Back before
                    // onLoadingClose is called.
                    mProgdialog = ProgressDialog.show(BasicActivity.this, getString(R.string.data_processing), getString(R.string.please_wait), true, true);
                    break;
            }
        }

    };

    public void onLoadingWait() {
        myHandler.sendEmptyMessage(1);
    }

    public void onLoadingClose() {
        myHandler.sendEmptyMessage(0);
    }

    /**
     * A main-thread Handler with no message handling of its own, for subclasses to post work to.
     */
    protected Handler handler = new Handler();

    /**
     * Returns true only when the permission is already granted, or below API 23. Otherwise it
     * opens the system prompt and returns false, and the answer later reaches
     * onRequestPermissionsResult with the same code. A code without a case returns false without
     * prompting.
     */
    public boolean requestPermission(int request_code) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            switch (request_code) {
                case PERMISSION_CAMERA: {

                    int permission_camera = checkSelfPermission(Manifest.permission.CAMERA);
                    Log.d("PERMISSION_CAMERA", "" + permission_camera);
                    if (permission_camera == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_CAMERA = true;
                        return true;
                    }

                    // Cleared before prompting, so that after this prompt the flag reflects only
                    // its answer.
                    this.isPermission_CAMERA_refused = false;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, request_code);
                }
                break;
                case PERMISSION_ACCESS_FINE_LOCATION: {

                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.d("PERMISSION_ACCESS_FINE_LOCATION", "" + permission_location);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_ACCESS_FINE_LOCATION = true;
                        return true;
                    }

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request_code);
                }
                break;
                case PERMISSION_ACCESS_COARSE_LOCATION: {

                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    Log.d("PERMISSION_ACCESS_COARSE_LOCATION", "" + permission_location);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_COARSE_LOCATION = true;
                        return true;
                    }

                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request_code);
                }
                break;
                case PERMISSION_READ_PHONE_STATE: {

                    int permission_phone_state = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    Log.d("PERMISSION_READ_PHONE_STATE", "" + permission_phone_state);
                    if (permission_phone_state == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_READ_PHONE_STATE = true;
                        return true;
                    }

                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, request_code);
                }
                break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE: {

                    int permission_write = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Log.d("PERMISSION_WRITE_EXTERNAL_STORAGE", "" + permission_write);
                    if (permission_write == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_WRITE_EXTERNAL_STORAGE = true;
                        Log.d("isPermission_WRITE_EXTERNAL_STORAGE", "" + this.isPermission_WRITE_EXTERNAL_STORAGE);
                        return true;
                    }

                    // Write and read storage are asked together under one code, but only the write
                    // permission is checked, here and in the result handler.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request_code);
                }
                break;
                case PERMISSION_RECORD_AUDIO: {

                    int permission_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    Log.d("PERMISSION_RECORD_AUDIO", "" + permission_audio);
                    if (permission_audio == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_RECORD_AUDIO = true;
                        return true;
                    }

                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, request_code);
                }
                break;
            }

            return false;
        } else {
            // Below API 23, permissions are granted at install, so the listed flags are set and
            // the call reports success.
            this.isPermission_WRITE_EXTERNAL_STORAGE = true;
            this.isPermission_CAMERA = true;
            this.isPermission_READ_PHONE_STATE = true;
            this.isPermission_ACCESS_FINE_LOCATION = true;
            this.isPermission_RECORD_AUDIO = true;

            return true;
        }
    }

    /**
     * Same checks as requestPermission, but it never opens a prompt. It returns false when the
     * permission is not granted or the code has no case.
     */
    public boolean checkPermission(int request_code) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            switch (request_code) {
                case PERMISSION_CAMERA: {

                    int permission_camera = checkSelfPermission(Manifest.permission.CAMERA);
                    Log.d("PERMISSION_CAMERA", "" + permission_camera);
                    if (permission_camera == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_CAMERA = true;
                        return true;
                    }
                }
                break;
                case PERMISSION_ACCESS_FINE_LOCATION: {

                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.d("PERMISSION_ACCESS_FINE_LOCATION", "" + permission_location);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_ACCESS_FINE_LOCATION = true;
                        return true;
                    }
                }
                break;
                case PERMISSION_ACCESS_COARSE_LOCATION: {

                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    Log.d("PERMISSION_ACCESS_COARSE_LOCATION", "" + permission_location);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_COARSE_LOCATION = true;
                        return true;
                    }
                }
                break;
                case PERMISSION_READ_PHONE_STATE: {

                    int permission_phone_state = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    Log.d("PERMISSION_READ_PHONE_STATE", "" + permission_phone_state);
                    if (permission_phone_state == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_READ_PHONE_STATE = true;
                        return true;
                    }
                }
                break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE: {

                    int permission_write = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Log.d("PERMISSION_WRITE_EXTERNAL_STORAGE", "" + permission_write);
                    if (permission_write == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_WRITE_EXTERNAL_STORAGE = true;
                        Log.d("isPermission_WRITE_EXTERNAL_STORAGE", "" + this.isPermission_WRITE_EXTERNAL_STORAGE);
                        return true;
                    }
                }
                break;
                case PERMISSION_RECORD_AUDIO: {

                    int permission_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    Log.d("PERMISSION_RECORD_AUDIO", "" + permission_audio);
                    if (permission_audio == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_RECORD_AUDIO = true;
                        return true;
                    }
                }
                break;
            }

            return false;
        } else {
            this.isPermission_WRITE_EXTERNAL_STORAGE = true;
            this.isPermission_CAMERA = true;
            this.isPermission_READ_PHONE_STATE = true;
            this.isPermission_ACCESS_FINE_LOCATION = true;
            this.isPermission_RECORD_AUDIO = true;

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case re-reads the actual state with checkSelfPermission rather than trusting
        // grantResults; grantResults is only used for the storage log line. Only the camera case
        // records a refusal.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_ALL:
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    Log.d("權限您已設定成功!", "grantResults.size:" + grantResults.length);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_write = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission_write == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_WRITE_EXTERNAL_STORAGE = true;
                        Log.d("isPermission_WRITE_EXTERNAL_STORAGE", "" + this.isPermission_WRITE_EXTERNAL_STORAGE);
                    }
                }
                break;
            case PERMISSION_CAMERA:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_camera = checkSelfPermission(Manifest.permission.CAMERA);
                    if (permission_camera == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_CAMERA = true;
                        Log.d("isPermission_CAMERA", "" + this.isPermission_CAMERA);
                    } else {
                        this.isPermission_CAMERA_refused = true;
                    }
                }
                break;
            case PERMISSION_READ_PHONE_STATE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_phone_state = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permission_phone_state == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_READ_PHONE_STATE = true;
                        Log.d("isPermission_READ_PHONE_STATE", "" + this.isPermission_READ_PHONE_STATE);
                    }
                }
                break;
            case PERMISSION_ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_ACCESS_FINE_LOCATION = true;
                        Log.d("isPermission_ACCESS_FINE_LOCATION", "" + this.isPermission_ACCESS_FINE_LOCATION);
                    }
                }
                break;
            case PERMISSION_ACCESS_COARSE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_location = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permission_location == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_COARSE_LOCATION = true;
                        Log.d("isPermission_COARSE_LOCATION", "" + this.isPermission_COARSE_LOCATION);
                    }
                }
                break;
            case PERMISSION_RECORD_AUDIO:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    if (permission_audio == PackageManager.PERMISSION_GRANTED) {
                        this.isPermission_RECORD_AUDIO = true;
                        Log.d("isPermission_RECORD_AUDIO", "" + this.isPermission_RECORD_AUDIO);
                    }
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);
        // Reached only for changes the manifest declares this activity handles itself. Both
        // branches only log the real screen size, and nothing is recalculated.
        Log.d(TAG, "onConfigurationChanged:" + getRequestedOrientation());

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Configuration.ORIENTATION_LANDSCAPE");
            int[] wh = ScreenUtils.getRealScreenSize(this);
            Log.d(TAG, "w:" + wh[0] + ", h:" + wh[1]);
        } else {
            Log.d(TAG, "Configuration.????");
            int[] wh = ScreenUtils.getRealScreenSize(this);
            Log.d(TAG, "w:" + wh[0] + ", h:" + wh[1]);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    public String getDefaultUserAgentString() {

        String userAgentDefault = "";

        // WebSettings.getDefaultUserAgent exists from API 17. On older versions, or if it throws,
        // the JVM's http.agent property is used instead, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgentDefault = WebSettings.getDefaultUserAgent(getApplicationContext());
            } catch (Exception e) {
                userAgentDefault = System.getProperty("http.agent");
            }
        } else {
            userAgentDefault = System.getProperty("http.agent");
        }

        Log.d(TAG, "default user-agent " + userAgentDefault);

        return userAgentDefault;

    }

    ///custom user-agent <*app_code*>/<*version_name*> (android - <*android_version*> - <*phone_brand*> <*phone_name*>)
    public String getCustomUserAgentString() {

        // Produces something like "app/1.2.0 (android - 10 - BRAND DEVICE)". Any exception, such
        // as missing metadata or a missing "app_code" reading, returns the empty string, because
        // the return sits in finally.
        String userAgent = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            String versionName = pInfo.versionName;

            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String app_code = applicationInfo.metaData.getString("app_code");

            // Turns a null versionName into the text "null" rather than failing later.
            versionName = "" + versionName;
            String androidVersion = Build.VERSION.RELEASE;
            String phoneBrand = Build.BRAND;
            String phoneName = Build.DEVICE;

            userAgent = app_code + "/" + versionName + " (android - " + androidVersion + " - " + phoneBrand + " " + phoneName + ")";

            Log.d(TAG, "custom user-agent " + userAgent);

        } catch (Exception ex) {
            Log.e("exception:", ex.toString());
        } finally {
            return userAgent;
        }
    }

    public void sendNotification(String messageTitle, String messageBody, Integer badge, Integer timeSecond) {

        Log.d("messageTitle", messageTitle);
        Log.d("messageBody", messageBody);
        Log.d("badge", badge + "");
        Log.d("delay", timeSecond + "");

        // The alarm delivers this explicit broadcast to AlarmReceiver with action "newMessage" and
        // the title, body and badge extras.
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("newMessage");
        intent.putExtra("title", messageTitle);
        intent.putExtra("body", messageBody);
        intent.putExtra("badge", badge);

        // Request code 0, the same component and the "newMessage" action make every call map to
        // the same PendingIntent, because extras are not part of that match; FLAG_UPDATE_CURRENT
        // puts this call's extras in it. A newer setExact on it replaces any alarm still waiting,
        // so only one delayed notification is pending at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // timeSecond must be non-null and at most 2147483, so that timeSecond * 1000 stays within
        // int. For example, 30 schedules the alarm 30000 ms after now. RTC_WAKEUP wakes the device
        // when the alarm fires.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // set most precise timing alarm
        alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + timeSecond * 1000, pendingIntent);
    }

    public void changeLocale(String lang) {

        // Changes the configuration object that Resources holds, then applies it. Views already
        // inflated keep their old strings until they are recreated.
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // Only three codes are mapped, and "en_US" gives language-only English with no country.
        // Any other value, including "", uses the JVM default locale. A null lang throws here.
        switch (lang) {
            case "zh_TW":
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh_CN":
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "en_US":
                config.locale = Locale.ENGLISH;
                break;
            default:
                config.locale = Locale.getDefault();
                break;
        }

        resources.updateConfiguration(config, dm);

        // The value is stored as given, even when unmapped, and onResume passes it back in on
        // every resume. commit writes synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("language", MODE_PRIVATE).edit();
        editor.putString("name", lang).commit();
    }

    public void restartApp(Activity activity, Class<?> activityClass) {
        // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task, removing this
        // task's existing activities.
        Intent intent = new Intent(activity, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        //处理完后杀掉原有进程
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    //GPS
    public boolean isOpenGps() {
        // The result depends only on the GPS provider being enabled.
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Sends an implicit broadcast with action "q2w" carrying a command string in the "message"
     * extra; the two methods below differ only in that string. Whatever is registered for that
     * action handles the command, and nothing is returned here.
     */
    public void afoBotWackUpServiceStatus() {

        Intent intent = new Intent("q2w");
        intent.putExtra("message", "WackUpServiceStatus");
        sendBroadcast(intent);
    }

    public void afoBotStartWackUpService() {

        Intent intent = new Intent("q2w");
        intent.putExtra("message", "StartWackUpService");
        sendBroadcast(intent);
    }

    public void afoBotStopWackUpService() {

        Intent intent = new Intent("q2w");
        intent.putExtra("message", "StopWackUpService");
        sendBroadcast(intent);
    }

    //Java Screen Rotation
    private class RotationObserver extends ContentObserver {
        ContentResolver mResolver;

        /**
         * Uses the main-thread Handler from onCreate, so onChange runs where
         * setRequestedOrientation may be called.
         */
        public RotationObserver(Handler handler) {
            super(handler);
            mResolver = getContentResolver();
        }

        //Received rotation changes for the screen
        @Override
        public void onChange(boolean selfChange) {
            // Each change to the auto-rotate setting re-applies the orientation rules while the
            // activity is resumed.
            super.onChange(selfChange);
            Log.i(TAG, "getRequestedOrientation():" + getRequestedOrientation());
            setScreenOrientation();
        }

        public void startObserver() {
            // notifyForDescendants is false, so only this exact setting's URI triggers onChange.
            mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void stopObserver() {
            mResolver.unregisterContentObserver(this);
        }
    }

    protected boolean isAutoRotateOn() {
        // A missing setting reads as 0, meaning auto-rotate is off.
        return (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    /**
     * Rules: with auto-rotate off, or a locked portrait request, nothing changes. A landscape or
     * sensor-landscape request becomes sensor landscape, turning between the two landscape sides.
     * Any other request, such as unspecified, becomes unspecified so the sensor decides.
     */
    protected void setScreenOrientation() {

        Log.i(TAG, "getRequestedOrientation:" + getRequestedOrientation());
        Log.i(TAG, "isAutoRotateOn:" + isAutoRotateOn());

        if (!isAutoRotateOn()) {
            return;
        }

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return;
        }

        try {
            // This overload has no default and throws SettingNotFoundException when the setting is
            // missing; that is caught and printed, and the orientation is left alone.
            int screenchange = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
            Log.i(TAG, "screenchange:" + screenchange);
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {

                if (screenchange == 1) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {

                if (screenchange == 1) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }
}
