/*
 * Holds one operable item's part of a scene in two linked forms: a list of operations and a flat
 * map of integer values keyed by operation description. updateState derives the map from the list,
 * and setOperationsFromState rebuilds the list from the map, so each setter that changes one side
 * regenerates the other. Only the item id and the map are marked @Expose; once the object is
 * restored without its item, setOperableItem must be called to attach the item and recreate the
 * operations. Equality and hashing go through the operable item.
 */
package com.alvafen.domain;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;

public class SceneMember {

    private static final int POWER_OPERATION_VALUE_OFF = 0;
    private static final int POWER_OPERATION_VALUE_ON = 1;
    public static final String RGB_KEY = "_RGB";
    public static final String RGBW_KEY = "_RGBW";
    public static final String WHITE_KEY = "_WHITE";

    @Expose
    private int operableItemAviId;
    private OperableItem operableItem;

    /* State keyed by operation description. Color values use the RGB_KEY, RGBW_KEY or
     * WHITE_KEY suffix; power is stored as POWER_OPERATION_VALUE_ON or POWER_OPERATION_VALUE_OFF.
     */
    @Expose
    private Map<String, Integer> state;

    private List<Operation> operations;

    /**
     * Set and read only through its accessors; nothing in this class changes it.
     */
    private boolean modifiedState = false;

    /**
     * State is left null if the item reports no operations, since setState then skips updateState.
     */
    public SceneMember(OperableItem operableItem){
        operableItemAviId = operableItem.getAviId();
        this.operableItem = operableItem;
        setState(operableItem);
    }

    /**
     * The list is stored as given, not copied, so later edits to it reach this member but do not
     * refresh state until updateState or setOperations runs.
     */
    public SceneMember(OperableItem operableItem, List<Operation> operations){
        operableItemAviId = operableItem.getAviId();
        this.operableItem = operableItem;
        this.operations = operations;
        updateState();
    }

    public int getOperableItemAviId() {
        return operableItemAviId;
    }

    public OperableItem getOperableItem(){
        return operableItem;
    }

    public Map<String, Integer> getState() {
        return state;
    }

    /**
     * Replaces operations with the values of the item's operation map; when that map is null the
     * list stays empty and the previous state is kept.
     */
    public void setState(OperableItem operableItem){
        operations = Lists.newArrayList();
        //Put in operations list to handle all operables the same way.
        if (operableItem.getOperations() != null) {
            for(Operation operation: operableItem.getOperations().values()){
                operations.add(operation);
            }

            updateState();
        }
    }

    public void updateState() {
        // -1 marks that no dimming operation is present; if several exist, the last one in the
        // list wins.
        int dimming = -1;

        for(Operation o: operations){
            if(Operation.OperationType.DIMMING.equals(o.getType())){
                dimming = o.get();
            }
        }

        Map<String, Integer> stateMap = Maps.newHashMap();

        // Second pass, so every power entry can see the dimming value whatever the list order.
        for(Operation o: operations){

            if(o instanceof ColorOperation) {

                ColorOperation colorOperation = (ColorOperation) o;

                if (colorOperation.isColorModeRGB()) {
                    stateMap.put(o.getType().getDescription() + RGB_KEY, o.get());
                } else if (colorOperation.isColorModeRGBW()) {
                    stateMap.put(o.getType().getDescription() + RGBW_KEY, o.get());
                } else {
                    stateMap.put(o.getType().getDescription() + WHITE_KEY, o.get());
                }

            } else if(o instanceof PowerOperation) {

               /*
                * If there is a dimming, the power value is derived from the dimming value.
                * If there is dimming & dimming value is MORE than zero, write the value POWER_OPERATION_VALUE_ON as power.
                * If there is dimming & dimming value is ZERO, write the value POWER_OPERATION_VALUE_OFF as power.
                * If there isn't dimming, simply translate POWER TRUE or FALSE operation to POWER_OPERATION_VALUE_ON or POWER_OPERATION_VALUE_OFF
                */
                boolean isPowerOn = true;

                // Example: dimming 0 stores power 0 even if the power operation is on; dimming 40
                // stores 1; with no dimming, isOn() decides.
                if (dimming >= 0) {
                    isPowerOn = dimming != 0;
                } else {
                    isPowerOn = ((PowerOperation) o).isOn();
                }

                stateMap.put(o.getType().getDescription(),
                        isPowerOn ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF);
            } else if(o instanceof DimmingOperation){
                stateMap.put(o.getType().getDescription(), o.get());
            } else if(o instanceof FanOperation){
                // Fan entries are always keyed by the FAN_SPEED description, not by the
                // operation's own type.
                stateMap.put(Operation.OperationType.FAN_SPEED.getDescription(), o.get());
            }
        }

        // A fresh map replaces the old one, so entries for operations no longer in the list
        // disappear.
        state = stateMap;
    }

    /**
     * Needs state and operableItem to be set. Operations are created in a fixed order: power,
     * dimming, RGB, RGBW and white color, then fan speed, each only if its key exists.
     */
    public void setOperationsFromState(){

        operations = Lists.newArrayList();

        /*
         * A stored power value greater than 0 means the power operation is on.
         */
        if(state.containsKey(Operation.OperationType.POWER.getDescription())){
            PowerOperation powerOperation = new PowerOperation(operableItem);
            powerOperation.set(state.get(Operation.OperationType.POWER.getDescription()));
            // The raw stored integer is collapsed to a boolean: 1 or any positive value becomes
            // on, 0 or below becomes off.
            powerOperation.set(powerOperation.get() > 0);
            operations.add(powerOperation);
        }

        if(state.containsKey(Operation.OperationType.DIMMING.getDescription())){
            DimmingOperation dimmingOperation = new DimmingOperation(operableItem);
            dimmingOperation.set(state.get(Operation.OperationType.DIMMING.getDescription()));
            operations.add(dimmingOperation);
        }

        if(state.containsKey(Operation.OperationType.COLOR.getDescription() + RGB_KEY)){
            ColorOperation colorOperation = new ColorOperation(operableItem, ColorMode.RGB);
            colorOperation.set(state.get(Operation.OperationType.COLOR.getDescription() + RGB_KEY));
            operations.add(colorOperation);
        }

        if(state.containsKey(Operation.OperationType.COLOR.getDescription() + RGBW_KEY)){
            ColorOperation colorOperation = new ColorOperation(operableItem, ColorMode.RGBW);
            colorOperation.set(state.get(Operation.OperationType.COLOR.getDescription() + RGBW_KEY));
            operations.add(colorOperation);
        }

        if(state.containsKey(Operation.OperationType.COLOR.getDescription() + WHITE_KEY)){
            ColorOperation colorOperation = new ColorOperation(operableItem, ColorMode.WHITE);
            colorOperation.set(state.get(Operation.OperationType.COLOR.getDescription() + WHITE_KEY));
            operations.add(colorOperation);
        }

        if(state.containsKey(Operation.OperationType.FAN_SPEED.getDescription())){
            FanOperation fanOperation = new FanOperation(operableItem);
            fanOperation.set(state.get(Operation.OperationType.FAN_SPEED.getDescription()));
            operations.add(fanOperation);
        }
    }

    /**
     * Operations are rebuilt from the stored map rather than kept, so each new operation is bound
     * to this item.
     */
    public void setOperableItem(OperableItem operableItem){
        this.operableItem = operableItem;
        setOperationsFromState();
    }

    public List<Operation> getOperations() {
        return operations;
    }

    /**
     * Like the second constructor, keeps the list by reference and recomputes state from it.
     */
    public void setOperations(List<Operation> operations){
        this.operations = operations;
        updateState();
    }

    @Override
    public boolean equals(Object obj) {
        return operableItem.equals(((SceneMember) obj).getOperableItem());
    }

    @Override
    public int hashCode() {
        return operableItem.getAviId();
    }

    /**
     * Each operation is shallow-cloned, so the list and its elements are new but fields those
     * operations reference stay shared with the originals.
     */
    public List<Operation> getOperationsCopy(){

        List<Operation> list = Lists.newArrayList();

        for(Operation op: operations){

            Cloner cloner = new Cloner();
            Operation operation = cloner.shallowClone(op);

            list.add(operation);
        }

        return list;
    }

    public void setModifiedState(boolean modifiedState){
        this.modifiedState = modifiedState;
    }

    public boolean isModifiedState(){
        return modifiedState;
    }
}
