package com.alvafen.domain;

/**
 * Mesh status of controllers.
 *
 */
public enum MeshStatus {
    // Controller is available
    AVAILABLE("available"),
    
    // Controller is being upgraded
    DFU("dfu"),

    // Controller is not in mesh range
    NOT_IN_MESH_RANGE("not_in_mesh_range"),
    
    // Controller has no battery left
    NO_BATTERY("no_battery");

    private final String name;

    MeshStatus(final String name) {
        this.name = name;
    }

    /**
     * Returns the lowercase wire value, so name() and toString() differ.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
