/*
 * Static helpers that link a device's HardwareDescriptor to the user interface and to starting an
 * update. The icon methods post their view changes to the main looper, so they can be called from
 * any thread. startOTA picks the firmware to update and opens either the standard or the custom
 * OTA activity.
 */
package com.alvafen.app.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alvafen.app.ota.custom.CustomOTAUActivity_;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.util.ViewUtils;

public class OTAHelper {

    public static void showAlertIcon(final HardwareDescriptor descriptor, final ImageView mAlertIcon,
                                     final boolean hasPermission) {
        // Computed on the caller's thread before posting. The icon is shown only when an update is
        // both needed and available, and it is enabled only when hasPermission is also true;
        // INVISIBLE keeps its layout space.
        final boolean finalVisible = descriptor.isFirmwareNeedsUpdate()
                && descriptor.isFirmwareUpdateAvailable();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.enableDisableView(mAlertIcon, finalVisible && hasPermission);
                mAlertIcon.setVisibility(finalVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public static void showDFUAlertIcon(final HardwareDescriptor mHardwareDescriptor,
                                        final ImageView mDFUAlertIcon,
                                        final ImageView mAlertIcon,
                                        final boolean hasPermission) {

        // The descriptor is read when the runnable runs, not when it is posted. During DFU status
        // the regular alert icon is hidden, but a showAlertIcon posted after this can make it
        // visible again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.enableDisableView(mDFUAlertIcon, mHardwareDescriptor.isOnDFUStatus() && hasPermission);
                mDFUAlertIcon.setVisibility(mHardwareDescriptor.isOnDFUStatus() ? View.VISIBLE : View.INVISIBLE);
                if (mHardwareDescriptor.isOnDFUStatus()) {
                    mAlertIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * True only when the device has no scenes firmware yet, scenes firmware exists, and a firmware
     * update is available.
     */
    public static boolean isScenesUpdateAvailable(final HardwareDescriptor mHardwareDescriptor) {
        return !mHardwareDescriptor.hasScenesFirmware()
                && mHardwareDescriptor.hasSceneFirmwareAvailable()
                && mHardwareDescriptor.isFirmwareUpdateAvailable();
    }

    /**
     * The cast throws ClassCastException if the item is not HardwareDescriptorable. A null
     * firmware starts nothing; microcontroller ID 0 opens OTAUActivity_, and any other ID opens
     * CustomOTAUActivity_ with that ID.
     */
    public static void startOTA(Item item, Context context) {
        HardwareDescriptorable hardwareDescriptorable = (HardwareDescriptorable) item;
        HardwareDescriptor mHardwareDescriptor = hardwareDescriptorable.getHardwareDescriptor();
        Firmware firmware = mHardwareDescriptor.firmwareToUpdate();
        if (firmware != null) {
            if (firmware.getMicrocontrollerId() == 0) {
                OTAUActivity_.intent(context)
                        .itemLocator(item.getLocator())
                        .start();
            } else {
                CustomOTAUActivity_.intent(context)
                        .itemLocator(item.getLocator())
                        .microcontrollerId(firmware.getMicrocontrollerId())
                        .start();
            }
        }
    }
}
