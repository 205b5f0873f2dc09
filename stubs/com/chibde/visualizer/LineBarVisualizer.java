// Stand-in for the audio visualizer library's LineBarVisualizer: a middle line with bars reaching
// up and down from it.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;

public class LineBarVisualizer extends BaseVisualizer {

    public LineBarVisualizer(Context context) {
        super(context);
    }

    @Override
    protected void drawWave(Canvas canvas, int width, int height) {
        float barWidth = (float) width / density;
        paint.setStrokeWidth(1);
        canvas.drawLine(0, height / 2f, width, height / 2f, paint);
        paint.setStrokeWidth(barWidth / 2);
        for (int i = 0; i < density; i++) {
            float x = barWidth * (i + 0.5f);
            float half = Math.abs(sample(i, density)) * height / 2f;
            canvas.drawLine(x, height / 2f - half, x, height / 2f + half, paint);
        }
    }
}
