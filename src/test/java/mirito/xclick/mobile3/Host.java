package mirito.xclick.mobile3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does and reaches its page and its Cordova plug-ins. */
final class Host {
    private Host() {
    }

    static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Writes a value into the default preferences, as the page does. */
    static void pagePref(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        pref.edit().putString(key, value).commit();
    }

    static WebView page(MainActivity activity) {
        return activity.findViewById(100);
    }

    static String loaded(MainActivity activity) {
        idle();
        return shadowOf(page(activity)).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plug-in that the activity's Cordova web view created from config.xml. */
    static CordovaPlugin plugin(MainActivity activity, String service) {
        return ((SystemWebView) page(activity)).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** Runs an action as Cordova's PluginManager does and returns the result sent, or null. */
    static PluginResult exec(CordovaPlugin plugin, String action, String rawArgs) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, rawArgs, callback);
        idle();
        return callback.result;
    }

    /** The action and data of every activity started since the last call, each as "action data". */
    static List<String> started(Activity activity) {
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next.getAction() + " " + next.getDataString());
        }
        return started;
    }

    /** The day's log file that LogFileManager writes on mounted storage. */
    static File todaysLog() {
        return new File(Environment.getExternalStorageDirectory(),
                "xclick_mobile/log/xClickGwLog_" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + ".log");
    }

    /** Waits up to five seconds for a file to hold a text, and returns what it holds. */
    static String waitFor(File file, String text) throws Exception {
        String held = "";
        for (int i = 0; i < 50 && !held.contains(text); i++) {
            Thread.sleep(100);
            held = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        return held;
    }

    static class Callback extends CallbackContext {
        PluginResult result;

        Callback() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) {
                result = pluginResult;
            }
        }
    }
}
