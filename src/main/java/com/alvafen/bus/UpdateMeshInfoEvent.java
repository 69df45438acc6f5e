/*
 * Carries a mesh info string, set once in the constructor and read through getMeshInfo().
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class UpdateMeshInfoEvent implements Event {

    private String meshInfo;

    public UpdateMeshInfoEvent(String meshInfo) {
        this.meshInfo = meshInfo;
    }

    public String getMeshInfo() {
        return meshInfo;
    }

}
