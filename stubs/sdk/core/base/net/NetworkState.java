// Stand-in for the outside SDK's network state: the connectivity that HttpClient checks before it
// sends, read from ConnectivityManager.
package sdk.core.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.core.CoreUtil;

public class NetworkState {
    // Until the first refresh the network is taken as up; a failed post tells otherwise.
    private static volatile boolean connected = true;

    public static void refresh() {
        ConnectivityManager manager = (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
    }

    static boolean isConnected() {
        return connected;
    }
}
