package com.oblavan.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Map;

/**
 * Class for work with ffmpeg executable files
 */
public class FFmpeg {

    private static final String LOG_FFMPEG = "FFMPEG";

    /**
     * 10 000 ms. setTimeout ignores any smaller value.
     */
    private static final long MINIMUM_TIMEOUT = 10 * 1000L;

    private static FFmpeg instance = null;

    /*timeout for ffmpeg process*/
  private long timeout = Long.MAX_VALUE;

  /*provide application context*/
  private final FFbinaryContextProvider context;

  private FFmpeg(FFbinaryContextProvider context) {
      this.context = context;
  }

  /**
   * Only the context from the first call is kept. Later calls return the same instance whatever
   * their argument.
   */
  public static FFmpeg getInstance(final Context context){
      if(instance == null){
          instance = new FFmpeg(new FFbinaryContextProvider(){
            @Override
            public Context provide() {
              return context;
            }
          });
      }
      return instance;
  }

  public File getFFmpegFile() {
      return FFmpegUtils.getFFMPEG(context.provide());
  }

  /**
   * An existing file returns true without an executability check. Only a freshly extracted file
   * goes through canExecute.
   */
  public boolean checkBinaries(){
      FFmpegUtils.cleanFiles(context.provide());

      if(getFFmpegFile().exists()){
          Log.d(LOG_FFMPEG, "ffmpeg file found");
          return true;
      }

      if(extractFFmpeg()) {
          return canExecute();
      }

      return false;
  }

  public boolean extractFFmpeg(){
      Log.d(LOG_FFMPEG, "try extract ffmpeg file");
      if(FFmpegUtils.tryExtractFFMPEG(context.provide())){
          Log.d(LOG_FFMPEG, "ffmpeg file successfully extracted");
          return true;
      }else{
          Log.d(LOG_FFMPEG, "ffmpeg file extracting failed");
          return false;
      }
  }


  /**
   * The result is cached per app version, for example version 12 uses keys ending in "_v12", so a
   * new build reruns the test. On a cache hit, the callback runs on the calling thread.
   */
  public void checkSupport(final FFmpegCheckSupportCallback checkSupportCallback){
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.provide());
      final long versionCode = AppUtil.getVersionCode(context.provide());

      final String keySupportTestDone
              = context.provide().getString(R.string.pref_key_ffmpeg_support_test_done) + "_v" + versionCode;

      final String keySupport
              = context.provide().getString(R.string.pref_key_ffmpeg_support) + "_v" + versionCode;


      boolean supportTestDone = preferences.getBoolean(keySupportTestDone, false);

      if(supportTestDone){
          boolean supported = preferences.getBoolean(keySupport, false);
          if(supported){
              checkSupportCallback.onSupported();
          }else{
              checkSupportCallback.onNotSupported();
          }
      }else {
          // The done flag is written only once the test reports, so an interrupted test runs again
          // on the next call.
          isSupported(new FFmpegIsSupportedCallback() {
              @Override
              public void supported(boolean isSupported) {
                  /*write result to preference*/
                  SharedPreferences.Editor editor = preferences.edit();
                  editor.putBoolean(keySupport, isSupported);
                  editor.putBoolean(keySupportTestDone, true);
                  editor.apply();

                  if(isSupported){
                      checkSupportCallback.onSupported();
                  }else{
                      checkSupportCallback.onNotSupported();
                  }
              }
          });
      }
  }

  /**
   * Work runs on a new thread, so the callback never runs on the caller's thread.
   */
  public void isSupported(final FFmpegIsSupportedCallback isSupportedCallback){
      new Thread(){
        @Override
        public void run() {

          if(!Abi.checkAbiSupport()){
            isSupportedCallback.supported(false);
            return;
          }

          if(!checkBinaries()){
            isSupportedCallback.supported(false);
            return;
          }

          // null makes the test use the bundled test file.
          testFFMPEG(null, new FFmpegTestCallback() {
            @Override
            public void onTestFinish(boolean success) {
              isSupportedCallback.supported(success);
            }
          });
        }
      }.start();
  }

  /**
   * Execute the given command in a shell with an environment.
   *
   * @param enviroment Map of environment variables,
   *                   null if you want to use the current process'es environment
   * @param cmd        The command to execute
   * @param handler    A callback handler which is called on specific state changes
   * @return {@link FFtask}
   */
  public FFtask execute(Map<String, String> enviroment,
                        String[] cmd,
                        FFcommandExecuteResponseHandler handler) {
    // cmd holds arguments only. The binary path is prepended, for example {"-i","a.mp4"} becomes
    // {"<ffmpeg path>","-i","a.mp4"}.
    if (cmd.length == 0) {
      throw new IllegalArgumentException("shell command cannot be empty");
    }

    cmd = concatenate(new String[]{
            FFmpegUtils.getFFMPEG(context.provide()).getAbsolutePath()
    }, cmd);

    // The timeout is copied at this point, so a later setTimeout does not affect this task.
    FFcommandExecuteAsyncTask task = new FFcommandExecuteAsyncTask(cmd, enviroment, timeout, handler);

    // The thread pool lets several commands run in parallel instead of on the serial default
    // executor.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    return task;
  }

  /**
   * The result takes its component type from a, so elements of b must be assignable to it or
   * arraycopy throws ArrayStoreException.
   */
  private static <T> T[] concatenate(T[] a, T[] b) {
    int aLen = a.length;
    int bLen = b.length;

    @SuppressWarnings("unchecked")
    T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);

    return c;
  }

  /**
   * Execute the given command in a shell
   *
   * @param cmd     The command to execute
   * @param handler A callback handler which is called on specific state changes
   * @return {@link FFtask}
   */
  public FFtask execute(String[] cmd, final FFcommandExecuteResponseHandler handler) {
    return execute(null, cmd, handler);
  }

  /**
   * Checks if the command is currently running
   *
   * @return {@code true} if the command is currently running, otherwise
   * {@code false}
   */
  public boolean isCommandRunning(FFtask task) {
    // A null task counts as not running.
    return task != null && !task.isProcessCompleted();
  }

  /**
   * Kills all running processes
   * of the last called {@link FFtask}.
   * <p/>
   * This may or may not result in destroying the created
   * background processes but that's the best effort we can do here because of
   * restrictions in the Android OS.
   *
   * @return true if any process were killed
   * false if process already completed
   */
  public boolean killRunningProcesses(FFtask task) {
    return task != null && task.killRunningProcess();
  }

  /**
   * Set the maximum time to run a command
   *
   * @param timeout time in milliseconds
   */
  public void setTimeout(long timeout) {
      // Values below MINIMUM_TIMEOUT leave the previous timeout unchanged.
      if(timeout >= MINIMUM_TIMEOUT) {
          this.timeout = timeout;
      }
  }

  public boolean canExecute(){
      File ffmpegFile = getFFmpegFile();

      if(ffmpegFile.canExecute()){
          return true;
      }else{
          try {
              try {
                  // The chmod exit status is not checked. canExecute below decides the result,
                  // with setExecutable as a fallback. destroy closes the process's streams.
                  Process chmod = Runtime.getRuntime().exec("chmod -R 777 " + ffmpegFile.getAbsolutePath());
                  chmod.waitFor();
                  chmod.destroy();

              } catch (InterruptedException e) {
                  Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
                  return false;
              } catch (IOException e) {
                  Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
                  return false;
              }

              if(!ffmpegFile.canExecute()) {
                  if(!ffmpegFile.setExecutable(true)) {
                      Log.e(LOG_FFMPEG, "unable to make executable");
                      return false;
                  }
              }
              return true;
          } catch (SecurityException e) {
              Log.e(LOG_FFMPEG, Log.getStackTraceString(e));
              return false;
          }
      }
  }

  public void testFFMPEG(File inputFile, final FFmpegTestCallback testCallback) {
      final File output = FFmpegUtils.getTestFileConverted(context.provide());

      // Removes a stale output so that output.exists() in onFinish reflects only this run.
      output.delete();

      File input;

      boolean checkOK = true;

      if(inputFile == null){
          // Removes any earlier copy of the test file before extracting it.
          FFmpegUtils.getTestFile(context.provide()).delete();

          Log.d(LOG_FFMPEG, "try extract test file");
          if(!FFmpegUtils.extractTestFile(context.provide())){
              checkOK = false;
              // input stays null here, but checkOK is false, so it is never used.
              input = inputFile;
          }else{
              Log.d(LOG_FFMPEG, "Test file extracted");
              input = FFmpegUtils.getTestFile(context.provide());
          }
      }else{
          input = inputFile;
          if(!input.exists()){
              Log.d(LOG_FFMPEG, "file not exists");
              checkOK = false;
          }
      }

      Log.d(LOG_FFMPEG, "test start");
      // Argument order: -y overwrites, -i names the input, then the encode options, and the output
      // path comes last.
      if(checkOK) {
      /*execute ffmpeg command*/

          String[] args = Util.concatArrays(
                  new String[]{
                          "-y", "-i", input.getAbsolutePath()
                  },
                  new EncodeOptions().getParams(),
                  new String[]{
                         output.getAbsolutePath()
                  });

          final File finalInput = input;
          // getInstance returns this same singleton, and the context argument has no effect.
          getInstance(context.provide())
                  .execute(args, new ExecuteBinaryResponseHandler() {

                      @Override
                      public void onProgress(String message) {
                          Log.d(LOG_FFMPEG, message);
                      }

                      @Override
                      public void onFailure(String message) {
                          // A run that fails partway can leave a partial output, which must not
                          // count as success in onFinish.
                          output.delete();
                      }

                      @Override
                      public void onFinish() {
                          // Success needs a successful run and the output file it wrote.
                          if (output.exists()) {
                              Log.d(LOG_FFMPEG, "test result OK");
                              testCallback.onTestFinish(true);
                          } else {
                              Log.d(LOG_FFMPEG, "test result ERROR");
                              testCallback.onTestFinish(false);
                          }

                          // Only the extracted test file is deleted, never the caller's input.
                          if (inputFile == null) {
                              finalInput.delete();
                          }
                          output.delete();
                      }
                  });
      }else{
          // Failure is reported synchronously on the calling thread.
          testCallback.onTestFinish(false);
      }
  }

    interface FFmpegTestCallback{
        void onTestFinish(boolean success);
    }

    public interface FFmpegIsSupportedCallback{
        void supported(boolean isSupported);
    }

    public interface FFmpegCheckSupportCallback {
        void onSupported();
        void onNotSupported();
    }

}
