/*
 * Covers the ways into and out of the app apart from the plug-ins: the scheme-link activity, the
 * service told about task removal, PermissionManager with its dialogs, and LogFileManager's log
 * files. Activities are built with Robolectric and inspected through shadows. Started intents are
 * pulled with getNextStartedActivity or Host.started, and both consume the queue, so a later check
 * sees only new starts. Log tests mark external storage as mounted and read the day's file named
 * by Host.todaysLog; network probe lines appear later, so those tests poll with Host.waitFor.
 */
package mirito.xclick.mobile3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The directory of the day's log, which also holds the device info file and older logs.
     */
    private static File logDir() {
        return Host.todaysLog().getParentFile();
    }

    @Test
    public void schemeLinkOpensMainActivityWhichLandsOnTheServer() {
        // etcParam is percent-encoded inside the query, so it arrives as the single value a=1&b=2.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("xclickmobile://open?pushtype=mail&etcParam=a%3D1%26b%3D2"));
        SchemeConnectActivity scheme = Robolectric.buildActivity(SchemeConnectActivity.class, view).setup().get();
        Intent next = shadowOf(scheme).getNextStartedActivity();
        // SchemeConnectActivity forwards to MainActivity and passes the query values in the bundle
        // extra schemeData.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Bundle data = next.getBundleExtra("schemeData");
        assertEquals("a=1&b=2", data.getString("etcParam"));

        Host.pagePref("SERVER_URL", "http://localhost:8080/xclick_mobile");
        Host.pagePref("uuid", "U1");
        Host.pagePref("gcmId", "G1");
        // Launching with the forwarded intent makes MainActivity build its landing URL from the
        // stored preferences and the link data.
        MainActivity activity = Host.launch(next);
        // The landing URL is the server's index.jsp with uuid and gcmId first, then pushtype, and
        // etcParam percent-encoded again.
        assertEquals("http://localhost:8080/xclick_mobile/index.jsp?uuid=U1&gcmId=G1&pushtype=mail&etcParam=a%3D1%26b%3D2",
                Host.loaded(activity));
        Intent bare = shadowOf(Robolectric.buildActivity(SchemeConnectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("xclickmobile://open?pushtype=mail"))).setup().get()).getNextStartedActivity();
        // A link without etcParam still yields the parameter, empty.
        assertEquals("http://localhost:8080/xclick_mobile/index.jsp?uuid=U1&gcmId=G1&pushtype=mail&etcParam=",
                Host.loaded(Host.launch(bare)));

        SchemeConnectActivity other = Robolectric.buildActivity(SchemeConnectActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // An intent that is not VIEW starts nothing.
        assertNull("only VIEW links are forwarded", shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void removingTheTaskDropsSessionCookiesOnly() {
        Host.launch();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://localhost:8080/", "JSESSIONID=abc");
        // One cookie has no expiry and so lasts only for the session; the other has an Expires
        // attribute and is persistent.
        cookies.setCookie("http://localhost:8080/", "keep=1; Expires=Wed, 09 Jun 2100 10:18:14 GMT");

        // onTaskRemoved is called directly on a created service; only the persistent cookie is
        // expected to survive.
        Robolectric.buildService(MobileCloseService.class).create().get().onTaskRemoved(new Intent());
        assertEquals("keep=1", cookies.getCookie("http://localhost:8080/"));
    }

    @Test
    public void permissionDialogRequestsThePermissionsAndOpensBothSettingsScreens() {
        MainActivity activity = Host.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        ShadowActivity shadow = shadowOf(activity);
        // Four permissions are requested together in one request.
        assertEquals(4, shadow.getLastRequestedPermission().requestedPermissions.length);
        List<String> started = Host.started(activity);
        // Overlay settings open with the app's package URI, and battery optimisation settings open
        // without data, which Host.started prints as "null".
        assertTrue(started.toString(), started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:mirito.xclick.mobile3"));
        assertTrue(started.toString(), started.contains(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS + " null"));
    }

    @Test
    public void permissionChecksFollowGrantRationaleAndSettings() {
        MainActivity activity = Host.launch();
        ShadowActivity shadow = shadowOf(activity);
        PermissionManager manager = new PermissionManager(activity, activity);

        // Not granted and no rationale wanted: the check returns false and requests the camera
        // permission on its own.
        assertFalse(manager.isCheckPermission(Manifest.permission.CAMERA));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // Empties the queue of started activities so that the get(0) below sees only the settings
        // screen opened later.
        Host.started(activity);

        // Once the system asks for a rationale, the check shows an explaining dialog with the
        // camera text instead of requesting directly.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(manager.isCheckPermission(Manifest.permission.CAMERA));
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_content_camera), shadowOf(why).getMessage());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opens the app details settings screen for the package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:mirito.xclick.mobile3", Host.started(activity).get(0));
        why.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button only shows a toast.
        assertEquals(app.getString(R.string.permission_toast), ShadowToast.getTextOfLatestToast());

        manager.allCheckPermission();
        // allCheckPermission requests the same four permissions again.
        assertEquals(4, shadow.getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(manager.isCheckPermission(Manifest.permission.CAMERA));
        // FOREGROUND_SERVICE is also expected to pass, although this test does not grant it.
        assertTrue(manager.isCheckPermission(Manifest.permission.FOREGROUND_SERVICE));
        // Clears the dialogs recorded so far, so only a dialog from the new launch would be seen.
        ShadowDialog.reset();
        Host.launch();
        assertNull("nothing missing, no dialog", ShadowDialog.getLatestDialog());
    }

    @Test
    public void logAppendsTimedLinesWritesDeviceInfoOnceAndDropsOldFiles() throws Exception {
        // Without mounted storage the log manager writes nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logDir().mkdirs();
        File old = new File(logDir(), "xClickGwLog_2000.01.01.log");
        Files.write(old.toPath(), new byte[] {1});
        // The old file is dated nine days back and is expected to be deleted by the next log
        // write.
        old.setLastModified(System.currentTimeMillis() - 9L * 24 * 60 * 60 * 1000);

        LogFileManager.getLogFile("first", app);
        File device = new File(logDir(), "xClickDeviceInfoLog.log");
        // Overwriting the device info file and checking it after the second write proves that it
        // is written only when absent.
        Files.write(device.toPath(), "kept".getBytes());
        LogFileManager.getLogFile("second", app);

        String text = new String(Files.readAllBytes(Host.todaysLog().toPath()), "UTF-8");
        // Each entry is a newline, a bracketed timestamp and the text, so the file begins with a
        // newline and has none at the end.
        assertTrue(text, text.matches("\n\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] first\n\\[[^]]+\\] second"));
        assertEquals("kept", new String(Files.readAllBytes(device.toPath())));
        assertFalse(old.exists());
    }

    @Test
    public void probeLogsSuccessForAnOpenPortAndFailureForAClosedOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An unaccepted ServerSocket still completes connections through its backlog, so the probe
        // succeeds.
        try (ServerSocket open = new ServerSocket(0)) {
            LogFileManager.getNetworkLogFile("open", "localhost", String.valueOf(open.getLocalPort()), app);
            String text = Host.waitFor(Host.todaysLog(), "connection is");
            assertTrue(text, text.contains("] open") && text.contains("groupware connection is success!!"));
        }
        // Deleting the log keeps the second probe's lines apart from the first.
        Host.todaysLog().delete();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        LogFileManager.getNetworkLogFile("closed", "localhost", String.valueOf(closed.getLocalPort()), app);
        // waitFor polls for up to five seconds and returns what it found, so a timeout shows up in
        // the assertion message.
        String text = Host.waitFor(Host.todaysLog(), "connection is");
        assertTrue(text, text.contains("] closed") && text.contains("groupware connection is Failed..."));
    }
}
