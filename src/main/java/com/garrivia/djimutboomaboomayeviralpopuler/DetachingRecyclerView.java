/*
 * A RecyclerView that lets go of its adapter each time it is detached from its window, so a
 * detached list no longer holds on to the adapter or its views.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing true to swapAdapter also removes and recycles the current item views; a view
     * attached again shows nothing until an adapter is set once more.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // set adapter to null to release any resources
        swapAdapter(null, true);
    }
}
