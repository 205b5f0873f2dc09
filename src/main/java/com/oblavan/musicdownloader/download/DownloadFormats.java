/*
 * Names the download formats: getFormats gives all three, and getNotConvFormats gives the M4A and
 * OPUS subset, each as a new array.
 */
package com.oblavan.musicdownloader.download;

public class DownloadFormats {

    public static final String M4A = "M4A";
    public static final String MP3 = "MP3";
    public static final String OPUS = "OPUS";

    public static String[] getFormats(){
        return new String[]{M4A, MP3, OPUS};
    }

    public static String[] getNotConvFormats(){
        return new String[]{M4A, OPUS};
    }

}
