/*
 * When the user removes the app's task, this service clears session cookies and then stops itself;
 * it accepts no binding.
 */
package mirito.xclick.mobile3;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

public class MobileCloseService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CookieManager cookieManager = MainActivity.getCookieManager();
        cookieManager.removeSessionCookie();
        // flush writes the cookie change to persistent storage right away, and the call is only
        // made on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
        stopSelf();
    }
}
