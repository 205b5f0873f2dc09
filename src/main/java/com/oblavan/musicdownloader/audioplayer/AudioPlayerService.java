/*
 * Runs audio playback as a started and bound Android service. Commands arrive as Intent extras in
 * onStartCommand and go to playSource, setSource, playList, playNext or playPrev, each of which
 * resolves the source's URI through verifySourceUri before handing it to the AudioPlayer. Player
 * events come back through listeners registered in initAudioPlayer, which refresh the single
 * foreground notification and forward to the optional Callbacks client. The fields audioSourceList
 * and currentSourceListIndex hold the playlist position shared by navigation, auto-advance and the
 * have* queries, with -1 meaning no list. release() clears that state, drops the wake lock, leaves
 * the foreground and stops the service, whose onDestroy then frees the player.
 */
package com.oblavan.musicdownloader.audioplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.connect.AudioConnector;
import com.oblavan.musicdownloader.connect.M4AAudioConnector;
import com.oblavan.musicdownloader.view.AudioPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("ALL")
public class AudioPlayerService extends Service {
    /**
     * Tag passed to PowerManager when the partial wake lock is created in acquireWakeLock or
     * releaseWakelock.
     */
    private static final String WAKELOCK_TAG = "MusicDownloader:AudioPlayerService";

    /**
     * Returned from onBind so a client bound in the same process can reach this instance and call
     * setCallbacks, getAudioPlayer and the have* queries directly.
     */
    public class ServiceBinder extends Binder {
        public AudioPlayerService getService () { return AudioPlayerService.this; }
    }

    /**
     * Listener for a bound client, set through setCallbacks; every call site checks for null, so
     * with no client the events only update the notification. The haveNext and havePrev flags are
     * computed from the playlist at the moment of each call.
     */
    public interface Callbacks {
        void onPrepared(AudioPlayer audioPlayer, boolean havePlayList, boolean haveNext, boolean havePrev);
        void onStart(AudioPlayer audioPlayer);
        void onProgressUpdate(AudioPlayer audioPlayer, long progress, int progressPercentage);
        void onBufferingUpdate(AudioPlayer audioPlayer, long bufferedTime, int bufferedPercentage);
        void onCompletion(AudioPlayer audioPlayer);
        void onError(Exception e);
        void onSeek(AudioPlayer audioPlayer);
        void onPause(AudioPlayer audioPlayer);
        void onNavigate(AudioPlayer audioPlayer, boolean haveNext, boolean havePrev);
    }

    /**
     * Continuation for verifySourceUri; at most one of its methods runs per lookup, and none if
     * release() clears the stored callback first.
     */
    interface VerifySourceUriCallback {
        void onVerifyOk(AudioSource audioSource);
        void onVerifyError(Exception e);
    }

    /**
     * Key of the string extra that selects the action in onStartCommand; the COMMAND_ values below
     * are the values it checks, and any other value has no effect.
     */
    public static final String COMMAND = "command";
    public static final String COMMAND_PLAY_SOURCE = "command_play_source";
    public static final String COMMAND_PLAY_CURRENT = "command_play_current";
    public static final String COMMAND_SET_SOURCE = "command_set_source";
    public static final String COMMAND_PLAY_LIST = "command_play_list";
    public static final String COMMAND_PAUSE = "command_pause";
    public static final String COMMAND_SEEK = "command_seek";
    public static final String COMMAND_SEMI_RELEASE = "command_semi_release";
    public static final String COMMAND_PLAY_NEXT = "command_play_next";
    public static final String COMMAND_PLAY_PREV = "command_play_prev";
    /**
     * Extra keys read in onStartCommand; the seek target and list index default to -1 when absent,
     * and -1 blocks a seek and means no list position.
     */
    public static final String PARAM_AUDIO_SOURCE = "param_audio_source";
    public static final String PARAM_SEEK_TARGET = "param_seek_target";
    public static final String PARAM_AUDIO_SOURCE_LIST = "param_audio_source_list";
    public static final String PARAM_AUDIO_SOURCE_LIST_INDEX = "param_audio_source_list_index";

    /**
     * Current playlist, null when a single source is playing or after release; playList stores the
     * list it is given rather than a copy.
     */
    private ArrayList<AudioSource> audioSourceList;
    /**
     * Position in audioSourceList, or -1 when there is none; haveNext, havePrev and havePlayList
     * all treat -1 as having no playlist.
     */
    private int currentSourceListIndex;
    private ServiceBinder serviceBinder = new ServiceBinder();
    private AudioPlayer audioPlayer;
    private Callbacks callbacks;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private AudioPlayerNotification playerNotification;
    /**
     * True from the start of verifySourceUri until its callback has run; onStartCommand ignores
     * every command except semi release while it is set.
     */
    private boolean verifying;
    /**
     * Holds the pending verify continuation; release() nulls it so that a connector result
     * arriving later is discarded by the null checks in verifySourceUri.
     */
    private VerifySourceUriCallback verifySourceUriCallback;
    /**
     * Tracks whether startForeground was called after the last stopForeground, so onStartCommand
     * can re-post the loading notification after release.
     */
    private boolean foreground;

    public AudioPlayerService () {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Wires each AudioPlayer event to a notification update plus the matching Callbacks method;
     * the status text is progress/duration in mm:ss, so 65000 ms of 200000 ms gives 01:05/03:20.
     */
    private void initAudioPlayer () {
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setStartOnPrepared(true);
        audioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(AudioPlayer audioPlayer) {
                // The prepared state shows the pause label and a 0 percent bar before the client
                // is told whether list navigation is possible.
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.pause) + " • "+durationTemp, 0, false, notificationIntent()));
                if (callbacks != null) {
                    callbacks.onPrepared(audioPlayer, havePlayList(), haveNext(), havePrev());
                }
            }
        });
        audioPlayer.setOnProgressUpdateListener(new AudioPlayer.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(AudioPlayer audioPlayer, long progress, int progressPercentage) {
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.playing) + " • "+durationTemp, progressPercentage, false, notificationIntent()));
                if (callbacks != null) {
                    callbacks.onProgressUpdate(audioPlayer, progress, progressPercentage);
                }
            }
        });
        audioPlayer.setOnBufferingUpdateListener(new AudioPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(AudioPlayer audioPlayer, long bufferedTime, int bufferedPercentage) {
                if (callbacks != null) {
                    callbacks.onBufferingUpdate(audioPlayer, bufferedTime, bufferedPercentage);
                }
            }
        });
        audioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AudioPlayer audioPlayer) {
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.pause) + " • "+durationTemp, 0, false, notificationIntent()));
                if (callbacks != null) {
                    callbacks.onCompletion(audioPlayer);
                }

                // Auto-advance uses the same test as haveNext. With 3 entries at index 1, 1 + 1 <
                // 3 plays index 2; at index 2 the test fails and playback stops after the last
                // track.
                if (audioSourceList != null && currentSourceListIndex != -1 && currentSourceListIndex + 1 < audioSourceList.size()) {
                    playNext();
                }
            }
        });
        audioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                AudioPlayerService.this.onError(e);
            }
        });
        audioPlayer.setOnStartListener(new AudioPlayer.OnStartListener() {
            @Override
            public void onStart(AudioPlayer audioPlayer, long progress, int progressPercentage) {
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.playing) + " • "+durationTemp, progressPercentage, false, notificationIntent()));
                if (callbacks != null) {
                    callbacks.onStart(audioPlayer);
                }
            }
        });
        audioPlayer.setOnPauseListener(new AudioPlayer.OnPauseListener() {
            @Override
            public void onPause(AudioPlayer audioPlayer, long progress, int progressPercentage) {
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.pause) + " • "+durationTemp, progressPercentage, false, notificationIntent()));
                if (callbacks != null) {
                    callbacks.onPause(audioPlayer);
                }
            }
        });
        audioPlayer.setOnSeekListener(new AudioPlayer.OnSeekListener() {
            @Override
            public void onSeek(AudioPlayer audioPlayer, long progress, int progressPercentage) {
                String durationTemp = formatTime(audioPlayer.getProgress() / 1000) + "/" + formatTime(audioPlayer.getDuration() / 1000);
                // The label follows isPlaying because a seek can happen while paused or while
                // playing.
                if (audioPlayer.isPlaying()) {
                    foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.playing) + " • "+durationTemp, progressPercentage, false, notificationIntent()));
                }else {
                    foregroundNotify(playerNotification.notificationProgress(audioPlayer.getCurrentSource().getName(), getString(R.string.pause) + " • "+durationTemp, progressPercentage, false, notificationIntent()));
                }
                if (callbacks != null) {
                    callbacks.onSeek(audioPlayer);
                }
            }
        });
        // A semi release from the player tears down the service state through release(); the
        // player object itself is freed later in onDestroy.
        audioPlayer.setOnSemiReleaseListener(new AudioPlayer.OnSemiReleaseListener() {
            @Override
            public void onSemiRelease(AudioPlayer audioPlayer) {
                release();
            }
        });
    }

    /**
     * Order matters: release() runs before callbacks.onError, so the client already sees
     * havePlayList() false and no pending verification.
     */
    private void onError (Exception e) {
        Log.e(AudioPlayerService.class.getName(), Log.getStackTraceString(e));
        ToastCompat.showText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);

        release();

        if (callbacks != null) {
            callbacks.onError(e);
        }
    }

    /**
     * Resets the playlist and verification state, frees the wake lock and removes the
     * notification. stopSelf ends the started state, and onDestroy follows once no client remains
     * bound.
     */
    public void release () {
        verifying = false;
        currentSourceListIndex = -1;
        audioSourceList = null;
        verifySourceUriCallback = null;

        releaseWakelock();
        foregroundRemove();

        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service enters the foreground with a loading notification straight away, before any
        // command is handled.
        playerNotification = new AudioPlayerNotification(this, AudioPlayerNotification.getForegroundNotificationId());
        foregroundNotify(playerNotification.notification(getString(R.string.loading), null, notificationIntent()));

        // -1 marks no playlist; it is set before initAudioPlayer so the listeners start from that
        // state.
        currentSourceListIndex = -1;
        verifying = false;

        initAudioPlayer();
    }

    /**
     * release() stops the service but keeps the player, so its media resources are freed here.
     */
    @Override
    public void onDestroy() {
        audioPlayer.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Each command holds a partial wake lock so playback and the network lookups continue with
        // the screen off; only release() lets it go.
        acquireWakeLock();

        // After release() has removed the notification, the next command brings the service back
        // to the foreground first.
        if (!foreground) {
            foregroundNotify(playerNotification.notification(getString(R.string.loading), null, notificationIntent()));
        }

        if (intent != null) {
            String command = intent.getStringExtra(COMMAND);
            long seekTarget = intent.getLongExtra(PARAM_SEEK_TARGET, -1);
            ArrayList<AudioSource> audioSourceList = intent.getParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST);
            int audioSourceListIndex = intent.getIntExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);
            AudioSource audioSource = intent.getParcelableExtra(PARAM_AUDIO_SOURCE);

            // While a URI lookup is pending, these commands are dropped without notice, so a
            // second play request cannot start a competing verification.
            if (!verifying) {
                if (command.equals(COMMAND_PLAY_SOURCE) && audioSource != null) {
                    playSource(audioSource);
                }else if (command.equals(COMMAND_PLAY_CURRENT)) {
                    audioPlayer.play();
                }else if (command.equals(COMMAND_PAUSE)) {
                    audioPlayer.pause();
                }else if (command.equals(COMMAND_SEEK) && seekTarget != -1) {
                    audioPlayer.seekTo(seekTarget);
                }else if (command.equals(COMMAND_SET_SOURCE) && audioSource != null) {
                    setSource(audioSource);
                }else if (command.equals(COMMAND_PLAY_LIST) && audioSourceList != null) {
                    playList(audioSourceList, audioSourceListIndex);
                }else if (command.equals(COMMAND_PLAY_NEXT)) {
                    playNext();
                }else if (command.equals(COMMAND_PLAY_PREV)) {
                    playPrev();
                }
            }

            // Semi release is checked outside the verifying guard, so it can also interrupt a
            // pending lookup.
            if (command.equals(COMMAND_SEMI_RELEASE)) {
                audioPlayer.semiRelease();
            }
        }

        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays a standalone source. Any current playback is paused and the playlist is cleared, so
     * auto-advance and next/prev no longer apply.
     */
    private void playSource (AudioSource audioSource) {
        if (audioPlayer.isPrepared() && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        currentSourceListIndex = -1;
        audioSourceList = null;

        verifySourceUri(audioSource, new VerifySourceUriCallback() {
            @Override
            public void onVerifyOk(AudioSource audioSource) {
                audioPlayer.setSource(audioSource);
            }

            @Override
            public void onVerifyError(Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Swaps the source without touching the playlist or its index, so the navigation state
     * reported to the client before the new URI is resolved stays unchanged.
     */
    private void setSource (AudioSource audioSource) {
        if (audioPlayer.isPrepared() && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        if (havePlayList()) {
            if (callbacks != null) {
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
            }
        }

        verifySourceUri(audioSource, new VerifySourceUriCallback() {
            @Override
            public void onVerifyOk(AudioSource audioSource) {
                AudioPlayerService.this.audioPlayer.setSource(audioSource);
            }

            @Override
            public void onVerifyError(Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Takes over the given list and starts at currentIndex, announcing the navigation state before
     * the lookup completes.
     */
    private void playList (ArrayList<AudioSource> audioSourceList, int currentIndex) {
        if (audioPlayer.isPrepared() && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        this.audioSourceList = audioSourceList;
        this.currentSourceListIndex = currentIndex;
        if (callbacks != null) {
            callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
        }

        verifySourceUri(this.audioSourceList.get(currentSourceListIndex), new VerifySourceUriCallback() {
            @Override
            public void onVerifyOk(AudioSource audioSource) {
                AudioPlayerService.this.audioPlayer.setSource(audioSource);
            }

            @Override
            public void onVerifyError(Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Advances one entry when possible; otherwise it still calls onNavigate, so at the last index
     * the client is told haveNext is false.
     */
    private void playNext () {
        if (haveNext()) {
            if (audioPlayer.isPrepared() && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }

            // The index is moved before onNavigate so the reported flags describe the new
            // position: index 0 of 3 becomes 1, with next and prev both true.
            currentSourceListIndex++;
            if (callbacks != null) {
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
            }

            verifySourceUri(this.audioSourceList.get(currentSourceListIndex), new VerifySourceUriCallback() {
                @Override
                public void onVerifyOk(AudioSource audioSource) {
                    audioPlayer.setSource(audioSource);
                }

                @Override
                public void onVerifyError(Exception e) {
                    onError(e);
                }
            });
        }else {
            if (callbacks != null) {
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
            }
        }
    }

    /**
     * Mirror of playNext stepping backwards; at index 0 only the navigation state is reported.
     */
    private void playPrev () {
        if (havePrev()) {
            if (audioPlayer.isPrepared() && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }

            currentSourceListIndex--;
            if (callbacks != null) {
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
            }

            verifySourceUri(this.audioSourceList.get(currentSourceListIndex), new VerifySourceUriCallback() {
                @Override
                public void onVerifyOk(AudioSource audioSource) {
                    audioPlayer.setSource(audioSource);
                }

                @Override
                public void onVerifyError(Exception e) {
                    onError(e);
                }
            });
        }else {
            if (callbacks != null) {
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
            }
        }
    }

    /**
     * A source that already has a URI is passed on synchronously. Otherwise M4AAudioConnector
     * looks up a play URI by the source's id, and the result is stored on the source before
     * continuing. The loading notification is shown in both cases.
     */
    private void verifySourceUri (AudioSource audioSource, VerifySourceUriCallback callback) {
        verifySourceUriCallback = callback;
        verifying = true;
        foregroundNotify(playerNotification.notification(getString(R.string.loading), null, notificationIntent()));

        if (audioSource.getUri() != null) {
            verifySourceUriCallback.onVerifyOk(audioSource);
            verifying = false;
        }else {
            M4AAudioConnector.tryConnectAudio(audioSource.getId(), new AudioConnector.OnConnectionCompleteListener() {
                @Override
                public void onConnectionSuccess(String playUri) {
                    // A null callback means release() ran while the lookup was pending, so the
                    // late result is ignored and verifying keeps the false value release set.
                    if (verifySourceUriCallback != null) {
                        audioSource.setUri(Uri.parse(playUri));
                        verifySourceUriCallback.onVerifyOk(audioSource);
                        verifying = false;
                    }
                }

                @Override
                public void onConnectionError(Exception e) {
                    if (verifySourceUriCallback != null) {
                        verifySourceUriCallback.onVerifyError(e);
                        verifying = false;
                    }
                }
            });
        }
    }

    /**
     * The lock is created once and reused; the isHeld check keeps repeated commands to a single
     * outstanding acquire, so one release frees it.
     */
    private void acquireWakeLock () {
        if (wakeLock == null) {
            powerManager =  (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Creates the lock if needed only so the isHeld test can run; a lock that is not held is left
     * alone.
     */
    private void releaseWakelock () {
        if (wakeLock == null) {
            powerManager =  (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Intent targeting AudioPlayerActivity, passed to every notification built in this service.
     */
    private Intent notificationIntent () {
        return new Intent(this, AudioPlayerActivity.class);
    }

    /* ACCESSOR */

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * True only with a non-empty list and a position; an empty list gives false even when an index
     * is set.
     */
    public boolean havePlayList () {
        return audioSourceList != null && audioSourceList.size() > 0 && currentSourceListIndex != -1;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isVerifying() {
        return verifying;
    }

    /**
     * With 3 entries, index 0 or 1 gives true and index 2 gives false.
     */
    public boolean haveNext () {
        return audioSourceList != null && currentSourceListIndex != -1 && currentSourceListIndex < audioSourceList.size() - 1;
    }

    public boolean havePrev () {
        return audioSourceList != null && currentSourceListIndex != -1 && currentSourceListIndex > 0;
    }

    /**
     * The same id is used each time, so each call replaces the one notification instead of adding
     * another.
     */
    public void foregroundNotify (Notification notification) {
        foreground = true;
        startForeground(AudioPlayerNotification.getForegroundNotificationId(),
                notification);
    }

    /**
     * Passing true also removes the notification from the status bar.
     */
    public void foregroundRemove () {
        foreground = false;
        stopForeground(true);
    }

    /**
     * Takes seconds, not milliseconds, and does not wrap minutes into hours, so 3725 gives 62:05.
     */
    private String formatTime (long time) {
        long min = time / 60;
        long sec = time % 60;
        @SuppressLint("DefaultLocale") String ret = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        return ret;
    }

}
