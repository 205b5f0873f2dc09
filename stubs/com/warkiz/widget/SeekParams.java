// Stand-in for the IndicatorSeekBar library's SeekParams: what a progress change reports.
package com.warkiz.widget;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
