/*
 * Base for operations holding an integer clamped to getMin..getMax, which is 0 to 255 unless a
 * subclass overrides them. A local set on a group pushes the clamped value to each member device
 * through the subclass's setValueToGroupMember, then stores it and notifies the item.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

import java.util.Collection;

public abstract class BoundedOperation extends Operation {

    public BoundedOperation(Operation.OperationType type, OperableItem operableItem) {
        super(type, operableItem);
    }

    public void set(int value) {
        set(value, true);
    }

    public void set(int value, boolean local) {
        // Example with the default range: 300 becomes 255 and -5 becomes 0.
        value = Math.min(getMax(), Math.max(getMin(), value));

        if(local && (Item.Tag.GROUP.equals(operableItem.getTypeTag()))) {
            final Collection<Device> devices = ((Group) operableItem).getDevices();
            for(Device device : devices) {
                setValueToGroupMember(device, value);
            }
        }

        // Runs before the store below, so overrides still read the old value from this.value.
        doBeforeNotifyStateChange(value);

        this.value = value;
        this.operableItem.notifyStateChange();
    }

    protected void doBeforeNotifyStateChange(int value) {
    }

    public int getMin() {
        return 0;
    }

    public int getMax() {
        return 255;
    }

    abstract protected void setValueToGroupMember(Device device, int value);
}
