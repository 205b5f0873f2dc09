// Stand-in for the audio visualizer library's BarVisualizer: bars rising from the bottom.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;

public class BarVisualizer extends BaseVisualizer {

    public BarVisualizer(Context context) {
        super(context);
    }

    @Override
    protected void drawWave(Canvas canvas, int width, int height) {
        float barWidth = (float) width / density;
        for (int i = 0; i < density; i++) {
            float top = height * (1 - Math.abs(sample(i, density)));
            canvas.drawRect(barWidth * i + barWidth / 8, top, barWidth * (i + 1) - barWidth / 8, height, paint);
        }
    }
}
