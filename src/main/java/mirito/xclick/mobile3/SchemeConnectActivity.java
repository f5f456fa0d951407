/*
 * Receives VIEW intents for a URI, copies the pushtype and etcParam query parameters into a bundle
 * and starts MainActivity with that bundle as the schemeData extra. A launch with any other action
 * starts nothing.
 */
package mirito.xclick.mobile3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SchemeConnectActivity extends Activity {
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent   = getIntent();
        String action   = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            // getQueryParameter returns the decoded value, or null when the parameter is absent,
            // so the bundle may carry null entries.
            String pushtype = uri.getQueryParameter("pushtype");
            String  etcParam    = uri.getQueryParameter("etcParam");

            Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pushtype", pushtype);
            bundle.putString("etcParam", etcParam);
            newIntent.putExtra("schemeData", bundle);
            startActivity(newIntent);
        }
    }
}
