/*
 * Checks that a fan light's details view model, built over a FanControlsView, starts with mode
 * down selected, and that picking mode up and then a speed both reach the BLE service and stay on
 * the device. A stub BluetoothLeService is put on the application before anything is built. It
 * logs each fanMode and fanSpeed call as a string, so the test can read the commands in the order
 * they were sent.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.domain.Device;
import com.alvafen.domain.Product;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiplexDeviceDetailsViewModelTest {

    /**
     * A Device that has only the POWER and FAN_DEMO features, passed to createOperationsHandler in
     * its constructor.
     */
    static class FanLight extends Device {
        FanLight(int aviId) {
            super(aviId);
            createOperationsHandler(EnumSet.of(Product.Feature.POWER, Product.Feature.FAN_DEMO));
        }
    }

    @Test
    public void theChosenModeAndSpeedAreStoredAndSentToTheFan() {
        final List<String> sent = new ArrayList<String>();
        // Only the two fan calls are overridden; each one is logged as its kind, the aviId and the
        // value.
        AviOnApplication.getInstance().setBLEService(new BluetoothLeService() {
            @Override
            public void fanMode(int aviId, int value) {
                sent.add("mode " + aviId + " " + value);
            }

            @Override
            public void fanSpeed(int aviId, int value) {
                sent.add("speed " + aviId + " " + value);
            }
        });
        final FanLight fanLight = new FanLight(5);
        // The instance initializer sets the item field directly, so the view model wraps the fan
        // light without loading anything.
        OperableItemDetailsViewModel viewModel = new OperableItemDetailsViewModel() {
            {
                item = fanLight;
            }
        };
        FanControlsView view = FanControlsView_.build(AviOnApplication.getInstance());

        MultiplexDeviceDetailsViewModel fan = new MultiplexDeviceDetailsViewModel(view, viewModel);
        // Before any click, the view built from the fan light shows mode down as the selected
        // control.
        assertTrue(view.findViewById(R.id.mode_down).isSelected());

        view.findViewById(R.id.mode_up).performClick();
        fan.onFanSpeedChanged(128);

        // Worked trace: the mode-up click sends value 1 for aviId 5, and then the speed change
        // sends 128; the device's fanSpeed keeps both the mode and the value.
        assertEquals("mode 5 1", sent.get(0));
        assertEquals("speed 5 128", sent.get(1));
        assertTrue(fanLight.fanSpeed().isFanModeUp());
        assertEquals(128, fanLight.fanSpeed().get());
    }
}
