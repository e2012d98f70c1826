/*
 * Stand-in for the Matomo Android SDK's Tracker (not served): sends each hit to the configured address
 * as a GET request of the Matomo HTTP tracking API (idsite, rec, url, action_name, e_c/e_a/e_n),
 * one at a time on a background thread.
 */
package org.matomo.sdk;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {

    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final String apiUrl;
    private final int siteId;
    private final String appUrl;

    Tracker(String apiUrl, int siteId, Matomo matomo) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.appUrl = "http://" + matomo.getContext().getPackageName() + "/";
    }

    public void track(Map<String, String> params) {
        StringBuilder query = new StringBuilder(apiUrl).append(apiUrl.contains("?") ? "&" : "?")
                .append("idsite=").append(siteId).append("&rec=1&send_image=0");
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String value = "url".equals(e.getKey()) ? appUrl + e.getValue() : e.getValue();
                query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String hit = query.toString();
        sender.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(hit).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                Log.d("Matomo", "hit " + con.getResponseCode() + " " + hit);
                con.disconnect();
            } catch (Exception e) {
                Log.d("Matomo", "hit not sent: " + e);
            }
        });
    }
}
