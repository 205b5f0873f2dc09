package com.oblavan.filepicker.model;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the roots of the device's shared storage: the internal memory and any mounted SD cards.
 */
public class StorageManager {

    /**
     * Each app-specific directory lies at "<storage root>/Android/data/<package>/files".
     */
    private static final String APP_DIR_SEGMENT = "/Android/data/";

    /**
     * The internal memory first, then every SD card.
     */
    public static List<String> getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(getInternalMemoryPath(context));
        paths.addAll(getSdCardsPath(context));
        return paths;
    }

    /**
     * Roots of the mounted secondary storages, for example "/storage/1A2B-3C4D". Found through
     * the app-specific directory the system gives on each storage, so the list may be empty.
     */
    public static List<String> getSdCardsPath(Context context) {
        List<String> paths = new ArrayList<>();
        String internal = getInternalMemoryPath(context);
        File[] appDirs = ContextCompat.getExternalFilesDirs(context, null);
        // The first directory is on the primary storage, which is the internal memory. A storage
        // that is not mounted gives null.
        for (int i = 1; i < appDirs.length; i++) {
            if (appDirs[i] != null) {
                String appDir = appDirs[i].getAbsolutePath();
                int segment = appDir.indexOf(APP_DIR_SEGMENT);
                if (segment > 0) {
                    String root = appDir.substring(0, segment);
                    if (!root.equals(internal) && !paths.contains(root)) {
                        paths.add(root);
                    }
                }
            }
        }
        return paths;
    }

    /**
     * The primary shared storage, which users know as internal memory, for example
     * "/storage/emulated/0".
     */
    public static String getInternalMemoryPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
