/*
 * Start and finish notifications shared by command response handlers.
 */
package com.oblavan.ffmpeg;

public interface ResponseHandler {

    void onStart();
    void onFinish();

}
