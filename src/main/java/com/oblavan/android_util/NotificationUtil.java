package com.oblavan.android_util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification helpers.
 */
public class NotificationUtil {

    /**
     * Creates the channel that notifications built with channelId are posted to. The id is also
     * the name the user sees in the settings. Channels exist only from Android O; below that this
     * does nothing. Creating an existing channel again changes nothing, so it is safe to call
     * before every use.
     * @param importance one of the NotificationManagerCompat.IMPORTANCE_ constants
     */
    public static void createNotificationChannel(Context context, String channelId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
