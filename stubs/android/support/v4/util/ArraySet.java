/*
 * Stand-in for the support-library class android.support.v4.util.ArraySet (the real library is not
 * served by any registry here). Only the members this project calls.
 */
package android.support.v4.util;

import java.util.HashSet;

/** A set; the stand-in keeps its elements in a HashSet. */
public final class ArraySet<E> extends HashSet<E> {
}
