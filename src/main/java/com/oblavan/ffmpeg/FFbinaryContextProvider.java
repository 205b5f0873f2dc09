package com.oblavan.ffmpeg;

import android.content.Context;

/**
 * Provides application context for work with extracted executable files
 */
public interface FFbinaryContextProvider {
  /**
   * Provide Context
   * @return context
   */
  Context provide();
}
