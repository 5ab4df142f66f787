package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * A weak reference, so a detached RecyclerView is not kept alive. It is empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Constructor
     *
     * @param context
     * @param spanCount
     */
    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count, among the default and up to 8 more, whose column
     * width comes closest to the reference width split into the default span count.
     * Waits for the next layout if the view has no width yet.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;
        int range = 9;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.useAdaptiveColumns(context)) {
                int widthMinusPadding = ScreenUtils.getReferenceWidth(context);
                int prevDiff = Integer.MAX_VALUE;
                int minDiff = Integer.MAX_VALUE;
                int columnWidth = recyclerView.getWidth();
                // defaultSpanCount must be positive. Example: reference width 1080 and default 2
                // give an ideal width of 540. For a view 2160 wide, counts 2, 3, 4 and 5 give
                // diffs of 540, 180, 0 and 108. Since 108 is greater than 0, the loop stops and 4
                // is chosen.
                int idealWidth = widthMinusPadding / defaultSpanCount;

                for (int i = 0; i < range; i++) {
                    int count = defaultSpanCount + i;
                    int diff = Math.abs(columnWidth / count - idealWidth);
                    // If we hit the minimum
                    if (diff < prevDiff) {
                        prevDiff = diff;
                        spanCount = count;
                    } else if (diff > minDiff) {
                        break;
                    }
                    minDiff = diff;
                }

                return spanCount;
            } else {
                return spanCount;
            }
        }
    }

    /**
     * Called by the RecyclerView after it shown and attached to the window
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // calculate the current span count and assign it to the recycler view
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // reset the recycler view reference
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first count, the constructor's, is kept: the layout listener and each attach
        // start from that default, not from a count chosen for an earlier width.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }
}
