/*
 * Runs the main search screen. A keyword goes through SearchConnector, and the results fill a
 * RecyclerView that loads further pages as the user scrolls; each row can be played or downloaded.
 * The single audioSources list is shared by the adapter, the connector callbacks, the play and
 * download actions, and the state snapshot. Every connector callback posts its work through
 * runOnUiThreadCompat and dismisses the wait dialog that search or load-more showed. State is
 * saved as a Parcelable for recreation and as JSON in preferences in onStop; onCreate restores
 * from whichever one applies.
 */
package com.oblavan.musicdownloader.view;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.android_util.view.SearchEditText;
import com.oblavan.android_util.view.ViewPopupMenu;
import com.oblavan.android_util.view.WaitDialog;
import com.oblavan.ffmpeg.FFmpeg;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.application.Const;
import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.connect.SearchConnector;
import com.oblavan.musicdownloader.data.MainData;
import com.oblavan.musicdownloader.data.SearchHistory;
import com.oblavan.musicdownloader.download.DownloadFormats;
import com.oblavan.musicdownloader.download.DownloadService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActivityCompat {

    /**
     * Passed both with the startup permission request and with the storage request made from a
     * download click, so both answers arrive in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 2135;
    /**
     * Bundle key under which onSaveInstanceState stores the MainData snapshot, and under which
     * onCreate reads it back.
     */
    private static final String SIS_MAIN_DATA = "sis_main_data";

    private AdView advBanner01;
    /**
     * Handed to the adapter in onCreate and afterwards changed only in place through clear and
     * addAll, never reassigned.
     */
    private ArrayList<AudioSource> audioSources;
    private RecyclerView recView;
    private TextView txtRecHolder;
    private ItemAdapter adapter;
    private SearchEditText edtSearch;
    private ViewPopupMenu popupMenuHistory;
    private Button btnSearch;
    private Button btnHistory;
    private Button btnSettings;
    private Button btnPlayer;
    private Button btnChat;
    private LinearLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private SharedPreferences preferences;
    private SearchHistory searchHistory;
    private WaitDialog waitDialog;
    private SearchConnector searchConnector;
    private LinearLayout layButtons;
    private LinearLayout laySearch;
    private LinearLayout layTitle;
    /**
     * Tracks whether the search bar is shown; openSearchView and closeSearchView set it, and it
     * travels in MainData so a restore can reopen the bar.
     */
    private boolean isSearchOpen;
    /**
     * Adapter position of a download that is waiting for storage permission; -1 means none is
     * pending.
     */
    private int requestRWDownloadIndex;
    /**
     * Theme applied when this instance was created; onPostResume compares it with the current
     * setting to decide whether to recreate.
     */
    private boolean darkMode;

    @Override
    protected void onPostResume() {
        // Handles two settings changes made while this screen was hidden: a one-shot request to
        // clear the history, and a theme switch, which recreates the activity when the stored
        // theme no longer matches darkMode.
        super.onPostResume();

        // clear search history
        if(preferences.getBoolean(getString(R.string.pref_key_clear_history), false)) {
            searchHistory.getHistory().clear();
            // Resets the screen to its first-run look: empty list, scroll position 0, the
            // new-search placeholder shown, search bar closed, empty search text and fresh
            // connector data.
            applyMainData(new MainData(
                    new ArrayList<AudioSource>(),
                    0,
                    getString(R.string.new_search_rec_holder),
                    View.VISIBLE,
                    false,
                    "",
                    new SearchConnector.Data(null, null, 1, false)
            ));

            // Clearing the flag makes the reset happen once per request rather than on every
            // resume.
            preferences.edit()
                    .putBoolean(getString(R.string.pref_key_clear_history), false)
                    .apply();
        }

        // recreate activity if theme changed
        if(darkMode != ThemeSwitcher.getTheme(this))
            recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the layout
        // inflates with it; the returned value is kept for the check in onPostResume.
        darkMode = ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edtSearch = findViewById(R.id.edtSearch);
        btnSearch = findViewById(R.id.btnSearch);
        btnHistory = findViewById(R.id.btnHistory);
        btnChat = findViewById(R.id.btnChat);
        layButtons = findViewById(R.id.layButtons);
        laySearch = findViewById(R.id.laySearch);
        layTitle = findViewById(R.id.layTitle);
        btnPlayer = findViewById(R.id.btnPlayer);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        waitDialog = new WaitDialog(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        recView = findViewById(R.id.recView);
        audioSources = new ArrayList<>();
        // The adapter gets the same list instance that the callbacks later refill.
        adapter = new ItemAdapter(this, audioSources);
        btnSettings = findViewById(R.id.btnSettings);
        advBanner01 = findViewById(R.id.advBanner01);
        // Starts with no download waiting for permission.
        requestRWDownloadIndex = -1;

        // check whether conversion is supported
        FFmpeg.getInstance(getApplicationContext()).checkSupport(new FFmpeg.FFmpegCheckSupportCallback() {
            @Override
            public void onSupported() {
                // Records that conversion works, for code that reads this preference.
                preferences.edit()
                        .putBoolean(getString(R.string.pref_key_conv_support), true)
                        .apply();
            }

            @Override
            public void onNotSupported() {
                // select another format if mp3 is selected
                SharedPreferences.Editor ed = preferences.edit();
                // M4A is the fallback when no format has been stored yet.
                String downloadFormat = preferences.getString(getString(R.string.pref_key_download_format), DownloadFormats.M4A);
                ed.putBoolean(getString(R.string.pref_key_conv_support), false);
                // Without conversion support, a stored MP3 choice is switched to M4A and any other
                // format is left alone; the support flag is written as false in either case.
                if(downloadFormat.equals(DownloadFormats.MP3))
                    ed.putString(getString(R.string.pref_key_download_format), DownloadFormats.M4A);
                ed.apply();
            }
        });

        // init admob
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // The consent flow hands over an AdRequest that matches the user's choice, and only then
        // does the banner load.
        final AdsConsent adsConsent = new AdsConsent(this,
                new String[] { getString(R.string.admob_publisher_id) },
                getString(R.string.privacy_policy_url)
        )
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .setAdRequestListener(new AdsConsent.AdRequestListener() {
                    @Override
                    public void onGetAdRequest(AdRequest adRequest) {
                        // The listener is attached before loadAd so the loaded event cannot be
                        // missed; the banner becomes visible only when an ad actually loads.
                        advBanner01.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                advBanner01.setVisibility(View.VISIBLE);
                            }
                        });
                        advBanner01.loadAd(adRequest);
                    }
                });

        // Nothing happens for ads until the consent flow starts.
        adsConsent.start();

        // init search history
        searchHistory = new SearchHistory(50);
        // History loaded here is written back in onStop.
        searchHistory.loadHistory(getApplicationContext());

        // init the search connector
        searchConnector = new SearchConnector(getApplicationContext(), new SearchConnector.Callbacks() {
            // Each callback switches to the UI thread before touching views or the shared list,
            // and each one dismisses the wait dialog.
            @Override
            public void onSearchComplete(final ArrayList<AudioSource> audioSources) {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        // replace items
                        recView.scrollToPosition(0);
                        // A new search replaces the old results, scrolled back to the top.
                        MainActivity.this.audioSources.clear();
                        MainActivity.this.audioSources.addAll(audioSources);
                        adapter.notifyDataSetChanged();

                        // Resetting the scroll listener lets paging start over for the new,
                        // shorter list.
                        endlessRecyclerViewScrollListener.resetState();

                        txtRecHolder.setVisibility(View.GONE);

                        waitDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSearchError() {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        // The placeholder message appears only when there is nothing to show, so a
                        // failed search keeps the previous results on screen; the toast appears in
                        // both cases.
                        if(audioSources.size() == 0) {
                            txtRecHolder.setText(getString(R.string.an_error_occurred_try_again));
                            txtRecHolder.setVisibility(View.VISIBLE);
                        }
                        waitDialog.dismiss();
                        ToastCompat.showText(
                                getApplicationContext(),
                                getString(R.string.an_error_occurred_try_again),
                                Toast.LENGTH_LONG);
                    }
                });
            }

            @Override
            public void onNoResultsFound() {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        // Same rule as for errors: earlier results stay visible, and the
                        // placeholder appears only when the list is empty.
                        if(audioSources.size() == 0) {
                            txtRecHolder.setText(getString(R.string.no_results_found));
                            txtRecHolder.setVisibility(View.VISIBLE);
                        }
                        waitDialog.dismiss();
                        ToastCompat.showText(
                                getApplicationContext(),
                                getString(R.string.no_results_found),
                                Toast.LENGTH_LONG);
                    }
                });
            }

            @Override
            public void onLoadMoreComplete(final ArrayList<AudioSource> audioSources) {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        // Another page is appended without moving the scroll position.
                        MainActivity.this.audioSources.addAll(audioSources);
                        adapter.notifyDataSetChanged();
                        waitDialog.dismiss();
                    }
                });
            }

            @Override
            public void onLoadMoreError() {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                        ToastCompat.showText(
                                getApplicationContext(),
                                getString(R.string.an_error_occurred_try_again),
                                Toast.LENGTH_LONG);
                    }
                });
            }

            @Override
            public void onNoMoreResults() {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                        ToastCompat.showText(
                                getApplicationContext(),
                                getString(R.string.no_more_results),
                                Toast.LENGTH_LONG);
                    }
                });
            }
        }, new SearchConnector.OnInitErrorCallback() {
            @Override
            public void onInitError(Exception exception) {
                // The full stack trace is logged before any message is shown.
                Log.e(SearchConnector.class.getName(), Log.getStackTraceString(exception));

                // String.valueOf turns a null message into the text "null", so contains runs
                // without failing; both spellings are checked because contains is case-sensitive.
                if(String.valueOf(exception.getMessage()).contains("WebView") || String.valueOf(exception.getMessage()).contains("webview")) {
                    ToastCompat.showText(getApplicationContext(),
                            getString(R.string.webview_init_error), Toast.LENGTH_LONG);
                    // Opens the store page of the WebView package named in resources so the user
                    // can install or update it.
                    IntentUtil.intentGooglePlay(getApplicationContext(),
                            getString(R.string.webview_package_name));
                } else {
                    ToastCompat.showText(getApplicationContext(),
                            exception.getLocalizedMessage(), Toast.LENGTH_LONG);
                }

                // The activity closes after either message.
                finish();
            }
        });

        // prepare the search list
        adapter.setOnBindViewHolderListener(new ItemAdapter.OnBindViewHolderListener() {
            // Listeners are set again on every bind because view holders are reused for different
            // rows.
            @Override
            public void onBindViewHolder(final ItemAdapter.ViewHolder viewHolder, int position) {
                // download
                viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not captured at bind time, because
                        // rows can move after binding; downloadFile's range check rejects a
                        // missing position.
                        if(AppUtil.hasRWPermissions(MainActivity.this))
                            downloadFile(viewHolder.getAdapterPosition());
                        else {
                            // The click is remembered so the download can run once write
                            // permission is granted.
                            requestRWDownloadIndex = viewHolder.getAdapterPosition();
                            AppUtil.requestRWPermissions(MainActivity.this, PERMISSIONS_REQUEST_CODE);
                        }
                    }
                });

                // play
                viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playFile(viewHolder.getAdapterPosition());
                    }
                });

                // set name
                viewHolder.txtName.setText(audioSources.get(position).getName());
            }
        });

        // prepare the recyclerview
        layoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(layoutManager);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addItemDecoration(new DividerItemDecoration(recView.getContext(), DividerItemDecoration.VERTICAL));
        recView.setAdapter(adapter);
        // Asks for another page only when a search result exists and the connector reports a next
        // page; the dialog shown here is dismissed by the load-more callbacks.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // load more if there's a search result
                if(searchConnector.getCurrentResult() != null) {
                    if(searchConnector.haveNextPage()) {
                        waitDialog.show();
                        searchConnector.loadMore();
                    }
                }
            }
        };
        recView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // prepare the search field
        edtSearch.getEditText().setHint(getString(R.string.keywords));
        // Turns off keyboard suggestions for the keyword field.
        edtSearch.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edtSearch.setOnQueryTextListener(new SearchEditText.OnQueryTextListener() {
            @Override
            public void onQueryTextChange(String query) {
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit does nothing and returns false; a non-empty one starts the
                // search and records the query in the history.
                if(query.length() > 0) {
                    search(query);
                    searchHistory.search(query);
                    return true;
                } else
                    return false;
            }
        });

        // buttons
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchView();
            }
        });

        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AudioPlayerActivity.class);
                startActivity(intent);
            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                startActivity(intent);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MenuActivity.class);
                startActivity(intent);
            }
        });

        // prepare popup menu
        popupMenuHistory = new ViewPopupMenu(this, btnHistory);
        // The menu is rebuilt from the current history each time it opens; returning false with a
        // toast keeps an empty menu from appearing.
        popupMenuHistory.setOnShowPopupMenuListener(new ViewPopupMenu.OnShowPopupMenuListener() {
            @Override
            public boolean onShowPopupMenu(ViewPopupMenu popupMenu) {
                List<String> history = searchHistory.getHistory();
                if(history.size() > 0) {
                    popupMenu.getMenu().clear();
                    for (int i = 0; i < history.size(); i++)
                        popupMenu.getMenu().add(history.get(i));
                    return true;
                } else {
                    ToastCompat.showText(getApplicationContext(),
                            getString(R.string.no_search_history_available), Toast.LENGTH_SHORT);
                    return false;
                }
            }
        });

        popupMenuHistory.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Picking a past query fills the field, searches again and records the query again
                // in the history.
                String title = String.valueOf(item.getTitle());
                edtSearch.getEditText().setText(title);
                search(title);
                searchHistory.search(title);
                return true;
            }
        });

        // restore state or prepare first state
        if(savedInstanceState != null) {
            // A Bundle exists only when the activity is recreated, for example after rotation; a
            // fresh start reads the JSON that onStop saved instead.
            MainData mainData = savedInstanceState.getParcelable(SIS_MAIN_DATA);
            if(mainData != null) {
                applyMainData(mainData);
            }
        } else {
            loadMainData();
            // Nothing was restored, so the placeholder prompts for a first search.
            if(audioSources.size() == 0) {
                txtRecHolder.setVisibility(View.VISIBLE);
                txtRecHolder.setText(getString(R.string.new_search_rec_holder));
            }
        }

        // request permissions
        AppUtil.requestPermissions(this, PERMISSIONS_REQUEST_CODE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    // start the search
    private void search(final String keywords) {
        // The dialog shows before the search is posted and is dismissed by whichever connector
        // callback answers.
        waitDialog.show();
        runOnUiThreadCompat(new Runnable() {
            @Override
            public void run() {
                searchConnector.search(keywords);
                // The search bar closes after the search starts, bringing the title and buttons
                // back.
                closeSearchView();
            }
        });
    }

    // download audio file
    private void downloadFile(int index) {
        // The range check rejects -1, which covers no pending download and a row with no position,
        // and also rejects an index left stale by a list change.
        if(index >= 0 && index < audioSources.size()) {
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            intent.putExtra("ds_action", "action_download");
            intent.putExtra("ds_download_source", audioSources.get(index));
            // The destination comes from preferences and defaults to Const.DOWNLOAD_DIR under
            // external storage.
            intent.putExtra("ds_dest_dir", preferences.getString(getString(R.string.pref_key_download_dir),
                    Environment.getExternalStorageDirectory()+ File.separator+Const.DOWNLOAD_DIR));
            // ContextCompat picks the foreground start on platforms that require it, so the
            // service can keep running while the download proceeds.
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        }
    }

    // play audio file
    private void playFile(int index) {
        if(index >= 0 && index < audioSources.size()) {
            Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
            intent.setAction(AudioPlayerActivity.ACTION_PLAY_LIST);
            // The player gets the whole result list and the tapped index rather than a single
            // item.
            intent.putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST, audioSources);
            intent.putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST_INDEX, index);
            startActivity(intent);
        }
    }

    // close the search view
    private void closeSearchView() {
        edtSearch.close();
        layTitle.setVisibility(View.VISIBLE);
        layButtons.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        isSearchOpen = false;
    }

    // open the search view
    private void openSearchView() {
        layTitle.setVisibility(View.GONE);
        layButtons.setVisibility(View.GONE);
        laySearch.setVisibility(View.VISIBLE);
        edtSearch.open();
        // Puts the cursor after any text already in the field.
        edtSearch.getEditText().setSelection(edtSearch.getEditText().getText().length());
        isSearchOpen = true;
    }

    @Override
    public void onBackPressed() {
        // While the search bar is open, Back only closes it and leaves the activity running.
        if(laySearch.getVisibility() == View.VISIBLE)
            closeSearchView();
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both stores are written in onStop, so the next fresh start finds the latest history and
        // list.
        searchHistory.saveHistory(getApplicationContext());
        saveMainData();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same screen as the settings button.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(MainActivity.this, MenuActivity.class));
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission in the answer is checked on its own, because one request covers several
        // permissions.
        for(int i = 0; i < permissions.length; i++) {
            // The pending index is cleared whether or not write access was granted. If no download
            // was pending, the call gets -1 and the range check in downloadFile ignores it.
            if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(requestRWDownloadIndex);
                    requestRWDownloadIndex = -1;
                } else {
                    requestRWDownloadIndex = -1;
                }
            } else if(permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                // Refusing audio recording turns off the visualization setting.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    preferences.edit()
                            .putBoolean(getString(R.string.pref_key_visualization_enabled), false)
                            .apply();
            }
        }
    }

    // extract the main data, to restore it later
    private MainData extractMainData() {
        // Captures everything applyMainData needs to rebuild the screen; it passes the live list
        // instance rather than a copy.
        return new MainData(
                audioSources,
                layoutManager.findFirstVisibleItemPosition(),
                txtRecHolder.getText().toString(),
                txtRecHolder.getVisibility(),
                isSearchOpen,
                edtSearch.getEditText().getText().toString(),
                searchConnector.getData()
        );
    }

    // apply the data, to restore the previous state
    private void applyMainData(MainData mainData) {
        // Order matters at the end: the search text is set before openSearchView, which moves the
        // cursor to the end of that text.
        txtRecHolder.setText(mainData.getRecHolderText());
        txtRecHolder.setVisibility(mainData.getRecHolderVisibility());
        recView.scrollToPosition(mainData.getListPosition());
        isSearchOpen = mainData.isSearchOpen();
        audioSources.clear();
        audioSources.addAll(mainData.getItems());
        adapter.notifyDataSetChanged();
        edtSearch.getEditText().setText(mainData.getSearchText());
        // Hands the saved paging data back to the connector so load-more can go on from the
        // restored results.
        searchConnector.applyData(mainData.getSearchData());
        if (isSearchOpen)
            openSearchView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Parcelable snapshot covers recreation within the same process lifetime.
        outState.putParcelable(SIS_MAIN_DATA, extractMainData());
    }

    // alternative save and restore through the preferences
    private void saveMainData() {
        try {
            // The same snapshot is stored as JSON; any failure is logged and swallowed so onStop
            // still completes.
            String json = new Gson().toJson(extractMainData());
            preferences.edit()
                    .putString(getString(R.string.pref_key_main_data), json)
                    .apply();
        } catch (Exception e) {
            Log.e("saveMainData", Log.getStackTraceString(e));
        }
    }

    private void loadMainData() {
        try {
            // The "" default means nothing was saved, and then nothing is applied; if parsing
            // fails, the list stays empty and the error is only logged.
            String json = preferences.getString(getString(R.string.pref_key_main_data), "");
            if(json != null && json.length() > 0)
                applyMainData(new Gson().fromJson(json, MainData.class));
        } catch (Exception e) {
            Log.e("loadMainData", Log.getStackTraceString(e));
        }
    }
}
