/*
 * Asks the AudioDecipher library for the streams behind a URL and passes the URL of the first
 * stream found, in the order 251, 171, 250, 249, to the listener. If none of these tags is
 * present, or the library calls onError, the listener gets an exception with the localized
 * audio_connection_error text. Each callback call ends in exactly one listener call.
 */
package com.oblavan.musicdownloader.connect;

import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.application.App;
import com.github.mivovia.audiodecipher.AudioDecipher;
import com.github.mivovia.audiodecipher.models.AudioStreamItem;

import java.util.List;

public class OPUSAudioConnector extends AudioConnector{
    public static void tryConnectAudio(String url, OnConnectionCompleteListener connectionCompleteListener){
        new AudioDecipher(url, new AudioDecipher.Callback() {
            @Override
            public void onSuccess(List<AudioStreamItem> list) {
                AudioStreamItem streamItem;
                // Each nested lookup runs only when the one before it found nothing. For a list
                // with tags 250 and 249, the search picks 250.
                if( (streamItem = findFormat(list, 251)) == null ){
                    if( (streamItem = findFormat(list, 171)) == null ){
                        if( (streamItem = findFormat(list, 250)) == null ) {
                            if ((streamItem = findFormat(list, 249)) == null) {
                                connectionCompleteListener.onConnectionError(new Exception(App.getInstance().getResources().getString(R.string.audio_connection_error)));
                                return;
                            }
                        }
                    }
                }
                connectionCompleteListener.onConnectionSuccess(streamItem.getUrl());
            }

            @Override
            public void onError(Exception e) {
                // The library's own exception is discarded, and a NullPointerException thrown
                // while reporting is swallowed.
                try {
                    connectionCompleteListener.onConnectionError(new Exception(App.getInstance().getResources().getString(R.string.audio_connection_error)));
                } catch (NullPointerException ignored) {}
            }
        });
    }

    /**
     * This is a linear scan that returns the earliest item with a matching tag, or null when none
     * matches.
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
