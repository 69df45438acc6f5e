/*
 * Guava predicate accepting Items whose type tag equals the stored tag; a null item yields false
 * instead of failing.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

public class ItemTagPredicate implements Predicate<Item> {
    
    private Item.Tag tag;

    public ItemTagPredicate(Item.Tag tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Item item) {
        return item != null && tag.equals(item.getTypeTag());
    }

}
