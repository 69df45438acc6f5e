/*
 * Carries a scene to edit. The no-argument constructor leaves it null, so getScene() may return
 * null.
 */
package com.alvafen.bus;

import com.alvafen.domain.Scene;
import com.alvafen.event.Event;

public final class SceneEditEvent implements Event {

    private Scene scene;

    public SceneEditEvent() {
    }

    public SceneEditEvent(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

}
