/*
 * Models a controller item that can be tied to one operable item and to a set of position-keyed
 * controlled items, and that carries a configuration and a hardware descriptor. getChanges
 * compares this instance with an earlier state, passed in as the observable, and builds a map of
 * changed values: per-type association data plus a "targets" list produced through PushChanges.
 * The controlled-item set relies on ControlledItem equality by position, so adding, lookup and
 * diffing all match on position. clone gives the copy its own set, while cloneSettingsFrom shares
 * the source's set.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class Controller extends Item implements HardwareDescriptorable {

    /**
     * Passed to Item by the no-argument constructor to mark an id that is not yet known.
     */
    private static final int UNKNOWN_DEVICE_ID = -1;

    protected OperableItem operableItem;

    @Expose
    protected Set<ControlledItem> controlledItems = Sets.newHashSet();
    @Expose
    protected ControllerConfiguration controllerConfiguration = new ControllerConfiguration();
    @Expose
    protected HardwareDescriptor hardwareDescriptor = new HardwareDescriptor();
    protected UUID uuid;

    public Controller(int avionItemId) {
        super(avionItemId);
        // Runs after Item's constructor, so every controller starts with no picture.
        pictureID = null;
    }

    public Controller(UUID uuid, int targetBrandId, int targetHwgroupId, String targetModelID, Product product) {
        // The long-to-int cast keeps the low 32 bits of the UUID's least-significant half; a half
        // ending in 0x00000005 gives id 5.
        this((int) uuid.getLeastSignificantBits());
        this.uuid = uuid;
        createHardwareDescriptor(targetBrandId, targetHwgroupId, targetModelID);
    }

    public Controller() {
        this(UNKNOWN_DEVICE_ID);
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable observable) {
        Map<String, Object> changes = super.getChanges(observable);
        List<Map<String, Object>> controlledItems = Lists.newArrayList();
        // With no earlier state, only the changes computed by Item are returned.
        if (observable != null) {
            Controller controller = (Controller) observable;
            // Descriptor changes are added whenever an earlier state exists, whether or not an
            // operable item is set.
            changes.putAll(getHardwareDescriptor().getChanges());
            if (operableItem != null) {
                // Association data depends on the configuration type; a SCENE_CONTROLLER type adds
                // nothing at this step.
                if (ControllerConfiguration.Type.GENERIC.equals(controllerConfiguration.getType())) {
                    changes.putAll(PushChanges.createControllerAssociationData(operableItem));
                } else if (ControllerConfiguration.Type.MC_WONG_SENSOR.equals(controllerConfiguration.getType())) {
                    changes.putAll(PushChanges.createMcWongSensorControllerAssociationData(this));
                } else if (ControllerConfiguration.Type.ECO_SENSOR.equals(controllerConfiguration.getType())) {
                    changes.putAll(PushChanges.createEcoSensorControllerAssociationData(this));
                } else if (ControllerConfiguration.Type.CREE_BACKLIGHT.equals(controllerConfiguration.getType())) {
                    changes.putAll(PushChanges.createCreeBacklightControllerAssociationData(this));
                }
            }

            // Each current item is reported with false when its position is new, or when the
            // position exists with a different operable item id; contains matches on position
            // only.
            for (ControlledItem item : this.controlledItems) {
                if (controller.getControlledItems().contains(item)) {
                    ControlledItem existingControlledItem = controller.getControlledItem(item.getPosition());

                    if (item.getOperableItemId() != existingControlledItem.getOperableItemId()) {
                        changes.put("targets", PushChanges.updateSceneControllerAssociationData(item, controlledItems, false));
                    }
                } else {
                    changes.put("targets", PushChanges.updateSceneControllerAssociationData(item, controlledItems, false));
                }
            }
            // Positions present in the earlier state but gone from this one are reported with
            // true.
            for (ControlledItem item : controller.getControlledItems()) {
                if (!this.controlledItems.contains(item)) {
                    changes.put("targets", PushChanges.updateSceneControllerAssociationData(item, controlledItems, true));
                }
            }
            // When the accumulated list has entries, it replaces whatever the loops stored under
            // "targets".
            if (controlledItems.size() > 0) {
                changes.put("targets", controlledItems);
            }
        }
        return changes;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    protected String makeDefaultName() {
        // Gives a name such as "Controller #5" for id 5.
        return "Controller #" + getAviId();
    }

    @Override
    public Tag getTypeTag() {
        return Tag.CONTROLLER;
    }

    public boolean hasOperableItem() {
        return (operableItem != null);
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public void setOperableItem(OperableItem device) {
        this.operableItem = device;
    }

    public Set<ControlledItem> getControlledItems() {
        return controlledItems;
    }

    /**
     * Scans linearly and returns null when no item has that position.
     */
    public ControlledItem getControlledItem(int position) {
        for (ControlledItem controlledItem : controlledItems) {
            if (position == controlledItem.getPosition()) {
                return controlledItem;
            }
        }
        return null;
    }

    public void addControlledItem(ControlledItem controlledItem) {
        // The removal is needed because HashSet.add keeps an existing equal element and ignores
        // the new one; without it, a new item id at a taken position would be dropped.
        if (controlledItems.contains(controlledItem)) {
            // remove old controllerItem with same position. Comparison is done on matching position !!! See controlledItem.equals
            controlledItems.remove(controlledItem);
        }
        controlledItems.add(controlledItem);
    }

    /**
     * Only the first match is removed; with equality by position the set holds at most one item
     * per position.
     */
    public void removeControlledItemAt(int position) {
        ControlledItem controlledItemToRemove = null;

        for (ControlledItem controlledItem : controlledItems) {
            if (position == controlledItem.getPosition()) {
                controlledItemToRemove = controlledItem;
                break;
            }
        }
        if (controlledItemToRemove != null) {
            controlledItems.remove(controlledItemToRemove);
        }
    }

    public void removeControlledItemById(int id) {
        // Iterating over a copy lets the set be modified inside the loop without a
        // ConcurrentModificationException; every entry with that id is removed, whatever its
        // position.
        List<ControlledItem> tempList = Lists.newArrayList(controlledItems);

        for (ControlledItem controlledItem : tempList) {
            if (id == controlledItem.getOperableItemId()) {
                controlledItems.remove(controlledItem);
            }
        }
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    @Override
    public void createHardwareDescriptor(int targetBrandId, int targetHwgroupId, String targetModel) {
        this.hardwareDescriptor = new HardwareDescriptor(targetBrandId, targetHwgroupId, targetModel, null, null);
    }

    @Override
    public void createHardwareDescriptor(int brandId, int hwGroupId, String model, String[] supportedMeshProfiles, MeshStatus meshStatus) {
        this.hardwareDescriptor = new HardwareDescriptor(brandId, hwGroupId, model, supportedMeshProfiles, meshStatus);

    }

    @Override
    public boolean canUseAsBridge() {
        // A controller qualifies as a bridge only when its descriptor reports that it is not
        // battery powered.
        return !getHardwareDescriptor().isBatteryPowered();
    }

    public void setControllerConfiguration(ControllerConfiguration controllerConfiguration) {
        this.controllerConfiguration = controllerConfiguration;
    }

    public ControllerConfiguration getControllerConfiguration() {
        return controllerConfiguration;
    }

    /**
     * A null source is ignored. The operable item and the controlled-item set are shared by
     * reference with the source, so later changes to that set show in both controllers. The
     * configuration is copied field by field, according to this instance's own type.
     */
    public void cloneSettingsFrom(@Nullable Controller controller) {
        if (controller != null) {
            this.operableItem = controller.operableItem;
            this.controlledItems = controller.controlledItems;
            this.controllerConfiguration.copyConfigurationFrom(controller.getControllerConfiguration());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the next lines give the copy its own set; adding to or
        // removing from one set no longer affects the other, though the ControlledItem objects are
        // still shared.
        Controller clonedObject = (Controller) super.clone();
        clonedObject.controlledItems = Sets.newHashSet();
        clonedObject.controlledItems.addAll(this.controlledItems);
        return clonedObject;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }
}
