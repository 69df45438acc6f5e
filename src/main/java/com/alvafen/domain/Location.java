/*
 * Keeps one site's state as received from server pushes: its name, passphrase, coordinate, time
 * zone and DST offsets, and schedule-migration marker, along with its items, schedules, favorites
 * and monthly sunrise/sunset data. fillData and update copy a LocationDTO into the fields and post
 * a LocationUpdateEvent for coordinates. Every typed item query filters the single items list by
 * Tag and casts through ItemTransformFunction. getOperableItems also narrows the result by the
 * current user's group and scene access. New device and group ids continue past the current
 * maximum, while scene and schedule ids take the first free slot up to a permission-dependent
 * limit.
 */
package com.alvafen.domain;

import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.function.EntityTransformToIdFunction;
import com.alvafen.domain.function.ItemTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.predicate.ItemTagPredicate;
import com.alvafen.domain.predicate.ScheduleIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.util.DateUtils;
import com.google.common.primitives.Ints;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class Location extends Entity {
    /**
     * Per-item schedule cap used by getMaxSchedules(OperableItem) for items that do not use
     * schedules V2.
     */
    private static final int MAX_SCHEDULES_LEGACY = 7;
    private static final int MAX_SCHEDULES_V2 = 10;
    private static final int MAX_SCENES_V2 = 10;

    private static String TAG = Location.class.getSimpleName();
    @Expose
    protected String name;
    @Expose
    protected String passphrase;
    @Expose
    protected GeoCoordinate coordinate;
    @Expose
    protected List<Item> items = Lists.newArrayList();
    @Expose
    private List<Schedule> schedules = Lists.newArrayList();
    @Expose
    private List<Favorite> favorites = Lists.newArrayList();
    /**
     * Both offsets are overwritten by every fillData and update call, with no null check.
     */
    @Expose
    protected int timeZoneOffset;
    @Expose
    protected int dstOffset;
    /**
     * A non-null, non-empty value means schedules are migrated; a DTO only overwrites it when it
     * carries a non-null value.
     */
    @Expose
    protected String scheduleMigratedOn;
    protected PermissionsManager permissionsManager;
    /**
     * Indexed by Calendar.MONTH, so it holds one entry per month, with January at index 0.
     */
    private List<SunConfiguration> sunriseSunset = Lists.newArrayList();
    
    private EventManager eventManager = new EventManager();

    public Location(Context context) {
        super(1);
        setPermissionsManager(context);
    }

    public void setPermissionsManager(Context context) {
        this.permissionsManager = PermissionsManager_.getInstance_(context);
    }

    /**
     * Full load: name is overwritten even when the DTO's name is null, a null or empty passphrase
     * keeps the stored one, and the event is posted whenever both latitude and longitude are
     * present, changed or not.
     */
    public void fillData(PushChangesResponse.LocationDTO locationDTO) {
        aviId = locationDTO.getId();
        name = locationDTO.getName();
        if (locationDTO.getLatitude() != null && locationDTO.getLongitude() != null) {
            coordinate = GeoCoordinate.create(locationDTO.getLatitude(), locationDTO.getLongitude());
            eventManager.post(new LocationUpdateEvent(getCoordinate()));
        }
        if (!Strings.isNullOrEmpty(locationDTO.getPassphrase())) {
            passphrase = locationDTO.getPassphrase();
        }
        dstOffset = locationDTO.getDst();
        timeZoneOffset = locationDTO.getTimeZone();
        if (locationDTO.getScheduleMigrated() != null) {
            scheduleMigratedOn = locationDTO.getScheduleMigrated();
        }
    }

    /**
     * Partial merge: a null name keeps the current one, the passphrase is never touched, and the
     * event is posted only when the new coordinate differs from the stored one, e.g. a repeated
     * push of the same latitude and longitude posts nothing.
     */
    public void update(PushChangesResponse.LocationDTO locationDTO) {
        setAviId(locationDTO.getId());
        if (locationDTO.getName() != null) {
            name = locationDTO.getName();
        }
        if (locationDTO.getLatitude() != null && locationDTO.getLongitude() != null) {
            GeoCoordinate newCoordinate = GeoCoordinate.create(locationDTO.getLatitude(), locationDTO.getLongitude());
            if (!newCoordinate.equals(getCoordinate())) {
                coordinate = newCoordinate;
                eventManager.post(new LocationUpdateEvent(getCoordinate()));
            }
        }
        dstOffset = locationDTO.getDst();
        timeZoneOffset = locationDTO.getTimeZone();
        if (locationDTO.getScheduleMigrated() != null) {
            scheduleMigratedOn = locationDTO.getScheduleMigrated();
        }
    }

    public String getName() {
        return name;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public boolean hasCoordinate() {
        return getCoordinate() != null;
    }

    /**
     * Sets the coordinate directly and posts no LocationUpdateEvent, unlike fillData and update.
     */
    public void updateCoordinate(double latitude, double longitude) {
        coordinate = GeoCoordinate.create(latitude, longitude);
    }

    /**
     * Also points the item back at this location.
     */
    public void addItem(Item item) {
        items.add(item);
        item.setLocation(this);
    }

    /**
     * The favorite keyed by the item's aviId is removed through FavoriteManager before the item
     * leaves the list; the item's back-reference is left as is.
     */
    public void removeItem(Item item) {
        FavoriteManager favoriteManager = FavoriteManager_.getInstance_(AviOnApplication.getInstance());
        favoriteManager.removeFavorite(this, new Favorite(item.getAviId()));
        items.remove(item);
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Returns null when no item with that tag and id exists.
     */
    public Item getItem(final Tag tag, final int aviId) {
        return Iterables.tryFind(getItems(tag), (Predicate<Item>) Predicates.and(new ItemTagPredicate(tag), new ItemIdPredicate(aviId))).orNull();
    }

    /**
     * Filters a copy of items, so the returned list is a snapshot that later adds or removes do
     * not change; a null tag returns every item.
     */
    public List<Item> getItems(Tag tag) {
        return Lists.newArrayList(Iterables.filter(Lists.newArrayList(items), (tag == null) ? Predicates.alwaysTrue() : new ItemTagPredicate(tag)));
    }

    public Schedule getSchedule(int aviId) {
        return Iterables.tryFind(getSchedules(), new ScheduleIdPredicate(aviId)).orNull();
    }

    public OperableItem getOperableItem(int aviId) {
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(aviId)).orNull();
    }

    /**
     * With both group and scene access this returns every OperableItem; with one of them, devices
     * plus that kind; with neither, devices alone. Each result is sorted by UnitIdComparator.
     */
    public List<OperableItem> getOperableItems() {
        
        if (User.getInstance().hasGroupsAccess() && User.getInstance().hasScenesAccess()) {
            return getAllOperableItems();
        }
        else if (User.getInstance().hasGroupsAccess()) {
            return FluentIterable.from(getDevices()).transform(new ItemTransformFunction()).append(getGroups()).toSortedList(new UnitIdComparator());
        }
        else if (User.getInstance().hasScenesAccess()) {
            return FluentIterable.from(getDevices()).transform(new ItemTransformFunction()).append(getScenes()).toSortedList(new UnitIdComparator());
        }
        
        return FluentIterable.from(getDevices()).transform(new ItemTransformFunction()).toSortedList(new UnitIdComparator());
    }

    /**
     * Ignores user access and keeps every item whose class implements OperableItem.
     */
    public List<OperableItem> getAllOperableItems() {
        return FluentIterable.from(getItems()).filter(OperableItem.class).toSortedList(new UnitIdComparator());
    }
    
    public List<HardwareDescriptorable> getAllHardwareDescriptorables() {        
        return FluentIterable.from(getItems()).filter(HardwareDescriptorable.class).toList();
    }
    
    /**
     * Returns the first item whose hardware descriptor matches the MAC by compareMacAddress, or
     * absent when none does.
     */
    public Optional<HardwareDescriptorable> getHardwareDescriptorable(final String mac) {
        return Iterables.tryFind(getAllHardwareDescriptorables(), new Predicate<HardwareDescriptorable>() {
            @Override
            public boolean apply(HardwareDescriptorable hardwareDescriptorable) {
                return hardwareDescriptorable.getHardwareDescriptor().compareMacAddress(mac);
            }
        });
    }

    /**
     * Groups come first, then devices, each duplicated through copyOperableItem, so edits to the
     * result do not reach the stored items until updateDeviceAndGroupsItems is called with it.
     */
    public List<OperableItem> getDevicesAndGroupsCopy() {
        List<OperableItem> result = Lists.newArrayList();
        for (Group group : getGroups()) {
            result.add(group.copyOperableItem(group));
        }
        for (Device device : getDevices()) {
            result.add(device.copyOperableItem(device));
        }
        return result;
    }

    /**
     * Drops the current devices and groups by equals, then appends the given list at the end;
     * items with other tags stay, so item order can change.
     */
    public void updateDeviceAndGroupsItems(List<OperableItem> operableItems) {
        items.removeAll(getDevices());
        items.removeAll(getGroups());
        items.addAll(operableItems);
    }

    /**
     * Lists.transform gives a lazy view over the tag-filtered snapshot, so the cast is applied on
     * each element read.
     */
    public List<Device> getDevices() {
        return Lists.transform(getItems(Tag.DEVICE), new ItemTransformFunction());
    }

    public List<Controller> getControllers() {
        return Lists.transform(getItems(Tag.CONTROLLER), new ItemTransformFunction());
    }

    public List<Group> getGroups() {
        return Lists.transform(getItems(Tag.GROUP), new ItemTransformFunction());
    }

    public List<Rab> getRabs() {
        return Lists.transform(getItems(Tag.RAB), new ItemTransformFunction());
    }

    public List<Scene> getScenes() {
        return Lists.transform(getItems(Tag.SCENE), new ItemTransformFunction());
    }

    /**
     * Sorts the stored list in place when it is out of order and returns it live: a sort counts as a
     * change, so one on every read would stop another thread walking the list. Integer.compare keeps
     * large position values from overflowing as a subtraction would.
     */
    public List<Favorite> getFavorites() {
        Ordering<Favorite> byPosition = Ordering.from(new Comparator<Favorite>() {
            @Override
            public int compare(Favorite lhs, Favorite rhs) {
                return Integer.compare(lhs.getPosition(), rhs.getPosition());
            }
        });
        if (!byPosition.isOrdered(Lists.newArrayList(favorites))) {
            Collections.sort(favorites, byPosition);
        }

        return favorites;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public Optional<Item> findItem(final int aviId) {
        return Iterables.tryFind(getItems(), new ItemIdPredicate(aviId));
    }

    public Optional<Rab> findRab(final int aviId) {
        return Iterables.tryFind(getRabs(), new ItemIdPredicate(aviId));
    }

    public Optional<OperableItem> findOperableItem(final int aviId) {
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(aviId));
    }
    
    public Optional<OperableItem> findAllOperableItem(final int aviId) {
        return Iterables.tryFind(getAllOperableItems(), new ItemIdPredicate(aviId));
    }

    public Item findItem(ItemLocator itemLocator) {
        return getItem(itemLocator.getTag(), itemLocator.getKey());
    }

    public OperableItem findOperableItem(ItemLocator itemLocator) {
        Item item = getItem(itemLocator.getTag(), itemLocator.getKey());
        if (!(item instanceof OperableItem)) {
            return null;
        }
        return (OperableItem) item;
    }

    /**
     * Devices, controllers and RABs share one id range, so the largest next id across the three
     * tags wins. For example, devices up to 32900, no controllers (32896) and RABs up to 32910
     * give 32911.
     */
    public int getNextDeviceId() {
        int result = getNextItemId(32896, Tag.DEVICE);
        result = Math.max(result, getNextItemId(32896, Tag.CONTROLLER));
        result = Math.max(result, getNextItemId(32896, Tag.RAB));

        return result;
    }

    public int getNextGroupId() {
        return getNextItemId(256, Tag.GROUP);
    }

    /**
     * Returns the largest aviId plus one rather than filling gaps, or minId when no item has the
     * tag. Items {257, 300} give 301.
     */
    private int getNextItemId(int minId, Tag tag) {
        Collection<Item> collection = getItems(tag);
        if (!collection.isEmpty()) {
            Item maxItem = Collections.max(collection, new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return Ints.compare(lhs.getAviId(), rhs.getAviId());
                }
            });
            return maxItem.getAviId() + 1;
        }
        return minId;
    }

    /**
     * Picks the lowest free id from 1 to getMaxScenes; used ids {1, 2, 4} give 3.
     */
    public int getNextSceneId() {
        List<Integer> usedSceneIds = Lists.transform(getScenes(), new EntityTransformToIdFunction());
        return getUnusedId(1, getMaxScenes(), usedSceneIds);
    }

    public int getNextScheduleId() {
        List<Integer> usedScheduleIds = Lists.transform(getSchedules(), new EntityTransformToIdFunction());
        return getUnusedId(1, getMaxSchedules(), usedScheduleIds);
    }

    /**
     * Linear scan from minId to maxId inclusive. When every id is taken, e.g. 1 to 10 all used
     * with maxId 10, it returns Integer.MIN_VALUE, which callers must check before using the id.
     */
    private int getUnusedId(int minId, int maxId, List<Integer> usedIds) {
        for (int candidate = minId; candidate <= maxId; candidate++) {
            if (!usedIds.contains(candidate)) {
                return candidate;
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * The null check is needed because setSunriseSunset accepts null.
     */
    public boolean hasSunriseSunset() {
        return sunriseSunset != null && !sunriseSunset.isEmpty();
    }

    public List<SunConfiguration> getSunriseSunset() {
        return sunriseSunset;
    }

    public void setSunriseSunset(List<SunConfiguration> sunriseSunset) {
        this.sunriseSunset = sunriseSunset;
    }

    /**
     * Wraps today's entry in a copy corrected to the given time zone. If that conversion throws
     * ParseException or IndexOutOfBoundsException, the uncorrected entry is returned, and a null
     * entry stays null.
     */
    public SunConfiguration getSunConfigurationForToday(TimeZone timeZone) {
        SunConfiguration sunConfiguration = getSunConfigurationForToday();
        if (sunConfiguration != null) {
            try {
                sunConfiguration = new SunConfiguration(sunConfiguration, timeZone);
            } catch (ParseException | IndexOutOfBoundsException e) {
                // keep the configuration without timezone correction
            }
        }
        return sunConfiguration;
    }

    public SunConfiguration getSunConfigurationForToday() {
        try {
            // Calendar.MONTH is zero-based, so a list with fewer entries than the current month
            // index plus one falls into the catch and yields null.
            int index = DateUtils.get().calendar().get(Calendar.MONTH);
            if (sunriseSunset != null) {
                return sunriseSunset.get(index);
            }
        } catch (IndexOutOfBoundsException e) {
            // no configuration for the current month
        }

        return null;
    }

    /**
     * True when at least one RAB reports connected; false when there are none.
     */
    public boolean hasRabOnline() {
        return Iterables.any(getRabs(), new Predicate<Rab>() {
            @Override
            public boolean apply(Rab item) {
                return item.isConnected();
            }
        });
    }

    /**
     * Appends without checking the schedule limit or for duplicate ids.
     */
    public void addSchedule(Schedule schedule) {
        schedules.add(schedule);
    }

    public Schedule createSchedule() {
        Schedule schedule = Schedule.createDefault(this);
        addSchedule(schedule);
        return schedule;
    }

    public void removeSchedule(Schedule schedule) {
        getSchedules().remove(schedule);
    }

    public Schedule createSchedule(Time onTime, Time offTime) {
        Schedule schedule = new Schedule(onTime, offTime, this);
        addSchedule(schedule);
        return schedule;
    }

    /**
     * Returns 20 with the 20-schedule permission, otherwise MAX_SCHEDULES_V2.
     */
    public int getMaxSchedules() {
        if (permissionsManager.isScheduleLimit20()) {
            return 20;
        }
        else if(permissionsManager.isScheduleLimit10()) {
            return MAX_SCHEDULES_V2;
        } else {
            return MAX_SCHEDULES_V2;
        }
    }

    /**
     * Items on legacy schedules are capped at 7 regardless of permissions.
     */
    public int getMaxSchedules(OperableItem operableItem) {
        boolean supportsSchedulesV2 = operableItem.usesSchedulesV2();
        return supportsSchedulesV2 ? getMaxSchedules() : MAX_SCHEDULES_LEGACY;
    }
    
    /**
     * Returns 20 with the 20-scene permission, otherwise MAX_SCENES_V2.
     */
    public int getMaxScenes() {
        if(permissionsManager.isSceneLimit20()) {
            return 20;
        }
        else if(permissionsManager.isSceneLimit10()) {
            return MAX_SCENES_V2;
        } else {
            return MAX_SCENES_V2;
        }
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public int getDstOffset() {
        return dstOffset;
    }

    public void setDstOffset(int dstOffset) {
        this.dstOffset = dstOffset;
    }

    public boolean isScheduleMigrated() {
        return !Strings.isNullOrEmpty(scheduleMigratedOn);
    }

    public String getScheduleMigratedOn() {
        return scheduleMigratedOn;
    }

    public void setScheduleMigratedOn(String scheduleMigratedOn) {
        this.scheduleMigratedOn = scheduleMigratedOn;
    }
}
