/*
 * Holds the selected file items keyed by absolute path, so selecting the same file twice keeps a
 * single entry. Every add, remove, clear and single-item replace reports the new count to the
 * optional ItemsChangeListener, even when the count did not change.
 */
package com.oblavan.filepicker.controller;

import com.oblavan.filepicker.model.FileListItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class SelectedItemList {

    private HashMap<String, FileListItem> hashMap;
    private ItemsChangeListener itemsChangeListener;

    public SelectedItemList() {
        hashMap = new HashMap<>();
    }

    /**
     * A path that is already present has its stored item replaced, and the count stays the same.
     */
    public void addSelectedItem(FileListItem item) {
        hashMap.put(item.getFile().getAbsolutePath(), item);
        if (itemsChangeListener != null) {
            itemsChangeListener.onItemsChange(hashMap.size());
        }
    }

    public void removeSelectedItem(String path) {
        hashMap.remove(path);
        if (itemsChangeListener != null) {
            itemsChangeListener.onItemsChange(hashMap.size());
        }
    }

    public boolean hasItem(String path) {
        return hashMap.containsKey(path);
    }

    public void clearSelectionList() {
        hashMap.clear();
        if (itemsChangeListener != null) {
            itemsChangeListener.onItemsChange(hashMap.size());
        }
    }

    /**
     * Replaces the whole selection with one item and fires the listener once, with size 1, not
     * once for the clear and again for the add.
     */
    public void addSingleItem(FileListItem item) {
        hashMap.clear();
        hashMap.put(item.getFile().getAbsolutePath(), item);
        if (itemsChangeListener != null) {
            itemsChangeListener.onItemsChange(hashMap.size());
        }
    }

    /**
     * Returns the map's live values view, so later changes show through it.
     */
    public Collection<FileListItem> getSelectedItems() {
        return hashMap.values();
    }

    /**
     * Copies the keys into a new array in HashMap iteration order, which is not the order of
     * selection.
     */
    public String[] getSelectedPaths() {
        Set<String> keys = hashMap.keySet();

        String[] paths = new String[keys.size()];

        int i = 0;
        for (String s : keys) {
            paths[i] = s;
            i++;
        }

        return paths;
    }

    public int getItemCount() {
        return hashMap.size();
    }

    /**
     * Null when the path is not selected.
     */
    public FileListItem getItem(String path) {
        return hashMap.get(path);
    }

    public void setItemsChangeListener(ItemsChangeListener l) {
        itemsChangeListener = l;
    }

    public interface ItemsChangeListener {
        void onItemsChange(int size);
    }
}
