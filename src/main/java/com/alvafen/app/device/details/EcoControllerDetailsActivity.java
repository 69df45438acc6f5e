/*
 * Shows and edits the settings of an eco sensor controller and sends each change to the device
 * through the view model. init copies the controller configuration into the cells and attaches the
 * toggle listeners. The TargetConfiguredEvent, LevelConfiguredEvent and TimeDelayConfiguredEvent
 * handlers update the shown values and save them, showing a saving overlay until the response
 * callback hides it. Which cells are enabled is decided by enableDisableFields from the active
 * flag, whether the controller has an operable item, and the editing permission. initialSetup
 * recomputes this, and it runs again on every connection event.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.alvafen.R;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.bus.TargetConfiguredEvent;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * @description A controller details pane.
 */
@EActivity (R.layout.activity_eco_sensor_controller_settings)
public class EcoControllerDetailsActivity extends BaseControllersDetailsActivity<EcoControllerDetailsViewModel> {

    // Tag used when logging connection events.
    private static String TAG = "EcoControllerDetailsActivity";

    /**
     * @description The controller's active status.
     */
    @org.androidannotations.annotations.ViewById (R.id.active_cell)
    protected CustomCellView_ active;

    @org.androidannotations.annotations.ViewById (R.id.associated_device_cell)
    protected CustomCellView_ associatedDeviceCellHolder;

    @org.androidannotations.annotations.ViewById (R.id.motion_event_setting)
    protected CustomCellView_ motionDetectingEventCell;

    @org.androidannotations.annotations.ViewById (R.id.motion_cell)
    protected CustomCellView_ motionSensitivityCell;

    @org.androidannotations.annotations.ViewById (R.id.photocell_cell)
    protected CustomCellView_ photocellSensitivityCell;

    @org.androidannotations.annotations.ViewById (R.id.standby_setting)
    protected CustomCellView_ customCellDurationTimeSetting;

    @org.androidannotations.annotations.ViewById (R.id.stand_by_after)
    protected CustomCellView_ customCellStandByMode;

    // Shown only when the controller has no operable item and editing is permitted; clicking it
    // goes to onClickEcoHelper.
    @org.androidannotations.annotations.ViewById (R.id.eco_helper)
    protected View ecoHelper;

    // Loaded from the configuration in init, updated by the standby toggle listener and passed
    // to saveChanges as the second event's active state.
    protected boolean isEvent2Active;

    @Override
    protected EcoControllerDetailsViewModel createViewModel () {
        return EcoControllerDetailsViewModel_.getInstance_ (this);
    }

    // initialSetup runs before the active listener is attached, and the standby status is set
    // before the standby listener is attached, so these initial calls are made while no listener
    // of this class is registered on those switches yet.
    @Override
    public void init () {
        super.configureHeader (settingsHeader);

        associatedDeviceCellHolder.setValue (viewModel.getAssociatedDeviceText (this));

        ControllerConfiguration controllerConfig = viewModel.getItem ().getControllerConfiguration ();

        // Initial state
        initialSetup ();

        // Active
        active.getToggleSwitch ().setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                saveCancelHelper.enableEditMode ();
                isActiveValue = isChecked;
                // Passing false for the active flag leaves the active switch itself enabled so it
                // can be turned back on; the associated device cell and the setting cells follow
                // the new value.
                enableDisableFields (isActiveValue, false, true);
                ecoHelper.setVisibility ((viewModel.getController ().hasOperableItem () || !permissionsManager.isControllerEditingAvailable ()) ? View.GONE : View.VISIBLE);
            }
        });

        isEvent2Active = controllerConfig.isEvent2Active();
        customCellStandByMode.setToggleStatus(controllerConfig.isEvent2Active());
        // The duration cell is usable only while standby is on.
        customCellDurationTimeSetting.setEnabled(controllerConfig.isEvent2Active());
        customCellStandByMode.getToggleSwitch ().setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                saveCancelHelper.enableEditMode ();
                // The duration cell needs both the controller active and standby on; for example,
                // active true with standby false leaves it disabled.
                isEvent2Active = customCellStandByMode.getToggleStatus ();
                customCellDurationTimeSetting.setEnabled (isActiveValue && customCellStandByMode.getToggleStatus ());
            }
        });

        // For example, a controller with no operable item and editing allowed shows the helper;
        // either an operable item or no permission hides it.
        ecoHelper.setVisibility ((viewModel.getController ().hasOperableItem () || !permissionsManager.isControllerEditingAvailable ()) ? View.GONE : View.VISIBLE);

        motionLevel = controllerConfig.getMotionSensitivity ();
        // A level of zero shows an empty value rather than "0%"; a level of 40 shows "40%".
        motionSensitivityCell.setValue (motionLevel == 0 ? "" : motionLevel + "%");

        photocellLevel = controllerConfig.getPhotocell ();
        photocellSensitivityCell.setValue (photocellLevel == 0 ? "" : photocellLevel + "%");
    }

    // Runs on the UI thread 500 ms after the call, and shows the dialog only if isAvailable()
    // holds at that moment.
    @UiThread (delay = 500)
    protected void showSavingOverlay () {
        if (isAvailable()) {
            overlayDialogHelper.showSavingDialog(getFragmentManager(), viewModel.getName());
        }
    }

    // Delayed like showSavingOverlay, so that a response arriving at once still hides the overlay
    // after it has been shown.
    @UiThread (delay = 500)
    protected void hideSavingOverlay (OverlayDialogHelper.DialogCallback dialogCallback) {
        overlayDialogHelper.hideDialog (dialogCallback);
    }

    // For either target event, dim is saved first and CCT is sent only once the dim response has
    // ended, whatever its response code. The overlay is hidden only after the second response.
    public void onEvent(TargetConfiguredEvent event) {
        showSavingOverlay ();
        if (event.getControllerEvent().equals(TargetConfiguredEvent.ControllerEvent.EVENT_1)) {
            viewModel.saveDim1 (event.getDim (), new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    // Starting the CCT write inside the dim callback keeps the two writes from
                    // overlapping and keeps the overlay up across both.
                    viewModel.saveCCT1(event.getCct(), new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                            hideSavingOverlay(null);
                        }
                    });
                }
            });
        } else if (event.getControllerEvent().equals(TargetConfiguredEvent.ControllerEvent.EVENT_2)) {
            viewModel.saveDim2 (event.getDim (), new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    viewModel.saveCCT2(event.getCct(), new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                            hideSavingOverlay(null);
                        }
                    });
                }
            });
        }
    }

    // The new level is stored in the inherited field and shown before the save is sent. Unlike
    // init, zero is shown as "0%" here.
    public void onEvent(LevelConfiguredEvent event) {
        showSavingOverlay ();
        if (LevelConfigActivity.ConfigType.ECO_MOTION_SENSITIVITY.equals(event.getConfigType())) {

            motionLevel = event.getValue ();
            motionSensitivityCell.setValue (motionLevel + "%");

            viewModel.saveMotionValue (motionLevel, new MessageResponseCallback () {
                @Override
                public void onMessageEnd (MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    hideSavingOverlay (null);
                }
            });

        } else if (LevelConfigActivity.ConfigType.ECO_PHOTOCELL_SENSITIVITY.equals(event.getConfigType())) {

            photocellLevel = event.getValue ();
            photocellSensitivityCell.setValue (photocellLevel + "%");

            viewModel.savePhotocellValue (photocellLevel, new MessageResponseCallback () {
                @Override
                public void onMessageEnd (MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    hideSavingOverlay (null);
                }
            });

        }
    }

    // Delay 1 saves minutes and seconds. Delay 2 also passes the event's full night flag. Both
    // keep the new values in the inherited fields before saving.
    public void onEvent (TimeDelayConfiguredEvent event) {
        showSavingOverlay ();
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1.equals(event.getConfigType())) {
            minuteDelay1 = event.getMinute ();
            secondsDelay1 = event.getSecond ();
            viewModel.saveDuration1 (minuteDelay1, secondsDelay1, new MessageResponseCallback () {
                @Override
                public void onMessageEnd (MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    hideSavingOverlay (null);
                }
            });
        } else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2.equals(event.getConfigType())) {
            minuteDelay2 = event.getMinute ();
            secondsDelay2 = event.getSecond ();

            viewModel.saveDuration2 (minuteDelay2, secondsDelay2, event.isFullNight (), new MessageResponseCallback () {
                @Override
                public void onMessageEnd (MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    hideSavingOverlay (null);
                }
            });
        }
    }

    // Handles the result for request code 980. On RESULT_OK it applies the returned item locator
    // to the associated device cell. It then enables the active switch and the setting cells while
    // leaving the associated device cell's state untouched, and recomputes the helper's
    // visibility.
    @OnActivityResult (980)
    void onResult (int resultCode, @OnActivityResult.Extra ItemLocator itemLocator) {
        if (resultCode == Activity.RESULT_OK) {
            handleAssociationResult (itemLocator, associatedDeviceCellHolder);
            enableDisableFields (true, true, false);
            ecoHelper.setVisibility ((viewModel.getController ().hasOperableItem ()) || !permissionsManager.isControllerEditingAvailable () ? View.GONE : View.VISIBLE);
        }
    }

    // Sends the active and standby flags collected by the toggle listeners. Edit mode is left only
    // in the overlay's onFinish, after the hide, whatever the response code.
    @Override
    public void saveChanges () {
        showSavingOverlay ();
        viewModel.saveChanges (new MessageResponseCallback () {

            @Override
            public void onMessageEnd (MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                hideSavingOverlay (new OverlayDialogHelper.DialogCallback () {
                    @Override
                    public void onFinish () {
                        saveCancelHelper.disableEditMode ();
                    }
                });
            }

        }, isActiveValue, isEvent2Active);
    }

    // Disables every cell, including the active switch and the associated device cell.
    public void disableAllFields () { enableDisableFields (false, true, true); }

    // The two flags choose whether the active switch and the associated device cell are touched.
    // The other cells always follow enable, and the duration cell also requires the standby toggle
    // on. For example, (true, false, false) with standby off enables the motion, standby and
    // sensitivity cells, keeps duration disabled, and leaves the active switch and association
    // cell as they were.
    @UiThread
    public void enableDisableFields (boolean enable, boolean active, boolean associatedDevice) {

        if (active) {
            this.active.setEnabled (enable);
        }

        if (associatedDevice) {
            this.associatedDeviceCellHolder.setEnabled (enable);
        }

        motionDetectingEventCell.setEnabled (enable);
        customCellStandByMode.setEnabled (enable);
        customCellDurationTimeSetting.setEnabled (enable && customCellStandByMode.getToggleStatus ());
        motionSensitivityCell.setEnabled (enable);
        photocellSensitivityCell.setEnabled (enable);

    }

    // Opens the association flow only when the controller is active and editing is permitted.
    @UiThread
    public void onClickEcoHelper (View v) {
        if (isActiveValue && permissionsManager.isControllerEditingAvailable ())
            super.onClickAssociatedDeviceCell (v);
    }

    // Each step can override the previous one. The method first enables everything, then loads the
    // active flag and applies it to all cells but the active switch. If the controller is active,
    // the setting cells follow whether there is an operable item. Finally, a missing editing
    // permission disables everything. For example, active with no operable item and permission
    // granted leaves the active switch and association cell enabled, disables the setting cells,
    // and shows the helper.
    private void initialSetup () {

        enableDisableFields (true, true, true);
        this.isActiveValue = viewModel.getItem ().getControllerConfiguration ().getIsActive ();
        active.setToggleStatus (this.isActiveValue);
        enableDisableFields (isActiveValue, false, true);
        // Only reached when active, so an inactive controller keeps the setting cells disabled
        // from the previous call.
        if (isActiveValue) enableDisableFields (viewModel.getController ().hasOperableItem (), false, false);
        if (!permissionsManager.isControllerEditingAvailable ()) disableAllFields ();
        ecoHelper.setVisibility ((viewModel.getController ().hasOperableItem ()) || !permissionsManager.isControllerEditingAvailable () ? View.GONE : View.VISIBLE);
    }

    // Reruns initialSetup on the UI thread. Because it reloads the active flag from the
    // configuration, an active toggle that has not been saved is replaced by the stored value.
    @UiThread
    protected void checkEnableDisableElements () {
        initialSetup ();
    }

    @Override
    public void onEvent (ConnectionEvent event) {
        // Every connection change, connected or not, recomputes which cells are enabled.
        AviOnLogger.i (TAG, "ConnectionEvent received, state: " + event.isConnected ());
        checkEnableDisableElements ();
    }

    @Override
    protected AssociationComponent getAssociationComponent () { return null; }

}
