/*
 * Cordova plugin that keeps a phone-number directory in a local SQLite table, a modified-time
 * string in shared preferences, and one gzip-compressed JSON text as a file. execute sends each
 * action name to a private handler, and that handler replies through the callback context. The
 * table handlers share one SQLiteHelper created in initialize, so no table action can work before
 * initialize has run. store writes contactUser.json and get reads it back, so get only succeeds
 * after some store has completed.
 */
package mirito.cordova.plugin.calldirectory;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallDirectory extends CordovaPlugin {
    private static final String PREFERENCES_FILE_NAME = "CallDirectory";
    private static final String KEY_CALL_DIRECTORY_MODIFIED_MILLISECOND =
            "KEY_CALL_DIRECTORY_MODIFIED_MILLISECOND";
    /**
     * Created in initialize. Every table action opens its database through it, and the table is
     * created on first use.
     */
    private SQLiteHelper sqliteHelper = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        sqliteHelper = new SQLiteHelper(cordova.getContext());
    }

    /**
     * Action names are matched exactly, and a name that matches none calls no handler. Each
     * handler reports its own success or error on callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("isAvailable".equals(action)) {
            isAvailable(action, args, callbackContext);
        } else if ("addIdentification".equals(action)) {
            addIdentification(action, args, callbackContext);
        } else if ("removeAllIdentification".equals(action)) {
            removeAllIdentification(action, args, callbackContext);
        } else if ("getAllItems".equals(action)) {
            getAllItems(action, args, callbackContext);
        } else if ("getModifiedMilliSecond".equals(action)) {
            getModifiedMilliSecond(action, args, callbackContext);
        } else if ("setModifiedMilliSecond".equals(action)) {
            setModifiedMilliSecond(action, args, callbackContext);
        } else if ("store".equals(action)) {
            store(action, args, callbackContext);
        } else if ("get".equals(action)) {
            get(action, args, callbackContext);
        }
        return false;
    }

    private void isAvailable(String action, JSONArray args, CallbackContext callbackContext) {
        // 아무것도 할게 없슴..
    }

    /**
     * Expects args[0] to be an array of objects, each with string fields number and label. A
     * missing field throws JSONException out of the loop, and rows inserted before it stay because
     * no transaction wraps them. The table has no unique key, so sending a number again adds
     * another row.
     */
    private void addIdentification(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        SQLiteDatabase database = sqliteHelper.getWritableDatabase();

        JSONArray arrayNumbers = args.getJSONArray(0);
        for(int i=0; i<arrayNumbers.length(); i++) {
            JSONObject jsonNumber = arrayNumbers.getJSONObject(i);
            ContentValues values = new ContentValues(2);
            values.put("number", jsonNumber.getString("number"));
            values.put("label", jsonNumber.getString("label"));
            database.insert("CallDirectoryNumbers", null, values);
        }

        callbackContext.success("done");
    }

    /**
     * Empties the table but keeps its schema. Followed by addIdentification, this replaces the
     * whole list.
     */
    private void removeAllIdentification(String action, JSONArray args, CallbackContext callbackContext) {

        SQLiteDatabase database = sqliteHelper.getWritableDatabase();
        database.execSQL("delete from CallDirectoryNumbers;");

        callbackContext.success("done");
    }

    /**
     * Returns every row as an object with number and label, in the order the query yields them. An
     * empty table gives an empty array.
     */
    private void getAllItems(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        SQLiteDatabase database = sqliteHelper.getWritableDatabase();

        Cursor cursor = database.query("CallDirectoryNumbers",
                null, // all columns
                null, // all rows
                null,
                null,
                null,
                null);

        JSONArray arrayItems = new JSONArray();

        while(cursor.moveToNext()) {
            JSONObject item = new JSONObject();
            item.put("number", cursor.getString(cursor.getColumnIndex("number")));
            item.put("label", cursor.getString(cursor.getColumnIndex("label")));
            arrayItems.put(item);
        }

        cursor.close();
        callbackContext.success(arrayItems);
    }

    private void getModifiedMilliSecond(String action, JSONArray args, CallbackContext callbackContext) {
        SharedPreferences preferences = cordova.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // The value is kept as a string, and before any set the default "0" is returned.
        String modifiedMillisecond = preferences.getString(KEY_CALL_DIRECTORY_MODIFIED_MILLISECOND, "0");

        callbackContext.success(modifiedMillisecond);
    }

    private void setModifiedMilliSecond(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        SharedPreferences.Editor preferences = cordova.getContext().getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();

        preferences.putString(KEY_CALL_DIRECTORY_MODIFIED_MILLISECOND, args.getString(0));
        // commit writes synchronously, so the new value is stored before success is reported.
        preferences.commit();

        callbackContext.success("done");
    }

    private void store(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            String encoded = args.getString(0);
            // ISO-8859-1 maps each byte 0–255 to exactly one char, so decompress can turn the
            // string back into the same bytes. For example, byte 0xFF becomes U+00FF and then 0xFF
            // again.
            String txt = new String(Base64.decode(encoded, Base64.DEFAULT), "ISO-8859-1");
            String decompressed = decompress(txt);
            File dir = cordova.getContext().getFilesDir();
            // Overwrites any earlier copy in app-private internal storage; get reads this same
            // file.
            File file = new File(dir, "contactUser.json");
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(decompressed.getBytes("UTF-8"));
            outputStream.close();

            callbackContext.success("done");
        } catch (Exception e) {
            // Every failure, from bad Base64 to a write error, yields the same "fail" message.
            callbackContext.error("fail");
        }


    }

    /**
     * Reads contactUser.json, which store writes, from the app files directory and sends its text;
     * "not found !!" before any store, and any other exception is reported as "fail".
     */
    private void get(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            File dir = cordova.getContext().getFilesDir();
            File file = new File(dir, "contactUser.json");

            if (!file.exists()) {
                callbackContext.error("not found !!");
                return;
            }

            BufferedInputStream bis=new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            int length=0;
            byte []b=new byte[8192];
            while((length=bis.read(b))!=-1){
                bytes.write(b,0,length);
            }
            bis.close();
            // Decoding only after all chunks are collected keeps a multi-byte UTF-8 character
            // intact when it straddles an 8192-byte chunk boundary.
            callbackContext.success(bytes.toString("UTF-8"));
        } catch (Exception e) {
            callbackContext.error("fail");
        }


    }

    /**
     * Inflates gzip bytes carried in an ISO-8859-1 string and decodes them as UTF-8. readLine
     * strips line terminators and the lines are joined with no separator, so "a" newline "b" comes
     * back as "ab".
     */
    public static String decompress(String str) throws IOException { //解压缩
        ByteArrayInputStream inputStream = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
        GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
        BufferedReader bf=new BufferedReader(new InputStreamReader(gzipInputStream,"UTF-8"));
        StringBuilder sb=new StringBuilder();
        String line=null;
        while((line = bf .readLine())!=null){
            sb.append(line);
        }
        bf.close();
        gzipInputStream.close();
        inputStream.close();
        return sb.toString();
    }


    /**
     * onCreate runs only when the database file is first created. Raising DATABASE_VERSION makes
     * onUpgrade drop the table, discarding every stored number, and then recreate it empty.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "CordovaCallDirectory.db";
        private static final int DATABASE_VERSION = 1;

        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String statement = "create table if not exists CallDirectoryNumbers (number text NOT NULL, label text);";
            db.execSQL(statement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS CallDirectoryNumbers;");
            onCreate(db);
        }
    }

}
