/*
 * Handle for a running ffmpeg process: ask it to quit, kill it, or poll it.
 */
package com.oblavan.ffmpeg;

public interface FFtask {

    void sendQuitSignal();

    boolean isProcessCompleted();

    boolean killRunningProcess();

}
