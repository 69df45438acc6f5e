/*
 * Injectable view model for the scene controller screen, typed to Controller; it adds only a log
 * tag.
 */
package com.alvafen.app.device.details

import com.alvafen.domain.Controller
import org.androidannotations.annotations.EBean

@EBean
open class SceneControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {

    companion object {
        private val TAG = "SceneControllerDetailsViewModel"
    }
}
