/*
 * Lays out where the bundled ffmpeg binary and a test audio file sit, both in the APK assets and
 * under the app's private files directory, and copies them out. getFFMPEG names the binary after
 * the app version code, so tryExtractFFMPEG writes a version-specific file and cleanFiles deletes
 * any other file in the bin directory, such as one named for a different version code. The
 * test-file getters and extractTestFile share the test directory, which cleanFiles empties
 * completely. Each getter creates its directory if it is missing before returning the File.
 */
package com.oblavan.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FFmpegUtils {

    private static final String ASSET_DIR_BIN_ARM = "bin/arm/";
    private static final String ASSET_DIR_BIN_X86 = "bin/x86/";
    private static final String ASSET_DIR_TEST = "test/";

    private static final String ASSET_FILE_FFMPEG = "ffmpeg.bin";
    private static final String ASSET_FILE_TESTFILE = "testfile.tfx";

    private static final String FILES_DIR_BIN = "/bin/";
    private static final String FILES_DIR_TEST = "/test/";

    private static final String FILES_FILE_TESTFILE = "testfile.tfx";
    private static final String FILES_FILE_TESTFILE_CONVERTED = "testfile.mp3";

    private static final String LOG_FFMPEG = "FFMPEG";

    /**
     * Returns the path without creating the file; for version code 12 the result is
     * filesDir/bin/ffmpeg_v12.bin.
     */
    public static File getFFMPEG(Context c) {
        File dir = new File(c.getFilesDir() + FILES_DIR_BIN);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = "ffmpeg_v" + AppUtil.getVersionCode(c) + ".bin";
        return new File(dir, name);
    }

    /**
     * Deletes every direct child of the test directory, and every child of the bin directory
     * except the current version's binary. A directory that does not exist gives a null listing
     * and is skipped.
     */
    public static void cleanFiles(Context c) {
        File ffmpeg = getFFMPEG(c);
        File bin_dir = new File(c.getFilesDir() + FILES_DIR_BIN);
        File test_dir = new File(c.getFilesDir() + FILES_DIR_TEST);
        File[] testFiles = test_dir.listFiles();
        File[] binFiles = bin_dir.listFiles();

        if (testFiles != null) {
            for (File f : testFiles) {
                f.delete();
            }
        }
        if (binFiles != null) {
            for (File f : binFiles) {
                if (!f.equals(ffmpeg)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Walks the ABIs in the order Abi.getAbis returns them and maps ARM ABIs to the arm asset
     * folder and x86 ABIs to the x86 folder. The first asset that opens and copies into
     * getFFMPEG's file wins. An IOException is logged and the next ABI is tried. Returns false
     * when no ABI succeeds.
     */
    public static boolean tryExtractFFMPEG(Context c) {
        String[] abis = Abi.getAbis();

        for (String abi : abis) {
            String path = null;
            try {
                if (abi.equals(Abi.ARMEABI) || abi.equals(Abi.ARMEABI_V7A) || abi.equals(Abi.ARM64_V8A)) {
                    path = ASSET_DIR_BIN_ARM;
                } else if (abi.equals(Abi.X86) || abi.equals(Abi.X86_64)) {
                    path = ASSET_DIR_BIN_X86;
                }

                InputStream input = c.getAssets().open(path + ASSET_FILE_FFMPEG);
                boolean copied = FileUtil.inputStreamToFile(input,
                        FFmpegUtils.getFFMPEG(c));
                if (copied) {
                    Log.d(LOG_FFMPEG, "Selected ABI: " + abi);
                    return true;
                }
            } catch (IOException e) {
                Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
            }
        }

        return false;
    }

    /**
     * Only names the destination; the file is written by extractTestFile.
     */
    public static File getTestFile(Context c) {
        File dir = new File(c.getFilesDir() + FILES_DIR_TEST);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, FILES_FILE_TESTFILE);
    }

    /**
     * Path where converted test output belongs; this class only names it, and cleanFiles deletes
     * it with the rest of the test directory.
     */
    public static File getTestFileConverted(Context c) {
        File dir = new File(c.getFilesDir() + FILES_DIR_TEST);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, FILES_FILE_TESTFILE_CONVERTED);
    }

    /**
     * Returns false if the asset cannot be opened, if FileUtil reports a failed copy, or if an
     * IOException is thrown.
     */
    public static boolean extractTestFile(Context c) {
        try {
            InputStream input = c.getAssets().open(ASSET_DIR_TEST + ASSET_FILE_TESTFILE);
            boolean copied = FileUtil.inputStreamToFile(input, getTestFile(c));

            if (copied) {
                return true;
            }
        } catch (IOException e) {
            Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
        }
        return false;
    }
}
