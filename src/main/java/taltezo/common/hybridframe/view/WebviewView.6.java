package taltezo.common.hybridframe.view;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.FileCache;
import taltezo.common.hybridframe.data.InternalFileCache;
import taltezo.common.hybridframe.data.SpeechData;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.StringTools;
import java.text.DecimalFormat;
import java.util.Date;

import tw.org.taitra.miceiti.R;

/**
 * Hosts the JavaScript bridge for a web page and hands its requests to mainActivity. wvv is passed
 * along with speech, ad and Bluetooth requests as the view that results are reported back to, so
 * it should be set before the page calls in; while it is null, those requests carry null.
 */
public class WebviewView {
    private MainActivity mainActivity;
    public WebviewView wvv = null;

    // JavaScript bridge called by the web page: speech, image storage and memory queries, ads, and Bluetooth.
    private class MyJavaScript {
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
                WebviewView.this.mainActivity.requestPermission(105);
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
            WebviewView.this.mainActivity.requestPermission(105);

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
                WebviewView.this.mainActivity.requestPermission(104);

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
    }
}
