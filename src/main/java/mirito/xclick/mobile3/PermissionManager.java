/*
 * Checks and requests the four entries of permission_list for the activity passed in, and shows
 * its dialogs through MainActivity.mContext. Two entries are not checked as runtime grants:
 * FOREGROUND_SERVICE is judged by whether the app may draw overlays, and
 * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS by whether the package is exempt from battery optimization.
 * When either is unmet, the matching system settings screen is opened. The other entries go
 * through the standard runtime request, or through an explanatory dialog when Android flags a
 * rationale. Below API 23 no check asks for anything, and isCheckPermission returns true.
 */
package mirito.xclick.mobile3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class PermissionManager {

    private Context context = null;
    private Activity activity = null;
    /**
     * Order matters, because checkPermissionConfirm stops at the first unmet entry.
     * allCheckPermission and the confirm dialog request this whole array at once.
     */
    private String[] permission_list = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.FOREGROUND_SERVICE,
            android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

    };

    /**
     * A fixed-size list view over permission_list, used only for the contains checks in the
     * confirm dialog.
     */
    private List<String> permission_array = Arrays.asList(permission_list);
    /**
     * Request code passed with every requestPermissions call here. The activity's
     * permission-result callback receives it back.
     */
    private final int PERMISSION_OK = 1;

    public PermissionManager(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }


    /**
     * Returns true when permission is already satisfied. It returns false after starting whatever
     * step is needed to get it, so false means a settings screen, dialog or request is now
     * pending, not that the user refused.
     */
    public boolean isCheckPermission(String permission){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(android.Manifest.permission.FOREGROUND_SERVICE.equals(permission)) {
                // Overlay drawing is allowed, so this falls through to return true.
                if (Settings.canDrawOverlays(context)) {

                } else{
                    Uri uri = Uri.fromParts("package", MainActivity.mContext.getPackageName(), null);
                    Intent intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                    MainActivity.mContext.startActivity(intent);
                    return false;
                }
            }else if(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(permission)) {
                PowerManager powerMgr = (PowerManager)MainActivity.mContext.getSystemService(Context.POWER_SERVICE);
                if(powerMgr.isIgnoringBatteryOptimizations(MainActivity.mContext.getPackageName())) {

                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    MainActivity.mContext.startActivity(intent);
                    return false;
                }
            }
            else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is true after an earlier denial without "don't ask again". In
                // that case the explanatory dialog sends the user to app settings instead of
                // making a new request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 사용자에게 해당 권한이 필요한 이유를 설명함.
                    permissionConfirm(permission);
                }else {
                    ActivityCompat.requestPermissions(activity, new String[] {permission},PERMISSION_OK);
                }
                return false;
            }
        }

        return true;
    }
    /**
     * When any permission is missing with its rationale flag false, the whole list is requested
     * once.
     */
    public void allCheckPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(int i=0;i<permission_list.length;i++) {
                if (ContextCompat.checkSelfPermission(context, permission_list[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission_list[i])) {
                        // Requests the full list, not just the missing entry; the system prompts
                        // only for permissions not yet granted.
                        ActivityCompat.requestPermissions(activity, permission_list, PERMISSION_OK);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog when at least one entry is unmet: overlay drawing not allowed,
     * battery optimization not ignored, or a runtime permission denied while its rationale flag is
     * false, which covers never asked and permanently denied. A runtime permission denied while
     * the flag is true does not trigger the dialog.
     */
    public void checkPermissionConfirm(){
        boolean permitted = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(int i=0;i<permission_list.length;i++) {
                if (android.Manifest.permission.FOREGROUND_SERVICE.equals(permission_list[i])) {
                    if (!Settings.canDrawOverlays(context)) {
                        permitted = false;
                        break;
                    }
                }else if(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(permission_list[i])) {
                    PowerManager powerMgr = (PowerManager)MainActivity.mContext.getSystemService(Context.POWER_SERVICE);
                    if(!powerMgr.isIgnoringBatteryOptimizations(MainActivity.mContext.getPackageName())) {
                        permitted = false;
                        break;
                    }
                }
                else if(ContextCompat.checkSelfPermission(context, permission_list[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission_list[i])) {
                        permitted = false;
                        break;
                    }
                }
            }
        }
        if(!permitted) {
            AlertDialog.Builder alertEvent = new AlertDialog.Builder(MainActivity.mContext)
                    .setTitle(context.getResources().getString(R.string.permission_title))
                    .setMessage(context.getResources().getString(R.string.permission_content))
                    .setPositiveButton(context.getResources().getString(R.string.permission_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm first requests the whole list, then runs isCheckPermission
                            // for the two special entries, which opens their settings screens if
                            // they are still unmet. An ActivityNotFoundException from a missing
                            // settings screen is only logged.
                            try {
                                ActivityCompat.requestPermissions(activity, permission_list, PERMISSION_OK);
                                if(permission_array.contains(android.Manifest.permission.FOREGROUND_SERVICE)) {
                                    isCheckPermission(android.Manifest.permission.FOREGROUND_SERVICE);
                                }
                                if(permission_array.contains(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                                    isCheckPermission(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                }
                            } catch(ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            alertEvent.setCancelable(false);
            alertEvent.create().show();
        }
    }

    /**
     * Chooses an explanation string for permit, and ACCESS_COARSE_LOCATION or any permission not
     * listed gets an empty message. Confirm opens this app's details screen, and falls back to the
     * general applications list when no activity handles that screen. Cancel only shows a toast.
     */
    private void permissionConfirm(String permit){
        String msg = "";

        if(permit.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            msg = "";
        }else if(permit.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            msg = context.getResources().getString(R.string.permission_content_file);
        }else if(permit.equals(android.Manifest.permission.CAMERA)) {
            msg = context.getResources().getString(R.string.permission_content_camera);
        }else if(permit.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)){
            msg = context.getResources().getString(R.string.permission_content_location);
        }else if(permit.equals(android.Manifest.permission.READ_PHONE_STATE)){
            msg = context.getResources().getString(R.string.permission_content_phonestate);
        }else if(permit.equals(android.Manifest.permission.READ_CALL_LOG)){
            msg = context.getResources().getString(R.string.permission_content_calllog);
        }

        AlertDialog.Builder alertEvent = new AlertDialog.Builder(MainActivity.mContext)
                .setTitle(context.getResources().getString(R.string.permission_title))
                .setMessage(msg)
                .setPositiveButton(context.getResources().getString(R.string.permission_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + MainActivity.mContext.getPackageName()));
                            MainActivity.mContext.startActivity(intent);
                        } catch(ActivityNotFoundException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            MainActivity.mContext.startActivity(intent);
                        }
                    }
                }).setNegativeButton(context.getResources().getString(R.string.permission_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.mContext, MainActivity.mContext.getResources().getString(R.string.permission_toast),Toast.LENGTH_SHORT).show();
                    }
                });
        // Non-cancelable, so the dialog closes only through one of its two buttons.
        alertEvent.setCancelable(false);
        alertEvent.create().show();
    }

}
