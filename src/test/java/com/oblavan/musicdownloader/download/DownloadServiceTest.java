/*
 * Runs DownloadService end to end against a local VideoSiteServer stub. Each test restores
 * MainActivity with one saved result row, clicks that row's download button and runs the service
 * intent the click started through a Robolectric ServiceController. The tests wait until the
 * service stops itself, then check the saved file in the download folder from preferences and the
 * notification titled with the file's name. For MP3 they also check that conversion leaves nothing
 * in the cache directory. The format is chosen through the download-format preference before the
 * click.
 */
package com.oblavan.musicdownloader.download;

import static com.oblavan.musicdownloader.MainLooperWait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mivovia.audiodecipher.stub.VideoSiteServer;
import com.google.gson.Gson;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.connect.SearchConnector;
import com.oblavan.musicdownloader.data.MainData;
import com.oblavan.musicdownloader.view.CancelDownloadActivity;
import com.oblavan.musicdownloader.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final VideoSiteServer site = new VideoSiteServer();
    private Application app;
    private SharedPreferences preferences;
    private File dir;

    @Before
    public void setUp() throws Exception {
        site.start();
        site.pointJExtractorHere();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // a folder that does not exist yet
        dir = new File(Environment.getExternalStorageDirectory(), "Songs");
        // This path is stored as the download folder, so each successful download also shows that
        // the service makes the folder it writes into.
        preferences.edit().putString(app.getString(R.string.pref_key_download_dir), dir.getPath()).apply();
        // The permissions are granted on the application before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void downloadButtonSavesM4AThenOpus() throws Exception {
        ServiceController<DownloadService> service = startService(clickDownload());
        until(stopped(service));
        byte[] audio;
        // The expected bytes are fetched straight from the stub's stream URL for 141, the same
        // stream the M4A connector picks.
        try (InputStream input = new URL(site.streamUrl(141)).openStream()) {
            audio = input.readAllBytes();
        }
        assertArrayEquals(audio, Files.readAllBytes(new File(dir, "Song.m4a").toPath()));
        // The notification is looked up by the file name as its title, and its text must be the
        // completion string.
        assertEquals(app.getString(R.string.download_complete), text(notification("Song.m4a")));

        setFormat(DownloadFormats.OPUS);
        service = startService(clickDownload());
        until(stopped(service));
        // The OPUS file is compared with the same bytes, so the test expects the stub to serve one
        // body for both streams.
        assertArrayEquals(audio, Files.readAllBytes(new File(dir, "Song.opus").toPath()));
    }

    @Test
    public void sameFileWhileDownloadingIsRefused() {
        Intent intent = clickDownload();
        ServiceController<DownloadService> service = startService(intent);
        // The same intent, sent again as start id 2 while the first download runs, must be refused
        // with a toast and must not add a second notification.
        service.withIntent(intent).startCommand(0, 2);
        assertEquals(app.getString(R.string.file_already_downloading), ShadowToast.getTextOfLatestToast());
        until(stopped(service));
        assertEquals(1, notifications().size());
    }

    @Test
    public void connectorErrorIsNotifiedAsFailure() {
        site.setFailing(true);
        ServiceController<DownloadService> service = startService(clickDownload());
        until(stopped(service));
        assertEquals(app.getString(R.string.download_failed), text(notification("Song.m4a")));
        // A failed connection leaves no file behind.
        assertFalse(new File(dir, "Song.m4a").exists());
    }

    @Test
    public void cancelRemovesPartialFileAndNotification() throws Exception {
        ServiceController<DownloadService> service = startService(clickDownload());
        File file = new File(dir, "Song.m4a");
        // nothing idles the main looper until the cancel is delivered (the activity is only
        // created), so the download cannot complete before it
        long deadline = System.currentTimeMillis() + 20000;
        // This polls the file system without idling the main looper, so only work outside it moves
        // on; once the partial file exists, the download has begun.
        while (!file.exists()) {
            assertTrue("no partial file", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }

        // Tapping the running download's notification must start CancelDownloadActivity for that
        // file.
        notification("Song.m4a").contentIntent.send();
        Intent cancelIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("Song.m4a", cancelIntent.getStringExtra(CancelDownloadActivity.CD_FILENAME));
        Robolectric.buildActivity(CancelDownloadActivity.class, cancelIntent).create();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Answering Yes starts the service again, and that intent is delivered to the same running
        // service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // The notification is gone as soon as the cancel command returns, and it stays gone after
        // the service stops and the partial file is deleted.
        assertTrue(notifications().isEmpty());
        until(stopped(service));
        until(() -> !file.exists());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void mp3IsConvertedByFfmpeg() throws Exception {
        setFormat(DownloadFormats.MP3);
        ServiceController<DownloadService> service = startService(clickDownload());
        until(stopped(service));
        assertEquals(app.getString(R.string.download_complete), text(notification("Song.mp3")));
        byte[] mp3 = Files.readAllBytes(new File(dir, "Song.mp3").toPath());
        // ffmpeg's MP3 muxer starts the file with an ID3v2 tag
        assertEquals("ID3", new String(mp3, 0, 3, "US-ASCII"));
        // An empty cache directory means the conversion removed its temporary files.
        assertEquals(0, app.getCacheDir().list().length);
    }

    /**
     * Brings MainActivity up with one saved result row, as it restores its list, clicks the row's
     * download button and returns the service intent it asked to start.
     */
    private Intent clickDownload() {
        ArrayList<AudioSource> items = new ArrayList<>();
        items.add(new AudioSource("abc", "Song"));
        MainData data = new MainData(items, 0, "", View.GONE, false, "", new SearchConnector.Data(null, null, 1, false));
        // The data is saved as JSON under the main-data key, where MainActivity reads its list
        // back when it starts.
        preferences.edit().putString(app.getString(R.string.pref_key_main_data), new Gson().toJson(data)).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (DownloadFormats.MP3.equals(preferences.getString(app.getString(R.string.pref_key_download_format), null)))
            // MP3 stays chosen only when the support check finds conversion supported
            until(() -> preferences.getBoolean(app.getString(R.string.pref_key_conv_support), false));
        // The idle lets the restored list be bound before the row's view holder is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recView = activity.findViewById(R.id.recView);
        recView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDownload).performClick();
        // Robolectric records the started service instead of running it, so the test starts it
        // itself.
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<DownloadService> startService(Intent intent) {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
        // The first command uses flags 0 and start id 1; later commands in these tests use start
        // id 2.
        service.startCommand(0, 1);
        return service;
    }

    private void setFormat(String format) {
        preferences.edit().putString(app.getString(R.string.pref_key_download_format), format).apply();
    }

    private static BooleanSupplier stopped(ServiceController<DownloadService> service) {
        // This is true once the service has called stopSelf, which these tests take as the end of
        // its work.
        return () -> shadowOf(service.get()).isStoppedBySelf();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification(String title) {
        for (Notification notification : notifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                return notification;
        // When no posted notification has this title, the helper fails and names the title.
        throw new AssertionError("no notification for " + title);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null", so the assert reports it
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
