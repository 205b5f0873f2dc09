/*
 * Browses device storage and lets the user pick files or a folder, or just view files, according
 * to the mode and options passed in the launching Intent. onCreate reads those options, wires
 * every button, menu and dialog, then calls initBrowse. Every move between folders goes through
 * browse, which locks the controls, updates currentDir and the path bar, and starts a BrowseThread
 * that lists and filters the folder off the UI thread. The thread posts its sorted result back,
 * where the newest listing fills the shared fileList and unlocks the controls the mode allows.
 * ScrollController keeps each folder's scroll position so Back and refreshes can return to it.
 */
package com.oblavan.filepicker.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.Null;
import com.oblavan.android_util.StringUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.android_util.view.SearchEditText;
import com.oblavan.android_util.view.ViewPopupMenu;
import com.oblavan.filepicker.R;
import com.oblavan.filepicker.controller.FilePickerAdapter;
import com.oblavan.filepicker.controller.ScrollController;
import com.oblavan.filepicker.controller.SelectedItemList;
import com.oblavan.filepicker.model.FileListItem;
import com.oblavan.filepicker.model.StorageManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends ActivityCompat {

    public static final int REQUEST_CODE = 34546;

    public static final int MODE_FILE_SELECT = 0;
    public static final int MODE_DIR_SELECT = 1;
    public static final int MODE_VIEW = 2;
    public static final int MODE_VIEW_NO_BROWSE = 3;

    public static final String PARAM_TITLE = "fp_title";
    public static final String PARAM_INIT_DIR = "fp_init_dir";
    public static final String PARAM_MODE = "fp_mode";
    public static final String PARAM_EXTENSIONS = "fp_extensions";
    public static final String PARAM_HIDDEN_FILES = "fp_hidden_files";
    public static final String PARAM_VIEW_ACTIVITY = "fp_view_activity";
    public static final String PARAM_THEME = "fp_theme";
    public static final String PARAM_CREATE_INIT_DIR = "fp_create_init_dir";

    public static final String RET_SELECTED_FILES = "fp_selected_files";

    /**
     * Marker for the top-level "device" view, which lists the storage roots instead of a real
     * folder; browse, back, setToPathBar and BrowseThread each test for it before treating
     * currentDir as a path.
     */
    public static final String DIR_DEFAULT = "*storagePaths*";

    private TextView txtFPTitle;
    private PathBar pathBar;
    private Button btnFPBack, btnFPSearch, btnMore,
            btnPickerSelect, btnPickerCancel;
    private RecyclerView recFPList;
    private LinearLayout layFPAction, layFPSearch, layPicker;
    private SearchEditText edtSearch;
    private SwipeRefreshLayout swipeRefresh;
    private AdView advBanner02;

    private FilePickerAdapter fileAdapter;
    private List<FileListItem> fileList;
    private List<String> storagePaths;
    private SelectedItemList selectedItems;

    private String title;
    private Class<?> viewActivityClass;
    public String initDir;
    public int pickerMode;
    private boolean hiddenFiles;
    private boolean createInitDir;
    /**
     * An empty list means no extension filter: BrowseThread only filters files when
     * extensions.size() > 0.
     */
    public List<String> extensions;

    private ViewPopupMenu btnMoreMenu;
    private FileViewDialog fileViewDialog;
    private ScrollController scrollController;
    private NewFolderDialog newFolderDialog;

    /**
     * The listing currently running or last run; the menu handlers and back() call isAlive on it,
     * so they rely on browse having run once before they can be used.
     */
    private BrowseThread browseThread;

    private String currentDir;
    private String searchQuery;
    /**
     * True while the search bar replaces the action bar; back() and browse() both leave search
     * mode, and browseCurrentDir re-runs the query instead of a plain listing while it is set.
     */
    private boolean onFileSearch;

    /**
     * Zero-length array, so passing it as PARAM_EXTENSIONS or omitting the extra turns off
     * extension filtering.
     */
    public static final String[] EXTENSIONS_ALL = new String[0];

    /**
     * Browse modes decide scroll handling: NORMAL saves the old folder's position before leaving,
     * BACK restores the entered folder's saved position, CURRENT saves and restores the same
     * folder, INIT does neither.
     */
    private final int BROWSE_NORMAL = 5;
    private final int BROWSE_BACK = 6;
    private final int BROWSE_CURRENT = 7;
    private final int BROWSE_INIT = 8;

    private final static int REQUEST_CODE_PERMISSIONS = 34547;

    /**
     * Sets the requested theme before super.onCreate and setContentView, since the theme has to be
     * in place before the layout is inflated. Ends by calling initBrowse, which needs
     * storagePaths, btnMoreMenu and the adapter created here first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(PARAM_THEME, 0);
        if(theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filepicker_activity);

        txtFPTitle = findViewById(R.id.txtTitle);
        recFPList = findViewById(R.id.recList);
        edtSearch = findViewById(R.id.edtSearch);
        pathBar = findViewById(R.id.pathBar);
        btnFPBack = findViewById(R.id.btnBack);
        btnFPSearch = findViewById(R.id.btnSearch);
        layFPAction = findViewById(R.id.layAction);
        layFPSearch = findViewById(R.id.laySearch);
        layPicker = findViewById(R.id.layPicker);
        swipeRefresh = findViewById(R.id.swiperefresh);
        btnMore = findViewById(R.id.btnMore);
        btnPickerCancel = findViewById(R.id.btnPickerCancel);
        btnPickerSelect = findViewById(R.id.btnPickerSelect);
        advBanner02 = findViewById(R.id.advBanner02);

        edtSearch.getEditText().setHint(getString(R.string.searchp));

        // Deleting a file from the preview re-lists the folder as BROWSE_CURRENT, so the list
        // keeps its scroll position.
        fileViewDialog = new FileViewDialog(this, new FileViewDialog.OnDeleteListener() {
            @Override
            public void onDelete(File file) {
                browseCurrentDir(true);
            }
        });

        // Ads
        {
            // Consents
            AdsConsent adsConsent = new AdsConsent(
                    this,
                    new String[]{getString(R.string.admob_publisher_id)},
                    getString(R.string.privacy_policy_url)
            ).withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .setAdRequestListener(new AdsConsent.AdRequestListener() {
                        @Override
                        public void onGetAdRequest(final AdRequest adRequest) {
                            // The banner only becomes visible once an ad has actually loaded.
                            advBanner02.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    advBanner02.setVisibility(View.VISIBLE);
                                }
                            });
                            advBanner02.loadAd(adRequest);
                        }
                    });
            adsConsent.start();
        }

        AppUtil.requestRWPermissions(this, REQUEST_CODE_PERMISSIONS);

        fileList = new ArrayList<>();
        scrollController = new ScrollController();
        selectedItems = new SelectedItemList();
        recFPList.setLayoutManager(new LinearLayoutManager(this));
        recFPList.setItemAnimator(new DefaultItemAnimator());
        recFPList.addItemDecoration(new DividerItemDecoration(recFPList.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter holds fileList itself, so every change to fileList below must be followed by
        // notifyDataSetChanged.
        fileAdapter = new FilePickerAdapter(fileList, this, selectedItems);
        recFPList.setAdapter(fileAdapter);

        pickerMode = intent.getIntExtra(PARAM_MODE, MODE_FILE_SELECT);
        title = Null.replace(intent.getStringExtra(PARAM_TITLE), "");
        initDir = Null.replace(intent.getStringExtra(PARAM_INIT_DIR), DIR_DEFAULT);
        hiddenFiles = intent.getBooleanExtra(PARAM_HIDDEN_FILES, false);
        createInitDir = intent.getBooleanExtra(PARAM_CREATE_INIT_DIR, false);
        // A missing extra is replaced with EXTENSIONS_ALL, giving an empty list and therefore no
        // filtering.
        extensions = Arrays.asList(Null.replace(intent.getStringArrayExtra(PARAM_EXTENSIONS), EXTENSIONS_ALL));
        String viewActivityClassPath = intent.getStringExtra(PARAM_VIEW_ACTIVITY);
        // If the class name cannot be found, the error is only logged and viewActivityClass stays
        // null.
        if(viewActivityClassPath != null) {
            try {
                viewActivityClass = Class.forName(viewActivityClassPath);
            } catch (ClassNotFoundException e) {
                Log.e("FilePickerActivity", Log.getStackTraceString(e));
            }
        }

        txtFPTitle.setText(title);
        // In file mode the Select button follows the selection count, for example enabled at 1 and
        // disabled again at 0. The view modes hide the menu and the picker buttons entirely.
        if(pickerMode == MODE_FILE_SELECT) {
            selectedItems.setItemsChangeListener(new SelectedItemList.ItemsChangeListener() {
                @Override
                public void onItemsChange(int count) {
                    if(count > 0) {
                        btnPickerSelect.setEnabled(true);
                    } else {
                        btnPickerSelect.setEnabled(false);
                    }
                }
            });
        } else if(pickerMode == MODE_VIEW || pickerMode == MODE_VIEW_NO_BROWSE) {
            btnMore.setVisibility(View.GONE);
            layPicker.setVisibility(View.GONE);
        }

        // Below Android M every storage path from StorageManager is offered; from M on only the
        // internal memory path is used, so isPathInStorage and the device view see that one root.
        if(isSdkVersionLessM()) {
            storagePaths = StorageManager.getStoragePaths(this);
        } else {
            storagePaths = new ArrayList<>();
            storagePaths.add(StorageManager.getInternalMemoryPath(this));
        }

        btnPickerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                selectedItems.clearSelectionList();
                finish();
            }
        });

        btnPickerSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Folder mode returns the folder being shown rather than a ticked item, so the
                // current directory is added as the single selection right before the paths are
                // read.
                if(pickerMode == FilePickerActivity.MODE_DIR_SELECT) {
                    selectedItems.addSingleItem(new FileListItem(new File(currentDir)));
                }
                Intent intent = new Intent();
                intent.putExtra(RET_SELECTED_FILES, selectedItems.getSelectedPaths());
                selectedItems.clearSelectionList();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        newFolderDialog = new NewFolderDialog(this);
        newFolderDialog.setOnDismissListener(new NewFolderDialog.OnDismissListener() {
            @Override
            public void onDismiss(boolean confirmed, String folderName) {
                if(confirmed) {
                    // mkdir makes one level only, so the new folder must go directly into
                    // currentDir, which exists because browse checked it. An existing name gets
                    // its own toast before any attempt is made.
                    File newFolder = new File(currentDir + File.separator + folderName);
                    if(newFolder.exists()) {
                        ToastCompat.showText(getApplicationContext(),
                                getString(R.string.folderalreadyexists),
                                Toast.LENGTH_SHORT);
                    } else {
                        boolean done = newFolder.mkdir();
                        if(done) {
                            ToastCompat.showText(getApplicationContext(),
                                    getString(R.string.foldercreated),
                                    Toast.LENGTH_SHORT);
                            browseCurrentDir(true);
                        } else {
                            ToastCompat.showText(getApplicationContext(),
                                    getString(R.string.errorocurred),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });

        fileAdapter.setItemOnClickListener(new FilePickerAdapter.OnItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder, int pos) {
                // The list may have been cleared by a new browse while the click was pending, so
                // an empty list is ignored; files open in the preview dialog and folders are
                // entered with BROWSE_NORMAL.
                if(fileList.size() > 0) {
                    FileListItem item = fileList.get(pos);
                    if (item.getFile().isFile()) {
                        fileViewDialog.show(item.getFile());
                    } else {
                        browse(item.getFile().getAbsolutePath(), null, BROWSE_NORMAL);
                    }
                }
            }
        });

        btnFPSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search empties the list until a query is submitted, so nothing from the
                // plain listing stays visible.
                onFileSearch = true;
                layFPAction.setVisibility(View.GONE);
                layFPSearch.setVisibility(View.VISIBLE);
                searchQuery = "";
                edtSearch.getEditText().setText("");
                edtSearch.open();
                fileList.clear();
                fileAdapter.notifyDataSetChanged();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes false, so the folder is re-listed as BROWSE_INIT and no
                // saved scroll position is restored.
                browseCurrentDir(false);
            }
        });

        edtSearch.setOnQueryTextListener(new SearchEditText.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query is not submitted. A query lists currentDir as BROWSE_INIT; since
                // the path equals currentDir, browse stays in search mode.
                if(query.length() > 0) {
                    searchQuery = query;
                    browse(currentDir, query, BROWSE_INIT);
                    return true;
                }
                return false;
            }

            @Override
            public void onQueryTextChange(String newText) {
                // Clearing the search text empties the results right away.
                if(newText.length() == 0) {
                    fileList.clear();
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });

        btnMoreMenu = new ViewPopupMenu(this, btnMore);
        if(pickerMode == MODE_FILE_SELECT) {
            btnMoreMenu.inflate(R.menu.filepicker_file_menu);
            btnMoreMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(menuItem.getItemId() == R.id.menu_select_clear) {
                            // Select and clear act on the list, so they are skipped while a
                            // listing is still running and fileList may be half filled.
                            if(!browseThread.isAlive()) {
                                fileAdapter.selectClear();
                            }
                        } else if(menuItem.getItemId() == R.id.menu_select_all) {
                            if(!browseThread.isAlive()) {
                                fileAdapter.selectAll();
                            }
                        }
                        return false;
                    }
                }
            );
        } else if(pickerMode == MODE_DIR_SELECT) {
            btnMoreMenu.inflate(R.menu.filepicker_dir_menu);
            btnMoreMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(menuItem.getItemId() == R.id.menu_new_folder) {
                            if(!browseThread.isAlive()) {
                                newFolderDialog.show();
                            }
                        }
                        return false;
                    }
                }
            );
        }
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnMoreMenu.show();
            }
        });

        pathBar.setOnPathClickListener(new PathBar.OnPathClickListener() {
            @Override
            public void onClick(String path) {
                // In the no-browse view mode the path bar is display only.
                if(pickerMode != MODE_VIEW_NO_BROWSE) {
                    browse(path, null, BROWSE_INIT);
                }
            }
        });

        btnFPBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        initBrowse();

    }

    /**
     * The folder is created first when asked, so a missing init dir can still be opened. If it
     * lies outside every storage root, or browse rejects it, the device view is shown instead.
     */
    private void initBrowse() {
        File initDirFile = new File(initDir);
        if(createInitDir && !initDirFile.exists()) {
            initDirFile.mkdirs();
        }

        if(!isPathInStorage(initDir) || !browse(initDir, null, BROWSE_INIT)) {
            browse(DIR_DEFAULT, null, BROWSE_INIT);
        }
    }

    /**
     * Prefix test of path against each storage root. Example: root "/storage/emulated/0" has 19
     * characters, and "/storage/emulated/0/Download" cut to 19 characters equals it, so the result
     * is true. A null from the cut counts as no match.
     */
    private boolean isPathInStorage(String path) {
        for(String storagePath : storagePaths) {
            String test = Util.subStringCatch(path, 0, storagePath.length());
            if(test != null && test.equals(storagePath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Re-lists what is on screen. In search mode it repeats the last query, or with no query just
     * stops the spinner; otherwise dirChanged picks BROWSE_CURRENT to keep the scroll position, or
     * BROWSE_INIT.
     */
    protected void browseCurrentDir(boolean dirChanged) {
        if(onFileSearch) {
            if(searchQuery.length() > 0) {
                browse(currentDir, searchQuery, BROWSE_INIT);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            if(dirChanged) {
                browse(currentDir, null, BROWSE_CURRENT);
            } else {
                browse(currentDir, null, BROWSE_INIT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Outside search, Back stops any running listing and then either finishes or goes up one
     * level. Inside search it only leaves search and re-lists the same folder.
     */
    private void back() {
        if (!onFileSearch) {
            if(browseThread.isAlive()) {
                browseThread.interrupt();
            }
            if(pickerMode == MODE_VIEW_NO_BROWSE) {
                finish();
            } else {
                if(currentDir.equals(DIR_DEFAULT)) {
                    finish();
                } else {
                    // A storage root goes back to the device view instead of its parent, because
                    // the parent of a root is outside the browsable storage. Example: leaving
                    // "/storage/emulated/0" shows DIR_DEFAULT rather than "/storage/emulated".
                    String parent = new File(currentDir).getParentFile().getAbsolutePath();
                    if(isStorageDir(currentDir)) {
                        browse(DIR_DEFAULT, null, BROWSE_BACK);
                    } else {
                        browse(parent, null, BROWSE_BACK);
                    }
                }
            }
        } else {
            layFPAction.setVisibility(View.VISIBLE);
            layFPSearch.setVisibility(View.GONE);
            edtSearch.getEditText().setText("");
            // browse runs while onFileSearch is still true, but the path equals currentDir, so
            // browse does not redo the search exit; the flag is cleared afterwards.
            browse(currentDir, null, BROWSE_INIT);
            onFileSearch = false;
        }
    }

    /**
     * Builds the breadcrumbs by walking from currentDir up to a storage root, deepest first, with
     * a final "device" crumb. Example: "/storage/emulated/0/Music/Rock", where the root is the
     * external storage directory, gives crumbs Rock, Music, internal memory, device, with the
     * matching paths and DIR_DEFAULT last.
     */
    private void setToPathBar() {
        if(!currentDir.equals(DIR_DEFAULT)) {
            File current = new File(currentDir);
            ArrayList<String> crumbs = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();

            // The first pass uses currentDir itself; later passes step to the parent. A null
            // parent means the top of the file system was reached, and the walk stops.
            boolean isFirst = true;
            do {
                if (isFirst) {
                    isFirst = false;
                } else {
                    current = current.getParentFile();
                }

                if(current != null) {
                    if (current.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        crumbs.add(getString(R.string.internal_memory));
                    } else {
                        List<String> sdCards = StorageManager.getSdCardsPath(this);
                        if (sdCards.contains(current.getAbsolutePath())) {
                            // A single card gets a plain label; with several, the number is the
                            // card's index in sdCards, which starts at 0.
                            if (sdCards.size() == 1) {
                                crumbs.add(getString(R.string.sd_card));
                            } else {
                                // One crumb per path, numbered by the card's position
                                crumbs.add(String.format(Locale.getDefault(), "%s %d", getString(R.string.sd_card),
                                        sdCards.indexOf(current.getAbsolutePath())));
                            }
                        } else {
                            crumbs.add(current.getName());
                        }
                    }

                    paths.add(current.getPath());
                } else {
                    break;
                }
            } while (!isStorageDir(current.getAbsolutePath()));

            crumbs.add(getString(R.string.device));
            paths.add(DIR_DEFAULT);

            pathBar.setPath(crumbs.toArray(new String[0]), paths.toArray(new String[0]));
        } else {
            pathBar.setPath(
                    new String[] {getString(R.string.device)},
                    new String[] {DIR_DEFAULT});
        }
    }

    /**
     * Returns false without changing anything when a real path is missing, unreadable, not a
     * folder, has an empty name, such as "/", or cannot be listed; the marker path always passes.
     * Otherwise it locks the menu, search and select controls, saves the old scroll position if
     * the mode calls for it, switches currentDir and the path bar, empties the list and starts a
     * new listing.
     */
    private boolean browse(String path, String query, final int browseMode) {
        File dirFile = new File(path);
        if(!path.equals(DIR_DEFAULT) && !(dirFile.exists() && dirFile.canRead() && dirFile.isDirectory() && dirFile.getName().length() != 0 && dirFile.listFiles() != null)) {
            return false;
        }

        if(btnMoreMenu.getMenu().findItem(R.id.menu_new_folder) != null) {
            btnMoreMenu.getMenu().findItem(R.id.menu_new_folder).setEnabled(false);
        }
        if(btnMoreMenu.getMenu().findItem(R.id.menu_select_all) != null) {
            btnMoreMenu.getMenu().findItem(R.id.menu_select_all).setEnabled(false);
        }
        if(btnMoreMenu.getMenu().findItem(R.id.menu_select_clear) != null) {
            btnMoreMenu.getMenu().findItem(R.id.menu_select_clear).setEnabled(false);
        }
        if(pickerMode == MODE_DIR_SELECT) {
            btnPickerSelect.setEnabled(false);
        }
        btnMore.setEnabled(false);
        btnFPSearch.setEnabled(false);

        // Moving to another folder ends any search, since the query belonged to the old folder.
        if(onFileSearch && !path.equals(currentDir)) {
            layFPAction.setVisibility(View.VISIBLE);
            layFPSearch.setVisibility(View.GONE);
            edtSearch.getEditText().setText("");
            fileList.clear();
            fileAdapter.notifyDataSetChanged();
            onFileSearch = false;
        }

        // The position is saved under the folder being left, before currentDir changes. NORMAL
        // saves only once a folder has been shown; CURRENT saves it so the same folder can restore
        // it after the reload.
        if((currentDir != null && browseMode == BROWSE_NORMAL) || browseMode == BROWSE_CURRENT) {
            LinearLayoutManager lm = ((LinearLayoutManager)recFPList.getLayoutManager());
            if(lm != null) {
                int pos = lm.findFirstCompletelyVisibleItemPosition();
                scrollController.addItem(currentDir, pos);
            }
        }

        setCurrentDir(path);
        setToPathBar();
        swipeRefresh.setRefreshing(true);

        fileList.clear();
        fileAdapter.notifyDataSetChanged();
        // A listing still running for the previous directory is stopped, as Back does.
        if(browseThread != null) {
            browseThread.interrupt();
        }
        browseThread = new BrowseThread(path, query, new OnBrowseComplete() {
            @Override
            public void doThis(ArrayList<FileListItem> tempFileList) {
                fileList.addAll(tempFileList);
                fileAdapter.notifyDataSetChanged();

                // Runs on the UI thread with the finished listing. Search stays off in the device
                // view and for empty folders; the remaining controls are re-enabled only for real
                // folders, and in file mode only when there is something to select.
                if(currentDir.equals(DIR_DEFAULT) || fileList.size() <= 0) {
                    btnFPSearch.setEnabled(false);
                } else {
                    btnFPSearch.setEnabled(true);
                }

                if(!currentDir.equals(DIR_DEFAULT)) {
                    if(pickerMode == MODE_DIR_SELECT) {
                        btnPickerSelect.setEnabled(true);
                        btnMore.setEnabled(true);
                        if(btnMoreMenu.getMenu().findItem(R.id.menu_new_folder) != null) {
                            btnMoreMenu.getMenu().findItem(R.id.menu_new_folder).setEnabled(true);
                        }
                        if(fileList.size() > 0) {
                            btnFPSearch.setEnabled(true);
                        }
                    } else {
                        if(fileList.size() > 0) {
                            if(btnMoreMenu.getMenu().findItem(R.id.menu_select_all) != null) {
                                btnMoreMenu.getMenu().findItem(R.id.menu_select_all).setEnabled(true);
                            }
                            if(btnMoreMenu.getMenu().findItem(R.id.menu_select_clear) != null) {
                                btnMoreMenu.getMenu().findItem(R.id.menu_select_clear).setEnabled(true);
                            }
                            btnMore.setEnabled(true);
                            btnFPSearch.setEnabled(true);
                        }
                    }
                }

                // Restores the saved position for the folder now shown, clamped to the list.
                // Example: saved 12 with 5 items scrolls to 4; with no items the position becomes
                // -1 and no scroll happens. The entry is removed once used.
                if(browseMode == BROWSE_BACK || browseMode == BROWSE_CURRENT) {
                    int scrollPos = scrollController.getItem(currentDir);
                    if(scrollPos >= fileList.size()) {
                        scrollPos = fileList.size() - 1;
                    }
                    if(scrollPos >= 0) {
                        recFPList.scrollToPosition(scrollPos);
                    }
                    scrollController.removeItem(currentDir);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
        browseThread.start();
        return true;
    }

    /**
     * Lists one folder, or the storage roots for the marker path, off the UI thread, filtering by
     * readability, hidden state, the name query and the picker mode, then sorts the items and
     * posts them back. It checks its interrupt flag after listing, after each file and after
     * sorting, so a replaced listing stops early.
     */
    class BrowseThread extends Thread {
        String path;
        OnBrowseComplete onBrowseComplete;
        ArrayList<FileListItem> tempFileList;
        String query;

        BrowseThread(String path, String query, OnBrowseComplete onBrowseComplete) {
            this.path = path;
            this.onBrowseComplete = onBrowseComplete;
            tempFileList = new ArrayList<>();
            this.query = query;
        }

        @Override
        public void run() {
            List<File> dirFiles;
            if (path.equals(DIR_DEFAULT)) {
                dirFiles = new ArrayList<>();
                for (String devicePath : storagePaths) {
                    dirFiles.add(new File(devicePath));
                }
            } else {
                File dir = new File(path);
                // An unlistable or empty folder yields an empty list instead of an error.
                if (dir.listFiles() != null && dir.listFiles().length != 0) {
                    dirFiles = Arrays.asList(dir.listFiles());
                } else {
                    dirFiles = new ArrayList<>();
                }
            }

            if(isInterrupted()) {
                return;
            }
            for(File f : dirFiles) {
                // Folder mode keeps only folders. Other modes keep files that pass the extension
                // filter, and keep folders unless the mode forbids browsing.
                if (f.canRead() && (!f.isHidden() || hiddenFiles) && queryFilter(f, query)) {
                    if (pickerMode == MODE_DIR_SELECT) {
                        if (f.isDirectory()) {
                            tempFileList.add(new FileListItem(f));
                        }
                    } else {
                        if(f.isFile()) {
                            FileListItem item = new FileListItem(f);
                            // Checks extensions
                            if(extensions.size() > 0) {
                                String extension = FileUtil.getFileExtension(item.getFile());
                                // With a filter set, a file with no extension is dropped, and
                                // extensions must match list entries exactly, since List.contains
                                // compares the strings as they are.
                                if(extension.length() > 0) {
                                    if(extensions.contains(extension)) {
                                        tempFileList.add(item);
                                    }
                                }
                            } else {
                                tempFileList.add(new FileListItem(f));
                            }
                        } else if(pickerMode != MODE_VIEW_NO_BROWSE){
                            tempFileList.add(new FileListItem(f));
                        }
                    }
                }
                if(isInterrupted()) {
                    return;
                }
            }
            // Sorting uses FileListItem's own ordering.
            Collections.sort(tempFileList);

            if(isInterrupted()) {
                return;
            }
            if (onBrowseComplete != null && !isInterrupted()) {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        // Only the newest listing fills the list; one already posted when a newer
                        // listing started is dropped.
                        if(browseThread == BrowseThread.this) {
                            onBrowseComplete.doThis(tempFileList);
                        }
                    }
                });
            }
        }

    }

    /**
     * Callback that receives the filtered, sorted listing; it is called on the UI thread.
     */
    interface OnBrowseComplete {
        void doThis(ArrayList<FileListItem> tempFileList);
    }

    /**
     * Exact match against the storage roots only; a folder inside a root is not a storage dir.
     */
    private boolean isStorageDir(String path) {
        return storagePaths.contains(path);
    }

    /**
     * A null query accepts every file; otherwise the name must contain the query, ignoring case,
     * so "PHO" matches "photo.jpg".
     */
    private boolean queryFilter(File f, String query) {
        if(query == null) {
            return true;
        }

        return StringUtil.containsIgnoreCase(f.getName(), query);
    }

    /**
     * Only the first result is checked. A grant re-runs initBrowse, which re-lists the start
     * folder now that it can be read; a denial or any other request code closes the picker.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] reqStr, int[] result) {
        super.onRequestPermissionsResult(reqCode, reqStr, result);

        if(reqCode == REQUEST_CODE_PERMISSIONS && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            initBrowse();
        } else {
            finish();
        }
    }

    public String getCurrentDir() {
        return currentDir;
    }

    public void setCurrentDir(String currentDir) {
        this.currentDir = currentDir;
    }

    private boolean isSdkVersionLessM() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    protected Class<?> getViewActivityClass() {
        return viewActivityClass;
    }

}
