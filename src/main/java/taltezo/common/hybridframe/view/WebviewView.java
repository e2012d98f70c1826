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
    private boolean mustReload = true;
    private String source_url;
    public boolean isAllowZoom = false;
    public boolean isPop = false;
    public boolean isPageFinished = false;
    public WebviewView wvv = null;
    public boolean notBackMode = false;
    public String returnGetBarcodeResult = "returnGetBarcodeResult";
    public String returnGetScancodeResult = "returnGetScancodeResult";
    private String gobackCallback = null;
    private DefineMenuItem menuItem;
    public String callbackForChildClosed;
    public String callbackForClickClose;
    public String params;
    public String parend_id;
    public String callbackForLoaded;

    // 0: 頁面載入完成，2: 載入錯誤
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (menuItem.getType() == DataConfig.TYPE_HTML_CALLMETHOD) {
                    if (StringTools.replaceNullToEmpty(params).length() > 0) {
                        callBackToHTMLByString(callbackForLoaded, params);
                    } else {
                        callBackToHTML(callbackForLoaded, "");
                    }
                }
            } else if (msg.what == 2) {
                mustReload = true;
                error.setVisibility(View.VISIBLE);
            }
        }
    };



    public WebviewView(Context ctx, int openUrlMode, String target_url, DefineMenuItem item) {
        wvv = this;
        this.ctx = ctx;
        mainActivity = (MainActivity) ctx;
        source_url = target_url;
        menuItem = item;
        initView();
        initData(openUrlMode);

    }



    private void initView() {
        Log.d("WebviewView","initView zoom:" + isAllowZoom);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            throw new AssertionError("LayoutInflater not found.");
        }
        view = View.inflate(ctx, R.layout.view_webview, null);
        webView = view.findViewById(R.id.webView);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        mask = view.findViewById(R.id.mask);
        flVideoContainer = view.findViewById(R.id.flVideoContainer);
        error = view.findViewById(R.id.layout_error);
        btn_reload = view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(view -> {


            clearWebViewContent();

            initData(0);

        });

        webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptEnabled(true); // 支援 js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支援js 自動打開窗口
        webSettings.setAllowContentAccess(true);

        webSettings.setUseWideViewPort(true);//將圖片調整至適合 webView
        webSettings.setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支援內容重新佈局
        webSettings.setLoadWithOverviewMode(true);//縮小內容以適合螢幕



        webSettings.setGeolocationEnabled(true);
        webSettings.setTextZoom(100);//預設文字大小
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        resetWebviewAllowZoom( isAllowZoom) ;


        webSettings.setMediaPlaybackRequiresUserGesture(false);//讓影音自動播放


        webView.addJavascriptInterface(
                new MyJavaScript(mainActivity), "ExtCall");


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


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

                if (url.toLowerCase().startsWith("https://play.google.com/store/apps/details?id=")){
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainActivity.startActivity(intent);

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }


                //頁面載入完成後才分流新網址
                if (isPageFinished) {

                    //如果這是不回頭模式的webview，就直接在此頁面打開新網址
                    if ( notBackMode ){
                        Log.d("not back mode",url);
                        view.loadUrl(url);
                        return true;
                    }else if ( url.toLowerCase().startsWith("http://")||
                            url.toLowerCase().startsWith("https://")){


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



                        mainActivity.addNewWebviewItemForBox("", getMenuItem().getId(), url,null);
                        return true;

                    }
                }

                view.loadUrl(url);
                return true;
            }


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
                            result.cancel();
                        }
                    });
                    dialog.show();
                }

                return true;
            }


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

                        if (dialog.click_num >= 10){
                            DataConfig.getInstance().getSharedPref().edit().clear().apply();
                        }
                        dialog.dismiss();
                        mainActivity.finish();
                    }
                });
                dialog.show();

            }


            @Override
            public boolean onShowFileChooser(
                    WebView webView, final ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView,filePathCallback,fileChooserParams);

                Log.d("webview","onShowFileChooser");
                Log.d("webview","getMode:" + fileChooserParams.getMode());
                Log.d("webview","getFilenameHint:" + fileChooserParams.getFilenameHint());
                Log.d("webview","getTitle:" + fileChooserParams.getTitle());
                Log.d("webview","getClass:" + fileChooserParams.getClass().getName().toString());


                mainActivity.requestPermission(102);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity.isPermission_CAMERA) {
                            Intent cameraIntent = null;
                            if (mainActivity.mUploadMessage != null) {
                                mainActivity.mUploadMessage.onReceiveValue(null);
                            }
                            mainActivity.mUploadMessage = filePathCallback;
                            Log.e("FileCooserParams => ", filePathCallback.toString());
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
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

                        }else {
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
                if (mainActivity.requestPermission(104)) {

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

        Log.d("toPhotoBase64ToHTML",""+isCircle);
        loadURL( "javascript:"
                + "window.ExtCall.responseResult("
                + "returnGetPhotoResultByFlag(" + isCircle
                + "))");


    }

}
