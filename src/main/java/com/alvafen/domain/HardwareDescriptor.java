/*
 * Holds one piece of hardware's identity (vendor, product ID, MAC address), its firmware version
 * for each microcontroller, and its mesh and remote status, and compares those versions with the
 * firmwares of its Product. The Product is looked up lazily from the application's products
 * manager by vendor and product ID, and it stays cached until productOutdated clears it. Firmware
 * arrays are padded with "0.0.0" up to the product's microcontroller count, either in the
 * constructor or on the first getFirmwares call when no array was given. @Expose marks the fields
 * Gson handles when it is set to exclude unmarked ones; product and ip are not marked.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

public class HardwareDescriptor implements Serializable {
    @Expose protected int vendor;
    @Expose protected int productID;
    @Expose protected String macAddress;
    @Expose protected String[] firmwares;
    /**
     * Cached result of the products-manager lookup: null until a product is found, and set back to
     * null by productOutdated.
     */
    private Product product;
    @Expose protected MeshStatus meshStatus = MeshStatus.AVAILABLE;
    @Expose protected RemoteStatus remoteStatus = RemoteStatus.UNDEFINED;
    protected String ip;

    /**
     * Index into the firmware array, used by hasScenesFirmware and getAvionFirmware.
     */
    private static int AVION_CONTROLLER_ID;
    /**
     * Version string checked by both scene-firmware methods.
     */
    private static String sceneVersion = "1.10.0";

    /**
     * Leaves firmwares null, so the first getFirmwares call builds an array of "0.0.0" entries
     * sized by the product.
     */
    public HardwareDescriptor() {
        productID = 0;
        vendor = 0;
        macAddress = "";
    }

    public HardwareDescriptor(int vendor, int productID, String macAddress, String[] firmwares, MeshStatus meshStatus) {
        this.vendor = vendor;
        this.productID = productID;
        this.macAddress = macAddress;
        this.meshStatus = meshStatus;

        // The lookup runs during construction, so it needs the products manager ready, and it also
        // fills the product cache.
        Product product = getProduct();
        int controllerMicrocontrollers = product == null ? 0 : product.getMicrocontrollers();
        // An array at least as long as the product's microcontroller count is kept as given, extra
        // entries included; so is any array of a product not known yet, which getFirmwares pads later.
        if (product == null || firmwares != null && firmwares.length >= controllerMicrocontrollers) {
            this.firmwares = firmwares;
        } else {
            // Pad missing versions with "0.0.0"
            this.loadFirmwares(firmwares, controllerMicrocontrollers);
        }
    }

    /**
     * Builds an array of exactly controllerMicrocontrollers entries. It copies the given versions
     * up to that length, drops any beyond it, and fills the rest with "0.0.0". Example: ["1.2.0"]
     * with a count of 3 gives ["1.2.0","0.0.0","0.0.0"]; a null array counts as empty.
     */
    private void loadFirmwares(String[] originalFirms, int controllerMicrocontrollers) {
        int originalLenth = originalFirms == null ? 0 : originalFirms.length;

        String[] firms = new String[controllerMicrocontrollers];
        for (int i = 0; i < controllerMicrocontrollers; i++) {
            if (i < originalLenth) {
                firms[i] = originalFirms[i];
            } else {
                firms[i] = "0.0.0";
            }
        }

        this.firmwares = firms;
    }

    public void addFirmware(String firm, int micro) {
        // Grows the array to at least micro + 1 slots and sets slot micro. Slots between the old length
        // and micro stay null.
        String[] oldFirmwares = this.firmwares == null ? new String[0] : this.firmwares;
        // A micro below the old length overwrites that slot and keeps the length. A negative micro
        // throws ArrayIndexOutOfBoundsException at the assignment below.
        String[] newFirmwares = new String[Math.max(micro + 1, oldFirmwares.length)];
        for (int i = 0; i < oldFirmwares.length; i++) {
            newFirmwares[i] = oldFirmwares[i];
        }

        newFirmwares[micro] = firm;
        this.firmwares = newFirmwares;
    }

    public void updateIp(String ip) {
        this.ip = ip;
    }

    public int getVendor() {
        return vendor;
    }

    public int getProductID() {
        return productID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Pads only when the field is null. A non-null array is returned as the same stored reference,
     * even when it is shorter than the product's count.
     */
    public String[] getFirmwares() {
        if (this.firmwares == null) {
            this.loadFirmwares(null, getProduct().getMicrocontrollers());
        }

        return firmwares;
    }

    public void setFirmwares(String[] firmwares) {
        this.firmwares = firmwares;
    }

    public String getFormattedMacAddress() {
        // Cuts the MAC into two-character pieces joined by colons, so "0a1b2c" gives "0a:1b:2c";
        // an odd length leaves a one-character last piece.
        return Joiner.on(":").skipNulls().join(Splitter.fixedLength(2).split(macAddress));
    }

    public boolean compareMacAddress(String mac) {
        // Case is ignored, and a null argument gives false.
        return macAddress.equalsIgnoreCase(mac);
    }

    public Map<String, Object> getChanges() {
        // Takes no baseline, unlike Item.getChanges: it always reports the padded versions array
        // under "versions" and the mesh status's toString under "mesh_status".
        Map<String, Object> attributes = Maps.newHashMap();
        attributes.put("versions", getFirmwares());
        attributes.put("mesh_status", getMeshStatus().toString());
        return attributes;
    }

    public boolean needsFirmwareUpgrade(Firmware firmware) {
        // Passes the firmware's version, and its microcontroller index selects which stored
        // version it is compared with.
        return isNewFirmVersion(firmware.getVersion(), firmware.getMicrocontrollerId());
    }

    /**
     * Verify if it has a firmware available for update to the scenes version
     */
    public boolean hasSceneFirmwareAvailable() {
        Optional<Firmware> firmwareOptional = getProduct().getMainFirmware();
        if (firmwareOptional.isPresent()) {
            Firmware firmware = firmwareOptional.get();
            if (firmware != null && firmware.getVersion() != null) {
                // Uses the product's main firmware, not the versions stored on this device. The
                // result is true when that version equals sceneVersion or
                // Firmware.isCandidateVersionNewer(mainVersion, sceneVersion) holds.
                return firmware.getVersion().equals(sceneVersion) || Firmware.isCandidateVersionNewer(firmware.getVersion(), sceneVersion);
            }
        }
        return false;
    }

    /**
     * Verify if it has the scenes compatible firmware, comparing with the required firmware
     *
     * @return true if the device has the firmware equals or greater than the required
     */
    public boolean hasScenesFirmware() {
        return !isNewFirmVersion(sceneVersion, AVION_CONTROLLER_ID);
    }

    private boolean isNewFirmVersion(String currentVersion, int microcontrollerId) {
        // The given version goes first and the stored version at microcontrollerId second.
        // getFirmwares may pad the array first, and an index past its end throws.
        return Firmware.isCandidateVersionNewer(currentVersion, getFirmwares()[microcontrollerId]);
    }

    public boolean isFirmwareNeedsUpdate() {
        return firmwareToUpdate() != null;
    }

    /**
     * Walks the product's firmwares in list order, but only as many as this device has version
     * slots. It returns the first whose isNewerThanVersion holds against the device's version at
     * its microcontroller index, skipping null entries and indexes past the array. Because it
     * tests the field rather than the padding getter, a null array gives null.
     */
    public Firmware firmwareToUpdate() {
        if (firmwares != null) {
            for (int i = 0; i < getFirmwares().length; i++) {
                if (i < getProduct().getFirmwares().size()) {
                    Firmware updateFirmware = getProduct().getFirmwares().get(i);
                    if (updateFirmware != null && (getFirmwares().length > updateFirmware.getMicrocontrollerId())) {
                        if (updateFirmware.isNewerThanVersion(getFirmwares()[updateFirmware.getMicrocontrollerId()])) {
                            return updateFirmware;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isFirmwareUpdateAvailable() {
        // Returns true as soon as any product firmware reports isAvailable, whatever versions this
        // device holds.
        for (Firmware firmware : getProduct().getFirmwares()) {
            if (firmware.isAvailable()) return true;
        }
        return false;
    }

    public void productOutdated() {
        product = null;
    }

    public Product getProduct() {
        // A failed lookup leaves the cache null, so every later call retries it, and callers get
        // null for an unknown product.
        if (product == null) {
            final Optional<Product> productOpt = AviOnApplication.getInstance().getProductsManager().find(vendor, productID);
            if (productOpt.isPresent()) {
                product = productOpt.get();
            }
        }
        return product;
    }

    public Boolean hasClock() {
        // Gives false rather than null when the product is unknown.
        return getProduct() != null && getProduct().hasClock();
    }

    public Boolean isBatteryPowered() {
        return getProduct() != null && getProduct().isBatteryPowered();
    }

    public String getAvionFirmware() {
        return getFirmwares()[AVION_CONTROLLER_ID];
    }

    public void setMeshStatus(MeshStatus meshStatus) {
        this.meshStatus = meshStatus;
    }

    public MeshStatus getMeshStatus() {
        return meshStatus;
    }

    public boolean statusOnDFU() {
        return MeshStatus.DFU.equals(meshStatus);
    }

    public boolean isOnDFUStatus() {
        return MeshStatus.DFU.equals(meshStatus);
    }

    public RemoteStatus getRemoteStatus() {
        return remoteStatus;
    }

    public void setRemoteStatus(RemoteStatus remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    @SuppressWarnings("unused")
    public boolean isOnline() {
        return RemoteStatus.ONLINE.equals(getRemoteStatus());
    }
}
