/*
 * Records a favorite as the id of an operable item plus a display position, with -1 meaning no
 * position was given.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

public class Favorite {

    @Expose
    private int operableItemId;

    @Expose
    private int position = -1;

    public Favorite(int operableItemId) {
        setOperableItem(operableItemId);
    }

    public Favorite(int position, int operableItemId) {
        this.position = position;
        setOperableItem(operableItemId);
    }

    /**
     * Identity ignores position: two favorites for the same item are equal and hash alike wherever
     * they sit.
     */
    @Override
    public int hashCode() {
        return operableItemId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOperableItemId() {
        return operableItemId;
    }

    public void setOperableItem(int operableItemId) {
        this.operableItemId = operableItemId;
    }

    @Override
    public boolean equals(Object o) {
        return operableItemId == ((Favorite)o).operableItemId;
    }
}
