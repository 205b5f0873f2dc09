/*
 * Marks files whose extension matches no image, audio or video list.
 */
package com.oblavan.filepicker.media;

public class OtherFiles extends MediaFormat {
}
