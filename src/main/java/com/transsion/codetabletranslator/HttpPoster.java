/*
 * Sends one JSON request by HTTP POST to a fixed URL and gives back the response text, decoded in
 * the given charset. Any status other than 200, and any exception, is logged as a warning and
 * becomes null, so callers need test for null alone.
 */
package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a JSON request to the code table server.
 */
public class HttpPoster {
    private String url;

    public HttpPoster(String url) {
        this.url = url;
    }

    /**
     * @return the response body on HTTP 200, else null; failures are logged and give null too
     */
    public String post(JSONObject request, String charset) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 s, so an unreachable server gives null
            // instead of blocking the caller for good.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            OutputStream os = connection.getOutputStream();
            os.write(request.toString().getBytes(charset));
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("HttpPoster", "post " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream is = connection.getInputStream();
            String response = new String(is.readAllBytes(), charset);
            is.close();
            return response;
        } catch (Exception e) {
            Log.w("HttpPoster", "post " + url + " failed", e);
            return null;
        } finally {
            // disconnect runs on every path, the early null return included; connection is null
            // only when building the URL or openConnection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
