/*
 * Orders scene members by ascending operable item id, computed by subtraction.
 */
package com.alvafen.domain;

import java.util.Comparator;

public class SceneMemberComparator implements Comparator<SceneMember> {
    @Override
    public int compare(SceneMember s1, SceneMember s2) {
        return s1.getOperableItem().getAviId() - s2.getOperableItem().getAviId();
    }
}
