/*
 * Builds the concrete hardware-backed item for a product: a Controller when isController holds,
 * otherwise a Rab when isRab holds, otherwise a Device, each given the product's vendor and
 * product codes. The unchecked cast means a T that does not match the chosen class fails at the
 * caller.
 */
package com.alvafen.domain;

import java.util.UUID;

public class HardwareDescriptorableFactory {
    public static <T extends Item & HardwareDescriptorable> T create(Product product, UUID uuid, String name) {
        if (product.isController()) {
            return (T) new Controller(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        } else if (product.isRab()) {
            return (T) new Rab(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        } else {
            return (T) new Device(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        }
    }
}
