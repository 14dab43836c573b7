/*
 * Stand-in for the support-library class android.support.v4.app.FragmentActivity (the real
 * library is not served by any registry here). Only the members this project calls.
 */
package android.support.v4.app;

import android.app.Activity;

/** An Activity whose subclasses keep an object across a configuration change with a custom hook. */
public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The custom object is returned bare; the library wraps it with the fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Returns the object to keep across the configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
