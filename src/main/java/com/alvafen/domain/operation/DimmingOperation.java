package com.alvafen.domain.operation;

import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;

public class DimmingOperation extends BoundedOperation {
    /**
     * This is the value toggle() restores from off; it starts at the full level of 255.
     */
    protected int lastValue = getMax();

    protected DimmingOperation(OperationType type,
                               OperableItem operableItem) {
        super(type, operableItem);
        this.value = getMin(); //default value
    }

    public DimmingOperation(OperableItem operableItem) {
        this(OperationType.DIMMING, operableItem);
    }

    @Override
    protected void doBeforeNotifyStateChange(int value) {
        super.doBeforeNotifyStateChange(value);

        if (value == getMin()) {
            lastValue = getMax();
        } else if (value == getMax()) {
            lastValue = getMin();
        } else {
            lastValue = this.value;
        }
    }

    @Override
    protected void setValueToGroupMember(Device device, int value) {
        if(device.supportDim()) {
            device.dim(value);
        }else if(device.supportPower()) {
            // Members without dimming are simply switched on for any level above the minimum.
            device.power(value > getMin());
        }
    }

    public boolean isOn() {
        return get() > getMin();
    }

    public boolean isOff() {
        return !isOn();
    }

    public void on() {
        set(getMax());
    }

    public void off() {
        set(getMin());
    }

    public void toggle() {
        // This goes through set(), so the value is clamped, applied to group members and notified;
        // lastValue is adjusted afterwards so the level before switching off can be restored.
        if (isOff()) {
            if(lastValue == getMin()) {
                set(getMax());
            } else if(value == getMin()) {
                set(lastValue); // restore the previous value
                lastValue = getMin();
            }
        } else {
            int previous = value;
            set(getMin());
            lastValue = previous;
        }
    }

    /**
     * Retrieve the previous operation value. Useful so one can restore previous state.
     * @return previous value
     */
    public int getLastValue() {
        return lastValue;
    }
}
