/*
 * Guava Function that returns the same Item, cast unchecked to the requested subtype T.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.Item;
import com.google.common.base.Function;

public class ItemTransformFunction<T extends Item> implements Function<Item, T> {

    @Override
    public T apply(Item input) {
        return (T)input;
    }
}
