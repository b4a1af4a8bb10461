// Stand-in for the outside SDK's logger: only the members EventWorker uses, on android.util.Log.
package sdk.core.base.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogUtils {
    public static final LogUtils LOG = new LogUtils();
    private static final String TAG = "Athena";

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs JSON indented; what doesn't parse is logged as it is.
     */
    public void json(String json) {
        try {
            Log.i(TAG, json.trim().startsWith("[") ? new JSONArray(json).toString(2) : new JSONObject(json).toString(2));
        } catch (Exception e) {
            Log.i(TAG, String.valueOf(json));
        }
    }
}
