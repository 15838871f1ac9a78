package com.Talvotix.djsaranghae.treasure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Remembers what the last android.net.conn.CONNECTIVITY_CHANGE broadcast said.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    /**
     * True until a connectivity broadcast says there is no connectivity, and again after the next
     * one that does not.
     */
    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
