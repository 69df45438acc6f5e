/*
 * Callback that receives an Item once it has been claimed.
 */
package com.alvafen.app.device.add;

import com.alvafen.domain.Item;

public interface OnAddNewDeviceListener {
    void onAddNewDeviceClaimed(final Item device);
}
