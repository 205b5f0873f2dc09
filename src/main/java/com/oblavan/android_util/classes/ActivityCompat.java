package com.oblavan.android_util.classes;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Compat Activity check state before run runOnUiThread
 * [isFinishing] and [isDestroyed]
 */
public class ActivityCompat extends AppCompatActivity {

    /**
     * Compat method of runOnUiThread<br>
     * before run check state of activity
     * @param action The action to execute.
     */
    public void runOnUiThreadCompat(Runnable action){
        // When the activity is finishing or destroyed, the action is dropped, not queued.
        if(check()){
            try{
                runOnUiThread(action);
            }catch (IllegalStateException
                    | IllegalArgumentException e){
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    private boolean check(){
        boolean active = !isFinishing();
        // isDestroyed exists only from API 17. Below that, only isFinishing is checked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            active = active && !isDestroyed();
        }
        return active;
    }
}
