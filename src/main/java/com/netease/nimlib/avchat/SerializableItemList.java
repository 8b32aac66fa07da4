/*
 * Wraps a list so it can travel as a Serializable object; hasItems is false for both a null and an
 * empty list.
 */
package com.netease.nimlib.avchat;

import java.io.Serializable;
import java.util.List;

public class SerializableItemList implements Serializable {

    private List items;

    public SerializableItemList(List items) {
        this.items = items;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public List getItems() {
        return items;
    }
}
