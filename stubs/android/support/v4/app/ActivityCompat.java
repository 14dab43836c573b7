/*
 * Stand-in for the support-library class android.support.v4.app.ActivityCompat (the real library
 * is not served by any registry here). Only the members this project calls.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/** Runtime permission calls of Activity, also usable before Android 6. */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /** Before Android 6 there is no runtime request, so no rationale is ever shown. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks for the permissions; the answer reaches activity.onRequestPermissionsResult. Before
     * Android 6 permissions are granted at install, so their current state is posted as the answer.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        final int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
