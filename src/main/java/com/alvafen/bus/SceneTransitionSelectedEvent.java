/*
 * Carries the scene whose transition was selected, fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.domain.Scene;
import com.alvafen.event.Event;

public class SceneTransitionSelectedEvent implements Event {

	private Scene scene;

	public SceneTransitionSelectedEvent(Scene scene) {
		this.scene = scene;
	}

	public Scene getScene() {
		return scene;
	}

}
