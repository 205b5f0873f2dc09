/*
 * Starts an external process with extra environment variables, retrying while the executable is
 * busy.
 */
package com.oblavan.ffmpeg;

import android.util.Log;

import java.util.Map;

class ShellCommand {

    private static final String LOG_FFMPEG = "FFMPEG";

    /**
     * Sleeps 500 ms and retries for as long as start fails with "Text file busy". Any other
     * exception is logged and null is returned, so callers must handle null. An interrupt during
     * the sleep propagates as InterruptedException.
     */
    Process run(String[] cmd, Map<String, String> envs) throws InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (envs != null) {
            pb.environment().putAll(envs);
        }
        while (true) {
            try {
                return pb.start();
            } catch (Exception e) {
                // retry while the binary is still held open for writing
                if (e.getMessage().contains("Text file busy")) {
                    Thread.sleep(500);
                }
                else {
                    Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
                    return null;
                }
            }
        }
    }
}
