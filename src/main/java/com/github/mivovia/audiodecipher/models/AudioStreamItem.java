package com.github.mivovia.audiodecipher.models;

/**
 * One stream of the list, for example {"itag":141,"mimeType":"audio/mp4","url":"..."}.
 */
public class AudioStreamItem {
    private int itag;
    private String mimeType;
    private String url;

    public int getiTag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True for audio/* MIME types, for example "audio/webm; codecs=\"opus\"".
     */
    public boolean isAudio() {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
