/*
 * View model that saves a Cree backlight controller's color, intensity, on state and tone. It
 * updates the controller configuration and sends the values to the device over BLE. saveChanges
 * writes the local configuration first, then sends the color and then the tone, and confirms the
 * changes only when the tone reply arrives. Both sending paths turn the color into the value the
 * device gets: zero when the backlight is off, and shifted by COLOR_OVERFLOW when it is negative.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

/**
 * @description
 * This is the view model to represent a Cree backlight controller.
 *
 **/
@EBean
public class CreeBacklightControllerDetailsViewModel extends BaseControllerDetailsViewModel<Controller>  {

    private static String TAG = "CreeBacklightControllerDetailsViewModel";
    /**
     * Equals 16777216 (2 to the 24th). It is added to negative colors before they are sent over
     * BLE.
     */
    private static int COLOR_OVERFLOW = 2<<23;

    @Background
    public void saveChanges(final MessageResponseCallback callback, int intColor, int colorIndex, int intValue, boolean isOnValue, boolean isToneOn) {
        // Wraps the caller's callback so confirmChanges runs first, before the caller learns the
        // result of the last BLE message.
        MessageResponseCallback confirmedEnd = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse result, MessageResponseCode code) {
                confirmChanges();
                callback.onMessageEnd(result, code);
            }
        };
        // Writes the local configuration before any BLE message is sent, so the model already
        // holds the new values while the device replies are pending.
        updateControllerAttr(intColor, colorIndex, intValue, isOnValue, isToneOn);
        saveCreeConfigBLE(getAviId(), intColor, intValue, isOnValue, isToneOn, confirmedEnd);
    }
    public void saveCreeConfigBLE(final int aviId, int intColor, int intensity, boolean isOnValue, final boolean isToneOn, final MessageResponseCallback callback){
        // The off check runs before the negative adjustment, so an off backlight always sends 0.
        if (!isOnValue){
            intColor = 0;
        }
        if (intColor<0){
            // For example, an opaque red of -65536 becomes -65536 + 16777216 = 16711680.
            intColor += COLOR_OVERFLOW;
        }
        getBLEService().creeBacklightColor(aviId, intColor, intensity, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse result, MessageResponseCode code) {
                // The tone is sent only from inside the color reply, so the two messages go out in
                // order. It is sent whatever code the color reply carried.
                getBLEService().creeBacklightTone(aviId, isToneOn, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse result, MessageResponseCode code) {
                        // The caller sees only the tone reply's result and code.
                        callback.onMessageEnd(result, code);
                    }
                });
            }
        });
    }

    public void updateControllerAttr(int intColor, int colorIndex, int intValue, boolean isOnValue, boolean isToneOn) {
        // Changes the configuration object held by the current item in place; the item must
        // already be loaded.
        ControllerConfiguration controllerConfiguration = getItem().getControllerConfiguration();
        controllerConfiguration.setBackgroundColor(intColor);
        controllerConfiguration.setBackgroundColorIndex(colorIndex);
        controllerConfiguration.setIntensity(intValue);
        controllerConfiguration.setIsOn(isOnValue);
        controllerConfiguration.setIsToneOn(isToneOn);
    }

    public void saveBacklightColor(int intColor, int colorIndex, int intensity, boolean isOnValue, MessageResponseCallback callback){
        // value sent to the device; the configuration keeps the original color
        int bleColor = intColor;
        // Same conversion as saveCreeConfigBLE. Here the configuration stores the unconverted
        // intColor, while only bleColor goes to the device.
        if (!isOnValue){
            bleColor = 0;
        }
        if (bleColor<0){
            bleColor += COLOR_OVERFLOW;
        }
        getControllerConfiguration().setIsOn(isOnValue);
        getControllerConfiguration().setBackgroundColor(intColor);
        getControllerConfiguration().setBackgroundColorIndex(colorIndex);
        // The BLE color message is sent without waiting for its reply before saveAndUpdate runs;
        // callback receives the device's reply.
        getBLEService().creeBacklightColor(getAviId(), bleColor, intensity, callback);
        super.saveAndUpdate();
    }

}
