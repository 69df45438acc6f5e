/*
 * Wraps one HardwareDescriptorable given to init and answers questions about its hardware
 * descriptor, mostly by delegating straight to it, plus helpers to look up a product firmware and
 * store a firmware version.
 */
package com.alvafen.app.common;

import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;

import org.androidannotations.annotations.EBean;

@EBean
public class HardwareDescriptorUtils {

    /**
     * Every method reads this, so init must run first; before that each call throws
     * NullPointerException.
     */
    private HardwareDescriptorable item;

    public void init(HardwareDescriptorable item) {
        this.item = item;
    }

    /**
     * Writes the version into the descriptor's firmware array; an index outside the array,
     * negative included, falls back to addFirmware with the same version and index.
     */
    public void updateFirmware(final int index, final String version) {
        try {
            item.getHardwareDescriptor().getFirmwares()[index] = version;
        } catch (ArrayIndexOutOfBoundsException e) {
            item.getHardwareDescriptor().addFirmware(version, index);
        }
    }

    /**
     * Returns the first product firmware whose microcontroller id matches; with no match it
     * returns the list's first entry, and an empty list leaves get(0) nothing to return.
     */
    public Firmware getFirmware(final int microcontrollerId) {
        Firmware firmware = null;
        for (final Firmware f : item.getHardwareDescriptor().getProduct().getFirmwares()) {
            if (f.getMicrocontrollerId() == microcontrollerId) {
                firmware = f;
                break;
            }
        }
        if (firmware == null) {
            firmware = item.getHardwareDescriptor().getProduct().getFirmwares().get(0);
        }
        return firmware;
    }

    public String getAvionFirmware() {
        return item.getHardwareDescriptor().getAvionFirmware();
    }

    public String[] getFirmwares() {
        return item.getHardwareDescriptor().getFirmwares();
    }

    public Product getProduct() {
        return item.getHardwareDescriptor().getProduct();
    }

    public int getVendor() {
        return item.getHardwareDescriptor().getVendor();
    }

    public int getProductID() {
        return item.getHardwareDescriptor().getProductID();
    }

    public String getMacAddress() {
        return item.getHardwareDescriptor().getMacAddress();
    }

    public boolean isFirmwareNeedsUpdate() {
        return item.getHardwareDescriptor().isFirmwareNeedsUpdate();
    }

    public boolean isAvailableFirmware() {
        return item.getHardwareDescriptor().isFirmwareUpdateAvailable();
    }

    /**
     * Formatted form of the descriptor's MAC, whereas getMacAddress returns the descriptor's plain
     * value.
     */
    public String getDeviceMAC() {
        return item.getHardwareDescriptor().getFormattedMacAddress();
    }
}
