/*
 * Returns the ConnectivityManager type constant of the active network, or -1 when there is no
 * active network or it is not connected; nothing is cached.
 */
package com.lanvirio.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    // 无网络返回-1，否则返回当前连接的网络类型
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return -1;
    }
}
