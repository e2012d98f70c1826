/*
 * Stand-in for the AAC decoder library's IcyURLStreamHandler (not served): opens an icy:// address as
 * the HTTP stream it is (http and https as they are), through OkHttp, which does not look up
 * java.net.URL handlers, so it works while this handler is the process's only one.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IcyURLStreamHandler extends URLStreamHandler {

    private static final OkHttpClient client = new OkHttpClient();

    @Override
    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            private Response response;

            @Override
            public void connect() throws IOException {
                if (response == null) {
                    String scheme = "https".equals(url.getProtocol()) ? "https" : "http";
                    Request.Builder request = new Request.Builder().url(scheme + "://" + url.getAuthority() + url.getFile());
                    for (String key : getRequestProperties().keySet()) {
                        request.header(key, getRequestProperty(key));
                    }
                    response = client.newCall(request.build()).execute();
                    connected = true;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return response.body().byteStream();
            }

            @Override
            public String getHeaderField(String name) {
                try {
                    connect();
                } catch (IOException e) {
                    return null;
                }
                return response.header(name);
            }
        };
    }
}
