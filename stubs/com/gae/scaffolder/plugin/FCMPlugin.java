/*
 * Stand-in for the push plug-in's FCMPlugin: the push service can't be had here. It keeps only
 * what the app calls: sendPushPayload hands a payload to the page, lastPush keeps it while there
 * is no page.
 */
package com.gae.scaffolder.plugin;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

import java.util.Map;

public class FCMPlugin extends CordovaPlugin {
    private static CordovaWebView gWebView;
    public static Map<String, Object> lastPush = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gWebView = webView;
    }

    /** Calls the page's push handler with the payload as JSON; without a web view it is kept. */
    public static void sendPushPayload(Map<String, Object> payload) {
        if (gWebView == null) {
            lastPush = payload;
            return;
        }
        String js = "FCMPlugin.onNotificationReceived(" + new JSONObject(payload) + ")";
        gWebView.getEngine().evaluateJavascript(js, null);
    }
}
