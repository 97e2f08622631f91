package com.evvolix.relacion.aslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * On wide screens, chooses the span count that makes columns in this view closest to the width
     * they would have across the full screen. Other screens keep the given count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView parentView = viewRef.get();
        if (null == parentView)
            return spanCount;

        // Before layout the width is 0, so the count is computed again from a global layout
        // listener once the width is known.
        if (0 == parentView.getWidth()) {
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(parentView));
            return spanCount;
        }

        Context context = parentView.getContext();
        int width, columnWidth;
        if (!DisplayUtils.isWideScreen(context)) {
            return spanCount;
        }

        width = parentView.getWidth();
        // Column width the given span count gives across the whole screen.
        columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
        int newSpanCount = spanCount;
        final int maxSpanCountDiff = 9;
        int smallestSpanCountDiff = Integer.MAX_VALUE;

        // Try span counts from 1 up until the column width stops getting closer.
        for (int i = 1 - spanCount; i < maxSpanCountDiff; ++i) {

            // Example: a 1200 px screen with 3 spans gives 400 px columns; an 800 px view tries
            // 800, 400 and 266 px, so it takes 2 spans. The search stops at the first worse
            // difference and goes at most 8 counts above the given one.
            int newColumnWidth = width / (spanCount + i);
            int diff = Math.abs(newColumnWidth - columnWidth);
            if (diff < smallestSpanCountDiff) {
                newSpanCount = spanCount + i;
            } else if (diff > smallestSpanCountDiff)
                return newSpanCount;
            smallestSpanCountDiff = diff;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the manager does not keep a detached view alive.
        this.viewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.viewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Updates the span count of a {@link RecyclerView}'s layout manager once
     * the {@link RecyclerView} has been laid out and its width is available.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Creates a new {@link SpanCountUpdater}.
         *
         * @param recyclerView the {@link RecyclerView} to update
         */
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the layout listener, so it will not be called again.
            // The removal method was renamed in API 16; the older name is used below that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
