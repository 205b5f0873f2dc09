/*
 * Drives one audio stream through AudioPlayerCoreWrapper and turns the core player's events into
 * this class's own listener interfaces. init registers handlers on the core once. setSource then
 * resets all per-source state, hands the URI to the core and starts asynchronous preparation, and
 * the core's prepared event sets the flag that play, pause and seekTo require. While playing, a
 * RepeatTask polls the position and reports progress; completion, pause and reset cancel it. Most
 * listener calls that pass the player happen only when the current source has a non-null name and
 * URI, and any NullPointerException they throw is swallowed.
 */
package com.oblavan.musicdownloader.audioplayer;

import android.content.Context;

import com.oblavan.android_util.classes.DelayTask;
import com.oblavan.android_util.classes.RepeatTask;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

/**
 * Simple audio player class, wrapper for ExoPlayer
 */

public class AudioPlayer {

    /**
     * Period given to the progress RepeatTask, which is created with an initial delay of 0.
     */
    public static final int PROGRESS_UPDATE_PERIOD = 500;

    private Context context;
    private AudioPlayerCoreWrapper audioPlayerCore;
    private RepeatTask progressTask;

    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnProgressUpdateListener onProgressUpdateListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnErrorListener onErrorListener;
    private OnStartListener onStartListener;
    private OnPauseListener onPauseListener;
    private OnSeekListener onSeekListener;
    private OnReleaseListener onReleaseListener;
    private OnSemiReleaseListener onSemiReleaseListener;

    /**
     * Set by setSource and setCurrentSource and cleared by reset; its name and URI must be
     * non-null for the guarded listeners to be called.
     */
    private AudioSource currentSource;

    /**
     * True only between the core's prepared event and the next reset; play, pause and seekTo do
     * nothing while it is false.
     */
    private boolean prepared;
    /**
     * Set by seekTo and cleared when the core reports the seek complete, on reset, or through
     * setSeeking.
     */
    private boolean seeking;
    /**
     * When true, the prepared handler calls play as soon as preparation finishes, so playback
     * starts without a separate call.
     */
    private boolean startOnPrepared;

    /**
     * Buffered length derived from the core's buffer percentage; recomputed only once prepared,
     * and zeroed by reset.
     */
    private int bufferLength;

    public AudioPlayer(Context context) {
        this.context = context;
        init();
    }

    /**
     * Creates the core and the progress task and registers the core listeners; setSource and reset
     * reuse this same core instead of creating a new one.
     */
    private void init() {
        audioPlayerCore = new AudioPlayerCoreWrapper(context);
        progressTask = new RepeatTask(progressRunnable(), 0, PROGRESS_UPDATE_PERIOD);
        audioPlayerCore.setOnCompletionListener(new com.devbrackets.android.exomedia.listener.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Stops progress reports first, so none fire after the track has ended.
                progressTask.cancel();

                // Rewinds to the start, so a later play begins from position 0 rather than from
                // the end.
                audioPlayerCore.seekTo(0);
                // The completion listener is called through a DelayTask with 500 rather than at
                // once, and the source check runs only when that task fires, so a reset in between
                // clears currentSource and suppresses the call.
                new DelayTask(new Runnable() {
                    @Override
                    public void run() {
                        if (onCompletionListener != null) {
                            if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                                try {
                                    onCompletionListener.onCompletion(AudioPlayer.this);
                                } catch (NullPointerException ignored) {
                                }
                            }
                        }
                    }
                }, 500).start();
            }
        });
        audioPlayerCore.setOnSeekCompletionListener(new OnSeekCompletionListener() {
            @Override
            public void onSeekComplete() {
                seeking = false;
            }
        });
        audioPlayerCore.setOnPreparedListener(new com.devbrackets.android.exomedia.listener.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Set before the listener is notified, so the listener can already call play,
                // pause or seekTo.
                prepared = true;
                if (onPreparedListener != null) {
                    if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                        try {
                            onPreparedListener.onPrepared(AudioPlayer.this);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
                // Auto-start happens only after the prepared listener has run.
                if (startOnPrepared) {
                    play();
                }
            }
        });
        audioPlayerCore.setOnBufferUpdateListener(new OnBufferUpdateListener() {
            @Override
            public void onBufferingUpdate(int percent) {
                // Before preparation the duration is not used, so the last value, 0 after reset,
                // is passed on. Example: 40 percent of a 200000 duration gives 0.4 * 200000 =
                // 80000.
                if (prepared) {
                    bufferLength = (int) ((percent / 100F) * getDuration());
                }

                // Unlike most callbacks here, this one is not gated on the current source and is
                // called even before preparation.
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(AudioPlayer.this, bufferLength, percent);
                }
            }
        });
        audioPlayerCore.setOnErrorListener(new com.devbrackets.android.exomedia.listener.OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                // Always returns false to the core, whatever the listener does.
                return false;
            }
        });
    }

    /**
     * The source must be non-null, since its URI is read directly. Reset clears the old source,
     * the progress task and the flags. prepared stays false until the core's prepared event, so
     * play calls made before then are ignored unless startOnPrepared is set.
     */
    public void setSource(AudioSource source) {
        reset();
        audioPlayerCore.setDataSource(source.getUri());
        prepared = false;
        currentSource = source;
        audioPlayerCore.prepareAsync();
    }

    /**
     * Ignored until prepared. Starts the core, restarts the periodic progress reports and passes
     * the position and percent to the start listener.
     */
    public void play() {
        if (prepared) {
            audioPlayerCore.start();
            progressTask.start();
            if (onStartListener != null) {
                if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                    try {
                        // Percent is position / duration * 100 in double, truncated by the int
                        // cast: 45000 of 180000 gives 0.25 * 100 = 25. A duration of 0 makes the
                        // division NaN or infinite, which the cast turns into 0 or
                        // Integer.MAX_VALUE.
                        onStartListener.onStart(AudioPlayer.this, audioPlayerCore.getCurrentPosition(), (int) (((double) audioPlayerCore.getCurrentPosition() / (double) audioPlayerCore.getDuration()) * 100));
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Ignored until prepared; cancels the progress task so no reports arrive while paused.
     */
    public void pause() {
        if (prepared) {
            audioPlayerCore.pause();
            progressTask.cancel();
            if (onPauseListener != null) {
                if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                    try {
                        onPauseListener.onPause(AudioPlayer.this, audioPlayerCore.getCurrentPosition(), (int) (((double) audioPlayerCore.getCurrentPosition() / (double) audioPlayerCore.getDuration()) * 100));
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Ignored until prepared. Marks seeking until the core reports the seek complete; the seek
     * listener gets the position read right after the request is issued.
     */
    public void seekTo(long millis) {
        if (prepared) {
            seeking = true;
            audioPlayerCore.seekTo(millis);
            if (onSeekListener != null) {
                if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                    try {
                        onSeekListener.onSeek(AudioPlayer.this, audioPlayerCore.getCurrentPosition(), (int) (((double) audioPlayerCore.getCurrentPosition() / (double) audioPlayerCore.getDuration()) * 100));
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Clears all per-source state but keeps the core for reuse; currentSource becomes null, which
     * silences the guarded listeners.
     */
    public void reset() {
        progressTask.cancel();
        audioPlayerCore.reset();
        seeking = false;
        prepared = false;
        currentSource = null;
        bufferLength = 0;
    }

    /**
     * Resets the player but keeps the core, so setSource can be called again; only the
     * semi-release listener sets it apart from reset.
     */
    public void semiRelease() {
        reset();
        if (onSemiReleaseListener != null) {
            onSemiReleaseListener.onSemiRelease(this);
        }
    }

    /**
     * reset runs first so the progress task is cancelled before the core is released and dropped;
     * afterwards isReleased returns true.
     */
    public void release() {
        reset();
        audioPlayerCore.release();
        audioPlayerCore = null;
        if (onReleaseListener != null) {
            onReleaseListener.onRelease();
        }
    }

    /**
     * Body of the repeating progress task; it reports only while a listener is set, the source is
     * valid and the core says it is playing.
     */
    private Runnable progressRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (onProgressUpdateListener != null) {
                    if (currentSource != null && currentSource.getName() != null && currentSource.getUri() != null) {
                        if (audioPlayerCore.isPlaying()) {
                            try {
                                onProgressUpdateListener.onProgressUpdate(AudioPlayer.this, audioPlayerCore.getCurrentPosition(), (int) (((double) audioPlayerCore.getCurrentPosition() / (double) audioPlayerCore.getDuration()) * 100));
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        };
    }

    public boolean isPlaying() {
        return audioPlayerCore.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
        this.onProgressUpdateListener = onProgressUpdateListener;
    }

    public long getDuration() {
        return audioPlayerCore.getDuration();
    }

    public long getProgress() {
        return audioPlayerCore.getCurrentPosition();
    }

    public Context getContext() {
        return context;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public long getBufferLength() {
        return bufferLength;
    }

    /**
     * True only after release, the only place the core reference is set to null.
     */
    public boolean isReleased() {
        return audioPlayerCore == null;
    }

    public AudioSource getCurrentSource() {
        return currentSource;
    }

    /**
     * Replaces the source record without touching the core; only the listener guards and
     * getCurrentSource see the change.
     */
    public void setCurrentSource(AudioSource currentSource) {
        this.currentSource = currentSource;
    }

    public void setOnStartListener(OnStartListener onStartListener) {
        this.onStartListener = onStartListener;
    }

    public void setOnPauseListener(OnPauseListener onPauseListener) {
        this.onPauseListener = onPauseListener;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public void setOnReleaseListener(OnReleaseListener onReleaseListener) {
        this.onReleaseListener = onReleaseListener;
    }

    public void setOnSemiReleaseListener(OnSemiReleaseListener onSemiReleaseListener) {
        this.onSemiReleaseListener = onSemiReleaseListener;
    }

    public boolean isStartOnPrepared() {
        return startOnPrepared;
    }

    /**
     * Read in the prepared handler, so it must be set before preparation finishes to take effect
     * for the current source.
     */
    public void setStartOnPrepared(boolean startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public int getAudioSessionId() {
        return audioPlayerCore.getAudioSessionId();
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    public interface OnPreparedListener {
        void onPrepared(AudioPlayer player);
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(AudioPlayer player, long currentMillis, int currentPercent);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AudioPlayer player, long currentMillis, int currentPercent);
    }

    public interface OnErrorListener {
        void onError(Exception e);
    }

    public interface OnStartListener {
        void onStart(AudioPlayer player, long currentMillis, int currentPercent);
    }

    public interface OnPauseListener {
        void onPause(AudioPlayer player, long currentMillis, int currentPercent);
    }

    public interface OnSeekListener {
        void onSeek(AudioPlayer player, long currentMillis, int currentPercent);
    }

    public interface OnReleaseListener {
        void onRelease();
    }

    public interface OnStatusChangeListener {
        void onStatusChange(AudioPlayer player, int status);
    }

    public interface OnSemiReleaseListener {
        void onSemiRelease(AudioPlayer player);
    }
}
