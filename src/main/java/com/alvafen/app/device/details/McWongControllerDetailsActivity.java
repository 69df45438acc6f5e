/*
 * Shows and edits a motion-sensor controller's settings: motion level, dim level, two time delays,
 * sensitivity and the associated device. init copies the item's ControllerConfiguration into the
 * inherited fields motionLevel, dimLevel, each delay's hour, minute and second fields and
 * sensitivitySelected. Where a stored value is zero it substitutes a default, then writes each
 * value as text into its cell. The onEvent handlers take values picked elsewhere, update the same
 * fields and cells, and pass each value at once to a view model save method.
 * checkEnableDisableElements gates the cells on editing permission and an operable item, and is
 * rerun after init, an association result and a connection change.
 */
package com.alvafen.app.device.details;

import android.app.Activity;

import com.alvafen.R;
import com.alvafen.app.ble.response.EmptyMessageResponse;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.bus.SensitivityConfiguredEvent;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mcwong_sensor_controller_settings)
public class McWongControllerDetailsActivity extends BaseControllersDetailsActivity<McWongControllerDetailsViewModel> {

    private static String TAG = "McWongControllerDetailsActivity";

    /**
     * Each cell field is bound by its layout id once the content view is set, so none may be used
     * before then; init and the event handlers write display text into them.
     */
    @ViewById(R.id.associated_device_cell)
    protected CustomCellView_ associatedDeviceCell;

    @ViewById(R.id.dim_level_cell)
    protected CustomCellView_ dimLevelCell;

    @ViewById(R.id.motion_level_cell)
    protected CustomCellView_ motionLevelCell;

    @ViewById(R.id.sensitivity_cell)
    protected CustomCellView_ sensitivityCell;

    @ViewById(R.id.time_delay_1_cell)
    protected CustomCellView_ timeDelay1Cell;

    @ViewById(R.id.time_delay_2_cell)
    protected CustomCellView_ timeDelay2Cell;

    /**
     * Seconds used for a delay whose stored total is zero: with a stored initial delay of 0, init
     * keeps the hours and minutes derived from 0 and passes 4 seconds to getTimeFormatted.
     */
    public static int TIME_DELAY_DEFAULT = 4;

    @Override
    protected McWongControllerDetailsViewModel createViewModel() {
        return McWongControllerDetailsViewModel_.getInstance_(this);
    }

    @Override
    public void init() {
        super.configureHeader(settingsHeader);
        associatedDeviceCell.setValue(viewModel.getAssociatedDeviceText(this));

        ControllerConfiguration scc = viewModel.getItem().getControllerConfiguration();

        // A stored initial dimming of 0 counts as unset and shows LevelConfigActivity.MAX_VALUE;
        // any other value, e.g. 70, is kept and shown as 70%.
        motionLevel = scc.getInitialDimming() != 0 ? scc
                .getInitialDimming() : LevelConfigActivity.MAX_VALUE;
        motionLevelCell.setValue(motionLevel + "%");
        // Same rule for the final dimming, with LevelConfigActivity.VALUE_50 as the fallback for
        // 0.
        dimLevel = scc.getFinalDimming() != 0 ? scc.getFinalDimming() : LevelConfigActivity.VALUE_50;
        dimLevelCell.setValue(dimLevel + "%");
        // The view model splits the stored initial delay into hours, minutes and seconds; the zero
        // check below replaces only the seconds.
        hourDelay1 = viewModel.getHours(scc.getInitialDelay());
        minuteDelay1 = viewModel.getMinutes(scc.getInitialDelay());
        secondsDelay1 = viewModel.getSeconds(scc.getInitialDelay());
        if(scc.getInitialDelay() == 0){
            secondsDelay1  = TIME_DELAY_DEFAULT;
        }
        String delay1 = getTimeFormatted(hourDelay1, minuteDelay1, secondsDelay1);
        timeDelay1Cell.setValue(delay1);
        // Delay 2 follows the same steps with the stored final delay and its own three fields.
        hourDelay2 = viewModel.getHours(scc.getFinalDelay());
        minuteDelay2 = viewModel.getMinutes(scc.getFinalDelay());
        secondsDelay2 = viewModel.getSeconds(scc.getFinalDelay());
        if(scc.getFinalDelay() == 0){
            secondsDelay2 = TIME_DELAY_DEFAULT;
        }
        String delay2 = getTimeFormatted(hourDelay2, minuteDelay2, secondsDelay2);
        timeDelay2Cell.setValue(delay2);
        // The raw stored value is kept even outside 1 to 3; for display, 1 and 2 map to the low
        // and medium labels and every other value, 0 included, to the high label.
        sensitivitySelected = scc.getSensitivity();
        switch (scc.getSensitivity()) {
            case 1:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_low));
                break;
            case 2:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_medium));
                break;

            case 3:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_high));
                break;
            default:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_high));
        }
        // Runs after every cell has its value; the call dispatches to the override in the
        // subclass, which queues the body on the UI thread.
        checkEnableDisableElements();
    }

    /**
     * Only the two MC_WONG level config types are handled and other types are ignored; each branch
     * updates the field and the cell, then saves through the view model with a new
     * EmptyMessageResponse.
     */
    public void onEvent(LevelConfiguredEvent event) {
        if (LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL.equals(event.getConfigType())) {
            motionLevel = event.getValue();

            // Keeps the dim level at or below the motion level. For example, motion
            // 40 with dim 60 makes dim 40. Only the motion level is passed to saveMotionLevel.
            if (motionLevel < dimLevel) {
                dimLevel = motionLevel;
                dimLevelCell.setValue(motionLevel + "%");
                viewModel.saveDimLevel(dimLevel, new EmptyMessageResponse());
            }
            motionLevelCell.setValue(motionLevel + "%");
            EmptyMessageResponse response = new EmptyMessageResponse();
            viewModel.saveMotionLevel(motionLevel, response);

        } else if (LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL.equals(event.getConfigType())) {
            // The dim value is taken as received; unlike the motion branch, nothing compares it
            // with the motion level.
            dimLevel = event.getValue();
            dimLevelCell.setValue(dimLevel + "%");
            EmptyMessageResponse response = new EmptyMessageResponse();
            viewModel.saveDimLevel(dimLevel, response);
        }
    }

    /**
     * Delay 1 or 2 is set from the event's hour, minute and second and saved right away; the zero
     * default from init is not applied here, so 0:0:0 is shown and saved as given.
     */
    public void onEvent(TimeDelayConfiguredEvent event) {
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1.equals(event.getConfigType())) {

            hourDelay1 = event.getHour();
            minuteDelay1 = event.getMinute();
            secondsDelay1 = event.getSecond();

            String timeStr = getTimeFormatted(hourDelay1, minuteDelay1, secondsDelay1);
            timeDelay1Cell.setValue(timeStr);
            EmptyMessageResponse response = new EmptyMessageResponse();
            viewModel.saveTime1Value(hourDelay1, minuteDelay1, secondsDelay1, response);
        } else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2.equals(event.getConfigType())) {

            hourDelay2 = event.getHour();
            minuteDelay2 = event.getMinute();
            secondsDelay2 = event.getSecond();
            String timeStr = getTimeFormatted(hourDelay2, minuteDelay2, secondsDelay2);
            timeDelay2Cell.setValue(timeStr);
            EmptyMessageResponse response = new EmptyMessageResponse();
            viewModel.saveTime2Value(hourDelay2, minuteDelay2, secondsDelay2, response);
        }
    }

    /**
     * Every value is stored and saved, but only 1, 2 and 3 change the label; any other value
     * leaves the previous label in the cell.
     */
    public void onEvent(SensitivityConfiguredEvent event) {
        sensitivitySelected = event.getValue();
        switch (sensitivitySelected) {
            case 1:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_low));
                break;
            case 2:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_medium));
                break;
            case 3:
                sensitivityCell.setValue(getResources().getString(R.string.sensitivity_high));
                break;
        }
        EmptyMessageResponse response = new EmptyMessageResponse();
        viewModel.saveSensitivity(sensitivitySelected, response);
    }

    /**
     * Result of request 980, routed by the subclass's onActivityResult with the itemLocator extra;
     * results other than RESULT_OK change nothing, and enable states are rechecked after the
     * association is handled.
     */
    @OnActivityResult(980)
    void onResult(int resultCode, @OnActivityResult.Extra ItemLocator itemLocator) {
        if (resultCode == Activity.RESULT_OK) {
            handleAssociationResult(itemLocator, associatedDeviceCell);
            checkEnableDisableElements();
        }
    }

    @Override
    public void saveChanges() {
        overlayDialogHelper.showSavingDialog(getFragmentManager(), getString(R.string.saving_mc_wong_settings));
        viewModel.saveChanges();
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                McWongControllerDetailsActivity.this.finish();
            }
        });
    }

    @Override
    protected AssociationComponent getAssociationComponent() {
        return null;
    }

    @Override
    public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, " + "state: " + event.isConnected());
        checkEnableDisableElements();
    }

    @UiThread
    protected void checkEnableDisableElements() {
        // The associated-device cell needs only editing permission; the other five cells also need
        // the controller to have an operable item, so all five are disabled while getOperableItem
        // returns null.
        Boolean isOperableItem = viewModel.getController().getOperableItem() != null;
        boolean isControllerEditingAvailable = permissionsManager.isControllerEditingAvailable();

        associatedDeviceCell.setEnabled(isControllerEditingAvailable);
        motionLevelCell.setEnabled(isControllerEditingAvailable && isOperableItem);
        timeDelay1Cell.setEnabled(isControllerEditingAvailable && isOperableItem);
        dimLevelCell.setEnabled(isControllerEditingAvailable && isOperableItem);
        timeDelay2Cell.setEnabled(isControllerEditingAvailable && isOperableItem);
        sensitivityCell.setEnabled(isControllerEditingAvailable && isOperableItem);
    }
}
