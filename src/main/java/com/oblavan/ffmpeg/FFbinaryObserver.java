package com.oblavan.ffmpeg;

/**
 * Controls running process
 */
public interface FFbinaryObserver extends Runnable{
  /**
   * A Runnable that can also be stopped through cancel.
   */
  void cancel();
}
