/*
 * Stand-in for the support-library class android.support.v4.util.ArraySet (the real library is not
 * served by any registry here). Only the members this project calls.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;

/** A set; its elements are kept in a HashSet. */
public final class ArraySet<E> extends AbstractSet<E> {

    private final HashSet<E> elements = new HashSet<>();

    @Override
    public boolean add(E element) {
        return elements.add(element);
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
