/*
 * Reports network connectivity; getActiveNetworkInfo returns null when no network is active, which
 * counts as no connection, as does a network not yet connected.
 */
package ixsaza.ticoviajes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MGUtilities {

    /** Whether the device's active network is connected. */
    public static boolean hasConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
