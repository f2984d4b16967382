/*
 * Fetches a URL and returns its body as a UTF-8 string, and can send Dailymotion API calls to
 * another base. doGet blocks until the whole body is read, so callers run it off Android's main
 * thread. getInstance hands out one shared, stateless instance.
 */
package com.fentetix.andpslsportshd;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests. When the system property dailymotion.api is set (for example
 * http://127.0.0.1:8080), requests for https://api.dailymotion.com go to that base instead.
 */
public class HttpUtil {

    private static final String API = "https://api.dailymotion.com";
    private static HttpUtil instance;

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * Returns the body of the reply, and throws on a failed connection or a status other than 2xx.
     */
    public String doGet(String url, Context context) throws IOException {
        String api = System.getProperty("dailymotion.api");
        if (api != null && url.startsWith(API)) {
            url = api + url.substring(API.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so 200 and 204 pass while 304 or 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs both on success and on a throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
