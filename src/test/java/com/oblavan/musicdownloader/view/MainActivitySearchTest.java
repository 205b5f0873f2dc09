/*
 * Robolectric tests of the main screen's search: the search field, the results list, paging, the
 * row buttons, the query history popup and saving state. Searches run through a WebView held in
 * the activity's searchConnector; the tests reach it by reflection, let its page loads report
 * success, and play the browser's part in page() by handing HTML to the LoadListener JavaScript
 * interface from another thread. results() builds that HTML with one block per title, so each test
 * controls exactly what the parser sees. setUp starts a fresh activity for each test and tearDown
 * destroys it unless it is already destroyed.
 */
package com.oblavan.musicdownloader.view;

import static com.oblavan.musicdownloader.MainLooperWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.classes.DelayTask;
import com.oblavan.android_util.view.SearchEditText;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySearchTest {

    /**
     * start replaces the controller and activity each time, so helpers always act on the newest
     * screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // null means a cold start with no saved instance state.
        start(null);
    }

    @After
    public void tearDown() {
        // a destroyed activity drops the callbacks of a search still waiting for its page
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void start(Bundle saved) {
        // setup(saved) passes the bundle through creation and restore, as the system does when
        // recreating an activity.
        controller = saved == null ? Robolectric.buildActivity(MainActivity.class).setup()
                : Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        // After this every load in the WebView reports a finished page, which searches need before
        // their script runs; the timeout test turns it off.
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
    }

    // the connector keeps its WebView to itself
    private WebView webView() {
        // The reflected field names must match the activity and connector fields, or this lookup
        // fails.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "searchConnector"), "searchWebView");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private EditText edit() {
        // The search view wraps an EditText, and text and editor actions go to that inner field.
        return activity.<SearchEditText>findViewById(R.id.edtSearch).getEditText();
    }

    private void submit(String query) {
        // The field is opened first, then filled, then submitted with the IME search action, as a
        // user with the keyboard would.
        view(R.id.btnSearch).performClick();
        edit().setText(query);
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowMainLooper().idle();
    }

    // the browser's part: the page finishes, the script SearchConnector asked for hands the page over
    private void page(String body) throws InterruptedException {
        shadowMainLooper().idle();
        ShadowWebView web = shadowOf(webView());
        // The page is only delivered once the connector has asked for it through processSearch.
        assertTrue(web.getLastEvaluatedJavascript().contains("LoadListener.processSearch("));
        Object bridge = web.getJavascriptInterface("LoadListener");
        String html = "<html><head></head><body>" + body + "</body></html>";
        // the browser calls its JavaScript interfaces on a thread of its own
        Thread browser = new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, "processSearch",
                ClassParameter.from(String.class, html)));
        browser.start();
        // The join waits up to 10 s for the bridge call, then idling runs whatever it posted to
        // the main thread.
        browser.join(10000);
        shadowMainLooper().idle();
    }

    private static String results(String... titles) {
        // Row i gets href ?v=id followed by i and its title attribute, so rows carry ids id0, id1
        // and so on with the given titles.
        StringBuilder html = new StringBuilder("<div id=\"content\">");
        for (int i = 0; i < titles.length; i++)
            html.append("<div class=\"yt-lockup-video\"><h3 class=\"yt-lockup-title\"><a href=\"?v=id")
                    .append(i).append("\" title=\"").append(titles[i]).append("\">x</a></h3></div>");
        return html.append("</div>").toString();
    }

    private String[] songs(int count) {
        // Titles run Song0 to SongN-1.
        String[] titles = new String[count];
        for (int i = 0; i < count; i++)
            titles[i] = "Song" + i;
        return titles;
    }

    private RecyclerView list() {
        return view(R.id.recView);
    }

    private String row(int position) {
        // Only rows that are laid out have a view holder, so position must be on screen.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txtName)).getText().toString();
    }

    private void scrollToEnd() {
        // Scrolling to the last row is what asks for the next page.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        shadowMainLooper().idle();
    }

    private boolean waiting() {
        // The wait dialog shows while a search or page load is running.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    private String lastUrl() {
        // The searched URL ends with the encoded query plus " music", and later pages add &p=N.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private void assertPlaceholder(int text) {
        TextView txtRecHolder = view(R.id.txtRecHolder);
        assertEquals(View.VISIBLE, txtRecHolder.getVisibility());
        assertEquals(activity.getString(text), txtRecHolder.getText().toString());
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    // the popup's list while it shows, null while it does not
    private ListView popupList() {
        // Each call clicks the history button again, so it either opens the popup or shows the no
        // history toast.
        view(R.id.btnHistory).performClick();
        shadowMainLooper().idle();
        // getMenuListView gives null when the popup is not showing, as the empty history test
        // relies on.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity, "popupMenuHistory"),
                "getMenuListView");
    }

    private List<String> history() {
        ListView popup = popupList();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++)
            entries.add(popup.getAdapter().getItem(i).toString());
        return entries;
    }

    @Test
    public void searchButtonOpensFocusedField() {
        view(R.id.btnSearch).performClick();
        assertEquals(View.GONE, view(R.id.layTitle).getVisibility());
        assertEquals(View.GONE, view(R.id.layButtons).getVisibility());
        assertTrue(edit().isShown());
        assertTrue(edit().isFocused());
    }

    @Test
    public void submittedSearchShowsCleanedTitlesAndClosesField() throws Exception {
        submit("kw");
        assertTrue(waiting());
        // The query is sent with " music" after it.
        assertTrue(lastUrl().endsWith("kw music"));
        // a full list: a short one goes on to load the next page at once
        String[] titles = songs(12);
        // A slash in a title shows as a space, so this row reads Rock Roll.
        titles[2] = "Rock/Roll";
        page(results(titles));
        assertEquals("Song0|Song1|Rock Roll", row(0) + "|" + row(1) + "|" + row(2));
        assertEquals(View.GONE, view(R.id.txtRecHolder).getVisibility());
        assertEquals(View.GONE, view(R.id.laySearch).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layButtons).getVisibility());
        assertFalse(waiting());
    }

    @Test
    public void emptyQueryDoesNothing() {
        submit("");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(lastUrl());
        assertEquals(View.VISIBLE, view(R.id.laySearch).getVisibility());
    }

    @Test
    public void noResultsPagesShowNoResultsPlaceholderAndToast() throws Exception {
        submit("kw");
        // A search-message block inside the content counts as no results.
        page("<div id=\"content\"><div class=\"search-message\">No results for kw</div></div>");
        assertPlaceholder(R.string.no_results_found);
        assertToast(R.string.no_results_found);
        assertFalse(waiting());
        submit("other");
        // An empty content block also gives no results, which makes the second toast.
        page(results());
        assertEquals(2, ShadowToast.shownToastCount());
        assertToast(R.string.no_results_found);
        assertFalse(waiting());
    }

    @Test
    public void pageWithoutContentShowsErrorPlaceholderAndToast() throws Exception {
        submit("kw");
        // A page with no content block counts as an error, not as no results.
        page("<p>Service unavailable</p>");
        assertPlaceholder(R.string.an_error_occurred_try_again);
        assertToast(R.string.an_error_occurred_try_again);
        assertFalse(waiting());
    }

    @Test
    public void pageThatNeverFinishesTimesOutWithError() throws Exception {
        // With no finished-page callback only the timeout ends the search; until keeps running the
        // main looper until the dialog closes.
        shadowOf(webView()).performNoPageLoadClientCallbacks();
        submit("kw");
        until(() -> !waiting());
        assertPlaceholder(R.string.an_error_occurred_try_again);
        assertToast(R.string.an_error_occurred_try_again);
        assertFalse(waiting());
    }

    @Test
    public void timeoutTaskThreadEndsOnceItsRunIsDone() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        // A zero delay runs the task at once, and the loop waits up to 10 s for its thread to
        // record itself and then stop.
        new DelayTask(() -> worker.set(Thread.currentThread()), 0).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (worker.get() == null || worker.get().isAlive()) {
            assertTrue("thread still running", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void rowButtonsActOnTheirRow() throws Exception {
        // Granting storage permissions lets the download button start the service without a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        submit("kw");
        page(results("Alpha", "Bravo", "Charlie"));
        View row = list().findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The player intent carries the whole list and the tapped row's index, 1 here, so the
        // player can move between results.
        assertEquals(1, play.getIntExtra("param_audio_source_list_index", -1));
        ArrayList<AudioSource> sources = play.getParcelableArrayListExtra("param_audio_source_list");
        assertEquals("id1", sources.get(1).getId());
        row.findViewById(R.id.btnDownload).performClick();
        // The download service is started with only the tapped row's source.
        AudioSource download = shadowOf(activity.getApplication()).getNextStartedService()
                .getParcelableExtra("ds_download_source");
        assertEquals("id1", download.getId());
        assertEquals("Bravo", download.getName());
    }

    @Test
    public void scrollingToTheEndLoadsNextPagesUntilNoMore() throws Exception {
        submit("R&B #1");
        // Space, & and # in the query are encoded as %20, %26 and %23, while the appended " music"
        // keeps its space.
        assertTrue(lastUrl().endsWith("R%26B%20%231 music"));
        page(results(songs(12)));
        scrollToEnd();
        assertTrue(waiting());
        assertTrue(lastUrl().endsWith("R%26B%20%231 music&p=2"));
        page(results("Next"));
        // The second page adds one row to the twelve, giving 13.
        assertEquals(13, list().getAdapter().getItemCount());
        scrollToEnd();
        assertEquals("Next", row(12));
        // After the one-row second page a third page is asked for.
        assertTrue(lastUrl().endsWith("R%26B%20%231 music&p=3"));
        // A display-message block means no more results: a toast shows and the list stays at 13.
        page("<div id=\"content\"><div class=\"display-message\">No more results</div></div>");
        assertToast(R.string.no_more_results);
        assertFalse(waiting());
        assertEquals(13, list().getAdapter().getItemCount());
    }

    @Test
    public void historyKeepsQueriesNewestFirstWithoutDuplicatesAtMost50() {
        // q0 to q50 make 51 queries, one over the limit of 50.
        for (int i = 0; i <= 50; i++)
            submit("q" + i);
        // Searching q10 again moves it to the front rather than adding a duplicate, and the oldest
        // entry q0 has fallen off, so the list ends with q1.
        submit("q10");
        List<String> history = history();
        assertEquals(50, history.size());
        assertEquals(Arrays.asList("q10", "q50", "q49"), history.subList(0, 3));
        assertEquals("q1", history.get(49));
    }

    @Test
    public void historyButtonShowsPopupOrNoHistoryToast() {
        // With no history the popup stays closed and a toast explains why.
        assertNull(popupList());
        assertToast(R.string.no_search_history_available);
        submit("kw");
        assertEquals(Arrays.asList("kw"), history());
    }

    @Test
    public void pickedHistoryEntryIsSearchedAgain() {
        submit("first");
        submit("second");
        // Position 1 in the newest-first list is first; picking it fills the field and searches
        // again, which brings it back to the front.
        popupList().performItemClick(null, 1, 0);
        shadowMainLooper().idle();
        assertEquals("first", edit().getText().toString());
        assertTrue(lastUrl().endsWith("first music"));
        assertTrue(waiting());
        assertEquals(Arrays.asList("first", "second"), history());
    }

    @Test
    public void historyIsSavedOnStopAndLoadedOnStart() {
        submit("first");
        submit("second");
        // Destroying runs stop, which saves the history that the next start loads.
        controller.pause().stop().destroy();
        start(null);
        assertEquals(Arrays.asList("second", "first"), history());
    }

    @Test
    public void clearHistoryInSettingsEmptiesHistoryAndScreenOnResume() throws Exception {
        submit("kw");
        page(results("Alpha"));
        // The activity is only stopped, so resuming after the settings screen clears the history
        // must also clear the shown list.
        controller.pause().stop();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) menu.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        settings.findPreference(menu.getString(R.string.pref_key_clear_history)).performClick();
        shadowMainLooper().idle();
        assertEquals(menu.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());
        controller.restart().resume();
        shadowMainLooper().idle();
        assertEquals(0, list().getAdapter().getItemCount());
        assertPlaceholder(R.string.new_search_rec_holder);
        assertNull(popupList());
    }

    // a full list of results with paging open, the placeholder's text behind it and the search
    // field open with a draft
    private void makeState() throws InterruptedException {
        submit("kw");
        page(results(songs(12)));
        view(R.id.btnSearch).performClick();
        edit().setText("draft");
    }

    private void assertStateKept() {
        // Twelve rows survive with their text, and the hidden placeholder keeps the new search
        // text.
        assertEquals(12, list().getAdapter().getItemCount());
        assertEquals("Song0", row(0));
        TextView txtRecHolder = view(R.id.txtRecHolder);
        assertEquals(View.GONE, txtRecHolder.getVisibility());
        assertEquals(activity.getString(R.string.new_search_rec_holder), txtRecHolder.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.laySearch).getVisibility());
        assertEquals("draft", edit().getText().toString());
        scrollToEnd();
        // Paging is still open after restore: scrolling to the end asks for page 2 of the same
        // query.
        assertTrue(lastUrl().endsWith("kw music&p=2"));
    }

    @Test
    public void recreatedActivityKeepsStateThroughParcel() throws Exception {
        makeState();
        Bundle saved = new Bundle();
        // Saving between stop and destroy matches the system's order for an activity being
        // recreated.
        controller.pause().stop().saveInstanceState(saved).destroy();
        // the system keeps the saved state as a parcel
        Parcel parcel = Parcel.obtain();
        // The round trip through a parcel checks that everything saved can be written and read
        // back, not only kept in memory.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        start(Bundle.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertStateKept();
    }

    @Test
    public void newStartAfterStopRestoresStateFromPreferences() throws Exception {
        makeState();
        // Without a bundle the same state must come back from what was written to preferences on
        // stop.
        controller.pause().stop().destroy();
        start(null);
        assertStateKept();
    }
}
