/*
 * Identifies an item by its type tag and integer key. Equality and hashing use both, and toString
 * gives forms such as "DEVICE_12".
 */
package com.alvafen.domain;

import java.io.Serializable;

public class ItemLocator implements Serializable {
    private static final long serialVersionUID = 3202078759776908525L;

    private int key;
    private Item.Tag tag;

    public ItemLocator(Item.Tag tag, int longId) {
        this.key = longId;
        this.tag = tag;
    }

    public int getKey() {
        return key;
    }

    public Item.Tag getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return tag + "_" + key;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ItemLocator) {
            ItemLocator other = (ItemLocator) obj;
            return other.tag.equals(tag) && other.key == key;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Combines key and tag so that equal locators hash alike; key 3, for example, gives 93
        // before the tag's hash is added.
        int result = key * 31;
        result += tag.hashCode();
        return result;
    }
}
