package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * Small helpers for comparing objects.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equals: true when both are null or when a equals b. Primitives are boxed.
     */
    public static boolean equal(Object a, Object b) {
        // When b is null and a is not, the result is false through a.equals(null).
        return a == null ? b == null : a.equals(b);
    }
}
