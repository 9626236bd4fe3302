/*
 * Keeps items in one final ArrayList that Clear empties in place rather than replacing, so anyone
 * holding ITEMS always sees the current contents.
 */
package com.welnerix.obj;

import java.util.ArrayList;
import java.util.List;

/** A list of items kept in one List object, so an adapter given ITEMS sees every change made here. */
public class ListContent<T> {
    public final List<T> ITEMS = new ArrayList<T>();

    public void addItem(T item) {
        ITEMS.add(item);
    }

    public void Clear() {
        ITEMS.clear();
    }
}
