package com.soltarix.vgz;

import android.content.Context;

/**
 * Screen settings that the grid reads from resources.
 */
public final class ScreenUtils {
    /**
     * Only static helpers; never instantiated.
     */
    private ScreenUtils() {
    }

    /**
     * Returns whether the grid adds columns to fill a wider view.
     */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * Returns the grid width, in pixels, that the minimum span count is designed for.
     */
    public static int getDesiredGridWidth(Context context) {
        // Converted from the dimension resource to whole pixels, so it scales with screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
