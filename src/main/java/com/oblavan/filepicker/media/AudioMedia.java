package com.oblavan.filepicker.media;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class AudioMedia extends MediaFormat {

    /**
     * Checked after image and before video, so no extension of the video list ("3gp", "webm") is
     * repeated here.
     */
    public static String[] FILE_EXTENSIONS = new String[]{
            "mp3", "m4a", "opus", "ogg", "oga", "wav", "flac", "aac", "wma", "amr", "mid", "midi",
            "mka"
    };

    /**
     * The MIME type the system knows for the extension, in any case, for example "audio/mpeg" for
     * "mp3". An extension of this list that the system does not know gives any audio type, and
     * any other unknown one gives any type at all, so an intent still finds apps for the file.
     */
    public static String getMimeTypeFromExtension(String extension) {
        String ext = extension.toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType != null) {
            return mimeType;
        }
        for (String audioExt : FILE_EXTENSIONS) {
            if (audioExt.equals(ext)) {
                return "audio/*";
            }
        }
        return "*/*";
    }
}
