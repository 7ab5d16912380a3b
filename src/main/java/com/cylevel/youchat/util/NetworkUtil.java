/*
 * Reports whether the system has an active network that is connected, using the app context's
 * connectivity service; having no active network counts as offline.
 */
package com.cylevel.youchat.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cylevel.youchat.App;

public class NetworkUtil
{
    public static boolean isNetworkConnected() {
    	ConnectivityManager connectivityManager = (ConnectivityManager)App.getAppContext().getSystemService("connectivity");
    	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    	return activeNetwork != null && activeNetwork.isConnected();
    }
}
