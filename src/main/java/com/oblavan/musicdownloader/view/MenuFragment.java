/*
 * Builds the settings screen from an XML resource and wires each entry to an action: picking the
 * download directory or viewing downloads through a file-picker activity, choosing a download
 * format, toggling dark mode and visualization, opening the about screen, and flagging search
 * history for clearing. onCreatePreferences loads stored values and attaches listeners. The
 * directory picker's result returns through onActivityResult, which updates the downloadDir field
 * that both picker launches read.
 */
package com.oblavan.musicdownloader.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.filepicker.media.AudioMedia;
import com.oblavan.filepicker.view.FilePickerActivity;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.application.Const;
import com.oblavan.musicdownloader.download.DownloadFormats;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MenuFragment extends PreferenceFragmentCompat {
    /**
     * Request code for the record-audio permission prompt started from the visualization toggle.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 2135;
    private SharedPreferences preferences;
    private Preference prefDownloadDir, prefAbout, prefDownloads, prefClearSearchHistory;
    private ListPreference prefDownloadFormat;
    private CheckBoxPreference prefDarkMode, prefOpenWithIntenalPlayer, prefEnableVisualization;
    /**
     * Effective download directory: the saved path or the external-storage default, replaced when
     * the picker returns a selection.
     */
    private String downloadDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.menu_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefDownloadDir = findPreference(getString(R.string.pref_key_download_dir));
        prefAbout = findPreference(getString(R.string.pref_key_about));
        prefDownloads = findPreference(getString(R.string.pref_key_see_downloads));
        prefClearSearchHistory = findPreference(getString(R.string.pref_key_clear_history));
        prefDownloadFormat = findPreference(getString(R.string.pref_key_download_format));
        prefDarkMode = findPreference(getString(R.string.pref_key_dark_mode));
        prefOpenWithIntenalPlayer = findPreference(getString(R.string.pref_key_open_with_internal_player));
        prefEnableVisualization = findPreference(getString(R.string.pref_key_visualization_enabled));
        // When nothing is saved yet, the default is the external-storage root joined with
        // Const.DOWNLOAD_DIR; this default is not written back to preferences here.
        downloadDir = preferences.getString(getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + Const.DOWNLOAD_DIR);
        prefDownloadDir.setSummary(downloadDir);
        // Without the conversion-support flag, only getNotConvFormats() is offered; entries and
        // stored values are the same strings.
        boolean convSupport = preferences.getBoolean(getString(R.string.pref_key_conv_support), false);
        String format = preferences.getString(getString(R.string.pref_key_download_format), DownloadFormats.M4A);
        String[] formats = (convSupport) ? DownloadFormats.getFormats() : DownloadFormats.getNotConvFormats();
        prefDownloadFormat.setEntries(formats);
        prefDownloadFormat.setEntryValues(formats);
        // A saved format missing from the offered list falls back to M4A. For example, a format
        // stored while conversion support was on, and absent from getNotConvFormats() once it is
        // off, is replaced by M4A.
        if (Util.arrayContains(formats, format))
            prefDownloadFormat.setValue(format);
        else
            prefDownloadFormat.setValue(DownloadFormats.M4A);
        // Opens the picker in directory-select mode at downloadDir, creating that folder if it is
        // absent; the request code must match the check in onActivityResult.
        prefDownloadDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.PARAM_INIT_DIR, downloadDir);
                intent.putExtra(FilePickerActivity.PARAM_CREATE_INIT_DIR, true);
                intent.putExtra(FilePickerActivity.PARAM_TITLE, getString(R.string.download_dir));
                intent.putExtra(FilePickerActivity.PARAM_MODE, FilePickerActivity.MODE_DIR_SELECT);
                // Passes the current light or dark style so that the picker matches the app.
                intent.putExtra(FilePickerActivity.PARAM_THEME, ThemeSwitcher.getThemeResource(getContext()));
                startActivityForResult(intent, 34546);
                return false;
            }
        });
        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
                return false;
            }
        });
        prefDarkMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Recreating the host activity rebuilds it so the new dark-mode value can take
                // effect; returning true accepts and stores the new value.
                getActivity().recreate();
                return true;
            }
        });
        prefEnableVisualization.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the change, so the box keeps its state while the
                // permission prompt is shown, and the user has to toggle again after granting. The
                // check applies to unchecking as well.
                if (AppUtil.hasRecordAudioPermissions(getActivity())) {
                    return true;
                } else {
                    AppUtil.requestRecordAudioPermissions(getActivity(), PERMISSIONS_REQUEST_CODE);
                    return false;
                }
            }
        });
        // Opens the picker as a flat viewer of downloadDir, filtered to audio file extensions,
        // with no directory browsing.
        prefDownloads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.PARAM_INIT_DIR, downloadDir);
                intent.putExtra(FilePickerActivity.PARAM_CREATE_INIT_DIR, true);
                intent.putExtra(FilePickerActivity.PARAM_TITLE, getString(R.string.see_downloads));
                intent.putExtra(FilePickerActivity.PARAM_MODE, FilePickerActivity.MODE_VIEW_NO_BROWSE);
                intent.putExtra(FilePickerActivity.PARAM_EXTENSIONS, AudioMedia.FILE_EXTENSIONS);
                intent.putExtra(FilePickerActivity.PARAM_THEME, ThemeSwitcher.getThemeResource(getContext()));
                // With the internal-player preference on, the picker is given
                // AudioPlayerActivity's class name as the viewing activity; otherwise no viewer is
                // specified.
                if (preferences.getBoolean(getString(R.string.pref_key_open_with_internal_player), false)) {
                    intent.putExtra(FilePickerActivity.PARAM_VIEW_ACTIVITY, AudioPlayerActivity.class.getName());
                }
                startActivity(intent);
                return false;
            }
        });
        prefClearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Only writes true under the clear-history key and confirms with a toast; no
                    // history data is removed in this class.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.pref_key_clear_history), true);
                    editor.apply();
                    ToastCompat.showText(getActivity().getApplicationContext(), getString(R.string.search_history_cleared), Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    // Any failure in editing or reading strings is logged and reported with a
                    // generic error toast.
                    Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                    ToastCompat.showText(getActivity().getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the directory-picker request with an OK result is handled; cancelling leaves
        // everything unchanged.
        if (requestCode == 34546 && resultCode == Activity.RESULT_OK) {
            // The picker returns paths as a string array; only the first entry is used.
            List<String> selectedFiles = Arrays.asList(data.getStringArrayExtra(FilePickerActivity.RET_SELECTED_FILES));
            if (selectedFiles.size() > 0) {
                // The field, the stored preference and the summary are updated together, so the
                // next picker launch, a restart and the screen all agree.
                downloadDir = selectedFiles.get(0);
                preferences.edit().putString(getString(R.string.pref_key_download_dir), selectedFiles.get(0)).apply();
                prefDownloadDir.setSummary(selectedFiles.get(0));
            }
        }
    }

}
