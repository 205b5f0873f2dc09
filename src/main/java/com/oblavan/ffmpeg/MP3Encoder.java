/*
 * Runs ffmpeg to convert one input file into an output file and turns its log output into Callback
 * events. encode builds the command line "-loglevel +level -y -i <input>", then the options'
 * parameters, then the output path. It resets the per-run counters and keeps the returned task so
 * that cancel can send it a quit signal. The handler parses the Duration, time= and size= fields
 * of each progress line into milliseconds and bytes. cancel and the handler share the cancel flag:
 * once it is set, failures are not reported as errors, and onCancel comes before onFinish.
 */
package com.oblavan.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.oblavan.android_util.Util;

import java.io.File;

public class MP3Encoder  {

    /**
     * Tag that the +level log option puts on error lines; onFailure keeps only the lines that
     * contain it and strips it off.
     */
    private static final String ERROR_TAG = "[error] ";
    /**
     * Task of the latest encode; cancel does nothing until an encode has started one.
     */
    private FFtask encodeTask;
    /**
     * Input duration from the Duration line, in milliseconds; the denominator of progress.
     */
    private long duration;
    /**
     * Encoded position from the latest time= field, in milliseconds.
     */
    private long time;
    /**
     * Output size from the latest size= field, converted from kB to bytes.
     */
    private long size;
    private int progress;
    /**
     * Set by cancel, then read by onFailure and onFinish so the end of the process is treated as a
     * cancellation.
     */
    private boolean cancel;

    /**
     * If checkBinaries fails, nothing runs and onError gets a fixed message. The fields hold state
     * for one run at a time, and each call resets them.
     */
    public void encode(Context c, File input, File output, EncodeOptions options, final Callback callback) {
        FFmpeg ffmpeg = FFmpeg.getInstance(c);
        if (ffmpeg.checkBinaries()) {
            String[] params = Util.concatArrays(new String[][]{
                    new String[]{
                            "-loglevel",
                            "+level",
                            "-y",
                            "-i",
                            input.getAbsolutePath()
                    },
                    options.getParams(),
                    new String[]{
                            output.getAbsolutePath()
                    }
            });

            // Reset so that values left over from a previous run don't show up in this run's first
            // progress report.
            duration = 0;
            size = 0;
            time = 0;
            progress = 0;
            cancel = false;

            Log.d(this.getClass().getName(), Util.arrayToString(params));

            encodeTask = ffmpeg.execute(params, new FFcommandExecuteResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess();
                }

                @Override
                public void onProgress(String message) {
                    Log.d(this.getClass().getName(), message);

                    // "Duration: HH:MM:SS.cc," -> milliseconds
                    if (message.contains("Duration:")) {
                        // Takes the text from two characters past the first colon up to the first
                        // comma; "  Duration: 00:03:25.47, start" gives "00:03:25.47".
                        String temp = Util.subStringCatch(
                                message,
                                message.indexOf(":") + 2,
                                message.indexOf(",")
                        );

                        // Fixed offsets pick hours, minutes, seconds and hundredths out of
                        // HH:MM:SS.cc; a field that fails to parse counts as 0.
                        int hh = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 0, 2), 0
                        );
                        int mm = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 3, 5), 0
                        );
                        int s = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 6, 8), 0
                        );
                        int cs = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 9, 11), 0
                        );

                        // 00:03:25.47 gives ((0 + 180 + 25) * 1000) + 470 = 205470 ms. onStart
                        // fires again for every line that contains "Duration:".
                        duration = ((((hh * 3600) + (mm * 60) + s) * 1000) + (cs * 10));

                        callback.onStart(duration);
                    }

                    // "time=HH:MM:SS.cc bitrate" -> milliseconds
                    if (message.contains("time=")) {
                        // Ends one character before "bitrate" to drop the separating space;
                        // "time=00:01:02.50 bitrate=" gives "00:01:02.50".
                        String temp = Util.subStringCatch(
                                message,
                                message.indexOf("time=") + 5,
                                message.indexOf("bitrate") - 1
                        );

                        int hh = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 0, 2), 0
                        );
                        int mm = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 3, 5), 0
                        );
                        int s = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 6, 8), 0
                        );
                        int cs = Util.parseIntWithDefault(
                                Util.subStringCatch(temp, 9, 11), 0
                        );

                        // 00:01:02.50 gives 62 * 1000 + 500 = 62500 ms.
                        time = ((((hh * 3600) + (mm * 60) + s) * 1000) + (cs * 10));
                    }

                    if (message.contains("size=")) {
                        // Number between "size=" and "kB", with padding trimmed; "size=     512kB"
                        // gives 512, which becomes 524288 bytes.
                        String temp = Util.subStringCatch(
                                message,
                                message.indexOf("size=") + 5,
                                message.indexOf("kB")
                        ).trim();

                        size = Util.parseIntWithDefault(temp, 0) * 1024;
                    }

                    // Recomputed on every line from the last known time and duration; 62500 of
                    // 205470 ms is 30.4, which truncates to 30.
                    progress = (int)(((double)time / (double)duration) * 100);

                    // No onProgress fires until a time= value above zero has been seen. After
                    // that, every line fires it with the latest values, even lines that have no
                    // time= field.
                    if (time > 0) {
                        callback.onProgress(
                                message,
                                progress,
                                time,
                                duration,
                                size
                        );
                    }
                }

                @Override
                public void onFailure(String message) {
                    // While the cancel flag is set, failures are never passed to onError.
                    if (!cancel) {
                        // The error message keeps only the tagged lines, joined with newlines; if
                        // no line is tagged, the Exception's message is empty.
                        String[] lines = message.split("\n");
                        StringBuilder sb = new StringBuilder();
                        for (String line : lines) {
                            if (line.contains(ERROR_TAG)) {
                                if (sb.length() > 0) {
                                    sb.append("\n").append(line.replace(ERROR_TAG, ""));
                                } else {
                                    sb.append(line.replace(ERROR_TAG, ""));
                                }
                            }
                        }
                        callback.onError(
                                new Exception(sb.toString())
                        );
                    }
                }

                @Override
                public void onFinish() {
                    // onCancel, when it applies, always comes before onFinish; onFinish fires
                    // whether or not the run was cancelled.
                    if (cancel) {
                        callback.onCancel();
                    }
                    callback.onFinish();
                }
            });
        } else {
            callback.onError(new Exception("Binaries check result ERROR"));
        }
    }

    /**
     * The flag is set before the quit signal is sent, so handler callbacks that follow already see
     * the cancellation.
     */
    public void cancel() {
        if (encodeTask != null) {
            cancel = true;
            encodeTask.sendQuitSignal();
        }
    }

    /**
     * onStart carries the duration in ms. onProgress carries the raw log line, a percent, time and
     * duration in ms, and size in bytes.
     */
    public interface Callback {
        void onCancel();
        void onSuccess();
        void onFinish();
        void onError(Exception e);
        void onStart(long duration);
        void onProgress(String rawText, int progress, long time, long duration, long size);
    }
}
