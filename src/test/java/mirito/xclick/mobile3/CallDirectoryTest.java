/*
 * Exercises the CallDirectory plug-in: a list of number and label identifications, a stored
 * modification time, and a contacts text that store accepts as Base64 of gzip data and get hands
 * back decompressed. Each test launches MainActivity, takes the plug-in from its web view and
 * drives it through Host.exec. Plain string answers are read with getStrMessage, because
 * getMessage returns a string result JSON-quoted; JSON answers are read with getMessage.
 */
package mirito.xclick.mobile3;

import android.util.Base64;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CallDirectoryTest {
    private CordovaPlugin directory;

    @Before
    public void launch() {
        directory = Host.plugin(Host.launch(), "CallDirectory");
    }

    /**
     * Produces the payload format that store expects: gzip compression first, then Base64.
     */
    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer; reading the bytes before the try block ends
        // would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes("UTF-8"));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void identificationsAreAddedListedAndRemoved() throws Exception {
        // Both entries share one number, and both are expected back in the order they were added,
        // so duplicates are kept.
        assertEquals("done", Host.exec(directory, "addIdentification",
                "[[{\"number\":\"0101234\",\"label\":\"Kim\"},{\"number\":\"0101234\",\"label\":\"Lee\"}]]").getStrMessage());
        assertEquals("[{\"number\":\"0101234\",\"label\":\"Kim\"},{\"number\":\"0101234\",\"label\":\"Lee\"}]",
                Host.exec(directory, "getAllItems", "[]").getMessage());

        assertEquals("done", Host.exec(directory, "removeAllIdentification", "[]").getStrMessage());
        // After removal the list is an empty JSON array, not an error.
        assertEquals("[]", Host.exec(directory, "getAllItems", "[]").getMessage());
    }

    @Test
    public void modifiedTimeIsZeroUntilSet() throws Exception {
        // Before any time has been set, the answer is "0".
        assertEquals("0", Host.exec(directory, "getModifiedMilliSecond", "[]").getStrMessage());
        // The argument is a JSON number, and it is read back as its decimal text.
        assertEquals("done", Host.exec(directory, "setModifiedMilliSecond", "[1700000000000]").getStrMessage());
        assertEquals("1700000000000", Host.exec(directory, "getModifiedMilliSecond", "[]").getStrMessage());
    }

    @Test
    public void storedContactsAreHandedBack() throws Exception {
        // Before anything has been stored, get answers ERROR with this fixed message.
        PluginResult missing = Host.exec(directory, "get", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("not found !!", missing.getStrMessage());

        // Longer than get's 8 KB buffer, so a name's UTF-8 bytes span two reads.
        String contacts = "[" + "{\"name\":\"김철수\",\"tel\":\"0101234\"},".repeat(300) + "{}]";
        // Base64.DEFAULT breaks its output into lines, so the newlines are removed to keep the
        // payload a single JSON string.
        assertEquals("done", Host.exec(directory, "store", "[\"" + gzipBase64(contacts).replace("\n", "") + "\"]").getStrMessage());
        PluginResult got = Host.exec(directory, "get", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), got.getStatus());
        // The text must come back byte for byte, including the multibyte names.
        assertEquals(contacts, got.getStrMessage());

        // A short Base64 string not produced by gzipBase64 is expected to be answered with the
        // message "fail"; the status is not checked.
        assertEquals("fail", Host.exec(directory, "store", "[\"bm90IGd6aXA=\"]").getStrMessage());
    }

    @Test
    public void isAvailableSendsNothingSoCordovaAnswersInvalidAction() throws Exception {
        Host.Callback callback = new Host.Callback();
        // execute returns false and sends nothing; Cordova's PluginManager answers a false return
        // with an invalid-action error.
        assertFalse(directory.execute("isAvailable", "[]", callback));
        assertNull(callback.result);
    }
}
