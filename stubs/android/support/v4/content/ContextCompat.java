/*
 * Stand-in for the support-library class android.support.v4.content.ContextCompat (the real
 * library is not served by any registry here). Only the members this project calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/** Context calls that differ between Android versions. */
public final class ContextCompat {

    private ContextCompat() {
    }

    /** Starts a service that will call startForeground: a foreground start from Android 8 on. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        // No null check here; the library throws IllegalArgumentException for a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
