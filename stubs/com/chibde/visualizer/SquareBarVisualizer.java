// Stand-in for the audio visualizer library's SquareBarVisualizer: bars rising from the bottom, a
// set gap apart.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;

public class SquareBarVisualizer extends BaseVisualizer {
    private int gap;

    public SquareBarVisualizer(Context context) {
        super(context);
    }

    /**
     * Pixels between two bars.
     */
    public void setGap(int gap) {
        this.gap = gap;
        invalidate();
    }

    @Override
    protected void drawWave(Canvas canvas, int width, int height) {
        float barWidth = (float) width / density;
        for (int i = 0; i < density; i++) {
            float top = height * (1 - Math.abs(sample(i, density)));
            canvas.drawRect(barWidth * i, top, barWidth * (i + 1) - gap, height, paint);
        }
    }
}
