/*
 * Models a controllable device whose live state is held in an OperationHandler, alongside its own
 * lists of schedules and scenes. Setters such as on, power, dim and color change the handler and
 * then call updateOperationsState, which refreshes the handler's state and posts an
 * OperationUpdatedEvent through this item's EventManager. Schedule queries first keep only valid
 * schedules, then pick the one due soonest; that choice drives nextScheduledAction and the "On
 * at"/"Off at" text. Most methods use the operations field without a null check, so it must be set
 * before they run.
 */
package com.alvafen.domain;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.OperationUpdatedEvent;
import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.NullOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Scheduleable;
import com.alvafen.domain.schedule.ScheduledAction;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.event.EventManager;
import com.alvafen.util.DateUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.FluentIterable;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base entity class.
 */
public abstract class OperableItem extends Item implements Scheduleable {

    private EventManager eventManager = new EventManager();

    /**
     * List of scenes that the item is part of.
     */
    protected List<Scene> scenes;
    /** List of schedule for this item */
    protected List<Schedule> schedules;
    /**
     * Operations that the item currently has.
     */
    protected OperationHandler operations;
    /** the action to be made after countdown completes*/
    @Expose
    protected BluetoothLeService.CountdownAction countdownAction;

    /**
     * Stays -1 until a position is set. removeFavorite writes 0, and getChanges reports any
     * difference in this value.
     */
    @Expose
    private int favorite = -1;

    /** Checks if there countdown is running */
    @Expose
    protected boolean activeCountdown;

    @Expose
    private String lastSunriseSunsetDateInMillis = "";

    @Expose
    protected Countdown countdown;

    @Expose
    protected Map<String, Integer> operationsState;

    /**
     * Default constructor for a Item.
     *
     * @param id Item ID
     */
    public OperableItem(int id) {
        super(id);
        // Both lists start empty, so the scene and schedule methods can call contains, add and
        // size straight away.
        scenes = Lists.newArrayList();
        schedules = Lists.newArrayList();
        initialize();
    }

    /**
     * copy a operable item
     *
     * @param i original value item to copy
     * @return the copied item
     */
    public OperableItem copyOperableItem(OperableItem i) {
        // The copy starts as a shallow clone of i. It then gets fresh lists filled from this
        // item's lists, with scenes shallow-cloned and schedules copied by copySchedule, so adding
        // or removing entries on the copy leaves the source lists unchanged.
        OperableItem item = new Cloner().shallowClone(i);
        item.scenes = Lists.newArrayList();
        for (Scene s : this.scenes) {
            item.scenes.add(new Cloner().shallowClone(s));
        }
        item.schedules = Lists.newArrayList();
        for (Schedule s : this.schedules) {
            item.schedules.add(s.copySchedule(s));
        }
        return item;
    }

    /**
     * Sets the schedule of this entity
     *
     * @param schedules
     *            the schedule to set
     */
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * Checks if this entity has a countdown running
     *
     * @return activeCountdown
     *            whether a countdown is running
     */
    public boolean isActiveCountdown() {
        return activeCountdown;
    }

    /**
     * Set if a countdown is running
     *
     * @param activeCountdown
     *            the countdown running
     */
    public void setActiveCountdown(boolean activeCountdown) {
        this.activeCountdown = activeCountdown;
    }

    public boolean usesSchedulesV2(){
        return false;
    }

    @Override
    public ScheduledAction nextScheduledAction() {
        // Returns null when no valid schedule exists. Otherwise getEffectiveSchedule cannot return
        // null here, because every candidate passes the first comparison against
        // Integer.MAX_VALUE. An item that is on gets an OFF action at the end time, and an item
        // that is off gets an ON action at the start time.
        ScheduledAction scheduledAction = null;

        if (hasActiveSchedule()) {
            if (operations.isOn()) {
                scheduledAction = new ScheduledAction(ScheduledAction.Action.OFF, getEffectiveSchedule(operations.isOn()).getEffectiveEndTime());
            } else {
                scheduledAction =  new ScheduledAction(ScheduledAction.Action.ON, getEffectiveSchedule(operations.isOn()).getEffectiveStartTime());
            }
        }

        return scheduledAction;
    }

    /**
     * Checks if there is a valid schedule for this device.
     *
     * @return true if at least one valid schedule exists
     */
    @Override
    public boolean hasActiveSchedule() {
        boolean hasActiveSchedule = false;
        // Builds the whole filtered list of valid schedules just to test whether it is empty.
        if (!getValidSchedules().isEmpty()) {
            hasActiveSchedule = true;
        }
        return hasActiveSchedule;
    }

    /**
     * @return return next scheduled action time
     */
    public String getNextScheduleAction() {
        String scheduleText = "Not scheduled";
        try {
            // A null schedule leaves the text as "Not scheduled". If any step throws, the stack
            // trace is printed and whatever text was built up to that point is returned.
            Schedule schedule = getEffectiveSchedule(operations.isOn());

            if (schedule != null) {
                scheduleText = operations.isOn() ? "Off at " : "On at ";
                Calendar calendar = DateUtils.get().calendar();
                Date nextEndDate = operations.isOn() ? schedule.getNextEndDate() : schedule.getNextStartDate();
                calendar.setTimeInMillis(nextEndDate.getTime());
                String nextDayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                // Sets a calendar to midnight at the start of tomorrow, the cutoff for adding a
                // weekday name.
                Calendar tomorrowCalendar = DateUtils.get().calendar();
                tomorrowCalendar.set(Calendar.HOUR_OF_DAY, 0);
                tomorrowCalendar.set(Calendar.MINUTE, 0);
                tomorrowCalendar.set(Calendar.SECOND, 0);
                tomorrowCalendar.set(Calendar.MILLISECOND, 0);
                tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);

                // The day name is added only when the next time is strictly after tomorrow's
                // midnight. For example, at Monday 15:00 a next time of Tuesday 08:00 gives "On at
                // Tue, " followed by the time, while a time later today gets no day. A time
                // exactly at midnight also gets no day.
                if (tomorrowCalendar.getTime().before(nextEndDate)) {
                    scheduleText += nextDayName + ", ";
                }

                if (operations.isOn()) {
                    // A sunrise or sunset end is shown as a word instead of a clock time. It reads
                    // "Sunrise" only when getSunrise equals SunsetSunriseType.END, and "Sunset"
                    // otherwise. The start branch below does the same with START.
                    scheduleText += schedule.hasSunsetSuriseEnd() ? SunsetSunriseType.END.equals(schedule.getSunrise()) ? "Sunrise" : "Sunset" : schedule.getEffectiveEndTime().toString();
                } else {
                    scheduleText += schedule.hasSunsetSunriseStart() ? SunsetSunriseType.START.equals(schedule.getSunrise()) ? "Sunrise" : "Sunset" : schedule.getEffectiveStartTime().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleText;
    }

    /**
     * Updates the schedule the entity has
     *
     * @param schedule
     *            the schedule to update
     */
    public void updateSchedule(Schedule schedule) {
        // Replaces the first entry equal to the given schedule, keeping its position in the list.
        // A schedule that is not already present is ignored, not added.
        if (schedules.contains(schedule)) {
            int index = schedules.indexOf(schedule);
            schedules.set(index, schedule);
        }
    }

    /**
     * Adds a schedule to the entity
     *
     * @param schedule
     *            the schedule to add
     */
    public void addSchedule(Schedule schedule) {
        // Duplicates, judged by equals, are not added twice.
        if (!schedules.contains(schedule)) {
            schedules.add(schedule);
        }
    }

    /**
     * Deletes the schedule from the entity
     *
     * @param schedule
     *            the schedule to delete
     */
    public void removeSchedule(Schedule schedule) {
        if (schedules.contains(schedule)) {
            schedules.remove(schedule);
        }
    }

    @Override
    public boolean hasSchedule() {
        // Unlike the other schedule methods, this one tolerates a null list that was set through
        // setSchedules.
        return schedules != null && !schedules.isEmpty();
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public BluetoothLeService.CountdownAction getCountdownAction() {
        return countdownAction;
    }

    public void setCountdownAction(BluetoothLeService.CountdownAction countdownAction) {
        this.countdownAction = countdownAction;
    }

    public Countdown getCountdown() {
        return countdown;
    }

    public void setCountdown(Countdown countdown) {
        this.countdown = countdown;
    }

    public List<Schedule> getValidSchedules() {
        // Guava's toList returns an immutable snapshot. Callers cannot change the item's schedules
        // through it, and later edits to the schedules do not show in it.
        return FluentIterable.from(this.schedules).filter(new Predicate<Schedule>() {
            @Override
            public boolean apply(Schedule input) {
                return input.isValid();
            }
        }).toList();
    }

    @Override
    public Schedule getEffectiveSchedule(Boolean isOn) {
        // Keeps the valid schedule with the fewest minutes to run for the given state. Because the
        // test is >=, a tie goes to the later schedule: with minutes 30, 10 and 10, the third
        // schedule wins. If no schedule is valid, the result is null.
        int time = Integer.MAX_VALUE;
        Schedule effective = null;

        for (Schedule schedule : getValidSchedules()) {
            int scheduleTime = schedule.minutesToExecute(isOn);
            if (time >= scheduleTime) {
                effective = schedule;
                time = scheduleTime;
            }
        }

        return effective;
    }

    public void overrideOperations(List<Operation> overridenOperations) {
        for (Operation operation : overridenOperations) {
            // Applies each operation in list order, and silently skips any type the item does not
            // support. Each applied setter posts its own update event.
            if (operation instanceof NullOperation) {
                // null operations are skipped
            } else if (Operation.OperationType.POWER.equals(operation.getType())) {
                if (supportPower()) {
                    power(((PowerOperation) operation).isOn());
                }
            } else if (Operation.OperationType.DIMMING.equals(operation.getType())) {
                if (supportDim()) {
                    dim(operation.get());
                }
            } else if (Operation.OperationType.COLOR.equals(operation.getType())) {
                if (supportColor()) {
                    ColorOperation colorOperation = (ColorOperation) operation;
                    // The mode is set before the value, so the value that follows is applied with
                    // the mode already in place. An operation that is neither RGB nor RGBW falls
                    // back to WHITE.
                    if (colorOperation.isColorModeRGB()) {
                        colorMode(ColorMode.RGB);
                    } else if (colorOperation.isColorModeRGBW()) {
                        colorMode(ColorMode.RGBW);
                    } else {
                        colorMode(ColorMode.WHITE);
                    }
                    color(operation.get());
                }
            } else if (Operation.OperationType.FAN_SPEED.equals(operation.getType())) {
                if (supportFanDemo()) {
                    // Sets the speed directly on the FanOperation, so unlike the other branches
                    // this one posts no update event.
                    fanSpeed().set(operation.get());
                }
            }
        }
    }

    public OperationHandler getOperations() {
        return operations;
    }

    public boolean supportPower() {
        return operations.hasPower();
    }

    public boolean supportDim() {
        return operations.hasDim();
    }

    public boolean supportSpeedDimmer() {
        return operations.hasSpeedDimmer();
    }

    public boolean supportColor() {
        // True if any of RGB, white or RGBW is present. Hue CCT support on its own does not count.
        return supportRGB() || supportWhite() || supportRGBW();
    }

    public boolean supportRGB() {
        return operations.hasRGB();
    }

    public boolean supportRGBW() {
        return operations.hasRGBW();
    }

    public boolean supportHueCct() {
        return operations.hasHueCct();
    }

    public boolean supportWhite() {
        return operations.hasWhite();
    }

    public boolean supportFanDemo() {
        return operations.hasFanDemo();
    }

    public int getWhiteMin() {
        // The range flags choose the colour-temperature limits. The 2700_5000 flag gives 2700 to
        // 5000, 3000_5000 gives 3000 to 5000, 2700_6500 gives 2700 to 6500, and no flag gives 1800
        // to 4500.
        if (operations.isCCT_2700_5000range() || operations.isCCT_2700_6500range()) {
            return 2700;
        } else if (operations.isCCT_3000_5000range()) {
            return 3000;
        }
        return 1800;
    }

    public int getWhiteMax() {
        if (operations.isCCT_2700_5000range() || operations.isCCT_3000_5000range()) {
            return 5000;
        } else if (operations.isCCT_2700_6500range()) {
            return 6500;
        }
        return 4500;
    }

    public void on() {
        operations.on();
        updateOperationsState();
    }

    public void off() {
        operations.off();
        updateOperationsState();
    }

    public void toggle() {
        operations.toggle();
        updateOperationsState();
    }

    public boolean isOn() {
        return operations.isOn();
    }

    public boolean isOff() {
        return operations.isOff();
    }

    public int power() {
        // No null check here, so this requires a power operation. dim(), dimLastValue() and
        // colorMode() have the same requirement.
        return getOperations().power().get();
    }

    public void power(int value) {
        getOperations().power().set(value);
        updateOperationsState();
    }

    public void power(boolean value) {
        getOperations().power().set(value);
        updateOperationsState();
    }

    public int dim() {
        return getOperations().dim().get();
    }

    public int dimLastValue() {
        return getOperations().dim().getLastValue();
    }

    public void dim(int value) {
        // When there is no dimming operation, the call does nothing and posts no event.
        if (getOperations().dim() != null) {
            getOperations().dim().set(value);
            updateOperationsState();
        }
    }

    public int color() {
        // Returns 0 when the item has no colour operation.
        if (getOperations().color() != null) {
            return getOperations().color().get();
        }
        return 0;
    }

    public void color(int value) {
        if (getOperations().color() != null) {
            getOperations().color().set(value);
            updateOperationsState();
        }
    }

    public boolean colorUpdate(ReadColorResponse response) {
        if (getOperations().color() != null) {
            // Reports whether the response changed the colour, but posts the update event even
            // when nothing changed.
            boolean bChanged = getOperations().color().update(response);
            updateOperationsState();
            return bChanged;
        }
        return false;
    }

    public void whiteRGBW(int value) {
        if (getOperations().color() != null) {
            getOperations().color().setWhiteRGBWValue(value);
            updateOperationsState();
        }
    }

    public ColorMode colorMode() {
        return getOperations().color().getColorMode();
    }

    public void colorMode(ColorMode mode) {
        if (getOperations().color() != null) {
            getOperations().color().setColorMode(mode);
            updateOperationsState();
        }
    }

    private void updateOperationsState(){
      // The handler's state is refreshed before the event is posted, so listeners reading the item
      // see the new values.
      operations.updateState();
      eventManager.post(new OperationUpdatedEvent());
    }

    public FanOperation fanSpeed() {
        return getOperations().fanSpeed();
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public int getScenesQuantity() {
        return scenes.size();
    }

    /**
     * Adds a specific item to scene.
     *
     * @param scene
     *            the scene
     */
    public void addScene(Scene scene) {
        if (!scenes.contains(scene)) {
            scenes.add(scene);
        }
    }

    /**
     * check if there is a scene
     *
     * @param scene
     * @return boolean
     */
    public boolean hasScene(Scene scene) {
        return scenes.contains(scene);
    }

    /**
     * Removes a specific item from scene.
     *
     * @param scene
     *            the scene
     */
    public void removeFromScene(Scene scene) {
        // Removes only the first equal scene. Nothing happens if the scene is not in the list.
        scenes.remove(scene);
    }

    /**
     * Returns the favorite item position.
     *
     * @return int
     */
    public int getFavoritePosition() {
        return favorite;
    }

    /**
     * Sets the favorite item position.
     *
     * @param position
     *            the position in the list
     */
    public void setFavoritePosition(int position) {
        this.favorite = position;
    }

    /**
     * Resets the favorite position to 0
     */
    public void removeFavorite() {
        this.favorite = 0;
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable observable) {
        Map<String, Object> changes = super.getChanges(observable);

        // Casts observable to OperableItem, so any other non-null observable throws
        // ClassCastException. The "favorite" key is added only when the two positions differ.
        if (observable != null && (((OperableItem)observable).getFavoritePosition() != getFavoritePosition())) {
            changes.put("favorite", this.favorite);
        }

        return changes;
    }

    /**
     * Subclasses implement this to build their operations from a product feature set.
     */
    protected abstract void createOperationsHandler(Set<Product.Feature> features);

    public boolean hasSchedule(Schedule schedule) {
        return this.schedules.contains(schedule);
    }

    public boolean isScheduleable() {
        // Returns false here. Subclasses can override this to opt in; the same applies to
        // isGroupable, isSceneable, usesGroupsV2 and usesSchedulesV2.
        return false;
    }

    public boolean isGroupable() {
        return false;
    }

    public boolean isSceneable() {
        return false;
    }

    /**
     * @return the lastSunriseSunsetDateInMillis
     */
    public String getLastSunriseSunsetDatInMillis() {
        return lastSunriseSunsetDateInMillis;
    }

    /**
     * @param lastSunriseSunsetDateInMillis the lastSunriseSunsetDateInMillis to set
     */
    public void setLastSunriseSunsetDateInMillis(String lastSunriseSunsetDateInMillis) {
        this.lastSunriseSunsetDateInMillis = lastSunriseSunsetDateInMillis;
    }

    public boolean usesGroupsV2() {
        return false;
    }

    public Map<String, Integer> getOperationsState() {
        return operationsState;
    }

    public void setOperationsState(Map<String, Integer> operationsState) {
        this.operationsState = operationsState;
    }
}
