package taltezo.common.hybridframe.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.tools.AESTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;

import java.io.File;
import java.util.List;

public class WebviewView {

    private MainActivity mainActivity;
    private View view;
    private DefineMenuItem menuItem;
    private String source_url;
    private boolean mustReload=true;
    private WebSettings webSettings;
    private WebView webView;
    public String callbackForLoaded;
    public String callbackForChildClosed;
    public String callbackForClickClose;
    public String params;
    public WebviewView wvv=null;
    public String returnGetBarcodeResult = "returnGetBarcodeResult";
    public String returnGetScancodeResult = "returnGetScancodeResult";
    private String gobackCallback = null;

    public void toPhotoBase64ToHTML(String photoBase64){
        Log.d("toPhotoBase64ToHTML", ""+ photoBase64);
        loadURL("javascript:window.ExtCall.responseResult(" + "returnGetPhotoResult" + "('" + photoBase64 + "'))");
    }

    public void toScancodeToHTML(String  scancode){
        Log.d("toScancodeToHTML", ""+scancode);
        // escape the scanned text so it stays a JavaScript string literal
        String escaped = String.valueOf(scancode).replace("\\", "\\\\").replace("'", "\\'");
        loadURL("javascript:window.ExtCall.responseResult( " + returnGetScancodeResult+ "('" + escaped + "'))");
    }

    public void toBarcodeBase64ToHTML(String barcodeBase64){
        Log.d("toBarcodeBase64ToHTML", ""+ barcodeBase64);
        loadURL("javascript:window.ExtCall.responseResult("+returnGetBarcodeResult+"('" + barcodeBase64 + "'))");
    }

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

    public void callBackToHTMLByString(final String callback_method, final String value){
        Log.d("callBackToHTMLByString", callback_method + " - " + value);
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    Log.d("webview url",webView.getUrl());
                    String newvalue = StringTools.replaceNullToEmpty(value).replace("\\", "\\\\").replace("'","\\'");
                    loadURL("javascript:window.ExtCall.responseResult(" + callback_method + "('" + newvalue + "'))");
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("Exception",ex.getMessage());
                }
            }
        });
    }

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
        loadURL("");
    }

    public void onPause(){
        webView.onPause();
    }

    public void onResume(){
        webView.onResume();
    }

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

    private class MyJavaScript {
        private Context context;
        public MyJavaScript (Context context){
            this.context = context;
        }
        @JavascriptInterface
        public void responseResult(String var){
            Log.d("get responseResult",var);
        }
        @JavascriptInterface
        public String getPushId(){
            return DataConfig.getInstance().getPushid();
        }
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
                String encryptValue = AESTools.encode_aes_use_define_key(value, null);
                DataConfig.getInstance().getSharedPref().edit().putString(key, encryptValue).apply();
                return "Success";
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d("saveEncryptDataByKey", "Exception:" + ex.getMessage());
                return "Exception:" + ex.getMessage();
            }
        }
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
                result = StringTools.replaceNullToEmpty((String) DataConfig.getInstance().getMapTemp().get(key));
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

        @JavascriptInterface
        public void openCamera(final boolean var){
            Log.d("openCamera", ""+var);
            mainActivity.requestPermission(102);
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
                            Log.d("openCamera", imageFile.getAbsolutePath() + " is delete!");
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, mainActivity.getApplication().getPackageName() + ".fileProvider", imageFile));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                        }
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.listenCameraCallbackName = "returnGetPhotoResult";
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CAMERA_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openVideoCaptureWithCallback(final String callbackName){
            Log.d("openVideoCaptureWithCallback", callbackName);
            mainActivity.requestPermission(102);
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
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityIfNeeded(intent, MainActivity.REQUEST_VIDEO_CAPTURE_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openCameraWithCallback(final String callbackName){
            Log.d("openCameraWithCallback", callbackName);
            mainActivity.requestPermission(102);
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
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CAMERA_RETURN_RESULT);
                    }else{
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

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
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        mainActivity.listenCameraCallbackName = "returnGetPhotoResult";
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    }
                }
            });
        }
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

    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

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
}
