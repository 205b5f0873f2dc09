package com.github.mivovia.audiodecipher;

import com.github.mivovia.audiodecipher.models.VideoData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads the stream list of a video from the site whose address the system property
 * {@link #SERVER_PROPERTY} holds, for example "http://127.0.0.1:8080", asking
 * "{address}/streams?id={id}" for JSON of the form
 * {"streamingData":{"formats":[{"itag":141,"mimeType":"audio/mp4","url":"..."}]}}.
 */
public class JExtractor {
    public static final String SERVER_PROPERTY = "audiodecipher.server";

    private static final int TIMEOUT = 15000;

    /**
     * Throws when the address is not set, the request does not answer 200, or the answer holds no
     * stream list. A list without audio streams is returned as it is: AudioDecipher reports it.
     */
    public VideoData extract(String id) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            throw new IllegalStateException("Stream list address missing: set the system property "
                    + SERVER_PROPERTY + " to the site's address");
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        URL url = new URL(server + "/streams?id=" + URLEncoder.encode(id, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Stream list request for " + id + " failed: HTTP " + code);
            }

            VideoData videoData;
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                videoData = new Gson().fromJson(reader, VideoData.class);
            } catch (JsonParseException e) {
                throw new IOException("Stream list of " + id + " unreadable", e);
            } finally {
                reader.close();
            }

            if (videoData == null || videoData.getStreamingData() == null) {
                throw new IOException("No stream list for " + id);
            }
            return videoData;
        } finally {
            connection.disconnect();
        }
    }
}
