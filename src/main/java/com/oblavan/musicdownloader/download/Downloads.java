/*
 * Tracks download tasks by integer id, holding each task in both a SparseArray for id lookup and
 * an ArrayList for scanning. add and remove change both structures together so they stay in step.
 * size reads the list while isEmpty reads the sparse array.
 */
package com.oblavan.musicdownloader.download;

import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloads {
    private SparseArray<DownloadTask> downloadsSparse;
    private List<DownloadTask> downloadsList;

    public Downloads(){
        downloadsSparse = new SparseArray<>();
        downloadsList = new ArrayList<>();
    }

    public void add(int id, DownloadTask song){
        downloadsSparse.append(id, song);
        downloadsList.add(song);
    }

    public void remove(int id){
        DownloadTask downloadTask = downloadsSparse.get(id);
        downloadsSparse.remove(id);
        // The list entry is removed by object equality with the task found under the id; for an
        // unknown id that task is null and nothing matching is found.
        downloadsList.remove(downloadTask);
    }

    public boolean containsFile(File toCompare){
        // Null entries are skipped; files match via File.equals, which compares path names.
        for (DownloadTask downloadTask : downloadsList)
            if (downloadTask != null && (downloadTask.getFile().equals(toCompare)))
                return true;
        return false;
    }

    public int size(){
        return downloadsList.size();
    }

    public DownloadTask get(int id){
        return downloadsSparse.get(id);
    }

    public boolean isEmpty(){
        return downloadsSparse.size() == 0;
    }
}
