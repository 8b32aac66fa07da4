/*
 * Reports whether the active network is connected, as the connectivity service sees it.
 */
package com.netease.nimlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the connectivity service reports it.
 */
public final class NetworkUtil {

    public static boolean isNetAvailable(Context context) {
        // A null context, a missing service or no active network all give false instead of
        // throwing.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
