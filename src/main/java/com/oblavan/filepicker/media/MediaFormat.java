/*
 * Maps a file extension to a new media-type object by exact, case-sensitive match against the
 * image, audio and video lists, else OtherFiles.
 */
package com.oblavan.filepicker.media;

public class MediaFormat {

    public static MediaFormat findMediaFormat(String fileExt) {
        // An empty extension skips every list; a null one would throw here.
        if (fileExt.length() > 0) {
            // Images are checked first, so gif, listed as both image and video, yields ImageMedia.
            for (String ext : ImageMedia.FILE_EXTENSIONS) {
                if (ext.equals(fileExt)) return new ImageMedia();
            }
            for (String ext : AudioMedia.FILE_EXTENSIONS) {
                if (ext.equals(fileExt)) return new AudioMedia();
            }
            for (String ext : VideoMedia.FILE_EXTENSIONS) {
                if (ext.equals(fileExt)) return new VideoMedia();
            }
        }
        return new OtherFiles();
    }
}
