package taltezo.common.hybridframe.view;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.BarcodeTools;
import taltezo.common.hybridframe.tools.Debug;
import taltezo.common.hybridframe.tools.ImageTools;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tw.org.taitra.miceiti.R;

public class WebviewView {

    private MainActivity mainActivity;
    public WebviewView wvv = null;
    private String gobackCallback = null;

    private class MyJavaScript {

        //=====================beacons===========================

        //開始搜尋iBeacon
        @JavascriptInterface
        public void iBeaconScanStart(final String uuid, final String identifier, final String callback) {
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
                mainActivity.requestPermission(104);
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
            Log.d("iBeaconScanStop", "iBeaconScanStop - " + uuid + " - " + identifier + " - " + callback);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.stopScanBeeacon(uuid, identifier, wvv, callback);
                }
            });
        }

        //=====================back button===========================

        //設定返回鍵的callback
        @JavascriptInterface
        public void setBackButtonCallback(String callback) {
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
            Log.d("initKebbi", mode + " - " + power + " - " + callback);

            myHandler.post(() -> {
                mainActivity.initKebbi(wvv, mode, power, callback);
            });
        }

        //Kebbi---初始化（不監聽）
        @JavascriptInterface
        public void initKebbiWithoutListen(String mode, String callback) {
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

            if (Build.VERSION.SDK_INT >= 26)
                return mainActivity.getFileManager().saveBase64ToFile(filedir, filename, base64);
            else
                return null;
        }

        //從網路直接下載
        @JavascriptInterface
        public void downloadFileWithURL(String downloadURL, String filedir, String filename, final String callback) {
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
            Log.d("cancelDownloadFile", "cancelDownloadFile");

            mainActivity.getFileManager().setCancelDownload(true);
        }

        //=====================media controller===========================


        //預先啟動MeidaPlayer('base64格式','是否會循環','重疊','音量','callback')
        @JavascriptInterface
        public String initMediaPlayer(String base64, boolean loop, boolean overlap, float volume, String callback) {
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
            Log.d("removeCookie", "");

            WebviewView.this.removeCookie(mainActivity);
        }

        //=====================beacon service===========================
        @JavascriptInterface
        public void startScanBeaconService(int scan_sec, int intervel_sec, boolean get_last_one, String server, String[] uuidary) {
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
            Log.d("getSchemeParameter", "getSchemeParameter");

            return DataConfig.getInstance().getScheme_parameter();
        }

        //=====================barcode===========================

        @JavascriptInterface
        public void sendImageParseBarcode(final String base64, final String callback) {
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
    }

}
