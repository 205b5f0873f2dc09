/*
 * Asks the AudioDecipher library for the streams behind a URL and reports one stream's URL to the
 * listener. The success callback looks for tag 141 first and falls back to 140. If neither tag is
 * present, or the library calls onError, the listener gets an exception whose message is the
 * localized audio_connection_error text.
 */
package com.oblavan.musicdownloader.connect;

import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.application.App;
import com.github.mivovia.audiodecipher.AudioDecipher;
import com.github.mivovia.audiodecipher.models.AudioStreamItem;

import java.util.List;

public class M4AAudioConnector extends AudioConnector{
    public static void tryConnectAudio(String url, OnConnectionCompleteListener connectionCompleteListener){
        new AudioDecipher(url, new AudioDecipher.Callback() {
            @Override
            public void onSuccess(List<AudioStreamItem> list) {
                AudioStreamItem streamItem;
                // The assignment inside the condition keeps the first match, so tag 140 is
                // searched only when no item has tag 141.
                if( (streamItem = findFormat(list, 141)) == null ){
                    if( (streamItem = findFormat(list, 140)) == null ){
                        connectionCompleteListener.onConnectionError(new Exception(App.getInstance().getResources().getString(R.string.audio_connection_error)));
                        return;
                    }
                }
                connectionCompleteListener.onConnectionSuccess(streamItem.getUrl());
            }

            @Override
            public void onError(Exception e) {
                // The library's exception is dropped, so the listener always sees the same
                // localized message; a NullPointerException while building or delivering it is
                // swallowed.
                try {
                    connectionCompleteListener.onConnectionError(new Exception(App.getInstance().getResources().getString(R.string.audio_connection_error)));
                } catch (NullPointerException ignored) {}
            }
        });
    }

    /**
     * Scans the list in order and returns the first item whose tag equals iTag; it returns null
     * when none matches, including for an empty list.
     */
    private static AudioStreamItem findFormat(List<AudioStreamItem> list, int iTag){
        for(AudioStreamItem item : list){
            if(item.getiTag() == iTag){
                return item;
            }
        }
        return null;
    }
}
