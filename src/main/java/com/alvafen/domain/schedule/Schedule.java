/*
 * Holds one schedule: a name, an ordered list of days, an on/off state, a start and end Time that
 * sun types may replace with today's sunrise or sunset, and the operable items it drives.
 * getEffectiveStartTime and getEffectiveEndTime feed validity labels, hashing, the minute count to
 * the next start or end, and isActive, so a start later than the end makes a schedule that crosses
 * midnight. State changes go through changeState, which notifies observers kept one per class.
 * Adding or removing an item also calls addSchedule or removeSchedule on it and, when cascading,
 * removes schedules-V2 devices reached through groups and scenes.
 */
package com.alvafen.domain.schedule;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class holds the scheduling information for a schedule-able unit in the system.
 */
public class Schedule extends Entity implements ItemStateObservable, Serializable {

    /**
     * Passed with the start time to Time's offset constructor in createDefault to derive the
     * suggested end time.
     */
    private transient static final int DEFAULT_OFFSET = 4;

    public static final int HOURS = 24;
    /**
     * createDefault compares the rounded minute with this to roll over to the next hour.
     */
    public static final int MINUTES = 60;
    /**
     * Minute step that createDefault rounds the current minute to.
     */
    public static final int MIN_INTERVAL = 15;

    @Expose
    protected String name;

    /**
     * isWeekend, isWeekdays and isAllDays compare this with List equals, so order and repeats
     * matter there, while equalsPeriod and minutesToExecute use only membership.
     */
    @Expose
    protected List<Day> days;

    @Expose
    protected State state;

    @Expose
    private Time startTime;
    @Expose
    private Time endTime;

    /**
     * Keyed by the observer's class hash code, so only one observer per class is kept and adding
     * another of the same class replaces the first; add, clear and notify recreate the map when it
     * is null.
     */
    private Map<Integer, ItemStateObserver> stateObservers = Maps.newHashMap();

    /**
     * For SUN types
     */
    @Expose
    protected SunsetSunriseType sunrise;
    /**
     * START or END puts today's sunset at that end of the schedule; null and NONE both mean no
     * sunset for isSunset.
     */
    @Expose
    protected SunsetSunriseType sunset;
    /**
     * Supplies new ids and today's sun configuration, and copySchedule keeps it shared rather than
     * cloned.
     */
    protected Location location;

    private List<OperableItem> operableItems = Lists.newArrayList();

    /**
     * setTiming runs while both times are still null, so it wraps the arguments in new Time
     * objects; initialize then sets an empty name, empty days and OFF.
     */
    public Schedule(int aviId, Time startTime, Time endTime, Location location) {

        super(aviId);
        this.setTiming(startTime, endTime);
        this.location = location;
        initialize();

    }

    public Schedule(Time startTime, Time endTime, Location location) {
        // Takes the id from the location, so location must be non-null.
        this(location.getNextScheduleId(), startTime, endTime, location);
    }

    /**
     * True only when sunrise marks the start; a schedule starting at sunset returns false.
     */
    public boolean isSunsetSunrise() {
        return SunsetSunriseType.START.equals(this.sunrise);
    }

    /**
     * Copy an existing schedule into a new one
     *
     * @param schedule
     * @return
     */
    public Schedule copySchedule(Schedule schedule) {
        // Deep-clones the argument and ignores this instance. The location, event bus and views its
        // items reach are the app's and stay shared.
        Cloner deepCloner = new Cloner();
        deepCloner.dontCloneInstanceOf(Location.class, EventManager.class, ItemStateObserver.class);

        return deepCloner.deepClone(schedule);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }


    public static Schedule createDefault(Location location) {
        Time now = Time.timeFromDate(DateUtils.get().now());

        // suggest a time relative to the current one
        int roundedMinute = Math.round(1f * now.getMinute() / Schedule.MIN_INTERVAL) * Schedule.MIN_INTERVAL;

        Time suggestedStartTime = null;
        // Rounds the minute to the nearest multiple of MIN_INTERVAL: at 10:07, 7/15 is about 0.47
        // and rounds to 0, giving 10:00; at 10:53, 53/15 is about 3.53 and rounds to 4, i.e. 60,
        // which rolls over to 11:00.
        if (roundedMinute >= Schedule.MINUTES) {
            suggestedStartTime = new Time(now.getHour() + 1, 0);
        } else {
            suggestedStartTime = new Time(now.getHour(), roundedMinute);
        }

        // suggest a end time relative to the current one
        Time endTime = new Time(suggestedStartTime, Schedule.DEFAULT_OFFSET);

        return new Schedule(suggestedStartTime, endTime, location);
    }

    /**
     * Initialize the fields in this object It creates instances of objects,
     * initialize values types and set up default values
     */
    public void initialize() {

        // Calling this later resets name, replaces days with a new empty list and sets OFF
        // directly, without notifying observers.
        this.name = "";
        this.days = Lists.newArrayList();
        this.state = State.OFF;
    }

    public void initOperableItems() {
        // Replaces the list without calling removeSchedule on the items it held.
        operableItems = Lists.newArrayList();
    }

    /**
     * This method returns the adjusted start time for this schedule based on the
     * sunsetsunrise type. If no sunset or sunrise types are set, this will return
     * this schedule startTime
     *
     * @return Time
     */
    public Time getEffectiveStartTime() {
        // Sunrise START wins over sunset START when both are set; otherwise the stored startTime,
        // which is null after clearTiming.
        Time time = this.startTime;

        if (SunsetSunriseType.START.equals(sunrise)) {
            time = getSunriseTime();
        } else if (SunsetSunriseType.START.equals(sunset)) {
            time = getSunsetTime();
        }

        return time;
    }

    /**
     * This method returns the adjusted end time for this schedule based on the
     * type of sunsetsunrise type. If no sunrise or sunset type is set, this will
     * return schedule endTime
     *
     * @return
     */
    public Time getEffectiveEndTime() {
        // Sunrise END wins over sunset END when both are set; otherwise the stored endTime.
        Time time = this.endTime;

        if (SunsetSunriseType.END.equals(sunrise)) {
            time = getSunriseTime();
        } else if (SunsetSunriseType.END.equals(sunset)) {
            time = getSunsetTime();
        }

        return time;
    }


    public boolean hasSunsetSunriseStart() {
        return hasSunsetSurise(SunsetSunriseType.START);
    }

    public boolean hasSunsetSuriseEnd() {
        return hasSunsetSurise(SunsetSunriseType.END);
    }

    private boolean hasSunsetSurise(SunsetSunriseType type) {
        // True when either sun field equals the given type.
        return type.equals(getSunrise()) || type.equals(getSunset());
    }

    /**
     * Gets the sunrise time for this schedule
     *
     * @return
     */
    protected Time getSunriseTime() {
        Time time = Time.SUNRISE;
        // Falls back to Time.SUNRISE when the location has no sun configuration for today in the
        // default time zone; location must be non-null.
        SunConfiguration configuration = location.getSunConfigurationForToday(TimeZone.getDefault());

        if (configuration != null) {
            time = configuration.getSunrise();
        }

        return time;
    }

    /**
     * Gets the sunset time for this schedule
     *
     * @return
     */
    protected Time getSunsetTime() {
        Time time = Time.SUNSET;
        // Falls back to Time.SUNSET when the location gives no configuration for today.
        SunConfiguration configuration = location.getSunConfigurationForToday(TimeZone.getDefault());

        if (configuration != null) {
            time = configuration.getSunset();
        }

        return time;
    }


    /**
     * @return the days
     */
    public List<Day> getDays() {
        return this.days;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * initializes startTime and endTime
     * Creates new instances startTime and endTime if have not already been initialized
     *
     * @param startTime
     * @param endTime
     */
    public void setTiming(Time startTime, Time endTime) {

        // Existing Time objects are changed in place, so anyone holding one from
        // getEffectiveStartTime or getEffectiveEndTime sees the new values; only a null field gets
        // a new object.
        if (this.startTime == null) {
            this.startTime = new Time(startTime);
        } else {
            this.startTime.change(startTime);
        }

        if (this.endTime == null) {
            this.endTime = new Time(endTime);
        } else {
            this.endTime.change(endTime);
        }
    }

    public void setDays(Collection<Day> days) {
        // Clears and refills the same list object, so the argument must not be this schedule's own
        // days list, or it is emptied before being copied.
        this.days.clear();
        this.days.addAll(days);
    }

    /**
     * Checks the validity of this schedule
     *
     * @return
     */
    public boolean isValid() {
        return hasValidTiming() && days != null && !days.isEmpty();
    }

    public void clearTiming() {
        // Afterwards hasValidTiming is false and the next setTiming creates fresh Time objects.
        endTime = null;
        startTime = null;
    }

    /**
     * Checks if this schedule is a sunrise to sunset schedule
     *
     * @return
     */
    public boolean isDayLight() {
        // Sunrise to sunset: sunrise marks the start and sunset the end.
        return SunsetSunriseType.START.equals(sunrise) && SunsetSunriseType.END.equals(sunset);

    }

    /**
     * Checks if this schedule is a sunset to sunrise schedule
     *
     * @return
     */
    public boolean isMoonLight() {
        return SunsetSunriseType.START.equals(sunset) && SunsetSunriseType.END.equals(sunrise);
    }


    public boolean hasValidTiming() {
        return startTime != null && endTime != null;
    }


    public boolean isWeekend() {
        // List equality: days must be exactly [SUNDAY, SATURDAY] in that order; [SATURDAY, SUNDAY]
        // gives false.
        return Day.weekend().equals(days);
    }


    public boolean isWeekdays() {
        return Day.weekdays().equals(days);
    }


    public boolean isAllDays() {
        return Day.all().equals(days);
    }

    /**
     * Changes the state and notifies the observers if it differs from the current one
     *
     * @param state
     */
    void changeState(State state) {

        // A call with the current state does nothing, so observers fire only on real transitions.
        if (this.state != state) {
            this.state = state;
            notifyStateChange();
        }
    }

    /**
     * Adds an observer to the list of observers get notified whenever the state value changes.
     * @param stateObserver observer
     */
    public void addStateObserver(ItemStateObserver stateObserver) {
        if (stateObservers == null) stateObservers = Maps.newHashMap();
        // Two observers of the same class share one key, so the later replaces the earlier.
        stateObservers.put(stateObserver.getClass().hashCode(), stateObserver);
    }

    /**
     * Removes observer from the list of observers
     * @param stateObserver observer
     */
    public void removeStateObserver(ItemStateObserver stateObserver) {
        // Removes whichever observer of that class is stored, even if it is a different instance.
        stateObservers.remove(stateObserver.getClass().hashCode());
    }

    /**
     * Clears all observers from the list of observers
     */
    public void clearStateObservers() {
        if (stateObservers == null) {
            stateObservers = Maps.newHashMap();
        } else {
            stateObservers.clear();
        }
    }

    /**
     * Loop call the observers to notify them about the state change value of the item
     */
    protected void notifyStateChange() {
        if (stateObservers == null) stateObservers = Maps.newHashMap();
        // Observers run synchronously, in the map's iteration order.
        for (ItemStateObserver stateObserver : stateObservers.values()) {
            stateObserver.onStateChanged(this);
        }
    }

    public void toggle() {
        this.changeState(this.state.toggle());
    }

    public boolean isOn() {
        return State.ON.equals(state);
    }

    public void on() {
        this.changeState(State.ON);
    }

    public void off() {
        this.changeState(State.OFF);
    }


    public String toString() {

        if (this.startTime == null || this.endTime == null) {
            return "No time set";
        } else {
            // Sunrise takes precedence over sunset when both claim the same end, as in the
            // effective-time methods.
            String start = this.sunrise == SunsetSunriseType.START ? "sunrise" : this.sunset == SunsetSunriseType.START ? "sunset" : this.startTime.toString();
            String end = this.sunrise == SunsetSunriseType.END ? "sunrise" : this.sunset == SunsetSunriseType.END ? "sunset" : this.endTime.toString();

            return this.name + ": " + start + " to " + end;
        }

    }

    @SuppressLint("DefaultLocale")
    public CharSequence getTimeLabel(Resources resources, boolean slashSeparator) {
        // Used as a format string that receives the start text and then the end text.
        String text = resources.getString(R.string.valid_time_legend);

        if (!hasValidTiming()) {
            text = resources.getString(R.string.set_time_legend);
        } else {

            String startTimeText = getEffectiveStartTime().toLongString();
            String endTimeText = getEffectiveEndTime().toLongString();

            // Sun ends show the sun word instead of a clock time; sunrise is checked first, so
            // when both types mark the same end the sunset word overwrites it.
            if (isSunrise()) {
                if (SunsetSunriseType.START.equals(getSunrise())) {
                    startTimeText = resources.getString(R.string.sunrise);
                } else {
                    endTimeText = resources.getString(R.string.sunrise);
                }
            }

            if (isSunset()) {
                if (SunsetSunriseType.START.equals(getSunset())) {
                    startTimeText = resources.getString(R.string.sunset);
                } else {
                    endTimeText = resources.getString(R.string.sunset);
                }
            }

            // Both parts are lowercased with the default locale, which the lint suppression above
            // allows.
            text = String.format(text, startTimeText.toLowerCase(), endTimeText.toLowerCase());
        }

        return text;
    }

    @Override
    public int hashCode() {
        // Mixes effective times, summed day ordinals and name: 08:30 to 17:00 on MONDAY and
        // TUESDAY gives (8+30+17+0)*(1+2)=165 plus the name's hash. SUNDAY alone sums to 0 and
        // leaves timing unmultiplied. Sun-based times come from today's data, so the hash can
        // change from day to day.
        int timing = getEffectiveStartTime().getHour() + getEffectiveStartTime().getMinute() + getEffectiveEndTime().getHour() + getEffectiveEndTime().getMinute();
        int daysValue = 0;

        for (Day day : getDays()) {
            daysValue += day.ordinal();
        }

        if (daysValue > 0) {
            timing *= daysValue;
        }

        timing += this.name.hashCode();

        return timing;
    }

    public boolean equalsPeriod(Schedule other) {
        boolean equal = getName().equals(other.getName());
        equal = equal && getEffectiveStartTime().equals(other.getEffectiveStartTime());
        equal = equal && getEffectiveEndTime().equals(other.getEffectiveEndTime());
        // Equal sizes plus every other day found in ours means the same set of days when neither
        // list repeats a day.
        equal = equal && other.getDays().size() == getDays().size();

        if (equal) {
            // Check days
            for (Day day : other.getDays()) {
                if (!getDays().contains(day)) {
                    equal = false;
                    break;
                }
            }
        }

        return equal;
    }

    public Schedule copy() {
        // The constructor wraps the times in new Time objects; days and items become new lists
        // holding the same elements, and observers are not carried over.
        Schedule copy = new Schedule(aviId, startTime, endTime, location);
        copy.name = name;
        copy.state = state;
        copy.days = Lists.newArrayList(days);
        copy.sunrise = sunrise;
        copy.sunset = sunset;

        // Fills a null item list on this schedule, not only on the copy.
        if (operableItems == null) operableItems = Lists.newArrayList();

        copy.operableItems = Lists.newArrayList(operableItems);

        return copy;

    }

    /**
     * Returns the date for the next starting event
     *
     * @return
     */
    public Date getNextStartDate() {
        return getNextDateToExecute(false);
    }

    /**
     * Returns the date representing the next end event
     *
     * @return
     */
    public Date getNextEndDate() {
        return getNextDateToExecute(true);
    }

    private Date getNextDateToExecute(Boolean end) {
        // Get minutes to execute
        long time = DateUtils.get().now().getTime() + minutesToExecute(end) * 60L * 1000;
        return new Date(time);
    }

    /**
     * Returns minutes from now to the nearest start (end false) or end (end true) over the coming
     * week, taking the smallest over all seven weekdays; Integer.MAX_VALUE when days is empty.
     */
    public int minutesToExecute(Boolean end) {
        int today = DateUtils.get().calendar().get(Calendar.DAY_OF_WEEK);
        Time time = Time.timeFromDate(DateUtils.get().now());
        Day iday = Day.valueForDate(today);

        int minMinutes = Integer.MAX_VALUE;

        // day runs over the Calendar constants 1 to 7, SUNDAY to SATURDAY. With today Thursday
        // (5), Saturday (7) gives 2*1440 minutes, Monday (2) gives (7-3)*1440=5760 to next week,
        // and Thursday itself gives 0 before the time of day is added.
        for (int day = 1; day <= 7; day++) {
            Day dday = Day.valueForDate(day);
            int minutes = Integer.MAX_VALUE;

            if (days.contains(dday)) {
                minutes = 0;
                // Get relative difference in days
                if (iday.isAfter(dday)) {
                    // Calculate minutes until dday later this week
                    minutes = (day - today) * Time.MINUTES_PER_DAY;
                } else if (!dday.equals(iday)) {
                    // Calculate minutes until dday next week
                    minutes = (7 - (today - day)) * Time.MINUTES_PER_DAY;
                }

                // Add minutes in current day
                if (end) {
                    if (isTwoDaysSchedule()) {
                        // An end on the following day adds one day: for 22:00 to 06:00 on MONDAY
                        // the end is counted from Tuesday.
                        minutes += Time.MINUTES_PER_DAY;
                    }

                    if (getEffectiveEndTime().isGreaterThan(time)) {
                        minutes += getEffectiveEndTime().totalMinutes() - time.totalMinutes();
                    } else {
                        minutes -= time.totalMinutes() - getEffectiveEndTime().totalMinutes();
                    }

                } else {
                    if (getEffectiveStartTime().isGreaterThan(time)) {
                        minutes += getEffectiveStartTime().totalMinutes() - time.totalMinutes();
                    } else {
                        minutes -= time.totalMinutes() - getEffectiveStartTime().totalMinutes();
                    }
                }

                // Sanity check
                if (minutes < 0) {
                    // A time already passed today wraps to the same weekday next week: at 10:00
                    // with a start of 08:00 today, -120 becomes 9960.
                    minutes += Time.MINUTES_PER_DAY * 7;
                }
            }

            // check if it's the end time for two days schedule
            if (end && isTwoDaysSchedule()) {
                // Takes the weekday before the loop's day, with SUNDAY (1) mapping to SATURDAY
                // (7). When that day is yesterday and listed, and the end is still ahead today,
                // the count becomes just the minutes left: for 22:00 to 06:00 on MONDAY at Tuesday
                // 02:00 it is 360-120=240.
                Day nextDay = Day.valueForDate(day == 1 ? 7 : day - 1);

                if (days.contains(nextDay) && Day.valueForYesterday().equals(nextDay) && getEffectiveEndTime().isGreaterThan(time)) {
                    minutes = getEffectiveEndTime().totalMinutes() - time.totalMinutes();
                }
            }

            if (minutes < minMinutes) {
                // Keeps the smallest count, so the nearest listed weekday wins.
                minMinutes = minutes;
            }
        }

        return minMinutes;
    }

    /**
     * Checks if the schedule is active
     *
     * @return boolean value indicating if this schedule is active
     */
    public boolean isActive() {
        // Check state of schedule, should be ON
        if (isOn() && isValid()) {
            // Get today
            Date now = new Date();
            Day today = Day.valueForDate(now);
            Day yesterday = Day.valueForYesterday();


            // First analyze ordinal of end and start times
            Time currentTime = Time.timeFromDate(now);
            // Positive means the end lies after the start on the same day; zero or negative is
            // handled as crossing midnight, e.g. 23:00 to 07:00 gives 420-1380=-960.
            int totalMinutes = getEffectiveEndTime().totalMinutes() - getEffectiveStartTime().totalMinutes();

            // Get schedule between days, e. j. start = 23:00 and end 07:00
            int minutesTodayWithStart = currentTime.totalMinutes() - getEffectiveStartTime().totalMinutes();

            // Same-day schedules are active only when today is listed and now is after the start
            // and before the end; otherwise the method falls through to false.
            if (totalMinutes > 0) {
                // Probably related to current day
                if (days.contains(today)) {
                    // Only check current time with start
                    boolean active = currentTime.isGreaterThan(getEffectiveStartTime());

                    if (getEffectiveEndTime().isGreaterThan(currentTime)) {
                        active = active && true;
                    } else {
                        active = false;
                    }

                    return active;
                }
            } else {
                // Evening part of an overnight schedule: today is listed and now is past both
                // start and end, e.g. 23:30 for 23:00 to 07:00. Exactly at the start minute
                // neither branch applies and the result is false.
                if (minutesTodayWithStart > 0 && days.contains(today)) {
                    // Today in schedule, check only toady's time with startTime
                    boolean active = currentTime.isGreaterThan(getEffectiveStartTime());

                    if (currentTime.isGreaterThan(getEffectiveEndTime())) {
                        active = active && true;
                    } else {
                        active = false;
                    }

                    return active;
                } else if (minutesTodayWithStart < 0 && days.contains(yesterday)) {
                    // Schedule started yesterday and spans past midnight
                    boolean active = getEffectiveStartTime().isGreaterThan(currentTime);

                    // Morning part: yesterday is listed and now is before both start and end, e.g.
                    // Monday 02:00 for 23:00 to 07:00 listed on SUNDAY.
                    if (getEffectiveEndTime().isGreaterThan(currentTime)) {
                        active = active && true;
                    } else {
                        active = false;
                    }

                    return active;
                }
            }
        }

        // Reached when off, invalid, or no branch matched.
        return false;
    }

    /**
     * Getters & setters
     */
    public SunsetSunriseType getSunrise() {
        return sunrise;
    }

    public SunsetSunriseType getSunset() {
        return sunset;
    }

    public boolean isSunrise() {
        // Null and NONE both count as no sunrise.
        return !SunsetSunriseType.NONE.equals(sunrise) && sunrise != null;
    }

    public void setSunrise(SunsetSunriseType sunrise) {
        this.sunrise = sunrise;
    }

    public boolean isSunset() {
        return !SunsetSunriseType.NONE.equals(sunset) && sunset != null;
    }

    public void setSunset(SunsetSunriseType sunset) {
        this.sunset = sunset;
    }

    public boolean isSunriseSunset() {
        return isSunrise() || isSunset();
    }

    public Boolean isTwoDaysSchedule() {
        // True when the effective start is later than the effective end, e.g. 22:00 to 06:00.
        return getEffectiveStartTime().isGreaterThan(getEffectiveEndTime());
    }


    public List<OperableItem> getOperableItems() {
        return this.operableItems;
    }

    public void setOperableItems(List<OperableItem> operableItems) {
        // Stores the caller's list itself; the items in it are not told about this schedule.
        this.operableItems = operableItems;
    }

    public void addOperableItem(OperableItem operableItem) {
        addOperableItem(operableItem, true);
    }

    public void addOperableItem(OperableItem operableItem, boolean cascade) {
        if (this.operableItems == null) this.operableItems = Lists.newArrayList();

        // Called even when the item is already listed, while the list itself stays free of
        // duplicates.
        operableItem.addSchedule(this);

        if (!this.operableItems.contains(operableItem)) {
            this.operableItems.add(operableItem);
        }


        // Cascading removes from this schedule every schedules-V2 device reached through the added
        // group, or through a scene's member groups and its other members, each removal cascading
        // in turn.
        if (cascade) {
            if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {

                Group group = (Group) operableItem;

                for (Device device : group.getDevices()) {
                    if (device.usesSchedulesV2()) {
                        this.removeOperableItem(device, true);
                    }
                }

            } else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)) {

                Scene scene = (Scene) operableItem;

                for (OperableItem scenableItem : scene.getMembersItem()) {

                    if (scenableItem.getTypeTag().equals(Item.Tag.GROUP)) {

                        Group group = (Group) scenableItem;

                        for (Device device : group.getDevices()) {

                            if (device.usesSchedulesV2()) {
                                this.removeOperableItem(device, true);
                            }
                        }
                    } else {

                        OperableItem item = scenableItem;

                        if (item.usesSchedulesV2()) {
                            this.removeOperableItem(item, true);
                        }
                    }

                }
            }
        }
    }

    public void removeOperableItem(OperableItem operableItem) {
        removeOperableItem(operableItem, true);
    }

    public void removeOperableItem(OperableItem operableItem, boolean cascade) {

        // Without an item list nothing happens, not even the item's removeSchedule call.
        if (this.operableItems == null) return;

        // The item drops this schedule before the list check, so this runs even when the item was
        // not listed.
        operableItem.removeSchedule(this);
        if (this.operableItems.contains(operableItem)) {
            this.operableItems.remove(operableItem);
        }

        // Same traversal as in addOperableItem, removing schedules-V2 devices reached through
        // groups and scenes.
        if (cascade) {
            if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {

                Group group = (Group) operableItem;

                for (Device device : group.getDevices()) {
                    if (device.usesSchedulesV2()) {
                        this.removeOperableItem(device, true);
                    }
                }

            } else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)) {

                Scene scene = (Scene) operableItem;

                for (OperableItem scenableItem : scene.getMembersItem()) {

                    if (scenableItem.getTypeTag().equals(Item.Tag.GROUP)) {

                        Group group = (Group) scenableItem;

                        for (Device device : group.getDevices()) {

                            if (device.usesSchedulesV2()) {
                                this.removeOperableItem(device, true);
                            }
                        }
                    } else {

                        OperableItem item = scenableItem;

                        if (item.usesSchedulesV2()) {
                            this.removeOperableItem(item, true);
                        }
                    }
                }
            }
        }
    }

    public void removeAllOperableItems() {
        // Detaches this schedule from each item but leaves operableItems itself unchanged.
        for (OperableItem operableItem : this.operableItems) {
            operableItem.removeSchedule(this);
        }
    }

}
