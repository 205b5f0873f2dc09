/*
 * Keeps recent search queries newest first, capped at maxSize, and persists them in default shared
 * preferences as a JSON string array under a resource key. search reorders the in-memory list,
 * while saveHistory and loadHistory copy it to and from storage and only log failures.
 */
package com.oblavan.musicdownloader.data;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.oblavan.musicdownloader.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHistory {

    private List<String> history = new ArrayList<>();
    private int maxSize;

    public SearchHistory(int maxSize) {
        this.maxSize = maxSize;
    }

    public void saveHistory(Context context){
        try {
            String[] arr = history.toArray(new String[0]);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(context.getString(R.string.pref_key_search_history),
                            new Gson().toJson(arr, String[].class))
                    .apply();
        } catch (Exception e){
            Log.e(getClass().getName(), Log.getStackTraceString(e));
        }
    }

    public void loadHistory(Context context){
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.pref_key_search_history), "");
            String[] items = new Gson().fromJson(json, String[].class);
            // Appends to whatever the list already holds. If the stored text is missing or does
            // not parse, the exception is caught and the list is left unchanged.
            history.addAll(Arrays.asList(items));
        } catch (Exception e){
            Log.e(getClass().getName(), Log.getStackTraceString(e));
        }
    }

    public void search(String query){
        // Move the query to the front, dropping the oldest entry past maxSize
        int pos = history.indexOf(query);
        if(pos >= 0){
            history.add(0, history.remove(pos));
        } else {
            history.add(0, query);
        }
        // With maxSize 2 and [a, b], searching c gives [c, a, b] and then [c, a]; searching b
        // gives [b, a] with no removal.
        if(history.size() > maxSize){
            history.remove(history.size() - 1);
        }
    }

    public List<String> getHistory() {
        return history;
    }
}
