/*
 * Models one physical device as an operable item that carries a hardware descriptor, an optional
 * UUID and the list of groups it belongs to. Its capability checks for scenes, schedules and
 * groups combine the product found through the descriptor with whether the descriptor reports
 * scenes firmware. Group membership is kept in step from the group side, where Group.addDevice and
 * Group.removeDevice call addGroup and removeFromGroup here. The operations handler is built from
 * product features at construction and rebuilt by setUpProductAndOperations once a product is
 * found.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Device extends OperableItem implements HardwareDescriptorable {
    private static String TAG = "Device";

    /**
     * Returned live by getGroups; addGroup does not check for duplicates, so joining should go
     * through Group.addDevice, which checks membership first.
     */
    private List<Group> groups = Lists.newArrayList();

    @Expose
    protected HardwareDescriptor hardwareDescriptor = new HardwareDescriptor();

    protected UUID uuid;

    public Device(int aviId) {
        super(aviId);

        this.pictureID = null;
        createOperationsHandler(Sets.<Product.Feature>newHashSet());
    }

    public Device(UUID uuid, int vendorID, int productID, String serial, Product product) {
        // The aviId is the low 32 bits of the UUID's least significant half, so two UUIDs can
        // yield the same aviId and then compare equal as entities.
        this((int)uuid.getLeastSignificantBits());

        this.uuid = uuid;

        createHardwareDescriptor(vendorID, productID, serial);
        // Replaces the feature-less handler created by this(...) with one built from the product's
        // features.
        createOperationsHandler(product.getProductFeatures());
    }

    public Device() {
        // Two devices made this way share aviId -1 and so are equal under Entity.equals until
        // setAviId changes one.
        this(-1);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Device clone = (Device) super.clone();

        // Copying the list keeps group edits on the clone out of the original's list; the Group
        // objects themselves stay shared.
        clone.groups = Lists.newArrayList(groups);

        return clone;
    }

    public void addGroup(Group group) {
        groups.add(group);
    }

    public void removeFromGroup(Group group) {
        groups.remove(group);
    }

    public static void setUpProductAndOperations(Device device) {
        if (device != null) {
            // Finds the product by the descriptor's vendor and product ids; a null device or an
            // unknown product leaves the current handler in place.
            Optional<Product> product = AviOnApplication.getInstance().getProductsManager().find(
                    device.getHardwareDescriptor().getVendor(),
                    device.getHardwareDescriptor().getProductID());

            if (product.isPresent()) {
                device.createOperationsHandler(product.get().getProductFeatures());
            }
        }
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable original) {
        Map<String, Object> changes = super.getChanges(original);

        // Descriptor changes are merged only against an original; with null, only the superclass
        // changes come back.
        if (original != null) {
            changes.putAll(getHardwareDescriptor().getChanges());
        }

        return changes;
    }

    @Override
    protected void createOperationsHandler(Set<Product.Feature> productFeatures) {
        this.operations = new OperationHandler(this, productFeatures, operationsState);
    }

    @Override
    public UUID getUuid(){
        return uuid;
    }

    @Override
    protected String makeDefaultName() {
        return "Device #" + getAviId();
    }

    @Override
    public Tag getTypeTag() {
        return Tag.DEVICE;
    }

    public int getGroupsQuantity() {
        return groups.size();
    }

    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    @Override
    public void createHardwareDescriptor( int vendorId, int productId, String serialNumber) {
        createHardwareDescriptor(vendorId, productId, serialNumber, null, null);
    }

    @Override
    public void createHardwareDescriptor(int vendorId, int productId, String serialNumber, String[] firmwareVersions, MeshStatus meshStatus) {
        this.hardwareDescriptor = new HardwareDescriptor(vendorId, productId, serialNumber, firmwareVersions, meshStatus);
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        // A schedule counts if attached directly, to any group holding this device, or to any of
        // its scenes; the first match ends the search.
        if (super.hasSchedule(schedule)) return true;

        for (Group group : groups) {
            if (group.hasSchedule(schedule)) return true;
        }

        for (Scene scene : scenes) {
            if (scene.hasSchedule(schedule)) return true;
        }

        return false;
    }

    public boolean hasScenesFirmware() {
        return getHardwareDescriptor().hasScenesFirmware();
    }

    @Override
    public boolean isSceneable() {
        // Scenes, schedules v2 and groups v2 need both the product flag and scenes firmware; plain
        // scheduling and grouping need only the product flag.
        return getHardwareDescriptor().getProduct().isSceneable() &&
               hasScenesFirmware();
    }

    @Override
    public boolean isScheduleable() {
        return getHardwareDescriptor().getProduct().isScheduleable();
    }

    @Override
    public boolean usesSchedulesV2() {
        return getHardwareDescriptor().getProduct().usesScheduleV2() &&
                hasScenesFirmware();
    }

    @Override
    public boolean isGroupable() {
        return getHardwareDescriptor().getProduct().isGroupable();
    }

    @Override
    public boolean usesGroupsV2() {
        return getHardwareDescriptor().getProduct().usesGroupsV2() &&
                hasScenesFirmware();
    }

    @Override
    public boolean hasScene(Scene scene) {
        // Scenes reached through a group count as well as the device's own.
        for (Group group : groups) {
            if (group.hasScene(scene)) {
                return true;
            }
        }
        return scenes.contains(scene);
    }

    @Override
    public boolean canUseAsBridge() {
        // Only devices not powered by battery may act as a bridge.
        return !getHardwareDescriptor().isBatteryPowered();
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

}
