/*
 * Holds the listener interface that subclasses use to report either a stream URL or a failure.
 */
package com.oblavan.musicdownloader.connect;

public class AudioConnector {
    public interface OnConnectionCompleteListener {
        void onConnectionSuccess(String connectionURL);
        void onConnectionError(Exception e);
    }
}
