/*
 * Wraps a File together with the media category taken from its extension, and orders items with
 * directories first, each group sorted by lowercased name. The category is computed once in the
 * constructor and read by the is...File checks.
 */
package com.oblavan.filepicker.model;

import com.oblavan.android_util.FileUtil;
import com.oblavan.filepicker.media.AudioMedia;
import com.oblavan.filepicker.media.ImageMedia;
import com.oblavan.filepicker.media.MediaFormat;
import com.oblavan.filepicker.media.OtherFiles;
import com.oblavan.filepicker.media.VideoMedia;

import java.io.File;
import java.util.Locale;

public class FileListItem implements Comparable<FileListItem> {

    private File file;
    /**
     * Set only by initExt, so it stays fixed for the life of the item.
     */
    private MediaFormat mediaFormat;

    public FileListItem(File file) {
        this.file = file;
        this.initExt();
    }

    private void initExt() {
        mediaFormat = MediaFormat.findMediaFormat(FileUtil.getFileExtension(file));
    }

    public boolean isImageFile() {
        return mediaFormat instanceof ImageMedia;
    }

    public boolean isSoundFile() {
        return mediaFormat instanceof AudioMedia;
    }

    public boolean isVideoFile() {
        return mediaFormat instanceof VideoMedia;
    }

    public boolean isOtherFile() {
        return mediaFormat instanceof OtherFiles;
    }

    public File getFile() {
        return file;
    }

    /**
     * Does not rerun initExt, so after this the is...File checks still describe the earlier file.
     */
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(FileListItem fileListItem) {
        // Example: directory "Docs" against file "a.txt" gives -1, so Docs sorts first; files
        // "B.txt" and "a.txt" compare as "b.txt" and "a.txt", so a.txt comes first.
        if (fileListItem.file.isDirectory() && file.isDirectory())
            return file.getName().toLowerCase().compareTo(fileListItem.file.getName().toLowerCase(Locale.getDefault()));
        else if (!fileListItem.file.isDirectory() && file.isDirectory())
            return -1;
        else if (fileListItem.file.isDirectory() && !file.isDirectory())
            return 1;
        else
            return file.getName().toLowerCase().compareTo(fileListItem.file.getName().toLowerCase(Locale.getDefault()));
    }
}
