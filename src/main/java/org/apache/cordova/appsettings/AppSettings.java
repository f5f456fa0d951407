/*
 * Bridges JavaScript calls to native features of the host activity: each action string passed to
 * execute picks a branch that reads preferences, runs fingerprint authentication, toggles the
 * toolbar through the activity's handler, stores the login id, issues an HTTP GET or opens a URL.
 * Most branches reply at once through the callback context passed in. Fingerprint authentication
 * instead keeps that context in a field and replies later, when the dialog fragment calls success
 * or fail. initialize must run before bioAuthenticate, because it creates the fragment and
 * registers this plugin as its callback.
 */
package org.apache.cordova.appsettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import mirito.xclick.mobile3.MainActivity;

import com.cordova.plugin.android.fingerprintauth.FingerprintAuthenticationDialogFragment;
import com.cordova.plugin.android.fingerprintauth.FingerprintUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends CordovaPlugin implements FingerprintAuthenticationDialogFragment.SecretAuthorize, LocationListener {
    /**
     * Holds the context of the latest bioAuthenticate call so that success and fail can answer it
     * later; each new bioAuthenticate call replaces it.
     */
    private CallbackContext callbackContext = null;
    private FingerprintAuthenticationDialogFragment mFragment;
    private Location lastLocation = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The fragment is built once here and reused for each bioAuthenticate call; setting this
        // plugin as its callback is what routes the outcome to success and fail.
        mFragment = new FingerprintAuthenticationDialogFragment();
        mFragment.setCallback(this);
    	super.initialize(cordova, webView);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        JSONObject ret = new JSONObject();
        if (action.equals("get")) {
            try {
                CordovaPreferences prefs = this.webView
                        .getPreferences();
                // Each argument is a key name; keys whose value is null are left out, so asking
                // for "a" and "b" when only "a" is set returns {"a": value}.
                for (int i = 0; i < args.length(); i++) {
                    String key = args.getString(i);
                    String res = prefs.getString(key, null);
                    if (res != null) {
                        ret.put(key, res);
                    }
                }
                callbackContext.success(ret);
            } catch (Exception e) {
                // Any failure while reading, including a non-string argument, replies with error
                // code 0 instead of a partial object.
                callbackContext.error(0);
            }
            return true;
        } else if ("isBioAvailable".equals(action)) {
            // When fingerprint auth is not available, no callback is sent and control falls
            // through to the final return false.
            if (FingerprintUtil.isFingerprintAuthAvailable(MainActivity.mContext)) {
                callbackContext.success(1);
                return true;
            }
        } else if ("bioAuthenticate".equals(action)) {
            this.callbackContext = callbackContext;
            try {
                // If showing the fragment throws, a fresh fragment is built, wired to this plugin
                // and shown once more; a second failure propagates out of execute.
                mFragment.show(cordova.getActivity().getFragmentManager(), "my_fragment");
            } catch (Exception e) {
                e.printStackTrace();
                if (mFragment != null) {
                    mFragment = null;
                }
                mFragment = new FingerprintAuthenticationDialogFragment();
                mFragment.setCallback(this);
                mFragment.show(cordova.getActivity().getFragmentManager(), "my_fragment");
            }
            return true;
        } else if ("showToolBar".equals(action)) {
            String locale = "ko";
            try {
                // The locale argument is optional; when it is missing or unreadable, the default
                // "ko" is kept.
                locale = args.getString(0);
            } catch (Exception e) {
            }
            Handler toolbarHandler = ((MainActivity)cordova.getActivity()).getToolbarHandler();
            ((MainActivity)cordova.getActivity()).setScriptLocale(locale);
            // The locale is set before the message is posted, so the handler sees the new value;
            // showToolBar sends message code 1 and hideToolBar sends 0.
            toolbarHandler.sendEmptyMessage(1);
            return true;
        } else if ("hideToolBar".equals(action)) {
            Handler toolbarHandler = ((MainActivity)cordova.getActivity()).getToolbarHandler();
            toolbarHandler.sendEmptyMessage(0);
            return true;
        } else if ("login".equals(action)) { //login
            MainActivity.setLoginId(args.getString(0));
            callbackContext.success(1);
            return true;
        } else if ("logout".equals(action)) { //logout
            // Logging out does not clear the id; it replaces it with the fixed id "tempUser".
            MainActivity.setLoginId("tempUser");
            callbackContext.success(1);
            return true;
        } else if ("getPrevDistTime".equals(action)) { //전날 출근 시간이 있는지 조회
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            String prevDistYn = setting.getString("prevDistYn", "N");
            String fromTime = setting.getString("fromTime", "");
            String toTime = setting.getString("toTime", "");

            JSONObject obj = new JSONObject();
            obj.put("fromTime", fromTime);
            obj.put("toTime", toTime);

            // Both outcomes carry the stored fromTime and toTime, which default to empty strings;
            // only the flag "Y" counts as success, and a missing flag reads as "N".
            if ("Y".equals(prevDistYn)) {
                callbackContext.success(obj);
                return true;
            } else {
                callbackContext.error(obj);
            }
            return false;
        } else if ("gwConnect".equals(action)) {
            HttpURLConnection conn = null;
            JSONObject obj = new JSONObject();
            try {
                URL apiUrl = new URL((String)args.get(0));
                conn = (HttpURLConnection)apiUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                // Reading the body happens before the response code is fetched; each line is
                // trimmed and joined with no separator, so the lines " a " and "b" give "ab".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String result = "";
                String line;
                while ((line = br.readLine()) != null) {
                    result += line.trim();
                }
                obj.put("resultCode", conn.getResponseCode());
                obj.put("result", result);
                callbackContext.success(obj);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Each failure path replies with the same empty object, so the caller cannot tell
                // a bad URL from a network error.
                callbackContext.error(obj);
                return false;
            } catch (ProtocolException e) {
                e.printStackTrace();
                callbackContext.error(obj);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(obj);
                return false;
            } finally {
                if (conn != null) {
                    // The connection is closed in every path, including after the success reply.
                    conn.disconnect();
                }
            }
        } else if ("lineworksCall".equals(action)) {
            // Try the first URL in a new task; fall back to the second URL if that fails
            try {
                String url = args.getString(0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().startActivity(intent);
            } catch (Exception e) {
                // The fallback URL is launched without FLAG_ACTIVITY_NEW_TASK; if the second
                // argument is missing, the JSONException leaves execute.
                String url = args.getString(1);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme());
                cordova.getActivity().startActivity(intent);
            }
            callbackContext.success(1);
            return true;
        }

        return false;
    }

    @Override
    public void success() {
        // Called by the fingerprint fragment on a successful authentication; it answers the
        // context saved by bioAuthenticate with 1, while fail answers it with error code 0.
        callbackContext.success(1);
    }

    @Override
    public void fail() {
        callbackContext.error(0);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the most recent fix and prints its latitude, longitude and altitude.
        lastLocation = location;
        System.out.println(location.getLatitude()+", "+location.getLongitude()+", "+location.getAltitude());
    }

    /**
     * Provider and status changes are ignored; only location updates are recorded.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
