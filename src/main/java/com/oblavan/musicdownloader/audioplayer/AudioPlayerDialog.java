/*
 * Drives a playback dialog that shows and controls the AudioPlayerService of the hosting
 * AudioPlayerActivity. User actions never call the player directly. Play, pause, seek, next,
 * previous, source changes and close are each sent as a COMMAND extra in an Intent through
 * ContextCompat.startForegroundService. Player state comes back through the Callbacks object built
 * in the constructor and returned by getCallbacks; those callbacks and applyAudioPlayer repaint
 * the bars, labels and buttons. setLoading and setReady swap a spinner for the controls around
 * each source change, and an optional visualizer is bound to the player's audio session.
 */
package com.oblavan.musicdownloader.audioplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.DelayTask;
import com.oblavan.android_util.classes.DialogCompat;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.view.AudioPlayerActivity;
import com.chibde.visualizer.BarVisualizer;
import com.chibde.visualizer.LineBarVisualizer;
import com.chibde.visualizer.LineVisualizer;
import com.chibde.visualizer.SquareBarVisualizer;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Views are looked up only in onCreate, so every view field below stays null until then, while the
 * callbacks exist from the constructor on; that is why each callback and helper null-checks the
 * views before use.
 */
public class AudioPlayerDialog extends DialogCompat {
    private Button btnPlay, btnPause, btnNext, btnPrev;
    private TextView txtTimeElapse, txtTimeTotal, txtFileName;
    private IndicatorSeekBar skbAudioProgress, skbBufferProgress;
    private ProgressBar pbLoad;
    private LinearLayout layControls, layVisualizer;
    private FrameLayout laySeekBar, layVisContainer;
    private Button btnClose, btnDismiss;
    private AudioPlayerActivity activity;
    /**
     * withNavButtons keeps the requested navigation visibility so onCreate can apply a call made
     * before the views existed. barTouch is true while the user drags the audio seek bar, and it
     * stops progress callbacks from moving the bar or the elapsed time under the finger.
     */
    private boolean withNavButtons, barTouch;
    /**
     * currentSeek holds the bar position taken when a drag starts, so the bar can be restored if
     * the seek is not sent. playPauseButtonPressedTime is the wall-clock millis of the last
     * accepted play press; both debounce checks read it, and resetUI sets it back to 0.
     */
    private long currentSeek, playPauseButtonPressedTime;
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate; onPrepared checks it to decide whether to start a
     * visualizer for each newly prepared source.
     */
    private boolean visualizationEnabled;
    /**
     * Built once in the constructor, before any view exists, and handed out through getCallbacks
     * so player state can be reported to this dialog.
     */
    private AudioPlayerService.Callbacks callbacks;

    public AudioPlayerDialog(AudioPlayerActivity activity) {
        super(activity);
        this.activity = activity;
        barTouch = false;
        withNavButtons = false;
        callbacks = new AudioPlayerService.Callbacks() {
            @Override
            public void onCompletion(AudioPlayer audioPlayer) {
                // Unless the user is mid-drag, the bar and elapsed label rewind to zero; pause is
                // then swapped for play so the finished track can be started again.
                if(!barTouch) {
                    if(skbAudioProgress != null)
                        skbAudioProgress.setProgress(0);
                    if(txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(0));
                }
                if(btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if(btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepared(AudioPlayer audioPlayer, boolean navigation, boolean haveNext, boolean havePrev) {
                // Both seek bars take the duration as their max, so progress values are in the
                // same unit as getDuration, and labels divide by 1000 to get seconds: a duration
                // of 215000 shows as 03:35. Play is shown rather than pause because a prepared
                // player is not yet playing; onStart swaps them.
                long duration = audioPlayer.getDuration();
                if(btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if(btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);

                if(skbAudioProgress != null)
                    skbAudioProgress.setMax(duration);
                if(skbAudioProgress != null)
                    skbAudioProgress.setProgress(0);
                if(skbBufferProgress != null)
                    skbBufferProgress.setMax(duration);
                if(skbBufferProgress != null)
                    skbBufferProgress.setProgress(0);
                if(txtTimeTotal != null)
                    txtTimeTotal.setText(formatTime(duration/1000));
                if(txtFileName != null && audioPlayer.getCurrentSource() != null)
                    txtFileName.setText(audioPlayer.getCurrentSource().getName());
                if(txtTimeElapse != null)
                    txtTimeElapse.setText(formatTime(0));
                if(btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if(btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);

                // The navigation flag decides visibility, while enablement is read back from the
                // service's haveNext and havePrev. Without navigation the buttons are disabled and
                // made INVISIBLE, which keeps their layout space.
                if(navigation) {
                    if (btnNext != null) {
                        btnNext.setVisibility(View.VISIBLE);
                    }
                    if (btnPrev != null) {
                        btnPrev.setVisibility(View.VISIBLE);
                    }
                    if (activity.getAudioPlayerService().haveNext()) {
                        if (btnNext != null) {
                            btnNext.setEnabled(true);
                        }
                    } else {
                        if (btnNext != null) {
                            btnNext.setEnabled(false);
                        }
                    }
                    if (activity.getAudioPlayerService().havePrev()) {
                        if (btnPrev != null) {
                            btnPrev.setEnabled(true);
                        }
                    } else {
                        if (btnPrev != null) {
                            btnPrev.setEnabled(false);
                        }
                    }
                } else {
                    if(btnNext != null)
                        btnNext.setEnabled(false);
                    if(btnPrev != null)
                        btnPrev.setEnabled(false);
                    if (btnNext != null)
                        btnNext.setVisibility(View.INVISIBLE);
                    if (btnPrev != null)
                        btnPrev.setVisibility(View.INVISIBLE);
                }
                // Ends the loading state started by show, setSource or the next and previous
                // buttons.
                setReady();

                // Visualizer start is handed to DelayTask with a value of 500 and then posted to
                // the UI thread through runOnUiThreadCompat, because startVisualization adds views
                // to the layout.
                if(visualizationEnabled) {
                    DelayTask task = new DelayTask(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThreadCompat(new Runnable() {
                                @Override
                                public void run() {
                                    startVisualization();
                                }
                            });
                        }
                    }, 500);
                    task.start();
                }
            }

            @Override
            public void onStart(AudioPlayer audioPlayer) {
                if(btnPause != null)
                    btnPause.setVisibility(View.VISIBLE);
                if(btnPlay != null)
                    btnPlay.setVisibility(View.GONE);
            }

            @Override
            public void onPause(AudioPlayer audioPlayer) {
                if(btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if(btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSeek(AudioPlayer audioPlayer) {
                if(txtTimeElapse != null)
                    txtTimeElapse.setText(formatTime(audioPlayer.getProgress() / 1000));
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onProgressUpdate(AudioPlayer audioPlayer, long current, int percent) {
                long duration = audioPlayer.getDuration();
                // While barTouch is set, position updates are dropped so the thumb and label stay
                // where the user drags them. Max, total time and file name are refreshed on every
                // update regardless, so a duration or source change reported here reaches the UI
                // without a new onPrepared.
                if(!barTouch) {
                    if (skbAudioProgress != null)
                        skbAudioProgress.setProgress(current);
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(current / 1000));
                }
                if(skbAudioProgress != null)
                    skbAudioProgress.setMax(duration);
                if(skbBufferProgress != null)
                    skbBufferProgress.setMax(duration);
                if(txtTimeTotal != null)
                    txtTimeTotal.setText(formatTime(duration/1000));
                if(txtFileName != null && audioPlayer.getCurrentSource() != null)
                    txtFileName.setText(audioPlayer.getCurrentSource().getName());
            }

            @Override
            public void onBufferingUpdate(AudioPlayer audioPlayer, long current, int percent) {
                // The buffer bar's max is the duration set in onPrepared or onProgressUpdate, so
                // current is drawn on the same scale as the playback position.
                if(skbBufferProgress != null)
                    skbBufferProgress.setProgress(current);
            }

            @Override
            public void onNavigate(AudioPlayer audioPlayer, boolean next, boolean prev) {
                // Only enablement changes here; visibility of the navigation buttons stays as
                // onPrepared, applyAudioPlayer or withNavButtons left it.
                if(next){
                    if(btnNext != null)
                        btnNext.setEnabled(true);
                } else {
                    if(btnNext != null)
                        btnNext.setEnabled(false);
                }
                if(prev){
                    if(btnPrev != null)
                        btnPrev.setEnabled(true);
                } else {
                    if(btnPrev != null)
                        btnPrev.setEnabled(false);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside cancels the dialog, and the cancel listener below then finishes the
        // host activity, not just the dialog.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.audioplayer_layout);

        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        btnNext = findViewById(R.id.btnNext);
        btnPrev = findViewById(R.id.btnPrev);
        txtTimeElapse = findViewById(R.id.txtTimeElap);
        txtTimeTotal = findViewById(R.id.txtTimeTotal);
        skbAudioProgress = findViewById(R.id.skbAudioProgress);
        skbBufferProgress = findViewById(R.id.skbBufferProgress);
        txtFileName = findViewById(R.id.txtFileName);
        pbLoad = findViewById(R.id.pbLoad);
        layControls = findViewById(R.id.layControls);
        laySeekBar = findViewById(R.id.laySeekBar);
        btnClose = findViewById(R.id.btnClose);
        btnDismiss = findViewById(R.id.btnDismiss);
        layVisualizer = findViewById(R.id.layVisualizer);
        layVisContainer = findViewById(R.id.layVisContainer);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // interactions
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel, the dismiss button and close all end in dismissFinish; only close also
                // sends COMMAND_SEMI_RELEASE to the service.
                dismissFinish();
            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFinish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = Calendar.getInstance().getTimeInMillis();
                // ignore presses within a second of the last play press
                if(time > playPauseButtonPressedTime + 1000) {
                    // The timestamp is stored before the service checks, so a press that sends
                    // nothing still opens a new one-second window.
                    playPauseButtonPressedTime = time;

                    if (activity.getAudioPlayerService() != null) {
                        AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                        // Play is sent only when the player is prepared, not seeking and not
                        // already playing, so early or repeated presses produce no command.
                        if(audioPlayer.isPrepared() && !audioPlayer.isSeeking() && !audioPlayer.isPlaying()) {
                            Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                            serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_CURRENT);
                            ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
                        }
                    }
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = Calendar.getInstance().getTimeInMillis();
                // Pause compares against the same timestamp but never writes it. A pause within
                // 1000 ms of an accepted play press is therefore ignored: play at t=5000 blocks
                // pause until t>6000. Pause presses themselves never block a following play.
                if(time > playPauseButtonPressedTime + 1000) {
                    if (activity.getAudioPlayerService() != null) {
                        AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                        if (audioPlayer.isPrepared() && !audioPlayer.isSeeking() && audioPlayer.isPlaying()) {
                            Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                            serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PAUSE);
                            ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
                        }
                    }
                }
            }
        });

        skbAudioProgress.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (activity.getAudioPlayerService() != null && activity.getAudioPlayerService().getAudioPlayer().isPrepared()) {
                    // Only previews the target time in the elapsed label; no seek is sent until
                    // the finger lifts.
                    long target = seekParams.progress;
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(target / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar iSeekBar) {
                // Setting barTouch stops progress callbacks from overwriting the bar during the
                // drag; the start position is stored in case the drag must be rolled back.
                barTouch = true;
                currentSeek = iSeekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar iSeekBar) {
                // The seek is sent only when a service is available and the player is prepared and
                // not already seeking; otherwise the bar snaps back to currentSeek. The target
                // goes in PARAM_SEEK_TARGET in the bar's own units, which match getDuration
                // because the bar's max comes from it.
                barTouch = false;
                if (activity.getAudioPlayerService() != null) {
                    AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                    if (!audioPlayer.isPrepared() || audioPlayer.isSeeking())
                        skbAudioProgress.setProgress(currentSeek);
                    else {
                        long target = iSeekBar.getProgress();

                        Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        serviceIntent.putExtra(AudioPlayerService.PARAM_SEEK_TARGET, target);
                        serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_SEEK);
                        ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
                    }
                } else
                    skbAudioProgress.setProgress(currentSeek);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous do no checks of their own; they rely on the enabled state set
                // by onPrepared, onNavigate, applyAudioPlayer and resetUI. setLoading hides the
                // controls until onPrepared for the new track calls setReady.
                Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_NEXT);
                ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
                setLoading();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_PREV);
                ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
                setLoading();
            }
        });

        // Applies a withNavButtons call made before onCreate, when the buttons did not exist yet.
        if(withNavButtons) {
            if (btnNext != null)
                btnNext.setVisibility(View.VISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.VISIBLE);
        } else {
            if(btnNext != null)
                btnNext.setVisibility(View.INVISIBLE);
            if(btnPrev != null)
                btnPrev.setVisibility(View.INVISIBLE);
        }

        // The flag is read here, in onCreate; a later change to the preference does not alter this
        // value.
        visualizationEnabled = preferences.getBoolean(getContext().getString(R.string.pref_key_visualization_enabled), false);
        if(visualizationEnabled) {
            layVisualizer.setVisibility(View.VISIBLE);
            layVisualizer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap moves the stored selection through 0, 1, 2, 3 and back to 0, so 3
                    // becomes 0. It is saved with apply before switching, so startVisualization
                    // later picks the same kind.
                    int sel = preferences.getInt(getContext().getString(R.string.pref_key_visualization_selected), 0);
                    if(sel < 3)
                        sel++;
                    else
                        sel = 0;
                    preferences.edit().putInt(getContext().getString(R.string.pref_key_visualization_selected), sel).apply();
                    switchVisualization(sel);
                }
            });

            // If the player is already prepared when the dialog is built, the visualizer starts
            // now rather than waiting for onPrepared.
            AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
            if(audioPlayer.isPrepared())
                startVisualization();
        }
    }

    private boolean startVisualization() {
        // Uses the stored selection, defaulting to 0, the line visualizer. The container is shown
        // only on success, because setLoading hides it and setReady does not show it again.
        int sel = preferences.getInt(getContext().getString(R.string.pref_key_visualization_selected), 0);
        boolean result = switchVisualization(sel);
        if(result)
            layVisContainer.setVisibility(View.VISIBLE);
        return result;
    }

    /**
     * Index 0 to 3 picks line, line-bar, bar or square-bar, and any other index just empties the
     * container. It returns false when called before onCreate. Any exception while building or
     * attaching is logged under the Visualizer tag, the partial visualizer is released and false
     * is returned, so startVisualization keeps the container hidden.
     */
    public boolean switchVisualization(int index) {
        if(layVisContainer == null)
            return false;
        try {
            if (index == 0)
                setLineVisualizer();
            else if (index == 1)
                setLineBarVisualizer();
            else if (index == 2)
                setBarVisualizer();
            else if (index == 3)
                setSquareBarVisualizer();
            else
                layVisContainer.removeAllViews();
        } catch (Exception e){
            Log.e("Visualizer", Log.getStackTraceString(e));
            releaseVisualization();
            return false;
        }
        return true;
    }

    private void setSquareBarVisualizer() {
        // Each setter releases the current visualizer first, so these methods leave at most one
        // child in the container, which is why releaseVisualization looks only at child 0. The
        // color follows the dark mode preference. The view is sized through Util.dpToPix from 200
        // and 40, and setPlayer binds it to the player's audio session id only after it has been
        // added.
        releaseVisualization();
        SquareBarVisualizer squareBarVisualizer = new SquareBarVisualizer(getContext());
        boolean dark = preferences.getBoolean(getContext().getString(R.string.pref_key_dark_mode), false);
        squareBarVisualizer.setColor(ContextCompat.getColor(getContext(), dark ? R.color.colorAccent_1 : R.color.colorAccent_0));
        squareBarVisualizer.setDensity(50);
        squareBarVisualizer.setGap(2);
        layVisContainer.addView(squareBarVisualizer);
        squareBarVisualizer.setLayoutParams(new FrameLayout.LayoutParams(Util.dpToPix(getContext(), 200), Util.dpToPix(getContext(), 40)));
        squareBarVisualizer.setPlayer(activity.getAudioPlayerService().getAudioPlayer().getAudioSessionId());
    }

    private void setLineVisualizer() {
        // Same sequence as setSquareBarVisualizer, with a stroke width of 4 in place of density
        // and gap.
        releaseVisualization();
        LineVisualizer lineVisualizer = new LineVisualizer(getContext());
        boolean dark = preferences.getBoolean(getContext().getString(R.string.pref_key_dark_mode), false);
        lineVisualizer.setColor(ContextCompat.getColor(getContext(), dark ? R.color.colorAccent_1 : R.color.colorAccent_0));
        lineVisualizer.setStrokeWidth(4);
        layVisContainer.addView(lineVisualizer);
        lineVisualizer.setLayoutParams(new FrameLayout.LayoutParams(Util.dpToPix(getContext(), 200), Util.dpToPix(getContext(), 40)));
        lineVisualizer.setPlayer(activity.getAudioPlayerService().getAudioPlayer().getAudioSessionId());
    }

    private void setLineBarVisualizer() {
        // Same sequence as setSquareBarVisualizer, with a density of 40 and no gap setting.
        releaseVisualization();
        LineBarVisualizer lineBarVisualizer = new LineBarVisualizer(getContext());
        boolean dark = preferences.getBoolean(getContext().getString(R.string.pref_key_dark_mode), false);
        lineBarVisualizer.setColor(ContextCompat.getColor(getContext(), dark ? R.color.colorAccent_1 : R.color.colorAccent_0));
        lineBarVisualizer.setDensity(40);
        layVisContainer.addView(lineBarVisualizer);
        lineBarVisualizer.setLayoutParams(new FrameLayout.LayoutParams(Util.dpToPix(getContext(), 200), Util.dpToPix(getContext(), 40)));
        lineBarVisualizer.setPlayer(activity.getAudioPlayerService().getAudioPlayer().getAudioSessionId());
    }

    private void setBarVisualizer() {
        // Same sequence as setLineBarVisualizer, using BarVisualizer with a density of 40.
        releaseVisualization();
        BarVisualizer barVisualizer = new BarVisualizer(getContext());
        boolean dark = preferences.getBoolean(getContext().getString(R.string.pref_key_dark_mode), false);
        barVisualizer.setColor(ContextCompat.getColor(getContext(), dark ? R.color.colorAccent_1 : R.color.colorAccent_0));
        barVisualizer.setDensity(40);
        layVisContainer.addView(barVisualizer);
        barVisualizer.setLayoutParams(new FrameLayout.LayoutParams(Util.dpToPix(getContext(), 200), Util.dpToPix(getContext(), 40)));
        barVisualizer.setPlayer(activity.getAudioPlayerService().getAudioPlayer().getAudioSessionId());
    }

    private void releaseVisualization() {
        // Each of the four visualizer classes is cast and released in its own branch, and only
        // when getVisualizer is non-null. All children are removed afterwards either way, and an
        // empty or uncreated container is left untouched.
        if(layVisContainer != null && layVisContainer.getChildCount() > 0){
            View view = layVisContainer.getChildAt(0);
            if(view instanceof LineVisualizer){
                LineVisualizer visualizer = (LineVisualizer) view;
                if(visualizer.getVisualizer() != null)
                    visualizer.release();
            } else if(view instanceof LineBarVisualizer){
                LineBarVisualizer visualizer = (LineBarVisualizer) view;
                if(visualizer.getVisualizer() != null)
                    visualizer.release();
            } else if(view instanceof BarVisualizer){
                BarVisualizer visualizer = (BarVisualizer) view;
                if(visualizer.getVisualizer() != null)
                    visualizer.release();
            } else if(view instanceof SquareBarVisualizer){
                SquareBarVisualizer visualizer = (SquareBarVisualizer) view;
                if(visualizer.getVisualizer() != null)
                    visualizer.release();
            }
            layVisContainer.removeAllViews();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void dismissFinish(){
        // The visualizer is released before dismissing, then the host activity is finished. No
        // stop or release command is sent to the service here.
        releaseVisualization();
        super.dismiss();
        activity.finish();
    }

    public void close() {
        // The service is told to semi-release, the views are cleared to the no-source state, and
        // then the dialog is dismissed and the activity finished.
        Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_SEMI_RELEASE);
        ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
        resetUI();
        dismissFinish();
    }

    private void resetUI() {
        // Zeroing playPauseButtonPressedTime makes the first play press after a reset pass the
        // one-second debounce at once.
        if(skbAudioProgress != null)
            skbAudioProgress.setMax(0);
        if(skbAudioProgress != null)
            skbAudioProgress.setProgress(0);
        if(skbBufferProgress != null)
            skbBufferProgress.setMax(0);
        if(skbBufferProgress != null)
            skbBufferProgress.setProgress(0);
        if(txtTimeTotal != null)
            txtTimeTotal.setText(formatTime(0));
        if(txtFileName != null)
            txtFileName.setText("");
        if(txtTimeElapse != null)
            txtTimeElapse.setText(formatTime(0));
        if(btnPause != null)
            btnPause.setVisibility(View.GONE);
        if(btnPlay != null)
            btnPlay.setVisibility(View.VISIBLE);
        if(btnNext != null)
            btnNext.setEnabled(false);
        if(btnPrev != null)
            btnPrev.setEnabled(false);
        if(btnNext != null)
            btnNext.setVisibility(View.INVISIBLE);
        if(btnPrev != null)
            btnPrev.setVisibility(View.INVISIBLE);
        currentSeek = 0;
        playPauseButtonPressedTime = 0;
    }

    @Override
    public void show() {
        // Nothing is shown while the activity has no service. Otherwise the dialog is shown and
        // repainted from the current player through applyAudioPlayer.
        if(activity.getAudioPlayerService() != null) {
            super.show();
            applyAudioPlayer(activity.getAudioPlayerService().getAudioPlayer());
        }
    }

    public boolean haveSource(){
        // The service is dereferenced without a check, so it must be available; the result is true
        // when the player has a current source.
        return activity.getAudioPlayerService().getAudioPlayer().getCurrentSource() != null;
    }

    public void show(AudioSource src) {
        // The play command is sent first, then the dialog is shown, reset and put in loading
        // state. It stays loading until the onPrepared callback calls setReady.
        Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        serviceIntent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE, src);
        serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_SOURCE);
        ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
        super.show();
        resetUI();
        setLoading();
    }

    public void show(ArrayList<AudioSource> sources, int startindex) {
        // Same flow as show(AudioSource), but the list and its start index travel in
        // PARAM_AUDIO_SOURCE_LIST and PARAM_AUDIO_SOURCE_LIST_INDEX with COMMAND_PLAY_LIST.
        Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        serviceIntent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE_LIST, sources);
        serviceIntent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE_LIST_INDEX, startindex);
        serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_LIST);
        ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
        super.show();
        resetUI();
        setLoading();
    }

    public void setLoading() {
        // Swaps the file name, controls, seek bar and visualizer for the spinner. INVISIBLE rather
        // than GONE keeps their space, so the layout does not collapse while loading.
        if(txtFileName != null)
            txtFileName.setVisibility(View.INVISIBLE);
        if(pbLoad != null)
            pbLoad.setVisibility(View.VISIBLE);
        if(layControls != null)
            layControls.setVisibility(View.INVISIBLE);
        if(laySeekBar != null)
            laySeekBar.setVisibility(View.INVISIBLE);
        if(layVisContainer != null)
            layVisContainer.setVisibility(View.INVISIBLE);
    }

    public void setReady() {
        // Reverses setLoading except for the visualizer container, which only startVisualization
        // shows again.
        if(txtFileName != null)
            txtFileName.setVisibility(View.VISIBLE);
        if(pbLoad != null)
            pbLoad.setVisibility(View.GONE);
        if(layControls != null)
            layControls.setVisibility(View.VISIBLE);
        if(laySeekBar != null)
            laySeekBar.setVisibility(View.VISIBLE);
    }

    public void setSource(AudioSource src) {
        try {
            // setLoading runs before the service start, so if that start throws
            // IllegalStateException the error is logged and the dialog stays in its loading state.
            setLoading();
            Intent serviceIntent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
            serviceIntent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE, src);
            serviceIntent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_SET_SOURCE);
            ContextCompat.startForegroundService(activity.getApplicationContext(), serviceIntent);
        } catch (IllegalStateException e) {
            Log.e(AudioPlayerDialog.class.getName(), Log.getStackTraceString(e));
        }
    }

    public void applyAudioPlayer(AudioPlayer newPlayer) {
        // Repaints the dialog from a player, as show() does when opened over existing playback.
        // With no player or no source nothing changes. While the service is verifying, the dialog
        // shows loading. An unprepared player has its source sent again through setSource. A
        // prepared one gets the times, both bars, the play or pause button and the navigation
        // buttons, whose visibility here follows the service's havePlayList.
        if (newPlayer != null && newPlayer.getCurrentSource() != null) {
            if (activity.getAudioPlayerService().isVerifying())
                setLoading();
            else {
                if (newPlayer.isPrepared()) {
                    if(txtFileName != null)
                        txtFileName.setText(newPlayer.getCurrentSource().getName());
                    if (txtTimeTotal != null)
                        txtTimeTotal.setText(formatTime(newPlayer.getDuration() / 1000));
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(newPlayer.getProgress() / 1000));
                    if (skbAudioProgress != null)
                        skbAudioProgress.setMax(newPlayer.getDuration());
                    if (skbAudioProgress != null)
                        skbAudioProgress.setProgress(newPlayer.getProgress());
                    if(skbBufferProgress != null)
                        skbBufferProgress.setMax(newPlayer.getDuration());
                    if(skbBufferProgress != null)
                        skbBufferProgress.setProgress(newPlayer.getBufferLength());

                    if (newPlayer.isPlaying()) {
                        if(btnPause != null)
                            btnPause.setVisibility(View.VISIBLE);
                        if(btnPlay != null)
                            btnPlay.setVisibility(View.GONE);
                    } else {
                        if(btnPause != null)
                            btnPause.setVisibility(View.GONE);
                        if(btnPlay != null)
                            btnPlay.setVisibility(View.VISIBLE);
                    }

                    if(activity.getAudioPlayerService().havePlayList()) {
                        if(btnNext != null)
                            btnNext.setVisibility(View.VISIBLE);
                        if(btnPrev != null)
                            btnPrev.setVisibility(View.VISIBLE);
                        if(activity.getAudioPlayerService().haveNext()){
                            if(btnNext != null)
                                btnNext.setEnabled(true);
                        } else {
                            if(btnNext != null)
                                btnNext.setEnabled(false);
                        }
                        if(activity.getAudioPlayerService().havePrev()){
                            if(btnPrev != null)
                                btnPrev.setEnabled(true);
                        } else {
                            if(btnPrev != null)
                                btnPrev.setEnabled(false);
                        }
                    } else {
                        if(btnNext != null)
                            btnNext.setEnabled(false);
                        if(btnPrev != null)
                            btnPrev.setEnabled(false);
                        if(btnNext != null)
                            btnNext.setVisibility(View.INVISIBLE);
                        if(btnPrev != null)
                            btnPrev.setVisibility(View.INVISIBLE);
                    }
                    setReady();
                } else
                    setSource(newPlayer.getCurrentSource());
            }
        }
    }

    public void withNavButtons(boolean with) {
        // Stores the flag for onCreate and, if the buttons already exist, applies it at once.
        withNavButtons = with;
        if(with) {
            if (btnNext != null)
                btnNext.setVisibility(View.VISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.VISIBLE);
        } else {
            if(btnNext != null)
                btnNext.setVisibility(View.INVISIBLE);
            if(btnPrev != null)
                btnPrev.setVisibility(View.INVISIBLE);
        }
    }

    public AudioPlayerService.Callbacks getCallbacks() {
        return callbacks;
    }

    private String formatTime(long secs){
        // Splits whole seconds into minutes and seconds, each printed with at least two digits,
        // and does not wrap minutes at 60: 125 gives 02:05 and 3725 gives 62:05. Callers pass
        // millisecond values divided by 1000.
        long m = secs / 60;
        long s = secs % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
}
