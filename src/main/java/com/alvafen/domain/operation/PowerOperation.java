/*
 * On/off operation that keeps its state in the active flag rather than the inherited value, so
 * isOn and toggle read only active. set(boolean) skips clamping and the lastValue hook. On a local
 * group change it sends dimmable members level 255 or 0 and the other members a power command.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

import java.util.Collection;

public class PowerOperation extends DimmingOperation {

    private boolean active;

    public PowerOperation(OperableItem operableItem) {
        super(OperationType.POWER, operableItem);
    }

    public void set(boolean power) {
        set(power, true);
    }

    public void set(boolean power, boolean local) {
        if(local && (Item.Tag.GROUP.equals(operableItem.getTypeTag()))) {
            final Collection<Device> devices = ((Group) operableItem).getDevices();
            for(Device device : devices) {
                if (device.supportDim()) {
                    device.dim(power ? getMax() : getMin());
                } else if (device.supportPower()) {
                    device.power(power);
                }
            }
        }

        // The inherited set(int) leaves this flag alone, which is why restored state is followed
        // by set(boolean).
        this.active = power;
        this.operableItem.notifyStateChange();
    }

    @Override
    public void on() {
        set(true);
    }

    @Override
    public void off() {
        set(false);
    }

    @Override
    public boolean isOn() {
        return active;
    }

    @Override
    public void toggle() {
        if (isOn()) {
            off();
        } else on();
    }
}
