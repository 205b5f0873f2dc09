package com.oblavan.musicdownloader.view;

import android.os.Bundle;

import com.oblavan.android_util.classes.ActivityCompat;

/**
 * Settings screen: hosts MenuFragment. The theme is set before super.onCreate, so the recreate()
 * that the dark-mode switch calls shows the new theme.
 */
public class MenuActivity extends ActivityCompat {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MenuFragment())
                    .commit();
        }
    }
}
