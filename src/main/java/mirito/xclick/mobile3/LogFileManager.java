/*
 * Appends timestamped messages to a per-day log file in a folder on external storage, and on each
 * write prunes files there older than seven days. Both public entry points store the caller's
 * context in the static mContext, which getDeviceInfo reads during every save. The network variant
 * also starts a background socket probe, and the probe appends its outcome as a separate line
 * through the same saveLogFile path. When the device-info file is absent, the next save creates it
 * and writes package and Build details into it.
 */
package mirito.xclick.mobile3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogFileManager {
    /**
     * Overwritten by every public call. getDeviceInfo reads it, including during saves made from
     * the probe's background thread.
     */
    private static Context mContext;
    private static CheckConnectionTask checkConn = new CheckConnectionTask();

    public static void getLogFile(String message, Context context){
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared with the probe task.
        SimpleDateFormat sfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        mContext = context;
        String log = "\n["+sfLog.format(new Date())+"] "+message;

        saveLogFile(log);
    }

    /**
     * host and port are probed in the background; port must be a decimal integer
     * string. The probe runs asynchronously, so its result line may land before or after this
     * message.
     */
    public static void getNetworkLogFile(String message, String host, String port, Context context){
        SimpleDateFormat sfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        mContext = context;
        String log = "\n["+sfLog.format(new Date())+"] "+message;
        getCheckConnection(host, port);
        saveLogFile(log);
    }

    /**
     * Builds name=value text: the package's version name, label and package name, then one line
     * for each declared field of Build, read by reflection. A field whose value is null or cannot
     * be read is skipped after its stack trace is printed.
     */
    private static String getDeviceInfo(){
        StringBuffer deviceInfo = new StringBuffer();


        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

            if(packageInfo != null) {
                String applicationVer = (packageInfo.versionName==null ? "null" : packageInfo.versionName);
                PackageManager pm = mContext.getPackageManager();
                String applicationName = (String) pm.getApplicationLabel(mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(),
                        PackageManager.GET_UNINSTALLED_PACKAGES));
                String packageName = packageInfo.packageName;

                deviceInfo.append("applicationVer="+applicationVer + "   ");
                deviceInfo.append("applcationName="+applicationName + "   ");
                deviceInfo.append("pacakgeName="+packageName + "\n\n");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        Field[] fields = Build.class.getDeclaredFields();
        for(Field field: fields){
            try {
                field.setAccessible(true);
                deviceInfo.append(field.getName()+" = "+field.get(null).toString()+"\n");
            } catch (Exception e){
                 e.printStackTrace();
            }
        }

        return  deviceInfo.toString();
    }

    private static class CheckConnectionTask extends AsyncTask<String, Void, String> {
        private String resultMsg = "";

        @Override
        protected String doInBackground(String ... params){
            SimpleDateFormat sfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Socket socket = new Socket();
                // The connect times out after 1000 ms. A timeout or a refusal goes to the
                // IOException branch and logs the failure line.
                socket.connect(new InetSocketAddress(params[0], Integer.parseInt(params[1])), 1000);
                socket.close();

                resultMsg = "\n["+sfLog.format(new Date())+"] groupware connection is success!!";
            }catch (IOException e){
                resultMsg = "\n["+sfLog.format(new Date())+"] groupware connection is Failed...";
            }

            // Runs on the background thread, so this append can land before or after messages
            // saved from the caller's thread.
            LogFileManager.saveLogFile(resultMsg);
            return resultMsg;
        }
    }

    private static void getCheckConnection(String host, String port){
        // an AsyncTask can only be executed once
        checkConn = new CheckConnectionTask();
        checkConn.execute(host, port);
    }

    private static void saveLogFile(String log){
        FileOutputStream fos = null;
        SimpleDateFormat sfLog = new SimpleDateFormat("yyyy.MM.dd");
        String deviceInfo = getDeviceInfo();
        // The yyyy.MM.dd part of the name gives one file per local calendar day, and every save on
        // that day appends to it.
        String fileName = "xClickGwLog_"+sfLog.format(new Date())+".log";
        File file = null;

        String ext = Environment.getExternalStorageState();
        // The folder is chosen only when external storage is mounted. Otherwise file stays null,
        // and the folder creation and pruning steps are skipped.
        if(ext.equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            File folder = new File(path, "/xclick_mobile/log/");

            file = folder;
        }

        if(file != null && !file.exists()){
            file.mkdirs();
        }

        if(file != null) {
            // Pruning runs before the write, so today's file is never old enough to be deleted.
            destroyFile(file, 7);
        }

        try {
            File realFile = new File(file + "/" + fileName);
            if(!realFile.exists()){
                realFile.createNewFile();
            }

            // true opens the file in append mode, so each message follows the earlier ones.
            // getBytes uses the platform default charset.
            fos = new FileOutputStream(realFile, true);
            fos.write(log.getBytes());

            // device info is written only once, when its file is first created
            File devicefile = new File(file + "/xClickDeviceInfoLog.log");
            if (!devicefile.exists()) {
                try {
                    devicefile.createNewFile();
                    // The message stream is closed and the variable is reused for the device file,
                    // so the finally block closes whichever stream was opened last.
                    fos.close();
                    fos = new FileOutputStream(devicefile, true);
                    fos.write(deviceInfo.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(fos != null){
                try{
                    fos.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes each entry in file whose last-modified time is more than fixedDay whole days ago.
     * Days are truncated: with fixedDay 7, an age of 7 days 23 hours gives diffDay 7 and the file
     * is kept, while 8 days gives 8 and it is deleted. The device-info file ages the same way and
     * is rewritten on the next save after deletion.
     */
    private static void destroyFile(File file, int fixedDay){
        long curTime = Calendar.getInstance().getTimeInMillis();
        long diffTime;
        int diffDay;
        Calendar cTemp = Calendar.getInstance();

        File[] listFile = file.listFiles();
        if( listFile != null ) {
            for (int i = 0; i < listFile.length; i++) {

                cTemp.setTime(new Date(listFile[i].lastModified()));
                diffTime = (curTime - cTemp.getTimeInMillis());

                diffDay  = (int)(diffTime/(1000 * 60 * 60 *24 ));

                if(diffDay > fixedDay) {
                    if (listFile[i].exists()) {
                        listFile[i].delete();
                    }
                }
            }
        }
    }

}
