package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;

/**
 * Facts about the app itself: the label that names it as the source of what is shared.
 */
public final class AppInfo {

    /**
     * Holds only static helpers and has no instances.
     */
    private AppInfo() {
    }

    /**
     * The string resource id of the app's label, R.string.app_name when the manifest gives none.
     */
    public static int getSourceId(Context context) {
        // labelRes is 0 when the application label is not a string resource.
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * getString throws Resources.NotFoundException for an unknown id.
     */
    public static String getSourceName(Context context, int id) {
        return context.getString(id);
    }
}
