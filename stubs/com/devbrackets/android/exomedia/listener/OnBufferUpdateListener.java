// Stand-in for ExoMedia's OnBufferUpdateListener.
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
