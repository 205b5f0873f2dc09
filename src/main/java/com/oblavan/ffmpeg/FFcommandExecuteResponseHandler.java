package com.oblavan.ffmpeg;

/**
 * Text returns a string responses
 */
public interface FFcommandExecuteResponseHandler extends ResponseHandler {
  /**
   * Adds text callbacks to the start and finish callbacks of ResponseHandler.
   */
  void onSuccess(String message);
  void onProgress(String message);
  void onFailure(String message);
}
