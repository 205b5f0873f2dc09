/*
 * Builds playback-state notifications on the Playing channel. One builder is reused across calls,
 * so each call overwrites the title, text, intent and progress left by the one before.
 * notificationProgress adds a 0 to 100 progress bar and notification removes any bar. Both return
 * the built Notification for the caller to post instead of posting it themselves. On Android N and
 * later the subtext goes in the sub-text slot and the notification joins a fixed group; on older
 * versions the same text is shown as content text.
 */
package com.oblavan.musicdownloader.audioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblavan.android_util.NotificationUtil;
import com.oblavan.musicdownloader.R;

/**
 * Audio player state notification util class
 */

public class AudioPlayerNotification {

    public static final String NOTIFICATION_CHANNEL_ID = "Playing";
    public static final String NOTIFICATION_GROUP_ID = "PlayingGroup";

    private Context context;
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Shared builder; fields a method does not set keep their earlier values, such as the small
     * icon and priority set in the constructor.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Used both as the request code of each PendingIntent and as the id that cancel removes.
     */
    private int notificationId;

    public AudioPlayerNotification(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;
        // Sets the fixed parts once and requests the channel at low importance before any
        // notification is built.
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManagerCompat = NotificationManagerCompat.from(context);
        NotificationUtil.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    public Notification notificationProgress(String text, String subText, int progress, boolean indeterminate, Intent intent) {
        mBuilder.setContentTitle(text);
        mBuilder.setContentIntent(getPendingIntent(intent));
        // Only the first posting under this id alerts, so frequent progress updates stay silent.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);
        // The max is fixed at 100, so progress is a percent: 40 fills 40% of the bar; with
        // indeterminate set, the value is ignored.
        mBuilder.setProgress(100, progress, indeterminate);
        // Each branch puts subText in exactly one of the two slots and nulls the other, because
        // the builder still holds whatever the previous call set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
            mBuilder.setSubText(subText);
            mBuilder.setContentText(null);
        } else {
            mBuilder.setContentText(subText);
            mBuilder.setSubText(null);
        }
        return mBuilder.build();
    }

    public Notification notification(String text, String subText, Intent intent) {
        // setProgress(0, 0, false) removes any bar left by notificationProgress, and
        // setOnlyAlertOnce(false) lets this notification alert again.
        mBuilder.setContentTitle(text)
                .setOngoing(false)
                .setSubText(subText)
                .setContentIntent(getPendingIntent(intent))
                .setProgress(0, 0, false)
                .setOnlyAlertOnce(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
            mBuilder.setSubText(subText);
            mBuilder.setContentText(null);
        } else {
            mBuilder.setContentText(subText);
            mBuilder.setSubText(null);
        }
        return mBuilder.build();
    }

    private PendingIntent getPendingIntent(Intent intent) {
        if (intent != null) {
            // Using the notification id as the request code keeps the intents of different
            // instances apart; FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // intent.
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // With no intent, the content intent is cleared, so tapping the notification opens
            // nothing.
            return null;
        }
    }

    public void cancel() {
        // Removes only the notification posted under this instance's id.
        notificationManagerCompat.cancel(notificationId);
    }

    /**
     * Fixed id shared by all instances and separate from the per-instance notificationId.
     */
    public static int getForegroundNotificationId() {
        return -2;
    }
}
