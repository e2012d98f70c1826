package taltezo.common.hybridframe.view;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import taltezo.common.hybridframe.activity.EzBillZXingScanner;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.activity.ZBarScanner;
import taltezo.common.hybridframe.activity.ZXingScanner;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.data.SocketData;
import taltezo.common.hybridframe.tools.AESTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.ToastTools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zhihu.matisse.MimeType;
import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Hosts a web view. Its MyJavaScript bridge receives messages from web pages,
 * reads the function name and parameters, and dispatches each request to the
 * matching native action or storage call.
 */
public class WebviewView
{
    public String params;

    private MainActivity mainActivity;

    private DefineMenuItem menuItem;

    public WebviewView wvv = null;

    public String returnGetBarcodeResult = "returnGetBarcodeResult";

    private class MyJavaScript
    {
        private Context context;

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

                Map map = mapObj.readValue(json, Map.class);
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
                    returnGetBarcodeResult = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    genBarcode(data, format);
                }
                else if ("saveDataByKey".equals(function))
                {
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    key = StringTools.replaceNullToEmpty((String) map.get("key"));
                    value = StringTools.replaceNullToEmpty((String) map.get("value"));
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
                    final String scanner = StringTools.replaceNullToEmpty((String) map.get("scanner"));

                    mainActivity.listenCameraCallbackName = callback;
                    mainActivity.listenCamearWVV = wvv;
                    int PERMISSION_PHOTO = 102;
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
                    final String title = StringTools.replaceNullToEmpty((String) map.get("title"));

                    mainActivity.listenCameraCallbackName = callback;
                    mainActivity.listenCamearWVV = wvv;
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
                    mainActivity.listenCamearWVV = wvv;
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
                    Object version = map.get("version");
                    Objects.requireNonNull(version);
                    loadImageURL(title, filename, Integer.parseInt((String) version));
                }
                else if ("saveJPGFileByBase64".equals(function))
                {
                    // 将图片转成JPG存档，并回传路径
                    String base64 = StringTools.replaceNullToEmpty((String) map.get("base64"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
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
                    if (type.equals("progress"))
                    {
                        downloadFileWithURLUseProgress(dirname, filename, url, callback);
                    }
                    else
                    {
                        downloadFileWithURL(dirname, filename, url, callback);
                    }
                }
                else if ("downloadImageWithURL".equals(function))
                {
                    // 下载图片
                    String dirname = StringTools.replaceNullToEmpty((String) map.get("dirname"));
                    String filename = StringTools.replaceNullToEmpty((String) map.get("filename"));
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    callback = StringTools.replaceNullToEmpty((String) map.get("callback"));
                    downloadFileWithURL(dirname, filename, url, callback);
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
                    String orientation = StringTools.replaceNullToEmpty((String) map.get("orientaition"));
                    Boolean lock = (Boolean) map.get("lock");
                    transitionOrientation(orientation, lock);
                }
                else if ("playBoardcastURL".equals(function))
                {
                    // 播放广播电台网址
                    String channel_name = StringTools.replaceNullToEmpty((String) map.get("title"));
                    String channel_logo = StringTools.replaceNullToEmpty((String) map.get("location"));
                    String channel_url = StringTools.replaceNullToEmpty((String) map.get("url"));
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
                    getRecordSource();
                }
                else if ("callURLRequest".equals(function))
                {
                    // 直接送URL取得回应
                    String url = StringTools.replaceNullToEmpty((String) map.get("url"));
                    String method = StringTools.replaceNullToEmpty((String) map.get("method"));
                    String content_type = StringTools.replaceNullToEmpty((String) map.get("content_type"));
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
                else if ("".equals(function))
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
                    String object = saveDataByKey("ezbill_barcode_rules", rules);
                    callBackToHTMLByString(callback, object);
                }
                else if ("popWebviewFrame".equals(function))
                {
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
                    openCameraWithCallback(callback);
                }
                else if (!(" ".equals(function)))
                {
                    toast("not support function:" + function, Toast.LENGTH_SHORT);
                    Log.d("postMessage", "not support function:" + function);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

}
