/*
 * Shows audio playback in an AudioPlayerDialog over a transparent theme and an empty layout,
 * driven by AudioPlayerService, which is bound in onStart. When the connection arrives, callbacks
 * are registered that forward each player event to the dialog on the UI thread, and the service's
 * player is handed to the dialog. The launching intent is then read once to decide what to play: a
 * viewed file together with its sibling audio files, an explicit list with a start index, or the
 * source the dialog already holds. The action and payload are cleared after reading, so a later
 * connection falls through to the existing-source branch. onStop clears the callbacks and unbinds,
 * and the dialog's showing state is carried across recreation in the saved-instance bundle.
 */
package com.oblavan.musicdownloader.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.filepicker.media.AudioMedia;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioPlayer;
import com.oblavan.musicdownloader.audioplayer.AudioPlayerDialog;
import com.oblavan.musicdownloader.audioplayer.AudioPlayerService;
import com.oblavan.musicdownloader.audioplayer.AudioSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.comparator.NameFileComparator;

public class AudioPlayerActivity extends ActivityCompat {
    /**
     * Custom action that plays PARAM_AUDIO_SOURCE_LIST starting at PARAM_AUDIO_SOURCE_LIST_INDEX.
     * Any action other than this one and ACTION_VIEW is cleared and otherwise ignored.
     */
    public static final String ACTION_PLAY_LIST = "action_play_list";

    /**
     * Extra keys read by the ACTION_PLAY_LIST branch. The index must fall inside the list,
     * otherwise the activity finishes.
     */
    public static final String PARAM_AUDIO_SOURCE_LIST = "param_audio_source_list";
    public static final String PARAM_AUDIO_SOURCE_LIST_INDEX = "param_audio_source_list_index";

    /**
     * Assigned from the binder in onServiceConnected and returned by getAudioPlayerService. It
     * stays null until the first connection.
     */
    private AudioPlayerService audioPlayerService;

    /**
     * Bundle key for whether the dialog was showing when state was saved. onCreate uses it to
     * reshow or dismiss the new dialog.
     */
    private static final String SIS_DIALOG_IS_SHOWING = "SIS_DIALOG_IS_SHOWING";
    /**
     * Built in onCreate, which runs before onStart binds the service, so the callbacks below use
     * it without a null check.
     */
    private AudioPlayerDialog audioPlayerDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service hands back its own ServiceBinder, which holds only for
            // an in-process bind.
            AudioPlayerService.ServiceBinder serviceBinder = (AudioPlayerService.ServiceBinder) service;
            audioPlayerService = serviceBinder.getService();
            // Each callback is re-posted through runOnUiThreadCompat, so the dialog is touched
            // only on the UI thread whatever thread the service reports from.
            audioPlayerService.setCallbacks(new AudioPlayerService.Callbacks() {
                @Override
                public void onCompletion(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onCompletion(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPrepared(final AudioPlayer audioPlayer, final boolean havePlayList, final boolean haveNext, final boolean havePrev) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPrepared(audioPlayer, havePlayList, haveNext, havePrev);
                        }
                    });
                }

                @Override
                public void onStart(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onStart(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPause(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPause(audioPlayer);
                        }
                    });
                }

                @Override
                public void onSeek(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onSeek(audioPlayer);
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final AudioPlayer audioPlayer, final long progress, final int progressPercentage) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onProgressUpdate(audioPlayer, progress, progressPercentage);
                        }
                    });
                }

                @Override
                public void onBufferingUpdate(final AudioPlayer audioPlayer, final long bufferedTime, final int bufferedPercentage) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onBufferingUpdate(audioPlayer, bufferedTime, bufferedPercentage);
                        }
                    });
                }

                @Override
                public void onNavigate(final AudioPlayer audioPlayer, final boolean haveNext, final boolean havePrev) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onNavigate(audioPlayer, haveNext, havePrev);
                        }
                    });
                }

                @Override
                public void onError(final Exception e) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            // On error the dialog is told first, then closed together with the
                            // activity, so playback never continues without a window.
                            audioPlayerDialog.getCallbacks().onError(e);
                            audioPlayerDialog.dismissFinish();
                        }
                    });
                }
            });
            // Gives the dialog the service's player before any of the show calls below.
            audioPlayerDialog.applyAudioPlayer(audioPlayerService.getAudioPlayer());

            final Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                // Clearing the action consumes the request. The next onServiceConnected, for
                // example after onStop and onStart, sees a null action and takes the
                // existing-source branch.
                intent.setAction(null);

                if (action.equals(Intent.ACTION_VIEW)) {
                    Uri uri = intent.getData();
                    intent.setData(null);
                    if (uri != null) {
                        // The URI path is used as a filesystem path. When it names no real file,
                        // exists() is false and the branch further down plays the URI directly.
                        File file = new File(uri.getPath());
                        if (file.exists()) {
                            String fileExtension = FileUtil.getFileExtension(file);
                            // Only extensions in AudioMedia.FILE_EXTENSIONS are accepted. An
                            // existing file with any other extension shows a toast and finishes.
                            if (Util.arrayContains(AudioMedia.FILE_EXTENSIONS, fileExtension)) {
                                // When the folder has more than one entry, its audio files become
                                // a playlist. A lone file, or a folder listing that returns null,
                                // plays alone.
                                File[] audioFiles = file.getParentFile().listFiles();
                                if (audioFiles != null && audioFiles.length > 1) {
                                    // Init audioSource list
                                    Arrays.sort(audioFiles, NameFileComparator.NAME_COMPARATOR);
                                    ArrayList<AudioSource> audioSources = new ArrayList<>();
                                    // Stays -1 if the viewed file is not met during the scan.
                                    // Example: the folder holds a.mp3, b.txt and c.mp3, and the
                                    // viewed file is c.mp3. a.mp3 is added at 0, b.txt is skipped,
                                    // and c.mp3 matches when the size is 1, so startIndex is 1 in
                                    // [a, c].
                                    int startIndex = -1;
                                    for (File f : audioFiles) {
                                        String ext = FileUtil.getFileExtension(f);
                                        if (Util.arrayContains(AudioMedia.FILE_EXTENSIONS, ext)) {
                                            if (f.equals(file)) {
                                                startIndex = audioSources.size();
                                            }
                                            // Each entry is a file URI titled with the bare file
                                            // name.
                                            AudioSource audioSource = new AudioSource(Uri.fromFile(f), f.getName());
                                            audioSources.add(audioSource);
                                        }
                                    }

                                    if (audioSources.size() > 0) {
                                        // A playlist needs at least two audio files and a matched
                                        // start. Otherwise the viewed URI alone is played without
                                        // navigation.
                                        if (audioSources.size() > 1 && startIndex >= 0 && startIndex < audioSources.size()) {
                                            // startIndex is the index of the original AudioSource in the sorted play list
                                            audioPlayerDialog.withNavButtons(true);
                                            audioPlayerDialog.show(audioSources, startIndex);
                                        } else {
                                            // Falls back to the whole URI string when no usable
                                            // name can be derived; the two later single-source
                                            // paths do the same.
                                            String fileName = FileUtil.getFileNameFromUri(uri);
                                            if (fileName == null || fileName.length() == 0) {
                                                fileName = uri.toString();
                                            }
                                            audioPlayerDialog.withNavButtons(false);
                                            audioPlayerDialog.show(new AudioSource(uri, fileName));
                                        }
                                    } else {
                                        // No audio file was found among the siblings, so there is
                                        // nothing to play.
                                        audioPlayerDialog.dismissFinish();
                                    }
                                } else {
                                    String fileName = FileUtil.getFileNameFromUri(uri);
                                    if (fileName == null || fileName.length() == 0) {
                                        fileName = uri.toString();
                                    }
                                    audioPlayerDialog.withNavButtons(false);
                                    audioPlayerDialog.show(new AudioSource(uri, fileName));
                                }
                            } else {
                                ToastCompat.showText(getApplicationContext(), getString(R.string.format_not_supported), Toast.LENGTH_LONG);
                                audioPlayerDialog.dismissFinish();
                            }
                        } else {
                            String fileName = FileUtil.getFileNameFromUri(uri);
                            if (fileName == null || fileName.length() == 0) {
                                fileName = uri.toString();
                            }
                            audioPlayerDialog.withNavButtons(false);
                            audioPlayerDialog.show(new AudioSource(uri, fileName));
                        }
                    } else {
                        // A view intent without data finishes at once.
                        audioPlayerDialog.dismissFinish();
                    }
                } else if (action.equals(ACTION_PLAY_LIST)) {
                    // Play the given list starting at the given index
                    ArrayList<AudioSource> audioSources = intent.getParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST);
                    // The -1 default makes a missing index fail the range check below.
                    int startIndex = intent.getIntExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);
                    // The list and index are cleared like the action, so a later connection cannot
                    // replay them.
                    getIntent().putParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST, null);
                    getIntent().putExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);
                    // Example: a list of 3 with index 3 fails startIndex < size, and the activity
                    // finishes.
                    if (audioSources != null && audioSources.size() > 0 && startIndex >= 0 && startIndex < audioSources.size()) {
                        audioPlayerDialog.withNavButtons(true);
                        audioPlayerDialog.show(audioSources, startIndex);
                    } else {
                        audioPlayerDialog.dismissFinish();
                    }
                }
            } else if (audioPlayerDialog.haveSource()) {
                // We already have a source
                audioPlayerDialog.withNavButtons(audioPlayerService.havePlayList());
                // Reached when the intent was already consumed. The navigation buttons, set just
                // above, follow whether the service still holds a playlist.
                audioPlayerDialog.show();
            } else {
                // Nothing to play: a short toast is shown, then the dialog and the activity close.
                ToastCompat.showText(getApplicationContext(), getString(R.string.no_source_selected), Toast.LENGTH_SHORT);
                audioPlayerDialog.dismissFinish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection to the service is lost. The callbacks are cleared so the
            // service stops forwarding events into this activity's dialog.
            audioPlayerService.setCallbacks(null);
        }
    };

    @Override
    protected void onStart() {
        // BIND_AUTO_CREATE below creates the service if needed. This bind is paired with the
        // unbind in onStop.
        super.onStart();
        // Bind to AudioPlayerService
        bindService(new Intent(getApplicationContext(), AudioPlayerService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // audioPlayerService is set only in onServiceConnected. Callbacks are cleared before
        // unbinding so nothing reaches the dialog while the activity is stopped. The binding of
        // onStart is ended even when the connection has not arrived yet.
        if (audioPlayerService != null) {
            audioPlayerService.setCallbacks(null);
        }
        unbindService(serviceConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect. The flag
        // picks one of two transparent themes.
        if (ThemeSwitcher.getTheme(this)) {
            setTheme(R.style.ThemeTransparent_1);
        } else {
            setTheme(R.style.ThemeTransparent_0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        audioPlayerDialog = new AudioPlayerDialog(this);

        // Only on recreation does the dialog reshow or dismiss by the saved flag. On a fresh
        // launch it stays hidden until the service connects.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(SIS_DIALOG_IS_SHOWING)) {
                audioPlayerDialog.show();
            } else {
                audioPlayerDialog.dismiss();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records whether the dialog is showing, then dismisses it before state is saved. onCreate
        // restores it from this flag.
        outState.putBoolean(SIS_DIALOG_IS_SHOWING, audioPlayerDialog.isShowing());
        audioPlayerDialog.dismiss();
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the bound service, or null before the first connection.
     */
    public AudioPlayerService getAudioPlayerService() {
        return audioPlayerService;
    }
}
