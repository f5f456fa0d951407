/*
 * Stand-in for the network-information plug-in, with the member the app adds to it: the
 * plug-in itself is outside code. getSeverConnectionInfo logs the connection type and probes the
 * groupware server named by config.xml's domain and port.
 */
package org.apache.cordova.networkinformation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mirito.xclick.mobile3.LogFileManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;

public class NetworkManager extends CordovaPlugin {
    public static NetworkManager instance;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
    }

    /** Writes the current connection type to the day's log and probes the groupware server. */
    public void getSeverConnectionInfo() {
        Context context = cordova.getActivity();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String type = "none";
        if (info != null && info.isConnected()) {
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "unknown";
        }
        CordovaPreferences prefs = webView.getPreferences();
        LogFileManager.getNetworkLogFile("network connection type : " + type,
                prefs.getString("domain", ""), prefs.getString("port", "80"), context);
    }
}
