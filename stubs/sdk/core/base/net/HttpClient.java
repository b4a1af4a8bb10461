// Stand-in for the outside SDK's HTTP scheduler: a POST on the calling thread whose answer is
// handed to the handler.
package sdk.core.base.net;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import sdk.core.base.log.LogUtils;

public class HttpClient {
    private final Handler handler;
    private volatile boolean busy = false;

    public HttpClient(Handler handler) {
        this.handler = handler;
    }

    /**
     * True while a post runs.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Posts body to url; on HTTP 200 the response body goes to the handler as message what.
     *
     * @return true when the server answered 200
     */
    public boolean post(String url, String body, int what) {
        if (!NetworkState.isConnected()) {
            return false;
        }
        busy = true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream is = connection.getInputStream();
            String response = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            is.close();
            handler.obtainMessage(what, response).sendToTarget();
            return true;
        } catch (Exception e) {
            LogUtils.LOG.e(Log.getStackTraceString(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            busy = false;
        }
    }
}
