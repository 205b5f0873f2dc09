/*
 * Holds an ExoMedia AudioPlayer and forwards calls to it. Every call that changes player state or
 * registers a listener is wrapped in a Runnable and passed to SyncHandler.mainThreadHandler, while
 * the four getters read the player directly on the calling thread. The player itself is created
 * inside such a Runnable in the constructor, so every later method depends on that Runnable having
 * run before it dereferences corePlayer. The listener types are ExoMedia's own, and AudioPlayer
 * adapts them to its interfaces.
 */
package com.oblavan.musicdownloader.audioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.oblavan.android_util.classes.SyncHandler;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

/**
 * Simple audio player class, wrapper for ExoPlayer
 */

public class AudioPlayerCoreWrapper {

    /**
     * Assigned only inside the constructor's Runnable, and null until that Runnable has run.
     */
    private com.devbrackets.android.exomedia.AudioPlayer corePlayer;

    public AudioPlayerCoreWrapper(final Context context) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer = new com.devbrackets.android.exomedia.AudioPlayer(context);
                // Plays on the music stream type, so the media volume applies to it.
                corePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        });
    }

    /**
     * Each argument is final so the Runnable can capture it and register it when it runs.
     */
    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setOnCompletionListener(onCompletionListener);
            }
        });
    }

    public void setOnSeekCompletionListener(final OnSeekCompletionListener onSeekCompletionListener) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setOnSeekCompletionListener(onSeekCompletionListener);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setOnPreparedListener(onPreparedListener);
            }
        });
    }

    public void setOnBufferUpdateListener(final OnBufferUpdateListener onBufferUpdateListener) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setOnBufferUpdateListener(onBufferUpdateListener);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setOnErrorListener(onErrorListener);
            }
        });
    }

    public void pause() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.pause();
            }
        });
    }

    /**
     * Calls ExoMedia's stopPlayback, which is a separate path from reset and release.
     */
    public void stop() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.stopPlayback();
            }
        });
    }

    public void start() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.start();
            }
        });
    }

    public void seekTo(final long position) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.seekTo(position);
            }
        });
    }

    public void reset() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.reset();
            }
        });
    }

    /**
     * The wrapper keeps its reference afterwards; AudioPlayer drops the wrapper itself once this
     * call has been issued.
     */
    public void release() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.release();
            }
        });
    }

    /**
     * The outcome arrives through the prepared or error listener, so those should be registered
     * before this call.
     */
    public void prepareAsync() {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.prepareAsync();
            }
        });
    }

    /**
     * Must come before prepareAsync; AudioPlayer.setSource calls the two in that order.
     */
    public void setDataSource(final Uri uri) {
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.setDataSource(uri);
            }
        });
    }

    /**
     * Unlike the methods above, this and the getters below are not sent to the main thread; they
     * read the player on whatever thread calls them.
     */
    public long getCurrentPosition() {
        return corePlayer.getCurrentPosition();
    }

    public long getDuration() {
        return corePlayer.getDuration();
    }

    public boolean isPlaying() {
        return corePlayer.isPlaying();
    }

    public int getAudioSessionId() {
        return corePlayer.getAudioSessionId();
    }
}
