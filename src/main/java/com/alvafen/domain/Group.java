/*
 * Gathers devices into one operable item whose operations are the union of its members' features,
 * falling back to power alone when there are none. Membership is two-sided: adding or removing a
 * device also updates that device's group list, and both rebuild the operations handler, while
 * detach only unlinks. Power commands go to every member before the group's own state changes.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Group extends OperableItem {
    private static final int NO_ID = -1;
    private List<Device> devices = Lists.newArrayList();

    public Group(int aviId) {
        super(aviId);
        createOperationsHandler(Sets.<Product.Feature>newHashSet());
    }

    public Group() {
        this(NO_ID);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Group clone = (Group) super.clone();

        // Copying keeps membership edits on the clone out of the original's list.
        clone.devices = Lists.newArrayList(devices);

        return clone;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String makeDefaultName() {
        // One member gives a name from that device's name; any other count, including 0, gives a
        // form such as "Group (3 devices)".
        int devicesQuantity = devices.size();

        if(devicesQuantity == 1)
            return "Group with " + devices.get(0).getName();
        else
            return "Group (" + devicesQuantity + " devices)";
    }

    @Override
    public Tag getTypeTag() {
        return Tag.GROUP;
    }

    public void addDevices(Collection<Device> devices) {
        for (Device device : devices)
            addDevice(device);
    }

    public void addDevice(Device device) {
        addDevice(device, true);
    }

    public void addDevice(Device device, boolean restoreOperations) {
        // A device already present, by Entity.equals, is not added twice on either side; the
        // handler is rebuilt either way, with restoreOperations passed as restoreEmpty.
        if(!devices.contains(device)) {
            devices.add(device);
            device.addGroup(this);
        }

        if(restoreOperations) {
            this.createOperationsHandler(Sets.<Product.Feature>newHashSet());
        } else {
            this.createOperationsHandler(Sets.<Product.Feature>newHashSet(), false);
        }
    }

    public void removeDevice(Device device) {
        if(devices.contains(device)) {
            devices.remove(device);
            device.removeFromGroup(this);
        }

        createOperationsHandler(Sets.<Product.Feature>newHashSet());
    }

    // unlink all devices from this group
    public void detach() {
        // Unlinks every device and empties the list but leaves the operations handler as it was.
        for (Device device : devices)
            device.removeFromGroup(this);

        devices.clear();
    }

    public void detachDevice(Device device) {
        removeDevice(device);
        notifyStateChange();
    }

    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable original) {
        Map<String, Object> changes = super.getChanges(original);

        if(original != null) {
            Group oldGroup = (Group)original;

            // A size difference, or any member missing from the original, puts the current ids
            // under "devices". Example: current [1,2] against old [1,3] lacks 2 in the old list,
            // so "devices" becomes [1,2].
            if(oldGroup.getDevices().size() != getDevices().size()) {
                changes.put("devices", devicesId());
            } else {
                for(Device device : devices) {
                    if (!oldGroup.getDevices().contains(device)) {
                        changes.put("devices", devicesId());
                        break;
                    }
                }
            }
        }

        return changes;
    }

    @Override
    public void on() {
        for(Device subDevice : devices) {
            subDevice.on();
        }

        super.on();
    }

    @Override
    public void off() {
        for(Device subDevice : devices) {
            subDevice.off();
        }

        super.off();
    }

    @Override
    public void toggle() {
        // Reads the group state before super.toggle flips it: when on, members that are on are
        // turned off and members already off are left alone; when off, members are dimmed to the
        // group's last dim value if they support it, else turned on.
        for(Device subDevice : devices) {
            if(isOn() && subDevice.isOn()) {
                subDevice.off();
            } else if(isOff()) {
                if(subDevice.supportDim())
                    subDevice.dim(dimLastValue());
                else
                    subDevice.on();
            }
        }

        super.toggle();
    }

    @Override
    public void createOperationsHandler(Set<Product.Feature> productFeatures) {
        createOperationsHandler(productFeatures, true);
    }

    public void createOperationsHandler(Set<Product.Feature> productFeatures, boolean restoreEmpty) {
        // Starts without state, adds each member's features, ensures POWER, then applies the saved
        // operationsState.
        operations = new OperationHandler(this, productFeatures, null);

        if(devices != null) {
            for(OperableItem item : devices) {
                for(Product.Feature feature : item.getOperations().list()) {
                    operations.addOperation(feature);
                }
            }
        }

        if(operations.count() == 0) {
            operations.addOperation(Product.Feature.POWER);
        }

        if(operationsState != null) {
            operations.setOperationsFromState(operationsState, restoreEmpty);
        }
    }

    public List<Integer> devicesId() {
        // Guava's transform returns a live view, so the list follows later changes to devices.
        return Lists.transform(devices, new Function<OperableItem, Integer>() {
            @Override
            public Integer apply(OperableItem from) {
                return from.getAviId();
            }
        });
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        if (super.hasSchedule(schedule)) return true;

        for (Scene scene : scenes) {
            if (scene.hasSchedule(schedule)) return true;
        }

        return false;
    }

    @Override
    public boolean usesSchedulesV2() {
        // Needs every member to support it, so an empty group returns true; isSceneable below
        // works the same way.
        for(Device device : getDevices()) {
            if(!device.usesSchedulesV2()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isSceneable() {
        for(Device device : getDevices()) {
            if(!device.isSceneable()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return false;
    }

    @Override
    public boolean isScheduleable() {
        return true;
    }

}
