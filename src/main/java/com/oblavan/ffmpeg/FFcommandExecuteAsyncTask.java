package com.oblavan.ffmpeg;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

/**
 * Runs one command in a process and reports its output to the handler line by line. ffmpeg writes
 * its log to stderr and ends each progress line with '\r', so both streams are read and a line ends
 * at '\r' or '\n'. The whole output goes to onSuccess (exit status 0) or onFailure, then onFinish.
 * A run stopped by sendQuitSignal goes to onFailure, though ffmpeg then exits with 0.
 */
class FFcommandExecuteAsyncTask extends AsyncTask<Void, String, Boolean> implements FFtask {

    private static final String LOG_FFMPEG = "FFMPEG";

    private final String[] cmd;
    private final Map<String, String> environment;
    private final long timeout;
    private final FFcommandExecuteResponseHandler handler;
    private final ShellCommand shellCommand = new ShellCommand();
    private final StringBuilder output = new StringBuilder();

    private volatile Process process;
    private volatile boolean completed = false;
    private volatile boolean quitSignalSent = false;

    FFcommandExecuteAsyncTask(String[] cmd, Map<String, String> environment, long timeout,
                              FFcommandExecuteResponseHandler handler) {
        this.cmd = cmd;
        this.environment = environment;
        this.timeout = timeout;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        if (handler != null) {
            handler.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread timeoutWatch = null;
        try {
            process = shellCommand.run(cmd, environment);
            if (process == null) {
                return false;
            }
            final Process runningProcess = process;

            // Ends the process once the timeout has passed; interrupted when the process ends first.
            timeoutWatch = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                        Log.d(LOG_FFMPEG, "timeout, process destroyed");
                        runningProcess.destroy();
                    } catch (InterruptedException ignored) {}
                }
            };
            timeoutWatch.setDaemon(true);
            timeoutWatch.start();

            // stdout is read on its own thread so that neither stream can fill up and stall the
            // process.
            Thread stdoutReader = new Thread() {
                @Override
                public void run() {
                    readLines(runningProcess.getInputStream());
                }
            };
            stdoutReader.start();
            readLines(runningProcess.getErrorStream());
            stdoutReader.join();

            return runningProcess.waitFor() == 0 && !quitSignalSent;
        } catch (InterruptedException e) {
            Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
            if (process != null) {
                process.destroy();
            }
            return false;
        } finally {
            if (timeoutWatch != null) {
                timeoutWatch.interrupt();
            }
            completed = true;
        }
    }

    /**
     * Adds each non-empty line of the stream to the output and publishes it, until the stream ends.
     */
    private void readLines(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    addLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            addLine(line.toString());
            reader.close();
        } catch (IOException e) {
            Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
        }
    }

    private void addLine(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        synchronized (output) {
            output.append(line).append("\n");
        }
        publishProgress(line);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (handler != null) {
            for (String line : values) {
                handler.onProgress(line);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (handler != null) {
            String message;
            synchronized (output) {
                message = output.toString();
            }
            if (success) {
                handler.onSuccess(message);
            } else {
                handler.onFailure(message);
            }
            handler.onFinish();
        }
    }

    /**
     * ffmpeg reads 'q' on its input as a request to stop and finish the output.
     */
    @Override
    public void sendQuitSignal() {
        Process runningProcess = process;
        if (runningProcess != null && !completed) {
            quitSignalSent = true;
            try {
                OutputStream input = runningProcess.getOutputStream();
                input.write('q');
                input.flush();
            } catch (IOException e) {
                Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public boolean isProcessCompleted() {
        return completed;
    }

    /**
     * Destroys the process; the handler then gets onFailure and onFinish. False when it has
     * already ended or has not started.
     */
    @Override
    public boolean killRunningProcess() {
        Process runningProcess = process;
        if (runningProcess == null || completed) {
            return false;
        }
        runningProcess.destroy();
        return true;
    }
}
