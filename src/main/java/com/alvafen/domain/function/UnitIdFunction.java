/*
 * Guava Function that maps an OperableItem to the integer its getAviId returns.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class UnitIdFunction implements Function<OperableItem, Integer> {
    @Override
    public Integer apply(OperableItem input) {
        return input.getAviId();
    }
}
