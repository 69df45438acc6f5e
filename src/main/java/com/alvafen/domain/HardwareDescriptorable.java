/*
 * Contract for items that carry a HardwareDescriptor: create it from vendor, product ID and MAC
 * address, optionally with firmwares and mesh status, then read it back alongside the item's
 * identity.
 */
package com.alvafen.domain;

import java.util.UUID;

public interface HardwareDescriptorable {
    void createHardwareDescriptor(int vendor, int productID, String macAddress);
    void createHardwareDescriptor(int vendor, int productID, String macAddress, String[] firmwares, MeshStatus meshStatus);
    HardwareDescriptor getHardwareDescriptor();
    boolean canUseAsBridge();
    UUID getUuid();
    int getAviId();
    String getName();
}
