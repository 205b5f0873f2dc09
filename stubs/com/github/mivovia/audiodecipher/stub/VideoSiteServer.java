/*
 * Stands in for the video site that JExtractor reads stream lists and audio from: a small HTTP
 * server on localhost. It answers "/streams?id=..." with a stream list of the audio iTags it is
 * given plus one video stream, and serves a generated one-second tone (16-bit mono WAV) at each
 * audio stream's URL.
 */
package com.github.mivovia.audiodecipher.stub;

import com.github.mivovia.audiodecipher.JExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class VideoSiteServer {
    public static final int VIDEO_ITAG = 18;
    private static final int SAMPLE_RATE = 8000;

    private HttpServer server;
    private volatile int[] iTags = {140, 141, 249, 250, 251};
    private volatile boolean failing = false;

    /** The audio iTags the next stream lists offer, in this order. */
    public void setITags(int... iTags) {
        this.iTags = iTags.clone();
    }

    /** When true, the stream list is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Starts on a free localhost port. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/streams", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (failing) {
                    send(exchange, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", streamList().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String iTag = exchange.getRequestURI().getPath().substring("/media/".length());
                if (offers(iTag)) {
                    send(exchange, 200, "audio/wav", tone());
                } else {
                    send(exchange, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** For example "http://127.0.0.1:41234". */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the system property that JExtractor reads its address from to this server. */
    public void pointJExtractorHere() {
        System.setProperty(JExtractor.SERVER_PROPERTY, getAddress());
    }

    /** The URL this server serves the audio of iTag at. */
    public String streamUrl(int iTag) {
        return getAddress() + "/media/" + iTag;
    }

    private boolean offers(String iTag) {
        for (int offered : iTags) {
            if (String.valueOf(offered).equals(iTag)) {
                return true;
            }
        }
        return false;
    }

    private String streamList() {
        StringBuilder formats = new StringBuilder();
        formats.append(format(VIDEO_ITAG, "video/mp4; codecs=\\\"avc1.42001E, mp4a.40.2\\\""));
        for (int iTag : iTags) {
            formats.append(",").append(format(iTag, mimeType(iTag)));
        }
        return "{\"streamingData\":{\"formats\":[" + formats + "]}}";
    }

    private String format(int iTag, String mimeType) {
        return "{\"itag\":" + iTag + ",\"mimeType\":\"" + mimeType + "\",\"url\":\"" + streamUrl(iTag) + "\"}";
    }

    private static String mimeType(int iTag) {
        if (iTag == 139 || iTag == 140 || iTag == 141) {
            return "audio/mp4; codecs=\\\"mp4a.40.2\\\"";
        }
        if (iTag == 171) {
            return "audio/webm; codecs=\\\"vorbis\\\"";
        }
        return "audio/webm; codecs=\\\"opus\\\"";
    }

    /** One second of a 440 Hz sine, 16-bit mono PCM in a WAV file. */
    static byte[] tone() {
        int samples = SAMPLE_RATE;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        wav.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        wav.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        wav.putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000));
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
