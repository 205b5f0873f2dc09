/*
 * Implements every response callback as an empty method, so a subclass overrides only the ones it
 * needs, as testFFMPEG does.
 */
package com.oblavan.ffmpeg;

public class ExecuteBinaryResponseHandler implements FFcommandExecuteResponseHandler {

  @Override
  public void onStart() {}

  @Override
  public void onProgress(String message) {}

  @Override
  public void onFailure(String message) {}

  @Override
  public void onSuccess(String message) {}

  @Override
  public void onFinish() {}
}
