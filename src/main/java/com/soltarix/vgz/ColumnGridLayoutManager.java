package com.soltarix.vgz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recalculated from the RecyclerView width while attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Target span count
     */
    protected int spanCount;

    /**
     * Reference to RecyclerView
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates span count based on parent RecyclerView width
     *
     * @return recalculated span count
     */
    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        // Check last recycler view
        if (recyclerView == null) {
            return minSpanCount;
        }

        // If width is not defined (layout is not ready), calculate it
        if (recyclerView.getWidth() == 0) {
            // calculate width when layout is ready
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.hasAdaptiveColumns(context)) {
            int spans = minSpanCount;
            // Actual width of recycler view
            int playlistWidth = recyclerView.getWidth();
            // Desired width of certain span
            int columnWidth = ScreenUtils.getDesiredGridWidth(context) / minSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;
            // Tries at most nine span counts, from minSpanCount up to minSpanCount + 8.
            for (int i = 0; i < 9; i++) {
                // Iterate over different values of span count
                int spansOfTest = minSpanCount + i;
                // Test the diff between target and actual playlist width based on the spans extra
                int diff = Math.abs(playlistWidth / spansOfTest - columnWidth);
                // If the diff is less then stored one
                if (diff < minDiff) {
                    minDiff = diff;
                    spans = spansOfTest;
                } else if (diff > prevDiff) {
                    // Break if the diff is rising from circle to circle
                    break;
                }
                prevDiff = diff;
            }

            return spans;
        }
        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The span count given to the constructor is the minimum, so the recalculated count never
        // goes below it.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared so the manager does not keep a detached view.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field keeps the first count, from the constructor, because calculateSpanCount uses it
        // as the lower bound.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    /**
     * Listener to update span count once layout is created
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView hostView;

        public SpanUpdateListener(RecyclerView hostView) {
            this.hostView = hostView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed on its first call so the span count is recalculated only
            // once per zero-width pass.
            // Layout is created
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Remove listener (deprecated way)
                hostView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                // Remove listener
                hostView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            // Update span count (as view width is known)
            GridLayoutManager gridLayoutManager = (GridLayoutManager) hostView.getLayoutManager();
            // The manager is fetched from the view, so it may be a different instance if the
            // layout manager was swapped. The cast fails unless it is a GridLayoutManager.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
