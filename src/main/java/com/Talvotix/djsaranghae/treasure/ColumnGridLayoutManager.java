package com.Talvotix.djsaranghae.treasure;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can change its column count in landscape based on the RecyclerView's
 * measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The RecyclerView this layout manager is attached to, if any */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * The last value passed to setSpanCount(), used as the starting point for every recomputation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // A weak reference so the layout manager does not keep a detached RecyclerView alive. It
        // starts empty until attached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Given the desired number of columns, return the number of columns to use.
     * If the view is laid out and DisplayUtils.isLandscape() holds, try up to
     * eight more columns and keep the count whose column width is closest to
     * DisplayUtils.getDisplayWidth() divided by the given count.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        // Null before attachment or after detachment; then the given count is returned unchanged.
        RecyclerView rv = recyclerViewRef.get();

        // Reference to RecyclerView has been cleared
        if (rv == null) {
            // Return current span count since we can't do anything else
        } else {

            // If the RecyclerView has no layout yet...
            if (rv.getWidth() == 0) {

                // Add a layout listener to recompute the current span count later
                rv.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new LayoutListener(rv));

            } else {
                Context context = rv.getContext();

                // If in landscape...
                if (DisplayUtils.isLandscape(context)) {
                    // Example: display width 1920 and spanCount 3 give a target of 640. A view
                    // 1800 wide gives 600 (diff 40), then 4 columns give 450 (diff 190), so the
                    // loop stops and 3 is kept.
                    int viewWidth = rv.getWidth();

                    // Get the target width as if actual width were at the specified column count
                    int targetWidth =
                            DisplayUtils.getDisplayWidth(context) / spanCount;

                    // Calculate the smallest difference in width from target width
                    int prevDiff = Integer.MAX_VALUE;
                    // Both start at MAX_VALUE so the first count tried is always taken and never
                    // triggers the break.
                    int minDiff = Integer.MAX_VALUE;

                    // Try the column counts spanCount to spanCount + 8 and find
                    // the one whose column width is closest to the target width
                    for (int i = 0; i < 9; i++) {
                        int testColumnCount = spanCount + i;

                        // Integer division, so widths are truncated. spanCount must be above 0 or
                        // the target calculation divides by zero.
                        int diff = Math.abs((viewWidth / testColumnCount) - targetWidth);

                        // If the current difference is less than the minimum
                        if (diff < minDiff) {
                            minDiff = diff;

                            // Save the current number of columns to be returned later
                            newSpanCount = testColumnCount;

                            // If the difference from target is getting larger
                        } else if (diff > prevDiff) {
                            // Column width only shrinks as the count rises, so once the difference
                            // grows it will not shrink again.
                            break;
                        }

                        prevDiff = diff;
                    }

                    // If in portrait...
                } else {
                    // the given count stays
                }
            }
        }

        return newSpanCount;
    }

    /**
     * Recalculate the span count once the RecyclerView has been attached to a Window.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Add the new view
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Since setSpanCount() stores its argument, each recomputation starts from the last count
        // set, including one raised here.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Clearing the reference makes later computeSpanCount() calls return the count unchanged.
        super.onDetachedFromWindow(view, recycler);

        // Clear the view when this View is detached from the window
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Set the number of columns the layout manager will use.
     * The value is stored for future recalculations.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept after super so the stored copy always matches the count in use.
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out,
     * then removes itself.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Holds the view strongly until the listener fires and removes itself.
         */
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        /**
         * The listener is removed before the span count changes, so the layout this triggers does
         * not run it again. The cast requires the RecyclerView's layout manager to be a
         * GridLayoutManager.
         */
        @Override
        public final void onGlobalLayout() {

            // Remove this listener
            // removeGlobalOnLayoutListener is the name before API 16; removeOnGlobalLayoutListener
            // replaces it from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);

            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            // Reset the span count
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
