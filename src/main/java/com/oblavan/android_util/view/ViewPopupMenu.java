package com.oblavan.android_util.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A PopupMenu bound to its anchor: the constructor takes the anchor's click listener, and a click
 * shows the menu. An OnShowPopupMenuListener can fill the menu first, or stop it from showing.
 */
public class ViewPopupMenu extends PopupMenu {

    private OnShowPopupMenuListener onShowPopupMenuListener;

    /**
     * Replaces any click listener the anchor had. Setting another listener on the anchor later
     * unbinds the menu from clicks; show() still works.
     */
    public ViewPopupMenu(Context context, View anchor) {
        super(context, anchor);
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onShowPopupMenuListener == null
                        || onShowPopupMenuListener.onShowPopupMenu(ViewPopupMenu.this)) {
                    show();
                }
            }
        });
    }

    public void setOnShowPopupMenuListener(OnShowPopupMenuListener onShowPopupMenuListener) {
        this.onShowPopupMenuListener = onShowPopupMenuListener;
    }

    public interface OnShowPopupMenuListener {
        /**
         * Called on each anchor click before the menu shows, so the menu can be filled here.
         * @return true to show the menu, false to leave it closed
         */
        boolean onShowPopupMenu(ViewPopupMenu popupMenu);
    }
}
