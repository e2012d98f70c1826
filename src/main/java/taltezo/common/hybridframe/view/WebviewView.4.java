package taltezo.common.hybridframe.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;
import taltezo.common.hybridframe.activity.LockSettingActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.AlarmData;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.GpsList;
import taltezo.common.hybridframe.data.UserLocation;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;
import taltezo.common.hybridframe.tools.ToastTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.List;

import tw.org.taitra.miceiti.R;

public class WebviewView {
	private Context ctx;
	private MainActivity mainActivity;

	private WebView webView;

	public WebviewView wvv = null;

	// ---special call---
	// 用于在 newWebviewItem 退出时通知上一层WebviewView 的 JS 方法
	public String callbackForChildClosed = null; // js_call

	// 利用javascript 被调用的Interface 用于处理 javascript 取得 android的资料
	private class MyJavaScript {
		// ---special call---
		// 清除登入资讯
		@JavascriptInterface
		public void logout() {
			DataConfig.getInstance().setAccount_login("0");
			DataConfig.getInstance().saveAccountToSharePreference();
		}

		// ---special call---
		// 取得登入资讯，id,pw,isLogin
		@JavascriptInterface
		public String getAccountInfo() {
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
			if (DataConfig.getInstance().getApplicaionViewStatus()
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
			Log.d("gotoAnthorAppWithPackage", packageName + " - " + className);
			// 检查是否背景执行，背景执行则不用处理做跳出
			if (DataConfig.getInstance().getApplicaionViewStatus()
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
									String input = String.valueOf(dialog.getInputText())
											.replace("\\", "\\\\")
											.replace("'", "\\'");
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
			Log.d("startGPS", "startGPS");
			mainActivity.requestPermission(104);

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
		public void startGPS(final String callback) {
			Log.d("startGPS", "startGPS");
			mainActivity.requestPermission(104);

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
			Log.d("stopGPS", "stopGPS");
			mainActivity.listenGpsWVV = null;
			mainActivity.listenGpsCallbackName = null;
			mainActivity.stopGPS();
		}

		// 取得现在的gps位置
		@JavascriptInterface
		public void getCurrentLocation(final String callback) {
			Log.d("getCurrentLocation", "getCurrentLocation");
			mainActivity.requestPermission(104);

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
		public void setAlarmForGps(final String mintue) {
			Log.d("setAlarmForGps", mintue);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(mintue),
							AlarmData.ALARM_START_GPS);
				}
			});
		}

		// 定时播放音乐
		@JavascriptInterface
		public void setAlarmForMusic(final String mintue) {
			Log.d("setAlarmForMusic", mintue);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(mintue),
							AlarmData.ALARM_MUSIC);
				}
			});
		}

		// 定时响铃
		@JavascriptInterface
		public void setAlarmForRing(final String mintue) {
			Log.d("setAlarmForRing", mintue);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarmForType(Integer.parseInt(mintue),
							AlarmData.ALARM_RING);
				}
			});
		}

		// 依网址设定定时器
		@JavascriptInterface
		public void setAlarm(final String mintue, final String url) {
			Log.d("setAlarm", mintue + " - " + url);
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setAlarm(Integer.parseInt(mintue), url);
				}
			});
		}

		// 设定定时器的参数
		@JavascriptInterface
		public String setupAlarm(final String action, final String parms) {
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
	}

}
