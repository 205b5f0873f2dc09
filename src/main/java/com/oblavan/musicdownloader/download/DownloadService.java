package com.oblavan.musicdownloader.download;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.NotificationUtil;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.view.CancelDownloadActivity;

import java.io.File;
import java.util.Locale;

/**
 * Downloads the sources it is sent, one notification for each (the download id is the
 * notification id), and stops once no download is left.
 */
public class DownloadService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "Download";
    /**
     * The player's foreground notification is -2 and download ids start at 1.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = -3;

    /**
     * Kept across service restarts, so a new download does not replace the notification of an
     * earlier one.
     */
    private static int lastDownloadId = 0;

    private Downloads downloads;
    private NotificationManagerCompat notificationManagerCompat;
    private SharedPreferences preferences;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloads = new Downloads();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManagerCompat = NotificationManagerCompat.from(this);
        NotificationUtil.createNotificationChannel(this, NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Every start comes from startForegroundService, so each one goes to the foreground at
        // once, also after stopForeground when the last download ended.
        startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setContentTitle(getString(R.string.downloading))
                .build());

        if (intent != null) {
            String action = intent.getStringExtra("ds_action");
            if ("action_download".equals(action)) {
                AudioSource audioSource = intent.getParcelableExtra("ds_download_source");
                String destDir = intent.getStringExtra("ds_dest_dir");
                if (audioSource != null && destDir != null)
                    download(audioSource, new File(destDir));
            } else if ("action_cancel_download".equals(action)) {
                cancel(intent.getIntExtra("ds_download_id", 0));
            }
        }

        // A refused or unknown request leaves nothing to do.
        stopIfEmpty();
        return START_NOT_STICKY;
    }

    private void download(AudioSource audioSource, File dir) {
        String format = preferences.getString(getString(R.string.pref_key_download_format), DownloadFormats.M4A);
        // The format names are also the file extensions.
        File file = new File(dir, FileUtil.parseToFilename(audioSource.getName()) + "." + format.toLowerCase(Locale.US));

        if (downloads.containsFile(file)) {
            ToastCompat.showText(getApplicationContext(), getString(R.string.file_already_downloading), Toast.LENGTH_SHORT);
            return;
        }

        int id = ++lastDownloadId;
        DownloadTask downloadTask = new DownloadTask(getApplicationContext(), id, audioSource, file, format, new DownloadTask.Callbacks() {
            @Override
            public void onProgress(DownloadTask downloadTask, boolean converting, int progress) {
                notifyProgress(downloadTask, getString(converting ? R.string.converting : R.string.downloading), progress);
            }

            @Override
            public void onComplete(DownloadTask downloadTask) {
                notifyEnd(downloadTask, getString(R.string.download_complete));
                downloads.remove(downloadTask.getId());
                stopIfEmpty();
            }

            @Override
            public void onError(DownloadTask downloadTask, Exception e) {
                Log.e(DownloadService.class.getName(), Log.getStackTraceString(e));
                notifyEnd(downloadTask, getString(R.string.download_failed));
                downloads.remove(downloadTask.getId());
                stopIfEmpty();
            }
        });
        downloads.add(id, downloadTask);
        notifyProgress(downloadTask, getString(R.string.downloading), -1);
        downloadTask.start();
    }

    private void cancel(int id) {
        DownloadTask downloadTask = downloads.get(id);
        if (downloadTask != null) {
            downloadTask.cancel();
            downloads.remove(id);
            notificationManagerCompat.cancel(id);
        }
    }

    /**
     * stopSelf(lastStartId) keeps the service for a start that has not been handled yet.
     */
    private void stopIfEmpty() {
        if (downloads.isEmpty()) {
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    // ongoing notification; a tap asks whether to cancel the download
    private void notifyProgress(DownloadTask downloadTask, String text, int progress) {
        Intent intent = new Intent(this, CancelDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CancelDownloadActivity.CD_FILENAME, downloadTask.getFile().getName());
        intent.putExtra(CancelDownloadActivity.CD_DOWNLOAD_ID, downloadTask.getId());
        // The download id is the request code, so each notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, downloadTask.getId(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManagerCompat.notify(downloadTask.getId(), new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setContentTitle(downloadTask.getFile().getName())
                .setContentText(text)
                .setProgress(100, Math.max(progress, 0), progress < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    // final notification, under the same id, with no tap action
    private void notifyEnd(DownloadTask downloadTask, String text) {
        notificationManagerCompat.notify(downloadTask.getId(), new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setContentTitle(downloadTask.getFile().getName())
                .setContentText(text)
                .build());
    }
}
