/*
 * Constructing an AudioDecipher immediately starts a background thread that extracts audio streams
 * for the given id and reports them through Callback.
 */
package com.github.mivovia.audiodecipher;

import android.util.Log;

import com.github.mivovia.audiodecipher.models.AudioStreamItem;

import java.util.List;

public class AudioDecipher {
    public AudioDecipher(final String id, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List<AudioStreamItem> list = new JExtractor().extract(id).getStreamingData().getAudioStreamItems();
                    // An empty list goes to onError; both callbacks run on that worker thread,
                    // never the caller's.
                    if (list.size() > 0)
                        callback.onSuccess(list);
                    else
                        callback.onError(new Exception("Not suitable format found"));
                } catch (Exception e) {
                    // Any exception, including one from the chained getters, is logged and then
                    // forwarded.
                    Log.e(AudioDecipher.class.getName(), Log.getStackTraceString(e));
                    callback.onError(e);
                }
            }
        }.start();
    }

    public interface Callback {
        public void onSuccess(List<AudioStreamItem> list);
        public void onError(Exception e);
    }
}
