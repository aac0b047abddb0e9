/*
 * Static helpers for an Activity: one closes the activity together with its task where the
 * platform supports it, and one checks read and write storage permission, requesting both when
 * either is missing.
 */
package com.calnotor.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class ActivityUtil {
    private static final String TAG = "ActivityUtil";
    public static void finishAndRemoveTask(Activity activity) {
        // finishAndRemoveTask exists only from API 21 (LOLLIPOP); older devices fall back to
        // finish(), which closes the activity without removing its task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG,String.format("finishAndRemoveTask() finishAndRemoveTask %d",activity.getTaskId()));
            activity.finishAndRemoveTask();
        }else{
            Log.d(TAG,String.format("finishAndRemoveTask() finish %d",activity.getTaskId()));
            activity.finish();
        }
    }

    public static boolean checkStoragePermission(Activity activity, int requestId){
        String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Both permissions must be held for true.
        boolean granted = (PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, readPermission))
                && (PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, writePermission));
        if(!granted){
            // The request is asynchronous and its answer comes back to the activity tagged with
            // requestId, so false here means the user has been asked but has not yet answered.
            ActivityCompat.requestPermissions(activity,new String[]{readPermission,writePermission},requestId);
        }
        return granted;
    }
}
