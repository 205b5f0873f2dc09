package com.oblavan.android_util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts other apps: the store, mail, a browser, a viewer or a share target. A missing app is
 * logged, never thrown.
 */
public class IntentUtil {

    private static final String MARKET_URL = "market://details?id=";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Authority of the FileProvider that hands files to other apps, when the app declares one.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Opens the store page of packageName in the store app, or in a browser when no store app is
     * installed.
     */
    public static void intentGooglePlay(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
        if (!startActivity(context, intent)) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
        }
    }

    /**
     * Opens this app's own store page.
     */
    public static void intentRateApp(Context context) {
        intentGooglePlay(context, context.getPackageName());
    }

    /**
     * Offers the mail apps, under chooserTitle, a new mail to email with the subject and body
     * filled in.
     */
    public static void intentMailTo(Context context, String email, String subject, String body, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Offers the browsers, under chooserTitle, to open url.
     */
    public static void intentShowOnBrowser(Context context, String url, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Opens the file in an app that views mimeType. With chooser, the apps are always offered under
     * chooserTitle; without it the user's default app opens the file, and the chooser is shown
     * only when no app takes the intent directly.
     */
    public static void openWithActivity(Context context, File file, String mimeType, boolean chooser, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (chooser || !startActivity(context, intent)) {
            startActivity(context, Intent.createChooser(intent, chooserTitle));
        }
    }

    /**
     * Offers the file, typed as mimeType, to the apps that can receive it, under chooserTitle.
     */
    public static void intentShare(Context context, File file, String mimeType, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * From Android N a file:// uri may not leave the app, so a content:// uri of the app's
     * FileProvider is used when the manifest declares one (authority: package name +
     * ".fileprovider"). Otherwise, and on older versions, the plain file uri.
     */
    private static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
            if (context.getPackageManager().resolveContentProvider(authority, 0) != null) {
                try {
                    return FileProvider.getUriForFile(context, authority, file);
                } catch (IllegalArgumentException e) {
                    // The file lies outside the provider's configured paths.
                    Log.e(IntentUtil.class.getName(), Log.getStackTraceString(e));
                }
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * A context that is not an activity can start one only in a new task. Returns false when no
     * app takes the intent.
     */
    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(IntentUtil.class.getName(), Log.getStackTraceString(e));
            return false;
        }
    }
}
