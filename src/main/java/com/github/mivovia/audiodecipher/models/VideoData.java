package com.github.mivovia.audiodecipher.models;

/**
 * The stream list of one video: {"streamingData":{"formats":[...]}}.
 */
public class VideoData {
    private StreamingData streamingData;

    public StreamingData getStreamingData() {
        return streamingData;
    }
}
