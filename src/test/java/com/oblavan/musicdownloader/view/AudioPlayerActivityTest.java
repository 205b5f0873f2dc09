/*
 * Robolectric tests of the audio player screen against a real AudioPlayerService instance and a
 * local stub stream server. setUp starts the server, makes every shadow media player report a 125
 * s duration, creates the service and registers its binder so the activity's bindService reaches
 * that same instance. Tests open the player with intents built the way the main screen or a file
 * viewer builds them. await then forwards queued service commands and idles the main looper until
 * the wanted state holds. Views are read from the latest dialog, which is where these tests find
 * the player controls.
 */
package com.oblavan.musicdownloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chibde.visualizer.BarVisualizer;
import com.chibde.visualizer.LineBarVisualizer;
import com.chibde.visualizer.LineVisualizer;
import com.chibde.visualizer.SquareBarVisualizer;
import com.github.mivovia.audiodecipher.stub.VideoSiteServer;
import com.google.gson.Gson;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioPlayerService;
import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.connect.SearchConnector;
import com.oblavan.musicdownloader.data.MainData;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * 125000 ms shows as 02:05, and at 65 s the notification progress is 65000 * 100 / 125000 =
     * 52.
     */
    private static final int DURATION = 125000;

    private Application app;
    private VideoSiteServer server;
    private AudioPlayerService service;
    private AudioPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new VideoSiteServer();
        server.start();
        server.pointJExtractorHere();
        // Each data source reports this duration with no preparation delay, so prepare completes
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        Intent bind = new Intent(app, AudioPlayerService.class);
        // With the binder registered, the shadow application answers bindService for this intent
        // with the service created above instead of building another one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioPlayerService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a fresh one.
        server.stop();
    }

    @Test
    public void playResultResolvesIdAndShowsProgress() {
        start(playList(0, "First song", "Second song"));
        await(() -> playing());

        // The played URI must be the stub server's stream URL, showing the result id was resolved
        // through the server before playback.
        assertEquals(Uri.parse(server.streamUrl(141)), service.getAudioPlayer().getCurrentSource().getUri());
        assertEquals("First song", text(R.id.txtFileName));
        assertEquals("02:05", text(R.id.txtTimeTotal));
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
        // At index 0 of a two-item list there is a next item but no previous one.
        assertTrue(view(R.id.btnNext).isEnabled());
        assertFalse(view(R.id.btnPrev).isEnabled());

        // Advancing the looper by 65 s moves the shadow player's position, so the elapsed label,
        // the seek bar and the notification all read 65000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65000));
        assertEquals("01:05", text(R.id.txtTimeElap));
        assertEquals(65000, ((IndicatorSeekBar) view(R.id.skbAudioProgress)).getProgress());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("First song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing • 01:05/02:05", subText(notification));
        assertEquals(52, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void controlsPauseSeekNavigateAndClose() {
        start(playList(0, "First song", "Second song", "Third song"));
        await(() -> playing());

        click(R.id.btnPause);
        await(() -> view(R.id.btnPlay).getVisibility() == View.VISIBLE);
        assertFalse(playing());
        // No looper time has passed yet, so the paused notification still shows 00:00 elapsed.
        assertEquals("Paused • 00:00/02:05", subText(shadowOf(service).getLastForegroundNotification()));
        click(R.id.btnPlay);
        await(() -> playing() && view(R.id.btnPause).getVisibility() == View.VISIBLE);

        IndicatorSeekBar bar = (IndicatorSeekBar) view(R.id.skbAudioProgress);
        // A tap at half the track asks for about 62500 ms, and the 50000 to 75000 window below
        // allows for padding and rounding in the bar.
        drag(bar, 0.5f);
        // Seeking finishes asynchronously, so the bar and player positions are compared only once
        // isSeeking is false.
        await(() -> !service.getAudioPlayer().isSeeking());
        assertEquals(bar.getProgress(), service.getAudioPlayer().getProgress());
        assertTrue(bar.getProgress() > 50000 && bar.getProgress() < 75000);
        // Elapsed text is minutes and seconds of the bar position, for example 62500 ms gives
        // 01:02.
        assertEquals(String.format("%02d:%02d", bar.getProgress() / 60000, bar.getProgress() / 1000 % 60),
                text(R.id.txtTimeElap));

        click(R.id.btnNext);
        // Next and Prev each restart playback on the neighbouring item, and the middle item
        // enables both buttons.
        await(() -> playing() && text(R.id.txtFileName).equals("Second song"));
        assertTrue(view(R.id.btnNext).isEnabled() && view(R.id.btnPrev).isEnabled());
        click(R.id.btnPrev);
        await(() -> playing() && text(R.id.txtFileName).equals("First song"));
        assertFalse(view(R.id.btnPrev).isEnabled());

        // the end of the song plays the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        // Idling for the full DURATION carries First song to its end, and completion must start
        // Second song without any click.
        await(() -> playing() && text(R.id.txtFileName).equals("Second song"));

        // Closing must stop the service itself, finish the screen and remove the foreground
        // notification.
        click(R.id.btnClose);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        assertFalse(playing());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void dismissKeepsPlayingAndPlayerButtonBringsItBack() {
        // commit writes synchronously, so the activity reads the setting on its first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_visualization_enabled), true).commit();
        // Index 1 is the middle of three items, so both navigation buttons are enabled when the
        // player button reopens the screen later.
        ActivityController<AudioPlayerActivity> first = start(playList(1, "First song", "Second song", "Third song"));
        await(() -> playing() && view(R.id.layVisContainer).getVisibility() == View.VISIBLE);
        ViewGroup visualizer = (ViewGroup) view(R.id.layVisContainer);
        assertTrue(visualizer.getChildAt(0) instanceof LineVisualizer);
        // Each click on layVisualizer moves to the next style: from LineVisualizer four clicks go
        // through LineBar, Bar and SquareBar back to LineVisualizer.
        for (Class<?> style : new Class<?>[]{LineBarVisualizer.class, BarVisualizer.class,
                SquareBarVisualizer.class, LineVisualizer.class}) {
            click(R.id.layVisualizer);
            assertTrue(style.isInstance(visualizer.getChildAt(0)));
        }

        click(R.id.btnDismiss);
        assertTrue(activity.isFinishing());
        // Dismiss finishes the activity and the controller destroys it; after 3 s of looper time
        // the service must still be playing.
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(playing());

        // The player button reopens the running player: elapsed 00:03 matches the 3 s idle, and
        // the style is LineVisualizer, where the cycle ended.
        start(playerButtonIntent());
        await(() -> ShadowDialog.getLatestDialog().isShowing() && text(R.id.txtFileName).equals("Second song"));
        assertEquals("00:03", text(R.id.txtTimeElap));
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
        assertTrue(view(R.id.btnNext).isEnabled() && view(R.id.btnPrev).isEnabled());
        assertTrue(((ViewGroup) view(R.id.layVisContainer)).getChildAt(0) instanceof LineVisualizer);
    }

    @Test
    public void playerButtonWithNothingLoadedSaysSoAndCloses() {
        // With nothing loaded in the service, the player button only shows a toast and finishes.
        start(playerButtonIntent());
        await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.no_source_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openAudioFilePlaysItsFolderSortedByName() throws Exception {
        // Three files with audio extensions and one text file go into the same folder.
        File dir = app.getExternalFilesDir("Music");
        for (String name : new String[]{"c.ogg", "notes.txt", "a.m4a", "b.mp3"})
            assertTrue(new File(dir, name).createNewFile());
        // Sorted by name the folder plays a.m4a, b.mp3, c.ogg and skips notes.txt, so b.mp3 has
        // both neighbours and c.ogg is last with Next disabled.
        start(viewIntent(Uri.fromFile(new File(dir, "b.mp3"))));
        await(() -> playing() && text(R.id.txtFileName).equals("b.mp3"));
        assertTrue(view(R.id.btnNext).isEnabled() && view(R.id.btnPrev).isEnabled());
        click(R.id.btnNext);
        await(() -> playing() && text(R.id.txtFileName).equals("c.ogg"));
        assertFalse(view(R.id.btnNext).isEnabled());

        // A file without an audio extension is refused with a toast and the screen closes.
        start(viewIntent(Uri.fromFile(new File(dir, "notes.txt"))));
        await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.format_not_supported), ShadowToast.getTextOfLatestToast());

        // A content URI has no folder to list: the shown name is its last path segment and Next is
        // hidden.
        start(viewIntent(Uri.parse("content://media/external/audio/media/7")));
        await(() -> playing() && text(R.id.txtFileName).equals("7"));
        assertEquals(View.INVISIBLE, view(R.id.btnNext).getVisibility());
    }

    @Test
    public void failingStreamListShowsConnectionErrorAndCloses() {
        // With the stub server failing, the activity closes with a connection error and the
        // service stops itself.
        server.setFailing(true);
        start(playList(0, "First song"));
        await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.audio_connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The intent a search result row's play button sends, with the results as the main screen restores them. */
    private Intent playList(int index, String... names) {
        // Sources get ids id0, id1 and so on in the order of the names given.
        ArrayList<AudioSource> results = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            results.add(new AudioSource("id" + i, names[i]));
        // The results are stored as MainData JSON in the preference the main screen restores from,
        // so it starts up already showing them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_main_data),
                new Gson().toJson(new MainData(results, 0, "", View.GONE, false, "",
                        new SearchConnector.Data("songs", null, 1, false)))).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recView = main.findViewById(R.id.recView);
        // findViewHolderForAdapterPosition only finds rows that setup has laid out, so index must
        // be one of the visible rows.
        recView.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.btnPlay).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent viewIntent(Uri uri) {
        // This is the intent a file viewer sends when opening a file or content URI with the
        // player.
        return new Intent(app, AudioPlayerActivity.class).setAction(Intent.ACTION_VIEW).setData(uri);
    }

    private Intent playerButtonIntent() {
        // The main screen's player button opens the player without a source list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPlayer).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<AudioPlayerActivity> start(Intent intent) {
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        // activity always points at the screen started last, which the finishing checks read.
        activity = controller.get();
        return controller;
    }

    private boolean playing() {
        // Playing counts only once the service has stopped verifying, so asserts never race the
        // service's own checks.
        return service.getAudioPlayer().isPlaying() && !service.isVerifying();
    }

    /** Delivers the commands sent to the service and runs the main looper until the condition holds. */
    private void await(BooleanSupplier condition) {
        // A 20 s wall-clock deadline bounds the wait, because the stub server and stream resolving
        // run on real threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // bindService also lands in the started list; only startForegroundService carries a command
            Intent started;
            // Robolectric only records startService calls here, so forwarding them to
            // onStartCommand is what makes player clicks reach the service.
            while ((started = shadowOf(app).getNextStartedService()) != null)
                if (started.hasExtra(AudioPlayerService.COMMAND))
                    service.onStartCommand(started, 0, 1);
            // Idling runs the main-thread work the commands and background threads posted before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Yielding gives the background threads time between polls.
            Thread.yield();
        }
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click lets handlers and service commands it posted run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(View bar, float fraction) {
        // x is the left padding plus the track width times fraction: width 1000, padding 20 on
        // each side and fraction 0.5 give 20 + 960 * 0.5 = 500.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long time = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap, which jumps the bar to that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private View view(int id) {
        // Every lookup goes through ShadowDialog's latest dialog, so a dialog opened later by the
        // app would shadow the player's views.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String subText(Notification notification) {
        // The sub text holds the state and times, for example Playing • 01:05/02:05.
        return notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
    }
}
