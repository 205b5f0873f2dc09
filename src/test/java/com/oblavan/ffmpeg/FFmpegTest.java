/*
 * Runs the FFmpeg wrapper and MP3Encoder for real under Robolectric, feeding them WAV files that
 * silentWav builds on the fly. Every callback appends a short string to the shared events list.
 * Each test waits on that list through MainLooperWait.until, which idles the main looper between
 * checks, and then asserts on the list's order and contents. setUp clears the FFmpeg singleton so
 * that each test's getInstance binds to that test's application.
 */
package com.oblavan.ffmpeg;

import static com.oblavan.musicdownloader.MainLooperWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.oblavan.android_util.AppUtil;
import com.oblavan.musicdownloader.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {

    private Application app;
    /**
     * The callbacks fill this in call order and the assertions read it; it starts empty in every
     * test because JUnit makes a new test instance for each one.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: FFmpeg keeps the context of its first getInstance.
        Field instance = FFmpeg.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver argument is null; setAccessible lets reflection
        // write it whatever its access.
        instance.set(null, null);
    }

    @Test
    public void supportCheckAtStartSetsConversionSupportAndCachesItPerVersion() throws Exception {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The test relies on MainActivity's start to run the support check, then waits for the
        // conversion-support preference that the check ends by setting.
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> preferences.getBoolean(app.getString(R.string.pref_key_conv_support), false));
        // The done and result flags sit under keys suffixed with the version code, so for version
        // code 12 the suffix is _v12.
        String version = "_v" + AppUtil.getVersionCode(app);
        assertTrue(preferences.getBoolean(app.getString(R.string.pref_key_ffmpeg_support_test_done) + version, false));
        assertTrue(preferences.getBoolean(app.getString(R.string.pref_key_ffmpeg_support) + version, false));

        // The second check answers at once, on this thread, from the cache.
        FFmpeg.getInstance(app).checkSupport(new FFmpeg.FFmpegCheckSupportCallback() {
            public void onSupported() { events.add("supported"); }
            public void onNotSupported() { events.add("not supported"); }
        });
        // The single event is already there right after the call, with no looper idling, which
        // shows the answer came from the cached flags.
        assertEquals("[supported]", events.toString());
    }

    @Test
    public void encodeReportsDurationProgressAndSuccessAndWritesMp3() throws Exception {
        File output = new File(app.getExternalFilesDir(null), "tone.mp3");
        encode(silentWav("tone.wav", 1), output);
        until(finished());
        // A 1-second WAV reports a duration of 1000, so durations are in milliseconds. The first
        // progress line only has to begin with 10, which 100 also matches.
        assertEquals("start 1000", events.get(0));
        assertTrue(events.get(1).startsWith("progress 10"));
        assertEquals("[success, finish]", events.subList(events.size() - 2, events.size()).toString());
        byte[] head = new byte[3];
        new RandomAccessFile(output, "r").readFully(head);
        // The output is checked only by the tag at its head, not by its audio.
        assertEquals("ID3", new String(head, "US-ASCII"));
    }

    @Test
    public void unreadableInputReportsOnlyTheErrorLines() throws Exception {
        File input = new File(app.getExternalFilesDir(null), "bad.wav");
        FileOutputStream out = new FileOutputStream(input);
        out.write("not audio".getBytes("US-ASCII"));
        out.close();
        encode(input, new File(app.getExternalFilesDir(null), "bad.mp3"));
        until(finished());
        // Exactly two events means the error and the finish, so no start, progress or success is
        // reported for input that ffmpeg cannot read.
        assertEquals(2, events.size());
        // The message must carry ffmpeg's own complaint but none of the bracketed level tags, so
        // the encoder passes on only the text of error lines.
        assertTrue(events.get(0), events.get(0).startsWith("error ") && events.get(0).contains("Invalid data found")
                && !events.get(0).contains("[info]") && !events.get(0).contains("[error]"));
    }

    @Test
    public void cancelReportsCancelThenFinish() throws Exception {
        // 36000 seconds at 16000 bytes a second is 576,000,000 data bytes, which still fits in an
        // int and is long enough that the run is still going when cancel arrives.
        MP3Encoder encoder = encode(silentWav("long.wav", 36000), new File(app.getExternalFilesDir(null), "long.mp3"));
        // More than one event means that start and at least one progress line have come, so ffmpeg
        // is running when cancel is called.
        until(() -> events.size() > 1);
        encoder.cancel();
        until(finished());
        assertEquals("[cancel, finish]", events.subList(events.size() - 2, events.size()).toString());
        assertFalse(events.contains("success"));
    }

    @Test
    public void supportTestKeepsTheCallersFileAndFailsARunStoppedPartway() throws Exception {
        FFmpeg ffmpeg = FFmpeg.getInstance(app);
        assertTrue(ffmpeg.checkBinaries());
        File own = silentWav("own.wav", 1);
        // The file passed here belongs to the test, so success must be reported and the file must
        // still exist afterwards.
        ffmpeg.testFFMPEG(own, success -> events.add("test " + success));
        until(() -> events.size() == 1);
        assertEquals("[test true]", events.toString());
        assertTrue(own.exists());

        // ffmpeg has begun the output when it is stopped
        ffmpeg.testFFMPEG(silentWav("long.wav", 36000), success -> events.add("test " + success));
        File output = FFmpegUtils.getTestFileConverted(app);
        until(() -> output.length() > 0);
        // This destroys every child process of the test JVM, including the running ffmpeg; a run
        // interrupted this way must be reported as false.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        until(() -> events.size() == 2);
        assertEquals("test false", events.get(1));
    }

    private MP3Encoder encode(File input, File output) {
        MP3Encoder encoder = new MP3Encoder();
        encoder.encode(app, input, output, new EncodeOptions(), new MP3Encoder.Callback() {
            public void onCancel() { events.add("cancel"); }
            public void onSuccess() { events.add("success"); }
            public void onFinish() { events.add("finish"); }
            public void onError(Exception e) { events.add("error " + e.getMessage()); }
            public void onStart(long duration) { events.add("start " + duration); }
            public void onProgress(String rawText, int progress, long time, long duration, long size) {
                events.add("progress " + progress + " " + time);
            }
        });
        return encoder;
    }

    /** 16-bit mono 8 kHz silence; the samples are left sparse. */
    private File silentWav(String name, int seconds) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // 8000 samples a second at 2 bytes each gives 16000 bytes a second, so 1 second yields
        // 16000 data bytes and a 16044-byte file.
        int data = seconds * 16000;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields follow the RIFF WAV layout: the RIFF size is 36 plus the data size,
        // the fmt size is 16, format 1 is PCM, there is 1 channel, the byte rate is 16000 and the
        // block align is 2.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + data).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(data);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.write(header.array());
        // Growing the file to header plus data length writes no sample bytes, so even the long
        // files are made without writing their samples.
        out.setLength(44L + data);
        out.close();
        return file;
    }

    private BooleanSupplier finished() {
        // The tests treat finish as the last callback of a run, so its arrival marks the run as
        // over.
        return () -> events.contains("finish");
    }
}
