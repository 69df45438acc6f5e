/*
 * Guava Function that maps an Entity to the integer its getAviId returns.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.Entity;
import com.google.common.base.Function;

public class EntityTransformToIdFunction implements Function<Entity, Integer> {
    @Override
    public Integer apply(Entity input) {
        return input.getAviId();
    }
}
