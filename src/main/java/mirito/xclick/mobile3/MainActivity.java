/*
 * Hosts a Cordova web app in the activity's WebView and wraps it in a RelativeLayout with a
 * five-button native toolbar pinned to the bottom. onCreate loads the launch page, replaces the
 * WebView client with MyResourceClient so navigations can be routed to dialer, SMS, JavaScript
 * hooks or other apps, and builds two Handlers that other components use to drive history, badges
 * and toolbar visibility. The lifecycle methods keep static foreground, background and active
 * flags and turn push or scheme data from the launching Intent into a load of the server's
 * index.jsp or into a confirmation dialog. Static login id, push flag and CookieManager are shared
 * through static accessors, and onCreate must look up the engine's WebView before createToolbar
 * reparents it.
 */
package mirito.xclick.mobile3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.gae.scaffolder.plugin.FCMPlugin;
import com.gae.scaffolder.plugin.MyFirebaseMessagingService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.networkinformation.NetworkManager;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity implements View.OnTouchListener {
    
    /**
     * Dialog id for the exit confirmation; the historyBack action passes it to showDialog and
     * onCreateDialog builds the matching AlertDialog.
     */
    private final static int DIALOG_ID_HISTORYBACK = 1;
    
    /**
     * Dialog id for the "move to pushed page" prompt; onNewIntent shows it with a JSON message
     * bundle that onCreateDialog and onPrepareDialog both parse.
     */
    public final static int DIALOG_ID_PUSH = 2;
    public final static int DIALOG_ID_PUSHBACK = 3;
    
    /**
     * Any value of zero or less means the WebView height has not been recorded; the toolbar
     * handler stores the measured height on the first message it gets while this holds.
     */
    private int mWebViewHeight = -2;
    /**
     * Null until onCreate builds the handler, so callers of the getter before then get null.
     */
    private Handler xclickHandler = null;
    public Handler getXclickHandler() {
        return xclickHandler;
    }
    
    /**
     * Receives what 0 to hide the toolbar and what 1 to show it; null before onCreate.
     */
    private Handler toolbarHandler = null;
    public Handler getToolbarHandler() {
        return toolbarHandler;
    }
    
    /**
     * Name of the private preferences file holding "PackageName", "ClassName" and the "check"
     * version string.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    
    private SystemWebViewEngine webViewEngine;
    
    private SystemWebView mWebView;
    
    /**
     * Static so getCookieManager works without an instance; set in onCreate and fetched again
     * lazily in clearApplicationCache and onPause when still null.
     */
    private static CookieManager mCookieManager;
    
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused.
     */
    private static boolean isActive = false;
    /**
     * gForeground and gBackground are flipped together: onResume sets foreground, onPause sets
     * background, onDestroy clears both.
     */
    private static boolean gForeground = false;
    private static boolean gBackground = false;
    
    /**
     * Static reference to the live activity, assigned in onCreate and cleared in onDestroy; the
     * badgeCount branch reads default preferences through it.
     */
    public static Context mContext;
    /**
     * Key under which the server base URL is stored in the default SharedPreferences, used for
     * home, index.jsp and download URLs.
     */
    public static String SERVER_URL = "SERVER_URL";
    
    /**
     * Row that holds the five toolbar ImageViews; chgToolbar does nothing while it is null.
     */
    private TableRow toolbarRow = null; // Table Row
    
    /**
     * View ids given to the toolbar buttons in createToolbar and matched in onTouch to pick the
     * button number and images.
     */
    private final int BTN_01 = 4001, BTN_02 = 4002, BTN_03 = 4003, BTN_04 = 4004, BTN_05 = 4005;
    /**
     * Middle part of drawable names: with "ko" the first button's images are menu_ko_off_01 and
     * menu_ko_on_01.
     */
    private String scriptLocale = "ko";
    
    /**
     * True only while the toolbar has been shown through the toolbar handler; the keyboard
     * listener and onConfigurationChanged change visibility only when it is set.
     */
    boolean guessLogin = false;
    
    /**
     * Defaults to "temp"; onDestroy clears the cache for "temp" or "tempUser", and onNewIntent
     * shows no push dialog for "tempUser".
     */
    private static String loginId = "temp";
    /**
     * Reset to true on every intercepted navigation and set false when the URL contains
     * mlogin.jsp; onDestroy restores true.
     */
    private static boolean pushYn = true;
    /**
     * onConfigurationChanged stores the old value in isPrevPortrait; the layout listener sees them
     * differ once after a rotation and resets its baseline height.
     */
    boolean isPortrait = true;
    boolean isPrevPortrait = true;
    
    /**
     * Minimum drop or rise, in pixels of visible window height, that counts as the soft keyboard
     * opening or closing.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 150;
    private int toolbarHeight;
    private TableLayout toolbar;
    /**
     * Built at field initialisation with this activity as both arguments; onCreate runs its
     * permission check as the last step.
     */
    private PermissionManager permissionManager = new PermissionManager(this, this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installs a 10 MiB (10 * 1024 * 1024 = 10485760 bytes) response cache under cache/http;
        // failure is only logged and the app runs without it.
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
        } catch (IOException e) {
            Log.i(TAG, "HTTP response cache installation failed:" + e);
        }
        
        // Created without a Looper argument, so messages run on the thread that ran onCreate; the
        // action is read from the "ACTION" string of the message data and unknown actions are
        // ignored.
        xclickHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                Bundle arg = msg.getData();
                String action = arg.getString("ACTION");
                
                //historyBack event
                if ("historyBack".equals(action)) {
                    // A true "isPortal" flag forces the exit dialog even when the WebView could go
                    // back.
                    boolean isPortal = arg.getBoolean("isPortal");
                    
                    //현재 로그인 이면서 portal에서 온 경우 어플 종료
                    if (mWebView.getUrl().indexOf("mlogin.jsp") > -1 || isPortal) {
                        showDialog(DIALOG_ID_HISTORYBACK);
                    }
                    else {
                        if (mWebView.canGoBack()) {
                            // If the page was reached through XClickMobileLoginHandler, going back
                            // would land on the login hand-off, so the server home page is loaded
                            // instead; the server URL defaults to an empty string.
                            if (mWebView.getOriginalUrl().indexOf("XClickMobileLoginHandler") > -1) {
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                String server_url = pref.getString(SERVER_URL, "");
                                
                                mWebView.loadUrl(server_url + "/mhome.jsp", null);
                            } else {
                                mWebView.goBack();
                            }
                        } else if (!mWebView.canGoBack() && mWebView.getUrl().indexOf("mmailRcvMain.jsp") > -1) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String server_url = pref.getString(SERVER_URL, "");
                            
                            mWebView.loadUrl(server_url + "/mhome.jsp", null);
                        }
                    }
                }
                //historyForward
                else if ("historyForward".equals(action)) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                }
                //badgeCount
                else if ("badgeCount".equals(action)) {
                    // The "pushEngine" preference decides badge handling: "FCM" updates the
                    // launcher badge with "badgeCount", and every other value leaves it unchanged.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String pushEngine = sharedPref.getString("pushEngine", "");
                    
                    if (pushEngine.equals("FCM")) {
                        MyFirebaseMessagingService messagingService = new MyFirebaseMessagingService();
                        messagingService.displayBadgeCount(getApplication(), arg.getInt("badgeCount"));
                    } else if (pushEngine.equals("BAIDU")) {
                        // BAIDU 는 배지 처리 없음
                    }
                }
            }
        };
        
        /**
         *  바탕화면에 Shortcut 아이콘 생성
         */
        createDesktopIcon();
        
        // CordovaActivity.loadUrl creates appView through init when it does not exist yet, so the
        // engine and view lookups below must come after this call.
        super.loadUrl(launchUrl);
        
        webViewEngine = (SystemWebViewEngine) appView.getEngine();
        mWebView = (SystemWebView) webViewEngine.getView();
        // Replacing Cordova's client routes every page navigation through
        // MyResourceClient.shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new MyResourceClient(webViewEngine));
        
        mCookieManager = CookieManager.getInstance();
        
        //서버 주소 정상적으로 받아왔는지 체크
        String urlBase = "";
        String protocol = appView.getPreferences().getString("protocol", "http");
        String domain = appView.getPreferences().getString("domain", "userDomain");
        String serverPort = appView.getPreferences().getString("port", "80");
        String contextPath = appView.getPreferences().getString("contextpath", "/xclick_mobile");
        urlBase = protocol + "://" + domain + ":" + serverPort + contextPath;
        // The concatenation always contains "://", so urlBase is never empty at this point and the
        // check task always starts.
        if (!TextUtils.isEmpty(urlBase)) {
            // Runs CheckURLHeader on an AsyncTask worker thread; the returned string is not used.
            new CheckURLHeader().execute(urlBase);
        }
        
        // Records this activity's package and class in MyPrefs the first time, and rewrites them
        // when the package has changed but the class name is the same; if both differ nothing is
        // written.
        String packageName = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getString("PackageName", "");
        String className = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getString("ClassName", "");
        
        if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(className)) {
            getSharedPreferences(MyPREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString("PackageName", getComponentName().getPackageName())
                    .putString("ClassName", getComponentName().getClassName())
                    .commit();
        } else if (!packageName.equals(getComponentName().getPackageName()) && className.equals(getComponentName().getClassName())) {
            getSharedPreferences(MyPREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString("PackageName", getComponentName().getPackageName())
                    .putString("ClassName", getComponentName().getClassName())
                    .commit();
        }
        
        // Assigned after the WebView setup, so code reading mContext sees null until this point in
        // onCreate.
        mContext = this;
        
        //닫기 관련 서비스 시작
        startService(new Intent(this, MobileCloseService.class));
        
        // Must run after mWebView is assigned, because it moves that view into a new
        // RelativeLayout and sets the content view.
        createToolbar();
        
        toolbarHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {

                // getMeasuredHeight is zero before layout, in which case the next message tries
                // again.
                if (mWebViewHeight <= 0) {
                    mWebViewHeight = mWebView.getMeasuredHeight();
                }
                switch (msg.what) {
                    case 0:// hide
                        // Clearing guessLogin stops the keyboard and rotation listeners from
                        // showing the toolbar again.
                        toolbar.setVisibility(View.GONE);
                        guessLogin = false;
                        break;
                    case 1:// show
                        toolbar.setVisibility(View.VISIBLE);
                        guessLogin = true;
                        // Showing the toolbar also resets every button to its "off" image for the
                        // current locale.
                        chgToolbar();
                        break;
                }
            }
        };
        
        // Detects the soft keyboard from changes in the visible window height: a drop of more than
        // 150 px, such as 1800 to 1100, hides the toolbar, and a rise of more than 150 px, such as
        // 1100 to 1800, shows it again; smaller changes are ignored.
        ViewTreeObserver observer = mWebView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;
            
            @Override
            public void onGlobalLayout() {
                mWebView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                
                // After a rotation the new height becomes the baseline, so the size change caused
                // by the rotation itself is not taken for a keyboard.
                if (isPortrait != isPrevPortrait) {
                    lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    isPrevPortrait = isPortrait;
                }
                
                // Zero means no previous height has been saved yet, as on the first layout pass,
                // so nothing is compared.
                if (lastVisibleDecorViewHeight != 0) {
                    /**
                     * 1. keypad on 2. default screen size
                     * 
                     */
                    if (lastVisibleDecorViewHeight > (visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT)) { // keypad on 하단 버튼을 숨김.
                        // Toolbar visibility is changed only in toolbar mode and portrait; in
                        // landscape onConfigurationChanged keeps it hidden.
                        if (guessLogin == true && isPortrait == true) {
                            toolbar.setVisibility(View.GONE);
                        }
                    } else if ((lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT) < visibleDecorViewHeight) { // keypad off 하단 버튼을
                        // 노출함.
                        if (guessLogin == true && isPortrait == true) {
                            toolbar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                // Save the current root frame's height for
                // subsequent
                // calls.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
        
        // Runs after the views and listeners are in place, as the last step of onCreate.
        permissionManager.checkPermissionConfirm();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // "backgroundPushMoveYn" set to "Y" means a push delivered while in the background is
        // confirmed through a dialog before moving to the page.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String backgroundPushMoveYn = sharedPref.getString("backgroundPushMoveYn", "N");
        Bundle pushData = intent.getBundleExtra("pushData");
        //백그라운드 일때 푸쉬 보였었다면 dialog로 해당페이지로 이동하겠냐 물어보는 팝업 보여주도록 처리
        if ("Y".equals(backgroundPushMoveYn) && !"tempUser".equals(loginId) && pushData != null) {
            // Builds a JSON object with each push field escaped by JSONObject.quote, "confirm"
            // true and an empty "badgeCnt"; the result looks like { "refid" : "7" , "pushtype" :
            // "mail" , ... } and is what onCreateDialog and onPrepareDialog parse.
            Bundle message = new Bundle();
            StringBuffer msgSb = new StringBuffer();
            msgSb.append("{ ");
            msgSb.append("\"refid\" : " + JSONObject.quote(pushData.getString("refid")) + " , ");
            msgSb.append("\"pushtype\" : " + JSONObject.quote(pushData.getString("pushtype")) + " , ");
            msgSb.append("\"title\" : " + JSONObject.quote(pushData.getString("title")) + " , ");
            msgSb.append("\"etcParam\" : " + JSONObject.quote(pushData.getString("etcParam")) + " , ");
            msgSb.append("\"confirm\" : true , ");
            msgSb.append("\"badgeCnt\" : \"\" ");
            msgSb.append("}");
            message.putString("message", msgSb.toString());
            showDialog(DIALOG_ID_PUSH, message);
        }
        // Both checks are needed because NetworkManager.instance is a static that is null until
        // that plugin exists; the call refreshes server connection info on each new Intent.
        if (webViewEngine != null && NetworkManager.instance != null) {
            NetworkManager.instance.getSeverConnectionInfo();
        }
    }
    
    @Override
    protected void onResume() {
        // Flags are set before super.onResume so code running during resume already sees the
        // activity as foreground.
        isActive = true;
        gForeground = true;
        gBackground = false;
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Bundle pushData = this.getIntent().getBundleExtra("pushData");
        Bundle schemeData = this.getIntent().getBundleExtra("schemeData");
        
        String pushEngine = sharedPref.getString("pushEngine", "");
        String backgroundPushMoveYn = sharedPref.getString("backgroundPushMoveYn", "N");
        
        // With "N", push or scheme data stored on the launching Intent is turned straight into a
        // page load; push data is checked first and scheme data only when there is none.
        if ("N".equals(backgroundPushMoveYn)) {
            if (pushData != null) {
                String pushtype = pushData.getString("pushtype");
                String uuid = "";
                String gcmId = "";
                String refId = "";
                String etcParam = "";
                // A null or empty pushtype loads nothing, but the extras are still removed below.
                if (pushtype == null || "".equals(pushtype)) {
                    //pushtype이 null 인경우 그냥 패스
                } else {
                    uuid = sharedPref.getString("uuid", "");
                    gcmId = sharedPref.getString("gcmId", "");
                    refId = pushData.getString("refid");
                    try {
                        // Only etcParam is URL-encoded; with uuid u1, gcmId g1, pushtype mail,
                        // refid 7 and etcParam "a b" the load is SERVER_URL +
                        // "/index.jsp?uuid=u1&gcmId=g1&pushtype=mail&refid=7&etcParam=a+b".
                        etcParam = URLEncoder.encode(pushData.getString("etcParam", ""), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String server_url = sharedPref.getString(SERVER_URL, "");
                    // Nothing is loaded while no server URL has been stored.
                    if (!TextUtils.isEmpty(server_url)) {
                        loadUrl(server_url + "/index.jsp?uuid=" + uuid + "&gcmId=" + gcmId + "&pushtype=" + pushtype + "&refid=" + refId + "&etcParam=" + etcParam);
                    }
                }
            } else if (schemeData != null) {
                // Scheme data produces the same index.jsp request without a refid parameter.
                String uuid = sharedPref.getString("uuid", "");
                String gcmId = sharedPref.getString("gcmId", "");
                String pushtype = schemeData.getString("pushtype");
                String etcParam = "";
                try {
                    etcParam = URLEncoder.encode(schemeData.getString("etcParam", ""), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String server_url = sharedPref.getString(SERVER_URL, "");
                if (!TextUtils.isEmpty(server_url)) {
                    loadUrl(server_url + "/index.jsp?uuid=" + uuid + "&gcmId=" + gcmId + "&pushtype=" + pushtype + "&etcParam=" + etcParam);
                }
            }
            
            //Intent에 저장되어 있는 pushData와 schemeData값을 삭제한다.
            this.getIntent().removeExtra("pushData");
            // Removing the extras keeps a later onResume of the same Intent from loading the page
            // again.
            this.getIntent().removeExtra("schemeData");
            // result값을 데이터를 삭제한 intent로 설정한다.
            this.setResult(RESULT_OK, this.getIntent());
        }
        
        // Same refresh as in onNewIntent, guarded for the same reason.
        if (webViewEngine != null && NetworkManager.instance != null) {
            NetworkManager.instance.getSeverConnectionInfo();
        }
        
        super.onResume();
    }
    
    /*
     * 웹뷰 캐쉬 및 로컬 캐쉬 삭제
     */
    public void clearApplicationCache(java.io.File dir) {
        // A null argument starts at the app cache directory; recursive calls pass each
        // subdirectory.
        if (dir == null) {
            dir = getCacheDir();
        }
        if (dir == null) {
            return;
        }
        
        // listFiles returns null when dir is not a readable directory; the resulting exception in
        // the loop is caught by the empty catch and the method returns.
        java.io.File[] children = dir.listFiles();
        try {
            if (mCookieManager == null) {
                mCookieManager = CookieManager.getInstance();
            }
            // Session cookies are removed, and flushed to storage on Lollipop and later, on every
            // call, including each recursive one.
            mCookieManager.removeSessionCookie();
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCookieManager.flush();
            }
            
            // Files are deleted but subdirectories are only emptied, so the directory tree itself
            // stays in place.
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    android.util.Log.d("cache dir : ", children[i].getAbsolutePath());
                    clearApplicationCache(children[i]);
                } else {
                    android.util.Log.d("cache file : ", children[i].getAbsolutePath());
                    children[i].delete();
                }
            }
        } catch (Exception exception) {
        }
    }
    
    @Override
    public void onDestroy() {
        
        // Reset the static state that outlives this instance: flags, the context reference and the
        // login push flag.
        isActive = false;
        gForeground = false;
        gBackground = false;
        
        mContext = null;
        pushYn = true;
        
        //스키마 데이타 없고 임시 로그인인 경우 웹뷰 Cache 삭제
        if (this.getIntent().getBundleExtra("schemeData") == null && (getLoginId().equals("temp") || getLoginId().equals("tempUser"))) {
            clearApplicationCache(null);
        }
        
        super.onDestroy();
        
    }
    
    /**
     * Created Desktop Icon
     */
    public void createDesktopIcon() {
        
        // Shares the "check" key with clearApplicationData, so whichever runs first for a new
        // version records it and the other then sees no change.
        SharedPreferences shared = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String versionName = "";
        
        // If the package lookup fails, versionName stays empty, which the check below treats as a
        // first run each time.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        
        // Runs on the first launch and whenever the stored version differs from the installed
        // version name.
        if (shared.getString("check", "").isEmpty() || !versionName.equals(shared.getString("check", ""))) {
            // The shortcut target is a launcher MAIN intent for this activity class, started in a
            // new task.
            Intent i = new Intent(Intent.ACTION_MAIN);
            
            // 런쳐의 액티비티 지정하여 새로운 아이콘을 생성
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setClassName(this, this.getClass().getName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            // 런처에 단축아이콘을 추가
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.app_name));
            intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            this.sendBroadcast(intent);
            
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            this.sendBroadcast(intent);
        }
        
        // The current version is written on every call, so the shortcut is recreated only once per
        // version.
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("check", versionName);
        editor.commit(); // 변경된 preference 저장
        
    }
    
    // When application pause
    @Override
    protected void onPause() {
        // Pending cookies are flushed before the activity leaves the foreground; flush exists only
        // on Lollipop and later.
        if (webViewEngine != null) {
            if (mCookieManager == null) {
                mCookieManager = CookieManager.getInstance();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCookieManager.flush();
            }
        }
        
        super.onPause();
        // The flags change only after super.onPause has returned.
        gForeground = false;
        gBackground = true;
    }
    
    /**
     * Static read of the foreground flag set in onResume and cleared in onPause and onDestroy.
     */
    public static boolean isInForeground() {
        return (gForeground);
    }
    
    public static boolean isInBackground() {
        return (gBackground);
    }
    
    /**
     * True from the first onResume until onDestroy, regardless of pause.
     */
    public static boolean isActiveCheck() {
        return (isActive);
    }
    
    /*
     * 종료 확인 및 푸쉬 이동 확인 dialog 생성
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Managed dialogs are created once per id and reused, so any data that changes per call is
        // applied again in onPrepareDialog; null is returned when no dialog can be built.
        AlertDialog dialog = null;
        
        switch (id) {
            case DIALOG_ID_HISTORYBACK:
                // Quit moves the task to the back, clears the cache and session cookies, then
                // finishes; Cancel only dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.notify_title).setMessage(R.string.app_finish_message)
                        .setPositiveButton(R.string.common_exit, new android.content.DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //완전 종료 처리
                                moveTaskToBack(true);
                                clearApplicationCache(null);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_ID_PUSH:
                String message = "";
                // The message is the JSON string built in onNewIntent; without it, or with JSON
                // that does not parse, no push dialog is created.
                if (args != null) {
                    message = args.getString("message");
                }
                
                if (!TextUtils.isEmpty(message)) {
                    try {
                        final JSONObject msgObj = new JSONObject(message);
                        
                        // Shows the push title followed by the localized move prompt.
                        AlertDialog.Builder pushBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.notify_title).setMessage(msgObj.getString("title") + this.getResources().getString(R.string.app_move_message))
                                .setPositiveButton(R.string.common_move, new android.content.DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //FCMPlugin에 정보 전달
                                        try {
                                            // Forwards the push fields to FCMPlugin as a confirmed
                                            // payload and clears its stored last push; a missing
                                            // field throws JSONException, which is logged and
                                            // nothing is sent.
                                            Map<String, Object> payload = new HashMap<String, Object>();
                                            payload.put("pushtype", msgObj.getString("pushtype"));
                                            payload.put("confirm", true);
                                            payload.put("title", msgObj.getString("title"));
                                            payload.put("refid", msgObj.getString("refid"));
                                            payload.put("badgeCnt", msgObj.getString("badgeCnt"));
                                            payload.put("etcParam", msgObj.getString("etcParam"));
                                            FCMPlugin.sendPushPayload(payload);
                                            FCMPlugin.lastPush = null;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.common_close, new android.content.DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                    }
                                });
                        
                        dialog = pushBuilder.create();
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
                
                break;
            default:
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every display of a managed dialog, after onCreateDialog on the first one.
        super.onPrepareDialog(id, dialog, args);
        
        // The cached push dialog still holds the message and listener from the push it was first
        // built for, so both are replaced with ones bound to the current args.
        if (id == DIALOG_ID_PUSH) {
            String message = "";
            if (args != null) {
                message = args.getString("message");
            }
            
            if (!TextUtils.isEmpty(message)) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                try {
                    final JSONObject msgObj = new JSONObject(message);
                    alertDialog.setMessage(msgObj.getString("title") + this.getResources().getString(R.string.app_move_message));
                    
                    // The new listener captures this call's msgObj, so Move sends the payload of
                    // the push now shown.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.common_move), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //FCMPlugin에 정보 전달
                            try {
                                Map<String, Object> payload = new HashMap<String, Object>();
                                payload.put("pushtype", msgObj.getString("pushtype"));
                                payload.put("confirm", true);
                                payload.put("title", msgObj.getString("title"));
                                payload.put("refid", msgObj.getString("refid"));
                                payload.put("badgeCnt", msgObj.getString("badgeCnt"));
                                payload.put("etcParam", msgObj.getString("etcParam"));
                                FCMPlugin.sendPushPayload(payload);
                                FCMPlugin.lastPush = null;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        
    }
    
    
    /**
     * Changes the prefix used by chgToolbar and onTouch; images already shown stay as they are
     * until one of those runs.
     */
    public void setScriptLocale(String scriptLocale) {
        this.scriptLocale = scriptLocale;
    }
    
    @Override
    protected void createViews() {
        // Unlike CordovaActivity's own createViews, no content view is set here; createToolbar
        // sets it after wrapping the WebView.
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The background colour is applied only when "BackgroundColor" is configured, falling back
        // to black if it cannot be read.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }
        
        appView.getView().requestFocusFromTouch();
    }
    
    public void chgToolbar() {
        // Each child's drawable name is built from its index: with locale "ko", index 2 gives
        // menu_ko_off_03; a missing drawable makes getIdentifier return 0.
        String preFix = "menu_" + scriptLocale + "_off";
        
        for (int i = 0; toolbarRow != null && i < toolbarRow.getChildCount(); i++) {
            ImageView btn = (ImageView) toolbarRow.getChildAt(i);
            btn.setImageResource(getResources().getIdentifier(preFix + "_0" + String.valueOf(i + 1), "drawable", getPackageName()));
        }
    }
    
    protected void createToolbar() {
        RelativeLayout mainRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainRelativeLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // Root layout holding the WebView and the toolbar; it becomes the activity's content view.
        mainRelativeLayout.setId(444);
        mainRelativeLayout.setLayoutParams(mainRelativeLayoutParam);

        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        layParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layParam.addRule(RelativeLayout.ALIGN_PARENT_START);
        layParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Places the WebView above the view with id 1, which is the toolbar id set below, so the
        // page ends where the toolbar begins.
        layParam.addRule(RelativeLayout.ABOVE, 1);
        
        // The Rule to apply to a Layout Parameters is defined as part of Layout.
        mWebView.setLayoutParams(layParam);
        mainRelativeLayout.addView(mWebView);
        
        //#################ToolBar//////////////////////////////
        this.toolbarHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));
        
        this.toolbar = new TableLayout(this);
        toolbar.setStretchAllColumns(true);
        toolbar.setShrinkAllColumns(true);
        RelativeLayout.LayoutParams layParam2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.toolbarHeight);
        layParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layParam2.addRule(RelativeLayout.ALIGN_PARENT_START);
        toolbar.setId(1);
        
        toolbar.setLayoutParams(layParam2);
        
        // 3 dp of left padding used as the gap before buttons 2 to 5.
        int imageWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
        
        String preFix = "menu_" + scriptLocale + "_off";
        
        // Looks up the five "off" drawables by name for the current locale.
        int resId1 = getResources().getIdentifier(preFix + "_01", "drawable", getPackageName());
        int resId2 = getResources().getIdentifier(preFix + "_02", "drawable", getPackageName());
        int resId3 = getResources().getIdentifier(preFix + "_03", "drawable", getPackageName());
        int resId4 = getResources().getIdentifier(preFix + "_04", "drawable", getPackageName());
        int resId5 = getResources().getIdentifier(preFix + "_05", "drawable", getPackageName());
        
        toolbarRow = new TableRow(this);/* 테이블 Row 생성 */
        
        // Each button gets its BTN id, its off image and this activity as touch listener, and is
        // added left to right.
        ImageView button1 = new ImageView(this);
        button1.setId(BTN_01);
        button1.setImageResource(resId1);
        button1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button1.setPadding(0, 0, 0, 0);
        button1.setOnTouchListener(this);
        toolbarRow.addView(button1);
        
        ImageView button2 = new ImageView(this);
        button2.setId(BTN_02);
        button2.setImageResource(resId2);
        button2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button2.setPadding(imageWidth, 0, 0, 0);
        button2.setOnTouchListener(this);
        toolbarRow.addView(button2);
        
        ImageView button3 = new ImageView(this);
        button3.setId(BTN_03);
        button3.setImageResource(resId3);
        button3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button3.setPadding(imageWidth, 0, 0, 0);
        button3.setOnTouchListener(this);
        toolbarRow.addView(button3);
        
        ImageView button4 = new ImageView(this);
        button4.setId(BTN_04);
        button4.setImageResource(resId4);
        button4.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button4.setPadding(imageWidth, 0, 0, 0);
        button4.setOnTouchListener(this);
        toolbarRow.addView(button4);
        
        ImageView button5 = new ImageView(this);
        button5.setId(BTN_05);
        button5.setImageResource(resId5);
        button5.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button5.setPadding(imageWidth, 0, 0, 0);
        button5.setOnTouchListener(this);
        toolbarRow.addView(button5);
        
        toolbar.addView(toolbarRow);
        
        toolbar.setBackgroundColor(Color.LTGRAY);
        
        // Added after the WebView so the ABOVE rule can resolve id 1 within the same parent.
        mainRelativeLayout.addView(toolbar);
        
        setContentView(mainRelativeLayout);
        
        // Starts hidden; only the toolbar handler's show message makes it visible.
        toolbar.setVisibility(View.GONE);
        // #################//////////////////////////////
        
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every toolbar button is an ImageView, so the cast holds for views this listener is
        // attached to.
        ImageView button = (ImageView) v;
        
        String preFixOff = "menu_" + scriptLocale + "_off";
        String preFixOn = "menu_" + scriptLocale + "_on";

		/* Off Resource Id Setting */
        int resId1 = getResources().getIdentifier(preFixOff + "_01", "drawable", getPackageName());
        int resId2 = getResources().getIdentifier(preFixOff + "_02", "drawable", getPackageName());
        int resId3 = getResources().getIdentifier(preFixOff + "_03", "drawable", getPackageName());
        int resId4 = getResources().getIdentifier(preFixOff + "_04", "drawable", getPackageName());
        int resId5 = getResources().getIdentifier(preFixOff + "_05", "drawable", getPackageName());
        
        int r1 = getResources().getIdentifier(preFixOn + "_01", "drawable", getPackageName());
        int r2 = getResources().getIdentifier(preFixOn + "_02", "drawable", getPackageName());
        int r3 = getResources().getIdentifier(preFixOn + "_03", "drawable", getPackageName());
        int r4 = getResources().getIdentifier(preFixOn + "_04", "drawable", getPackageName());
        int r5 = getResources().getIdentifier(preFixOn + "_05", "drawable", getPackageName());
        
        switch (button.getId()) {
            case BTN_01:
                // ACTION_DOWN shows the "on" image; ACTION_UP calls native_toolbarClicked in the
                // page with the button number and restores the "off" image.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setImageResource(r1);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebView.loadUrl("javascript:native_toolbarClicked(\"1\")", null);
                    button.setImageResource(resId1);
                }
                break;
            case BTN_02:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    button.setImageResource(r2);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebView.loadUrl("javascript:native_toolbarClicked(\"2\")", null);
                    button.setImageResource(resId2);
                }
                break;
            case BTN_03:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    button.setImageResource(r3);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebView.loadUrl("javascript:native_toolbarClicked(\"3\")", null);
                    button.setImageResource(resId3);
                }
                break;
            case BTN_04:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    button.setImageResource(r4);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebView.loadUrl("javascript:native_toolbarClicked(\"4\")", null);
                    button.setImageResource(resId4);
                }
                break;
            case BTN_05:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    button.setImageResource(r5);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebView.loadUrl("javascript:native_toolbarClicked(\"5\")", null);
                    button.setImageResource(resId5);
                }
                break;
            default:
                break;
        }
        
        // Returning true consumes ACTION_DOWN, which is what makes the view receive the later
        // ACTION_UP that triggers the page call.
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);
        // Keeps the previous orientation so the layout listener can detect the rotation and reset
        // its baseline height.
        isPrevPortrait = isPortrait;
        // Orientation is read from the current resources; values other than portrait or landscape
        // leave isPortrait unchanged.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
            if (guessLogin == true) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            // In landscape the toolbar is hidden in toolbar mode and stays hidden until the next
            // switch to portrait.
            if (guessLogin == true) {
                toolbar.setVisibility(View.GONE);
            }
        }
    }
    
    /* 버전이 바뀐 경우 어플리케이션 디렉토리의 Data 삭제 */
    public void clearApplicationData(Context context) {
        // Preferences are read from this activity, while the directories come from the context
        // argument.
        SharedPreferences shared = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Deletes data only on the first run or a version change, using the same "check" key as
        // createDesktopIcon.
        if (shared.getString("check", "").isEmpty() || !versionName.equals(shared.getString("check", ""))) {
            File cacheDirectory = context.getCacheDir();
            // The parent of the cache directory is the app's data directory, so every entry in it
            // is removed recursively, including preference and database folders.
            java.io.File applicationDirectory = new java.io.File(cacheDirectory.getParent());
            if (applicationDirectory.exists()) {
                String[] fileNames = applicationDirectory.list();
                for (String fileName : fileNames) {
                    deleteDir(new java.io.File(applicationDirectory, fileName));
                    // The logged path is assembled from the package name for the message only and
                    // is not used for deletion.
                    Log.d("test", "File " + "/data/data/" + context.getPackageName() + "/" + fileName + " DELETED");
                }
            }
        }
        
        // The current version is stored whether or not anything was deleted.
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("check", versionName);
        editor.commit();
    }
    
    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false
     * without deleting the rest; plain files reach the final delete directly.
     */
    private static boolean deleteDir(java.io.File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new java.io.File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Static and shared by all instances; the value decides temp-login cache clearing and push
     * dialog suppression.
     */
    public static void setLoginId(String loginId) {
        MainActivity.loginId = loginId;
    }
    
    public static String getLoginId() {
        return loginId;
    }
    
    /**
     * Set by MyResourceClient on each intercepted navigation, false for the login page.
     */
    public static void setLoginPagePushYn(boolean pushYn) {
        MainActivity.pushYn = pushYn;
    }
    
    public static boolean getLoginPagePushYn() {
        return pushYn;
    }
    
    public static CookieManager getCookieManager() {
        return mCookieManager;
    }
    
    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
    
    /**
     * Checks are tried in order and the first match wins; anything unmatched goes to Cordova's
     * default handling.
     */
    class MyResourceClient extends SystemWebViewClient {
        
        MyResourceClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            // The mobile context path is the fourth '^'-separated field of "CONNECT_INFO"; the
            // three paths fall back to the fixed string shown when not stored.
            String connectInfo = sharedPreferences.getString("CONNECT_INFO", "");
            String pcContextPath = sharedPreferences.getString("pcContextPath", "qwer1234");
            String mobileContextPath = "qwer1234";
            // The push flag is reset on every navigation before the login page check.
            MainActivity.setLoginPagePushYn(true);
            if (url != null && url.indexOf("mlogin.jsp") > -1) {
                MainActivity.setLoginPagePushYn(false);
            }
            
            if (!TextUtils.isEmpty(connectInfo)) {
                mobileContextPath = connectInfo.split("\\^")[3];
            }
            
            String modulePath = sharedPreferences.getString("coworkMobileContextPath", "qwer1234");
            if (TextUtils.isEmpty(modulePath)) {
                modulePath = "qwer1234";
            }
            
            //cdv 파일 처리
            if (url.indexOf("cdvfile://") == 0 && url.indexOf("www/") > -1) {
                view.loadUrl("file:///android_asset/" + url.substring(url.indexOf("www/")), null);
                return true;
            }
            
            //전화 걸기 (tel:전화번호)
            else if (url.startsWith("tel:")) {
                // tel: opens the dialer with the number and sms: opens a compose screen; the
                // WebView does not navigate.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            
            else if (url.startsWith("mailto:")) {
                // For mailto: links, the part after "mailto:" is handed to the page's
                // moveEmailWrite function.
                view.loadUrl("javascript:moveEmailWrite(" + toJsString(url.substring("mailto:".length())) + ")", null);
                return true;
            }
            else if (url.startsWith("http") && (url.indexOf(mobileContextPath) < 0 && url.indexOf(pcContextPath) < 0 && url.indexOf(modulePath) < 0 || url.indexOf("voteViewPop.jsp") > -1)) {
                view.loadUrl("javascript:browserOpen(" + toJsString(url) + ")", null);
                return true;
            }
            else if (url.indexOf("mlogin.jsp") > -1) {
                StringBuffer loginParam = new StringBuffer();
                
                // "?1" starts a query when there is none so the "&" parameters that follow are
                // valid: .../mlogin.jsp becomes .../mlogin.jsp?1&uuid=U&gcmId=G.
                if (url.indexOf("?") < 0) {
                    loginParam.append("?1");
                }
                
                if (url.indexOf("uuid=") < 0) {
                    loginParam.append("&uuid=" + sharedPreferences.getString("uuid", ""));
                }
                
                if (url.indexOf("gcmId=") < 0) {
                    loginParam.append("&gcmId=" + sharedPreferences.getString("gcmId", ""));
                }
                
                // The rewritten URL already has uuid and gcmId, so when it comes back through here
                // loginParam stays empty and the load falls through to default handling instead of
                // repeating.
                if (!TextUtils.isEmpty(loginParam.toString())) {
                    view.loadUrl(url + loginParam.toString(), null);
                    return true;
                }
            } else if (url.indexOf(sharedPreferences.getString(SERVER_URL, "").replace(":80/", "/").replace(":443/", "/")) > -1 && url.indexOf("DownController.do") > -1) {
                view.loadUrl("javascript:largeFileDownload(" + toJsString(url) + ")", null);
                return true;
            }
            // Scheme Intent 처리
            else if (url != null && url.startsWith("intent://")) {
                try {
                    // The parsed intent has component and selector cleared so only its package,
                    // action and data choose the target; if the package has no launch intent its
                    // store page is opened instead.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(i);
                    }
                    return true;
                } catch (Exception e) {
                    // A parse or start failure is logged and the URL goes on to default handling.
                    e.printStackTrace();
                }
            } else if (url != null && url.startsWith("market://")) {
                try {
                    // market: URLs are parsed and started as they are; a parse failure falls
                    // through to default handling.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    /**
     * Background task given the base URL; it returns an empty string and has no onPostExecute, so
     * its result is not used.
     */
    private class CheckURLHeader extends AsyncTask<String, Void, String> {
        
        @Override
        protected String doInBackground(String... param) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(param[0]);

                con = (HttpURLConnection) url.openConnection();
                // Allows the response cache with entries up to 60 * 60 * 24 * 28 = 2419200 seconds
                // (28 days) stale.
                con.setUseCaches(true);
                con.addRequestProperty("Cache-Control", "max-stale=" + (60 * 60 * 24 * 28));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // openConnection only creates the connection object; nothing here calls connect or
                // reads the response before it is disconnected.
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return "";
        }
    }
}
