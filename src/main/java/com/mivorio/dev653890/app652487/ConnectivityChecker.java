/*
 * Stateless static helper: callers pass any Context and get a one-off answer, with nothing kept
 * between calls.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, from the platform's connectivity state.
 */
public final class ConnectivityChecker
{
    private ConnectivityChecker()
    {
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        // A missing connectivity service and no active network both give false rather than an
        // exception.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
