/*
 * Guava predicate matching an Item whose getAviId equals the stored id; the id must be non-null,
 * since apply calls equals on it.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

public class ItemIdPredicate implements Predicate<Item> {

    Integer itemId;
    
    public ItemIdPredicate(Integer itemId) {
        this.itemId = itemId;
    }
    
    @Override
    public boolean apply(Item item) {
        return itemId.equals(item.getAviId());
    }

}
