/*
 * Scroll listener for a RecyclerView with a StaggeredGridLayoutManager that asks for the next page
 * when the end of the list comes into view. onScrolled fires onRefresh with the current page
 * number once per arrival at the end. It then waits until the owner calls advancePage after a page
 * has loaded, or markExhausted when no more pages exist. reset returns it to page 1 for a fresh
 * list, and other layout managers are ignored.
 */
package com.dravelor.ui.view.lightcycle.marketplace;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final Function1<Integer, Unit> onRefresh;
    private boolean endInView;
    /**
     * Cleared by markExhausted. While it is false, no further pages are requested.
     */
    private boolean hasMore;
    /**
     * Starts at 0 on construction and at 1 after reset, and is passed to onRefresh when the
     * request runs.
     */
    private int page;
    /**
     * Set when a request is posted and cleared only by advancePage or reset, so repeated scrolling
     * at the end sends at most one request per page.
     */
    private boolean requested;
    /**
     * Only the first span's first visible item is used. The last known value is kept when the
     * manager returns no positions.
     */
    private int firstVisiblePosition;

    public EndlessScrollListener(Function1<? super Integer, Unit> onRefresh) {
        Intrinsics.checkParameterIsNotNull(onRefresh, "onRefresh");
        this.onRefresh = (Function1<Integer, Unit>) onRefresh;
        this.hasMore = true;
    }

    public final void markExhausted() {
        this.hasMore = false;
    }

    public final void advancePage() {
        this.requested = false;
        this.page++;
    }

    public final void reset() {
        this.endInView = false;
        this.hasMore = true;
        this.page = 1;
        this.requested = false;
        this.firstVisiblePosition = 0;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        if (view == null) {
            Intrinsics.throwNpe();
        }
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager2 = (StaggeredGridLayoutManager) layoutManager;
            int visibleItemCount = layoutManager2.getChildCount();
            int totalItemCount = layoutManager2.getItemCount();
            int[] firstVisibleItems = layoutManager2.findFirstVisibleItemPositions(null);
            if (firstVisibleItems != null && firstVisibleItems.length != 0) {
                this.firstVisiblePosition = firstVisibleItems[0];
            }
            // Request the next page once the end of the list comes into view
            if (visibleItemCount + firstVisiblePosition >= totalItemCount && !endInView) {
                endInView = true;

                if (this.hasMore && !this.requested) {
                    this.requested = true;
                    // The Handler is bound to the thread calling onScrolled. page is read when the
                    // runnable runs, 200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            onRefresh.invoke(page);
                        }
                    }, 200);
                }
            } else {
                endInView = false;
            }
        }
    }
}
