package com.evvolix.relacion.aslam;

import android.content.Context;

/**
 * Screen measures for the layout managers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A wide screen is one whose smallest width is at least 600dp, a tablet's.
     */
    public static boolean isWideScreen(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // This changes with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
