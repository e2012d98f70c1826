/*
 * Sends HTTP requests for the web page and for a room-message GET, each on a new background thread
 * through OkHttp. Each call builds its own client with 10-second connect and read timeouts, then
 * enqueues the request so OkHttp's callback thread handles the answer. For page requests, the
 * response body is stored in the shared DataConfig first, and then the status code goes to the
 * named WebviewView callback. A failure sends its message to that callback instead. Results of the
 * room-message GET are only logged.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.view.WebviewView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class URLRequestTools {

	private String className;
	private Context context;
	private String TAG = getClass().getName();

	public URLRequestTools() {
		super();
	}

	// ----------------------------------------------------------------------------------------------------
	public void callURLRequest(final String urlStr, final String method,
							   final String contenttype, final String authorization,
							   final String body, final String callback,
							   final WebviewView currentWVV) {
		Log.d("URLRequestTools", "callURLRequest");

		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		// Single quotes become double quotes, so a page body like {'a':'b'} is sent as {"a":"b"}.
		// Only the JSON branch uses jsonBody; the form branch splits the unchanged body.
		final String jsonBody = body.replace("'", "\"");
		new Thread() {
			@Override
			public void run() {
				try {
					String url = urlStr;
					String customize_userAgent = "";
					// The custom agent is used only when the setting is on and the configured
					// string is non-empty.
					if (DataConfig.getInstance().getSettings().isCustomize_user_agent()) {
						customize_userAgent = DataConfig.getInstance().getCustomize_user_agent();
					}
					Log.d("url", urlStr);
					Log.d("contenttype", contenttype);
					Log.d("body", body);
					Log.d("jsonBody", jsonBody);
					OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
							.connectTimeout(10, TimeUnit.SECONDS)
							.readTimeout(10, TimeUnit.SECONDS);

					OkHttpClient httpClient = builder.build();
					Request request = null;
					Request.Builder builders = new Request.Builder();
					builders.url(url);
					if (customize_userAgent.length() > 0) {
						// Removing the header before adding it leaves a single User-Agent value.
						builders.removeHeader("User-Agent")
								.addHeader("User-Agent", DataConfig.getInstance().getCustomize_user_agent());
					}
					// One value serves both as Content-Type and as Accept, so the server is asked
					// to answer in the format it is sent. An empty string adds neither header.
					if (contenttype.length() > 0) {
						// 請求內容的格式
						builders.addHeader("Content-Type", contenttype);
						// 要求 伺服器返回的格式
						builders.addHeader("Accept", contenttype);

					}
					if (authorization.length() > 0) {
						// 要求使用token驗證
						builders.addHeader("Authorization", authorization);
					}

					FormBody.Builder formBuilder = new FormBody.Builder();
					// This empty form is the default body. A non-JSON POST, PUT, PATCH or DELETE
					// with an empty body therefore sends an empty form.
					RequestBody formRequestBody = formBuilder.build();
					// A non-JSON body is sent as form fields: "a=1&b=2" becomes fields a=1 and
					// b=2. A value keeps any further "=" and may be empty. A pair without "="
					// throws here, and the outer catch reports it to the page.
					if (!contenttype.startsWith("application/json")) {
						if (body.length() > 0) {
							// 非Json時, BODY以 key=value&key=value 組成表單
							String[] paramList = body.split("&");
							if (paramList.length > 0) {
								for (String param : paramList) {
									String key_value[] = param.split("=", 2);
									formBuilder.add(key_value[0], key_value[1]);
								}
								formRequestBody = formBuilder.build();
							}
						}
					}


					// Method names are matched case-sensitively, so "post" matches no case. POST,
					// PUT, PATCH and DELETE send their body even when it is empty.
					switch (method) {
						case "GET":
							if (body.length() > 0) {
								// no body
							}
							request = builders.get().build();
							break;
						case "POST":
							// 要求BODY格式為Json
							builders.post(contenttype.startsWith("application/json") ? RequestBody.create(JSON, jsonBody) : formRequestBody);
							request = builders.build();
							break;
						case "PUT":
							// 要求BODY格式為Json
							builders.put(contenttype.startsWith("application/json") ? RequestBody.create(JSON, jsonBody) : formRequestBody);
							request = builders.build();
							break;
						case "PATCH":
							// 要求BODY格式為Json
							builders.patch(contenttype.startsWith("application/json") ? RequestBody.create(JSON, jsonBody) : formRequestBody);
							request = builders.build();
							break;
						case "DELETE":
							// 要求BODY格式為Json
							builders.delete(contenttype.startsWith("application/json") ? RequestBody.create(JSON, jsonBody) : formRequestBody);
							request = builders.build();
							break;
					}
					// enqueue returns at once, so the outer try only covers building the request.
					// Errors in the response path are handled inside the callback.
					httpClient.newCall(request).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							// A network failure reaches the page as its message, as a read error
							// does.
							Log.e("exception response", String.valueOf(e.getMessage()));
							if (currentWVV != null && callback != null) {
								currentWVV.callBackToHTMLByString(callback, e.getMessage());
							}
							new Thread() {
								@Override
								public void run() {

								}
							}.start();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							try {
								Log.d("response", response.toString());
								int responseCode = response.code();
								// readLine drops line breaks, so a body of "a\nb" is stored as
								// "ab".
								InputStream in = response.body().byteStream();
								BufferedReader reader = new BufferedReader(new InputStreamReader(in));
								StringBuilder result = new StringBuilder();
								String temp;
								while ((temp = reader.readLine()) != null) {
									Log.d("BluetoothLeService_xxx", "readLine:" + temp);
									result.append(temp);
								}
								response.body().close();
								// The body is stored before the page is called, so the page can
								// read it from DataConfig when it gets the status code. For
								// example, it receives the string "404" rather than the body.
								DataConfig.getInstance().setUrlResponseData(result.toString());
								// callback to html
								if (currentWVV != null && callback != null) {
									currentWVV.callBackToHTML(callback, responseCode + "");
								}
							} catch (Exception e) {
								Log.e("exception", e.toString());
								// On a read error, the exception text replaces the stored
								// response, so the page never reads a previous request's body.
								DataConfig.getInstance().setUrlResponseData(e.toString());
								// callback to html
								if (currentWVV != null && callback != null) {
									currentWVV.callBackToHTMLByString(callback, e.getMessage());
								}
							}
							new Thread() {
								@Override
								public void run() {

								}
							}.start();

						}
					});

				} catch (Exception e) {
					Log.e("exception", e.toString());
					if (currentWVV != null && callback != null) {
						currentWVV.callBackToHTMLByString(callback, e.getMessage());
					}
				}
			}
		}.start();
	}
	// ----------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------
	public void callURLRequest(Context context, final String urlStr,final String room_id, final String message) {
		Log.d("URLRequestTools", "callURLRequest" + " - " + urlStr + " - " + room_id + " - " + message);
		this.context = context;
		this.className = context.getClass().getName();

		new Thread() {
			@Override
			public void run() {
				try {
					// The parts are joined as they are, so urlStr must end with its own separator.
					// For example, "x/rooms/" with room "7" and message "hi there" gives
					// "x/rooms/7/hi%20there".
					String url = urlStr + room_id + "/" + android.net.Uri.encode(message);
					OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
							.connectTimeout(10, TimeUnit.SECONDS)
							.readTimeout(10, TimeUnit.SECONDS);

					OkHttpClient httpClient = builder.build();
					Request.Builder builders = new Request.Builder();
					builders.url(url);

					FormBody.Builder formBuilder = new FormBody.Builder();
					RequestBody formRequestBody = formBuilder.build();
					Request request = builders.get().build();
					httpClient.newCall(request).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							Log.e("exception response", String.valueOf(e.getMessage()));
							new Thread() {
								@Override
								public void run() {

								}
							}.start();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							try {
								Log.d("response", response.toString());
								int responseCode = response.code();
								InputStream in = response.body().byteStream();
								BufferedReader reader = new BufferedReader(new InputStreamReader(in));
								StringBuilder result = new StringBuilder();
								String temp;
								while ((temp = reader.readLine()) != null) {
									Log.d("readLine", temp);
									result.append(temp);
								}
								response.body().close();
								// The body is read only to be logged line by line. Just the status
								// code is passed on.
								callback("" + responseCode);
							} catch (Exception e) {
								Log.e("exception", e.toString());
								callback(e.getMessage());
							}
							new Thread() {
								@Override
								public void run() {

								}
							}.start();

						}
					});

				} catch (Exception e) {
					Log.e("exception", e.toString());
					callback(e.getMessage());
				}

			}
		}.start();
	}

	// ----------------------------------------------------------------------------------------------------
	private void callback(String message) {
		Log.d(TAG, message);
	};
}
