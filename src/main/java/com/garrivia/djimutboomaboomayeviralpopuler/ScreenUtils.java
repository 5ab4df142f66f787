package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
    /**
     * @return whether lists adapt their column count to their width
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * @return the width in pixels that a list's default column count is meant for: the screen's
     * smaller side, so it does not change with the orientation
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
