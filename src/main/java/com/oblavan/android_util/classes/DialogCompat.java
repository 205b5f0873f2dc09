package com.oblavan.android_util.classes;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * A Dialog on an Activity that checks the activity's state before it shows, so a dialog shown
 * late, after the activity went away, is dropped instead of throwing.
 */
public class DialogCompat extends Dialog {

    private Activity activity;

    public DialogCompat(Activity activity) {
        super(activity);
        this.activity = activity;
        // Subclasses set their whole content themselves, so no title bar is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Shows nothing when the activity is finishing or destroyed.
     */
    @Override
    public void show() {
        if (isActivityActive()) {
            try {
                super.show();
            } catch (IllegalStateException
                    | IllegalArgumentException
                    | WindowManager.BadTokenException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs also while the activity is finishing, because its window still holds the dialog then.
     * A dialog whose window is already gone is only logged.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalStateException
                | IllegalArgumentException e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
        }
    }

    private boolean isActivityActive() {
        boolean s = !activity.isFinishing();
        // isDestroyed exists only from API 17. Below that, only isFinishing is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s = s && !activity.isDestroyed();
        }
        return s;
    }
}
