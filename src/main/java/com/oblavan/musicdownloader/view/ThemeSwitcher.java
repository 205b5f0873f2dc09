package com.oblavan.musicdownloader.view;

import android.content.Context;
import android.preference.PreferenceManager;

import com.oblavan.musicdownloader.R;

/**
 * Maps the dark-mode preference to one of two app styles.
 */
public class ThemeSwitcher {

    /**
     * Set dark/light theme depending on preference
     *
     * @param context application/activity context
     * @return true if theme is dark
     */
    public static boolean setTheme(Context context) {
        // Context.setTheme only affects views inflated afterwards, so call this before
        // setContentView.
        boolean darkTheme = getTheme(context);
        if (darkTheme) {
            context.setTheme(R.style.AppTheme_1);
        } else {
            context.setTheme(R.style.AppTheme_0);
        }
        return darkTheme;
    }

    /**
     * get theme like in setTheme
     *
     * @link setTheme
     */
    public static boolean getTheme(Context context) {
        // An unset preference means the light theme, AppTheme_0.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_dark_mode), false);
    }

    /**
     * get theme resource for pass to other apps (eg. filepicker)
     *
     * @return R.style.AppTheme_1 or R.style.AppTheme_0
     */
    public static int getThemeResource(Context context) {
        if (getTheme(context))
            return R.style.AppTheme_1;
        else
            return R.style.AppTheme_0;
    }

}
