/*
 * Horizontal breadcrumb bar: setPath rebuilds one clickable text item per crumb from parallel
 * crumbs and paths arrays, plus a blank item at the far left. A click maps the item's position
 * back to its path and passes that path to OnPathClickListener. After each setPath the surrounding
 * scroll view is moved to its right end.
 */
package com.oblavan.filepicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.filepicker.R;

public class PathBar extends LinearLayout {

    /**
     * Holds the crumb items; their child order is what the click handler turns back into paths.
     */
    LinearLayout layPath;
    OnPathClickListener onPathClickListener;

    public PathBar(Context context) {
        super(context);
        init();
    }

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PathBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // Inflates the pathbar layout into this view, which is why layPath and scrollPath are
        // found as children.
        inflate(getContext(), R.layout.pathbar, this);
        layPath = findViewById(R.id.layPath);
    }

    /**
     * crumbs and paths must have equal length, or the bar is left unchanged. Each item goes in at
     * index 0, so crumbs[0] ends up rightmost.
     */
    public void setPath(String[] crumbs, final String[] paths) {
        if (crumbs.length == paths.length) {
            layPath.removeAllViews();
            for (int i = 0; i < paths.length; i++) {
                View item = LayoutInflater.from(getContext()).inflate(R.layout.path_item, null);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = layPath.indexOfChild(view);
                        // Requires setOnPathClickListener first. With 3 paths, the child at index
                        // 1 shows crumbs[2] and opens paths[2].
                        onPathClickListener.onClick(paths[paths.length - index]);
                    }
                });
                TextView txt = item.findViewById(R.id.txtPathPart);
                txt.setText(crumbs[i]);
                layPath.addView(item, 0);
            }
            // Added last at index 0, this blank item shifts every crumb one place right, which is
            // why the click handler uses paths.length - index and not paths.length - 1 - index.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.path_item, null);
            TextView txt = item.findViewById(R.id.txtPathPart);
            txt.setText("");
            layPath.addView(item, 0);
        }
        // Runs even when the lengths differ; posting defers fullScroll until the items just added
        // can be measured, so the rightmost crumb, crumbs[0], ends up in view.
        final HorizontalScrollView scroll = findViewById(R.id.scrollPath);
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    public void setOnPathClickListener(OnPathClickListener onPathClickListener) {
        this.onPathClickListener = onPathClickListener;
    }

    public interface OnPathClickListener {
        void onClick(String newPath);
    }
}
