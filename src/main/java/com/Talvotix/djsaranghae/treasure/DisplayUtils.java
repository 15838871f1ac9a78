package com.Talvotix.djsaranghae.treasure;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the layout code needs to know of the display.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** In pixels. */
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
