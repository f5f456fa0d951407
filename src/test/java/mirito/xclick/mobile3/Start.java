/*
 * Runs one Robolectric test that launches the activity through Host, prints what Host.loaded
 * reports for it, then prints the title and message of the newest dialog, if one was shown.
 */
package mirito.xclick.mobile3;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app: MainActivity in Robolectric, printing the page it loaded and the dialog it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Host.launch();
        System.out.println("Page: " + Host.loaded(activity));
        // getLatestDialog gives null when no dialog has been shown, hence the check below; the
        // cast expects any shown dialog to be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            // The message is read from the platform's android.R.id.message view in the dialog's
            // layout.
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
