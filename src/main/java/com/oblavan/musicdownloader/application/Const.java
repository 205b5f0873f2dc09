/*
 * Holds one shared constant: the name of the directory that downloaded music goes into.
 */
package com.oblavan.musicdownloader.application;

public class Const {


    public static final String DOWNLOAD_DIR = "MusicDownload";

}
