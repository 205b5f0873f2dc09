/*
 * Drives FilePickerActivity end to end under Robolectric on real folders made under external
 * storage. Each test builds an intent with the start folder in fp_init_dir and a mode in fp_mode.
 * It starts the picker through start, which grants storage permissions and answers the picker's
 * own request. It then waits with listed until the swipe-refresh spinner stops before reading rows
 * and path crumbs. Rows and crumbs are clicked as views, menu entries are found by title in the
 * latest popup, and dialog buttons are found in the latest dialog; each click is followed by
 * idling the main looper.
 */
package com.oblavan.filepicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.android_util.view.SearchEditText;
import com.oblavan.filepicker.R;
import com.oblavan.filepicker.media.AudioMedia;
import com.oblavan.musicdownloader.view.AudioPlayerActivity;
import com.oblavan.musicdownloader.view.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    /**
     * This is Robolectric's external storage folder. The tests make their folders inside it, and
     * the picker's crumbs show it as Internal memory.
     */
    private final File root = Environment.getExternalStorageDirectory();

    private static File make(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names) {
            // A trailing slash marks a folder. Existing files and folders are left as they are,
            // since createNewFile and mkdirs do nothing when the path already exists.
            if (name.endsWith("/")) new File(dir, name).mkdirs();
            else new File(dir, name).createNewFile();
        }
        return dir;
    }

    /** Starts the picker; then, as the system does, grants the storage permissions it asked for. */
    private static FilePickerActivity start(Intent intent) throws Exception {
        // The permissions are granted before the activity is built, so any permission check it
        // makes already sees them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FilePickerActivity a = listed(Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The two granted codes match the two permissions granted above; the request code and the
        // permission names are echoed back from the picker's own request.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The helper waits again because the answer can start another listing.
        return listed(a);
    }

    private static Intent picker(File dir, int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putExtra("fp_init_dir", dir.getPath()).putExtra("fp_mode", mode);
    }

    /** Idles the main looper until the listing in progress has reached the list. */
    private static FilePickerActivity listed(FilePickerActivity a) throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh);
        long deadline = System.currentTimeMillis() + 10000;
        // It idles before the first check so that work already posted to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeping gives listing work outside the main looper time to post its result, and each
        // idle delivers it. After 10 s the loop ends and the assert below fails.
        while (swipe.isRefreshing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(swipe.isRefreshing());
        return a;
    }

    private static List<String> texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each child must hold a TextView with this id, or the lookup or the cast throws.
            texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> rows(FilePickerActivity a) {
        // This reads only the row views the RecyclerView currently has attached, in screen order.
        return texts((RecyclerView) a.findViewById(R.id.recList), R.id.fname);
    }

    private static void clickRow(FilePickerActivity a, String name) throws Exception {
        RecyclerView rec = a.findViewById(R.id.recList);
        // A name that is not shown gives index -1, getChildAt returns null, and the click throws a
        // NullPointerException.
        rec.getChildAt(rows(a).indexOf(name)).performClick();
        // Clicking a folder starts a new listing, so waiting here keeps the next read from seeing
        // the old rows.
        listed(a);
    }

    private static void clickMenu(FilePickerActivity a, String title) {
        a.findViewById(R.id.btnMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is read from the latest popup window, so btnMore must open a popup whose
        // content is a ListView of MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Every entry whose title matches is clicked, with a null view and the entry's
                // position.
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void newFolder(FilePickerActivity a, String name) {
        clickMenu(a, "New folder");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edtFolderName)).setText(name);
        clickDialog(R.id.btnOk);
    }

    private static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that the last started activity was given, taken out of a chooser if there is one. */
    private static Intent started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Open and share may wrap their intent in a chooser; unwrapping it lets the tests check
        // the real intent either way.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void browsesStorageFoldersCrumbsSearchAndBack() throws Exception {
        File music = make(new File(root, "Music"), "Albums/", "Song One.mp3", "note.txt");
        make(new File(music, "Albums"), "Live.mp3");
        // A folder outside the storage falls back to the device list
        FilePickerActivity a = start(picker(RuntimeEnvironment.getApplication().getFilesDir(), 0));
        // The app's private files folder lies outside the storage, so the picker shows the device
        // list, whose current dir is the marker string *storagePaths*.
        assertEquals("*storagePaths*", a.getCurrentDir());
        assertEquals(Arrays.asList("Internal memory"), rows(a));
        RecyclerView rec = a.findViewById(R.id.recList);
        // On the device row, the date field shows the free space instead of a date.
        assertTrue(((TextView) rec.getChildAt(0).findViewById(R.id.fdate)).getText().toString()
                .startsWith("Available space: "));

        clickRow(a, "Internal memory");
        clickRow(a, "Music");
        assertEquals(music.getPath(), a.getCurrentDir());
        // Folders come first and names compare without case: note.txt sorts before Song One.mp3,
        // which a case-sensitive order would reverse.
        assertEquals(Arrays.asList("Albums", "note.txt", "Song One.mp3"), rows(a));
        ViewGroup layPath = a.findViewById(R.id.layPath);
        // The crumbs start with an empty one, then Device, then the storage as Internal memory,
        // then the folder itself.
        assertEquals(Arrays.asList("", "Device", "Internal memory", "Music"), texts(layPath, R.id.txtPathPart));
        // A crumb tapped while a folder is still listing shows the crumb's folder alone
        rec.getChildAt(rows(a).indexOf("Albums")).performClick();
        layPath.getChildAt(2).performClick();
        listed(a);
        // The sleep and the second wait give a late Albums listing time to arrive; the rows must
        // still be the storage root's.
        Thread.sleep(100);
        listed(a);
        assertEquals(root.getPath(), a.getCurrentDir());
        assertEquals(Arrays.asList("Music"), rows(a));
        clickRow(a, "Music");

        // Pull to refresh shows a file made since
        make(music, "later.m4a");
        // The layout calls its listener when the pull's spinner animation ends, which Robolectric
        // does not draw: the test plays that part.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swiperefresh))).onRefresh();
        listed(a);
        // later.m4a shows up only because the refresh read the folder again.
        assertEquals(Arrays.asList("Albums", "later.m4a", "note.txt", "Song One.mp3"), rows(a));

        a.findViewById(R.id.btnSearch).performClick();
        TextView edit = ((SearchEditText) a.findViewById(R.id.edtSearch)).getEditText();
        edit.setText("SONG");
        // Search runs on the keyboard's search action. The uppercase query matching Song One.mp3
        // shows that matching ignores case.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        listed(a);
        assertEquals(Arrays.asList("Song One.mp3"), rows(a));

        // Back leaves search, then goes up to the storage root, the device list, and closes
        a.onBackPressed();
        listed(a);
        // Back first leaves the search, so all four entries of Music return.
        assertEquals(4, rows(a).size());
        a.onBackPressed();
        listed(a);
        assertEquals(root.getPath(), a.getCurrentDir());
        a.onBackPressed();
        listed(a);
        assertEquals("*storagePaths*", a.getCurrentDir());
        a.onBackPressed();
        // Back from the device list finishes the activity instead of starting another listing.
        assertTrue(a.isFinishing());
    }

    @Test
    public void selectsFilesAndReturnsTheirPaths() throws Exception {
        File dir = make(new File(root, "Picks"), "a.mp3", "b.mp3", "c.txt");
        FilePickerActivity a = start(picker(dir, 0));
        View btnSelect = a.findViewById(R.id.btnPickerSelect);
        // Select stays disabled while nothing is selected; clicking the same row twice selects it
        // and then unselects it.
        assertFalse(btnSelect.isEnabled());
        clickRow(a, "b.mp3");
        assertTrue(btnSelect.isEnabled());
        clickRow(a, "b.mp3");
        assertFalse(btnSelect.isEnabled());

        clickMenu(a, "Select all");
        assertTrue(btnSelect.isEnabled());
        clickMenu(a, "Clear selection");
        assertFalse(btnSelect.isEnabled());

        clickRow(a, "a.mp3");
        clickRow(a, "c.txt");
        btnSelect.performClick();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The paths come back as a string array under fp_selected_files. Only membership is
        // checked, not order.
        List<String> paths = Arrays.asList(shadow.getResultIntent().getStringArrayExtra("fp_selected_files"));
        assertEquals(2, paths.size());
        assertTrue(paths.contains(new File(dir, "a.mp3").getPath()));
        assertTrue(paths.contains(new File(dir, "c.txt").getPath()));
    }

    @Test
    public void selectsFolderForMenuFragmentAndMakesNewFolders() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) menu.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        String key = menu.getString(com.oblavan.musicdownloader.R.string.pref_key_download_dir);
        // Clicking the download-folder preference asks for the picker; the test takes that intent
        // and starts the picker with it, as the system would.
        fragment.findPreference(key).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();

        FilePickerActivity a = start(intent);
        File made = new File(root, "MusicDownload");
        // The picker opens in MusicDownload under the storage root, and that folder exists
        // afterwards although the test never made it.
        assertEquals(made.getPath(), a.getCurrentDir());
        assertTrue(made.isDirectory());
        assertEquals(0, rows(a).size());

        // Only folders show; an existing name is refused
        make(made, "x.mp3");
        newFolder(a, "New");
        listed(a);
        assertEquals(Arrays.asList("New"), rows(a));
        newFolder(a, "New");
        // Making the same name a second time only shows this toast.
        assertEquals("A folder with this name already exists", ShadowToast.getTextOfLatestToast());

        // Entering New and pressing select returns the current folder, so the stored path ends in
        // MusicDownload/New.
        clickRow(a, "New");
        a.findViewById(R.id.btnPickerSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The picker's result is handed back to MenuActivity, which stores the chosen path under
        // the same preference key.
        shadowOf(menu).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        String stored = PreferenceManager.getDefaultSharedPreferences(menu).getString(key, null);
        assertEquals(new File(made, "New").getPath(), stored);
    }

    @Test
    public void viewsSharesAndDeletesFiles() throws Exception {
        File dir = make(new File(root, "View"), "Sub/", "song.mp3", "clip.ogg");
        FilePickerActivity a = start(picker(dir, 2));
        // With fp_mode 2, the select bar is hidden and tapping a file opens an action dialog
        // instead of selecting it.
        assertEquals(View.GONE, a.findViewById(R.id.layPicker).getVisibility());
        assertEquals(Arrays.asList("Sub", "clip.ogg", "song.mp3"), rows(a));

        clickRow(a, "song.mp3");
        clickDialog(R.id.btnOpenFile);
        Intent open = started(a);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        // Open passes a content URI ending in the file name, not a file URI, with the MIME type
        // that matches .mp3.
        assertEquals("content", open.getData().getScheme());
        assertEquals("song.mp3", open.getData().getLastPathSegment());

        clickRow(a, "song.mp3");
        clickDialog(R.id.btnShare);
        Intent share = started(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        // Share sends the very URI that open used, as the stream extra.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        clickRow(a, "clip.ogg");
        clickDialog(R.id.btnDelete);
        listed(a);
        assertFalse(new File(dir, "clip.ogg").exists());
        // After the new listing, the deleted file's row is gone.
        assertEquals(Arrays.asList("Sub", "song.mp3"), rows(a));
    }

    @Test
    public void listsOnlyGivenExtensionsAndOpensInViewerWithoutBrowsing() throws Exception {
        File dir = make(new File(root, "Downloads"), "Sub/", "song.mp3", "notes.txt");
        FilePickerActivity a = start(picker(dir, 3)
                .putExtra("fp_extensions", AudioMedia.FILE_EXTENSIONS)
                .putExtra("fp_view_activity", AudioPlayerActivity.class.getName()));
        // Only names with the given audio extensions show, and the folder Sub is hidden too, so
        // there is no folder row to browse into.
        assertEquals(Arrays.asList("song.mp3"), rows(a));

        clickRow(a, "song.mp3");
        clickDialog(R.id.btnOpenFile);
        Intent open = shadowOf(a).getNextStartedActivity();
        // The named viewer activity is started directly, with a file URI rather than a content URI
        // and without a chooser.
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(dir, "song.mp3")), open.getData());

        ((ViewGroup) a.findViewById(R.id.layPath)).getChildAt(1).performClick();
        listed(a);
        assertEquals(dir.getPath(), a.getCurrentDir());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
