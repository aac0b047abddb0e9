/*
 * Calls onLoadMore(page) once each time the list is scrolled down to within a few items of its
 * end; the next call waits until more items have arrived.
 */
package com.calnotor.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    /**
     * The item count seen when the last load ended. A larger count means the requested page has
     * arrived.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true, so nothing loads until the list has more than 0 items. mCurrentPage starts at
     * 1, so the first onLoadMore asks for page 2.
     */
    private boolean mLoading = true;
    private int mCurrentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls can trigger a load.
        if (dy <= 0) {
            return;
        }
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }
        // For example, with 30 items, 10 children and first visible 15, 20 <= 20 loads the next
        // page. If a load adds no items, mLoading stays true and no further call comes.
        if (!mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            mCurrentPage++;
            onLoadMore(mCurrentPage);
            mLoading = true;
        }
    }

    public abstract void onLoadMore(int page);
}
