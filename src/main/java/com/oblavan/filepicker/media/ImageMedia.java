/*
 * Lists the file extensions that findMediaFormat maps to an ImageMedia object.
 */
package com.oblavan.filepicker.media;

public class ImageMedia extends MediaFormat {

    public static String[] FILE_EXTENSIONS = new String[]{
            "jpg", "png", "gif", "bmp", "jpeg", "exif", "tiff", "webp", "ppm", "heif", "bpg"
    };
}
