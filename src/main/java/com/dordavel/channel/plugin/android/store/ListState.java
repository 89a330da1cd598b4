package com.dordavel.channel.plugin.android.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

/**
 * A state cell holding a list whose items each have a key; it starts empty.
 */
public class ListState<T> extends State<List<T>> {

    private final Func1<T, String> key;

    public ListState(Func1<T, String> key) {
        // The starting list is immutable, so changes go through set with a new list.
        super(Collections.emptyList());
        this.key = key;
    }

    /**
     * Sets the list without the items under the key.
     */
    public void removeByKey(String removed) {
        // Copies first, since the held list may be immutable. An item whose key is null never
        // matches.
        List<T> items = new ArrayList<>(get());
        items.removeIf(item -> removed.equals(key.call(item)));
        set(items);
    }
}
