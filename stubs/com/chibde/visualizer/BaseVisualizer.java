// Stand-in for the audio visualizer library's base view: follows a player's audio session through
// android.media.audiofx.Visualizer and lets each style draw the captured waveform.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;

public abstract class BaseVisualizer extends View {
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int density = 50;
    private Visualizer visualizer;
    private byte[] bytes;

    public BaseVisualizer(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * How many bars the styles that draw bars show.
     */
    public void setDensity(float density) {
        this.density = Math.max(1, (int) density);
        invalidate();
    }

    /**
     * Starts capturing the waveform of the given audio session. Throws when the session cannot be
     * visualized (e.g. without the record-audio permission).
     */
    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void release() {
        visualizer.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes != null && bytes.length > 1)
            drawWave(canvas, getWidth(), getHeight());
    }

    protected abstract void drawWave(Canvas canvas, int width, int height);

    /**
     * The waveform sample i of count, centred on 0: from -1 to 1. The captured bytes are unsigned
     * 8-bit samples, 128 being silence.
     */
    protected float sample(int i, int count) {
        return (byte) (bytes[i * (bytes.length - 1) / Math.max(1, count - 1)] + 128) / 128f;
    }

    protected int sampleCount() {
        return bytes.length;
    }
}
