/*
 * Lists controllers as rows for cloning and keeps the user's picks in controllersSelection, which
 * starts empty; each row item receives this adapter so it can add or remove its controller.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.google.common.collect.Lists

class CloneConfigurationListAdapter(controllers: List<Controller>, var controllerItem: Controller) : AviOnListAdapter<CloneControllerListAdapterItem, Controller>(controllers) {
    var controllersSelection: MutableList<Controller>

    init {
        controllersSelection = Lists.newArrayList()
    }

    override fun createAdapterItem(controller: Controller): CloneControllerListAdapterItem {
        return CloneControllerListAdapterItem(controller, this)
    }

    fun addControllerToSelection(mController: Controller) {
        controllersSelection.add(mController)
    }

    fun removeControllerToSelection(mController: Controller) {
        controllersSelection.remove(mController)
    }

    /**
     * Returns the live selection list itself, not a copy.
     */
    val selectedControllers: List<Controller>
        get() = controllersSelection
}
