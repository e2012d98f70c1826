package taltezo.common.hybridframe.view;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.activity.ZBarScanner;
import taltezo.common.hybridframe.activity.ZXingScanner;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.tools.BarcodeTools;
import taltezo.common.hybridframe.tools.FileTools;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.ToastTools;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

import tw.org.taitra.miceiti.R;

public class WebviewView {

    private View view;
    private MainActivity mainActivity;
    private DefineMenuItem menuItem;
    public boolean isPop = false;
    public WebviewView wvv = null;

    private class MyJavaScript {

        private Context context;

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
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCamearWVV = wvv;
                        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_GALLERY_RETURN_RESULT);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openAlbumWithCallback(final String callback) {

            Log.d("openAlbumWithCallback", callback);

            mainActivity.requestPermission(102);

            myHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mainActivity.isPermission_CAMERA) {

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCamearWVV = wvv;

                        final File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);

                        if(!mediaStorageDir.exists()) {
                            if(!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", 0);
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


        @JavascriptInterface
        public void openCameraFromAlbumWithCallback(final String callback) {

            Log.d("openCameraFromAlbumWithCallback", callback);

            mainActivity.requestPermission(102);

            myHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mainActivity.isPermission_CAMERA) {

                        mainActivity.listenCameraCallbackName = callback;
                        mainActivity.listenCamearWVV = wvv;

                        final File mediaStorageDir = new File(mainActivity.mediaStorageDir, MainActivity.FOLDER_NAME);

                        if(!mediaStorageDir.exists()) {
                            if(!mediaStorageDir.mkdirs()) {
                                ToastTools.showToast(mainActivity, "無法建立暫存資料夾", 0);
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


        @JavascriptInterface
        public void openSignPanelWithCallback(String listenCameraCallbackName) {

            Log.d("openSignPanelWithCallback", listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCamearWVV = wvv;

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

            Log.d("openImageSignPanelWithCallback", listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCamearWVV = wvv;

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
            mainActivity.listenCamearWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openSignatureActivity(base64, maxSidePixcel);
                }
            });
        }

        @JavascriptInterface
        public void customSignPanelWithCallback(String base64, final int maxSidePixcel, final String listenCameraCallbackName) {

            Log.d("customSignPanelWithCallback", "" + maxSidePixcel + " - " + listenCameraCallbackName);

            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            mainActivity.listenCamearWVV = wvv;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.openCustomSignatureActivity(base64, maxSidePixcel);
                }
            });
        }

        @JavascriptInterface
        public void setImageMaxSidePixel(int maxSidePixel) {

            Log.d("setImageMaxSidePixel", "" + maxSidePixel);
            DataConfig.getInstance().setImageMaxSidePixel(maxSidePixel);
        }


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
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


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

        @JavascriptInterface
        public void openScancode(String scanner) { //zxing / zbar

            Log.d("openScancode", scanner);

            mainActivity.requestPermission(102);

            myHandler.post(new Runnable() {
                @Override
                    public void run() {
                    if(mainActivity.isPermission_CAMERA) {
                        if (scanner.equals("zbar")) {
                            mainActivity.toActivityForResult(ZBarScanner.class, MainActivity.REQUEST_ZBAR_RETURN_RESULT);
                        } else if (scanner.equals("zxing")) {
                            mainActivity.toActivityForResult(ZXingScanner.class, MainActivity.REQUEST_ZXING_RETURN_RESULT);
                        } else {
                            ToastTools.showToast(context, "unknow scanner", 0);
                        }
                    } else {
                        myHandler.postDelayed(this, 1000);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getLocale() {

            Log.d("getLocale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        }

        @JavascriptInterface
        public void genBarcode(String content, String barcodeFormat) {

            Log.d("genBarcode", content + "," + barcodeFormat);
            final String barcodeBase64 = ImageTools.encodeTobase64(BarcodeTools.drawBarcodeWithSreenWidth(content, barcodeFormat));

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    toBarcodeBase64ToHTML(barcodeBase64);
                }
            });
        }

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
        public void share(String text, String url, String iamgeUrl, String chooser_title, String imageBase64) {

            Log.d("share", text + " - " + url + " - " + iamgeUrl + " - " + chooser_title);

            Bitmap share_bitmap = null;
            if(null != imageBase64) {
                share_bitmap = ImageTools.decodeBase64(imageBase64);
            }

            mainActivity.share(text, url, iamgeUrl, chooser_title, share_bitmap);
        }

        @JavascriptInterface
        public void shareFilePathToOtherAPP(String src_path, String dst_name, String intentType, String chooser_title) {

            Log.d("shareFilePathToOtherAPP", src_path + " - " + dst_name + " - " + intentType + " - " + chooser_title);

            mainActivity.sendFileToOtherApp(mainActivity, src_path, dst_name, intentType, chooser_title);
        }

        //根據時間長度顯示toast
        @JavascriptInterface
        public void toast(String message, int duration) {

            ToastTools.showToast(context, message, duration);
        }

        //塗色
        @JavascriptInterface
        public void setStatusBarBackgroundColor(final String color) {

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
    }
}
