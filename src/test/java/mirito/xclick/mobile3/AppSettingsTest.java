/*
 * Exercises the AppSettings Cordova plug-in inside a fully launched MainActivity under
 * Robolectric. Each test gets a fresh activity and the plug-in instance that the activity's web
 * view registered, then drives actions through Host.exec, which calls execute, drains the main
 * looper and returns the first PluginResult sent, or null. Results are checked by status ordinal
 * and message text. Fingerprint outcomes come from Robolectric's sensor shadow, and HTTP replies
 * come from a local JDK HttpServer on a free port, so no device or outside network is involved.
 */
package mirito.xclick.mobile3;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework on the JVM, so the activity, preferences and system
 * services used below are shadowed versions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private MainActivity activity;
    private CordovaPlugin settings;

    /**
     * Runs before every test, so each test starts with its own activity and its own plug-in
     * instance.
     */
    @Before
    public void launch() {
        activity = Host.launch();
        settings = Host.plugin(activity, "AppSettings");
    }

    @Test
    public void getAnswersConfigPreferencesByKey() throws Exception {
        // "missing" is requested but absent from the expected JSON, so keys with no configured
        // value are expected to be dropped rather than sent as null. The domain and port values
        // are not set by this test, so they come from the app's own configuration.
        assertEquals("{\"domain\":\"localhost\",\"port\":\"8080\"}",
                Host.exec(settings, "get", "[\"domain\",\"port\",\"missing\"]").getMessage());
    }

    @Test
    public void fingerprintIsAvailableWhenEnrolledAndAuthenticates() throws Exception {
        // Shadow.extract returns the Robolectric shadow behind the real FingerprintManager
        // service, which lets the test switch hardware presence, enrolled fingers and the outcome
        // of each authentication.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // With hardware present but no finger enrolled, isBioAvailable is expected to send no
        // result at all, so exec returns null rather than an error result.
        assertNull("no finger enrolled", Host.exec(settings, "isBioAvailable", "[]"));
        sensor.setDefaultFingerprints(1);
        assertEquals("1", Host.exec(settings, "isBioAvailable", "[]").getMessage());

        Host.Callback recognised = new Host.Callback();
        // Called directly rather than through Host.exec because the answer only arrives once the
        // shadow reports an outcome; the callback keeps only the first result it is sent.
        settings.execute("bioAuthenticate", "[]", recognised);
        // Drains the main looper so the authentication request and its prompt are in place before
        // the shadow fires an outcome.
        Host.idle();
        sensor.authenticationFails();
        // A failed match must not settle the callback; the plug-in has to keep listening so that
        // the later success can still be the first result.
        assertNull("an unknown finger may try again", recognised.result);
        sensor.authenticationSucceeds();
        Host.idle();
        // Status is compared by ordinal because PluginResult.getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), recognised.result.getStatus());
        assertEquals("1", recognised.result.getMessage());

        Host.Callback cancelled = new Host.Callback();
        settings.execute("bioAuthenticate", "[]", cancelled);
        Host.idle();
        // The plug-in shows its prompt as a DialogFragment under the tag my_fragment. Pressing its
        // negative button is the cancel path, which is expected to answer ERROR with "0".
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("my_fragment");
        ((AlertDialog) shown.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.result.getStatus());
        assertEquals("0", cancelled.result.getMessage());
    }

    @Test
    public void loginAndLogoutSetTheUser() throws Exception {
        assertEquals("1", Host.exec(settings, "login", "[\"kim\"]").getMessage());
        // The id passed to login is read back through MainActivity's static getter.
        assertEquals("kim", MainActivity.getLoginId());
        assertEquals("1", Host.exec(settings, "logout", "[]").getMessage());
        // Logout does not clear the id; it is expected to fall back to tempUser.
        assertEquals("tempUser", MainActivity.getLoginId());
    }

    @Test
    public void prevDistTimeAnswersOnlyWhenSet() throws Exception {
        Host.pagePref("fromTime", "0900");
        Host.pagePref("toTime", "1800");
        PluginResult unset = Host.exec(settings, "getPrevDistTime", "[]");
        // Both times are stored but prevDistYn is not, and the answer is ERROR, so the times are
        // only handed out once the flag is set.
        assertEquals(PluginResult.Status.ERROR.ordinal(), unset.getStatus());

        Host.pagePref("prevDistYn", "Y");
        PluginResult set = Host.exec(settings, "getPrevDistTime", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());
        assertEquals("{\"fromTime\":\"0900\",\"toTime\":\"1800\"}", set.getMessage());
    }

    @Test
    public void gwConnectAnswersTheServersReplyOrAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/alive", exchange -> {
            // The body has leading, inner and trailing spaces and a newline. The expected "okfine"
            // shows that gwConnect removes every whitespace character, not only the ends.
            byte[] body = "  ok \n fine ".getBytes("UTF-8");
            // Giving the exact length lets the client read the body to its end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/alive";
            assertEquals("{\"resultCode\":200,\"result\":\"okfine\"}",
                    Host.exec(settings, "gwConnect", "[\"" + url + "\"]").getMessage());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
        // Binding to port 0 and closing again yields a port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PluginResult failed = Host.exec(settings, "gwConnect", "[\"http://localhost:" + closed.getLocalPort() + "/alive\"]");
        // Only the ERROR status is checked; the message for a refused connection is not.
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
    }

    @Test
    public void lineworksCallOpensTheUrl() throws Exception {
        PluginResult sent = Host.exec(settings, "lineworksCall", "[\"LineWorks://call?id=Kim\",\"https://line.test/\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), sent.getStatus());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The scheme comes back lower-cased while the rest of the URL keeps its case. Only the
        // first argument is opened; the web URL given second is not.
        assertEquals("lineworks://call?id=Kim", opened.getDataString());
        // The flag is tested as a bit, since other flags may be set too.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
