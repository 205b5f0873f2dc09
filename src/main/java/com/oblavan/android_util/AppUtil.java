package com.oblavan.android_util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

/**
 * Permission and package information helpers.
 */
public class AppUtil {

    private static final String[] RW_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] RECORD_AUDIO_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * True only when both reading and writing external storage are granted.
     */
    public static boolean hasRWPermissions(Context context) {
        return hasPermissions(context, RW_PERMISSIONS);
    }

    /**
     * Asks for reading and writing external storage. The answer comes to the activity's
     * onRequestPermissionsResult with requestCode, also when both are already granted.
     */
    public static void requestRWPermissions(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode, RW_PERMISSIONS);
    }

    public static boolean hasRecordAudioPermissions(Context context) {
        return hasPermissions(context, RECORD_AUDIO_PERMISSIONS);
    }

    public static void requestRecordAudioPermissions(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode, RECORD_AUDIO_PERMISSIONS);
    }

    /**
     * Asks for every given permission at once; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        // The support class, not com.oblavan.android_util.classes.ActivityCompat, which is an
        // activity.
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * versionCode of this app's manifest, or 0 if the package cannot be read.
     */
    public static long getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AppUtil.class.getName(), Log.getStackTraceString(e));
            return 0;
        }
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
