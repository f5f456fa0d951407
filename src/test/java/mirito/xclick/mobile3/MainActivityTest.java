/*
 * Drives MainActivity itself: startup side effects, how its web view client routes URLs, handler
 * commands, the toolbar, push landings, the exit dialog and clearing of data. Each test launches
 * with Robolectric, reaches the Cordova web view through Host.page, and reads the page's last URL
 * with Host.loaded, which drains the main looper first. Commands reach the activity as Messages
 * whose data bundle carries an ACTION string and are posted to the handler from getXclickHandler.
 * Preferences the page would write are set with Host.pagePref before launch, because the expected
 * URLs depend on them.
 */
package mirito.xclick.mobile3;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.gae.scaffolder.plugin.FCMPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stored as SERVER_URL by several tests, and the expected URLs are built from it.
     */
    private static final String SERVER = "http://localhost:8080/xclick_mobile";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every command carries a badgeCount of 7, though only the badge test reads it; the looper is
     * drained so the command's effect is visible on return.
     */
    private static void command(MainActivity activity, String action) {
        Bundle arg = new Bundle();
        arg.putString("ACTION", action);
        arg.putInt("badgeCount", 7);
        Message msg = Message.obtain();
        msg.setData(arg);
        activity.getXclickHandler().sendMessage(msg);
        Host.idle();
    }

    /**
     * The title is part of the payload but never shows up in the landing URL that the push test
     * expects.
     */
    private static Bundle push() {
        Bundle push = new Bundle();
        push.putString("pushtype", "mail");
        push.putString("refid", "42");
        push.putString("title", "New mail");
        push.putString("etcParam", "box=1");
        return push;
    }

    @Test
    public void launchLoadsThePageStoresItsNameAndAsksForPermissions() throws Exception {
        MainActivity activity = Host.launch();

        // With no server URL stored, the bundled start page is loaded.
        assertEquals("file:///android_asset/www/index.html", Host.loaded(activity));
        // The activity records its package and class names in the MyPrefs file.
        assertEquals("mirito.xclick.mobile3", activity.getSharedPreferences("MyPrefs", 0).getString("PackageName", ""));
        assertEquals(MainActivity.class.getName(), activity.getSharedPreferences("MyPrefs", 0).getString("ClassName", ""));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two broadcasts go out on first launch, the first being the launcher shortcut install.
        assertEquals(2, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("xClick Mobile", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Launch also starts MobileCloseService, which reacts to task removal.
        assertEquals(MobileCloseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The view with id 1 is the toolbar; it starts hidden, with five cells in its first row.
        TableLayout toolbar = activity.findViewById(1);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(5, ((TableRow) toolbar.getChildAt(0)).getChildCount());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The permission prompt is shown straight away with the title Permissions.
        assertEquals("Permissions", shadowOf(dialog).getTitle());

        shadowOf(app).clearBroadcastIntents();
        Host.launch();
        // A second launch sends no broadcasts, so the shortcut is not installed again.
        assertTrue("shortcuts are sent once per version", shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void linksAreRoutedByKind() throws Exception {
        Host.pagePref("SERVER_URL", SERVER);
        Host.pagePref("CONNECT_INFO", "a^b^c^/xclick_mobile");
        Host.pagePref("uuid", "U1");
        Host.pagePref("gcmId", "G1");
        MainActivity activity = Host.launch();
        WebView page = Host.page(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // A true return means the client handled the URL itself; tel and sms links become dial and
        // send intents.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:0101234"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:kim@mail.test"));
        // mailto links are handed to the page's own JavaScript with the bare address.
        assertEquals("javascript:moveEmailWrite(\"kim@mail.test\")", Host.loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://news.test/a"));
        // A web page outside the server is passed to the page's browserOpen function instead of
        // loading in the web view.
        assertTrue(Host.loaded(activity).startsWith("javascript:browserOpen(\"http:"));
        assertTrue(client.shouldOverrideUrlLoading(page, SERVER + "/mlogin.jsp"));
        // The server's login page is reloaded with "1", uuid and gcmId appended to its query.
        assertEquals(SERVER + "/mlogin.jsp?1&uuid=U1&gcmId=G1", Host.loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(page, SERVER + "/DownController.do?id=7"));
        // The server's download URL is handed to the page's largeFileDownload function.
        assertTrue(Host.loaded(activity).startsWith("javascript:largeFileDownload(\"http:"));
        assertTrue(client.shouldOverrideUrlLoading(page, "intent://open#Intent;scheme=other;package=com.other.app;end"));
        // An intent link whose package is not installed falls back to the store page for that
        // package.
        assertEquals("market://details?id=com.other.app", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.other.app"));
        assertEquals("market://details?id=com.other.app", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "cdvfile://localhost/assets/www/img/a.png"));
        // cdvfile asset URLs are rewritten to the matching android_asset path.
        assertEquals("file:///android_asset/www/img/a.png", Host.loaded(activity));
        // Persistent cdvfile URLs are also taken over; what happens to them is not checked.
        assertTrue(client.shouldOverrideUrlLoading(page, "cdvfile://localhost/persistent/a.png"));
        // Other server pages return false so the web view loads them itself.
        assertFalse("a page of the server is left to the web view", client.shouldOverrideUrlLoading(page, SERVER + "/mhome.jsp"));
        // Null means the web view fetches the resource normally.
        assertNull(client.shouldInterceptRequest(page, SERVER + "/js/common.js"));
        // Server pages may use the Cordova bridge.
        assertTrue(((SystemWebView) page).getCordovaWebView().getPluginManager().shouldAllowBridgeAccess(SERVER + "/mhome.jsp"));
    }

    @Test
    public void routingOpensAnInstalledAppAndKeepsTheLoginQuery() throws Exception {
        Host.pagePref("uuid", "U1");
        MainActivity activity = Host.launch();
        WebView page = Host.page(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The app's own package is installed, so the intent link opens its scheme URL directly,
        // without the intent part.
        assertTrue(client.shouldOverrideUrlLoading(page, "intent://open#Intent;scheme=xclickmobile;package=mirito.xclick.mobile3;end"));
        assertEquals("xclickmobile://open", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "file:///android_asset/www/mlogin.jsp?uuid=U0"));
        // A local login page keeps its own uuid rather than the stored one, and gcmId is appended
        // empty because none is stored.
        assertEquals("file:///android_asset/www/mlogin.jsp?uuid=U0&gcmId=", Host.loaded(activity));
        assertFalse(MainActivity.getLoginPagePushYn());
    }

    @Test
    public void historyCommandsMoveThePageAndBadgeCountReachesTheLauncher() throws Exception {
        Host.pagePref("SERVER_URL", SERVER);
        Host.pagePref("pushEngine", "FCM");
        MainActivity activity = Host.launch();
        WebView page = Host.page(activity);
        // Two history entries give goBack and goForward somewhere to go.
        shadowOf(page).pushEntryToHistory(SERVER + "/mboard.jsp");
        shadowOf(page).pushEntryToHistory(SERVER + "/mview.jsp");

        command(activity, "historyBack");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        command(activity, "historyForward");
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        // With the login handler as the current entry, back loads the server's mhome.jsp instead
        // of going back.
        shadowOf(page).pushEntryToHistory(SERVER + "/XClickMobileLoginHandler");
        command(activity, "historyBack");
        assertEquals(SERVER + "/mhome.jsp", Host.loaded(activity));

        // A launcher receiver is registered for the badge action so the activity finds a target to
        // broadcast to.
        ComponentName launcher = new ComponentName("com.launcher.test", "com.launcher.test.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        command(activity, "badgeCount");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The count is the 7 put into every command bundle.
        assertEquals(7, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void exitDialogFromTheLoginPageExitsOrStays() throws Exception {
        MainActivity activity = Host.launch();
        WebView page = Host.page(activity);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://localhost:8080/", "JSESSIONID=abc");
        // Back on the local login page asks whether to leave rather than moving through history.
        page.loadUrl("file:///android_asset/www/mlogin.jsp");

        command(activity, "historyBack");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button keeps the activity.
        assertFalse(activity.isFinishing());

        command(activity, "historyBack");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
        // Leaving also removes cookies, including the session cookie set above.
        assertNull(cookies.getCookie("http://localhost:8080/"));
    }

    @Test
    public void toolbarShowsSwapsArtCallsThePageAndHides() throws Exception {
        // The controller is kept so the test can drive configuration changes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CordovaPlugin settings = Host.plugin(activity, "AppSettings");
        View toolbar = activity.findViewById(1);

        // The language argument picks the toolbar images, here the ko set.
        Host.exec(settings, "showToolBar", "[\"ko\"]");
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        ImageView third = activity.findViewById(4003);
        third.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Touch down swaps in the pressed image, and touch up restores it and tells the page which
        // button was pressed.
        assertEquals(R.drawable.menu_ko_on_03, shadowOf(third.getDrawable()).getCreatedFromResId());
        third.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(R.drawable.menu_ko_off_03, shadowOf(third.getDrawable()).getCreatedFromResId());
        assertEquals("javascript:native_toolbarClicked(\"3\")", Host.loaded(activity));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Landscape hides a shown toolbar and portrait brings it back.
        assertEquals(View.GONE, toolbar.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        Host.exec(settings, "hideToolBar", "[]");
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void pushLandingLoadsTheServerIndexWithThePayload() throws Exception {
        Host.pagePref("SERVER_URL", SERVER);
        Host.pagePref("uuid", "U1");
        Host.pagePref("gcmId", "G1");
        MainActivity activity = Host.launch(new Intent(app, MainActivity.class).putExtra("pushData", push()));

        // The payload travels in the query after uuid and gcmId; the title is left out and
        // etcParam is percent-encoded.
        assertEquals(SERVER + "/index.jsp?uuid=U1&gcmId=G1&pushtype=mail&refid=42&etcParam=box%3D1", Host.loaded(activity));
        // The pushData extra is removed from the intent once it has been used.
        assertNull(activity.getIntent().getBundleExtra("pushData"));
    }

    @Test
    public void backgroundPushAsksThenHandsThePayloadToThePage() throws Exception {
        // The prompt for a push arriving while the app runs needs both this setting and a
        // logged-in user, as the next test shows.
        Host.pagePref("backgroundPushMoveYn", "Y");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.exec(Host.plugin(controller.get(), "AppSettings"), "login", "[\"kim\"]");
        // Kept so the push prompt can be told apart from the permission prompt.
        Dialog permissions = ShadowDialog.getLatestDialog();

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("pushData", push()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(permissions, dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Accepting the prompt evaluates JavaScript carrying the payload as JSON.
        String js = shadowOf(Host.page(controller.get())).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"refid\":\"42\"") && js.contains("\"pushtype\":\"mail\""));
        // The payload is not left behind in the FCM plug-in for later pickup.
        assertNull(FCMPlugin.lastPush);
    }

    @Test
    public void pushPromptNeedsALoggedInUserAndTheSetting() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog permissions = ShadowDialog.getLatestDialog();
        Host.exec(Host.plugin(controller.get(), "AppSettings"), "login", "[\"kim\"]");
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("pushData", push()));
        // Without the setting no new dialog appears, so the latest is still the permission prompt.
        assertTrue("setting off", ShadowDialog.getLatestDialog() == permissions);

        Host.pagePref("backgroundPushMoveYn", "Y");
        Host.exec(Host.plugin(controller.get(), "AppSettings"), "logout", "[]");
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("pushData", push()));
        // With the setting on but nobody logged in, there is still no prompt.
        assertTrue("logged out", ShadowDialog.getLatestDialog() == permissions);
    }

    @Test
    public void leavingClearsCachesForATemporaryLoginAndDataOnANewVersion() throws Exception {
        // A temporary login id makes destroying the activity clear its cache.
        MainActivity.setLoginId("temp");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        File cached = new File(activity.getCacheDir(), "page.tmp");
        File data = new File(activity.getFilesDir(), "data.txt");
        Files.write(cached.toPath(), new byte[] {1});
        Files.write(data.toPath(), new byte[] {1});

        // The stored version matches the app's, so the files survive.
        activity.clearApplicationData(activity);
        assertTrue("same version keeps data", data.exists());
        activity.getSharedPreferences("MyPrefs", 0).edit().putString("check", "0.9").commit();
        // After an older version string is stored, clearing removes the app's files and stores the
        // current version.
        activity.clearApplicationData(activity);
        assertFalse(data.exists());
        assertEquals("1.0.0", activity.getSharedPreferences("MyPrefs", 0).getString("check", ""));

        // mkdirs covers the case where the earlier clearing removed the cache directory.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});
        controller.pause().stop().destroy();
        // Destroying with the temporary login deletes the cached file.
        assertFalse(cached.exists());
    }

    @Test
    public void resumeLogsTheConnectionAndTheServerProbe() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.todaysLog().delete();
        Host.launch();

        // Resuming writes the connection type and then the server probe result, which appears
        // later, hence the wait.
        String text = Host.waitFor(Host.todaysLog(), "groupware connection is");
        assertTrue(text, text.contains("] network connection type : "));
    }
}
