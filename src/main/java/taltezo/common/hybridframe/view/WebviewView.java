/*
 * Wraps one WebView page for MainActivity: the constructor inflates the layout, configures
 * settings and clients, then loads source_url through initData. The WebViewClient routes links:
 * other schemes go to outside apps, loads during a page load or to the same host stay here, and
 * other web links open new box views. Page scripts reach the app through the MyJavaScript bridge,
 * registered as ExtCall; most of its methods post work to myHandler and answer by loading a
 * javascript: URL that calls a named page function. Pending results are tracked in mainActivity
 * fields naming a view and callback, so a later request overwrites an earlier one.
 */
package taltezo.common.hybridframe.view;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.StringTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.org.taitra.miceiti.R;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.codec.binary.Base64;
import taltezo.common.hybridframe.activity.EzBillZXingScanner;
import taltezo.common.hybridframe.activity.LockSettingActivity;
import taltezo.common.hybridframe.activity.ZBarScanner;
import taltezo.common.hybridframe.activity.ZXingScanner;
import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.FileCache;
import taltezo.common.hybridframe.data.GpsList;
import taltezo.common.hybridframe.data.InternalFileCache;
import taltezo.common.hybridframe.data.NFCData;
import taltezo.common.hybridframe.data.SocketData;
import taltezo.common.hybridframe.data.SpeechData;
import taltezo.common.hybridframe.data.UserLocation;
import taltezo.common.hybridframe.tools.AESTools;
import taltezo.common.hybridframe.tools.AudioRecordTools;
import taltezo.common.hybridframe.tools.BadgeTools;
import taltezo.common.hybridframe.tools.BarcodeTools;
import taltezo.common.hybridframe.tools.Debug;
import taltezo.common.hybridframe.tools.DeviceUuidFactory;
import taltezo.common.hybridframe.tools.FileTools;
import taltezo.common.hybridframe.tools.GsonTools;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.MediaPlayerTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.tools.URLRequestTools;
import taltezo.common.hybridframe.tools_not_used.AudioFileTools;

/**
 * Each instance is created with a MainActivity as its context and owns its own WebView, handler
 * and ExtCall bridge. The activity keeps the instances in listWebviewView, which closeWebview
 * searches by menu item id.
 */
public class WebviewView {
    private Context ctx;
    private MainActivity mainActivity;
    private View view;
    private WebSettings webSettings;
    private WebView webView;
    private View mask;
    private FrameLayout flVideoContainer;
    private View error;
    private Button btn_reload;
    private ProgressDialog mProgdialog = null;
    /**
     * Starts true so the first initData loads source_url. It becomes false when a real page
     * finishes and true again after message 2 or an about:blank finish. While it is false,
     * initData only scrolls to the top, or reloads once the page has moved away from source_url.
     */
    private boolean mustReload = true;
    /**
     * The address that initData loads and compares against. It is fixed at construction and does
     * not follow in-page navigation.
     */
    private String source_url;
    /**
     * Read only by initView, which runs inside the constructor before any caller can change this
     * field, so a new view always starts with zoom off. Later changes go through
     * resetWebviewAllowZoom.
     */
    public boolean isAllowZoom = false;
    /**
     * Marks views opened on top of another view. Only these views copy the page title into the
     * activity title bar when their menu item has no title. Only these views can be removed by
     * closeSelf or closeWebview; a base view shows a toast instead.
     */
    public boolean isPop = false;
    /**
     * Cleared in onPageStarted and set in onPageFinished for any URL other than about:blank.
     * shouldOverrideUrlLoading applies its routing rules (not-back mode, PDF viewer, same host,
     * new box) only while this is true, so navigations reported during a load stay in this view.
     */
    public boolean isPageFinished = false;
    /**
     * Self reference, set first in the constructor. Inside anonymous Runnable and listener classes
     * 'this' means the inner object, so that code passes wvv whenever mainActivity must know which
     * view and page to answer.
     */
    public WebviewView wvv = null;
    /**
     * When true, any link that reaches the routing step after the page has finished loads in this
     * same view. No PDF, domain or new-box handling is applied.
     */
    public boolean notBackMode = false;
    /**
     * Name of the page function that receives generated barcode images. postMessage's genBarcode
     * branch replaces it with the caller's callback. The new name then stays in effect for later
     * genBarcode calls, including calls made directly to the bridge method.
     */
    public String returnGetBarcodeResult = "returnGetBarcodeResult";
    /**
     * toScancodeToHTML calls this page function with the scanned text.
     */
    public String returnGetScancodeResult = "returnGetScancodeResult";
    /**
     * Page function registered by setBackButtonCallback; null means none is registered. It is only
     * stored here and exposed through getGobackCallback.
     */
    private String gobackCallback = null;
    /**
     * Supplies three things: the id used in tracking calls, the parent id for views opened from
     * this one, and the key that closeWebview matches. Its type decides whether page finishes
     * trigger callbackForLoaded.
     */
    private DefineMenuItem menuItem;
    /**
     * Name of a page function in this parent view, meant for when a child box closes.
     * popWebviewBox, popWebviewBoxWithoutTitlebar, popWebviewBoxHaveParms and popWebviewFrame set
     * it, and getCallbackForChildClosed exposes it.
     */
    public String callbackForChildClosed;
    /**
     * Set from popWebviewFrame's beforeCloseCallback key and exposed through
     * getCallbackForClickClose.
     */
    public String callbackForClickClose;
    /**
     * Optional text handed to callbackForLoaded. When it is non-empty it is passed as a quoted,
     * escaped string; when it is empty or null the function is called with no arguments.
     */
    public String params;
    public String parent_id;
    /**
     * Page function run after each page finish. It runs only for menu items of type
     * TYPE_HTML_CALLMETHOD.
     */
    public String callbackForLoaded;

    // 0: 頁面載入完成，2: 載入錯誤
    private Handler myHandler = new Handler() {
        // The Handler is created without a Looper, so it runs on the thread that constructs this
        // object. That same thread creates the WebView in initView, which is why bridge methods
        // post their WebView and UI work here. The 1 sent by onPageStarted matches neither branch
        // below.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The loaded callback fires on every finish, not only the first load: about:blank
                // and later in-page navigations also trigger it. With callbackForLoaded "onReady"
                // and params "x", the page runs onReady('x'); with no params it runs onReady().
                if (menuItem.getType() == DataConfig.TYPE_HTML_CALLMETHOD) {
                    if (StringTools.replaceNullToEmpty(params).length() > 0) {
                        callBackToHTMLByString(callbackForLoaded, params);
                    } else {
                        callBackToHTML(callbackForLoaded, "");
                    }
                }
            } else if (msg.what == 2) {
                // Setting mustReload here means the reload button's initData(0) reloads
                // source_url, instead of only checking the scroll position.
                mustReload = true;
                error.setVisibility(View.VISIBLE);
            }
        }
    };



    /**
     * The Context must be the hosting MainActivity. Fields are assigned before initView because
     * the listeners it installs read menuItem and mainActivity. initView must run before initData
     * because initData's posted runnable loads into webView. openUrlMode only reaches initData's
     * log line.
     */
    public WebviewView(Context ctx, int openUrlMode, String target_url, DefineMenuItem item) {
        wvv = this;
        this.ctx = ctx;
        // A Context of any other class makes this cast throw ClassCastException, before any view
        // is built.
        mainActivity = (MainActivity) ctx;
        source_url = target_url;
        menuItem = item;
        initView();
        initData(openUrlMode);

    }



    /**
     * Builds the view tree and installs the settings, the ExtCall bridge and both clients; it does
     * not load anything, because initData does that afterwards. The inflater fetched first is only
     * checked for presence: a missing service throws AssertionError, while the layout itself is
     * inflated through View.inflate.
     */
    private void initView() {
        Log.d("WebviewView","initView zoom:" + isAllowZoom);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            throw new AssertionError("LayoutInflater not found.");
        }
        // getView returns this inflated root for the activity to attach. The lookups below fetch
        // the WebView, mask, video container, error layout and reload button from it.
        view = View.inflate(ctx, R.layout.view_webview, null);
        webView = view.findViewById(R.id.webView);
        // The resource cache is shared by all of the app's WebViews, so creating any new view
        // empties it for every open view. Form data and history are cleared too, so a new view
        // starts with an empty back list.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        mask = view.findViewById(R.id.mask);
        flVideoContainer = view.findViewById(R.id.flVideoContainer);
        error = view.findViewById(R.id.layout_error);
        btn_reload = view.findViewById(R.id.btn_reload);
        // Reload button on the error layout. It blanks the page through loadURL, then calls
        // initData(0). A real reload happens only while mustReload is true, which message 2 and
        // about:blank finishes set.
        btn_reload.setOnClickListener(view -> {


            clearWebViewContent();

            initData(0);

        });

        webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);

        // JavaScript must stay on for the ExtCall bridge, and for every javascript: callback URL
        // that loadURL sends back to the page.
        webSettings.setJavaScriptEnabled(true); // 支援 js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支援js 自動打開窗口
        webSettings.setAllowContentAccess(true);

        // A wide viewport combined with overview mode lays pages out at their declared width and
        // then zooms out to fit the screen. SINGLE_COLUMN asks the WebView to reflow content into
        // one column.
        webSettings.setUseWideViewPort(true);//將圖片調整至適合 webView
        webSettings.setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支援內容重新佈局
        webSettings.setLoadWithOverviewMode(true);//縮小內容以適合螢幕



        // With geolocation enabled, location requests from pages reach
        // onGeolocationPermissionsShowPrompt below.
        webSettings.setGeolocationEnabled(true);
        // Fixed at 100 percent, so the system font-size setting does not scale page text.
        webSettings.setTextZoom(100);//預設文字大小
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        resetWebviewAllowZoom( isAllowZoom) ;


        // Media can start without a user tap, so pages can autoplay audio and video.
        webSettings.setMediaPlaybackRequiresUserGesture(false);//讓影音自動播放


        // Every callback string built in this class targets window.ExtCall.responseResult, so this
        // name must stay in step with those strings.
        webView.addJavascriptInterface(
                new MyJavaScript(mainActivity), "ExtCall");


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // Every navigation is reported through matomoTrackScreen with this view's menu id.
                // In-place loads go through view.loadUrl directly, so they are not tracked a
                // second time by loadURL.
                mainActivity.matomoTrackScreen("shouldOverrideUrlLoading webview:" + menuItem.getId() , url);
                Log.d("shouldOverrideUrlLoading source_url : ",StringTools.replaceNullToEmpty(source_url));
                Log.d("shouldOverrideUrlLoading prve_url : ",StringTools.replaceNullToEmpty(view.getOriginalUrl()));
                Log.d("shouldOverrideUrlLoading target_url : ",StringTools.replaceNullToEmpty(url));

                //判斷是否是 fb 的連結
                if (url.toLowerCase().startsWith("fb://")){

                    String fbPath = url.toLowerCase().replace("fb://page/","").replace("fb://profile/","");
                    PackageManager packageManager = mainActivity.getPackageManager();



                    try {


                        PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana",0);
                        Log.d("com.facebook.katana","versionCode:" + packageInfo.versionCode);

                        String uri  = "fb://page/" + fbPath;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        mainActivity.startActivity(intent);


                    }catch (PackageManager.NameNotFoundException e){
                        // The fallback puts the same stripped path on the site's https address and
                        // opens it with whatever app handles web links.
                        String uri = "https://www.facebook.com/" + fbPath;

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        mainActivity.startActivity(intent);
                    }

                    return true;
                }else if (url.toLowerCase().startsWith("file://") ||
                        url.toLowerCase().startsWith("http://") ||
                        url.toLowerCase().startsWith("https://")){

                }else {
                    // Any scheme other than file, http and https, such as tel:, mailto: or
                    // market:, goes to the system as a VIEW intent in a new task. If no app can
                    // take it, the exception is only printed. True is still returned, so the page
                    // stays where it is.
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainActivity.startActivity(intent);

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                    return true;
                }

                // Play Store detail links are web URLs, but they are still sent out as an intent
                // so a store app can open them. This check runs regardless of isPageFinished.
                if (url.toLowerCase().startsWith("https://play.google.com/store/apps/details?id=")){
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainActivity.startActivity(intent);

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    return true;
                }


                //頁面載入完成後才分流新網址
                if (isPageFinished) {

                    //如果這是不回頭模式的webview，就直接在此頁面打開新網址
                    if ( notBackMode ){
                        // In not-back mode, every link that gets here replaces the current page in
                        // this view.
                        Log.d("not back mode",url);
                        view.loadUrl(url);
                        return true;
                    }else if ( url.toLowerCase().startsWith("http://")||
                            url.toLowerCase().startsWith("https://")){


                        // The check runs on the lowercased URL, so ".PDF" also matches, but a link
                        // with a query after the file name, such as "a.pdf?v=2", does not. A match
                        // opens a new box whose address is the viewer prefix followed by the
                        // original URL, with this view's menu id as the parent.
                        if (url.toLowerCase().endsWith(".pdf")){ //pdf 連結透過線上檢視器開啟

                            mainActivity.addNewWebviewItemForBox("", getMenuItem().getId(), "https://docs.google.com/viewer?url=" + url, null);
                            return true;

                        }




                        String prevURL = StringTools.replaceNullToEmpty(view.getOriginalUrl());
                        //假設 prve_url 有內容，去比較 targe_url domain 是否有包含 prev_url 的 domain ，有的話直接在當前 webview 開啟
                        if (prevURL.length() > 0) {

                            Log.d("domainURL","before replace:" + prevURL);

                            //取ㄧ下 domain
                            prevURL = prevURL.replace("http://","");
                            prevURL = prevURL.replace("https://","");
                            int lastIndexOfSlash = prevURL.indexOf("/"); //取第一個 "/" ，只取網站的 domain，不含多餘的路徑
                            prevURL = prevURL.substring(0,lastIndexOfSlash);

                            Log.d("domainURL","after replace:" + prevURL);


                            if (url.contains(prevURL)){ //相同網域，直接開啟
                                view.loadUrl(url);
                                return true;
                            }

                        }



                        // Web links to other hosts open a new box with this view's menu id as the
                        // parent, and this page stays unchanged underneath.
                        mainActivity.addNewWebviewItemForBox("", getMenuItem().getId(), url,null);
                        return true;

                    }
                }

                view.loadUrl(url);
                return true;
            }


            // onPageStarted clears isPageFinished on every start, so navigations reported while a
            // page is loading, such as redirects, go straight to the load-in-place line of
            // shouldOverrideUrlLoading. The empty message 1 matches neither branch in myHandler.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("should","onPageStarted " + url);
                isPageFinished = false;
                myHandler.sendEmptyMessage(1);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("should","onPageFinished " + url);


                // An about:blank finish leaves mustReload true and isPageFinished false, so the
                // next initData reloads source_url. Any other finish marks the page as loaded.
                // Message 0 is sent in both cases.
                if ( url.equals("about:blank") ) {
                    mustReload = true;
                } else {
                    mustReload = false;
                    isPageFinished = true;
                }

                myHandler.sendEmptyMessage(0);



            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            // A menu item that has a title keeps it, so nothing is done in that branch. Without
            // one, only popped views copy the page title into the activity title bar; base views
            // never change it.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d("onReceivedTitle",
                        "title = " + StringTools.replaceNullToEmpty(title));

                if(StringTools.replaceNullToEmpty(getMenuItem().getTitle()).length() > 0){


                }else {


                    if (isPop) {
                        mainActivity.getTv_title().setText(StringTools.replaceNullToEmpty(title));
                    }
                }
            }

            // The page's alert() is shown as the app's AlertDialog. Returning true tells the
            // WebView that the alert is handled here, and the page's script waits until the OK
            // handler resolves the JsResult. A null message shows no dialog.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {

                if (message != null) {
                    final AlertDialog dialog = new AlertDialog(ctx);
                    dialog.setTitle(ctx.getResources().getString(R.string.alertmessage));
                    dialog.setMessage(message);
                    dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // For an alert, cancel and confirm both just release the waiting
                            // script.
                            result.cancel();
                        }
                    });
                    dialog.show();
                }

                return true;
            }


            // OK calls confirm(), so the page's confirm() returns true. The neutral Cancel button
            // calls cancel(), which makes it return false. The page's script waits until one of
            // them is pressed.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                final AlertDialog dialog = new AlertDialog(ctx);
                dialog.setTitle(ctx.getResources().getString(R.string.alertmessage));
                dialog.setMessage(message);
                dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        result.confirm();
                    }
                });
                dialog.setNeutralButton(ctx.getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        result.cancel();
                    }
                });
                dialog.show();
                return true;
            }

            // defaultValue goes into the dialog's input field through setInputText. OK hands the
            // typed text back as the return value of the page's prompt(), and Cancel returns null
            // to the page.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {


                final AlertDialog dialog = new AlertDialog(ctx);
                dialog.setTitle(ctx.getResources().getString(R.string.alertmessage));
                dialog.setMessage(message);
                dialog.setInputText(defaultValue,"");
                dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        result.confirm(dialog.getInputText().toString());
                    }
                });
                dialog.setNeutralButton(ctx.getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        result.cancel();
                    }
                });
                dialog.show();

                return true;
            }


            // A page calling window.close() does not close this view; it triggers the exit-app
            // question instead.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                Log.d("webview","onCloseWindow");
                showExitAlert();
            }

            private void showExitAlert() {
                final AlertDialog dialog = new AlertDialog(mainActivity);

                dialog.setTitle(mainActivity.getResources().getString(R.string.exit_app));
                dialog.setMessage(mainActivity.getResources().getString(R.string.exit_app_detail));
                dialog.setNeutralButton(mainActivity.getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cancel acts only for these four app codes: it reloads the page and
                        // dismisses the dialog.
                        if (DataConfig.getInstance().getApp_code().equals("f88") ||
                                DataConfig.getInstance().getApp_code().equals("x88yule") ||
                                DataConfig.getInstance().getApp_code().equals("w889") ||
                                DataConfig.getInstance().getApp_code().equals("wewin")) {
                            webView.reload();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setPositiveButton(mainActivity.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Click num","" + dialog.click_num);

                        // click_num is read from the dialog when OK is pressed. At 10 or more,
                        // every entry in the shared preferences is cleared before the activity
                        // finishes.
                        if (dialog.click_num >= 10){
                            DataConfig.getInstance().getSharedPref().edit().clear().apply();
                        }
                        dialog.dismiss();
                        mainActivity.finish();
                    }
                });
                dialog.show();

            }


            // Returning true means this class must answer filePathCallback later: either through
            // mainActivity.mUploadMessage when the started activity returns, or with null when the
            // camera permission is refused. The work waits in a posted runnable that re-checks the
            // permission flags, because requestPermission returns before the user answers.
            @Override
            public boolean onShowFileChooser(
                    WebView webView, final ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView,filePathCallback,fileChooserParams);

                Log.d("webview","onShowFileChooser");
                Log.d("webview","getMode:" + fileChooserParams.getMode());
                Log.d("webview","getFilenameHint:" + fileChooserParams.getFilenameHint());
                Log.d("webview","getTitle:" + fileChooserParams.getTitle());
                Log.d("webview","getClass:" + fileChooserParams.getClass().getName());


                mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity.isPermission_CAMERA) {
                            Intent cameraIntent = null;
                            // Only one chooser result can be pending at a time. An earlier
                            // callback still stored on the activity is released with null before
                            // the new one replaces it; otherwise that earlier page request would
                            // never complete.
                            if (mainActivity.mUploadMessage != null) {
                                mainActivity.mUploadMessage.onReceiveValue(null);
                            }
                            mainActivity.mUploadMessage = filePathCallback;
                            Log.e("FileCooserParams => ", filePathCallback.toString());
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // resolveActivity is null when no installed app handles image capture.
                            // The photo file comes from createImageFile and is always the same
                            // fixed path, so each capture overwrites the previous one.
                            if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                    Log.d("photoFile",photoFile.getAbsolutePath());
                                    takePictureIntent.putExtra("PhotoPath",photoFile.getAbsolutePath());

                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    Log.e("WebviewView", "Unable to create Image File", ex);
                                }
                                if (photoFile != null) {

                                    //每次都讓照相的 photoFile 檔名一樣，避免多餘的照片檔留在 App 內
                                    if (photoFile.exists()){
                                        photoFile.delete();
                                        Log.d("delete",photoFile.getAbsolutePath());
                                    }

                                    mainActivity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                    Log.d("mainActivity.mCameraPhotoPath",mainActivity.mCameraPhotoPath);
                                    // Android 7.0 以上使用 FileProvider
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplication().getPackageName() + ".fileProvider", photoFile);
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                                    } else {
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                    }

                                    // isCaptureEnabled reflects the capture attribute on the
                                    // page's file input. When it is set, the camera opens
                                    // directly, no chooser appears and the runnable returns.
                                    if (fileChooserParams.isCaptureEnabled()) {
                                        Log.d("webview","isCaptureEnabled:" + fileChooserParams.isCaptureEnabled());
                                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        //由活動返回
                                        mainActivity.startActivityForResult(takePictureIntent, MainActivity.REQUEST_INPUT_FILE_REQUEST_CODE);
                                        return;
                                    }

                                    cameraIntent = takePictureIntent;
                                }
                            } else {
                                cameraIntent = takePictureIntent;
                            }


                            // Without capture, a document picker is built. It defaults to images;
                            // the accept-type loop below can widen it to all files or switch it to
                            // PDFs.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);

                            intent.setType("image/*");

                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                            Log.d("webview","getAcceptTypes:");
                            for (String type:fileChooserParams.getAcceptTypes()) {

                                Log.d("type",type);

                                if (type.toLowerCase().equals("*/*")){
                                    intent.setType("*/*");
                                    break;
                                }else if (type.toLowerCase().contains("image")){
                                    intent.setType("image/*");
                                    break;
                                }else if (type.toLowerCase().contains("pdf")){
                                    Log.d(".pdf","跑到這裡來了");
                                    intent.setType("application/pdf");
                                    Intent intentPdf = intent;
                                    mainActivity.startActivityForResult(intentPdf, MainActivity.REQUEST_INPUT_FILE_REQUEST_CODE);
                                    return;
                                }

                            }


                            // The camera intent is offered beside the picker through
                            // EXTRA_INITIAL_INTENTS, so one chooser lets the user either pick a
                            // stored file or take a new photo. The result returns under
                            // REQUEST_INPUT_FILE_REQUEST_CODE.
                            Intent[] intentArray;

                            // Set camera intent when creating a file
                            if(cameraIntent != null) {
                                intentArray = new Intent[]{cameraIntent};
                            }else {
                                intentArray = new Intent[2];
                            }

                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "選擇照片");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                            mainActivity.startActivityForResult(Intent.createChooser(chooserIntent, "Select images")
                                    , MainActivity.REQUEST_INPUT_FILE_REQUEST_CODE);

                        }else if (mainActivity.isPermission_CAMERA_refused) {
                            // 使用者拒絕相機權限：回覆空值，頁面之後才能再選檔案
                            filePathCallback.onReceiveValue(null);
                        }else {
                            // Neither granted nor refused yet, so the check repeats after one
                            // second. There is no limit: the chooser stays pending for as long as
                            // the permission dialog goes unanswered.
                            myHandler.postDelayed(this,1000);
                        }
                    }
                });

                return true;
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, final GeolocationPermissions.Callback callback) {
                Log.d("taltezo","onGeolocationPermissionsShowPrompt origin:" + origin);
                Log.d("taltezo","mainActivity.isPermission_ACCESS_FINE_LOCATION:" + mainActivity.isPermission_ACCESS_FINE_LOCATION);
                // Only a true return from requestPermission starts the wait. The posted runnable
                // then checks the real platform permission once a second. Once it is granted, the
                // origin is allowed with retain set to true, so the WebView remembers the grant
                // for that origin. When requestPermission returns false, nothing further happens
                // here.
                if (mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION)) {

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                callback.invoke(origin, true, true);

                            }else {
                                Log.d("taltezo","myHandler.postDelayed");
                                //還沒權限時，1 秒後再嘗試取得權限
                                myHandler.postDelayed(this, 1000);
                            }

                        }
                    });
                }


            }

            //把 Console Message 顯示在 tv_console_message 上
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                String defaultMessage = "> " + consoleMessage.message() +
                        " -- "+ consoleMessage.sourceId();
                if (consoleMessage.lineNumber()>0) {
                    defaultMessage += " (" + consoleMessage.lineNumber() + ")";
                }

                Log.d("ConsoleMessage","before:" + defaultMessage);
                CharSequence finalMessage = StringTools.formatConsoleMessage(defaultMessage);

                Log.d("ConsoleMessage","after:" + finalMessage);
                // Text changes are posted to the TextView so they run on its thread. A newline
                // separates entries, so the first entry has no leading blank line.
                mainActivity.tv_console_message.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity.tv_console_message.getText().length() > 0 ){
                            mainActivity.tv_console_message.append(
                                    "\n");
                        }
                        mainActivity.tv_console_message.append(finalMessage);
                        if (mainActivity.rl_console_message.getVisibility() == View.VISIBLE &&
                                mainActivity.tv_console_message.getVisibility() == View.VISIBLE) {

                            // Scrolls so the last line sits at the bottom of the view.
                            // getLineTop(getLineCount()) is the bottom of the last line: 30 lines
                            // of 40 px give 1200, and with a 400 px tall view the offset is 800.
                            // When the text is shorter than the view, the offset is not positive
                            // and the view scrolls to the top. This runs only while the console
                            // panel and its text are visible.
                            int offset = mainActivity.tv_console_message.getLayout().getLineTop(
                                    mainActivity.tv_console_message.getLineCount()) - mainActivity.tv_console_message.getHeight();
                            if (offset > 0) {
                                mainActivity.tv_console_message.scrollTo(0, offset);
                            } else {
                                mainActivity.tv_console_message.scrollTo(0, 0);
                            }

                        }
                    }
                });

                return true;
            }

        });
    }

    /**
     * Flips the requested orientation based on the current one: portrait requests landscape, and
     * any other orientation requests portrait.
     */
    private void fullScreen() {

        if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //切換為橫屏
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "橫屏");
        } else {

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "豎屏");
        }
    }


    /**
     * Returns the fixed path mediaStorageDir/FOLDER_NAME/FILE_NAME. The camera bridge methods
     * write to the same path and getPhotoCode64 reads it. mkdir creates only the last folder
     * level, and the file itself is not created here.
     */
    private File createImageFile() throws IOException {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File folder = new File(mainActivity.mediaStorageDir,  MainActivity.FOLDER_NAME);
        if (!folder.exists()){
            folder.mkdir();
        }
        String path = folder.getPath() + File.separator + MainActivity.FILE_NAME;
        File imageFile = new File(path);
        Log.d("imageFile",imageFile.getAbsolutePath());
        return imageFile;
    }

    //把圖片轉 base64 的結果交回 web 端
    public void toPhotoBase64ToHTML(boolean isCircle) {

        // This variant asks the page for a photo rather than sending one. The page function
        // returnGetPhotoResultByFlag runs with true or false, and its return value goes to
        // ExtCall.responseResult, which only logs it. For true the URL is
        // "javascript:window.ExtCall.responseResult(returnGetPhotoResultByFlag(true))".
        Log.d("toPhotoBase64ToHTML",""+isCircle);
        loadURL( "javascript:"
                + "window.ExtCall.responseResult("
                + "returnGetPhotoResultByFlag(" + isCircle
                + "))");


    }

    public void toPhotoBase64ToHTML(String photoBase64){
        Log.d("toPhotoBase64ToHTML", ""+ photoBase64);
        // The data sits between single quotes without escaping, which holds for base64 because its
        // alphabet has no quote or backslash characters. Unlike callBackToHTML, this method and
        // the two below call loadURL directly, so they must run on the WebView's thread.
        loadURL("javascript:window.ExtCall.responseResult(" + "returnGetPhotoResult" + "('" + photoBase64 + "'))");
    }

    public void toScancodeToHTML(String  scancode){
        Log.d("toScancodeToHTML", ""+scancode);
        // escape the scanned text so it stays a JavaScript string literal
        String escaped = StringTools.escapeJs(String.valueOf(scancode));
        // A null scancode is sent as the text "null".
        loadURL("javascript:window.ExtCall.responseResult( " + returnGetScancodeResult+ "('" + escaped + "'))");
    }

    public void toBarcodeBase64ToHTML(String barcodeBase64){
        Log.d("toBarcodeBase64ToHTML", ""+ barcodeBase64);
        // The image goes to whichever function name returnGetBarcodeResult holds at that moment.
        loadURL("javascript:window.ExtCall.responseResult("+returnGetBarcodeResult+"('" + barcodeBase64 + "'))");
    }

    /**
     * value is inserted raw as a JavaScript expression, so it must already be valid code such as
     * "true", "42" or a JSON object. With callback "onDone" and value "true" the page runs
     * onDone(true); an empty value gives onDone(). Posting lets bridge methods call this from
     * their own thread.
     */
    public void callBackToHTML(final String callback_method,final String value){
        Log.d("callBackToHTML", callback_method + " - " + value);
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    loadURL("javascript:window.ExtCall.responseResult(" + callback_method + "(" + value + "))");
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("Exception",ex.getMessage());
                }
            }
        });
    }

    /**
     * The value always arrives as a string: null becomes empty and the text is escaped for a
     * single-quoted literal, so cb with null runs cb(''). The log line reads webView.getUrl(). Any
     * exception in the runnable is printed, and that callback is not delivered.
     */
    public void callBackToHTMLByString(final String callback_method, final String value){
        Log.d("callBackToHTMLByString", callback_method + " - " + value);
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    Log.d("webview url",webView.getUrl());
                    String newvalue = StringTools.escapeJs(StringTools.replaceNullToEmpty(value));
                    loadURL("javascript:window.ExtCall.responseResult(" + callback_method + "('" + newvalue + "'))");
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("Exception",ex.getMessage());
                }
            }
        });
    }

    /**
     * With mustReload set, the load is posted with no delay so it runs after the current message;
     * it syncs the cookie settings, then loads source_url. Otherwise the page is left alone unless
     * it is scrolled to the top and its URL differs from source_url. In that case mustReload is
     * set and this method calls itself once to reload.
     */
    public void initData(int flag){
        Log.d("WebView", "initdata type:" + flag + ", mustReload:" + mustReload);
        if(mustReload){
            myHandler.postDelayed(new Runnable() {
                public void run() {
                    synCookies(mainActivity);
                    if(menuItem.getType()== DataConfig.TYPE_HTML_CALLMETHOD){
                        loadURL(source_url);
                    }else{
                        loadURL(source_url);
                    }
                }
            }, 0);
        }else{
            // Repeated calls act in two steps. A scrolled page is first scrolled to the top, and
            // only a later call, now at 0,0, compares the URL. For example, if the user navigated
            // to another page and scrolled down, the first call scrolls up and the second reloads
            // source_url.
            if(webView.getScrollX() == 0 && webView.getScrollY() == 0){
                if(!webView.getUrl().equals(source_url)) {
                    mustReload = true;
                    initData(0);
                }
            }else{
                webView.setScrollX(0);
                webView.setScrollY(0);
            }
        }
    }

    /**
     * 清理webview上的内容，以避免后一个页面中出现原先页面内容
     * */
    public void clearWebViewContent(){
        // Blanking goes through loadURL, so it is tracked like any other load.
        loadURL("");
    }

    /**
     * The hosting activity must forward its pause and resume here. WebView.onPause pauses whatever
     * processing the WebView can pause until onResume.
     */
    public void onPause(){
        webView.onPause();
    }

    public void onResume(){
        webView.onResume();
    }

    /**
     * This is the single path for page loads and javascript: callbacks alike, so each callback is
     * also reported to matomoTrackScreen with this view's menu id. It must run on the WebView's
     * thread; callBackToHTML and callBackToHTMLByString post to myHandler for that reason.
     */
    public void loadURL(String url){
        this.mainActivity.matomoTrackScreen("loadURL webview:" + this.menuItem.getId(), url);
        this.webView.loadUrl(url);
    }

    public View getView() {
        return view;
    }

    public WebView getWebView() {
        return webView;
    }


    public void setCallbackForLoaded(String callbackForLoaded) {
        this.callbackForLoaded = callbackForLoaded;
    }

    public void setCallbackForChildClosed(String callbackForChildClosed) {
        this.callbackForChildClosed = callbackForChildClosed;
    }

    public void setCallbackForClickClose(String callbackForClickClose) {
        this.callbackForClickClose = callbackForClickClose;
    }

    /**
     * Removes every cookie held by the app's WebViews, not just this page's, and syncs the change.
     * Called from the bridge's removeCookie.
     */
    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Runs before each reload from initData. It enables cookies globally and, on Android 5.0 and
     * later, also allows third-party cookies for this webView, since that setting is separate per
     * WebView there.
     */
    private void synCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    public DefineMenuItem getMenuItem() {
        return menuItem;
    }

    public String getCallbackForChildClosed() {
        return callbackForChildClosed;
    }

    public String getCallbackForClickClose() {
        return callbackForClickClose;
    }

    public String getCallbackForLoaded() {
        return callbackForLoaded;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Pinch zoom follows setSupportZoom together with the built-in zoom controls, while the
     * on-screen zoom buttons stay hidden. It can be called at any time: initView calls it with
     * isAllowZoom, and the bridge's setWebviewAllowZoom, popWebviewBoxAllowZoom and postMessage
     * call it later.
     */
    public void resetWebviewAllowZoom(boolean zoom){
        Log.d("resetWebviewAllowZoom", "zoom:"+zoom);
        webSettings.setSupportZoom(zoom);
        webSettings.setBuiltInZoomControls(zoom);
        webSettings.setDisplayZoomControls(false);
        if (webSettings.getDisplayZoomControls()){
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int densityDpi = dm.densityDpi;
            Log.d("zoomtag", "densityDpi = "+densityDpi);
            if (densityDpi == 240) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (densityDpi == 160) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            } else if (densityDpi == 120) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            }else if(densityDpi == 320){
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if(densityDpi == 213){
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }
        }
    }

    /**
     * Returns true when any running process reported by ActivityManager has exactly the given
     * package name. The whole check sits in a try block, so a null list or any other exception
     * yields false.
     */
    private boolean isRunBackground(Context context,String pck_name){
        boolean isResult = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                Log.d("appProcess.processName", appProcess.processName);
                if (appProcess.processName.equals(pck_name)) {
                    isResult = true;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return isResult;
    }

    public String getGobackCallback() {
        return gobackCallback;
    }

    /**
     * Registered as ExtCall, so pages call the annotated methods by name, or send a JSON message
     * to postMessage, which dispatches to the same methods. Methods that return a value hand it
     * back synchronously. The others act through mainActivity and answer later by running a page
     * function named in their callback argument.
     */
    private class MyJavaScript {
        private Context context;
        public MyJavaScript (Context context){
            this.context = context;
        }
        /**
         * Every callback URL built in this class wraps the page function call in responseResult,
         * so the function's return value arrives here, where it is only logged.
         */
        @JavascriptInterface
        public void responseResult(String result){
            Log.d("get responseResult",result);
        }
        @JavascriptInterface
        public String getPushId(){
            return DataConfig.getInstance().getPushid();
        }
        /**
         * Returns the same push id as getPushId.
         */
        @JavascriptInterface
        public String getRegId(){
            return DataConfig.getInstance().getPushid();
        }
        @JavascriptInterface
        public String getPushService() {
            return DataConfig.getInstance().getPushService();
        }
        @JavascriptInterface
        public String getDeviceId(){
            return DataConfig.getInstance().getDevice_id();
        }
        @JavascriptInterface
        public String getModel(){
            Log.d("getModel", android.os.Build.MODEL);
            return android.os.Build.MODEL;
        }
        /**
         * Keys are stored as "<pref_key>_<key>": with pref_key "app", the key "token" is saved as
         * "app_token". getDataByKey, removeDataByKey and postMessage's data branches use the same
         * prefix. apply writes in the background, so "Success" means the write was queued; a
         * failure returns "Exception:" plus the message.
         */
        @JavascriptInterface
        public String saveDataByKey(String key, String value){
            try {
                key = DataConfig.getInstance().getPref_key()+"_"+key;
                DataConfig.getInstance().getSharedPref().edit().putString(key, value).apply();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("saveDataByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
        @JavascriptInterface
        public String saveEncryptDataByKey(String key, String value){
            try {
                key = DataConfig.getInstance().getPref_key()+"_"+key;
                // Passing a null key leaves key selection to AESTools. getDecryptDataByKey decodes
                // with the same null key.
                String encryptValue = AESTools.encode_aes_use_define_key(value, null);
                DataConfig.getInstance().getSharedPref().edit().putString(key, encryptValue).apply();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("saveEncryptDataByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
        /**
         * A key that was never saved yields "". null is returned only when an exception occurs.
         */
        @JavascriptInterface
        public String getDataByKey(String key){
            String result = "";
            try {
                key = DataConfig.getInstance().getPref_key()+"_"+key;
                result = DataConfig.getInstance().getSharedPref().getString(key, "");
                return result;
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("getDataByKey", "Exception:" + ex.getMessage());
                return null;
            }
        }
        @JavascriptInterface
        public String getDecryptDataByKey(String key){
            String result = "";
            try {
                key = DataConfig.getInstance().getPref_key()+"_"+key;
                // A key that was never saved reaches the decoder as an empty string. What that
                // returns is up to AESTools, and any exception yields null.
                result = AESTools.decode_aes_use_define_key(DataConfig.getInstance().getSharedPref().getString(key, ""), null);
                return result;
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("getDecryptDataByKey", "Exception:" + ex.getMessage());
                return null;
            }
        }
        @JavascriptInterface
        public String getEncryptData(String value){
            String result = "";
            try {
                // Uses a 32-character key taken from the upper-cased MD5 of a fixed seed string.
                // getDecryptData derives the same key, so the two methods form a pair.
                result = AESTools.encode_aes_use_define_key(value, AESTools.getMD5("YOUR_KEY_SEED").toUpperCase().substring(0, 32));
                return result;
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("getEncryptData", "Exception:" + ex.getMessage());
                return null;
            }
        }
        @JavascriptInterface
        public String getDecryptData(String value){
            String result = "";
            try {
                result = AESTools.decode_aes_use_define_key(value, AESTools.getMD5("YOUR_KEY_SEED").toUpperCase().substring(0, 32));
                return result;
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("getDecryptData", "Exception:" + ex.getMessage());
                return null;
            }
        }
        @JavascriptInterface
        public String removeDataByKey(String key){
            Log.d("removeDataByKey", key);
            try {
                key = DataConfig.getInstance().getPref_key()+"_"+key;
                DataConfig.getInstance().getSharedPref().edit().remove(key).apply();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("removeDataByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
        /**
         * Clears every entry in the shared preferences, not only the keys carrying this app's
         * prefix.
         */
        @JavascriptInterface
        public String removeAllData(){
            Log.d("removeAllData", "removeAllData");
            try {
                DataConfig.getInstance().getSharedPref().edit().clear().apply();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("removeAllData", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
        /**
         * The temporary map lives in the DataConfig singleton, so keys are not prefixed and are
         * shared by every view: a value saved by one page can be read by another.
         */
        @JavascriptInterface
        public String saveTempByKey(String key, String value){
            Log.d("saveTempByKey", key + "_" + value);
            try {
                DataConfig.getInstance().getMapTemp().put(key, value);
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("saveTempByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
        @JavascriptInterface
        public String getTempByKey(String key){
            String result = "";
            Log.d("getTempByKey", key);
            try {
                // A missing key or a null value returns "".
                result = StringTools.replaceNullToEmpty(DataConfig.getInstance().getMapTemp().get(key));
                Log.d("getTempByKey", key + "_" + result);
                return result;
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("getTempByKey", "Exception:" + ex.getMessage());
                return null;
            }
        }

        @JavascriptInterface
        public String removeTempByKey(String key){
            Log.d("removeTempByKey", key);
            try {
                DataConfig.getInstance().getMapTemp().remove(key);
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("removeTempByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }

        @JavascriptInterface
        public String removeAllTemp(){
            Log.d("removeAllTemp", "removeAllTemp");
            try {
                DataConfig.getInstance().getMapTemp().clear();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("removeAllTemp", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }

        /**
         * var is only logged. The camera permission is requested, and the posted runnable checks
         * the flag once a second until it is set. The photo goes to the fixed temp path that
         * getPhotoCode64 reads. The activity result is matched through listenCameraWVV and the
         * fixed callback name returnGetPhotoResult.
         */
        @JavascriptInterface
        public void openCamera(final boolean var){
            Log.d("openCamera", ""+var);
            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);
            myHandler.post(new Runnable() {
                public void run() {
                    if(mainActivity.isPermission_CAMERA) {
                        File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);
                        // mkdirs creates any missing parent folders too. If it fails, a toast is
                        // shown and the request ends without starting the camera.
                        if (!mediaStorageDir.exists())
                            if (!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", Toast.LENGTH_SHORT);
                                return;
                            }
                        String imgPath = mediaStorageDir.getPath() + File.separator + MainActivity.FILE_NAME;
                        File imageFile = new File(imgPath);
                        // Any old file at the fixed path is deleted first, so after a cancelled
                        // capture getPhotoCode64 finds no file instead of an earlier photo.
                        if (imageFile.exists()) {
                            imageFile.delete();
                            Log.d("openCamera", imageFile.getAbsolutePath() + " is delete!");
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, mainActivity.getApplication().getPackageName() + ".fileProvider", imageFile));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                        }
                        // Both listen fields are set just before the activity starts. Another
                        // camera, gallery, album or signature request made before the result
                        // arrives overwrites them.
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.listenCameraCallbackName = "returnGetPhotoResult";
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CAMERA_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        /**
         * Same flow as openCameraWithCallback, but it records video into the same fixed FILE_NAME
         * path. It launches with startActivityIfNeeded under REQUEST_VIDEO_CAPTURE_RETURN_RESULT,
         * and EXTRA_VIDEO_QUALITY 1 asks for high quality.
         */
        @JavascriptInterface
        public void openVideoCaptureWithCallback(final String callbackName){
            Log.d("openVideoCaptureWithCallback", callbackName);
            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);
            myHandler.post(new Runnable() {
                public void run() {
                    if(mainActivity.isPermission_CAMERA) {
                        File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);
                        if (!mediaStorageDir.exists())
                            if (!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", Toast.LENGTH_SHORT);
                                return;
                            }
                        String imgPath = mediaStorageDir.getPath() + File.separator + MainActivity.FILE_NAME;
                        File videoFile = new File(imgPath);
                        if (videoFile.exists()) {
                            videoFile.delete();
                            Log.d("openVideoCaptureWithCallback", videoFile.getAbsolutePath() + " is delete!");
                        }

                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, mainActivity.getApplication().getPackageName() + ".fileProvider", videoFile));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                        }
                        mainActivity.listenCameraCallbackName = callbackName;
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityIfNeeded(intent, MainActivity.REQUEST_VIDEO_CAPTURE_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        /**
         * Same as openCamera, but the result goes to the page function named by callbackName.
         */
        @JavascriptInterface
        public void openCameraWithCallback(final String callbackName){
            Log.d("openCameraWithCallback", callbackName);
            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);
            myHandler.post(new Runnable() {
                public void run() {
                    if(mainActivity.isPermission_CAMERA) {

                        File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);
                        if (!mediaStorageDir.exists())
                            if (!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", Toast.LENGTH_SHORT);
                                return;
                            }
                        String imgPath = mediaStorageDir.getPath() + File.separator + MainActivity.FILE_NAME;
                        File imageFile = new File(imgPath);
                        if (imageFile.exists()) {
                            imageFile.delete();
                            Log.d("openCameraWithCallback", imageFile.getAbsolutePath() + " is delete!");
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, mainActivity.getApplication().getPackageName() + ".fileProvider", imageFile));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                        }
                        mainActivity.listenCameraCallbackName = callbackName;
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CAMERA_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        /**
         * No permission is requested here. setDataAndType replaces the URI given to the Intent
         * constructor, so the picker lists MediaStore images; the fixed temp-file URI travels only
         * as EXTRA_OUTPUT and in mainActivity.imageUri. Before Android 4.4 a GET_CONTENT picker is
         * used instead.
         */
        @JavascriptInterface
        public void openGallery(){
            Log.d("openGallery", "openGallery");
            myHandler.post(new Runnable() {
                public void run() {
                    File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);

                    String imgPath = mediaStorageDir.getPath() + File.separator + MainActivity.FILE_NAME;
                    File imageFile = new File(imgPath);
                    mainActivity.imageUri = Uri.fromFile(imageFile);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_PICK, mainActivity.imageUri);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mainActivity.imageUri);
                        mainActivity.listenCameraCallbackName = "returnGetPhotoResult";
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        mainActivity.listenCameraCallbackName = "returnGetPhotoResult";
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    }
                }
            });
        }


        /**
         * Like openGallery with a caller-chosen callback, except that Android 4.4 and later use
         * ACTION_OPEN_DOCUMENT instead of ACTION_PICK.
         */
        @JavascriptInterface
        public void openGalleryWithCallback(final String callback) {
            Log.d("openGalleryWithCallback", callback);

            myHandler.post(new Runnable() {
                @Override
                public void run() {

                    final String temp_file_path =
                            new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME).getPath()
                            + File.separator
                            + MainActivity.FILE_NAME;
                    final File file = new File(temp_file_path);

                    mainActivity.imageUri = Uri.fromFile(file);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //Hybrid framework 從圖庫選擇照片
                        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, mainActivity.imageUri);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mainActivity.imageUri);

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCameraWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    }
                }
            });
        }

        /**
         * After the camera permission flag is set, this opens the Matisse picker for one item of
         * any MIME type. The picker has an in-picker camera that saves into the FOLDER_NAME folder
         * through the FileProvider authority written here. The listeners only log; the chosen item
         * comes back to mainActivity under REQUEST_ALBUM_RETURN_RESULT, matched through the listen
         * fields set first.
         */
        @JavascriptInterface
        public void openAlbumWithCallback(final String callback) {

            Log.d("openAlbumWithCallback", callback);

            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);

            myHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mainActivity.isPermission_CAMERA) {

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCameraWVV = wvv;

                        final File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);

                        if(!mediaStorageDir.exists()) {
                            if(!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                        String imgPath = mediaStorageDir.getPath();

                        Matisse.from(mainActivity)
                                .choose(MimeType.ofAll(), false) // 选择 mime 的类型
                                .countable(true)
                                .capture(true) //可拍照
                                .captureStrategy(new CaptureStrategy(true, "tw.org.taitra.miceiti.fileProvider", imgPath)) // 存储到哪里
                                .maxSelectable(1) // 图片选择的最多数量
                                .addFilter(new GifSizeFilter(320, 320, 5242880))
                                .gridExpectedSize(mainActivity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                .thumbnailScale(0.85f) // 缩略图的比例
                                .imageEngine(new GlideEngine()) // 使用的图片加载引擎
                                .setOnSelectedListener(new OnSelectedListener() {
                                    @Override
                                    public void onSelected(
                                            List<Uri> uriList, List<String> pathList) {
                                        Log.e("onSelected", "onSelected: pathList=" + pathList);
                                    }
                                })
                                .originalEnable(true)
                                .maxOriginalSize(10)
                                .setOnCheckedListener(new OnCheckedListener() {
                                    @Override
                                    public void onCheck(boolean isChecked) {
                                        Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                                    }
                                })
                                .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                                .forResult(MainActivity.REQUEST_ALBUM_RETURN_RESULT); //自定义的requestCode
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }


        /**
         * Identical to openAlbumWithCallback except for openCameraFirst(true), which starts
         * Matisse on its camera instead of the grid.
         */
        @JavascriptInterface
        public void openCameraFromAlbumWithCallback(final String callback) {

            Log.d("openCameraFromAlbumWithCallback", callback);

            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);

            myHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mainActivity.isPermission_CAMERA) {

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCameraWVV = wvv;

                        final File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);

                        if(!mediaStorageDir.exists()) {
                            if(!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                        String imgPath = mediaStorageDir.getPath();

                        Matisse.from(mainActivity)
                                .choose(MimeType.ofAll(), false) // 选择 mime 的类型
                                .countable(true)
                                .capture(true) //可拍照
                                .captureStrategy(new CaptureStrategy(true, "tw.org.taitra.miceiti.fileProvider", imgPath)) // 存储到哪里
                                .maxSelectable(1) // 图片选择的最多数量
                                .addFilter(new GifSizeFilter(320, 320, 5242880))
                                .gridExpectedSize(mainActivity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                .thumbnailScale(0.85f) // 缩略图的比例
                                .imageEngine(new GlideEngine()) // 使用的图片加载引擎
                                .setOnSelectedListener(new OnSelectedListener() {
                                    @Override
                                    public void onSelected(
                                            List<Uri> uriList, List<String> pathList) {
                                        Log.e("onSelected", "onSelected: pathList=" + pathList);
                                    }
                                })
                                .originalEnable(true)
                                .maxOriginalSize(10)
                                .setOnCheckedListener(new OnCheckedListener() {
                                    @Override
                                    public void onCheck(boolean isChecked) {
                                        Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                                    }
                                })
                                .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                                .openCameraFirst(true)
                                .forResult(MainActivity.REQUEST_ALBUM_RETURN_RESULT); //自定义的requestCode
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }


        /**
         * The listen fields are set at once on the bridge thread, and only opening the signature
         * screen is posted. This way the fields are in place before that screen can return a
         * result.
         */
        @JavascriptInterface
        public void openSignPanelWithCallback(String listenCameraCallbackName) {

            Log.d("openSignPanelWithCallback", listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCameraWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openSignatureActivity();
                }
            });
        }

        //base64 無內容就給空字串
        @JavascriptInterface
        public void openImageSignPanelWithCallback(String base64, final String listenCameraCallbackName) {

            // Passes a maximum side of 0. scaleImageSignPanelWithCallback is the same call with a
            // caller-chosen maximum.
            Log.d("openImageSignPanelWithCallback", listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCameraWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openSignatureActivity(base64, 0);
                }
            });
        }

        @JavascriptInterface
        public void scaleImageSignPanelWithCallback(String base64, final int maxSidePixcel, final String listenCameraCallbackName) {

            Log.d("scaleImageSignPanelWithCallback", "" + maxSidePixcel + " - " + listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCameraWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openSignatureActivity(base64, maxSidePixcel);
                }
            });
        }

        /**
         * Takes the same arguments as scaleImageSignPanelWithCallback but opens the custom
         * signature activity.
         */
        @JavascriptInterface
        public void customSignPanelWithCallback(String base64, final int maxSidePixcel, final String listenCameraCallbackName) {

            Log.d("customSignPanelWithCallback", "" + maxSidePixcel + " - " + listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCameraWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openCustomSignatureActivity(base64, maxSidePixcel);
                }
            });
        }

        /**
         * Stored globally in DataConfig and applied by getPhotoCode64, getPhotoCode64WithID and
         * getImageBase64ByKey for every view. Zero or a negative value turns scaling off.
         */
        @JavascriptInterface
        public void setImageMaxSidePixel(int maxSidePixel) {

            Log.d("setImageMaxSidePixel", "" + maxSidePixel);
            DataConfig.getInstance().setImageMaxSidePixel(maxSidePixel);
        }


        /**
         * Reads the fixed temp photo written by the camera methods and returns it as base64,
         * synchronously on the bridge thread. Returns null when the file is missing, cannot be
         * decoded, or anything throws.
         */
        @JavascriptInterface
        public String getPhotoCode64(){

            final String temp_file_path =
                    new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME).getPath()
                            + File.separator
                            + MainActivity.FILE_NAME;
            File file = new File(temp_file_path);

            try {
                if(file.exists()) {
                    Log.d("cameraFile", file.getAbsolutePath());
                    Log.d("cameraFile", "" + file.length());
                    // BitmapFactory returns null for a file it cannot decode, which leads to the
                    // null return at the end.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                    if(null != bitmap) {
                        // Scales only when a max side is set and either side exceeds it, choosing
                        // by the longer side. With a 1024 max, a 4000x3000 photo is scaled by
                        // width, a 3000x4000 photo by height, and an 800x600 photo is left
                        // unchanged.
                        if(DataConfig.getInstance().getImageMaxSidePixel() > 0 && (bitmap.getWidth() > DataConfig.getInstance().getImageMaxSidePixel() || bitmap.getHeight() > DataConfig.getInstance().getImageMaxSidePixel())) {
                            if(bitmap.getWidth() >= bitmap.getHeight()) {
                                bitmap = ImageTools.scaleBitmapByWidth(bitmap, DataConfig.getInstance().getImageMaxSidePixel());
                            } else {
                                bitmap = ImageTools.scaleBitmapByHeight(bitmap, DataConfig.getInstance().getImageMaxSidePixel());
                            }
                        }

                        Log.d("尺吋", bitmap.getWidth() + " X " + bitmap.getHeight());

                        return ImageTools.encodeTobase64(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * The id is turned into a bitmap by ImageTools, and the same scaling rule as
         * getPhotoCode64 applies. An unknown id returns "" rather than null.
         */
        @JavascriptInterface
        public String getPhotoCode64WithID(String id){

            Log.d("getPhotoCode64WithID", id);

            Bitmap bitmap = ImageTools.getBitmapWithUriByID(mainActivity, id);

            if(null != bitmap) {
                if(DataConfig.getInstance().getImageMaxSidePixel() > 0 && (bitmap.getWidth() > DataConfig.getInstance().getImageMaxSidePixel() || bitmap.getHeight() > DataConfig.getInstance().getImageMaxSidePixel())) {
                    if(bitmap.getWidth() >= bitmap.getHeight()) {
                        bitmap = ImageTools.scaleBitmapByWidth(bitmap, DataConfig.getInstance().getImageMaxSidePixel());
                    } else {
                        bitmap = ImageTools.scaleBitmapByHeight(bitmap, DataConfig.getInstance().getImageMaxSidePixel());
                    }
                }

                Log.d("尺吋", bitmap.getWidth() + " X " + bitmap.getHeight());

                return ImageTools.encodeTobase64(bitmap);
            }

            return "";
        }

        /**
         * Returns the whole file at DataConfig's temp path as base64 without line breaks, then
         * clears the path, so a second call returns null until a new path is set. A missing path,
         * a missing file or an error returns null and leaves the path unchanged.
         */
        @JavascriptInterface
        public String getTempBase64Code(){

            Log.d("webview", "getTempBase64Code");

            String filePath = DataConfig.getInstance().getTemp_file_path();
            File file = null;

            if(filePath != null) {
                file = new File(DataConfig.getInstance().getTemp_file_path());
            } else {
                return null;
            }

            try {
                if (file.exists()) {
                    Log.d("tempFile", file.getAbsolutePath());
                    Log.d("tempFile", "" + file.length());

                    String base64 = new String(Base64.encodeBase64(FileTools.loadFile(file)), StandardCharsets.US_ASCII);
                    DataConfig.getInstance().setTemp_file_path(null);
                    return base64;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Not posted, so restartLauncherActivity runs on the bridge thread.
         */
        @JavascriptInterface
        public void replaceSettingURL(String path, String url) { //path = 空字串為預設位置

            Log.d("replaceSettingURL", path + "_" + url);

            mainActivity.restartLauncherActivity(path, url);
        }


        @JavascriptInterface
        public void changeProjectSettingURL(String path, String url) { //path = 空字串為預設位置

            Log.d("changeProjectSettingURL", path + "_" + url);

            mainActivity.restartLauncherActivityForChangeProject(path, url);
        }

        /**
         * Reads the URL from the version_check_url entry in the app manifest's meta-data, then
         * restarts the launcher with an empty path, which is the default position.
         */
        @JavascriptInterface
        public void reloadDefaultSettingURL() { //路徑還原至預設

            Log.d("reloadDefaultSettingURL", "");

            //獲得包管理器
            PackageManager packageManager = context.getPackageManager();

            try {

                String pkg = context.getPackageName();
                ApplicationInfo app_info = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                Bundle bundle = app_info.metaData;
                //獲得版本檢查路徑URL
                String url = bundle.getString("version_check_url");

                mainActivity.restartLauncherActivity("", url);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Posted, so the page behaves exactly as if the user pressed the back key.
         */
        @JavascriptInterface
        public void goBack() {

            Log.d("goBack", "goBack");

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.onBackPressed();
                }
            });
        }

        /**
         * Posted twice, so mainActivity.gotoURL runs only after anything that was queued on the
         * handler between the two posts.
         */
        @JavascriptInterface
        public void gotoURL(final String id, final String url) {

            Log.d("gotoURL", id + " " + url);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.gotoURL(id, url);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void switchViewWithId(final String id) {

            Log.d("switchViewWithId", id);

            //標準繞路方法
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.switchViewWithId(id);
                }
            });
        }

        /**
         * Only popped views remove themselves; a base view shows a toast instead. After a removal,
         * the native ad is hidden when isHideNativeAdForGoback is set.
         */
        @JavascriptInterface
        public void closeSelf() { //關閉自己本身的 webview

            Log.d("closeSelf", "closeSelf");

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isPop) {
                        getWebView().stopLoading();
                        mainActivity.removeNewWebviewItem(wvv);
                        if(mainActivity.isHideNativeAdForGoback())
                            mainActivity.showNativeAd(false, 0);
                    } else {
                        toast("this(default) webview not close self", 1000);
                    }
                }
            });
        }

        /**
         * Looks up the first view in listWebviewView whose menu id equals id. A matching popped
         * view is removed, a matching base view only shows the toast, and no match does nothing.
         * The loop breaks right after acting, so it never continues over a list that
         * removeNewWebviewItem may have changed.
         */
        @JavascriptInterface
        public void closeWebview(final String id) {

            Log.d("closeWebview", id);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (WebviewView webviewView : mainActivity.listWebviewView) {
                        if (webviewView.menuItem.getId().equals(id)) {
                            if(webviewView.isPop) {
                                getWebView().stopLoading();
                                mainActivity.removeNewWebviewItem(webviewView);
                                if(mainActivity.isHideNativeAdForGoback())
                                    mainActivity.showNativeAd(false, 0);
                            } else {
                                toast("this(default) webview not close self", 1000);
                            }
                            break;
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void openMenu(boolean flag) {

            Log.d("openMenu", "flag:" + flag);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openMenu(flag);
                }
            });
        }

        /**
         * Accepts exactly "zbar" or "zxing"; once the permission is granted, any other name shows
         * "unknow scanner" as a toast. Unlike postMessage's openScancode branch, this method does
         * not set the listen callback fields before launching.
         */
        @JavascriptInterface
        public void openScancode(String scanner) { //zxing / zbar

            Log.d("openScancode", scanner);

            mainActivity.requestPermission(MainActivity.PERMISSION_CAMERA);

            myHandler.post(new Runnable() {
                @Override
                    public void run() {
                    if(mainActivity.isPermission_CAMERA) {
                        if (scanner.equals("zbar")) {
                            mainActivity.toActivityForResult(ZBarScanner.class, MainActivity.REQUEST_ZBAR_RETURN_RESULT);
                        } else if (scanner.equals("zxing")) {
                            mainActivity.toActivityForResult(ZXingScanner.class, MainActivity.REQUEST_ZXING_RETURN_RESULT);
                        } else {
                            ToastTools.showToast(context, "unknow scanner", Toast.LENGTH_SHORT);
                        }
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }

        /**
         * Joins language and country with an underscore, as in "en_US". A locale without a country
         * gives "en_".
         */
        @JavascriptInterface
        public String getLocale() {

            Log.d("getLocale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        }

        /**
         * The barcode bitmap is drawn and encoded on the bridge thread; only the page callback is
         * posted. The image goes to the page function currently named by returnGetBarcodeResult.
         */
        @JavascriptInterface
        public void genBarcode(String content, String barcodeFormat) {

            Log.d("genBarcode", content + "," + barcodeFormat);
            final String barcodeBase64 = ImageTools.encodeTobase64(BarcodeTools.drawBarcodeWithScreenWidth(content, barcodeFormat));

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    toBarcodeBase64ToHTML(barcodeBase64);
                }
            });
        }

        /**
         * This method and the forwarders next to it are not posted; they call mainActivity
         * directly on the bridge thread.
         */
        @JavascriptInterface
        public void callPhone(String phoneNumber) {

            Log.d("callPhone", phoneNumber);

            mainActivity.callPhone(phoneNumber);
        }

        @JavascriptInterface
        public void sendEmail(String email) {

            Log.d("sendEmail", email);

            mainActivity.sendEmail(email);
        }

        @JavascriptInterface
        public void shareMessage(String body) {

            Log.d("shareMessage", body);

            mainActivity.shareMessage(body);
        }

        //imageBase64可為null
        @JavascriptInterface
        public void share(String text, String url, String imageUrl, String chooser_title, String imageBase64) {

            // imageBase64 may be null to share without a picture. postMessage's share branch turns
            // a missing base64 into an empty string, so calls through it always reach
            // decodeBase64.
            Log.d("share", text + " - " + url + " - " + imageUrl + " - " + chooser_title);

            Bitmap share_bitmap = null;
            if(null != imageBase64) {
                share_bitmap = ImageTools.decodeBase64(imageBase64);
            }

            mainActivity.share(text, url, imageUrl, chooser_title, share_bitmap);
        }

        @JavascriptInterface
        public void shareFilePathToOtherAPP(String src_path, String dst_name, String intentType, String chooser_title) {

            Log.d("shareFilePathToOtherAPP", src_path + " - " + dst_name + " - " + intentType + " - " + chooser_title);

            mainActivity.sendFileToOtherApp(mainActivity, src_path, dst_name, intentType, chooser_title);
        }

        //根據時間長度顯示toast
        @JavascriptInterface
        public void toast(String message, int duration) {

            // Runs on whichever thread calls it. closeSelf and closeWebview reuse it from posted
            // runnables with a duration of 1000.
            ToastTools.showToast(context, message, duration);
        }

        //塗色
        @JavascriptInterface
        public void setStatusBarBackgroundColor(final String color) {

            // Posted because the status bar belongs to the activity window.
            Log.d("setStatusBarBackgroundColor!", color);
            //標準繞路方法
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.setStatusBarBackgroundColor(color);
                }
            });
        }

        @JavascriptInterface
        public String getOS() {

            Log.d("getOS!", "getOS");
            return "android";
        }

        /**
         * Posted. After clearing, the back key can no longer return to pages this view showed
         * earlier.
         */
        @JavascriptInterface
        public void clearWebviewHistory() {

            Log.d("clearWebviewHistory", "clearWebviewHistory");
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    getWebView().clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void transitionOrientation(final String orientation, final boolean landscapeShow) {

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.transitionOrientation(orientation, landscapeShow);
                }
            });
        }

        @JavascriptInterface
        public String getOrientation() {

            Log.d("getOrientation", mainActivity.getOrientation());

            return mainActivity.getOrientation();
        }

        /**
         * Saving stores id, password and a login flag of "1"; isSave false blanks all three.
         * Either way the account is written to shared preferences at once, and logout later sets
         * the flag to "0".
         */
        @JavascriptInterface
        public void saveRememberAccount(boolean isSave, String account_id, String account_password) {

            Log.d("saveRememberAccount", "" + isSave + "_" + account_id);
            if(isSave) {
                DataConfig.getInstance().setAccount_id(account_id);
                DataConfig.getInstance().setAccount_password(account_password);
                DataConfig.getInstance().setAccount_login("1");
            } else {
                DataConfig.getInstance().setAccount_id("");
                DataConfig.getInstance().setAccount_password("");
                DataConfig.getInstance().setAccount_login("");
            }

            DataConfig.getInstance().saveAccountToSharePreference();
        }
		// ---special call---
		// 清除登入资讯
		@JavascriptInterface
		public void logout() {
			// Only the login flag changes, to "0". The id and password stay saved, so
			// getAccountInfo still returns them.
			DataConfig.getInstance().setAccount_login("0");
			DataConfig.getInstance().saveAccountToSharePreference();
		}

		// ---special call---
		// 取得登入资讯，id,pw,isLogin
		@JavascriptInterface
		public String getAccountInfo() {
			// Joins id, password and login flag with commas, with null parts as empty: "amy,pw,1",
			// or ",," when nothing is saved. A comma inside a value cannot be told apart from a
			// separator.
			String result = "";
			result += StringTools.replaceNullToEmpty(DataConfig.getInstance()
					.getAccount_id())
					+ ",";
			result += StringTools.replaceNullToEmpty(DataConfig.getInstance()
					.getAccount_password())
					+ ",";
			result += StringTools.replaceNullToEmpty(DataConfig.getInstance()
					.getAccount_login());
			return result;
		}

		// ---special call---
		// 打开锁屏设定屏幕
		@JavascriptInterface
		public void openLockSetting() {
			// Opens LockSettingActivity without finishing the current activity, straight from the
			// bridge thread.
			mainActivity
					.toActivityWithoutFinish(LockSettingActivity.class);
		}

		// 跳转至别的APP
		// @param scheme: 对方的 scheme
		// @param host: 对方的host
		// @param path: 对方的path
		// @param parms: 参数 s1=...&s2=...
		// @param action: ACTION (android.intent.action.VIEW)
		@JavascriptInterface
		public void gotoAnotherApp(String scheme, String host, String path,
				String parms, String action) {
			Log.d("gotoAnotherApp", scheme + " - " + host + " - " + path
					+ " - " + parms);
			// 检查是否背景执行，背景执行则不用处理做跳出
			if (DataConfig.getInstance().getApplicationViewStatus()
					.equals("background"))
				return;
			StringBuilder strbuilder = new StringBuilder(scheme + "://");
			if (host != null)
				strbuilder.append(host);
			if (path != null)
				strbuilder.append("/" + path);
			if (parms != null)
				strbuilder.append("?" + parms);

			final String uri = strbuilder.toString();
			Log.d("URI", uri);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					if (action != null) // 别的APP 自定action
						intent.setAction(action);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse(uri));
					try {
						Log.d("taltezo test", "goto another app 0");
						mainActivity.onPauseGotoFinish = true;
						mainActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {

					}
				}
			});
		}

		// 跳转至别的APP
		// @param packageName: 对方的package name
		// @param className: 对方的class name (为空时开启 Launcher Activity)
		@JavascriptInterface
		public void gotoAnthorAppWithPackage(String packageName,
				String className) {
			// isRunBackground is checked on the bridge thread before posting. When className is
			// given, both branches try that explicit component, launch it only if it resolves, and
			// return either way, so the running check does not change the outcome. Only a null
			// className reaches the launcher intent at the end, which is skipped when the package
			// has none.
			Log.d("gotoAnthorAppWithPackage", packageName + " - " + className);
			// 检查是否背景执行，背景执行则不用处理做跳出
			if (DataConfig.getInstance().getApplicationViewStatus()
					.equals("background"))
				return;

			final boolean isRunBackground = isRunBackground(mainActivity,
					packageName);
			Log.d("isRunBackground", packageName + ":" + isRunBackground);

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isRunBackground) {
						// 1. 开启特定ClassName Activity
						if (className != null) {
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(packageName,
									className));
							if (intent.resolveActivityInfo(mainActivity
									.getPackageManager(),
									PackageManager.MATCH_DEFAULT_ONLY) != null) {
								Log.d("taltezo test", "goto another app 1");
								mainActivity.onPauseGotoFinish = true;
								mainActivity.startActivity(intent);
							} else {
								Log.e("not_found", packageName);
							}
							return;
						}
					} else {
						// 2. 开启特定ClassName Activity
						try {
							if (className != null) {
								Intent intent = new Intent();
								intent.setComponent(new ComponentName(
										packageName, className));
								if (intent.resolveActivityInfo(mainActivity
										.getPackageManager(),
										PackageManager.MATCH_DEFAULT_ONLY) != null) {
									Log.d("taltezo test", "goto another app 2");
									mainActivity.onPauseGotoFinish = true;
									mainActivity.startActivity(intent);
								} else {
									Log.e("not_found", packageName);
								}
								return;
							}
						} catch (Exception e) {
							Log.e("Exception", packageName);
						}
					}

					// 3. 开启Launcher Activity
					Intent intent = mainActivity.getPackageManager()
							.getLaunchIntentForPackage(packageName);
					if (intent != null) {
						Log.d("taltezo test", "goto another app 3");
						mainActivity.onPauseGotoFinish = true;
						mainActivity.startActivity(intent);
					}
				}
			});
		}

		// 取得安装程式的版本号码
		@JavascriptInterface
		public int getPackageVersionCode(String packageName) {
			// Returns the installed version code, or 0 when the package is not installed or the
			// lookup throws.
			Log.d("getPackageVersionCode", packageName);
			PackageInfo packageInfo = null;
			try {
				packageInfo = mainActivity.getPackageManager()
						.getPackageInfo(packageName, 0);
				Log.d("packageName", packageInfo.packageName);
				Log.d("versionName", packageInfo.versionName);
				Log.d("versionCode", packageInfo.versionCode + "");
				Log.d("firstInstallTime", packageInfo.firstInstallTime + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (packageInfo != null)
				return packageInfo.versionCode;
			else
				return 0;
		}

		// 另外开启浏览器浏览
		@JavascriptInterface
		public void toBrowser(String url) {
			Log.d("toBrowser", url);

			// Only accept http and https
			if (url == null
					|| (!url.startsWith("http:") && !url.startsWith("https:"))) {
				ToastTools.showToast(mainActivity, "不支援的外部連結",
						Toast.LENGTH_SHORT);
				return;
			}

			try {
				int index = url.lastIndexOf("/") + 1;
				Log.d("index", index + "");
				String urlfile = url.substring(index);
				Log.d("filename", urlfile);
				String encodedURL = url.substring(0, index)
						+ URLEncoder.encode(urlfile, "UTF-8");
				encodedURL = encodedURL.replace("%3F", "?").replace("%3D", "=")
						.replace("%26", "&");
				Log.d("encodedURL", encodedURL);

				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainActivity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// javascript的alert
		@JavascriptInterface
		public void alert(final String title, final String message) {
			// A null title falls back to the default alert title. An empty string is used as
			// given, and that is what postMessage passes for a missing title. The dialog has only
			// an OK button and reports nothing back to the page.
			Log.d("alert", title + "_" + message);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog(ctx);
					if (title != null)
						dialog.setTitle(title);
					else
						dialog.setTitle(ctx.getResources().getString(
								R.string.alertmessage));
					dialog.setMessage(message);

					dialog.setPositiveButton(
							ctx.getResources().getString(R.string.ok),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		// javascript的confirm，确认回传true，取消回传false
		@JavascriptInterface
		public void confirm(final String title, final String message,
				final String callback) {
			// OK runs callback(true) and Cancel runs callback(false) through loadURL directly,
			// with no posting needed because button clicks run on the UI thread. With callback
			// "onAsk" the page gets onAsk(true) or onAsk(false).
			Log.d("confirm", title + "_" + message + "_" + callback);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog(ctx);
					if (title != null)
						dialog.setTitle(title);
					else
						dialog.setTitle(ctx.getResources().getString(
								R.string.alertmessage));
					dialog.setMessage(message);

					dialog.setPositiveButton(
							ctx.getResources().getString(R.string.ok),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadURL("javascript:window.ExtCall.responseResult("
											+ callback + "(true))");
									dialog.dismiss();
								}
							});
					// 取消，Nutral
					dialog.setNeutralButton(
							ctx.getResources().getString(R.string.cancel),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadURL("javascript:window.ExtCall.responseResult("
											+ callback + "(false))");
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		// javascript input dialog
		// title 为窗口标题
		// message 为显示讯息
		// callback 为接收输入内容的JS 方法
		@JavascriptInterface
		public void prompt(final String title, final String message,
				final String hintStr, final String callback) {
			// hintStr is the first argument to setInputText. OK passes the escaped input as a
			// quoted string, for example onName('Amy'). Cancel closes the dialog without calling
			// the page at all.
			Log.d("prompt", title + "_" + message + "_" + hintStr + "_"
					+ callback);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog(ctx);
					if (title != null)
						dialog.setTitle(title);
					else
						dialog.setTitle(ctx.getResources().getString(
								R.string.alertmessage));
					dialog.setMessage(message);
					dialog.setInputText(hintStr, "");
					dialog.setPositiveButton(
							ctx.getResources().getString(R.string.ok),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 跳脱输入内容，避免破坏 JS 字串
									String input = StringTools.escapeJs(String.valueOf(dialog.getInputText()));
									loadURL("javascript:window.ExtCall.responseResult("
											+ callback
											+ "('"
											+ input
											+ "'))");
									dialog.dismiss();
								}
							});
					// 取消，Nutral
					dialog.setNeutralButton(
							ctx.getResources().getString(R.string.cancel),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		// 重新整理网页
		@JavascriptInterface
		public void reloadSelf() {
			// Reloads whatever page is current, not source_url; initData is the way back to the
			// original address.
			Log.d("reloadSelf", "reloadSelf");
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					webView.reload();
				}
			});
		}

		// 重新整理Menu
		@JavascriptInterface
		public void reloadHtmlMenu() {
			// Reloads the HTML menu, then closes the menu drawer.
			Log.d("reloadHtmlMenu", "reloadHtmlMenu");
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.reloadHtmlMenu();
					mainActivity.openMenu(false);
				}
			});
		}

		// 持续取得gps位置，等待定位权限后开启
		@JavascriptInterface
		public void startGPS() {
			// Continuous updates go to the page function returnLocation. The listener fields point
			// at this view, so a later startGPS from any view takes them over.
			Log.d("startGPS", "startGPS");
			mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION);

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mainActivity.isPermission_ACCESS_FINE_LOCATION) {
						mainActivity.isGetLocationAlways = true;
						mainActivity.listenGpsWVV = wvv;
						mainActivity.listenGpsCallbackName = "returnLocation";
						mainActivity.openGPS();
					} else {
						myHandler.postDelayed(this, 1000);
					}
				}
			});
		}

		// 持续取得gps位置，可指定回传的JS 方法
		@JavascriptInterface
		public void startGPS(final String callback) {
			// A null callback falls back to returnLocation. postMessage passes an empty string for
			// a missing callback, and that empty name is used as is.
			Log.d("startGPS", "startGPS");
			mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION);

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mainActivity.isPermission_ACCESS_FINE_LOCATION) {
						mainActivity.isGetLocationAlways = true;
						mainActivity.listenGpsWVV = wvv;
						mainActivity.listenGpsCallbackName = (callback==null)?"returnLocation":callback;
						mainActivity.openGPS();
					} else {
						myHandler.postDelayed(this, 1000);
					}
				}
			});
		}

		// 开启手机设定
		@JavascriptInterface
		public void openSettings() {
			Log.d("openSettings", "openSettings");
			mainActivity.openSettings();
		}

		// 停止取得gps 位置
		@JavascriptInterface
		public void stopGPS() {
			// Clears the GPS listener fields first, then stops updates. Nothing is posted, so this
			// runs on the bridge thread.
			Log.d("stopGPS", "stopGPS");
			mainActivity.listenGpsWVV = null;
			mainActivity.listenGpsCallbackName = null;
			mainActivity.stopGPS();
		}

		// 取得现在的gps位置
		@JavascriptInterface
		public void getCurrentLocation(final String callback) {
			// One-shot request. It uses isGetLocationOneTimes and its own currentLocation fields
			// rather than the listenGps ones that startGPS sets.
			Log.d("getCurrentLocation", "getCurrentLocation");
			mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION);

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mainActivity.isPermission_ACCESS_FINE_LOCATION) {
						mainActivity.isGetLocationOneTimes = true;
						mainActivity.currentLocationWVV = wvv;
						mainActivity.currentLocationCallbackName = callback;
						mainActivity.getCurrentUserLocation();
					} else {
						myHandler.postDelayed(this, 1000);
					}
				}
			});
		}

		// 取得使用者位置歷史
		@JavascriptInterface
		public String getUserLocationHistory() {
			// Returns "{}" when no locations are recorded. Otherwise it returns GpsList JSON whose
			// Timestamp fields use TimestampTypeAdapter's DATE_FORMAT. postMessage passes it to
			// callBackToHTML unquoted, so the page receives an object.
			Log.d("getUserLocationHistory", "getUserLocationHistory");
			final List<UserLocation> userLocationList = mainActivity
					.getListUserLocation();
			if (userLocationList == null || userLocationList.size() == 0) {
				return "{}";
			}
			GpsList gpsList = new GpsList();
			gpsList.setListUserLocation(userLocationList);

			Gson gson = new GsonBuilder()
					.registerTypeAdapter(Timestamp.class,
							new TimestampTypeAdapter())
					.setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
			String json = gson.toJson(gpsList, GpsList.class);
			Log.i("json", json);
			return json;
		}

		@JavascriptInterface
		public void playBoardcastURL(final String name, final String host,
				final String serverURL, final String callback) {
			// In postMessage these arguments come from the keys title, location, url and callBack,
			// the last one spelled with a capital B.
			Log.d("playBoardcastURL", name + "-" + host + " - " + serverURL
					+ " - " + callback);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.playRadioURL(name, host, serverURL, callback);
				}
			});
		}

		// 停止收听节目
		@JavascriptInterface
		public void stopBoardcast() {
			Log.d("stopBoardcast", "stopBoardcast");
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.stopRadio();
				}
			});
		}

		// 取得目前音乐音量
		@JavascriptInterface
		public int getMusicCurrentVolume() {
			// All four music-volume methods pass 3 as the stream number.
			return mainActivity.getCurrentVolume(3);
		}

		// 取得最大音乐音量
		@JavascriptInterface
		public int getMusicMaxVolume() {
			return mainActivity.getMaxVolume(3);
		}

		// 设定音乐音量
		@JavascriptInterface
		public void setMusicVolume(final int num) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setVolume(3, num);
				}
			});
		}

		// 开始侦测音乐音量
		@JavascriptInterface
		public void startListenMusicVolume(final String callback) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.startListenVolumeChange(callback, wvv);
				}
			});
		}

		// 停止侦测音乐音量
		@JavascriptInterface
		public void stopListenMusicVolume() {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.stopListenVolumeChange();
				}
			});
		}

		// 开始侦测晃动
		@JavascriptInterface
		public void startListenShake(String callback) {
			// Not posted. startListenShake receives this view so that shake events can reach its
			// page.
			mainActivity.startListenShake(callback, wvv);
		}

		// 停止侦测晃动
		@JavascriptInterface
		public void stopListenShake() {
			mainActivity.stopListenShake();
		}

		// 这个方法无效，只显示提示
		@JavascriptInterface
		public void pushStream(String targetWebview) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					toast("此功能無效", Toast.LENGTH_SHORT);
				}
			});
		}

		// 定时启动GPS定位
		@JavascriptInterface
		public void setAlarmForGps(final String minute) {
			// minute must be a decimal integer string such as "15". It is parsed inside the posted
			// runnable, on the handler's thread, not on the bridge thread.
			Log.d("setAlarmForGps", minute);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(minute),
							AlarmData.ALARM_START_GPS);
				}
			});
		}

		// 定时播放音乐
		@JavascriptInterface
		public void setAlarmForMusic(final String minute) {
			Log.d("setAlarmForMusic", minute);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(minute),
							AlarmData.ALARM_MUSIC);
				}
			});
		}

		// 定时响铃
		@JavascriptInterface
		public void setAlarmForRing(final String minute) {
			Log.d("setAlarmForRing", minute);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(minute),
							AlarmData.ALARM_RING);
				}
			});
		}

		// 依网址设定定时器
		@JavascriptInterface
		public void setAlarm(final String minute, final String url) {
			// Same parsing rule as setAlarmForGps; the url is passed along with the minutes.
			Log.d("setAlarm", minute + " - " + url);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarm(Integer.parseInt(minute), url);
				}
			});
		}

		// 设定定时器的参数
		@JavascriptInterface
		public String setupAlarm(final String action, final String parms) {
			// Passes the action name straight to mainActivity.setupAlarm; the wrappers below fix
			// it to add, update, delete, start, stop, get or removeall. postMessage's alarm
			// branches ignore the returned string.
			return mainActivity.setupAlarm(action, parms);
		}

		// 新增闹钟
		@JavascriptInterface
		public String addAlarm(final String parms) {
			Log.d("addAlarm", parms);
			return mainActivity.setupAlarm("add", parms);
		}

		// 更新闹钟
		@JavascriptInterface
		public String updateAlarm(final String parms) {
			Log.d("updateAlarm", parms);
			return mainActivity.setupAlarm("update", parms);
		}

		// 删除闹钟
		@JavascriptInterface
		public String deleteAlarm(final String parms) {
			Log.d("deleteAlarm", parms);
			return mainActivity.setupAlarm("delete", parms);
		}

		// 开始闹钟
		@JavascriptInterface
		public String startAlarm(final String parms) {
			Log.d("startAlarm", parms);
			return mainActivity.setupAlarm("start", parms);
		}

		// 停止闹钟
		@JavascriptInterface
		public String stopAlarm(final String parms) {
			Log.d("stopAlarm", parms);
			return mainActivity.setupAlarm("stop", parms);
		}

		// 取得闹钟
		@JavascriptInterface
		public String getAlarm(final String parms) {
			Log.d("getAlarm", parms);
			return mainActivity.setupAlarm("get", parms);
		}

		// 取得之前设定的时间
		@JavascriptInterface
		public String getAlarmList() {
			Log.d("getAlarmList", "getAlarmList");
			String alarmList = mainActivity.getAlarmList();
			Log.d("return", alarmList);
			return alarmList;
		}

		// 清除所有闹钟
		@JavascriptInterface
		public String removeAllAlarms() {
			Log.d("removeAllAlarms", "removeAllAlarms");
			return mainActivity.setupAlarm("removeall", null);
		}

		// 弹出WebView
		@JavascriptInterface
		public void popWebview(final String link) {
			// Opens a new view on top, with an empty title, this view's menu id as parent and true
			// as the last argument.
			Log.d("popWebview", link);

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.addNewWebviewItem("", getMenuItem()
							.getId(), link, true);
				}
			});
		}

		// 弹出WebView
		@JavascriptInterface
		public void popWebviewWithTitle(final String title, final String link) {
			Log.d("popWebviewWithTitle", title + " - " + link);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.addNewWebviewItem(title, getMenuItem()
							.getId(), link, true);
				}
			});
		}

		// 弹出WebView Box
		@JavascriptInterface
		public void popWebviewBox(final String title, final String link,
				final String callback) {
			// After the box is opened, the callback is also stored as this parent view's
			// callbackForChildClosed, so the same page function is on record for when the child
			// closes.
			Log.d("popWebviewBox", title + " - " + link + " - " + callback);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.addNewWebviewItemForBox(title,
							getMenuItem().getId(), link, callback);
					callbackForChildClosed = callback;
				}
			});
		}

		// 弹出WebView Box无标题
		@JavascriptInterface
		public void popWebviewBoxWithoutTitlebar(final String link,
				final String callback) {
			Log.d("popWebviewBoxWithoutTitlebar", link + " - " + callback);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.addNewWebviewItemForBoxWithoutTitleBar("",
							getMenuItem().getId(), link, callback);
					callbackForChildClosed = callback;
				}
			});
		}

		// 弹出WebView Box 带入参数
		@JavascriptInterface
		public void popWebviewBoxHaveParms(final String title,
				final String link, final String callmethod, final String parms) {
			// callmethod serves two roles: it goes to the new box, and it also becomes this view's
			// child-closed callback.
			Log.d("popWebviewBoxHaveParms", title + " - " + link + " - "
					+ callmethod + " - " + parms);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.addNewWebviewItemForBoxHaveParms(title,
							getMenuItem().getId(), link, callmethod, parms);
					callbackForChildClosed = callmethod;
				}
			});
		}

		/** 退出APP
		 * @param ask true 询问是否退出
		 * false 直接退出
		 */
		@JavascriptInterface
		public void exitApplication(final boolean ask) {
			Log.d("exitApplication", "ask:"+ask);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.exitApplication(ask);
				}
			});
		}



        @JavascriptInterface
        public String getDefaultUserAgent() {
            Log.d("getDefaultUserAgent", DataConfig.getInstance().getDefault_user_agent());
            return DataConfig.getInstance().getDefault_user_agent();
        }

        @JavascriptInterface
        public String getCustomizeUserAgent() {
            Log.d("getCustomizeUserAgent", DataConfig.getInstance().getCustomize_user_agent());
            return DataConfig.getInstance().getCustomize_user_agent();
        }

        @JavascriptInterface
        public void setScreenOn(final boolean flag) {
            // Posted because keeping the screen on changes the activity window.
            Log.d("setScreenOn", flag + "");
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.setScreenOn(flag);
                }
            });
        }

        @JavascriptInterface
        public void setStopPlayRadio(final boolean isStop, final int seconds) {
            Log.d("setStopPlayRadio", isStop + " - " + seconds);
            mainActivity.setStopPlayRadio(isStop, seconds);
        }

        /**
         * postMessage reports this value unquoted, so the page receives true or false.
         */
        @JavascriptInterface
        public boolean getReadyStopPlayRadioStatus() {
            Log.d("getReadyStopPlayRadioStatus", "return:" + mainActivity.getReadyStopPlayRadioStatus());
            return mainActivity.getReadyStopPlayRadioStatus();
        }

        @JavascriptInterface
        public void sendNotification(final String title, final String subtitle, final String body, final int badge, final int delay) {
            Log.d("sendNotification", title + " - " + subtitle + " - " + body + " - " + badge + " - " + delay);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.sendNotification(title, body, badge, delay);
                }
            });
        }

        @JavascriptInterface
        public void startRecordVoice() {
            // Waits once a second for the record-audio permission flag, then starts recording
            // through AudioRecordTools. The page is not told whether recording started;
            // startRecordVoiceWithCallback does that.
            Log.d("startRecordVoice", "startRecordVoice");
            // 105: record-audio permission request
            mainActivity.requestPermission(MainActivity.PERMISSION_RECORD_AUDIO);
            myHandler.post(new Runnable() {
                public void run() {
                    if (mainActivity.isPermission_RECORD_AUDIO) {
                        AudioRecordTools.getInstance().startRecordAndFile(mainActivity);
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopRecordVoice() {
            Log.d("stopRecordVoice", "stopRecordVoice");
            myHandler.post(new Runnable() {
                public void run() {
                    AudioRecordTools.getInstance().stopRecordAndFile();
                }
            });
        }

        @JavascriptInterface
        public void playRecordVoice() {
            Log.d("playRecordVoice", "playRecordVoice");
            myHandler.post(new Runnable() {
                public void run() {
                    AudioFileTools.play(mainActivity);
                }
            });
        }

        @JavascriptInterface
        public void stopPlayRecordVoice() {
            Log.d("stopPlayRecordVoice", "stopPlayRecordVoice");
            myHandler.post(new Runnable() {
                public void run() {
                    AudioFileTools.stop();
                }
            });
        }

        @JavascriptInterface
        public String getRecordSource() {
            // Returns the recording as base64 text, read synchronously on the bridge thread.
            Log.d("getRecordSource", "getRecordSource");
            return AudioFileTools.getBase64Code(mainActivity);
        }

        @JavascriptInterface
        public void startRecordVoiceWithCallback(final String callback) {
            // The result is sent as a raw "true" or "false", so the page function receives a
            // boolean rather than a string.
            Log.d("startRecordVoiceWithCallback", callback);
            mainActivity.requestPermission(MainActivity.PERMISSION_RECORD_AUDIO);
            myHandler.post(new Runnable() {
                public void run() {
                    if (mainActivity.isPermission_RECORD_AUDIO) {
                        // 1000: recording started
                        if (AudioRecordTools.getInstance().startRecordAndFile(mainActivity) == 1000) {
                            callBackToHTML(callback, "true");
                        } else {
                            callBackToHTML(callback, "false");
                        }
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopRecordVoiceWithCallback(final String callback) {
            // The page callback is called with true right after stopRecordAndFile returns, within
            // the same posted step.
            Log.d("stopRecordVoiceCallback", callback);
            myHandler.post(new Runnable() {
                public void run() {
                    AudioRecordTools.getInstance().stopRecordAndFile(wvv, callback);
                    callBackToHTML(callback, "true");
                }
            });
        }

        @JavascriptInterface
        public void callURLRequest(final String url, final String method, final String content_type, final String headers, final String data, final String callback) {
            // Headers are masked as *** in the log. The stored response is reset to an empty
            // string before each request, so getURLResponseData cannot return the previous
            // request's data. postMessage fills headers from its authorization key.
            Log.d("callURLRequest", url + " - " + method + " - " + content_type + " - " + "***" + " - " + data + " - " + callback);
            myHandler.post(new Runnable() {
                public void run() {
                    URLRequestTools urlRequest = new URLRequestTools();
                    DataConfig.getInstance().setUrlResponseData("");
                    urlRequest.callURLRequest(StringTools.replaceNullToEmpty(url), StringTools.replaceNullToEmpty(method), StringTools.replaceNullToEmpty(content_type), StringTools.replaceNullToEmpty(headers), StringTools.replaceNullToEmpty(data), StringTools.replaceNullToEmpty(callback), wvv);
                }
            });
        }

        @JavascriptInterface
        public String getURLResponseData() {
            Log.d("getURLResponseData", "getURLResponseData");
            return DataConfig.getInstance().getUrlResponseData();
        }

        @JavascriptInterface
        public String getPushNotificationData() {
            Log.d("getPushNotificationData", "getPushNotificationData");
            return DataConfig.getInstance().getNotification_message();
        }

        @JavascriptInterface
        public void appendDataToSet(String key, String val) {
            // Copies the stored set into a new HashSet before adding, because a set returned by
            // getStringSet must not be modified in place. Duplicates collapse: appending "a" to
            // {"a"} leaves {"a"}. commit writes synchronously, unlike the apply calls elsewhere in
            // this class.
            Log.d("appendDataToSet", key + "_" + val);
            key = DataConfig.getInstance().getPref_key() + "_" + key;
            Set<String> defaultSet = DataConfig.getInstance().getSharedPref().getStringSet(key, new HashSet<String>());
            Set<String> set = new HashSet<>();

            if (defaultSet.size() > 0) {
                for (String item : defaultSet) {
                    set.add(item);
                }
            }

            set.add(val);
            DataConfig.getInstance().getSharedPref().edit().putStringSet(key, set).commit();
        }

        @JavascriptInterface
        public String getDataFromSet(String key) {    //獲取部份網頁設定字串
            // Returns the set as a JSON array, or "[]" when the key is missing. HashSet order is
            // undefined, so items may come back in any order.
            Log.d("getDataFromSet", key);
            key = DataConfig.getInstance().getPref_key() + "_" + key;
            Set<String> defaultSet = DataConfig.getInstance().getSharedPref().getStringSet(key, new HashSet<String>());
            String json = new Gson().toJson(defaultSet.toArray());
            Log.d("getDataFromSet", key + "_" + json);
            return json;
        }

        @JavascriptInterface
        public void openPDFURL(String url) {
            // Not posted. The VIEW intent asks for any installed PDF viewer; with none installed,
            // the exception is swallowed and the page gets no signal.
            Log.d("openPDFURL", url);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri data = Uri.parse(url);
            intent.setDataAndType(data, "application/pdf");
            try {
                view.getContext().startActivity(intent);    //找到合適的application就打開
            } catch (ActivityNotFoundException ex) {
                // no PDF viewer installed; ignored
            }

        }


        @JavascriptInterface
        public void loadPDFURL(final String url, final int versionCode) {
            Log.d("loadPDFURL", url + " " + versionCode);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.loadOpenPDF(url, versionCode);
                }
            });
        }

        @JavascriptInterface
        public void loadPDF2View(final String url, final String accessToken, final String title) {
            Log.d("loadPDF2View", url + " - " + accessToken + " - " + title);
            myHandler.post(() -> mainActivity.loadPDF2View(url, accessToken, title));
        }

        @JavascriptInterface
        public void loadPDF2Share(final String url, final String accessToken, final String title, final String shareUrl) {
            Log.d("loadPDF2Share", url + " - " + accessToken + " - " + title + " - " + shareUrl);
            myHandler.post(() -> mainActivity.loadPDF2Share(url, accessToken, title, shareUrl));
        }

        @JavascriptInterface
        public void loadPDFURLWithKey(final String key, final String url, final String hashcode) {
            Log.d("loadPDFURLWithKey", key + " " + url + " " + hashcode);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.loadOpenPDFWithKey(key, url, hashcode);
                }
            });

        }

        @JavascriptInterface
        public String getHashCode(String url) {
            // Java's String.hashCode as decimal text, for example "a" gives "97". It can be
            // negative and is the same on every run.
            return String.valueOf(url.hashCode());
        }

        @JavascriptInterface
        public void loadImageURL(final String title, final String url, final int versionCode) {
            Log.d("loadImageURL", title + " " + url + " " + versionCode);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.loadOpenImage(title, url, versionCode);
                }
            });
        }

        @JavascriptInterface
        public void loadImage(final String title, final String base64Image) {
            // The image goes into the shared temp map under the fixed key loadImage_base64,
            // replacing any earlier image, and only the key is passed to loadOpenImage.
            Log.d("loadImage", base64Image);
            myHandler.post(new Runnable() {
                public void run() {
                    String key = "loadImage_base64";
                    DataConfig.getInstance().getMapTemp().put(key, base64Image);
                    mainActivity.loadOpenImage(title, key);
                }
            });
        }

        @JavascriptInterface
        public void setBadgeNumber(int badge) {
            Log.d("setBadgeNumber", badge + "");
            myHandler.post(new Runnable() {
                public void run() {
                    BadgeTools.setBadgeNumber(mainActivity, badge);
                }
            });
        }

        @JavascriptInterface
        public void log(String content) {
            // Routed to Debug.log under the tag "web console" rather than to Log.d.
            Debug.log("web console", content);
        }

        @JavascriptInterface
        public String getNfcData() {
            NFCData nfcData = DataConfig.getInstance().getNfc_data();
            String content = GsonTools.toJson(nfcData, NFCData.class);
            Log.d("getNfcData", content);
            return content;
        }

        @JavascriptInterface
        public void playSound(final String filepath) {
            Log.d("playSound", filepath);
            myHandler.post(new Runnable() {
                public void run() {
                    MediaPlayerTools.play(mainActivity, filepath);
                }
            });
        }

        @JavascriptInterface
        public void playSoundWithFullpath(final String filepath) {
            Log.d("playSoundWithFullpath", filepath);
            myHandler.post(new Runnable() {
                public void run() {
                    MediaPlayerTools.playWithFullpath(mainActivity, filepath);
                }
            });
        }

        @JavascriptInterface
        public void stopSound() {
            Log.d("stopSound", "stopSound");
            myHandler.post(new Runnable() {
                public void run() {
                    MediaPlayerTools.stop();
                }
            });
        }

        @JavascriptInterface
        public void reloadWebview(final String webview_id) {
            Log.d("reloadWebview", "webview_id:" + webview_id);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.reloadWebview(webview_id);
                }
            });
        }

        @JavascriptInterface
        public void reloadWebviewForBackground(final String webview_id) {
            Log.d("reloadWebviewForBackground", "webview_id:" + webview_id);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.reloadWebviewForBackground(webview_id);
                }
            });
        }

        @JavascriptInterface
        public void reloadAllWebview() {
            Log.d("reloadAllWebview", "reloadAllWebview");
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.reloadAllWebview();
                }
            });
        }


        @JavascriptInterface
        public void connectAlarmWebSocketForWIMI(final String socket_server, final String room_id, final String token) {
            // Saves server, room id and token under prefixed keys, then starts the WebSocket
            // service. apply updates the in-memory preferences at once, so the values are already
            // readable when the service starts. getSocketToken reads the token back.
            Log.d("connectAlarmWebSocketForWIMI", socket_server + " - " + room_id + " - " + "***");
            myHandler.post(new Runnable() {
                public void run() {
                    String key1 = DataConfig.getInstance().getPref_key() + "_wimi_socket_server";
                    String key2 = DataConfig.getInstance().getPref_key() + "_wimi_alarm_roomid";
                    String key3 = DataConfig.getInstance().getPref_key() + "_wimi_alarm_token";

                    DataConfig.getInstance().getSharedPref().edit().putString(key1, socket_server).apply();
                    DataConfig.getInstance().getSharedPref().edit().putString(key2, room_id).apply();
                    DataConfig.getInstance().getSharedPref().edit().putString(key3, token).apply();
                    mainActivity.startOpenWebSocketService();
                }
            });
        }

        @JavascriptInterface
        public String getSocketToken() {
            // Returns "" when no token was saved.
            String key3 = DataConfig.getInstance().getPref_key() + "_wimi_alarm_token";
            String token = DataConfig.getInstance().getSharedPref().getString(key3, "");
            Log.d("getSocketToken", "***");
            return token;
        }

        @JavascriptInterface
        public void cancelAlarmNotificationWithOrderId(String orderId) {
            // Removes only the first alarm with this order id, then breaks at once, because
            // removing from a list while iterating over it would throw on the next step. orderId
            // must not be null. setAlarmService is posted even when nothing matched.
            Log.d("cancelAlarmNotificationWithOrderId", orderId);
            for (AlarmData alarmData : DataConfig.getInstance().getListAlarm()) {
                if (orderId.equals(alarmData.getOrder_id())) {
                    DataConfig.getInstance().getListAlarm().remove(alarmData);
                    DataConfig.getInstance().saveAlarmListToSharePreference();
                    break;
                }
            }

            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.setAlarmService();
                }
            });
        }

        @JavascriptInterface
        public void connectWebSocket(final String socketDataJson) {
            // The JSON is parsed into SocketData on the bridge thread using the Timestamp adapter.
            // The id, url, event-to-method map, parameters and callback are then handed to
            // mainActivity together with this view.
            Log.d("connectWebSocket", socketDataJson);
            final SocketData afterSocketData;
            Type type = new TypeToken<SocketData>() {
            }.getType();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter())
                    .setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
            afterSocketData = gson.fromJson(socketDataJson, type);

            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.connectWebSocket(afterSocketData.getId(), afterSocketData.getUrl(),
                            afterSocketData.getMapEventMethod(), afterSocketData.getMapParm(), wvv, afterSocketData.getCallback());
                }
            });
        }

        @JavascriptInterface
        public void disconnectWebSocket(String id) {
            Log.d("disconnectWebSocket", id);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.disconnectWebSocket(id);
                }
            });
        }

        @JavascriptInterface
        public void emitMessageWebSocket(final String id, String event, final String message) {
            Log.d("emitMessageWebSocket", id + " - " + event + " - " + message);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.emitMessageWebSocket(id, event, message);
                }
            });
        }

        @JavascriptInterface
        public void emitMessagesWebSocket(String id, String event, String[] messages) {
            Log.d("emitMessagesWebSocket", id + " - " + event + " - " + messages);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.emitMessageWebSocket(id, event, messages);
                }
            });
        }

        @JavascriptInterface
        public void emitRoomMessageWebSocket(String id, String event, String room, String message) {
            Log.d("emitRoomMessageWebSocket", id + " - " + event + " - " + room + " - " + message);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.emitMessageWebSocket(id, event, room, message);
                }
            });
        }

        @JavascriptInterface
        public void joinRoomWebSocket(final String id, String room) {
            Log.d("joinRoomWebSocket", id + " - " + room);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.joinRoomWebSocket(id, room);
                }
            });
        }

        @JavascriptInterface
        public void leaveRoomWebSocket(final String id, String room) {
            Log.d("leaveRoomWebSocket", id + " - " + room);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.leaveRoomWebSocket(id, room);
                }
            });
        }

        /**
         * The three Google sign-in calls pass this view, so mainActivity can answer the page
         * through the given callback.
         */
        @JavascriptInterface
        public void googleSignIn(final String callback) {
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.googleSignIn(wvv, callback);
                }
            });
        }

        @JavascriptInterface
        public void googleSignOut(final String callback) {
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.googleSignOut(wvv, callback);
                }
            });
        }

        @JavascriptInterface
        public void googleSignInfo(final String callback) {
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.googleSignInfo(wvv, callback);
                }
            });
        }


        @JavascriptInterface
        public void changeLocaleLanguage(final String localeStr) {
            Log.d("changeLocaleLanguage", localeStr);
            myHandler.post(new Runnable() {
                public void run() {
                    mainActivity.changeLocale(localeStr);
                }
            });
        }

        @JavascriptInterface
        public String getApp_code() {
            return DataConfig.getInstance().getApp_code();
        }

        @JavascriptInterface
        public String getApp_name() {
            return DataConfig.getInstance().getApp_name();
        }

        @JavascriptInterface
        public String getStore_id() {
            return DataConfig.getInstance().getStore_id();
        }

        @JavascriptInterface
        public String getVersion_name() {
            return DataConfig.getInstance().getVersion_name();
        }

        @JavascriptInterface
        public int getVersion_code() {
            return DataConfig.getInstance().getVersion_code();
        }

        /**
         * Reports DataConfig's version name suffix as an int.
         */
        @JavascriptInterface
        public int getCoreVersion() {
            return DataConfig.getInstance().getVersionNameSuffix();
        }


        @JavascriptInterface
        public String getSettingsURL() {
            return DataConfig.getInstance().getSettingsURL();
        }

        /**
         * Reads settings_data from the separate SETUP preferences, not from the prefixed store
         * that saveDataByKey uses; returns "" when absent.
         */
        @JavascriptInterface
        public String getSettingsData() {
            return DataConfig.getInstance().getSharedPrefForSETUP().getString("settings_data", "");
        }

        @JavascriptInterface
        public void setApplicationStatusCallback(String applicationStatusCallbackName) {
            // Registers this view and function to receive application status changes. A later call
            // from any view replaces the registration.
            Log.d("setApplicationStatusCallback", applicationStatusCallbackName);
            mainActivity.applicationStatusCallbackName = applicationStatusCallbackName;
            mainActivity.applicationStatusWVV = wvv;
        }

        @JavascriptInterface
        public void setWebviewAllowZoom(boolean flag) {
            Log.d("setWebviewAllowZoom", "flag:" + flag);
            // Not posted; the settings change runs on the bridge thread through wvv.
            wvv.resetWebviewAllowZoom(flag);
        }

        @JavascriptInterface
        public void popWebviewBoxAllowZoom(final String urlid, final String url, final String title) {
            // Opens a box and turns zoom on for the view it returns; a null return leaves nothing
            // to change. The local wvv shadows the outer field, so only the new box is affected.
            myHandler.post(new Runnable() {
                public void run() {
                    WebviewView wvv = mainActivity.addNewWebviewItemForBox(urlid, getMenuItem().getId(), url, title);
                    if (wvv != null) {
                        wvv.resetWebviewAllowZoom(true);
                    }
                }
            });
        }

        @JavascriptInterface
        public void afobotWakeUp(String autoStopTime) {
            // Acts only when the robot service is "afobot". Then "check", "start" and "stop" map
            // to the three wake-up calls, made without posting, and any other value does nothing.
            // Without that service a toast is shown.
            if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getRobot_service()).equals("afobot")) {
                if (autoStopTime.equals("check")) {
                    mainActivity.afoBotWackUpServiceStatus();
                } else if (autoStopTime.equals("start")) {
                    mainActivity.afoBotStartWackUpService();
                } else if (autoStopTime.equals("stop")) {
                    mainActivity.afoBotStopWackUpService();
                }
            } else {
                ToastTools.showToast(mainActivity, "目前裝置不支援", Toast.LENGTH_SHORT);
            }
        }


        @JavascriptInterface
        public void setRateForGoogleTTS(float rate) {
            Log.d("setRateForGoogleTTS", rate + "");
            mainActivity.setRateForGoogleTTS(rate);
        }

        @JavascriptInterface
        public void setPitchForGoogleTTS(float pitch) {
            Log.d("setPitchForGoogleTTS", pitch + "");
            mainActivity.setPitchForGoogleTTS(pitch);
        }

        // speech
        @JavascriptInterface
        public void callSpeech(final String type, final String language, final String text, final String callback) {
            // Bridge methods run on a WebView background thread, not the UI thread, so the work is
            // posted to myHandler instead of calling mainActivity directly.
            Log.d("callSpeech", type + " - " + language + " - " + text + " - " + callback);
            // Only "listen" waits for a permission; any other type is passed straight to
            // callSpeech.
            if (type.equals("listen")) {
                // requestPermission returns before the user answers, so the posted runnable below
                // re-checks the flag instead of assuming the result.
                WebviewView.this.mainActivity.requestPermission(MainActivity.PERMISSION_RECORD_AUDIO);
                if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getRobot_service()).equals("afobot")) {
                    WebviewView.this.myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With the "afobot" robot service, listening also waits until the
                            // wake-up status reads "Stopped". This appears to keep the robot's own
                            // listener and this one from running at once.
                            Log.d("getAfoBotWakeUpStatus", DataConfig.getInstance().getAfoBotWakeUpStatus());
                            if (WebviewView.this.mainActivity.isPermission_RECORD_AUDIO && DataConfig.getInstance().getAfoBotWakeUpStatus().equals("Stopped")) {
                                SpeechData sd = new SpeechData();
                                sd.setType(type);
                                sd.setLanguage(language);
                                sd.setText(text);
                                sd.setCallback(callback);
                                sd.setWvv(WebviewView.this.wvv);

                                // Every request clears isListenAfterRead before it replaces
                                // speechData, so a finished read does not fall through into
                                // listening.
                                WebviewView.this.mainActivity.isListenAfterRead = false;
                                WebviewView.this.mainActivity.speechData = sd;
                                WebviewView.this.mainActivity.callSpeech();
                            } else {
                                // Polls once a second with no limit. If the permission is never
                                // granted, or the status never reaches "Stopped", this keeps
                                // rescheduling itself.
                                WebviewView.this.myHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                } else {
                    WebviewView.this.myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (WebviewView.this.mainActivity.isPermission_RECORD_AUDIO) {
                                SpeechData sd = new SpeechData();
                                sd.setType(type);
                                sd.setLanguage(language);
                                sd.setText(text);
                                sd.setCallback(callback);
                                sd.setWvv(WebviewView.this.wvv);

                                WebviewView.this.mainActivity.isListenAfterRead = false;
                                WebviewView.this.mainActivity.speechData = sd;
                                WebviewView.this.mainActivity.callSpeech();
                            } else {
                                // Same one-second poll with no limit as the afobot branch, but it
                                // waits only for the permission.
                                WebviewView.this.myHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
            } else {
                WebviewView.this.myHandler.post(new Runnable() {

                    public void run() {
                        SpeechData sd = new SpeechData();
                        sd.setType(type);
                        sd.setLanguage(language);
                        sd.setText(text);
                        sd.setCallback(callback);
                        sd.setWvv(WebviewView.this.wvv);

                        WebviewView.this.mainActivity.isListenAfterRead = false;
                        WebviewView.this.mainActivity.speechData = sd;
                        WebviewView.this.mainActivity.callSpeech();
                    }
                });
            }
        }

        @JavascriptInterface
        public void stopSpeech(final String callback) {
            Log.d("stopSpeech", callback);
            WebviewView.this.myHandler.post(new Runnable() {

                // Stopping sends a "read" request with empty language and text through the same
                // callSpeech path. stopTTS builds the identical request.
                public void run() {
                    SpeechData sd = new SpeechData();
                    sd.setType("read");
                    sd.setLanguage("");
                    sd.setText("");
                    sd.setCallback(callback);
                    sd.setWvv(WebviewView.this.wvv);
                    WebviewView.this.mainActivity.isListenAfterRead = false;
                    WebviewView.this.mainActivity.speechData = sd;
                    WebviewView.this.mainActivity.callSpeech();
                }
            });
        }

        @JavascriptInterface
        public void stopListenSpeech(final String callback) {
            Log.d("stopListenSpeech", callback);
            WebviewView.this.myHandler.post(new Runnable() {

                public void run() {
                    SpeechData sd = new SpeechData();
                    sd.setType("listen");
                    sd.setLanguage("");
                    sd.setText("");
                    sd.setCallback(callback);
                    sd.setWvv(WebviewView.this.wvv);
                    // Unlike the other requests, this one sets isListenStop and leaves
                    // isListenAfterRead unchanged.
                    WebviewView.this.mainActivity.isListenStop = true;
                    WebviewView.this.mainActivity.speechData = sd;
                    WebviewView.this.mainActivity.callSpeech();
                }
            });
        }

        @JavascriptInterface
        public void switchListenLanguage(final String ln) {
            Log.d("switchListenLanguage", ln);
            // The permission is requested here, but the language switch is posted without waiting
            // for it.
            WebviewView.this.mainActivity.requestPermission(MainActivity.PERMISSION_RECORD_AUDIO);

            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.switchListenDefaultLanguage(ln);
                }
            });
        }

        @JavascriptInterface
        public void startTTSForRecodeMP3(final String word, final String callback) {
            Log.d("startTTS", word + " - " + callback);

            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The "record" type with a null language is stored in speechData so later
                    // steps can find the callback. This request skips callSpeech and calls
                    // speakTextWithLanguage directly with true as the third argument.
                    SpeechData sd = new SpeechData();
                    sd.setType("record");
                    sd.setLanguage(null);
                    sd.setText(word);
                    sd.setCallback(callback);
                    sd.setWvv(WebviewView.this.wvv);

                    WebviewView.this.mainActivity.isListenAfterRead = false;
                    WebviewView.this.mainActivity.speechData = sd;

                    WebviewView.this.mainActivity.speakTextWithLanguage(sd.getLanguage(), sd.getText(), true, sd.getUtteranceId());
                }
            });

        }

        /**
         * Builds a "read" request carrying the text and a null language. The stop requests use
         * empty strings for both instead.
         */
        @JavascriptInterface
        public void startTTS(final String word, final String callback) {
            Log.d("startTTS", word + " - " + callback);

            WebviewView.this.myHandler.post(new Runnable() {

                public void run() {
                    SpeechData sd = new SpeechData();
                    sd.setType("read");
                    sd.setLanguage(null);
                    sd.setText(word);
                    sd.setCallback(callback);
                    sd.setWvv(WebviewView.this.wvv);

                    WebviewView.this.mainActivity.isListenAfterRead = false;
                    WebviewView.this.mainActivity.speechData = sd;
                    WebviewView.this.mainActivity.callSpeech();
                }
            });
        }

        @JavascriptInterface
        public void stopTTS(final String callback) {
            Log.d("stopTTS", callback);
            WebviewView.this.myHandler.post(new Runnable() {

                public void run() {
                    SpeechData sd = new SpeechData();
                    sd.setType("read");
                    sd.setLanguage("");
                    sd.setText("");
                    sd.setCallback(callback);
                    sd.setWvv(WebviewView.this.wvv);

                    WebviewView.this.mainActivity.isListenAfterRead = false;
                    WebviewView.this.mainActivity.speechData = sd;
                    WebviewView.this.mainActivity.callSpeech();
                }
            });
        }

        @JavascriptInterface
        public void showTitleBar(final boolean flag) {
            Log.d("showTitleBar", flag + "");
            WebviewView.this.myHandler.post(new Runnable() {

                public void run() {
                    WebviewView.this.mainActivity.showTitleBar(flag);
                }
            });
        }

        @JavascriptInterface
        public String getTitleBarStatus() {
            // This is not posted, so it runs on the bridge thread and returns its value to the
            // page synchronously.
            return WebviewView.this.mainActivity.getTitleBarStatus();
        }

        /**
         * The returned key is the one that getImageBase64ByKey and deleteImageFileByKey look up in
         * the internal cache.
         */
        @JavascriptInterface
        public String saveJPGFileByBase64(String base64) {
            Log.d("saveJPGFileByBase64", "saveJPGFileByBase64");

            // The key is the current time in milliseconds. Two saves in the same millisecond get
            // the same key.
            String key = "" + (new Date().getTime());
            Bitmap mBm = null;
            try {
                mBm = ImageTools.decodeBase64(base64);
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                FileCache fc = new FileCache(WebviewView.this.mainActivity);
                // The same bitmap is stored under the same key in both caches. If the second save
                // throws, the first file remains but null is returned, so the page never learns
                // that key.
                ifc.saveJpgImage(mBm, key);
                fc.saveJpgImage(mBm, key);

            } catch (Exception e) {
                e.printStackTrace();
                // null tells the page that decoding or saving failed.
                key = null;
            } finally {
                if (mBm != null && mBm.isRecycled()) {
                    mBm.recycle();
                }
            }

            return key;
        }

        @JavascriptInterface
        public String saveJPGFileByBase64WithoutCopy(String base64) {
            Log.d("saveJPGFileByBase64WithoutCopy", "saveJPGFileByBase64WithoutCopy");
            // This saves to the internal cache only, under a millisecond timestamp key like the
            // method above.
            String key = "" + (new Date().getTime());
            Bitmap mBm = null;
            try {
                mBm = ImageTools.decodeBase64(base64);
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                ifc.saveJpgImage(mBm, key);

            } catch (Exception e) {
                e.printStackTrace();
                key = null;
            } finally {
                if (mBm != null && mBm.isRecycled()) {
                    mBm.recycle();
                }
            }
            return key;
        }

        @JavascriptInterface
        public void deleteImageFileByKey(String key) {
            Log.d("deleteImageFileByKey", key);
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                // Errors are only logged; the page gets no signal that the delete failed.
                ifc.deleteByKey(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void deleteAllInternalImageFile() {
            Log.d("deleteAllInternalImageFile", "");
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                ifc.deleteAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getImageBase64ByKey(String key) {
            Log.d("getImageBase64ByKey", key);
            String base64 = null;
            Bitmap mBm = null;
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                mBm = ifc.getBitmapByKey(key);
                if (mBm != null) {
                    // Scaling applies only when the configured max side is positive and either
                    // side exceeds it. If width >= height, the image is scaled by width, otherwise
                    // by height. For example, 4000x3000 with a max of 1024 is scaled by width, and
                    // 3000x4000 by height.
                    if (DataConfig.getInstance().getImageMaxSidePixel() > 0 && (mBm.getWidth() > DataConfig.getInstance().getImageMaxSidePixel() || mBm.getHeight() > DataConfig.getInstance().getImageMaxSidePixel())) {
                        if (mBm.getWidth() >= mBm.getHeight()) {
                            mBm = ImageTools.scaleBitmapByWidth(mBm, DataConfig.getInstance().getImageMaxSidePixel());
                        } else {
                            mBm = ImageTools.scaleBitmapByHeight(mBm, DataConfig.getInstance().getImageMaxSidePixel());
                        }
                    }
                    Log.d("尺吋", mBm.getWidth() + " X " + mBm.getHeight());
                    // Returns null when no bitmap exists for the key or when anything throws.
                    base64 = ImageTools.encodeJPGTobase64(mBm);
                }
            } catch (Exception e) {
                e.printStackTrace();
                base64 = null;
            } finally {
                if (mBm != null && mBm.isRecycled()) {
                    mBm.recycle();
                }
            }
            return base64;
        }

        @JavascriptInterface
        public String getAllInternalImageKey() {
            Log.d("getAllInternalImageKey", "");
            String TEMP = "";
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                // On failure the page receives an empty string, not null.
                TEMP = ifc.getKeys();
            } catch (Exception e) {
                e.printStackTrace();
                TEMP = "";
            }
            return TEMP;
        }

        @JavascriptInterface
        public String getExternalStorageMemory() {
            Log.d("getExternalStorageMemory", "");
            String TEMP = "";
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                // An empty string means the query failed.
                TEMP = ifc.getExternalStorageMemory();
            } catch (Exception e) {
                e.printStackTrace();
                TEMP = "";
            }
            return TEMP;
        }

        @JavascriptInterface
        public String getDataMemory() {
            Log.d("getDataMemory", "");
            String TEMP = "";
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                TEMP = ifc.getDataMemory();
            } catch (Exception e) {
                e.printStackTrace();
                TEMP = "";
            }
            return TEMP;
        }

        @JavascriptInterface
        public String getTotalMemory(String unit) {
            Log.d("getTotalMemory", unit);
            float TEMP = 0f;
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                // A failed query reports 0, which the page cannot tell apart from a real zero.
                TEMP = ifc.getTotalMemory();
            } catch (Exception e) {
                e.printStackTrace();
                TEMP = 0f;
            }
            // unit must not be null, because a switch on a null String throws. Unknown units fall
            // through and leave the value in bytes.
            switch (unit) {
                case "B":
                    break;
                case "KB":
                    TEMP = TEMP / 1024f;
                    break;
                case "MB":
                    TEMP = TEMP / 1024f / 1024f;
                    break;
                case "GB":
                    TEMP = TEMP / 1024f / 1024f / 1024f;
                    break;
                case "TB":
                    TEMP = TEMP / 1024f / 1024f / 1024f / 1024f;
                    break;
                default:
                    break;
            }
            // Formats with two decimals, e.g. 1536 bytes as "KB" gives 1.5, shown as "1.50", and
            // 2147483648 bytes as "GB" gives "2.00". DecimalFormat uses the default locale, so the
            // decimal separator may not be a dot.
            Log.d("四捨五入", new DecimalFormat("#0.00").format(TEMP));
            return new DecimalFormat("#0.00").format(TEMP);
        }

        @JavascriptInterface
        public String getAvailableMemory(String unit) {
            Log.d("getAvailableMemory", unit);
            float TEMP = 0f;
            try {
                InternalFileCache ifc = new InternalFileCache(WebviewView.this.mainActivity);
                // Same conversion and formatting rules as getTotalMemory; a failed query reports
                // "0.00".
                TEMP = ifc.getAvailableMemory();
            } catch (Exception e) {
                e.printStackTrace();
                TEMP = 0f;
            }
            switch (unit) {
                case "B":
                    break;
                case "KB":
                    TEMP = TEMP / 1024f;
                    break;
                case "MB":
                    TEMP = TEMP / 1024f / 1024f;
                    break;
                case "GB":
                    TEMP = TEMP / 1024f / 1024f / 1024f;
                    break;
                case "TB":
                    TEMP = TEMP / 1024f / 1024f / 1024f / 1024f;
                    break;
                default:
                    break;
            }
            Log.d("四捨五入", new DecimalFormat("#0.00").format(TEMP));
            return new DecimalFormat("#0.00").format(TEMP);
        }

        // 廣告
        @JavascriptInterface
        public void showBannerAd(final boolean flag) {
            Log.d("showBannerAd", flag + "");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // true only sets up the banner through setBannerAd, while false hides it
                    // through showBannerAd.
                    if (flag) {
                        WebviewView.this.mainActivity.setBannerAd();
                    } else {
                        WebviewView.this.mainActivity.showBannerAd(false);
                    }
                }
            });
        }

        /**
         * Posted; setInterstitialAd is the only call made here, just as showRewardedAd below only
         * calls setRewardedAd.
         */
        @JavascriptInterface
        public void showInterstitialAd() {
            Log.d("showInterstitialAd", "showInterstitialAd");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.setInterstitialAd();
                }
            });
        }

        @JavascriptInterface
        public void showRewardedAd() {
            Log.d("showRewardedAd", "showRewardedAd");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.setRewardedAd();
                }
            });
        }

        @JavascriptInterface
        public void showNativeAd(final int display_second) {
            Log.d("showNativeAd", "display_second:" + display_second);
            // This view is recorded as the native-ad listener on the bridge thread, before the
            // display call is posted.
            WebviewView.this.mainActivity.listenNativeAdWVV = WebviewView.this.wvv;

            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.showNativeAd(true, display_second);
                }
            });
        }

        @JavascriptInterface
        public void showNativeAdWithURL(final String url, final int display_second) {
            Log.d("showNativeAdWithURL", url + "," + display_second);
            WebviewView.this.mainActivity.listenNativeAdWVV = WebviewView.this.wvv;

            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The URL page is opened before the native ad is shown, in the same posted
                    // step.
                    MyJavaScript.this.popWebview(url);
                    WebviewView.this.mainActivity.showNativeAd(true, display_second);
                }
            });
        }

        @JavascriptInterface
        public void hideNativeAd() {
            Log.d("hideNativeAd", "");
            // The listener is reassigned to this view even when hiding.
            WebviewView.this.mainActivity.listenNativeAdWVV = WebviewView.this.wvv;

            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.showNativeAd(false, 0);
                }
            });
        }

        // 最愛
        @JavascriptInterface
        public void showFavoriteButton(boolean flag, String callback) {
            Log.d("showFavoriteButton", flag + "");
            // This is not posted, so mainActivity.showFavoriteButton runs on the bridge thread.
            WebviewView.this.mainActivity.showFavoriteButton(flag, WebviewView.this.wvv, callback);
        }

        // 藍芽
        @JavascriptInterface
        public void initBluetoothAdapter(final String callback) {
            Log.d("initBluetoothAdapter", "initBluetoothAdapter");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each Bluetooth call passes the callback name and this view so mainActivity
                    // can reply to the calling page.
                    WebviewView.this.mainActivity.initBluetoothAdapter(callback, WebviewView.this.wvv);
                }
            });

        }

        @JavascriptInterface
        public void onBluetooth(final String callback) {
            Log.d("onBluetooth", "onBluetooth");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.onBluetooth(callback, WebviewView.this.wvv);
                }
            });

        }

        @JavascriptInterface
        public void bluetoothList(final String callback) {
            Log.d("bluetoothList", "bluetoothList");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.bluetoothList(callback, WebviewView.this.wvv);
                }
            });

        }

        @JavascriptInterface
        public void getBluetoothVisible(final String callback) {
            Log.d("getBluetoothVisible", "getBluetoothVisible");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.getBluetoothVisible(callback, WebviewView.this.wvv);
                }
            });
        }

        @JavascriptInterface
        public void offBluetooth(final String callback) {
            Log.d("offBluetooth", "offBluetooth");
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.offBluetooth(callback, WebviewView.this.wvv);
                }
            });

        }

        @JavascriptInterface
        public void searchBluetooth(final String callback, final String deviceName) {
            Log.d("searchBluetooth", "searchBluetooth - " + callback + " - " + deviceName);
            WebviewView.this.myHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebviewView.this.mainActivity.searchBluetooth(callback, WebviewView.this.wvv, deviceName);
                }
            });
        }

        // iBeacon
        @JavascriptInterface
        public void iBeaconScan(final String uuid, final String identifier, final String callback, final int sec) {
            Log.d("iBeaconScanStart", "iBeaconScanStart - " + uuid + " - " + identifier + " - " + callback + " - " + sec);

            // With GPS off, the method only shows the alert and returns. No scan starts, and none
            // is started later by this method after the user visits the settings screen.
            if (WebviewView.this.mainActivity.isOpenGps() == false) {
                // 先判斷GPS開啟與否 -- 掃描藍芽要開啟定位
                alert(WebviewView.this.mainActivity.getString(R.string.alertmessage), WebviewView.this.mainActivity.getString(R.string.not_open_gps));
                WebviewView.this.mainActivity.getAlert().setPositiveButton(WebviewView.this.mainActivity.getString(R.string.ok), new View.OnClickListener() {

                    public void onClick(View v) {
                        // 轉到手機設定介面
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The result comes back to mainActivity under
                        // MainActivity.ACTION_LOCATION_SOURCE_SETTINGS.
                        WebviewView.this.mainActivity.startActivityForResult(intent, MainActivity.ACTION_LOCATION_SOURCE_SETTINGS);
                        WebviewView.this.mainActivity.getAlert().dismiss();
                    }
                });
                WebviewView.this.mainActivity.getAlert().setNeutralButton(WebviewView.this.mainActivity.getString(R.string.cancel));
            } else {
                // 掃描Beacon前先請求定位權限
                WebviewView.this.mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION);

                // 等到權限允許後才開始掃描Beacon
                WebviewView.this.myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (WebviewView.this.mainActivity.isPermission_ACCESS_FINE_LOCATION) {
                            WebviewView.this.mainActivity.startScanBeacon(uuid, identifier, WebviewView.this.wvv, callback, sec);
                        } else {
                            // Polls once a second with no limit until the location permission flag
                            // becomes true. Only then does startScanBeacon run, with sec passed
                            // through unchanged.
                            WebviewView.this.myHandler.postDelayed(this, 1000);
                        }
                    }
                });
            }
        }

        //=====================beacons===========================

        //開始搜尋iBeacon
        @JavascriptInterface
        public void iBeaconScanStart(final String uuid, final String identifier, final String callback) {
            // Same flow as iBeaconScan without a scan duration. With location off, only the
            // settings prompt is set up; otherwise the scan starts once the location permission
            // flag is true.
            Log.d("iBeaconScanStart", "iBeaconScanStart - " + uuid + " - " + identifier + " - " + callback);

            if (!mainActivity.isOpenGps()) {
                alert(mainActivity.getString(R.string.alertmessage), mainActivity.getString(R.string.not_open_gps));
                mainActivity.getAlert().setPositiveButton(mainActivity.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mainActivity.startActivityForResult(i, MainActivity.ACTION_LOCATION_SOURCE_SETTINGS);
                        mainActivity.getAlert().dismiss();
                    }
                });
                mainActivity.getAlert().setNeutralButton(mainActivity.getString(R.string.cancel));
            } else {
                mainActivity.requestPermission(MainActivity.PERMISSION_ACCESS_FINE_LOCATION);
                //確認重點:一定要執行到onRequestPermissionsResult後才開始搜尋beacon
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity.isPermission_ACCESS_FINE_LOCATION) {
                            mainActivity.startScanBeacon(uuid, identifier, wvv, callback);
                        } else {
                            myHandler.postDelayed(this, 1000);
                        }
                    }
                });
            }
        }

        //停止搜尋iBeacon
        @JavascriptInterface
        public void iBeaconScanStop(final String uuid, final String identifier, final String callback) {
            // Stopping needs no permission, so it is posted directly with the same uuid,
            // identifier and callback.
            Log.d("iBeaconScanStop", "iBeaconScanStop - " + uuid + " - " + identifier + " - " + callback);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.stopScanBeacon(uuid, identifier, wvv, callback);
                }
            });
        }

        //=====================back button===========================

        //設定返回鍵的callback
        @JavascriptInterface
        public void setBackButtonCallback(String callback) {
            // A plain field write from the bridge thread; resetBackButtonCallback sets it back to
            // null.
            Log.d("setBackButtonCallback", "setBackButtonCallback - " + callback);

            gobackCallback = callback;
        }

        //初始化返回鍵的callback
        @JavascriptInterface
        public void resetBackButtonCallback() {
            Log.d("resetBackButtonCallback", "resetBackButtonCallback");

            gobackCallback = null;
        }

        //=====================kebbi commands===========================

        //Kebbi---初始化
        @JavascriptInterface
        public void initKebbi(String mode, String power, String callback) {
            // Posted, like every Kebbi command below, so the robot calls run on the handler's
            // thread. Commands that report back pass this view and the callback.
            Log.d("initKebbi", mode + " - " + power + " - " + callback);

            myHandler.post(() -> {
                mainActivity.initKebbi(wvv, mode, power, callback);
            });
        }

        //Kebbi---初始化（不監聽）
        @JavascriptInterface
        public void initKebbiWithoutListen(String mode, String callback) {
            // Passes null where initKebbi passes power.
            Log.d("initKebbiWithoutListen", mode + " - " + callback);

            myHandler.post(() -> {
                mainActivity.initKebbiWithoutListen(wvv, mode, null, callback);
            });
        }

        //Kebbi---開啟喚醒與一至性監聽
        @JavascriptInterface
        public void enableListenWakeup(String callback) {
            Log.d("enableListenWakeup", callback);

            myHandler.post(() -> {
                mainActivity.enableKebbiListenWakeup(wvv, callback);
            });
        }

        //Kebbi---關閉喚醒與一致性監聽
        @JavascriptInterface
        public void disableListenWakeup() {
            Log.d("disableListenWakeup", "disableListenWakeup");

            myHandler.post(() -> {
                mainActivity.disableKebbiListenWakeup();
            });
        }

        //Kebbi---開啟監聽觸摸與互動事件的監聽
        @JavascriptInterface
        public void enableListenTouchEvent(String callback) {
            Log.d("enableListenTouchEvent", callback);

            myHandler.post(() -> {
                mainActivity.enableKebbiListenTouch(wvv, callback);
            });
        }

        //Kebbi---呼叫某個觸摸事件
        @JavascriptInterface
        public void callTouchAndASREvent(String touch_key, String callback) {
            Log.d("callTouchAndASREvent", touch_key + " - " + callback);

            myHandler.post(() -> {
                mainActivity.callTouchAndASREvent(wvv, touch_key, callback);
            });
        }

        //Kebbi---關閉監聽觸摸與互動事件的監聽
        @JavascriptInterface
        public void disableListenTouchEvent() {
            Log.d("disableListenTouchEvent", "disableListenTouchEvent");

            myHandler.post(() -> {
                mainActivity.disableKebbiListenTouch();
            });
        }

        //Kebbi---釋放
        @JavascriptInterface
        public void releaseKebbi() {
            Log.d("releaseKebbi", "");

            myHandler.post(() -> {
                mainActivity.releaseKebbi();
            });
        }

        //Kebbi---設定KEBBI的回覆字串
        @JavascriptInterface
        public void setKebbiResponText(String cmd) {
            Log.d("setKebbiResponText", cmd);

            myHandler.post(() -> {
                mainActivity.setKebbiResponText(cmd);
            });
        }

        //Kebbi---切換聆聽的語言
        @JavascriptInterface
        public void switchKebbiListenLanguage(String lang) {
            Log.d("switchKebbiListenLanguage", lang);

            myHandler.post(() -> {
                mainActivity.setKebbiLocation(lang);
            });
        }

        //Kebbi---讓KEBBI說話
        @JavascriptInterface
        public void startKebbiTTS(String texts, String callback) {
            Log.d("startKebbiTTS", texts + " - " + callback);

            myHandler.post(() -> {
                mainActivity.startKebbiTTS(texts, wvv, callback);
            });
        }

        //Kebbi---暫停Kebbi說話
        @JavascriptInterface
        public void pauseKebbiTTS() {
            Log.d("pauseKebbiTTS", "");

            myHandler.post(() -> {
                mainActivity.pauseKebbiTTS();
            });
        }

        //Kebbi---恢復Kebbi說話
        @JavascriptInterface
        public void resumeKebbiTTS() {
            Log.d("resumeKebbiTTS", "");

            myHandler.post(() -> {
                mainActivity.resumeKebbiTTS();
            });
        }

        //Kebbi---停止Kebbi說話
        @JavascriptInterface
        public void stopKebbiTTS() {
            Log.d("stopKebbiTTS", "");

            myHandler.post(() -> {
                mainActivity.stopKebbiTTS();
            });
        }

        //Kebbi--開始使用ASR在Cloud聽
        @JavascriptInterface
        public void startKebbiASR(String callback) {
            Log.d("startKebbiASR", "callback");

            myHandler.post(() -> {
                mainActivity.startKebbiASR(wvv, callback);
            });
        }

        //Kebbi---開始使用ASR在Local聽
        @JavascriptInterface
        public void startKebbiLocalASR(String[] texts, String callback) {
            Log.d("startKebbiLocalASR", texts.toString() + " - " + callback);

            myHandler.post(() -> {
                mainActivity.startKebbiLocalASR(wvv, texts, callback);
            });
        }

        //Kebbi---開始使用ASR在雲端跟Local一起聽
        @JavascriptInterface
        public void startKebbiMixASR(String[] texts, String callback) {
            Log.d("startKebbiMixASR", texts.toString() + " - " + callback);

            myHandler.post(() -> {
                mainActivity.startKebbiMixASR(wvv, texts, callback);
            });
        }

        //Kebbi---取消listen的動作
        @JavascriptInterface
        public void cancelKebbiASR() {
            Log.d("cancelAsr", "");

            myHandler.post(() -> {
                mainActivity.cancelKebbiASR();
            });
        }

        //Kebbi---撥放Kebbi的動作
        @JavascriptInterface
        public void startKebbiMotion(String motion, String callback) {
            Log.d("startKebbiMotion", motion + " - " + callback);

            myHandler.post(() -> {
                mainActivity.startKebbiMotion(motion, wvv, callback);
            });
        }

        //Kebbi---停止Kebbi的動作
        @JavascriptInterface
        public void stopKebbiMotion() {
            Log.d("stopKebbiMotion", "stopKebbiMotion");

            myHandler.post(() -> {
                mainActivity.stopKebbiMotion();
            });
        }

        //Kebbi---暫停Kebbi 的動作
        @JavascriptInterface
        public void pauseKebbiMotion() {
            Log.d("pauseKebbiMotion", "");

            myHandler.post(() -> {
                mainActivity.pauseKebbiMotion();
            });
        }

        //Kebbi---恢復Kebbi 的動作
        @JavascriptInterface
        public void resumeKebbiMotion() {
            Log.d("resumeKebbiMotion", "");

            myHandler.post(() -> {
                mainActivity.resumeKebbiMotion();
            });
        }

        //=====================line===========================


        //Line---登入
        @JavascriptInterface
        public void lineLogin(final String channel_id, final String callback) {
            // Posted with this view, so the login result can reach the page callback.
            Log.d("lineLogin", channel_id + " - " + callback);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.lineLogin(channel_id, wvv, callback);
                }
            });
        }

        //=====================tools===========================


        //全螢幕
        @JavascriptInterface
        public void switchFullScreen(final boolean flag) {
            Log.d("switchFullScreen", flag + "");

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.switchFullscreen(flag);
                }
            });
        }

        //=====================file & folder===========================


        //建立檔案('資料夾名稱','檔案名稱','內容')
        @JavascriptInterface
        public boolean createFile(String filedir, String filename, String filecontent) {
            // The file methods are not posted. They run on the bridge thread and return their
            // result to the page directly; postMessage wraps them and reports booleans unquoted.
            Log.d("createFile", filedir + " - " + filename + " - " + filecontent);

            return mainActivity.getFileManager().createFile(filedir, filename, filecontent);
        }

        //新增一筆於現行檔案
        @JavascriptInterface
        public boolean appendFile(String filedir, String filename, String addtext) {
            Log.d("appendFile", filedir + " - " + filename + " - " + addtext);

            return mainActivity.getFileManager().appendFile(filedir, filename, addtext);
        }

        //刪除檔案
        @JavascriptInterface
        public boolean deleteFile(String filedir, String filename) {
            Log.d("deleteFile", filedir + " - " + filename);

            return mainActivity.getFileManager().deleteFile(filedir, filename);
        }

        //取得檔案的內容
        @JavascriptInterface
        public String readFile(String filedir, String filename) {
            Log.d("readFile", filedir + " - " + filename);

            return mainActivity.getFileManager().readFile(filedir, filename);
        }

        //取得檔案的完整路徑名稱
        @JavascriptInterface
        public String getFilePath(String filedir, String filename) {
            Log.d("readFile", filedir + " - " + filename);

            return mainActivity.getFileManager().getFilePath(filedir, filename);
        }

        //取得所有的資料夾
        @JavascriptInterface
        public String getAllDirs() {
            Log.d("getAllDirs", "");

            return mainActivity.getFileManager().getAllDirs();
        }

        //取得全部內容
        @JavascriptInterface
        public String getFiles(String filedir) {
            Log.d("getFiles", filedir);

            return mainActivity.getFileManager().getFiles(filedir);
        }

        //刪除資料夾跟檔案
        @JavascriptInterface
        public boolean deleteFolderWithFiles(String filedir) {
            Log.d("deleteFolderWithFiles", filedir);

            return mainActivity.getFileManager().deleteFolderWithFiles(filedir);
        }

        //將base64格式的檔案儲存進去
        @JavascriptInterface
        public String saveFileWithBase64(String filedir, String filename, String base64) {
            Log.d("saveFileWithBase64", filedir + " - " + filename + " - " + base64);

            // Below Android 8.0, null is returned and nothing is saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return mainActivity.getFileManager().saveBase64ToFile(filedir, filename, base64);
            else
                return null;
        }

        //從網路直接下載
        @JavascriptInterface
        public void downloadFileWithURL(String downloadURL, String filedir, String filename, final String callback) {
            // The three download methods start from the bridge thread; the APK download below is
            // posted instead.
            Log.d("downloadFileWithURL", downloadURL + " - " + filedir + " - " + filename + " - " + callback);

            mainActivity.downloadFileFromURL(downloadURL, filedir, filename, wvv, callback);
        }

        //從網路直接下載_使用progress顯示
        @JavascriptInterface
        public void downloadFileWithURLUseProgress(String downloadURL, String filedir, String filename, final String callback) {
            Log.d("downloadFileWithURLUseProgress", downloadURL + " - " + filedir + " - " + filename + " - " + callback);

            mainActivity.downloadFileFromURLUseProgress(downloadURL, filedir, filename, wvv, callback);
        }

        //從網路直接下載(圖片)
        @JavascriptInterface
        public void downloadImageWithURL(String downloadURL, String filedir, String filename, final String callback) {
            Log.d("downloadImageWithURL", downloadURL + " - " + filedir + " - " + filename + " - " + callback);

            mainActivity.downloadImageFromURL(downloadURL, filedir, filename, wvv, callback);
        }

        //從網路直接下載(APK)
        @JavascriptInterface
        public void downloadAPKFromURLUseProgress(final String fileName, final String urlStr, final String callback) {
            Log.d("downloadAPKWithURLUseProgress", fileName + " - " + urlStr + " - " + callback);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.downloadAPKFromURLUseProgress(fileName, urlStr, wvv, callback);
                }
            });
        }

        //APK安裝(APK)
        @JavascriptInterface
        public void installAPK(final String filePath) {
            Log.d("installAPK", filePath);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.installAPK(filePath);
                }
            });
        }

        //=====================download===========================

        //取消在下載的檔案
        @JavascriptInterface
        public void cancelDownloadFile() {
            // Only sets the file manager's cancel flag; stopping the download is left to whatever
            // reads that flag.
            Log.d("cancelDownloadFile", "cancelDownloadFile");

            mainActivity.getFileManager().setCancelDownload(true);
        }

        //=====================media controller===========================


        //預先啟動MeidaPlayer('base64格式','是否會循環','重疊','音量','callback')
        @JavascriptInterface
        public String initMediaPlayer(String base64, boolean loop, boolean overlap, float volume, String callback) {
            // Returns the string produced by initPlayer to the page. The play, stop, pause,
            // resume, mute, unmute and volume methods below each take an id and run on the bridge
            // thread.
            Debug.log("initMediaPlayer", "base64\u592a\u9577\u4e0d\u5370\u4e86...");
            Debug.log("initMediaPlayer", loop + " - " + overlap + " - " + volume + " - " + callback);

            return mainActivity.getMediaCtrManager().initPlayer(base64, loop, overlap, volume, wvv, callback);
        }

        //預先啟動MeidaPlayer('路徑','是否會循環','重疊','音量','callback')
        @JavascriptInterface
        public String initMediaPlayerByPath(String path, boolean loop, boolean overlap, float volume, String callback) {
            Debug.log("initMediaPlayerByPath", path + " - " + loop + " - " + overlap + " - " + volume + " - " + callback);

            return mainActivity.getMediaCtrManager().initPlayerByPath(path, loop, overlap, volume, wvv, callback);
        }

        //播放(MeidaPlayer's ID)
        @JavascriptInterface
        public void playMediaplayWithID(String id) {
            Log.d("playMediaplayWithID", id);

            mainActivity.getMediaCtrManager().play(id);
        }

        //停止(MeidaPlayer's ID)
        @JavascriptInterface
        public void stopMediaplayWithID(String id) {
            Log.d("stopMediaplayWithID", id);

            mainActivity.getMediaCtrManager().stop(id);
        }

        //暫停(MeidaPlayer's ID)
        @JavascriptInterface
        public void pauseMediaplayWithID(String id) {
            Log.d("pauseMediaplayWithID", id);

            mainActivity.getMediaCtrManager().pause(id);
        }

        //繼續(MeidaPlayer's ID)
        @JavascriptInterface
        public void resumeMediaplayWithID(String id) {
            Log.d("resumeMediaplayWithID", id);

            mainActivity.getMediaCtrManager().resume(id);
        }

        //靜音(MeidaPlayer's ID)
        @JavascriptInterface
        public void muteMediaplayWithID(String id) {
            Log.d("muteMediaplayWithID", id);

            mainActivity.getMediaCtrManager().mute(id);
        }

        //取消靜音(MeidaPlayer's ID)
        @JavascriptInterface
        public void unmuteMediaplayWithID(String id) {
            Log.d("unmuteMediaplayWithID", id);

            mainActivity.getMediaCtrManager().unmute(id);
        }

        //設定音量(MeidaPlayer's ID)
        @JavascriptInterface
        public void setVolumeMediaplayWithID(String id, float volume) {
            Log.d("setVolumeMediaplayWithID", id);

            mainActivity.getMediaCtrManager().setVolume(id, volume);
        }

        //取得一串base64的code
        @JavascriptInterface
        public String getTestBase64Code() {
            Log.d("getTesstBase64", "");
            return mainActivity.getMediaCtrManager().getTestBase64Code();
        }

        //=====================cookie===========================


        //移除cookie
        @JavascriptInterface
        public void removeCookie() {
            // Qualified with WebviewView.this because this class's no-argument removeCookie hides
            // the outer method of the same name.
            Log.d("removeCookie", "");

            WebviewView.this.removeCookie(mainActivity);
        }

        //=====================beacon service===========================
        @JavascriptInterface
        public void startScanBeaconService(int scan_sec, int intervel_sec, boolean get_last_one, String server, String[] uuidary) {
            // uuidary must not be null, since its length is logged first. Settings are saved under
            // five prefixed keys before the service starts. The UUIDs are stored as a set, so
            // duplicates collapse and order is lost.
            Log.d("startScanBeaconService", scan_sec + " - " + intervel_sec + " - " + get_last_one + " - " + server + " - " + uuidary.length);
            for (String s : uuidary) {
                Log.d("uuid", s);
            }

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    //儲存回SharedPreference
                    String beacon_receiver_url_key = DataConfig.getInstance().getPref_key() + "_beacon_receiver_url";
                    String beacon_scan_sec_key = DataConfig.getInstance().getPref_key() + "_beacon_scan_sec";
                    String beacon_intervel_sec_key = DataConfig.getInstance().getPref_key() + "_beacon_intervel_sec";
                    String beacon_get_last_one_key = DataConfig.getInstance().getPref_key() + "_beacon_get_last_one";
                    String beacon_uuids_key = DataConfig.getInstance().getPref_key() + "_beacon_uuids";

                    DataConfig.getInstance().getSharedPref().edit().putString(beacon_receiver_url_key, server).apply();
                    DataConfig.getInstance().getSharedPref().edit().putInt(beacon_scan_sec_key, scan_sec).apply();
                    DataConfig.getInstance().getSharedPref().edit().putInt(beacon_intervel_sec_key, intervel_sec).apply();
                    DataConfig.getInstance().getSharedPref().edit().putBoolean(beacon_get_last_one_key, get_last_one).apply();
                    Set<String> uuid_set = new HashSet<String>(Arrays.asList(uuidary));
                    DataConfig.getInstance().getSharedPref().edit().putStringSet(beacon_uuids_key, uuid_set).apply();

                    //開啟service
                    mainActivity.startScanBeaconService();
                }
            });
        }

        /**
         * Removes the same five keys that startScanBeaconService writes, then stops the service.
         */
        @JavascriptInterface
        public void stopScanBeaconService() {
            Log.d("stopScanBeaconService", "stopScanBeaconService");

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    //從SharedPreference移除
                    String beacon_receiver_url_key = DataConfig.getInstance().getPref_key() + "_beacon_receiver_url";
                    String beacon_scan_sec_key = DataConfig.getInstance().getPref_key() + "_beacon_scan_sec";
                    String beacon_intervel_sec_key = DataConfig.getInstance().getPref_key() + "_beacon_intervel_sec";
                    String beacon_get_last_one_key = DataConfig.getInstance().getPref_key() + "_beacon_get_last_one";
                    String beacon_uuids_key = DataConfig.getInstance().getPref_key() + "_beacon_uuids";

                    DataConfig.getInstance().getSharedPref().edit().remove(beacon_receiver_url_key).apply();
                    DataConfig.getInstance().getSharedPref().edit().remove(beacon_scan_sec_key).apply();
                    DataConfig.getInstance().getSharedPref().edit().remove(beacon_intervel_sec_key).apply();
                    DataConfig.getInstance().getSharedPref().edit().remove(beacon_get_last_one_key).apply();
                    DataConfig.getInstance().getSharedPref().edit().remove(beacon_uuids_key).apply();

                    mainActivity.stopScanBeaconService();
                }
            });
        }

        //=====================load file page===========================
        @JavascriptInterface
        public void loadFileURL(final String url, final int version, final String fileFormat, final String button_action, final String callback) {
            // This short form passes null for title, message and filename.
            Log.d("loadFileURL", url + " " + version + " " + button_action + " " + callback);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.loadOpenFile(null, url, version, fileFormat, button_action, wvv, callback, null, null);
                }
            });
        }

        @JavascriptInterface
        public void loadFileURL(final String title, final String url, final int version, final String fileFormat, final String button_action, final String callback, final String message, final String filename) {
            Log.d("loadFileURL", url + " " + version + " " + button_action + " " + callback + " " + message + " " + filename);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.loadOpenFile(title, url, version, fileFormat, button_action, wvv, callback, message, filename);
                }
            });
        }

        //=====================scheme parameter===========================
        @JavascriptInterface
        public String getSchemeParameter() {
            // This method leaves the value in place. postMessage's resetAfterGetSchemeParameter
            // returns it and then clears it, which makes that route a one-time read.
            Log.d("getSchemeParameter", "getSchemeParameter");

            return DataConfig.getInstance().getScheme_parameter();
        }

        //=====================barcode===========================

        @JavascriptInterface
        public void sendImageParseBarcode(final String base64, final String callback) {
            // Decoding and barcode reading run inside the posted runnable. When
            // readMultipleBarCode returns null, an alert is shown and the page is called with an
            // empty string. Otherwise the page gets the returned text as a quoted string.
            Log.d("sendImageParseBarcode", base64 + " - " + callback);

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = ImageTools.decodeBase64(base64);
                    String json_return_barcode = BarcodeTools.readMultipleBarCode(bitmap);

                    if (json_return_barcode == null) {
                        alert(mainActivity.getString(R.string.alertmessage), mainActivity.getString(R.string.could_not_barcode));
                        callBackToHTMLByString(callback, null);
                    } else {
                        callBackToHTMLByString(callback, json_return_barcode);
                    }
                }
            });
        }

        //=====================console message===========================
        @JavascriptInterface
        public void displayConsoleMessage(final boolean display) {
            Log.d("displayConsoleMessage", display + "");

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.displayConsoleMessage(display);
                }
            });
        }


        /**
         * Single JSON entry point: {"function": name, ...} is parsed with Jackson and dispatched
         * to the matching bridge method on the bridge thread. For example,
         * {"function":"getOS","callback":"onOS"} leads to onOS('android'). Strings answer through
         * callBackToHTMLByString, while numbers, booleans and JSON objects use callBackToHTML so
         * they arrive unquoted. Only IOException from parsing is caught.
         */
        @JavascriptInterface
        public void postMessage(String json)
        {
            String function;

            Log.d("postMessage", json);
            ObjectMapper mapObj = new ObjectMapper();

            try
            {
                // 每次進來都要先把圖片的參數清空
                mainActivity.clearOpenGoingImageFunctionParams();

                // Jackson turns JSON integers that fit in an int into Integer, booleans into
                // Boolean and arrays into List, which matches the casts below. A value of another
                // JSON type where a cast expects one of these throws ClassCastException.
                Map map = mapObj.readValue(json, Map.class);
                // A missing function becomes "", which falls through to the unsupported-function
                // toast at the end. Only a single space is ignored silently.
                function = StringTools.replaceNullToEmpty((String) map.get("function"));
                Log.d("postMessage", "function:" + function);
                String callback;
                String key, value, mode;
                if ("callPhone".equals(function))
                {
                    // 打電話
                    String number = StringTools.replaceNullToEmpty((String) map.get("phone_number"));
                    callPhone(number);
                }
                else if ("getPushId".equals(function))
                {
                    // Query branches like this one reply only when a callback name is given; with
                    // none, the value is not sent.
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, DataConfig.getInstance().getPushid());
                    }
                }
                else if ("getStore_id".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, DataConfig.getInstance().getStore_id());
                    }
                }
                else if ("getOS".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, getOS());
                    }
                }
                else if ("getSettingsURL".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, getSettingsURL());
                    }
                }
                else if ("sendEmail".equals(function))
                {
                    String email_address = StringTools.replaceNullToEmpty((String) map.get("email_address"));
                    sendEmail(email_address);
                }
                else if ("genBarcode".equals(function))
                {
                    String data = StringTools.replaceNullToEmpty((String) map.get("barcode"));
                    String format = StringTools.replaceNullToEmpty((String) map.get("format"));
                    // Changes the barcode callback for this view from now on, not only for this
                    // call.
                    returnGetBarcodeResult = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    genBarcode(data, format);
                }
                else if ("saveDataByKey".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    value = StringTools.replaceNullToEmpty((String) map.get("value"));
                    // mode "encrypt" stores the value encoded by AESTools with the null key, as
                    // saveEncryptDataByKey does. This branch answers "ok" or "error", unlike the
                    // direct method's "Success".
                    mode = StringTools.replaceNullToEmpty((String) map.get("mode"));

                    Log.d("saveDataByKey", key + "," + mode);
                    try
                    {
                        // 加上APP ID
                        String target_key = DataConfig.getInstance().getPref_key() + "_" + key;
                        // 主体内容
                        String data_value = value;
                        if (mode.equals("encrypt"))
                        {
                            data_value = AESTools.encode_aes_use_define_key(value, null);
                            Log.d("saveDataByKey", "encryption:" + data_value);
                        }

                        DataConfig.getInstance().getSharedPref().edit().putString(target_key, data_value).apply();
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("saveDataByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("getDataByKey".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    mode = StringTools.replaceNullToEmpty((String) map.get("mode"));

                    try
                    {
                        String target_key = DataConfig.getInstance().getPref_key() + "_" + key;
                        String data_value = DataConfig.getInstance().getSharedPref().getString(target_key, "");
                        Log.d("getDataByKey", data_value);

                        // Only mode "decrypt" decodes the value. Any error answers with an empty
                        // string.
                        if (mode.equals("decrypt"))
                        {
                            data_value = AESTools.decode_aes_use_define_key(data_value, null);
                            Log.d("getDataByKey", "decrypt");
                        }
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, data_value);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("getDataByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "");
                        }
                    }
                }
                else if ("removeDataByKey".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    try
                    {
                        // 加上app ID
                        String target_key = DataConfig.getInstance().getPref_key() + "_" + key;
                        DataConfig.getInstance().getSharedPref().edit().remove(target_key).apply();
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("removeDataByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("removeAllData".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    try
                    {
                        DataConfig.getInstance().getSharedPref().edit().clear().apply();
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("removeAllData", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("openScancode".equals(function))
                {
                    // 扫条码，依scanner选择扫描器
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // Unlike the direct openScancode, this branch records the callback and this
                    // view in the listen fields before waiting, so mainActivity has a page
                    // function to answer.
                    final String scanner = StringTools.replaceNullToEmpty((String) map.get("scanner"));

                    mainActivity.listenCameraCallbackName = callback;
                    mainActivity.listenCameraWVV = wvv;
                    int PERMISSION_PHOTO = 102;
                    // The local PERMISSION_PHOTO value is passed to requestPermission, and the
                    // runnable then waits on isPermission_CAMERA.
                    mainActivity.requestPermission(PERMISSION_PHOTO);
                    // 等待取得相机权限后再开启扫描器
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mainActivity.isPermission_CAMERA)
                            {
                                if (scanner.equals("zbar"))
                                {
                                    mainActivity.toActivityForResult(ZBarScanner.class, MainActivity.REQUEST_ZBAR_RETURN_RESULT);
                                }
                                else if (scanner.equals("zxing"))
                                {
                                    mainActivity.toActivityForResult(ZXingScanner.class, MainActivity.REQUEST_ZXING_RETURN_RESULT);
                                }
                                else
                                {
                                    ToastTools.showToast(context, "unknow scanner", Toast.LENGTH_SHORT);
                                }
                            }
                            else
                            {
                                myHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
                else if ("openEzBillScanner".equals(function))
                {
                    // 扫条形码发票，參考openScancode，重覆定義成這個function_name
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // Same wait as openScancode, then it opens EzBillZXingScanner with the title
                    // in its bundle. The parking variant below also adds type "parking".
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));

                    mainActivity.listenCameraCallbackName = callback;
                    mainActivity.listenCameraWVV = wvv;
                    int PERMISSION_PHOTO = 102;
                    mainActivity.requestPermission(PERMISSION_PHOTO);
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mainActivity.isPermission_CAMERA)
                            {
                                Bundle _b = new Bundle();
                                _b.putString("title", title);
                                mainActivity.toActivityForResult(EzBillZXingScanner.class, MainActivity.REQUEST_EZBILL_ZXING_RETURN_RESULT, _b);
                            }
                            else
                            {
                                myHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
                else if ("openEzBillScannerForParking".equals(function))
                {
                    // 扫条形码发票，參考openScancode，重覆定義成這個function_name
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));

                    mainActivity.listenCameraCallbackName = callback;
                    mainActivity.listenCameraWVV = wvv;
                    int PERMISSION_PHOTO = 102;
                    mainActivity.requestPermission(PERMISSION_PHOTO);
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mainActivity.isPermission_CAMERA)
                            {
                                Bundle _b = new Bundle();
                                _b.putString("title", title);
                                _b.putString("type", "parking");
                                mainActivity.toActivityForResult(EzBillZXingScanner.class, MainActivity.REQUEST_EZBILL_ZXING_RETURN_RESULT, _b);
                            }
                            else
                            {
                                myHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
                else if ("connectWebSocket".equals(function))
                {
                    // 参数转换
                    String jsonString = StringTools.replaceNullToEmpty((String) map.get("jsonString"));
                    // In this branch the SocketData JSON arrives as a string inside the jsonString
                    // key, so it is parsed a second time.
                    Type type = new TypeToken<SocketData>()
                    {
                    }.getType();

                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter())
                            .setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
                    SocketData _socket_data = gson.fromJson(jsonString, type);
                    myHandler.post(() -> mainActivity.connectWebSocket(_socket_data.getId(), _socket_data.getUrl(), _socket_data.getMapEventMethod(), _socket_data.getMapParm(), wvv, _socket_data.getCallback()));
                }
                else if ("joinRoomWebSocket".equals(function))
                {
                    // 加入聊天室
                    String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    String roomId = StringTools.replaceNullToEmpty((String) map.get("roomId"));
                    myHandler.post(() -> mainActivity.joinRoomWebSocket(id, roomId));
                }
                else if ("emitMessageWebSocket".equals(function))
                {
                    // 发送一则一般讯息
                    final String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    String eventType = StringTools.replaceNullToEmpty((String) map.get("event"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));

                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            mainActivity.emitMessageWebSocket(id, eventType, message);
                        }
                    });
                }
                else if ("emitRoomMessageWebSocket".equals(function))
                {
                    // 发送一则聊天室讯息
                    final String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    String eventType = StringTools.replaceNullToEmpty((String) map.get("event"));
                    String roomId = StringTools.replaceNullToEmpty((String) map.get("roomId"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            mainActivity.emitMessageWebSocket(id, eventType, roomId, message);
                        }
                    });
                }
                else if ("emitMessagesWebSocket".equals(function))
                {
                    // 发送多则讯息
                    final String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    String eventType = StringTools.replaceNullToEmpty((String) map.get("event"));
                    // ary must be a JSON array of strings; the List that Jackson produced is
                    // copied into a String[].
                    final String[] ary = (String[]) ((List) map.get("ary")).toArray(new String[0]);
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainActivity.emitMessageWebSocket(id, eventType, ary);
                        }
                    });
                }
                else if ("disconnectWebSocket".equals(function))
                {
                    // 关闭連接
                    final String id = StringTools.replaceNullToEmpty((String) map.get("id"));

                    myHandler.post(() -> mainActivity.disconnectWebSocket(id));
                }
                else if ("popWebviewWithTitle".equals(function))
                {
                    // 弹出一个Webview，载入网址，并在上面显示Title
                    popWebviewWithTitle(StringTools.replaceNullToEmpty((String) map.get("title")), StringTools.replaceNullToEmpty((String) map.get("url")));
                }
                else if ("popWebviewBox".equals(function))
                {
                    // 弹出一个Webview模态，载入网址，并在上面显示Title
                    popWebviewBox(StringTools.replaceNullToEmpty((String) map.get("title")), StringTools.replaceNullToEmpty((String) map.get("url")), StringTools.replaceNullToEmpty((String) map.get("callback")));
                }
                else if ("popWebviewBoxWithoutTitlebar".equals(function))
                {
                    popWebviewBoxWithoutTitlebar(StringTools.replaceNullToEmpty((String) map.get("url")), StringTools.replaceNullToEmpty((String) map.get("callback")));
                }
                else if ("popWebviewBoxAllowZoom".equals(function))
                {
                    // 新的，預設會放大縮小的popWebviewBox
                    popWebviewBoxAllowZoom(StringTools.replaceNullToEmpty((String) map.get("title")), StringTools.replaceNullToEmpty((String) map.get("url")), StringTools.replaceNullToEmpty((String) map.get("callback")));
                }
                else if ("goBack".equals(function))
                {
                    // 返回导览列
                    goBack();
                }
                else if ("toast".equals(function))
                {
                    // native的Toast
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    // duration must be present; a missing value is null, and unboxing it for toast
                    // throws.
                    Integer duration = (Integer) map.get("duration");
                    toast(message, duration);
                }
                else if ("alert".equals(function))
                {
                    // native的alert
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    alert(title, message);
                }
                else if ("confirm".equals(function))
                {
                    // native的confirm
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    confirm(title, message, callback);
                }
                else if ("prompt".equals(function))
                {
                    // native的prompt
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    String hint = StringTools.replaceNullToEmpty((String) map.get("hint"));
                    prompt(title, message, hint, callback);
                }
                else if ("toBrowser".equals(function))
                {
                    // 至浏览器开启网址
                    String purl = StringTools.replaceNullToEmpty((String) map.get("url"));
                    toBrowser(purl);
                }
                else if ("setApplicationStatusCallback".equals(function))
                {
                    // 设置applicationStatus回呼
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    setApplicationStatusCallback(callback);
                }
                else if ("saveTempByKey".equals(function))
                {
                    // 存入暫存資料
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String tempKey = StringTools.replaceNullToEmpty((String) map.get("key"));
                    String tempValue = StringTools.replaceNullToEmpty((String) map.get("value"));
                    try
                    {
                        saveTempByKey(tempKey, tempValue);
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("saveTempByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("getTempByKey".equals(function))
                {
                    // 取出暫存資料
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String tempKey = StringTools.replaceNullToEmpty((String) map.get("key"));
                    try
                    {
                        String result = getTempByKey(tempKey);
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, result);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("getTempByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "");
                        }
                    }
                }
                else if ("removeTempByKey".equals(function))
                {
                    // 刪除暫存資料
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String tempKey = StringTools.replaceNullToEmpty((String) map.get("key"));
                    try
                    {
                        removeTempByKey(tempKey);
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("removeTempByKey", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("removeAllTemp".equals(function))
                {
                    // 刪除全部暫存資料
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    try
                    {
                        removeAllTemp();
                        // 回传
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "ok");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.d("removeAllTemp", "Exception:" + ex.getMessage());
                        if (callback.length() > 0)
                        {
                            callBackToHTMLByString(callback, "error");
                        }
                    }
                }
                else if ("getRegId".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, getRegId());
                    }
                }
                else if ("getPushService".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, getPushService());
                    }
                }
                else if ("getDeviceId".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        callBackToHTMLByString(callback, getDeviceId());
                    }
                }
                else if ("openMenu".equals(function))
                {
                    // openMenu, exitApplication, setScreenOn and similar branches unbox Boolean
                    // flags, so those keys must be present as JSON booleans.
                    Boolean flag = (Boolean) map.get("flag");
                    openMenu(flag);
                }
                else if ("exitApplication".equals(function))
                {
                    Boolean ask = (Boolean) map.get("ask");
                    exitApplication(ask);
                }
                else if ("gotoURL".equals(function))
                {
                    String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    gotoURL(id, url);
                }
                else if ("lineLogin".equals(function))
                {
                    String channel_id = StringTools.replaceNullToEmpty((String) map.get("channel_id"));
                    String callback1 = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    lineLogin(channel_id, callback1);
                }
                else if ("replaceSettingURL".equals(function))
                {
                    String user_id = StringTools.replaceNullToEmpty((String) map.get("userid"));
                    String post_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    replaceSettingURL(user_id, post_url);
                }
                else if ("changeProjectSettingURL".equals(function))
                {
                    String project_id = StringTools.replaceNullToEmpty((String) map.get("projectid"));
                    String post_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    changeProjectSettingURL(project_id, post_url);
                }
                else if ("reloadDefaultSettingURL".equals(function))
                {
                    reloadDefaultSettingURL();
                }
                else if ("reloadSelf".equals(function))
                {
                    reloadSelf();
                }
                else if ("reloadHtmlMenu".equals(function))
                {
                    reloadHtmlMenu();
                }
                else if ("reloadWebview".equals(function))
                {
                    String webview_id = StringTools.replaceNullToEmpty((String) map.get("webview_id"));
                    Boolean background = (Boolean) map.get("bgmode");
                    // bgmode must be a JSON boolean; true selects the background reload.
                    if (background)
                    {
                        reloadWebviewForBackground(webview_id);
                    }
                    else
                    {
                        reloadWebview(webview_id);
                    }
                }
                else if ("loadFileURL".equals(function))
                {
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("url"));
                    // version must be present as an integer, because it is unboxed for
                    // loadFileURL.
                    Integer version = (Integer) map.get("version");
                    String fileFormat = StringTools.replaceNullToEmpty((String) map.get("fileFormat"));
                    String button_action = StringTools.replaceNullToEmpty((String) map.get("button_action"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String download_name = StringTools.replaceNullToEmpty((String) map.get("message"));
                    final String file_url = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    loadFileURL(title, filename, version, fileFormat, button_action, callback, download_name, file_url);
                }
                else if ("openCamera".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    openCameraWithCallback(callback);
                }
                else if ("openGallery".equals(function))
                {
                    // 从相簿中开启图片
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    openGalleryWithCallback(callback);
                }
                else if ("getPhotoCode64".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String _callback = callback;
                    // The photo is read and encoded synchronously here, before the answer is
                    // posted.
                    final String _code64 = getPhotoCode64();

                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callBackToHTMLByString(_callback, _code64);
                        }
                    });
                }
                else if ("loadImage".equals(function))
                {
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    loadImage(title, base64);
                }
                else if ("loadImageURL".equals(function))
                {
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("url"));
                    // The version is accepted as a number or as a numeric string, because it is
                    // turned into text and parsed: 3 and "3" both give 3. A missing value throws
                    // from requireNonNull.
                    Object version = map.get("version");
                    Objects.requireNonNull(version);
                    loadImageURL(title, filename, Integer.parseInt(String.valueOf(version)));
                }
                else if ("saveJPGFileByBase64".equals(function))
                {
                    // 将图片转成JPG存档，并回传路径
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // The returned key, or null on failure, is sent as a string, so a failure
                    // reaches the page as an empty string.
                    String path = saveJPGFileByBase64(base64);
                    callBackToHTMLByString(callback, path);
                }
                else if ("saveJPGFileByBase64WithoutCopy".equals(function))
                {
                    // 将图片转成JPG存档，并回传路径，不复制
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String path = saveJPGFileByBase64WithoutCopy(base64);
                    callBackToHTMLByString(callback, path);
                }
                else if ("setImageMaxSidePixel".equals(function))
                {
                    Integer pixel = (Integer) map.get("pixel");
                    setImageMaxSidePixel(pixel);
                }
                else if ("setImageMaxSidePixcel".equals(function))
                {
                    // Second spelling of setImageMaxSidePixel, accepted with the same pixel key.
                    Integer pixel = (Integer) map.get("pixel");
                    setImageMaxSidePixel(pixel);
                }
                else if ("getImageBase64ByKey".equals(function))
                {
                    // 依key取出圖片
                    String image_key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String base64 = getImageBase64ByKey(image_key);
                    callBackToHTMLByString(callback, base64);
                }
                else if ("getAllInternalImageKey".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String all_keys = getAllInternalImageKey();
                    callBackToHTMLByString(callback, all_keys);
                }
                else if ("deleteImageFileByKey".equals(function))
                {
                    // The callback is always called with an empty string, whether or not the
                    // delete succeeded.
                    String image_key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));

                    // 处理图片
                    deleteImageFileByKey(image_key);
                    // 回呼
                    callBackToHTMLByString(callback, "");
                }
                else if ("deleteAllInternalImageFile".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // 处理图片
                    deleteAllInternalImageFile();
                    // 回呼
                    callBackToHTMLByString(callback, "");
                }
                else if ("setScreenBrightest".equals(function))
                {
                    // 更改螢幕为最亮
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // From Android 6.0 on, changing brightness needs the write-settings grant.
                        // Without it, the app's system settings page opens and nothing changes
                        // here; the result returns to mainActivity under
                        // REQUEST_WRITE_SETTINGS_MAX_BRIGHT.
                        boolean settingsCanWrite = Settings.System.canWrite(mainActivity);
                        if (!settingsCanWrite)
                        {
                            // If do not have then open the Can modify system settings panel
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_WRITE_SETTINGS_MAX_BRIGHT);
                        }
                        else
                        {
                            // 更改螢幕亮度最亮
                            Log.d("setScreenBrightest", "Settings.System.canWrite");
                            mainActivity.setScreenBrightest();
                        }
                    }
                    else
                    {
                        // 更改螢幕亮度最亮
                        mainActivity.setScreenBrightest();
                    }
                }
                else if ("setScreenDefaultBrightness".equals(function))
                {
                    // 更改螢幕回到系統設定的預設亮度
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Same grant check as setScreenBrightest, answered under
                        // REQUEST_WRITE_SETTINGS_DEFAULT_BRIGHT.
                        boolean settingsCanWrite = Settings.System.canWrite(mainActivity);
                        if (!settingsCanWrite)
                        {
                            // If do not have then open the Can modify system settings panel
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_WRITE_SETTINGS_DEFAULT_BRIGHT);
                        }
                        else
                        {
                            // 更改螢幕亮度回到系統設定值
                            mainActivity.setScreenDefaultBright();
                        }
                    }
                    else
                    {
                        // 更改螢幕亮度回到系統設定值
                        mainActivity.setScreenDefaultBright();
                    }

                }
                else if ("switchViewWithId".equals(function))
                {
                    // 切换到某一个view
                    String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    switchViewWithId(id);
                }
                else if ("closeSelf".equals(function))
                {
                    // 关闭目前的View
                    closeSelf();
                }
                else if ("resetAfterGetSchemeParameter".equals(function))
                {
                    // 取得scheme传过来的值
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // Reads the scheme parameter, answers the page, then clears it, so a second
                    // call answers with an empty string.
                    String schemeParameter = getSchemeParameter();
                    callBackToHTMLByString(callback, schemeParameter);
                    DataConfig.getInstance().setScheme_parameter(null);
                }
                else if ("sendImageParseBarcode".equals(function))
                {
                    // 送照片来解条形码，二维码
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    sendImageParseBarcode(base64, callback);
                }
                else if ("setBackButtonCallback".equals(function))
                {
                    // 设置返回键回呼
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    setBackButtonCallback(callback);
                }
                else if ("resetBackButtonCallback".equals(function))
                {
                    resetBackButtonCallback();
                }
                else if ("openFileToBarcode".equals(function))
                {
                    // 从档案解条形码
                    final String fileCallback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    final String fileFormat = StringTools.replaceNullToEmpty((String) map.get("fileFormat"));
                    final String button_action = StringTools.replaceNullToEmpty((String) map.get("button_action"));
                    final String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Before the picker starts, three things are stored on mainActivity
                            // for its result handling: the callback, this view, and a bundle of
                            // title, button action, callback, format and message. The picker shows
                            // PDFs and the listed image types, one file at a time.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            // To search for all documents available via installed storage providers,
                            // it would be "*/*".
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf",
                                    MimeType.BMP.toString(), MimeType.GIF.toString(), MimeType.JPEG.toString(),
                                    MimeType.PNG.toString(),MimeType.WEBP.toString()});
                            mainActivity.listenFileParseBarcodeCallback = fileCallback;
                            mainActivity.listenFileParseBarcodeWVV = wvv;
                            Bundle _bundle = new Bundle();
                            _bundle.putString("title", title);
                            _bundle.putString("button_action", button_action);
                            _bundle.putString("callback", fileCallback);
                            _bundle.putString("format", fileFormat);
                            _bundle.putString("message", message);
                            mainActivity.listenFileParseBarcodeBundle = _bundle;
                            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_OPEN_PDF_TO_PARSE_BARCODE);
                        }
                    });
                }
                else if ("openPDFToBarcode".equals(function))
                {
                    // 从pdf解条形码
                    final String fileCallback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    final String fileFormat = StringTools.replaceNullToEmpty((String) map.get("fileFormat"));
                    final String button_action = StringTools.replaceNullToEmpty((String) map.get("button_action"));
                    final String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stores the same state as openFileToBarcode, with a picker limited to
                            // PDFs.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            intent.setType("application/pdf");
                            mainActivity.listenFileParseBarcodeCallback = fileCallback;
                            mainActivity.listenFileParseBarcodeWVV = wvv;
                            Bundle _bundle = new Bundle();
                            _bundle.putString("title", title);
                            _bundle.putString("button_action", button_action);
                            _bundle.putString("callback", fileCallback);
                            _bundle.putString("format", fileFormat);
                            _bundle.putString("message", message);
                            mainActivity.listenFileParseBarcodeBundle = _bundle;

                            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_OPEN_IMAGE_TO_PARSE_BARCODE);
                        }
                    });
                }
                else if ("openImageToBarcode".equals(function))
                {
                    // 从影像档解条形码
                    final String fileCallback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    final String fileFormat = StringTools.replaceNullToEmpty((String) map.get("fileFormat"));
                    final String button_action = StringTools.replaceNullToEmpty((String) map.get("button_action"));
                    final String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stores the same state again, with an image-only picker.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            intent.setType("image/*");
                            mainActivity.listenFileParseBarcodeCallback = fileCallback;
                            mainActivity.listenFileParseBarcodeWVV = wvv;
                            Bundle _bundle = new Bundle();
                            _bundle.putString("title", title);
                            _bundle.putString("button_action", button_action);
                            _bundle.putString("callback", fileCallback);
                            _bundle.putString("format", fileFormat);
                            if (message != null)
                            {
                                _bundle.putString("message", message);
                            }
                            mainActivity.listenFileParseBarcodeBundle = _bundle;

                            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_OPEN_FILE_TO_PARSE_BARCODE);
                        }
                    });
                }
                else if ("getVersion_code".equals(function))
                {
                    // 回传App版本
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // Version numbers and booleans in the branches below go through
                    // callBackToHTML, so the page receives 12 rather than '12'.
                    int version_code = getVersion_code();
                    callBackToHTML(callback, "" + version_code);
                }
                else if ("getVersion_name".equals(function))
                {
                    // 回传App版本名称
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getVersion_name());
                }
                else if ("getApp_code".equals(function))
                {
                    // 回传AppCode
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getApp_code());
                }
                else if ("getApp_name".equals(function))
                {
                    // 回传App名称
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getApp_name());
                }
                else if ("setScreenOn".equals(function))
                {
                    // 保持螢幕不暗下来
                    Boolean flag = (Boolean) map.get("flag");
                    setScreenOn(flag);
                }
                else if ("startGPS".equals(function))
                {
                    // 开启GPS
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    startGPS(callback);
                }
                else if ("stopGPS".equals(function))
                {
                    // 关闭GPS
                    stopGPS();
                }
                else if ("getCurrentLocation".equals(function))
                {
                    // 开啟GPS，並取得目前位置
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    getCurrentLocation(callback);
                }
                else if ("getUserLocationHistory".equals(function))
                {
                    // 取得開啟程式以来，到目前为止的轨迹
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String locationHistoryString = getUserLocationHistory();
                    callBackToHTML(callback, locationHistoryString);
                }
                else if ("checkPermissionWriteExternalStorage".equals(function))
                {
                    mainActivity.checkPermissionWriteExternalStorage();
                }
                else if ("downloadFileWithURL".equals(function))
                {
                    // 下载档案
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String type = StringTools.replaceNullToEmpty((String) map.get("type"));
                    // type "progress" picks the download with a progress display; any other value
                    // uses the plain download.
                    if (type.equals("progress"))
                    {
                        downloadFileWithURLUseProgress(url, dirname, filename, callback);
                    }
                    else
                    {
                        downloadFileWithURL(url, dirname, filename, callback);
                    }
                }
                else if ("downloadImageWithURL".equals(function))
                {
                    // 下载图片
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    downloadImageWithURL(url, dirname, filename, callback);
                }
                else if ("readFile".equals(function))
                {
                    // 取得Html5存於内部的档案
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String content = readFile(dirname, filename);
                    callBackToHTMLByString(callback, content);
                }
                else if ("getFilePath".equals(function))
                {
                    // 取得档案路径
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    final String filePath = getFilePath(dirname, filename);
                    callBackToHTMLByString(callback, filePath);
                }
                else if ("getFiles".equals(function))
                {
                    // 取得目录下所有档案
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    final String content = StringTools.replaceNullToEmpty(getFiles(dirname));
                    callBackToHTMLByString(callback, content);
                }
                else if ("createFile".equals(function))
                {
                    // 写入档案
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    boolean flag = createFile(dirname, filename, message);
                    // The boolean result is sent unquoted, as true or false.
                    callBackToHTML(callback, "" + flag);
                }
                else if ("appendFile".equals(function))
                {
                    // 接在档案後面
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    boolean flag = appendFile(dirname, filename, message);
                    callBackToHTML(callback, "" + flag);
                }
                else if ("deleteFile".equals(function))
                {
                    // 档案删除
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    boolean flag = deleteFile(dirname, filename);
                    callBackToHTML(callback, "" + flag);
                }
                else if ("getAllDirs".equals(function))
                {
                    // 取得所有資料夾
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String content = StringTools.replaceNullToEmpty(getAllDirs());
                    callBackToHTMLByString(callback, content);
                }
                else if ("deleteFolderWithFiles".equals(function))
                {
                    // 删除资料夹和档案
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    boolean flag = deleteFolderWithFiles(dirname);
                    callBackToHTML(callback, "" + flag);
                }
                else if ("openSignPanelWithCallback".equals(function))
                {
                    // 直接进入手写签名功能
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    openSignPanelWithCallback(callback);
                }
                else if ("openImageSignPanelWithCallback".equals(function))
                {
                    // 以图片进入手写签名功能
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    openImageSignPanelWithCallback(base64, callback);
                }
                else if ("scaleImageSignPanelWithCallback".equals(function))
                {
                    // 以图片进入手写签名功能，限制最长边
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    // maxSidePixel is an Integer unboxed into an int parameter, so it must be
                    // present.
                    Integer maxLength = (Integer) map.get("maxSidePixel");
                    scaleImageSignPanelWithCallback(base64, maxLength, callback);
                }
                else if ("customSignPanelWithCallback".equals(function))
                {
                    // 自定义的手写签名功能
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    Integer maxLength = (Integer) map.get("maxSidePixel");
                    customSignPanelWithCallback(base64, maxLength, callback);
                }
                else if ("setBadgeNumber".equals(function))
                {
                    // 设置图标上的数字
                    Integer number = (Integer) map.get("number");
                    setBadgeNumber(number);
                }
                else if ("clearWebviewHistory".equals(function))
                {
                    clearWebviewHistory();
                }
                else if ("share".equals(function))
                {
                    // 分享
                    String subject = StringTools.replaceNullToEmpty((String) map.get("subject"));
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    String imageUrl = StringTools.replaceNullToEmpty((String) map.get("imageUrl"));
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    share(subject, title, message, imageUrl, base64);
                }
                else if ("shareMessage".equals(function))
                {
                    // Android中，指交给其他APP来处理
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    shareMessage(message);
                }
                else if ("openGoingNetImageFunction".equals(function))
                {
                    // 处理各种上传档案的动作
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String opentype = StringTools.replaceNullToEmpty((String) map.get("opentype"));
                    // maxSidePixel and the four flags must be present, because they are unboxed
                    // into the primitive parameters of openGoingNetImageFunction.
                    int maxSidePixel = (Integer) map.get("maxSidePixel");
                    Boolean rotate_editable = (Boolean) map.get("rotate_editable");
                    Boolean sign_editable = (Boolean) map.get("sign_editable");
                    Boolean original_saveable = (Boolean) map.get("original_saveable");
                    Boolean copy_saveable = (Boolean) map.get("copy_saveable");
                    openGoingNetImageFunction(opentype, rotate_editable, sign_editable, maxSidePixel, original_saveable,
                            copy_saveable, callback);
                }
                else if ("openURLSchemeForCheckInstall".equals(function))
                {
                    // 打开其他app程式
                    String open_url = StringTools.replaceNullToEmpty((String) map.get("open_url"));
                    String apk_url = StringTools.replaceNullToEmpty((String) map.get("apk_url"));
                    String android_id = StringTools.replaceNullToEmpty((String) map.get("android_id"));
                    openURLSchemeForCheckInstall(open_url, apk_url, android_id);
                }
                else if ("reloadAllWebview".equals(function))
                {
                    // 重新载入所有webview
                    reloadAllWebview();
                }
                else if ("displayConsoleMessage".equals(function))
                {
                    // 开起console.log, Console.info,Console.error
                    Boolean flag = (Boolean) map.get("flag");
                    displayConsoleMessage(flag);
                }
                else if ("showNativeAd".equals(function))
                {
                    // 顯示廣告
                    showNativeAd((Integer) map.get("display_second"));
                }
                else if ("showBannerAd".equals(function))
                {
                    // 顯示最下方的Banner廣告
                    Boolean isShow = (Boolean) map.get("flag");
                    showBannerAd(isShow);
                }
                else if ("showNativeAdWithURL".equals(function))
                {
                    // 顯示廣告
                    int second = (Integer) map.get("display_second");
                    String url = (String) map.get("url");
                    showNativeAdWithURL(url, second);
                }
                else if ("hideNativeAd".equals(function))
                {
                    // 隱藏廣告
                    hideNativeAd();
                }
                else if ("showInterstitialAd".equals(function))
                {
                    // 顯示插頁式廣告
                    showInterstitialAd();
                }
                else if ("showRewardedAd".equals(function))
                {
                    // 顯示獎勵式廣告
                    showRewardedAd();
                }
                else if ("loadPDF2Share".equals(function))
                {
                    // 载入PDF后分享
                    String file_key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    String fileUrl = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String timestamp = StringTools.replaceNullToEmpty((String) map.get("timestamp"));
                    String display_name = StringTools.replaceNullToEmpty((String) map.get("display_name"));
                    loadPDF2Share(file_key, fileUrl, timestamp, display_name);
                }
                else if ("iBeaconScanStart".equals(function))
                {
                    // 開始掃描Beacon
                    String uuid = StringTools.replaceNullToEmpty((String) map.get("uuid"));
                    String identifier = StringTools.replaceNullToEmpty((String) map.get("identifier"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    iBeaconScanStart(uuid, identifier, callback);
                }
                else if ("iBeaconScanStop".equals(function))
                {
                    // 停止掃描Beacon
                    String uuid = StringTools.replaceNullToEmpty((String) map.get("uuid"));
                    String identifier = StringTools.replaceNullToEmpty((String) map.get("identifier"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    iBeaconScanStop(uuid, identifier, callback);
                }
                else if ("iBeaconScan".equals(function))
                {
                    // 掃描Beacon
                    String uuid = StringTools.replaceNullToEmpty((String) map.get("uuid"));
                    String identifier = StringTools.replaceNullToEmpty((String) map.get("identifier"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    Integer number = (Integer) map.get("sec");
                    iBeaconScan(uuid, identifier, callback, number);
                }
                else if ("startScanBeaconService".equals(function))
                {
                    // 啟動手機上偵測Beacon
                    Integer period = (Integer) map.get("scan_sec");
                    Integer request_period = (Integer) map.get("interval_sec");
                    Boolean getLastPackage = (Boolean) map.get("get_last_one");
                    String server = StringTools.replaceNullToEmpty((String) map.get("server"));
                    // uuid_ary must be a JSON array of strings.
                    final String[] uuid_ary = (String[]) ((List) map.get("uuid_ary")).toArray(new String[0]);
                    startScanBeaconService(period, request_period, getLastPackage, server, uuid_ary);
                }
                else if ("stopScanBeaconService".equals(function))
                {
                    // 停止手機上偵測Beacon
                    stopScanBeaconService();
                }
                else if ("openAlbum".equals(function))
                {
                    // 打開相簿
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // open_camera_first must be a JSON boolean; true starts Matisse on its camera.
                    boolean open_camera_first = (boolean) map.get("open_camera_first");
                    if (open_camera_first)
                    {
                        openCameraFromAlbumWithCallback(callback);
                    }
                    else
                    {
                        openAlbumWithCallback(callback);
                    }
                }
                else if ("getLocale".equals(function))
                {
                    // 取得目前手機語言
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getLocale());
                }
                else if ("getModel".equals(function))
                {
                    // 取得机型、型号
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getModel());
                }
                else if ("transitionOrientation".equals(function))
                {
                    // 切换直向横向，或者使用传统的方式
                    String orientation = StringTools.replaceNullToEmpty((String) map.get("orientation"));
                    Boolean lock = (Boolean) map.get("lock");
                    transitionOrientation(orientation, lock);
                }
                else if ("playBoardcastURL".equals(function))
                {
                    // 播放广播电台网址
                    String channel_name = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String channel_logo = StringTools.replaceNullToEmpty((String) map.get("location"));
                    String channel_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    // This branch, and the volume, shake and radio-status branches, read the
                    // callback from "callBack" with a capital B, not from "callback".
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    playBoardcastURL(channel_name, channel_logo, channel_url, callback);
                }
                else if ("stopBoardcast".equals(function))
                {
                    // 停止播放广播电台
                    stopBoardcast();
                }
                else if ("getMusicCurrentVolume".equals(function))
                {
                    // 取得目前音量
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    callBackToHTML(callback, "" + getMusicCurrentVolume());
                }
                else if ("getMusicMaxVolume".equals(function))
                {
                    // 取得最大音量
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    callBackToHTML(callback, "" + getMusicMaxVolume());
                }
                else if ("setMusicVolume".equals(function))
                {
                    // 设置目前音量
                    Integer num = (Integer) map.get("num");
                    setMusicVolume(num);
                }
                else if ("startListenMusicVolume".equals(function))
                {
                    // 开始监听音量，一有变化就回呼
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    startListenMusicVolume(callback);
                }
                else if ("stopListenMusicVolume".equals(function))
                {
                    // 结束监听音量
                    stopListenMusicVolume();
                }
                else if ("startListenShake".equals(function))
                {
                    // 开始监听摇动，一有摇动就回呼
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    startListenShake(callback);
                }
                else if ("stopListenShake".equals(function))
                {
                    // 结束监听摇动
                    stopListenShake();
                }
                else if ("setStopPlayRadio".equals(function))
                {
                    // 預計在限定秒数后关闭播放广播
                    Boolean flag = (Boolean) map.get("status");
                    Integer seconds = (Integer) map.get("sleep_seconds");
                    setStopPlayRadio(flag, seconds);
                }
                else if ("getReadyStopPlayRadioStatus".equals(function))
                {
                    // 取得目前预计关闭广播是否已开启
                    callback = StringTools.replaceNullToEmpty((String) map.get("callBack"));
                    callBackToHTML(callback, "" + getReadyStopPlayRadioStatus());
                }
                else if ("addAlarm".equals(function))
                {
                    // 新增一个闹钟
                    String message = StringTools.replaceNullToEmpty((String) map.get("data"));
                    // The alarm branches pass data or alarm_id through and discard the returned
                    // string, so the page gets no answer.
                    addAlarm(message);
                }
                else if ("updateAlarm".equals(function))
                {
                    // 更新闹钟
                    String message = StringTools.replaceNullToEmpty((String) map.get("data"));
                    updateAlarm(message);
                }
                else if ("deleteAlarm".equals(function))
                {
                    // 删除一个闹钟
                    String alarm_id = StringTools.replaceNullToEmpty((String) map.get("alarm_id"));
                    deleteAlarm(alarm_id);
                }
                else if ("startAlarm".equals(function))
                {
                    // 开始某个闹钟
                    String alarm_id = StringTools.replaceNullToEmpty((String) map.get("alarm_id"));
                    startAlarm(alarm_id);
                }
                else if ("stopAlarm".equals(function))
                {
                    // 结束某个闹钟
                    String alarm_id = StringTools.replaceNullToEmpty((String) map.get("alarm_id"));
                    stopAlarm(alarm_id);
                }
                else if ("getAlarm".equals(function))
                {
                    // 取得某个闹钟
                    String alarm_id = StringTools.replaceNullToEmpty((String) map.get("alarm_id"));
                    getAlarm(alarm_id);
                }
                else if ("getAlarmList".equals(function))
                {
                    // 取得所有闹钟
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getAlarmList());
                }
                else if ("removeAllAlarms".equals(function))
                {
                    // 刪除所有闹钟
                    removeAllAlarms();
                }
                else if ("sendNotification".equals(function))
                {
                    // 传送通知
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String subtitle = StringTools.replaceNullToEmpty((String) map.get("subtitle"));
                    String body = StringTools.replaceNullToEmpty((String) map.get("body"));
                    Integer badge = (Integer) map.get("badge");
                    Integer delay = (Integer) map.get("delay");
                    sendNotification(title, subtitle, body, badge, delay);
                }
                else if ("startRecordVoice".equals(function))
                {
                    // 录音
                    startRecordVoice();
                }
                else if ("startRecordVoiceWithCallback".equals(function))
                {
                    // 录音
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    startRecordVoiceWithCallback(callback);
                }
                else if ("stopRecordVoiceWithCallback".equals(function))
                {
                    // 停止录音
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    stopRecordVoiceWithCallback(callback);
                }
                else if ("playRecordVoice".equals(function))
                {
                    // 播放录音
                    playRecordVoice();
                }
                else if ("stopPlayRecordVoice".equals(function))
                {
                    // 停止播放录音
                    stopPlayRecordVoice();
                }
                else if ("getRecordSource".equals(function))
                {
                    // 取得录音档案
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getRecordSource());
                }
                else if ("callURLRequest".equals(function))
                {
                    // 直接送URL取得回应
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String method = StringTools.replaceNullToEmpty((String) map.get("method"));
                    String content_type = StringTools.replaceNullToEmpty((String) map.get("content_type"));
                    // The authorization value is passed as the headers argument of callURLRequest.
                    String authorization = StringTools.replaceNullToEmpty((String) map.get("authorization"));
                    String body = StringTools.replaceNullToEmpty((String) map.get("body"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callURLRequest(url, method, content_type, authorization, body, callback);
                }
                else if ("getURLResponseData".equals(function))
                {
                    // 取回URL回应内容
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String data = getURLResponseData();
                    callBackToHTMLByString(callback, data);
                }
                else if ("getPushNotificationData".equals(function))
                {
                    // 取得推播送进来的资料
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getPushNotificationData());
                }
                else if ("appendDataToSet".equals(function))
                {
                   // 新增一筆資料到集合中
                   key = StringTools.replaceNullToEmpty((String) map.get("key"));
                   String data = StringTools.replaceNullToEmpty((String) map.get("data"));
                   appendDataToSet(key, data);
                }
                else if ("getDataFromSet".equals(function))
                {
                    // 從集合取得資料
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getDataFromSet(key));
                }
                else if ("loadPDFURL".equals(function))
                {
                    // 载入PDF
                    String fileUrl = StringTools.replaceNullToEmpty((String) map.get("url"));
                    Integer version = (Integer) map.get("version");
                    loadPDFURL(fileUrl, version);
                }
                else if ("getHashCode".equals(function))
                {
                    // 取得hashcode
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    final String _hash_code = getHashCode(key);
                    callBackToHTMLByString(callback, _hash_code);
                }
                else if ("loadPDF2View".equals(function))
                {
                    // 显示PDF
                    String file_key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    String fileUrl = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String timestamp = StringTools.replaceNullToEmpty((String) map.get("timestamp"));
                    loadPDF2View(file_key, fileUrl, timestamp);
                }
                else if ("loadPDFURLWithKey".equals(function))
                {
                    // 载入PDF
                    String file_key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    String fileUrl = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String timestamp = StringTools.replaceNullToEmpty((String) map.get("timestamp"));
                    loadPDFURLWithKey(file_key, fileUrl, timestamp);
                }
                else if ("playSound".equals(function))
                {
                    // 播放声音
                    String filepath = StringTools.replaceNullToEmpty((String) map.get("filepath"));
                    playSound(filepath);
                }
                else if ("googleSignIn".equals(function))
                {
                    // google登入
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    googleSignIn(callback);
                }
                else if ("googleSignInfo".equals(function))
                {
                    // google是否已登入
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    googleSignInfo(callback);
                }
                else if ("googleSignOut".equals(function))
                {
                    // google登出
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    googleSignOut(callback);
                }
                else if ("getCoreVersion".equals(function))
                {
                    // 取得目前版本
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTML(callback, "" + getCoreVersion());
                }
                else if ("popWebview".equals(function))
                {
                    // 加入一个新的Webview，且把目前的Webview移至下层
                    String open_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    popWebview(open_url);
                }
                else if ("popWebviewBoxHaveParms".equals(function))
                {
                    // 加入一个新的Webview，且把目前的Webview移至下层,带参数
                    String title_name = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String open_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String post_method = StringTools.replaceNullToEmpty((String) map.get("call_method"));
                    String post_params = StringTools.replaceNullToEmpty((String) map.get("params"));

                    popWebviewBoxHaveParms(title_name, open_url, post_method, post_params);
                }
                else if ("getOrientation".equals(function))
                {
                    // 螢幕水平，垂直
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    callBackToHTMLByString(callback, getOrientation());
                }
                else if ("setWebviewAllowZoom".equals(function))
                {
                    // webview是否允許縮放
                    boolean flag = (boolean) map.get("flag");
                    Log.d("setWebviewAllowZoom", "flag:" + flag);
                    resetWebviewAllowZoom(flag);
                }
                else if ("switchFullScreen".equals(function))
                {
                    // 切換全螢幕
                    Boolean flag = (Boolean) map.get("flag");
                    switchFullScreen(flag);
                }
                else if ("gotoAnotherApp".equals(function))
                {
                    // 跳轉去其他APP
                    String scheme = StringTools.replaceNullToEmpty((String) map.get("scheme"));
                    String host = StringTools.replaceNullToEmpty((String) map.get("host"));
                    String path = StringTools.replaceNullToEmpty((String) map.get("path"));
                    String params = StringTools.replaceNullToEmpty((String) map.get("params"));
                    String action_view = StringTools.replaceNullToEmpty((String) map.get("action_view"));
                    gotoAnotherApp(scheme, host, path, params, action_view);
                }
                else if ("getExternalStorageMemory".equals(function))
                {
                    // 取得SdCard剩餘空間
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String _cpu_usage = getExternalStorageMemory();
                    callBackToHTMLByString(callback, _cpu_usage);
                }
                else if ("getDataMemory".equals(function))
                {
                    // 取得data剩餘空間
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String _cpu_usage = getDataMemory();
                    callBackToHTMLByString(callback, _cpu_usage);
                }
                else if ("getTotalMemory".equals(function))
                {
                    // 取得RAM總空間
                    String unit = StringTools.replaceNullToEmpty((String) map.get("unit"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String _cpu_usage = getTotalMemory(unit);
                    callBackToHTMLByString(callback, _cpu_usage);
                }
                else if ("getAvailableMemory".equals(function))
                {
                    // 取得RAM可用空間
                    String unit = StringTools.replaceNullToEmpty((String) map.get("unit"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String _cpu_usage = getAvailableMemory(unit);
                    callBackToHTMLByString(callback, _cpu_usage);
                }
                else if ("color".equals(function))
                {
                    // 設定狀態列背景顏色
                    String color = StringTools.replaceNullToEmpty((String) map.get("color"));
                    setStatusBarBackgroundColor(color);
                }
                else if ("getDefaultUserAgent".equals(function))
                {
                    // 取得預設的UserAgent
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String _userAgent = getDefaultUserAgent();
                    callBackToHTMLByString(callback, _userAgent);
                }
                else if ("getCustomizeUserAgent".equals(function))
                {
                    // 取得自訂的UserAgent
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String customUserAgent = getCustomizeUserAgent();
                    callBackToHTMLByString(callback, customUserAgent);
                }
                else if ("openGoingRepairImageFunction".equals(function))
                {
                    // 工務柱照編修
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    String opentype = StringTools.replaceNullToEmpty((String) map.get("opentype"));
                    int maxSidePixel = (Integer) map.get("maxSidePixel");
                    Boolean rotate_editable = (Boolean) map.get("rotate_editable");
                    Boolean sign_editable = (Boolean) map.get("sign_editable");
                    String sign_message = StringTools.replaceNullToEmpty((String) map.get("sign_message"));
                    Boolean original_saveable = (Boolean) map.get("original_saveable");
                    Boolean copy_saveable = (Boolean) map.get("copy_saveable");
                    openGoingRepairImageFunction(opentype, rotate_editable, sign_editable, sign_message, maxSidePixel,
                            original_saveable, copy_saveable, callback);
                }
                else if ("setEzbillBarcodeRule".equals(function))
                {
                    // 儲存電子發票的條碼參數
                    String rules = StringTools.replaceNullToEmpty((String) map.get("rules"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // Saved through saveDataByKey under ezbill_barcode_rules, so it lands at the
                    // prefixed key, and the page receives "Success" or the exception text.
                    String object = saveDataByKey("ezbill_barcode_rules", rules);
                    callBackToHTMLByString(callback, object);
                }
                else if ("popWebviewFrame".equals(function))
                {
                    // isbox and zoom must be JSON booleans. Both close callbacks are stored on
                    // this parent view before the frame opens. The load callback and params go to
                    // addNewWebviewFrame together with this view's menu id.
                    final String title_name = StringTools.replaceNullToEmpty((String) map.get("title"));
                    final String open_url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    final boolean isbox = (boolean) map.get("isbox");
                    String beforeCloseCallback = StringTools.replaceNullToEmpty((String) map.get("beforeCloseCallback"));
                    final String afterCloseCallback = StringTools.replaceNullToEmpty((String) map.get("afterCloseCallback"));
                    final String afterLoadCallback = StringTools.replaceNullToEmpty((String) map.get("afterLoadCallback"));
                    final String params = StringTools.replaceNullToEmpty((String) map.get("params"));
                    final boolean zoom = (boolean) map.get("zoom");
                    setCallbackForChildClosed(afterCloseCallback);
                    setCallbackForClickClose(beforeCloseCallback);
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainActivity.addNewWebviewFrame(isbox, title_name, menuItem.getId(), open_url, afterLoadCallback, params, zoom);
                        }
                    });
                }
                else if ("closeWebview".equals(function))
                {
                    String id = StringTools.replaceNullToEmpty((String) map.get("id"));
                    closeWebview(id);
                }
                else if ("biometric".equals(function))
                {
                    // 触碰读取器或面容识别要求输入
                    String title = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String message = StringTools.replaceNullToEmpty((String) map.get("message"));
                    String cancelText = StringTools.replaceNullToEmpty((String) map.get("cancelText"));
                    String callback1 = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainActivity.openBiometric(wvv, title, message, cancelText, callback1);
                        }
                    });
                }
                else if ("moveFilePath".equals(function))
                {
                    // 移动档案
                    String from_path = StringTools.replaceNullToEmpty((String) map.get("from_path"));
                    String to_path = StringTools.replaceNullToEmpty((String) map.get("to_path"));
                    String callback2 = StringTools.replaceNullToEmpty((String) map.get("callback"));

                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainActivity.moveFile(from_path, to_path, wvv, callback2);
                        }
                    });
                }
                else if ("getSettingsData".equals(function))
                {
                    // 取出设定值
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        value = getSettingsData();
                        Log.d("SettingsData", "value:" + value);
                        if (value == null)
                        {
                            value = "";
                        }
                        // 回传
                        callBackToHTMLByString(callback, value);
                    }
                }
                else if ("getNfcData".equals(function))
                {
                    // 取出nfc内容
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    if (callback.length() > 0)
                    {
                        String data = getNfcData();
                        Log.d("NFC data", "value:" + data);
                        if (data == null)
                        {
                            data = "";
                        }
                        // 回传
                        callBackToHTMLByString(callback, data);
                    }
                }
                else if ("setGetNfcCallback".equals(function))
                {
                    // 设置读取nfc讯息的回呼
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    // A non-empty callback registers this view for NFC reads. An empty one clears
                    // both fields, so no view is notified.
                    mainActivity.listenGetNfcWVV = wvv;
                    if (callback.length() > 0)
                    {
                        mainActivity.listenGetNfcCallback = callback;
                    }
                    else
                    {
                        mainActivity.listenGetNfcCallback = null;
                        mainActivity.listenGetNfcWVV = null;
                    }
                }
                else if ("openVideoCapture".equals(function))
                {
                    // 影片录像
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    openVideoCaptureWithCallback(callback);
                }
                else if (!(" ".equals(function)))
                {
                    // Unknown names produce a short toast and a log line.
                    toast("not support function:" + function, Toast.LENGTH_SHORT);
                    Log.d("postMessage", "not support function:" + function);
                }
            }
            catch (IOException e)
            {
                // Only JSON parse errors are caught here. Exceptions from the branches, such as a
                // failed cast, propagate out of this bridge call.
                e.printStackTrace();
            }

        }


        // 获取当前设备序列号
        @JavascriptInterface
        public void getSerial(final String callback) {
            // Requests permission 103, then checks isPermission_READ_PHONE_STATE once a second.
            // Once it is set, DeviceUuidFactory's serial is sent to the page as a string.
            Log.d("getSerial","getSerial");
            //请求读取设备id权限
            mainActivity.requestPermission(103);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // wailt permission
                    if(mainActivity.isPermission_READ_PHONE_STATE){

                        // 获取序列号
                        DeviceUuidFactory factory = new DeviceUuidFactory(mainActivity);
                        Log.d("Serial",factory.getSerial());

                        callBackToHTMLByString(callback,factory.getSerial());
                    }else {
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        /**
         * Looks for packageName among the installed packages; an empty or null name skips the
         * search. When found, the scheme URL is opened restricted to that package, and a failure
         * falls back to toBrowser with the download URL. When not found, the download URL goes
         * straight to toBrowser, which accepts only http and https links.
         */
        private void openURLSchemeForCheckInstall(String openScheme,String appDownloadURL,String packageName){
            boolean isGet = false;
            // force check install
            if(null!=packageName&&!packageName.isEmpty()){
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pinfoList = pm.getInstalledPackages(0);

                if (!pinfoList.isEmpty()) {
                    for(int i=0;i<pinfoList.size();i++){
                        Log.d("app",pinfoList.get(i).packageName);
                        if(packageName.equals(pinfoList.get(i).packageName)){
                            Log.d("app","isGet");
                            isGet = true;
                            break;
                        }
                    }
                }
            }

            if(isGet){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openScheme));
                    intent.setPackage(packageName);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("exception",e.getMessage());
                    toBrowser(appDownloadURL);
                    // could not open url scheme.
                }
            }else{
                toBrowser(appDownloadURL);
            }
        }

        /**
         * Stores the function name and image options on mainActivity and sets the listen fields.
         * It then opens the camera or gallery with the same callback. An unknown opentype only
         * shows a toast, and the options stay set until the next postMessage call clears them.
         */
        private void openGoingNetImageFunction(String opentype,boolean imageRotateable,boolean imageSignable,int imageMaxSidePixel, boolean imageSaveOriginal,boolean imageSaveCopy,String listenCameraCallbackName){
            mainActivity.functionName = "openGoingNetImageFunction";

            mainActivity.imageRotateable = imageRotateable;
            mainActivity.imageSignable = imageSignable;
            mainActivity.imageMaxSidePixel = imageMaxSidePixel;
            mainActivity.imageSaveOriginal = imageSaveOriginal;
            mainActivity.imageSaveCopy = imageSaveCopy;

            mainActivity.listenCameraWVV = wvv;
            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            if(opentype.equals("camera")){
                openCameraWithCallback(listenCameraCallbackName);
            }else if(opentype.equals("gallery")){
                openGalleryWithCallback(listenCameraCallbackName);
            }else{
                toast("opentype is not support!", Toast.LENGTH_LONG);
            }
        }

        /**
         * Same as openGoingNetImageFunction, plus imageSignMessage, and recorded under the
         * function name openGoingRepairImageFunction.
         */
        private void openGoingRepairImageFunction(String opentype,boolean imageRotateable,boolean imageSignable,String imageSignMessage,int imageMaxSidePixel, boolean imageSaveOriginal,boolean imageSaveCopy,String listenCameraCallbackName){
            mainActivity.functionName = "openGoingRepairImageFunction";

            mainActivity.imageRotateable = imageRotateable;
            mainActivity.imageSignable = imageSignable;
            mainActivity.imageSignMessage = imageSignMessage;
            mainActivity.imageMaxSidePixel = imageMaxSidePixel;
            mainActivity.imageSaveOriginal = imageSaveOriginal;
            mainActivity.imageSaveCopy = imageSaveCopy;

            mainActivity.listenCameraWVV = wvv;
            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            if(opentype.equals("camera")){
                openCameraWithCallback(listenCameraCallbackName);
            }else if(opentype.equals("gallery")){
                openGalleryWithCallback(listenCameraCallbackName);
            }else{
                toast("opentype is not support!", Toast.LENGTH_LONG);
            }
        }
    }
}
