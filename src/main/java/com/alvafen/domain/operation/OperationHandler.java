/*
 * Keeps one operation per product feature of an OperableItem and converts between them and the
 * item's stored map of state integers. The constructor registers an operation for each feature
 * through addOperation, then, if a state map is given, replaces them with operations rebuilt from
 * the item's stored state. updateState writes the current values back to the item. The on, off and
 * toggle calls and the on/off queries go to the dimming operation, else to the power one, else to
 * a private fallback.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class OperationHandler {
    /*
     * Values under which the power state is stored: 0 for off, 1 for on.
     */
    private static final int POWER_OPERATION_VALUE_OFF = 0;
    private static final int POWER_OPERATION_VALUE_ON = 1;

    private static final String TAG = OperationHandler.class.getSimpleName();

    /**
     * Suffixes appended to the COLOR description to tell stored colour modes apart, giving keys
     * such as COLOR_RGB.
     */
    public static final String RGB_KEY = "_RGB";
    public static final String RGBW_KEY = "_RGBW";
    public static final String WHITE_KEY = "_WHITE";

    /**
     * Marker features such as WHITE, RGB or the CCT ranges map to a NullOperation so has() reports
     * them; real values live under POWER, DIM, COLOR and FAN_DEMO.
     */
    private Map<Product.Feature, Operation> operations = Maps.newHashMap();

    private OperableItem operableItem;
    /**
     * Fallback for on/off when neither DIM nor POWER is registered; it is never added to the map,
     * so updateState does not save it.
     */
    private DimmingOperation defaultOperation;

    /**
     * The state argument only decides whether restoring happens; the values themselves are read
     * from operableItem.getOperationsState().
     */
    public OperationHandler(OperableItem operableItem, Set<Product.Feature> features, Map<String, Integer> state) {
        this.operableItem = operableItem;
        this.operations.clear();

        // Default operation is POWER
        defaultOperation = new PowerOperation(operableItem);

        AviOnLogger.d(TAG, "type:" + operableItem.getTypeTag().name());

        AviOnLogger.d(TAG, "addOperation");
        // Features are added before restoring so that restored operations replace these fresh ones
        // under the same keys.
        for(Product.Feature aFeature : features) {
            addOperation(aFeature);
        }

        // this restores the last stored state of the item
        if(state != null) {
            AviOnLogger.d(TAG, "setOperationsFromState");
            setOperationsFromState();
        }
    }

    /**
     * Builds a new map on each call and hands it to the item, rather than editing the item's
     * previous map.
     */
    public void updateState() {
        int dimmingLevel = -1; // will be negative if device doesn't support dimming

        for(final Operation operation : operations.values()) {
            // Matches only the DIM operation, because a PowerOperation reports type POWER even
            // though it extends DimmingOperation.
            if(Operation.OperationType.DIMMING.equals(operation.getType())) {
                dimmingLevel = operation.get();
            }
        }

        Map<String, Integer> state = Maps.newHashMap();

        for(final Operation operation : operations.values()) {
            // Null operations are not stored
            if (operation instanceof ColorOperation){
                ColorOperation colorOperation = (ColorOperation)operation;
                // Any mode other than RGB or RGBW, including HSL, is saved under the WHITE key and
                // is therefore restored as WHITE.
                if (colorOperation.isColorModeRGB()){
                    state.put(operation.getType().getDescription() + RGB_KEY,operation.get());
                } else  if (colorOperation.isColorModeRGBW()){
                    state.put(operation.getType().getDescription() + RGBW_KEY,operation.get());
                } else {
                    state.put(operation.getType().getDescription() + WHITE_KEY,operation.get());
                }
            } else if (operation instanceof PowerOperation){
                // With a dimmer present, power follows the dim level: level 128 stores POWER as 1
                // and level 0 stores 0, whatever the power flag says.
                boolean isOn = dimmingLevel >= 0 ?
                        dimmingLevel != 0 :
                        ((PowerOperation)operation).isOn();
                String key = operation.getType().getDescription();
                int value = isOn ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF;
                state.put(key, value);
            } else if (operation instanceof DimmingOperation){
                // This branch must stay after the PowerOperation check, because a PowerOperation
                // is also a DimmingOperation and would otherwise be saved as a level.
                state.put(operation.getType().getDescription(),operation.get());
            } else if (operation instanceof FanOperation) {
                state.put(Operation.OperationType.FAN_SPEED.getDescription(), operation.get());
            }
        }

        operableItem.setOperationsState(state);
    }

    /**
     * Restores from the item's own stored map with local set, so a group also pushes each restored
     * value to its member devices.
     */
    public void setOperationsFromState() {
        setOperationsFromState(operableItem.getOperationsState(), true);
    }

    /**
     * The state map must not be null. Each key present replaces the operation under its feature
     * with a fresh one, and features without a key keep their current operation.
     */
    public void setOperationsFromState(Map<String, Integer> state, boolean local) {
        // Set with stored values
        if(state.containsKey(Operation.OperationType.POWER.getDescription())) {
            PowerOperation operation = new PowerOperation(operableItem);
            // The stored 0 or 1 goes through the clamping set first, then set(boolean) turns any
            // value above 0 into the active flag that isOn reads; a stored 1 gives value 1 and on.
            operation.set(state.get(Operation.OperationType.POWER.getDescription()), local);

            operation.set(operation.get() > 0, local);
            operations.put(Product.Feature.POWER, operation);
        }

        if(state.containsKey(Operation.OperationType.DIMMING.getDescription())) {
            DimmingOperation operation = new DimmingOperation(operableItem);
            // Values are clamped to 0..255, so a stored 300 is restored as 255.
            operation.set(state.get(Operation.OperationType.DIMMING.getDescription()), local);

            operations.put(Product.Feature.DIM, operation);
        }

        // The colour keys are checked in the order RGB, RGBW, WHITE, and each put replaces COLOR,
        // so if several are present the WHITE one wins.
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + RGB_KEY)) {
            ColorOperation operation = new ColorOperation(operableItem, ColorMode.RGB);
            // Clamped to the mode's range, so a stored 400 becomes 360 here but would become 2700
            // under the WHITE key.
            operation.set(state.get(Operation.OperationType.COLOR.getDescription() + RGB_KEY), local);

            operations.put(Product.Feature.COLOR, operation);
        }

        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + RGBW_KEY)) {
            ColorOperation operation = new ColorOperation(operableItem, ColorMode.RGBW);
            operation.set(state.get(Operation.OperationType.COLOR.getDescription() + RGBW_KEY), local);

            operations.put(Product.Feature.COLOR, operation);
        }

        if(state.containsKey(Operation.OperationType.COLOR.getDescription() + WHITE_KEY)) {
            ColorOperation operation = new ColorOperation(operableItem, ColorMode.WHITE);
            operation.set(state.get(Operation.OperationType.COLOR.getDescription() + WHITE_KEY), local);

            operations.put(Product.Feature.COLOR, operation);
        }


        if(state.containsKey(Operation.OperationType.FAN_SPEED.getDescription())) {
            FanOperation operation = new FanOperation(operableItem);
            // The fan mode is not part of the state map, so a restored fan operation starts in
            // DOWN.
            operation.set(state.get(Operation.OperationType.FAN_SPEED.getDescription()), local);

            operations.put(Product.Feature.FAN_DEMO, operation);
        }
    }

    /**
     * Registers the operation for one feature unless that feature already has one, so repeated
     * calls keep the existing operation and its state. A feature with no case here adds nothing.
     */
    public void addOperation(Product.Feature feature) {
        ColorOperation theColorOperation = null;
        switch(feature) {
            case POWER: {
                if(!operations.containsKey(Product.Feature.POWER)) {
                    operations.put(Product.Feature.POWER, new PowerOperation(operableItem));
                }
                break;
            }

            case DIM: {
                if(!operations.containsKey(Product.Feature.DIM)) {
                    operations.put(Product.Feature.DIM, new DimmingOperation(operableItem));
                }
                break;
            }

            // WHITE and RGBW fall through to the shared color registration below
            case WHITE: {
                theColorOperation = new ColorOperation( operableItem, ColorMode.WHITE );
            }

            case RGBW: {
                if (theColorOperation == null) {
                    theColorOperation = new ColorOperation( operableItem, ColorMode.RGBW );
                }
            }

            case RGB: {
                if (theColorOperation == null) {
                    theColorOperation = new ColorOperation( operableItem, ColorMode.RGB );
                }
                // The colour feature itself gets a NullOperation marker so that hasWhite, hasRGBW
                // or hasRGB answer true.
                if (!operations.containsKey(feature)){
                    operations.put(feature, new NullOperation());
                }
                // Only the first colour feature added sets the COLOR operation's mode; later ones
                // just add their markers, so adding RGB and then WHITE leaves COLOR in RGB mode.
                if (!operations.containsKey(Product.Feature.COLOR)){
                    operations.put(Product.Feature.COLOR, theColorOperation);
                }
                break;
            }

            case HUE_CCT: {
                if(!operations.containsKey(Product.Feature.HUE_CCT)) {
                    operations.put(Product.Feature.HUE_CCT, new NullOperation());
                }
            }

            case DIM_SPEED_CONFIG : {
                if(!operations.containsKey(Product.Feature.DIM_SPEED_CONFIG)) {
                    operations.put(Product.Feature.DIM_SPEED_CONFIG, new NullOperation());
                }
                break;
            }

            case FAN_DEMO: {
                if(!operations.containsKey(Product.Feature.FAN_DEMO)) {
                    operations.put(Product.Feature.FAN_DEMO, new FanOperation(operableItem));
                }
                break;
            }

            case CCT_1800_4500: {
                if (!operations.containsKey(Product.Feature.CCT_1800_4500)) {
                    operations.put(Product.Feature.CCT_1800_4500, new NullOperation());
                }
                break;
            }

            case CCT_2700_5000: {
                if (!operations.containsKey(Product.Feature.CCT_2700_5000)) {
                    operations.put(Product.Feature.CCT_2700_5000, new NullOperation());
                }
                break;
            }

            case CCT_2700_6500: {
                if (!operations.containsKey(Product.Feature.CCT_2700_6500)) {
                    operations.put(Product.Feature.CCT_2700_6500, new NullOperation());
                }
                break;
            }

            case CCT_3000_5000: {
                if (!operations.containsKey(Product.Feature.CCT_3000_5000)) {
                    operations.put(Product.Feature.CCT_3000_5000, new NullOperation());
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Check if an operation exists for the given feature
     */
    public boolean has(Product.Feature feature) {
        return operations.containsKey(feature);
    }

    /**
     * Each accessor returns null when its feature is not registered, since the map lookup misses.
     */
    public PowerOperation power() {
        return (PowerOperation) operations.get(Product.Feature.POWER);
    }

    public DimmingOperation dim() {
        return (DimmingOperation) operations.get(Product.Feature.DIM);
    }

    public ColorOperation color(){
        return (ColorOperation) operations.get(Product.Feature.COLOR);
    }

    public FanOperation fanSpeed() {
        return (FanOperation) operations.get(Product.Feature.FAN_DEMO);
    }

    // Operations support

    public boolean hasPower() {
        return has(Product.Feature.POWER);
    }

    public boolean hasDim() {
        return has(Product.Feature.DIM);
    }

    public boolean hasWhite() {
        return has(Product.Feature.WHITE);
    }

    public boolean isCCT_1800_4500range() {
        return has(Product.Feature.CCT_1800_4500);
    }

    public boolean isCCT_2700_5000range() {
        return has(Product.Feature.CCT_2700_5000);
    }

    public boolean isCCT_3000_5000range() {
        return has(Product.Feature.CCT_3000_5000);
    }

    public boolean isCCT_2700_6500range() {
        return has(Product.Feature.CCT_2700_6500);
    }

    public boolean hasSpeedDimmer() {
        return has(Product.Feature.DIM_SPEED_CONFIG);
    }

    public boolean hasRGB() {
        return has(Product.Feature.RGB);
    }

    public boolean hasRGBW() {
        return has(Product.Feature.RGBW);
    }

    public boolean hasHueCct() {
        return has(Product.Feature.HUE_CCT);
    }

    public boolean hasFanDemo() {
        return has(Product.Feature.FAN_DEMO);
    }

    /**
     * Both return live views of the map, so later addOperation or restore calls show through them.
     */
    public Set<Product.Feature> list() {
        return this.operations.keySet();
    }

    public Collection<Operation> values() {
        return this.operations.values();
    }

    /**
     * Picks DIM before POWER. For an item with both, on sets the dim level to 255 and leaves the
     * power operation's active flag unchanged; updateState then stores POWER as 1 from the level.
     */
    private DimmingOperation getDimmeable() {
        if(hasDim()) {
            return dim();
        } else if(hasPower()) {
            return power();
        } else {
            return defaultOperation;
        }
    }

    public void on() {
        getDimmeable().on();
    }

    public void off() {
        getDimmeable().off();
    }

    public void toggle() {
        getDimmeable().toggle();
    }

    /**
     * For a PowerOperation this reads its active flag; for a DimmingOperation it checks whether
     * the level is above 0.
     */
    public boolean isOn() {
        return getDimmeable().isOn();
    }

    public boolean isOff() {
        return getDimmeable().isOff();
    }

    /**
     * Counts marker NullOperations too, not only operations that carry values.
     */
    public int count() {
        return this.operations.size();
    }
}
