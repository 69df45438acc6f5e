/*
 * Orders items by descending id, subtracting the first from the second.
 */
package com.alvafen.domain;

import java.util.Comparator;

public class UnitIdComparator implements Comparator<Item> {

    @Override
    public int compare(Item item1, Item item2) {
        return item2.getAviId() - item1.getAviId();
    }
}
