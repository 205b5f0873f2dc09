/*
 * Lists video extensions for findMediaFormat; its gif entry never matches, since images are
 * checked first.
 */
package com.oblavan.filepicker.media;

public class VideoMedia extends MediaFormat {

    public static String[] FILE_EXTENSIONS = new String[]{
            "mp4", "3gp", "webm", "mkv", "avi", "wmv", "flv", "mpg", "gif", "mpeg", "mov", "asf", "divx", "3g2", "3gpp", "m4v", "vob", "rm"
    };
}
