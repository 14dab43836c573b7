/*
 * Stand-in for the ad network SDK's banner manager (no ad network is linked in this build). No ad
 * is fetched or shown.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Banner ads of the screens; without an ad network the banner space is hidden. */
public final class AdManager {

    private AdManager() {
    }

    /** Hides the banner container, as there is no ad to put in it. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    /** Called when an activity restarts; no ad is loaded, so there is none to refresh. */
    public static void onActivityRestart() {
    }
}
