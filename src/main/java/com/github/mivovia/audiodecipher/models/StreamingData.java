package com.github.mivovia.audiodecipher.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The streams of one video, audio and video alike, in the order the list gives them.
 */
public class StreamingData {
    private List<AudioStreamItem> formats;

    /**
     * Only the audio streams; an empty list when there is none.
     */
    public List<AudioStreamItem> getAudioStreamItems() {
        List<AudioStreamItem> audioStreamItems = new ArrayList<>();
        if (formats != null) {
            for (AudioStreamItem item : formats) {
                if (item != null && item.isAudio() && item.getUrl() != null) {
                    audioStreamItems.add(item);
                }
            }
        }
        return audioStreamItems;
    }
}
