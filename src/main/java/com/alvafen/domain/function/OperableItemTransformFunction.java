/*
 * Guava Function that widens any OperableItem subtype T back to OperableItem and returns the same
 * object unchanged.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class OperableItemTransformFunction<T extends OperableItem> implements Function<T, OperableItem> {
    @Override
    public OperableItem apply(T input) {
        return input;
    }
}
