/*
 * Scroll listener for paged loading. On each scroll it takes the last visible position from
 * whichever layout manager it was built with. A rise in item count marks a pending load as
 * finished. Once the last visible item comes within visibleThreshold of the end, onLoadMore is
 * called with the next page number. A drop in item count restarts paging, and resetState does the
 * same on demand.
 */
package com.oblavan.musicdownloader.view;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    /**
     * Set by exactly one of the three constructors. onScrolled branches on its runtime type.
     */
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * How close to the end the last visible item may get before a load starts. The grid
     * constructors scale it by span count, so 2 spans give 3 × 2 = 6.
     */
    private int visibleThreshold = 3;
    private int currentPage = 0;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest of the per-span last positions: [7, 9, 8] gives 9, and an empty array
     * gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        // The staggered grid reports one last position per span, so the maximum is taken.
        // GridLayoutManager and LinearLayoutManager both report a single position.
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // The item count shrank, for example because the list was cleared. Paging restarts from
        // startingPageIndex. An empty list also re-arms loading, so the next rise in count counts
        // as a finished load.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: 20 items, threshold 3. At last position 17, 17 + 3 = 20 is not more than 20, so
        // nothing loads. At 18, 21 > 20, so page 1 is requested and loading stays true until the
        // count grows.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }


    }

    /**
     * Restores the initial state: the page goes back to the start, the stored count is dropped,
     * and loading is set, so the next rise in item count is taken as the first load.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * Receives the new page number and the item count at trigger time. It is not called again
     * until the count grows or the state is reset.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
