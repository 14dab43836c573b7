package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Miscellaneous app helpers.
 */
public final class Utility {

    private static final AtomicInteger requestCode = new AtomicInteger();

    private Utility() {
    }

    /**
     * Returns a new request code on every call, so PendingIntents made with them do not
     * replace one another.
     */
    public static int nextRequestCode() {
        // The first code is 1, and codes are unique across threads. The counter restarts with the
        // process and wraps to negative after Integer.MAX_VALUE.
        return requestCode.incrementAndGet();
    }
}
