/*
 * Gives each domain entity an integer aviId that, with its concrete class, alone defines identity
 * in equals and hashCode.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

/**
 * Base entity from which domain entities are derived
 */
public abstract class Entity {

    @Expose
    protected int aviId;

    public Entity(int aviId) {
        this.aviId = aviId;
    }

    public int getAviId() {
        return aviId;
    }

    /**
     * Changing the id changes hashCode, so an entity must not be re-keyed while inside a
     * hash-based set or map.
     */
    public void setAviId(int aviId) {
        this.aviId = aviId;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        return aviId == ((Entity) o).aviId;
    }

    @Override
    public int hashCode() {
        return aviId;
    }
}
