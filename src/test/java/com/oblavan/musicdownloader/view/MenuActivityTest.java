/*
 * Drives MenuActivity and its MenuFragment under Robolectric, checking that each preference starts
 * the right activity, stores the right value in the default SharedPreferences, asks for a
 * permission or recreates activities. A test that depends on a setting commits it to prefs before
 * openMenu() builds the menu, so the fragment sees the value when it is created. pref() finds
 * preferences in the fragment hosted in android.R.id.content, and nextStarted() reads which
 * activity a click or key started.
 */
package com.oblavan.musicdownloader.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.oblavan.filepicker.media.AudioMedia;
import com.oblavan.filepicker.view.FilePickerActivity;
import com.oblavan.musicdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * JUnit makes a new instance for each test method, so these fields are taken from that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds the menu from an explicit intent and runs setup(), so the fragment and its
     * preferences exist when this returns.
     */
    private ActivityController<MenuActivity> openMenu() {
        return Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup();
    }

    /**
     * Looks a preference up by the string resource of its key; the generic return type lets
     * callers assign it to ListPreference or CheckBoxPreference, and a wrong type fails with
     * ClassCastException there.
     */
    private static <T extends Preference> T pref(Activity activity, int keyId) {
        MenuFragment fragment = (MenuFragment) ((MenuActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(keyId));
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so calls in a
     * row see separate starts; with nothing started it gives null and this throws
     * NullPointerException.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsButtonAndMenuKeyOpenMenuActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(main));
        // The first nextStarted call already took the click's intent, so this assert sees only the
        // start caused by the menu key.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(MenuActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void formatListFollowsConversionSupport() {
        // With conversion support on, all three formats are offered.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_conv_support), true).commit();
        ListPreference format = pref(openMenu().get(), R.string.pref_key_download_format);
        assertArrayEquals(new CharSequence[]{"M4A", "MP3", "OPUS"}, format.getEntries());

        // With conversion off, MP3 leaves the list, and a stored MP3 value must come back as M4A
        // when the menu opens.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_conv_support), false)
                .putString(app.getString(R.string.pref_key_download_format), "MP3").commit();
        format = pref(openMenu().get(), R.string.pref_key_download_format);
        assertArrayEquals(new CharSequence[]{"M4A", "OPUS"}, format.getEntries());
        assertEquals("M4A", format.getValue());
    }

    @Test
    public void darkModeRecreatesMenuAndMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity oldMain = main.get();
        // The main screen is left stopped in the background while the menu changes the theme; its
        // recreation is checked only once it restarts.
        main.pause().stop();

        ActivityController<MenuActivity> menu = openMenu();
        MenuActivity oldMenu = menu.get();
        assertEquals(R.style.AppTheme_0, (int) shadowOf(oldMenu).callGetThemeResId());
        pref(oldMenu, R.string.pref_key_dark_mode).performClick();
        // Idling the main looper lets the pending work from the click run, after which the
        // controller holds a new menu instance on AppTheme_1.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldMenu, menu.get());
        assertEquals(R.style.AppTheme_1, (int) shadowOf(menu.get()).callGetThemeResId());
        assertTrue(((CheckBoxPreference) pref(menu.get(), R.string.pref_key_dark_mode)).isChecked());

        // Restarting the stopped main screen must recreate it as well, since the theme changed
        // while it was stopped.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldMain, main.get());
        assertEquals(R.style.AppTheme_1, (int) shadowOf(main.get()).callGetThemeResId());
    }

    @Test
    public void downloadFolderOpensPickerAndKeepsPickedFolder() {
        MenuActivity menu = openMenu().get();
        pref(menu, R.string.pref_key_download_dir).performClick();
        Intent picker = shadowOf(menu).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // With no folder stored, the picker opens in directory mode on MusicDownload under
        // external storage.
        assertEquals(FilePickerActivity.MODE_DIR_SELECT, picker.getIntExtra("fp_mode", -1));
        assertEquals(Environment.getExternalStorageDirectory() + File.separator + "MusicDownload",
                picker.getStringExtra("fp_init_dir"));

        String picked = new File(app.getExternalFilesDir(null), "Music").getPath();
        // receiveResult hands the picker's answer to the menu as the result of that request; the
        // picked path must become both the summary and the stored value.
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("fp_selected_files", new String[]{picked}));
        assertEquals(picked, pref(menu, R.string.pref_key_download_dir).getSummary().toString());
        assertEquals(picked, prefs.getString(app.getString(R.string.pref_key_download_dir), null));
    }

    @Test
    public void seeDownloadsOpensPickerOnAudioFilesWithInternalPlayer() {
        // Committed before the menu opens so the fragment reads them.
        prefs.edit().putString(app.getString(R.string.pref_key_download_dir), "/sdcard/Songs")
                .putBoolean(app.getString(R.string.pref_key_open_with_internal_player), true).commit();
        MenuActivity menu = openMenu().get();
        pref(menu, R.string.pref_key_see_downloads).performClick();
        Intent picker = shadowOf(menu).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker opens in view-only mode on the stored folder, shows only audio extensions and
        // names AudioPlayerActivity as viewer because the internal player setting is on.
        assertEquals(FilePickerActivity.MODE_VIEW_NO_BROWSE, picker.getIntExtra("fp_mode", -1));
        assertEquals("/sdcard/Songs", picker.getStringExtra("fp_init_dir"));
        assertArrayEquals(AudioMedia.FILE_EXTENSIONS, picker.getStringArrayExtra("fp_extensions"));
        assertEquals(AudioPlayerActivity.class.getName(), picker.getStringExtra("fp_view_activity"));
    }

    @Test
    public void visualizationAsksForRecordAudioAndStaysOffUntilGranted() {
        MenuActivity menu = openMenu().get();
        CheckBoxPreference vis = pref(menu, R.string.pref_key_visualization_enabled);
        // Without RECORD_AUDIO, the click only asks for that permission; the box stays unchecked
        // and nothing is stored.
        vis.performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        assertFalse(vis.isChecked());
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_visualization_enabled), false));

        // Once the permission is granted, a second click turns the setting on and stores true.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        vis.performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_visualization_enabled), false));
    }

    @Test
    public void aboutOpensAboutActivity() {
        MenuActivity menu = openMenu().get();
        pref(menu, R.string.pref_key_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(menu));
    }
}
