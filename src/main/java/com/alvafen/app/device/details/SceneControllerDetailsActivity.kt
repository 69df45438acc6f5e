/*
 * Shows a scene controller's four associated-device cells and lets the user change which operable
 * item a slot controls. init fills each cell from the controller's controlled items, looked up in
 * the current location, and enables the cells by editing permission. A picker result arrives in
 * onResult. Mains-powered controllers update the slot, associate or disassociate it and save at
 * once. Battery-powered ones show an overlay and wait for a wake-up push event before updating,
 * with the chosen locator kept in associatedItemLocator until then.
 */
package com.alvafen.app.device.details

import android.app.Activity
import com.alvafen.R
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.ControlledItem
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AssociationComponent
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_scene_controller_settings)
open class SceneControllerDetailsActivity : BaseControllersDetailsActivity<SceneControllerDetailsViewModel>() {

    @ViewById(R.id.associated_device_cell_1)
    protected lateinit var associatedDeviceCell1: SceneControllerCellView
    @ViewById(R.id.associated_device_cell_2)
    protected lateinit var associatedDeviceCell2: SceneControllerCellView
    @ViewById(R.id.associated_device_cell_3)
    protected lateinit var associatedDeviceCell3: SceneControllerCellView
    @ViewById(R.id.associated_device_cell_4)
    protected lateinit var associatedDeviceCell4: SceneControllerCellView

    override fun getAssociationComponent(): AssociationComponent? {
        return null
    }

    /**
     * Last locator returned by the picker, or null when the slot was cleared; updateAssociationUI
     * reads it later, including after a wake-up event.
     */
    private var associatedItemLocator: ItemLocator? = null

    override fun createViewModel(): SceneControllerDetailsViewModel {
        return SceneControllerDetailsViewModel_.getInstance_(this)
    }

    override fun init() {
        super.configureHeader(settingsHeader)
        // Battery-powered controllers need a wake-up before saving, which selects the deferred
        // branch in onResult.
        saveRequiresWakeUp = viewModel.isBatteryPowered
        setUpControlledItems()
        checkEnableDisableElements()
    }

    protected fun setUpControlledItems() {
        // Cells are reset first so a slot that has no controlled item, or whose item is not found,
        // shows empty.
        associatedDeviceCell1.reset()
        associatedDeviceCell2.reset()
        associatedDeviceCell3.reset()
        associatedDeviceCell4.reset()

        fillCell(associatedDeviceCell1, 1)
        fillCell(associatedDeviceCell2, 2)
        fillCell(associatedDeviceCell3, 3)
        fillCell(associatedDeviceCell4, 4)
    }

    private fun fillCell(view: SceneControllerCellView, i: Int) {
        // Slots are numbered 1 to 4 to match the cells; a missing controlled item, or an operable
        // item absent from the current location, leaves the reset cell untouched.
        val controlledItem = viewModel.controller.getControlledItem(i)
        if (controlledItem != null) {
            var operableItem = session.currentLocation.findAllOperableItem(controlledItem.operableItemId)
            if (operableItem.isPresent) {
                val item = operableItem.get()
                view.setOperableItem(item)
            }
        }
    }

    /**
     * Runs on the picker's result; any result other than RESULT_OK changes nothing, and a null
     * locator means the slot is to be cleared.
     */
    @OnActivityResult(980)
    internal fun onResult(resultCode: Int, @OnActivityResult.Extra associatedItemLocator: ItemLocator?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        this.associatedItemLocator = associatedItemLocator

        if (associatedItemLocator != null) {
            val operableItemBeingAssociated = session.currentLocation.findOperableItem(associatedItemLocator)
            viewModel.setNewControlledOperableItem(operableItemBeingAssociated)
        }

        // A sleeping controller cannot take the save now, so the overlay is shown and
        // waitingForSave makes the next WakeUpPushEvent apply the change.
        if (saveRequiresWakeUp) {
            overlayDialog = OverlayDialog_
                    .builder()
                    .overlayType(OverlayDialog.OverlayType.ALMOST_DONE_SCENE_CONTROLLER)
                    .itemName(viewModel.name)
                    .build()
            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
            waitingForSave = true
        } else {
            updateAssociationUI()
            if (associatedItemLocator != null) {
                val operableItem = session.currentLocation.findOperableItem(associatedItemLocator)
                viewModel.associate(operableItem, slot)
            } else {
                viewModel.disassociate(slot)
            }
            viewModel.saveAndUpdate()

        }
    }

    fun updateAssociationUI() {
        if (associatedItemLocator != null) {
            // The let is needed because a mutable property cannot be smart-cast; the new
            // ControlledItem binds the current slot to the locator's key.
            viewModel.controller.addControlledItem(associatedItemLocator?.let { ControlledItem(slot, it.key) })
            val operableItem = session.currentLocation.findOperableItem(associatedItemLocator)
            viewModel.setNewControlledOperableItem(operableItem)
        } else {
            // Clearing drops both the controller's operable item and the slot entry, so the cells
            // rebuilt below show the slot as empty.
            viewModel.controller.setOperableItem(null)
            viewModel.setNewControlledOperableItem(null)
            viewModel.controller.removeControlledItemAt(slot)
        }
        setUpControlledItems()
    }

    override fun onEvent(event: WakeUpPushEvent) {
        AviOnLogger.i(TAG, "WakeUpPushEvent id: " + event.aviId)
        // Only a wake-up that follows a deferred result applies the pending association; the base
        // handler still runs for every event.
        if (waitingForSave) {
            updateAssociationUI()
        }
        super.onEvent(event)
    }

    override fun saveChanges() {
        viewModel.confirmChanges()
        saveCancelHelper.disableEditMode()
    }

    override fun confirmSave() {
        saveChanges()
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        checkEnableDisableElements()
    }

    // Cells are editable only when the user is allowed to edit controllers
    @UiThread
    protected open fun checkEnableDisableElements() {
        // @UiThread makes calls from the connection event handler touch the views on the UI
        // thread; all four cells share one flag.
        val enable = permissionsManager.isControllerEditingAvailable
        associatedDeviceCell1.isEnabled = enable
        associatedDeviceCell2.isEnabled = enable
        associatedDeviceCell3.isEnabled = enable
        associatedDeviceCell4.isEnabled = enable
    }

    companion object {
        private val TAG = "SceneControllerDetailsActivity"
    }
}
