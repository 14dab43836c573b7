package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts that layouts size themselves by.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The display's shorter side in pixels, the same in portrait and landscape.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side does not change on rotation, e.g. 1080x1920 gives 1080 in portrait and
        // in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
