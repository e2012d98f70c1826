package taltezo.common.hybridframe.view;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.NFCData;
import taltezo.common.hybridframe.data.SocketData;
import taltezo.common.hybridframe.tools.AudioRecordTools;
import taltezo.common.hybridframe.tools.BadgeTools;
import taltezo.common.hybridframe.tools.Debug;
import taltezo.common.hybridframe.tools.GsonTools;
import taltezo.common.hybridframe.tools.MediaPlayerTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.tools.URLRequestTools;
import taltezo.common.hybridframe.tools_not_used.AudioFileTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class WebviewView {

    private MainActivity mainActivity;
    private View view;
    public WebviewView wvv = null;

    private class MyJavaScript {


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
            Log.d("startRecordVoice", "startRecordVoice");
            // 105: record-audio permission request
            mainActivity.requestPermission(105);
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
            Log.d("getRecordSource", "getRecordSource");
            return AudioFileTools.getBase64Code(mainActivity);
        }

        @JavascriptInterface
        public void startRecordVoiceWithCallback(final String callback) {
            Log.d("startRecordVoiceWithCallback", callback);
            mainActivity.requestPermission(105);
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
            Log.d("getDataFromSet", key);
            key = DataConfig.getInstance().getPref_key() + "_" + key;
            Set<String> defaultSet = DataConfig.getInstance().getSharedPref().getStringSet(key, new HashSet<String>());
            String json = new Gson().toJson(defaultSet.toArray());
            Log.d("getDataFromSet", key + "_" + json);
            return json;
        }

        @JavascriptInterface
        public void openPDFURL(String url) {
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
            String key3 = DataConfig.getInstance().getPref_key() + "_wimi_alarm_token";
            String token = DataConfig.getInstance().getSharedPref().getString(key3, "");
            Log.d("getSocketToken", "***");
            return token;
        }

        @JavascriptInterface
        public void cancelAlarmNotificationWithOrderId(String orderId) {
            Log.d("cancelAlarmNotificationWithOrderId", orderId);
            for (AlarmData alarmData : DataConfig.getInstance().getListAlarm()) {
                if (alarmData.getOrder_id().equals(orderId)) {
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

        @JavascriptInterface
        public int getCoreVersion() {
            return DataConfig.getInstance().getVersionNameSuffix();
        }


        @JavascriptInterface
        public String getSettingsURL() {
            return DataConfig.getInstance().getSettingsURL();
        }

        @JavascriptInterface
        public String getSettingsData() {
            return DataConfig.getInstance().getSharedPrefForSETUP().getString("settings_data", "");
        }

        @JavascriptInterface
        public void setApplicationStatusCallback(String applicaionStatusCallbackName) {
            Log.d("setApplicationStatusCallback", applicaionStatusCallbackName);
            mainActivity.applicaionStatusCallbackName = applicaionStatusCallbackName;
            mainActivity.applicationStatusWVV = wvv;
        }

        @JavascriptInterface
        public void setWebviewAllowZoom(boolean flag) {
            Log.d("setWebviewAllowZoom", "flag:" + flag);
            wvv.resetWebviewAllowZoom(flag);
        }

        @JavascriptInterface
        public void popWebviewBoxAllowZoom(final String urlid, final String url, final String title) {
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

    }
}
