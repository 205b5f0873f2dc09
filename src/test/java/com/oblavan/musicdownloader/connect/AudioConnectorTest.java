/*
 * Points the audio connectors at a local VideoSiteServer stub, started and stopped around each
 * test, and checks which stream URL each connector picks from the format list the stub offers. The
 * listener pushes either the success URL or an "error:" line into a blocking queue. result waits
 * up to 15 s for it, because the connectors answer on their own time.
 */
package com.oblavan.musicdownloader.connect;

import static org.junit.Assert.assertEquals;

import com.github.mivovia.audiodecipher.stub.VideoSiteServer;
import com.oblavan.musicdownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioConnectorTest {

    private final VideoSiteServer site = new VideoSiteServer();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final AudioConnector.OnConnectionCompleteListener listener = new AudioConnector.OnConnectionCompleteListener() {
        public void onConnectionSuccess(String connectionURL) { results.add(connectionURL); }
        public void onConnectionError(Exception e) { results.add("error: " + e.getMessage()); }
    };

    @Before
    public void setUp() throws Exception {
        site.start();
        site.pointJExtractorHere();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void m4aTakes141Then140() throws Exception {
        // With the stub's starting list, the M4A connector chooses 141 over 140; when only 140 and
        // 251 are offered, it falls back to 140.
        M4AAudioConnector.tryConnectAudio("abc", listener);
        assertEquals(site.streamUrl(141), result());

        site.setITags(140, 251);
        M4AAudioConnector.tryConnectAudio("abc", listener);
        assertEquals(site.streamUrl(140), result());
    }

    @Test
    public void opusTakes251() throws Exception {
        OPUSAudioConnector.tryConnectAudio("abc", listener);
        assertEquals(site.streamUrl(251), result());
    }

    @Test
    public void listWithoutTheConnectorsITagsReportsConnectionError() throws Exception {
        // When neither M4A choice is offered, the connector reports the app's connection-error
        // string instead of taking another format.
        site.setITags(249, 251);
        M4AAudioConnector.tryConnectAudio("abc", listener);
        assertEquals(connectionError(), result());
    }

    @Test
    public void errorAnswerReportsConnectionError() throws Exception {
        // A failing answer from the stub ends in the same error as a missing format.
        site.setFailing(true);
        OPUSAudioConnector.tryConnectAudio("abc", listener);
        assertEquals(connectionError(), result());
    }

    private String result() throws InterruptedException {
        // poll returns null after 15 s with no answer, and the assertEquals then fails.
        return results.poll(15, TimeUnit.SECONDS);
    }

    private static String connectionError() {
        return "error: " + RuntimeEnvironment.getApplication().getString(R.string.audio_connection_error);
    }
}
