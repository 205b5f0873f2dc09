/*
 * Keeps one integer per path string in a HashMap; calling addItem again for the same path replaces
 * the earlier value.
 */
package com.oblavan.filepicker.controller;

import java.util.HashMap;

public class ScrollController {

    private HashMap<String, Integer> hashMap;

    public ScrollController() {
        hashMap = new HashMap<>();
    }

    public void addItem(String path, int item) {
        hashMap.put(path, item);
    }

    public void removeItem(String path) {
        hashMap.remove(path);
    }

    public boolean hasItem(String path) {
        return hashMap.containsKey(path);
    }

    public void clearList() {
        hashMap.clear();
    }

    public int getCount() {
        return hashMap.size();
    }

    /**
     * Returns 0 when the path has no entry or maps to null, so a stored 0 looks the same as no
     * entry; hasItem tells them apart.
     */
    public int getItem(String path) {
        if (hashMap.get(path) == null) {
            return 0;
        } else {
            Integer i = hashMap.get(path);
            if (i != null) {
                return i;
            } else {
                return -1;
            }
        }
    }
}
