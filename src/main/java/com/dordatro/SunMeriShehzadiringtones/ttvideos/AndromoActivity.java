package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: a screen gives its layout, title and event category, and this class
 * sets them up and records the screen view when the screen is created.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Records screen views. No analytics service is linked into this app, so a view goes to the log.
     */
    public static class EventHelper {

        private static final String TAG = "EventHelper";

        /**
         * Only logs, so it always returns true.
         */
        public boolean track(AndromoActivity activity, String label) {
            Log.i(TAG, "Screen view: " + activity.getEventCategory() + " / " + label);
            return true;
        }
    }

    /**
     * Records the screen view. It is called last in onCreate, after the layout and title are set,
     * and onCreate ignores its result.
     */
    protected abstract boolean trackActivity();

    /**
     * The class names of the app's screens.
     */
    public abstract String[] getActivityClasses();

    /**
     * The title that onCreate gives the screen.
     */
    protected abstract String getActivityTitle();

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentLayout();

    /**
     * Told the string resource of a title set with setActivityTitle.
     */
    protected abstract void onTitleResChanged(int res);

    /**
     * The category the screen's events are recorded under.
     */
    protected abstract String getEventCategory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the title and the screen view, so a subclass can find its
        // views once onCreate has run.
        setContentLayout();
        setTitle(getActivityTitle());
        trackActivity();
    }

    /**
     * Sets the title first, then tells the subclass which string resource it came from.
     */
    protected void setActivityTitle(int res) {
        setTitle(res);
        onTitleResChanged(res);
    }

    /**
     * Reloads the screen's ads. The base screen has none; a screen that shows ads overrides this.
     */
    public void reloadAds() {
    }

    /**
     * Finishes onCreateOptionsMenu for a screen that has inflated its items into the menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returns what FragmentActivity's own onCreateOptionsMenu returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }
}
