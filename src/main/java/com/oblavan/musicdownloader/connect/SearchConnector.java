/*
 * Runs web searches in a hidden WebView and turns each result page into a list of AudioSource
 * items. search and loadMore build a URL from a decoded prefix and the query, start a timeout and
 * load the page. When the page finishes, injected JavaScript passes its whole HTML back through
 * the LoadListener bridge. LoadListener parses the HTML with Jsoup, updates the paging state and
 * calls one Callbacks method, unless the timeout has already reported an error. Data lets the
 * paging state be written to a Parcel and restored.
 */
package com.oblavan.musicdownloader.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.classes.DelayTask;
import com.oblavan.musicdownloader.audioplayer.AudioSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class SearchConnector {
    private static final int TIMEOUT = 15000;

    private WebView searchWebView;
    private Callbacks callbacks;
    private DelayTask timeOutTask;
    private Map<String, String> headers;

    /**
     * URL prefix decoded once in the constructor; search and loadMore append the encoded query to
     * it.
     */
    private String prefString;
    /**
     * Decoded regex fragment that parseTitle wraps in a group to strip matching words from titles.
     */
    private String titleRegexString;
    /**
     * Query of the last search that returned items. loadMore pages through this query, not through
     * currentSearch.
     */
    private String currentResult;
    private String currentSearch;
    private boolean haveNextPage;
    /**
     * Number of the last page that loaded with items. search resets it to 1.
     */
    private int page;
    /**
     * Set once a reply has been handled or timed out, so onPageFinished starts extraction at most
     * once per request.
     */
    private boolean loadFinished;
    private boolean searchOrLoadMore; //false if load more

    /**
     * Any exception during setup goes to initErrorCallback and is not thrown, so fields set after
     * the failing step stay null.
     */
    public SearchConnector(Context context, Callbacks callbacks, OnInitErrorCallback initErrorCallback){
        this.callbacks = callbacks;
        try {
            // When the timeout fires, it marks loading finished so a late onPageFinished does
            // nothing, then reports the error that matches the pending request type.
            timeOutTask = new DelayTask(new Runnable() {
                @Override
                public void run() {
                    loadFinished = true;
                    if (searchOrLoadMore) callbacks.onSearchError();
                    else callbacks.onLoadMoreError();
                }
            }, TIMEOUT);
            prefString = new String(Base64.decode("aHR0cHM6Ly93d3cueW91dHViZS5jb20vcmVzdWx0cz9wZXJzaXN0X2FwcD0xJmFwcD1kZXNrdG9wJnNlYXJjaF9xdWVyeT0=", 0), "UTF-8");
            titleRegexString = new String(Base64.decode("b2ZmaWNpYWwgbXVzaWMgdmlkZW98bXVzaWMgdmlkZW98dmlkZW8gb2ZpY2lhbHxvZmZpY2lhbCB2aWRlb3xvZmZpY2lhbHx2aWRlb3xvZmljaWFsfHVsdHJhIGhkfGhkaHF8aHFoZHxocS9oZHxoZC9ocXxoZHxocXx5b3V0dWJlfHlvdSB0dWJlfGx5cmljc3w0a3xoZHJ8Mmt8OGt8MTA4MHB8NzIwcHw0ODBwfDM2MHB8MjQwcHwxNjBwfDIxNjBwfDYwZnBzfDMwZnBzfDMwIGZwc3w2MCBmcHN8ZnBzfG0vdnxhbXZ8bXZ8c3VifHN1YnN8c3ViYmVkfHdpdGggbHlyaWN8d2l0aCBseXJpY3N8bHlyaWN8d2lkZXNjcmVlbnwxNjo5IHNjcmVlbnw0OjMgc2NyZWVufDE2Ojl8NDoz", 0), "UTF-8");
            haveNextPage = false;
            page = 1;
            loadFinished = false;
            searchOrLoadMore = false;

            // The WebView is never drawn and does not load images. It is used only to run the page
            // and return its HTML.
            searchWebView = new WebView(context);
            searchWebView.setWillNotDraw(true);
            searchWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
            searchWebView.getSettings().setJavaScriptEnabled(true);
            searchWebView.getSettings().setLoadsImagesAutomatically(false);
            searchWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            // Registers LoadListener as window.LoadListener, the object that the script injected
            // by processSearch calls.
            searchWebView.addJavascriptInterface(new LoadListener(), "LoadListener");
            searchWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // onPageFinished can fire more than once for one load, so only the first call
                    // after a request extracts the page.
                    if(!loadFinished){
                        loadFinished = true;
                        processSearch(view);
                    }
                }
            });

            headers = new HashMap<>();
            // processSearch matches English message text such as "No results for", so the request
            // asks for English.
            headers.put("Accept-Language", "en_US");
        } catch (Exception e) {
            initErrorCallback.onInitError(e);
        }
    }

    public void search(String search){
        // A new search starts paging again at page 1 and marks the next reply as a search reply.
        page = 1;
        currentSearch = search;
        loadFinished = false;
        searchOrLoadMore = true;
        // The search term is encoded and appended to the prefix, followed by the fixed word music.
        String loadLink = prefString + Uri.encode(currentSearch) + " music";
        // The timer starts before the load, so a page that never finishes still ends in
        // onSearchError.
        timeOutTask.start();
        searchWebView.loadUrl(loadLink, headers);
    }

    public void loadMore(){
        loadFinished = false;
        searchOrLoadMore = false;
        // Uses currentResult, the last query that produced results, not currentSearch. The first
        // call after a search requests page 2. page counts only pages that loaded, so a retry after
        // an error asks for the same page.
        String loadLink = prefString + Uri.encode(currentResult) + " music&p=" + (page + 1);
        timeOutTask.start();
        searchWebView.loadUrl(loadLink, headers);
    }

    private void processSearch(WebView view){
        // The string closes and reopens the JavaScript literal, so the script becomes
        // processSearch('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>').
        // The browser builds the full HTML and passes it to the Java bridge.
        String html = "<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>";
        evaluateJavascript(view, "window.LoadListener.processSearch('" + html + "');");
    }

    public boolean haveNextPage() {
        return haveNextPage;
    }

    public String getCurrentResult() {
        return currentResult;
    }

    /**
     * First unescapes HTML entities. Then it replaces, ignoring case, each run of spaces, '(', '['
     * or '|' followed by one or more pattern words and any closing ')', ']' or '|' with one space.
     * For example, "Song (W)", where W matches, becomes "Song " before the filename conversion. A
     * pattern word with no separator in front of it is kept.
     */
    private String parseTitle(String title){
        title = Parser.unescapeEntities(title, false);
        title = FileUtil.parseToFilename(title.replaceAll("(?i)[ \\(\\[\\|]+("+titleRegexString+")+[\\)\\]\\|]*", " "));
        return title;
    }

    private class LoadListener{

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processSearch(String html){
            // Cancel first so the timeout cannot report an error for a page that did arrive. A page
            // that arrives after the timeout has run is dropped, as its error is already reported.
            if (!timeOutTask.cancel()) {
                return;
            }
            // Each check catches the exception that get(0) throws on an empty selection. A missing
            // #content therefore means failed, and a missing message div means false.
            boolean failed, noResults, noMoreResults;
            Document doc = Jsoup.parse(html);
            try {
                doc.select("#content").get(0);
                failed = false;
            } catch (Exception e) {
                failed = true;
            }
            try {
                noResults = doc.select("div.search-message").get(0).html().contains("No results for");
            } catch (Exception e) {
                noResults = false;
            }
            try {
                noMoreResults = doc.select("div.display-message").get(0).html().contains("No more results");
            } catch (Exception e) {
                noMoreResults = false;
            }

            ArrayList<AudioSource> audioList = new ArrayList<>();
            try {

                for (Element el : doc.select("div.yt-lockup-video .yt-lockup-title a")) {
                    String href = el.attr("href");
                    // The id is everything after the first "?v=". For "/watch?v=abc" that gives
                    // "abc". Without "?v=", indexOf returns -1 and the id starts at index 2.
                    String id = href.substring(href.indexOf("?v=") + 3);
                    String title = parseTitle(el.attr("title"));
                    audioList.add(new AudioSource(id, title));
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
            // Paging continues only when the page parsed and showed neither message.
            haveNextPage = !(failed || noResults || noMoreResults);
            if(searchOrLoadMore) {
                if(!failed){
                    if(noResults || audioList.size() == 0) {
                        callbacks.onNoResultsFound();
                    } else {
                        // currentResult changes only on a search that returned items, so a search
                        // with no results does not move paging.
                        currentResult = currentSearch;
                        callbacks.onSearchComplete(audioList);
                    }
                } else {
                    callbacks.onSearchError();
                }
            } else {
                if(!failed){
                    if(noMoreResults || noResults || audioList.size() == 0) {
                        callbacks.onNoMoreResults();
                    } else {
                        // page grows only when a load returns items. A failure or an empty page
                        // leaves it as it was.
                        page++;
                        callbacks.onLoadMoreComplete(audioList);
                    }
                } else {
                    callbacks.onLoadMoreError();
                }
            }
        }
    }

    public void evaluateJavascript(WebView view, String script) {
        // API 21 and above use evaluateJavascript with no result callback. Older versions run the
        // script through a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl("javascript:" + script);
        }
    }

    public interface Callbacks{
        void onSearchComplete(ArrayList<AudioSource> audioArray);

        void onNoResultsFound();

        void onSearchError();

        void onLoadMoreComplete(ArrayList<AudioSource> audioArray);

        void onNoMoreResults();

        void onLoadMoreError();
    }

    public interface OnInitErrorCallback{
        void onInitError(Exception e);
    }

    /**
     * Snapshot of the paging state. searchOrLoadMore and loadFinished are not included, and
     * applyData leaves them unchanged.
     */
    public Data getData(){
        return new Data(currentSearch, currentResult, page, haveNextPage);
    }

    public void applyData(Data data){
        currentSearch = data.getCurrentSearch();
        currentResult = data.getCurrentResult();
        page = data.getPage();
        haveNextPage = data.haveNextPage();
    }

    public static class Data implements Parcelable{
        private String currentSearch;
        private String currentResult;
        private int page;
        private boolean haveNextPage;

        public Data(String currentSearch, String currentResult, int page, boolean haveNextPage) {
            this.currentSearch = currentSearch;
            this.currentResult = currentResult;
            this.page = page;
            this.haveNextPage = haveNextPage;
        }

        /**
         * Fields are read in the order writeToParcel writes them: search, result, page, then the
         * flag as a byte, where any nonzero value means true.
         */
        protected Data(Parcel in) {
            currentSearch = in.readString();
            currentResult = in.readString();
            page = in.readInt();
            haveNextPage = in.readByte() != 0;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        public String getCurrentSearch() {
            return currentSearch;
        }

        public void setCurrentSearch(String currentSearch) {
            this.currentSearch = currentSearch;
        }

        public String getCurrentResult() {
            return currentResult;
        }

        public void setCurrentResult(String currentResult) {
            this.currentResult = currentResult;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public boolean haveNextPage() {
            return haveNextPage;
        }

        public void setHaveNextPage(boolean haveNextPage) {
            this.haveNextPage = haveNextPage;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(currentSearch);
            dest.writeString(currentResult);
            dest.writeInt(page);
            // The boolean is written as one byte, 1 or 0, because the Parcel constructor reads it
            // back as a byte.
            dest.writeByte((byte) (haveNextPage ? 1 : 0));
        }
    }
}
