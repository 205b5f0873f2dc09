/*
 * Shows a Toast without crashing when the context is null or gone. An Activity context is checked
 * for finishing or, from API 17, destroyed state, and the toast is then shown at once on the
 * calling thread. Any other context has the toast posted to the main looper, so it can be
 * requested from a background thread. Errors raised while showing are logged and swallowed.
 * LENGTH_SHORT and LENGTH_LONG mirror the Toast durations.
 */
package com.oblavan.android_util.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

public class ToastCompat {

    /**
     * Show a Toast with given text and duration.
     * Check Activity state if [context] instanceof Activity
     */
    public static void showText(Context context, String text, int duration){
        if(checkContext(context)){
            if(context instanceof Activity){
                // A finishing or destroyed Activity skips the toast silently, without logging.
                if(checkActivity(context)){
                    try{
                        Toast.makeText(context, text, duration).show();
                    }catch (IllegalStateException
                            | IllegalArgumentException
                            | WindowManager.BadTokenException e){
                        // Logged instead of thrown, so a failing toast, such as one whose window
                        // token is no longer valid, never ends the caller.
                        Log.e(ToastCompat.class.getName(), Log.getStackTraceString(e));
                    }
                }
            }else{
                // Creating the Toast inside run means makeText also runs on the main thread, which
                // has a looper.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(checkContext(context)){
                                        Toast.makeText(context, text, duration).show();
                                    }
                                }catch (IllegalStateException
                                        | IllegalArgumentException
                                        | WindowManager.BadTokenException e){
                                    Log.e(ToastCompat.class.getName(), Log.getStackTraceString(e));
                                }
                            }
                        });
            }
        }
    }

    private static boolean checkActivity(Context context){
        Activity activity = (Activity) context;

        boolean active = !activity.isFinishing();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            active = active && !activity.isDestroyed();
        }
        return active;
    }

    private static boolean checkContext(Context context){
        return context != null;
    }

    /**
     * Constant for the short duration attribute.
     * @see Toast#LENGTH_SHORT
     */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    /**
     * Constant for the long duration attribute.
     * @see Toast#LENGTH_LONG
     */
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
}
