package com.calterex.btsmart;

import java.util.UUID;

/**
 * The GATT services and characteristics of Bluetooth Smart devices that the over-the-air update
 * looks for.
 */
public class BtSmartService {

    /**
     * The UUIDs, on the same base as the mesh bridge's control points (PowerLock). The project
     * does not hold the update service's own values; these must match the devices' firmware.
     */
    public enum BtSmartUuid {
        OTAU_APPLICATION_SERVICE("0000d020-d102-11e1-9b23-00025b00a5a5"),
        OTAU_BOOTLOADER_SERVICE("0000d021-d102-11e1-9b23-00025b00a5a5"),
        OTAU_APPLICATION_READCSBLOCK("0000d022-d102-11e1-9b23-00025b00a5a5"),
        OTAU_APPLICATION_READCSKEY("0000d023-d102-11e1-9b23-00025b00a5a5"),
        OTAU_CSR_OTA_VERSION("0000d024-d102-11e1-9b23-00025b00a5a5"),
        OTAU_BOOTLOADER_SOFTWARE_VERSION("0000d025-d102-11e1-9b23-00025b00a5a5");

        private final UUID uuid;

        BtSmartUuid(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
