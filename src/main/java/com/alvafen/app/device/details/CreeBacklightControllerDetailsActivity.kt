/*
 * Shows and edits one controller's backlight settings through four cells: associated device,
 * backlight switch, color swatch and tone switch. init fills them from the controller's
 * configuration, and a user change to either switch turns on edit mode. A
 * BacklightColorSelectedEvent updates the swatch and sends the color to the view model at once.
 * saveChanges sends the whole set and closes the screen. The inherited colorSelected and
 * colorIndexSelected fields carry the current color between these paths, and each ConnectionEvent
 * re-applies the editing permission to every cell.
 */
package com.alvafen.app.device.details

import android.graphics.PorterDuff
import android.view.View
import android.widget.CompoundButton

import com.alvafen.R
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AssociationComponent

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_cree_controller_settings)
open class CreeBacklightControllerDetailsActivity : BaseControllersDetailsActivity<CreeBacklightControllerDetailsViewModel>() {

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    @ViewById(R.id.enable_backlight_cell)
    protected lateinit var enableBacklightCell: CustomCellView

    @ViewById(R.id.color_selected_cell)
    protected lateinit var colorSelectedCell: CustomCellView

    @ViewById(R.id.tone_enable_cell)
    protected lateinit var toneEnableCell: CustomCellView

    @Bean
    protected lateinit var paletteAdapter: PaletteAdapter

    override fun createViewModel(): CreeBacklightControllerDetailsViewModel {
        return CreeBacklightControllerDetailsViewModel_.getInstance_(this) as CreeBacklightControllerDetailsViewModel
    }

    override fun init() {
        super.configureHeader(settingsHeader)
        associatedDeviceCell.setValue(viewModel.getAssociatedDeviceText(this))
        val controllerConfiguration = (viewModel.getItem() as Controller).controllerConfiguration

        colorSelectedCell.setValue(resources.getString(R.string.cree_backlight_color_select))

        // The switch is set before its listener is attached, so loading the stored value does not
        // fire the listener or enter edit mode.
        enableBacklightCell.toggleSwitch.isChecked = controllerConfiguration.isOn
        enableBacklightCell.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                saveCancelHelper.enableEditMode()
                // A color of 0 means none is chosen yet; turning the switch then falls back to the
                // first palette gradient at position 0, labelled index 1, so the swatch has
                // something to show.
                if (colorSelected == 0) {
                    colorSelected = paletteAdapter.interpolateColors(PaletteAdapter.FIRST_INITIAL_COLOR, PaletteAdapter.FIRST_FINAL_COLOR, 0)
                    colorIndexSelected = 1
                    configureColor(colorSelected, colorIndexSelected)
                }
                enableDisableColor(isChecked)
            }
        })
        enableDisableColor(controllerConfiguration.isOn)

        colorSelected = controllerConfiguration.backgroundColor.toInt()
        colorIndexSelected = controllerConfiguration.backgroundColorIndex
        configureColor(colorSelected, colorIndexSelected)

        toneEnableCell.toggleSwitch.isChecked = controllerConfiguration.isToneOn
        toneEnableCell.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                saveCancelHelper.enableEditMode()
            }
        })

        // Runs last, so the permission flag overrides the enabled state that enableDisableColor
        // gave the color cell.
        checkEnableDisableElements()
    }

    /**
     * Visibility depends on the colorSelected field, not the color argument; SRC_IN keeps the
     * drawable's shape and fills it with the color.
     */
    private fun configureColor(color: Int, colorIndex: Int) {
        if (colorSelected != 0) {
            colorSelectedCell.colorSelectedView.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            colorSelectedCell.setValue(colorIndex.toString())
            colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
            colorSelectedCell.colorSelectedView.visibility = View.VISIBLE
            // Index 6 is drawn as a bordered swatch instead of a tinted one
            if (colorIndexSelected == 6) {
                colorSelectedCell.colorSelectedView.background.clearColorFilter()
                colorSelectedCell.colorSelectedView.background = resources.getDrawable(R.drawable.black_color_picker_border_thin)
            }
        } else {
            colorSelectedCell.colorSelectedView.background.clearColorFilter()
            colorSelectedCell.colorSelectedView.visibility = View.GONE
        }
    }

    /**
     * Only a RESULT_OK result carrying its ItemLocator extra is passed on, with the cell cast to
     * its generated CustomCellView_ type.
     */
    @OnActivityResult(980)
    internal fun onResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        if (resultCode == RESULT_OK) {
            handleAssociationResult(locator, associatedDeviceCell as CustomCellView_)
        }
    }

    override fun getAssociationComponent(): AssociationComponent? {
        return null
    }

    /**
     * Updates the swatch, stores the color and index, turns the backlight switch on and sends the
     * color at once with a response handler that ignores the reply.
     */
    fun onEvent(event: BacklightColorSelectedEvent) {
        if (event.number == 6) {
            colorSelectedCell.colorSelectedView.background = resources.getDrawable(R.drawable.black_color_picker_border_thin)
        } else {
            colorSelectedCell.colorSelectedView.background.setColorFilter(event.color, PorterDuff.Mode.SRC_IN)
        }
        colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
        colorSelectedCell.setValue(event.number.toString() + "")
        colorSelectedCell.colorSelectedView.visibility = View.VISIBLE
        colorSelected = event.color
        colorIndexSelected = event.number

        // Checking the switch in code fires its listener, which enables edit mode; the earlier
        // state is kept so this event alone leaves edit mode as it was. Example: not editing,
        // switch off → listener enables edit mode → disableEditMode restores it.
        val wasEditing = saveCancelHelper.isInEditMode
        enableBacklightCell.toggleSwitch.isChecked = true
        if (!wasEditing) {
            saveCancelHelper.disableEditMode()
        }

        viewModel.saveBacklightColor(colorSelected, colorIndexSelected, 0, enableBacklightCell.toggleSwitch.isChecked, EmptyMessageResponse())
    }

    /**
     * When the reply arrives, the dialog is hidden and the activity finishes once hiding
     * completes; the response code is not checked, so the screen also closes after a failed save.
     */
    override fun saveChanges() {
        overlayDialogHelper.showSavingDialog(fragmentManager, getString(R.string.saving_backlight_settings))
        viewModel.saveChanges(object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse?, messageResponseCode: MessageResponseCode?) {
                overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                    override fun onFinish() {
                        finish()
                    }
                })
            }
        }, colorSelected, colorIndexSelected, 0, enableBacklightCell.toggleSwitch.isChecked, toneEnableCell.toggleSwitch.isChecked)
    }

    fun enableDisableColor(enable: Boolean) {
        colorSelectedCell.isEnabled = enable
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        checkEnableDisableElements()
    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        val isAvailable = permissionsManager.isControllerEditingAvailable
        associatedDeviceCell.isEnabled = isAvailable
        enableBacklightCell.isEnabled = isAvailable
        colorSelectedCell.isEnabled = isAvailable
        toneEnableCell.isEnabled = isAvailable
    }

    companion object {
        private const val TAG = "CreeBacklightControllerDetailsActivity"
    }
}
