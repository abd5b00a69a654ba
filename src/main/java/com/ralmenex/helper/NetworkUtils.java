/*
 * Asks the platform's ConnectivityManager, fetched through the application instance, for the
 * active network, and reports true only when one exists and is connected.
 */
package com.ralmenex.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralmenex.app.AppController;

/**
 * Tells whether the device is connected.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
