// Stand-in for ExoMedia's AudioPlayer: plays through android.media.MediaPlayer and passes its
// callbacks on to ExoMedia's listeners.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

public class AudioPlayer {
    private Context context;
    private MediaPlayer mediaPlayer;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompletionListener onSeekCompletionListener;
    private OnBufferUpdateListener onBufferUpdateListener;
    private OnErrorListener onErrorListener;

    /**
     * The source MediaPlayer holds, null until setDataSource succeeds.
     */
    private Uri uri;
    /**
     * True from MediaPlayer's prepared callback until reset, stop, release or an error. Commands
     * and getters that MediaPlayer only allows once prepared are skipped or answer 0 before that.
     * Getters may be called from other threads.
     */
    private volatile boolean prepared;
    /**
     * The target of a seek that MediaPlayer has not completed yet, -1 when none. Like ExoMedia,
     * the position reads as the target as soon as the seek is asked for.
     */
    private volatile long seekPosition = -1;

    public AudioPlayer(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared();
                // MediaPlayer reports buffering only for streamed sources; a local one is fully
                // buffered once prepared.
                if (prepared && uri != null && !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())
                        && onBufferUpdateListener != null)
                    onBufferUpdateListener.onBufferingUpdate(100);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                seekPosition = -1;
                if (onSeekCompletionListener != null)
                    onSeekCompletionListener.onSeekComplete();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onBufferUpdateListener != null)
                    onBufferUpdateListener.onBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // MediaPlayer is in its error state now: it needs a reset before it plays again.
                prepared = false;
                reportError(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
                // Handled here, so MediaPlayer does not report a completion after it.
                return true;
            }
        });
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        onSeekCompletionListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        onBufferUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * Replaces the current source. A source that MediaPlayer refuses goes to the error listener.
     * prepareAsync() loads it.
     */
    public void setDataSource(Uri uri) {
        reset();
        if (uri == null)
            return;
        try {
            mediaPlayer.setDataSource(context, uri);
            this.uri = uri;
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * The prepared listener is called once MediaPlayer has loaded the source.
     */
    public void prepareAsync() {
        if (uri == null)
            return;
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            reportError(e);
        }
    }

    public void start() {
        if (prepared)
            mediaPlayer.start();
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Stops playback; prepareAsync() loads the same source again.
     */
    public void stopPlayback() {
        if (prepared) {
            prepared = false;
            mediaPlayer.stop();
        }
    }

    public void seekTo(long milliseconds) {
        if (prepared) {
            seekPosition = milliseconds;
            mediaPlayer.seekTo((int) milliseconds);
        }
    }

    public void reset() {
        prepared = false;
        seekPosition = -1;
        uri = null;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        uri = null;
        mediaPlayer.release();
    }

    public long getCurrentPosition() {
        if (!prepared)
            return 0;
        return seekPosition >= 0 ? seekPosition : mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    private void reportError(Exception e) {
        if (onErrorListener != null)
            onErrorListener.onError(e);
    }
}
