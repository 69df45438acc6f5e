/*
 * Fan speed operation with the default 0 to 255 range plus a fan mode, which is DOWN until
 * setFanMode changes it. For a local set on a group, each member that supports the fan demo
 * feature gets its own fanSpeed() operation's mode and value set; other members are skipped.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

public class FanOperation extends BoundedOperation {
    @Expose
    private FanMode fanMode = FanMode.DOWN;

    public FanOperation(OperableItem operableItem) {
        super(OperationType.FAN_SPEED, operableItem);
    }

    public void setFanMode(FanMode fanMode) {
        this.fanMode = fanMode;
    }

    public boolean isFanModeDown() {
        return FanMode.DOWN.equals(fanMode);
    }

    public boolean isFanModeUp() {
        return FanMode.UP.equals(fanMode);
    }

    @Override
    protected void setValueToGroupMember(Device device, int value) {
        if(device.supportFanDemo() && isFanModeDown()) {
            device.fanSpeed().setFanMode(FanMode.DOWN);
            device.fanSpeed().set(value);
        } else if(device.supportFanDemo() && isFanModeUp()) {
            device.fanSpeed().setFanMode(FanMode.UP);
            device.fanSpeed().set(value);
        }
    }
}
