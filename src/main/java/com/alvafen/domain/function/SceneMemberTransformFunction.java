/*
 * Guava Function that maps a SceneMember subtype to the OperableItem its getOperableItem returns,
 * so member lists become item lists.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.SceneMember;
import com.google.common.base.Function;

public class SceneMemberTransformFunction<T extends SceneMember> implements Function<T, OperableItem> {

    @Override
    public OperableItem apply(T input) {
        return input.getOperableItem();
    }
}
