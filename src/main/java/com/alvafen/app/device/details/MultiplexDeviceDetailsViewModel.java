package com.alvafen.app.device.details;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.event.EventManager;

/**
 * Joins the fan panel of a light with a fan (a multiplexed device) to the item's fan operation.
 * On creation the panel shows the stored mode and speed; each mode or speed the user picks is
 * stored on the item first and then sent to the mesh, like the light commands of ItemViewModel.
 */
public class MultiplexDeviceDetailsViewModel implements FanControlsView.FanControlsChangedListener {

    private final OperableItemDetailsViewModel viewModel;
    private final EventManager eventManager = new EventManager();

    public MultiplexDeviceDetailsViewModel(FanControlsView fanControlsView, OperableItemDetailsViewModel viewModel) {
        this.viewModel = viewModel;

        FanOperation fanOperation = getFanOperation();
        if (fanOperation.isFanModeUp()) {
            fanControlsView.setFanModeUp();
        } else {
            fanControlsView.setFanModeDown();
        }
        fanControlsView.setFanSpeed(fanOperation.get());
        fanControlsView.setFanControlsChangedListener(this);
    }

    @Override
    public void onModeDownSelected() {
        setFanMode(FanMode.DOWN);
    }

    @Override
    public void onModeUpSelected() {
        setFanMode(FanMode.UP);
    }

    @Override
    public void onFanSpeedChanged(int fanSpeed) {
        getFanOperation().set(fanSpeed);

        getBLEService().fanSpeed(viewModel.getAviId(), fanSpeed);

        eventManager.post(new UpdatedOperationEvent());
    }

    private void setFanMode(FanMode fanMode) {
        getFanOperation().setFanMode(fanMode);

        getBLEService().fanMode(viewModel.getAviId(), fanMode.getMode());

        eventManager.post(new UpdatedOperationEvent());
    }

    private FanOperation getFanOperation() {
        return ((OperableItem) viewModel.getItem()).fanSpeed();
    }

    private BluetoothLeService getBLEService() {
        return AviOnApplication.getInstance().getBLEService();
    }
}
