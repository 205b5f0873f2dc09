// Stand-in for the audio visualizer library's LineVisualizer: the waveform as a line.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;

public class LineVisualizer extends BaseVisualizer {

    public LineVisualizer(Context context) {
        super(context);
    }

    public void setStrokeWidth(int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    @Override
    protected void drawWave(Canvas canvas, int width, int height) {
        int count = sampleCount();
        for (int i = 1; i < count; i++) {
            canvas.drawLine(width * (i - 1f) / (count - 1), height / 2f * (1 - sample(i - 1, count)),
                    width * (float) i / (count - 1), height / 2f * (1 - sample(i, count)), paint);
        }
    }
}
