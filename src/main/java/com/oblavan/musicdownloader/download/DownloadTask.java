package com.oblavan.musicdownloader.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblavan.ffmpeg.EncodeOptions;
import com.oblavan.ffmpeg.MP3Encoder;
import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.connect.AudioConnector;
import com.oblavan.musicdownloader.connect.M4AAudioConnector;
import com.oblavan.musicdownloader.connect.OPUSAudioConnector;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download: resolves the stream of the source, saves it and, for MP3, converts the saved M4A
 * stream. Every callback runs on the main thread, and none runs after cancel(). Errors are
 * logged by the receiver of onError.
 */
public class DownloadTask {

    private static final int TIMEOUT = 15000;
    /**
     * Progress is reported at most once a second, so the notification updates stay within the
     * rate the system accepts.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    public interface Callbacks {
        /**
         * progress is a percentage, or -1 while the size is unknown.
         */
        void onProgress(DownloadTask downloadTask, boolean converting, int progress);
        void onComplete(DownloadTask downloadTask);
        void onError(DownloadTask downloadTask, Exception e);
    }

    private Context context;
    private int id;
    private AudioSource audioSource;
    private String format;
    private File file;
    /**
     * Where the stream is saved: the file itself, or for MP3 an intermediate M4A in the cache.
     */
    private File downloadFile;
    private Callbacks callbacks;
    private Handler mainHandler;
    private MP3Encoder encoder;
    private volatile boolean cancelled;
    private long lastProgressTime;

    public DownloadTask(Context context, int id, AudioSource audioSource, File file, String format, Callbacks callbacks) {
        this.context = context;
        this.id = id;
        this.audioSource = audioSource;
        this.file = file;
        this.format = format;
        this.callbacks = callbacks;
        mainHandler = new Handler(Looper.getMainLooper());
        if (format.equals(DownloadFormats.MP3))
            downloadFile = new File(context.getCacheDir(), "download_" + id + ".m4a");
        else
            downloadFile = file;
    }

    public void start() {
        AudioConnector.OnConnectionCompleteListener listener = new AudioConnector.OnConnectionCompleteListener() {
            @Override
            public void onConnectionSuccess(String connectionURL) {
                if (!cancelled)
                    download(connectionURL);
            }

            @Override
            public void onConnectionError(Exception e) {
                postError(e);
            }
        };

        // MP3 is made from the M4A stream.
        if (format.equals(DownloadFormats.OPUS))
            OPUSAudioConnector.tryConnectAudio(audioSource.getId(), listener);
        else
            M4AAudioConnector.tryConnectAudio(audioSource.getId(), listener);
    }

    // save the stream on a background thread
    private void download(final String url) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    // the folder is made if missing; if it can't be, writing the file fails
                    file.getParentFile().mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                        throw new IOException("Download of " + file.getName() + " failed: HTTP " + code);

                    // -1 when the server does not send the length; progress is then unknown.
                    long length = connection.getContentLength();
                    input = connection.getInputStream();
                    output = new FileOutputStream(downloadFile);
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int count;
                    reportProgress(false, length > 0 ? 0 : -1);
                    while (!cancelled && (count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                        if (length > 0)
                            reportProgress(false, (int) (total * 100 / length));
                    }
                    output.close();
                    output = null;

                    if (cancelled) {
                        downloadFile.delete();
                    } else if (format.equals(DownloadFormats.MP3)) {
                        // The encoder is started from the main thread, like the AsyncTask it runs.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled)
                                    convert();
                                else
                                    downloadFile.delete();
                            }
                        });
                    } else {
                        postComplete();
                    }
                } catch (Exception e) {
                    downloadFile.delete();
                    postError(e);
                } finally {
                    closeQuietly(output);
                    closeQuietly(input);
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }.start();
    }

    // convert the saved M4A stream to the MP3 file, then remove the M4A
    private void convert() {
        lastProgressTime = 0;
        encoder = new MP3Encoder();
        encoder.encode(context, downloadFile, file, new EncodeOptions(), new MP3Encoder.Callback() {
            @Override
            public void onCancel() {
                downloadFile.delete();
                file.delete();
            }

            @Override
            public void onSuccess() {
                downloadFile.delete();
                postComplete();
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Exception e) {
                downloadFile.delete();
                file.delete();
                postError(e);
            }

            @Override
            public void onStart(long duration) {
                reportProgress(true, 0);
            }

            @Override
            public void onProgress(String rawText, int progress, long time, long duration, long size) {
                reportProgress(true, progress);
            }
        });
    }

    /**
     * Stops the download or the conversion; the partial files are removed by the work being
     * stopped.
     */
    public void cancel() {
        cancelled = true;
        if (encoder != null)
            encoder.cancel();
    }

    private void reportProgress(final boolean converting, final int progress) {
        long now = System.currentTimeMillis();
        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
            lastProgressTime = now;
            post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onProgress(DownloadTask.this, converting, progress);
                }
            });
        }
    }

    /**
     * A file finished just as its download was cancelled is removed too, since its notification is
     * already gone.
     */
    private void postComplete() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled)
                    callbacks.onComplete(DownloadTask.this);
                else
                    file.delete();
            }
        });
    }

    private void postError(final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(DownloadTask.this, e);
            }
        });
    }

    // run on the main thread, unless cancelled by then
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled)
                    runnable.run();
            }
        });
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            Log.e(DownloadTask.class.getName(), Log.getStackTraceString(e));
        }
    }

    public int getId() {
        return id;
    }

    public File getFile() {
        return file;
    }
}
