package com.oblavan.android_util;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name and file content helpers.
 */
public class FileUtil {

    /**
     * Characters that are not allowed in file names on Android's file systems, including FAT on SD
     * cards, plus control characters.
     */
    private static final String FILENAME_RESERVED_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    /**
     * Makes text usable as a file name: reserved characters become spaces, runs of whitespace
     * become one space, and the ends are trimmed. For example "AC/DC: Song?" gives "AC DC Song".
     */
    public static String parseToFilename(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll(FILENAME_RESERVED_CHARS, " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The text after the last dot of the file's name, kept in its case, for example "mp3" for
     * "song.mp3". A name without a dot, or whose only dot is its first character (".nomedia"),
     * gives "".
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(dot + 1);
        }
        return "";
    }

    /**
     * The decoded last segment of the uri's path, for example "song.mp3" for
     * "file:///sdcard/Music/song.mp3". Null when the uri has no path.
     */
    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getLastPathSegment();
    }

    /**
     * Copies the stream into the file, replacing its content, and closes the stream. An
     * IOException is logged and gives false; a partly written file may then be left behind.
     */
    public static boolean inputStreamToFile(InputStream input, File file) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Closed here rather than only in finally, so a failed final write is reported.
            output.close();
            output = null;
            return true;
        } catch (IOException e) {
            Log.e(FileUtil.class.getName(), Log.getStackTraceString(e));
            return false;
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(FileUtil.class.getName(), Log.getStackTraceString(e));
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e(FileUtil.class.getName(), Log.getStackTraceString(e));
                }
            }
        }
    }
}
