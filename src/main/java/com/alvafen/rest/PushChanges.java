/*
 * Builds batches of change records that describe edits to locations, devices, groups, controllers,
 * scenes, schedules and countdowns, carried by Gson-annotated fields: a list of Change entries
 * plus an updated_at value read from User when the batch is created. Static factories create a
 * PushChanges, build one or more Change objects, fill each Change's data map with keys from the
 * string constants and append it. The Change constructor stamps the action, object type, creation
 * time, location id and a channel of "mesh" for local edits or "remote" otherwise. Item builders
 * go through createItemPushChanges or createOperableItemStatePushChange, which put the avid and
 * then hand the type-specific keys to a FillPushChangesDataCallback. Batches can be merged with
 * updateChanges, and Change.equals lets callers spot repeated updates.
 */
package com.alvafen.rest;

import android.graphics.Color;
import android.webkit.URLUtil;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.domain.ControlledItem;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.User;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.NullOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.util.ColorsUtils;
import com.google.common.primitives.Shorts;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A batch of changes; the static factories return a fresh instance each time, so batches never
 * share a list unless setChanges is given one.
 */
public class PushChanges {

    /**
     * Action strings written into each scene-member map by updateSceneMember; a member whose
     * action matches ACTION_REMOVE, in any letter case, carries no state list.
     */
    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_UPDATE = "update";

    /**
     * Values written under target_type by the controller association builders, chosen from the
     * target's type tag.
     */
    public static final String CONTROLLER_TYPE_SCENE = "scene";
    public static final String CONTROLLER_TYPE_DEVICE = "device";
    public static final String CONTROLLER_TYPE_GROUP = "group";

    /**
     * The type, avid and index keys name the fields of each target map that
     * updateSceneControllerAssociationData appends; the three type values are what it picks from
     * the looked-up item.
     */
    public static final String SCENE_CONTROLLER_ACTION = "action";
    public static final String SCENE_CONTROLLER_TYPE_DEVICE = "device";
    public static final String SCENE_CONTROLLER_TYPE_GROUP = "group";
    public static final String SCENE_CONTROLLER_TYPE_SCENE = "scene";
    public static final String SCENE_CONTROLLER_TYPE = "type";
    public static final String SCENE_CONTROLLER_AVID = "avid";
    public static final String SCENE_CONTROLLER_INDEX = "index";
    public static final String SCENE_CONTROLLER_TARGETS = "targets";

    /**
     * Keys of controller association data; CONTROLLER_ACTIVE also appears inside the backlight and
     * eco sensor configuration maps, and CONTROLLER_DIM_VALUE holds the initial dimming in the
     * McWong sensor configuration.
     */
    public static final String CONTROLLER_ACTIVE = "active";
    public static final String CONTROLLER_TARGET_AVID = "target_avid";
    public static final String CONTROLLER_TARGET_TYPE = "target_type";
    public static final String CONTROLLER_DIM_VALUE = "motion_level";

    /**
     * SENSOR_CONTROLLER_CONFIG is the key under which all three sensor and backlight builders nest
     * their configuration map; the rest are the McWong sensor configuration keys.
     */
    public static final String SENSOR_CONTROLLER_CONFIG = "configuration";
    public static final String SENSOR_CONTROLLER_INITIAL_DELAY = "time_delay_1";
    public static final String SENSOR_CONTROLLER_FINAL_DELAY = "time_delay_2";
    public static final String SENSOR_CONTROLLER_FINAL_DIM = "dim_level";
    public static final String SENSOR_CONTROLLER_UPPER_LEVEL = "upper_level";
    public static final String SENSOR_CONTROLLER_LOWER_LEVEL = "lower_level";
    public static final String SENSOR_CONTROLLER_SENSITIVITY = "sensitivity";

    /**
     * Keys of the nested configuration map built by createCreeBacklightControllerAssociationData.
     */
    public static final String CREE_BACKLIGHT_COLOR_INDEX = "color_index";
    public static final String CREE_BACKLIGHT_INTENSITY = "intensity";
    public static final String CREE_BACKLIGHT_COLOR = "color";
    public static final String CREE_BACKLIGHT_TONE_IS_ON = "tone";

    /**
     * Keys of the nested configuration map built by createEcoSensorControllerAssociationData,
     * together with the event 1 and event 2 groups below.
     */
    public static final String SENSOR_PHOTOCELL_SENSITIVITY = "lux_sensitivity";
    public static final String SENSOR_MOTION_SENSITIVITY = "motion_sensitivity";
    public static final String SENSOR_DAYLIGHT_MODE = "daylight_mode";
    public static final String SENSOR_EVENT_2_ACTIVE = "event_2_active";

    public static final String SENSOR_EVENT_1_DURATION = "event_1_duration";
    public static final String SENSOR_EVENT_1_DIM = "event_1_dim";
    public static final String SENSOR_EVENT_1_CCT = "event_1_cct";

    public static final String SENSOR_EVENT_2_DURATION = "event_2_duration";
    public static final String SENSOR_EVENT_2_DIM = "event_2_dim";
    public static final String SENSOR_EVENT_2_CCT = "event_2_cct";


    /**
     * Keys of the scene member maps built by updateSceneMember; each state entry pairs a feature
     * name with a payload list of integers.
     */
    public static final String SCENE_MEMBERS = "members";
    public static final String SCENE_MEMBERS_ACTION = "action";
    public static final String SCENE_MEMBERS_TYPE = "type";
    public static final String SCENE_MEMBERS_TYPE_DEVICE = "device";
    public static final String SCENE_MEMBERS_TYPE_GROUP = "group";
    public static final String SCENE_MEMBERS_STATE = "state";
    public static final String SCENE_MEMBERS_STATE_FEATURE = "feature";
    public static final String SCENE_MEMBERS_STATE_PAYLOAD = "payload";
    /**
     * Feature names used both in scene member states and in the single-state maps built by
     * operableItemState.
     */
    public static final String FEATURE = "feature";
    public static final String FEATURE_DIM = "dim";
    public static final String FEATURE_POWER = "on_off";
    public static final String FEATURE_SCENE_ACTION = "action";
    public static final String FEATURE_RGB = "rgb";
    public static final String FEATURE_RGBW = "rgbw";
    public static final String FEATURE_WHITE = "white";
    public static final String FEATURE_CANDLELIGHT = "candlelight";
    public static final String FEATURE_FAN = "fan";

    /**
     * Keys of the transition map built by createTransition for a scene create.
     */
    public static final String SCENE_TRANSITION = "transition";
    public static final String SCENE_TRANSITION_START_MODE = "start_mode";
    public static final String SCENE_TRANSITION_ACTIVE = "active";
    public static final String SCENE_TRANSITION_DURATION = "duration";
    public static final String SCENE_TRANSITION_TARGET_SCENE_AVID = "target_scene_avid";

    /**
     * Keys of the wrapper that operableItemState returns: a state list holding one feature/payload
     * map.
     */
    public static final String PAYLOAD = "payload";
    public static final String STATE = "state";

    /**
     * Keys of countdown change data; the action and type values are lower-cased enum names.
     */
    public static final String COUNTDOWN_TARGET_ACTION = "action";
    public static final String COUNTDOWN_TARGET_TYPE = "target_type";
    public static final String COUNTDOWN_TARGET_AVID = "target_avid";
    public static final String COUNTDOWN_TARGET_TIMER = "stimer";
    public static final String COUNTDOWN_TARGET_REMAINING = "remaining";

    /**
     * Keys of location change data; latitude and longitude are written even when null so every
     * location create or update has the same key set.
     */
    public static final String LOCATION_LATITUDE = "latitude";
    public static final String LOCATION_LONGITUDE = "longitude";
    public static final String LOCATION_TIME_ZONE = "timezone";
    public static final String LOCATION_DST = "dst";
    /**
     * Key under which the schedule builders store the schedule's id, where other builders use
     * avid.
     */
    public static String SCHEDULE_ID = "schedule_id";
    public static final String SCHEDULE_START = "start";
    public static final String SCHEDULE_END = "end";
    public static final String SCHEDULE_SUNRISE = "sunrise";
    public static final String SCHEDULE_SUNSET = "sunset";
    /**
     * Key of the location update sent by migrateScheduleLocationUpdateChange.
     */
    public static String SCHEDULES_MIGRATION = "schedules_v2_migrated_with";
    public static final String SCHEDULE_DAYS = "days";
    public static final String SCHEDULE_RANGE = "range";

    /**
     * Key of the list of schedule ids that associateSchedulesChange sends for an item.
     */
    public static String SCHEDULES = "schedules";


    /**
     * Channel values picked by the Change constructor from its isLocal flag.
     */
    private static String CHANNEL_VALUE_REMOTE = "remote";
    private static String CHANNEL_VALUE_MESH = "mesh";
    /**
     * Nearly every builder puts the object's id under this key first; Change.equals uses it to
     * tell which object an update is about.
     */
    public static final String AVID = "avid";
    public static final String NAME = "name";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String FIRM_VERSIONS = "versions";
    public static final String MESH_STATUS = "mesh_status";
    public static final String MESH_STATUS_AVAILABLE = "available";
    public static final String MESH_STATUS_NO_BATTERY = "no_battery";
    public static final String MESH_STATUS_NOT_IN_RANGE = "not_in_mesh_range";
    public static final String MESH_STATUS_DFU = "dfu";
    public static final String FAVORITE_POSITION = "favorite";

    /**
     * Power payload values: off always sends 0, on sends 1 only for items without dimming support.
     */
    private static int ON_VALUE = 1;
    private static int OFF_VALUE = 0;
    /**
     * Key of the device id list sent when a group is created.
     */
    public static final String GROUP_DEVICES = "devices";

    /**
     * Key for the product code; with MAC_ADDRESS, FIRM_VERSIONS and MESH_STATUS it forms the
     * hardware descriptor data sent on creation.
     */
    public static final String PRODUCT_CODE = "product_code";
    public static final String VENDOR_CODE = "vendor_code";
    public static final String THUMBNAIL = "thumbnail";

    public static final String RAB_ONLINE = "online";
    public static final String RAB_OFFLINE = "offline";
    public static final String RAB_UPDATING = "updating";
    public static final String RAB_AUTH_METHOD = "auth_method";
    public static final String RAB_SSID = "ssid";

    /**
     * Starts empty for every new instance; factories append to it through getChanges, and
     * setChanges swaps it out entirely.
     */
    @Expose
    private List<Change> changes = Lists.newArrayList();

    /**
     * Read from the User singleton once, when the instance is constructed, so it carries the value
     * current at build time rather than at send time.
     */
    @Expose
    @SerializedName("updated_at")
    private long lastUpdate = User.getInstance().getLastUpdate();

    /**
     * One change record; action, channel, type, creation time, data and location id are serialized
     * under the names shown.
     */
    public static class Change {

        /**
         * Holds a ChangesAction description, so "create", "update" or "delete" when set through
         * the constructor.
         */
        @Expose
        protected String action;
        /**
         * Either "mesh" or "remote", fixed by the constructor.
         */
        @Expose
        protected String channel;
        /**
         * Holds a ChangesType description such as "device" or "schedule".
         */
        @Expose
        @SerializedName("type_of_object")
        protected String typeOfObject;
        /**
         * Kept as the formatted string rather than a Date, so equals compares it textually with
         * one-second precision.
         */
        @Expose
        @SerializedName("created_at")
        protected String createdAt;
        /**
         * Null until setData is called; every factory here sets it before adding the change to a
         * batch.
         */
        @Expose
        protected Map<String, Object> data;

        /**
         * The location's id, which must also match for two changes to be equal.
         */
        @Expose
        @SerializedName("location_avid")
        protected int locationID;

        /**
         * The location must be non-null because its id is read here. For example, (DEVICE, UPDATE,
         * true, location) gives action "update", type_of_object "device" and channel "mesh", with
         * data still unset.
         */
        public Change(ChangesType changesType, ChangesAction action, boolean isLocal, Location location) {
            setAction(action.getDescription());
            setTypeOfObject(changesType.getDescription());
            setCreatedAt(new Date());
            setLocationID(location.getAviId());
            channel = isLocal ? CHANNEL_VALUE_MESH : CHANNEL_VALUE_REMOTE;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getTypeOfObject() {
            return typeOfObject;
        }

        public void setTypeOfObject(String typeOfObject) {
            this.typeOfObject = typeOfObject;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            // No time zone is set on the formatter, so the device's default zone is used and Z
            // appends its numeric offset; the US locale keeps the digits ASCII, and a new
            // formatter per call means none is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            this.createdAt = sdf.format(createdAt);
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }

        public int getLocationID() {
            return locationID;
        }

        public void setLocationID(int locationID) {
            this.locationID = locationID;
        }

        @Override
        public int hashCode() {
            // Sums the location id with the hashes of action and type, the three fields every
            // equal pair shares, so it stays consistent with equals; data is left out, so changes
            // of different objects of one type in one location fall into the same bucket.
            return getLocationID() + getAction().hashCode() + getTypeOfObject().hashCode();
        }

        @Override
        public boolean equals(Object otherObject) {
            Change change;
            // An update is a duplicate of another update when location, type, avid value (or
            // schedule_id value when avid is absent) and key set all match; the values under
            // those keys and createdAt are ignored. Any other
            // action also needs equal data and an equal createdAt string. Both changes must have
            // data set, since getData() is dereferenced without a check.
            return otherObject != null && otherObject instanceof Change &&
                    (change = (Change) otherObject).getLocationID() == getLocationID() &&
                    change.getAction().equals(getAction()) &&
                    change.getTypeOfObject().equals(getTypeOfObject()) &&
                    (change.getAction().equals(ChangesAction.UPDATE.getDescription()) ?
                            // Updates of the same object with the same keys are duplicates regardless of creation date
                            (getData().get(PushChanges.AVID) == null
                                    ? change.getData().get(PushChanges.AVID) == null &&
                                            (getData().get(PushChanges.SCHEDULE_ID) == null
                                                    ? change.getData().get(PushChanges.SCHEDULE_ID) == null
                                                    : getData().get(PushChanges.SCHEDULE_ID).equals(change.getData().get(PushChanges.SCHEDULE_ID)))
                                    : getData().get(PushChanges.AVID).equals(change.getData().get(PushChanges.AVID))) &&
                                    getData().keySet().equals(change.getData().keySet()) :
                            // Otherwise both the data and the creation date must match
                            change.getData().equals(getData()) && change.getCreatedAt().equals(getCreatedAt()));
        }
    }

    /**
     * The description is what goes into type_of_object; UNKNOWN is what getChangesType returns for
     * any tag it does not map.
     */
    public enum ChangesType {

        DEVICE("device"),
        LOCATION("location"),
        GROUP("group"),
        SCHEDULE("schedule"),
        CONTROLLER("controller"),
        RAB("rab"),
        SCENE("scene"),
        COUNTDOWN("countdown"),
        UNKNOWN("unknown");

        private String description;

        ChangesType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * The description fills Change.action, and the SerializedName values give the same strings if
     * the enum itself is serialized by Gson.
     */
    public enum ChangesAction {

        @SerializedName("create")
        CREATE("create"),
        @SerializedName("update")
        UPDATE("update"),
        @SerializedName("delete")
        DELETE("delete");

        private String description;

        ChangesAction(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * getChangesType is asked first, when the Change is constructed, and fillIn runs after the
     * avid is already in the map, so a callback can read or overwrite it.
     */
    private interface FillPushChangesDataCallback {
        ChangesType getChangesType();

        void fillIn(final ChangesAction action, Map<String, Object> data);
    }

    /**
     * Copies the given list into a new one, so later additions to this batch do not touch the
     * caller's list, though the Change objects themselves are shared.
     */
    public static PushChanges createPushChanges(List<Change> changes) {
        PushChanges push = new PushChanges();
        push.setChanges(Lists.newArrayList(changes));
        return push;
    }

    /**
     * The location avid is stored as a double while item builders store the int from getAviId;
     * since Change.equals compares avid values with equals, a Double and an Integer of the same
     * value do not match.
     */
    public static PushChanges createPushChanges(ChangesAction action, Location location,
            boolean local) {
        PushChanges push = new PushChanges();
        Change change = new Change(ChangesType.LOCATION, action, local, location);

        Map<String, Object> changeData = Maps.newHashMap();
        changeData.put(AVID, (double) location.getAviId());

        // A delete sends only the avid.
        if (action.equals(ChangesAction.CREATE) || action.equals(ChangesAction.UPDATE)) {
            // A null name becomes the text "null" through String.valueOf.
            changeData.put(NAME, String.valueOf(location.getName()));

            Double locationLatitude = null;
            Double locationLongitude = null;

            // Without a coordinate both values stay null but their keys are still put.
            if (location.getCoordinate() != null) {
                locationLatitude = location.getCoordinate().getLatitude();
                locationLongitude = location.getCoordinate().getLongitude();
            }

            changeData.put(LOCATION_LATITUDE, locationLatitude);
            changeData.put(LOCATION_LONGITUDE, locationLongitude);
            changeData.put(LOCATION_TIME_ZONE, location.getTimeZoneOffset());
            changeData.put(LOCATION_DST, location.getDstOffset());
        }

        change.setData(changeData);
        push.getChanges().add(change);

        return push;
    }

    /**
     * Used to push state changes of an operable item (on/off, dim, color, scene action...)
     */
    public static PushChanges createOperableItemStatePushChange(final ChangesAction action,
            final OperableItem item, final boolean isLocal, FillPushChangesDataCallback callBack) {
        PushChanges push = new PushChanges();
        // The callback decides the object type before any data exists, and item.getLocation() must
        // be non-null for the Change constructor.
        Change change = new Change(callBack.getChangesType(), action, isLocal, item.getLocation());

        Map<String, Object> changeData = Maps.newHashMap();
        // The avid goes in before fillIn so the callback's keys are added on top of it.
        changeData.put(AVID, item.getAviId());
        callBack.fillIn(action, changeData);

        change.setData(changeData);
        push.getChanges().add(change);

        return push;
    }

    /**
     * Shared path for item changes: creates add the name and, when the picture id is a valid URL,
     * a thumbnail, then the callback adds the type-specific keys; updates and deletes get only the
     * avid plus whatever the callback adds.
     */
    public static PushChanges createItemPushChanges(final ChangesAction action, final Item item,
            final boolean isLocal, FillPushChangesDataCallback callBack) {
        PushChanges push = new PushChanges();
        Change change = new Change(callBack.getChangesType(), action, isLocal, item.getLocation());

        Map<String, Object> changeData = Maps.newHashMap();
        changeData.put(AVID, item.getAviId());

        if (ChangesAction.CREATE.equals(action)) {
            changeData.put(NAME, String.valueOf(item.getName()));

            // Picture ids that are not valid URLs add no thumbnail key at all.
            if (URLUtil.isValidUrl(item.getPictureID())) {
                changeData.put(THUMBNAIL, item.getPictureID());
            }
        }
        // Runs after the generic keys, so any key the callback also writes replaces the generic
        // value.
        callBack.fillIn(action, changeData);

        change.setData(changeData);

        push.getChanges().add(change);

        return push;
    }

    /**
     * Only an Item yields a change; any other HardwareDescriptorable returns an empty batch.
     * Controllers map to CONTROLLER, Rab to RAB and every other item to DEVICE, always as an
     * update.
     */
    public static PushChanges createVersionPushChange(HardwareDescriptorable item,
            boolean isLocalChanges) {
        PushChanges push = new PushChanges();

        if (item instanceof Item) {
            ChangesType changesType = ChangesType.DEVICE;

            if (item instanceof Controller) {
                changesType = ChangesType.CONTROLLER;
            } else if (item instanceof Rab) {
                changesType = ChangesType.RAB;
            }

            Change c = new Change(changesType, ChangesAction.UPDATE, isLocalChanges,
                    ((Item) item).getLocation());

            Map<String, Object> changeData = Maps.newHashMap();
            changeData.put(AVID, ((Item) item).getAviId());
            // Added after the avid, so an entry under the avid key in the descriptor's changes
            // would replace it.
            changeData.putAll(item.getHardwareDescriptor().getChanges());
            c.setData(changeData);

            push.getChanges().add(c);
        }

        return push;
    }

    /**
     * Device changes: a create adds the hardware descriptor data, an update adds the pending
     * changes ChangesListener reports for the device, and a delete carries only the avid.
     */
    public static PushChanges createPushChanges(final ChangesAction action, final Device device,
            boolean isLocalChanges) {

        return createItemPushChanges(action, device, isLocalChanges,
                new FillPushChangesDataCallback() {
                    @Override
                    public ChangesType getChangesType() {
                        return ChangesType.DEVICE;
                    }

                    @Override
                    public void fillIn(final ChangesAction action, Map<String, Object> changeData) {
                        switch (action) {
                            case CREATE:
                                changeData.putAll(createHardwareDescriptorData(device));
                                break;
                            case UPDATE:
                                changeData.putAll(ChangesListener.getInstance().getChanges(device, true ));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Group changes: a create adds the group's device ids, an update adds the pending changes from
     * ChangesListener, and a delete carries only the avid.
     */
    public static PushChanges createPushChanges(final ChangesAction action, final Group group, boolean isLocalChanges) {

        return createItemPushChanges(action, group, isLocalChanges,
                new FillPushChangesDataCallback() {
                    @Override
                    public ChangesType getChangesType() {
                        return ChangesType.GROUP;
                    }

                    @Override
                    public void fillIn(final ChangesAction action, Map<String, Object> changeData) {
                        switch (action) {
                            case CREATE:
                                changeData.put(GROUP_DEVICES, group.devicesId());
                                break;
                            case UPDATE:
                                changeData.putAll(ChangesListener.getInstance().getChanges(group, true));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Controller changes: a create adds the hardware descriptor data and, if the controller has an
     * operable item, its target type and avid; an update adds the ChangesListener changes.
     */
    public static PushChanges createPushChanges(final ChangesAction action,
            final Controller controller, boolean isLocalChanges) {

        return createItemPushChanges(action, controller, isLocalChanges,
                new FillPushChangesDataCallback() {
                    @Override
                    public ChangesType getChangesType() {
                        return ChangesType.CONTROLLER;
                    }

                    @Override
                    public void fillIn(final ChangesAction action, Map<String, Object> changeData) {
                        switch (action) {
                            case CREATE:
                                changeData.putAll(PushChanges.createHardwareDescriptorData(controller));
                                if (controller.hasOperableItem()) {
                                    changeData.putAll(PushChanges.createControllerAssociationData(controller.getOperableItem()));
                                }
                                break;
                            case UPDATE:
                                changeData.putAll(ChangesListener.getInstance().getChanges(controller, true));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * target_type is written only for device, group and scene tags, while target_avid is always
     * written; a group with avid 12, for example, gives target_type "group" and target_avid 12.
     */
    public static Map<String, Object> createControllerAssociationData(OperableItem operableItem) {
        Map<String, Object> data = Maps.newHashMap();

        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_DEVICE);
        } else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_GROUP);
        } else if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_SCENE);
        }

        data.put(CONTROLLER_TARGET_AVID, operableItem.getAviId());
        return data;
    }

    /**
     * Same target mapping as createControllerAssociationData plus a nested map of seven
     * configuration values; the controller must have both an operable item and a configuration.
     */
    public static Map<String, Object> createMcWongSensorControllerAssociationData(Controller controller) {
        Map<String, Object> data = Maps.newHashMap();

        if (Item.Tag.DEVICE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_DEVICE);
        } else if (Item.Tag.GROUP.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_GROUP);
        } else if (Item.Tag.SCENE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_SCENE);
        }
        final ControllerConfiguration configuration = controller.getControllerConfiguration();
        Map<String, Object> configurations = Maps.newHashMap();

        // The initial dimming is sent under the motion_level key.
        configurations.put(CONTROLLER_DIM_VALUE, configuration.getInitialDimming());
        configurations.put(SENSOR_CONTROLLER_INITIAL_DELAY, configuration.getInitialDelay());
        configurations.put(SENSOR_CONTROLLER_FINAL_DIM, configuration.getFinalDimming());
        configurations.put(SENSOR_CONTROLLER_FINAL_DELAY, configuration.getFinalDelay());
        configurations.put(SENSOR_CONTROLLER_SENSITIVITY, configuration.getSensitivity());
        configurations.put(SENSOR_CONTROLLER_LOWER_LEVEL, configuration.getLowerLimit());
        configurations.put(SENSOR_CONTROLLER_UPPER_LEVEL, configuration.getUpperLimit());

        data.put(SENSOR_CONTROLLER_CONFIG, configurations);
        data.put(CONTROLLER_TARGET_AVID, controller.getOperableItem().getAviId());

        return data;
    }

    /**
     * Same target mapping plus a nested map of five backlight settings: color, color index,
     * intensity, on state and tone state.
     */
    public static Map<String, Object> createCreeBacklightControllerAssociationData(Controller controller) {
        Map<String, Object> data = Maps.newHashMap();

        if (Item.Tag.DEVICE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_DEVICE);
        } else if (Item.Tag.GROUP.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_GROUP);
        } else if (Item.Tag.SCENE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_SCENE);
        }

        final ControllerConfiguration configuration = controller.getControllerConfiguration();
        Map<String, Object> configurations = Maps.newHashMap();

        configurations.put(CREE_BACKLIGHT_COLOR,  configuration.getBackgroundColor());
        configurations.put(CREE_BACKLIGHT_COLOR_INDEX, configuration.getBackgroundColorIndex());
        configurations.put(CREE_BACKLIGHT_INTENSITY, configuration.getIntensity());
        configurations.put(CONTROLLER_ACTIVE, configuration.getIsOn());
        configurations.put(CREE_BACKLIGHT_TONE_IS_ON, configuration.getIsToneOn());

        data.put(SENSOR_CONTROLLER_CONFIG, configurations);
        data.put(CONTROLLER_TARGET_AVID, controller.getOperableItem().getAviId());

        return data;
    }

    /**
     * Same target mapping plus a nested map of eleven values; the initial delay and dimming become
     * event 1 and the standby values become event 2.
     */
    public static Map<String, Object> createEcoSensorControllerAssociationData(Controller controller) {
        Map<String, Object> data = Maps.newHashMap();

        if (Item.Tag.DEVICE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_DEVICE);
        } else if (Item.Tag.GROUP.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_GROUP);
        } else if (Item.Tag.SCENE.equals(controller.getOperableItem().getTypeTag())) {
            data.put(CONTROLLER_TARGET_TYPE, CONTROLLER_TYPE_SCENE);
        }

        final ControllerConfiguration configuration = controller.getControllerConfiguration();
        Map<String, Object> configurations = Maps.newHashMap();

        configurations.put(CONTROLLER_ACTIVE, configuration.getIsActive());
        configurations.put(SENSOR_EVENT_1_DURATION, configuration.getInitialDelay());
        configurations.put(SENSOR_EVENT_1_DIM, configuration.getInitialDimming());
        configurations.put(SENSOR_EVENT_1_CCT, configuration.getCct());
        configurations.put(SENSOR_EVENT_2_DURATION, configuration.getStandByDuration());
        configurations.put(SENSOR_EVENT_2_DIM, configuration.getStandByDim());
        configurations.put(SENSOR_EVENT_2_CCT, configuration.getStandbyCCT());
        configurations.put(SENSOR_EVENT_2_ACTIVE, configuration.isEvent2Active());
        configurations.put(SENSOR_DAYLIGHT_MODE, configuration.isDuskToDawnActive());
        configurations.put(SENSOR_MOTION_SENSITIVITY, configuration.getSensitivity());
        configurations.put(SENSOR_PHOTOCELL_SENSITIVITY, configuration.getPhotocell());

        data.put(SENSOR_CONTROLLER_CONFIG, configurations);
        data.put(CONTROLLER_TARGET_AVID, controller.getOperableItem().getAviId());

        return data;
    }

    /**
     * Appends one target map to the given list and returns that same list. A removal writes an
     * empty type and avid -1, as in type "", avid -1, index 3 for the target at position 3;
     * otherwise the item is looked up and reported as scene, group or, for any other tag, device.
     */
    public static List<Map<String, Object>>updateSceneControllerAssociationData(ControlledItem controlledItem, List<Map<String, Object>> targets, boolean isRemove) {
        Map<String, Object> data = Maps.newHashMap();

        // Looks the id up among the operable items of the session's current location, which must
        // be set; a missing item also leaves the type empty, though the real id is still sent.
        Optional<OperableItem> operableItemLook = AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation().findAllOperableItem(controlledItem.getOperableItemId());

        String type = "";
        if(!isRemove && operableItemLook.isPresent()){
            if(Item.Tag.SCENE.equals(operableItemLook.get().getTypeTag())){
                type = SCENE_CONTROLLER_TYPE_SCENE;
            }else{
                if(Item.Tag.GROUP.equals(operableItemLook.get().getTypeTag())){
                    type = SCENE_CONTROLLER_TYPE_GROUP;
                }else{
                    type = SCENE_CONTROLLER_TYPE_DEVICE;
                }
            }
        }

        data.put(SCENE_CONTROLLER_TYPE, type);
        data.put(SCENE_CONTROLLER_AVID, isRemove ? -1 : controlledItem.getOperableItemId());
        // The index is the target's position, sent whether or not it is a removal.
        data.put(SCENE_CONTROLLER_INDEX, controlledItem.getPosition());

        targets.add(data);
        return targets;
    }

    /**
     * Scene changes: a create adds the transition and every member with its states, an update adds
     * the ChangesListener changes, and a delete carries only the avid.
     */
    public static PushChanges createPushChanges(final ChangesAction action, final Scene scene,
            boolean isLocalChanges) {

        return createItemPushChanges(action, scene, isLocalChanges,
                new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        return ChangesType.SCENE;
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        switch (action) {
                            case CREATE:
                                // createTransition returns null for a scene without a transition,
                                // so the key is then present with a null value.
                                changeData.put(SCENE_TRANSITION, createTransition(scene));
                                changeData.put(SCENE_MEMBERS, createSceneMembers(scene));
                                break;
                            case UPDATE:
                                changeData.putAll(ChangesListener.getInstance().getChanges(scene, true));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Rab changes: a create adds the hardware descriptor data and an update adds the
     * ChangesListener changes.
     */
    public static PushChanges createPushChanges(final ChangesAction action, final Rab rab,
            boolean isLocalChanges) {

        return createItemPushChanges(action, rab, isLocalChanges,
                new FillPushChangesDataCallback() {
                    @Override
                    public ChangesType getChangesType() {
                        return ChangesType.RAB;
                    }

                    @Override
                    public void fillIn(final ChangesAction action, Map<String, Object> changeData) {
                        switch (action) {
                            case CREATE:
                                changeData.putAll(createHardwareDescriptorData(rab));
                                break;
                            case UPDATE:
                                changeData.putAll(ChangesListener.getInstance().getChanges(rab, true));
                            default:
                                break;
                        }

                    }
                });
    }

    /**
     * Each member is added with action "add", in the order the scene returns them.
     */
    public static List<Map<String, Object>> createSceneMembers(Scene scene) {
        List<Map<String, Object>> members = Lists.newArrayList();

        for (SceneMember member : scene.getMembers()) {
            updateSceneMember(member, ACTION_ADD, members);
        }

        return members;
    }

    /**
     * Appends one member map to the given list and returns that list. Members with a device tag
     * are typed device and all others group; non-removal actions also carry one state entry per
     * operation that is not a NullOperation.
     */
    public static List<Map<String, Object>> updateSceneMember(SceneMember member, String action,
            List<Map<String, Object>> members) {

        Map<String, Object> data = Maps.newHashMap();

        data.put(SCENE_MEMBERS_ACTION, action);

        data.put(SCENE_MEMBERS_TYPE, Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag()) ? SCENE_MEMBERS_TYPE_DEVICE : SCENE_MEMBERS_TYPE_GROUP);
        data.put(AVID, member.getOperableItem().getAviId());

        // equalsIgnoreCase means "REMOVE" or "Remove" also drop the state list.
        if (!action.equalsIgnoreCase(ACTION_REMOVE)) {
            List<Map<String, Object>> states = Lists.newArrayList();
            // Ensure states are up to date
            member.setOperationsFromState();
            for (Operation operation : member.getOperations()) {
                if (!(operation instanceof NullOperation)) {
                    Map<String, Object> states_info = Maps.newHashMap();
                    List<Integer> states_temp = Lists.newArrayList();

                    // Power and dimming each send a single-value payload taken straight from the
                    // operation.
                    if (Operation.OperationType.POWER.equals(operation.getType())) {
                        states_info.put(FEATURE, FEATURE_POWER);
                        states_temp.add(operation.get());
                    } else if (Operation.OperationType.DIMMING.equals(operation.getType())) {
                        states_info.put(FEATURE, FEATURE_DIM);
                        states_temp.add(operation.get());
                    } else if (Operation.OperationType.COLOR.equals(operation.getType())) {
                        ColorOperation colorOperation = (ColorOperation) operation;
                        // The hue becomes a color, which is split into 0–255 components with a
                        // trailing 0 for white; a color of 0xFFFF0000 would give [255, 0, 0, 0].
                        if (colorOperation.isColorModeRGB()) {
                            states_info.put(FEATURE, FEATURE_RGB);
                            int color = ColorsUtils.colorFromHue(operation.get());
                            states_temp.add(Color.red(color));
                            states_temp.add(Color.green(color));
                            states_temp.add(Color.blue(color));
                            states_temp.add(0);
                        } else if (colorOperation.isColorModeRGBW()) {
                            states_info.put(FEATURE, FEATURE_RGBW);
                            int color = ColorsUtils.colorFromHue(operation.get());
                            int white = colorOperation.getWhiteRGBWValue();
                            states_temp.add(Color.red(color));
                            states_temp.add(Color.green(color));
                            states_temp.add(Color.blue(color));
                            states_temp.add(white);
                        } else {
                            states_info.put(FEATURE, FEATURE_WHITE);
                            byte[] bytes = Shorts.toByteArray((short) operation.get());
                            states_temp.add(bytes[0] & 0xFF);
                            states_temp.add(bytes[1] & 0xFF);
                            states_temp.add(0);
                        }
                    } else if (Operation.OperationType.FAN_SPEED.equals(operation.getType())) {
                        // Fan speed sends the feature with the speed, as the changes reader takes it.
                        states_info.put(FEATURE, FEATURE_FAN);
                        states_temp.add(operation.get());
                    }

                    // An operation of a type not matched above still adds an entry, with no
                    // feature key and an empty payload.
                    states_info.put(SCENE_MEMBERS_STATE_PAYLOAD, states_temp);
                    states.add(states_info);
                }
            }

            data.put(SCENE_MEMBERS_STATE, states);
        }

        members.add(data);
        return members;
    }

    /**
     * Returns null when the scene has no transition; otherwise the selected transition must be
     * non-null for its description to be read.
     */
    private static Map<String, Object> createTransition(Scene scene) {
        Map<String, Object> transition = null;
        if (scene.getTransition() != null) {
            transition = Maps.newHashMap();
            transition.put(SCENE_TRANSITION_START_MODE, scene.getTransition().getSelectedTransition().getDescription());
            transition.put(SCENE_TRANSITION_ACTIVE, scene.getTransition().isTransitionEnabled());
            transition.put(SCENE_TRANSITION_DURATION, scene.getTransition().getDuration());
            transition.put(SCENE_TRANSITION_TARGET_SCENE_AVID, scene.getTransition().getTargetSceneId());
        }

        return transition;
    }

    /**
     * Wraps one feature and payload into the shape the state builders send, e.g. feature "dim"
     * with [40] gives state: [{feature: "dim", payload: [40]}].
     */
    private static Map<String, Object> operableItemState(String feature, List<Integer> payload) {
        Map<String, Object> featureState = Maps.newHashMap();
        featureState.put(FEATURE, feature);
        featureState.put(PAYLOAD, payload);
        Map<String, Object> state = Maps.newHashMap();
        state.put(STATE, Lists.newArrayList(featureState));

        return state;
    }

    /**
     * Always an update on the remote channel; group tags give GROUP and every other tag, scenes
     * included, gives DEVICE.
     */
    public static PushChanges powerStateChanges(final OperableItem operableItem) {

        return createOperableItemStatePushChange(PushChanges.ChangesAction.UPDATE, operableItem,
                false, new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                            return ChangesType.GROUP;
                        } else {
                            return ChangesType.DEVICE;
                        }
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        // A dimmable item that is on at dim 40 sends [40], a non-dimmable item
                        // that is on sends [1], and any item that is off sends [0].
                        int lastCachedState = operableItem.supportDim() ? operableItem.dim() : ON_VALUE;

                        changeData.putAll(operableItemState(FEATURE_POWER,
                                Lists.newArrayList(operableItem.isOn() ? lastCachedState : OFF_VALUE)));
                    }
                });
    }

    /**
     * Unlike the other state builders, the caller chooses the channel here.
     */
    public static PushChanges sceneStateChanges(final OperableItem operableItem,
            final BluetoothLeService.SceneAction sceneAction, boolean isLocalChanges) {

        return createOperableItemStatePushChange(PushChanges.ChangesAction.UPDATE, operableItem,
                isLocalChanges, new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        // If operableItem is a scene, changeType is always Scene
                        return ChangesType.SCENE;
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        // The payload is the SceneAction's ordinal, so the order of that enum's
                        // constants decides the number sent; its third constant sends [2].
                        changeData.putAll(operableItemState(FEATURE_SCENE_ACTION, Lists.newArrayList(sceneAction
                                .ordinal())));
                    }
                });
    }

    /**
     * Sends the item's current dim level as the only payload value, always on the remote channel.
     */
    public static PushChanges dimStateChanges(final OperableItem operableItem) {

        return createOperableItemStatePushChange(PushChanges.ChangesAction.UPDATE, operableItem,
                false, new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                            return ChangesType.GROUP;
                        } else {
                            return ChangesType.DEVICE;
                        }
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        changeData.putAll(operableItemState(FEATURE_DIM,
                                Lists.newArrayList(operableItem.dim())));
                    }
                });
    }

    /**
     * Sends the caller's feature name and payload unchanged, with the same group-or-device typing
     * as the other state builders.
     */
    public static PushChanges colorStateChanges(final OperableItem operableItem,
            final String feature, final List<Integer> payload) {

        return createOperableItemStatePushChange(PushChanges.ChangesAction.UPDATE, operableItem,
                false, new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                            return ChangesType.GROUP;
                        } else {
                            return ChangesType.DEVICE;
                        }
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        changeData.putAll(operableItemState(feature, payload));
                    }
                });
    }

    /**
     * Sends the caller's payload under the candlelight feature, on the remote channel.
     */
    public static PushChanges candlelight(final OperableItem operableItem, final List<Integer> payload) {

        return createOperableItemStatePushChange(PushChanges.ChangesAction.UPDATE, operableItem,
                false, new FillPushChangesDataCallback() {

                    @Override
                    public ChangesType getChangesType() {
                        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                            return ChangesType.GROUP;
                        } else {
                            return ChangesType.DEVICE;
                        }
                    }

                    @Override
                    public void fillIn(ChangesAction action, Map<String, Object> changeData) {
                        changeData.putAll(operableItemState(FEATURE_CANDLELIGHT, payload));
                    }
                });
    }

    /**
     * Product and vendor are sent as strings through String.valueOf, and the mesh status as its
     * toString, so the descriptor and its mesh status must be non-null.
     */
    public static Map<String, Object> createHardwareDescriptorData(
            HardwareDescriptorable hardwareDescriptorable) {
        Map<String, Object> data = Maps.newHashMap();
        HardwareDescriptor hardwareDescriptor = hardwareDescriptorable.getHardwareDescriptor();

        data.put(PRODUCT_CODE, String.valueOf(hardwareDescriptor.getProductID()));
        data.put(VENDOR_CODE, String.valueOf(hardwareDescriptor.getVendor()));
        data.put(MAC_ADDRESS, hardwareDescriptor.getMacAddress());
        data.put(FIRM_VERSIONS, hardwareDescriptor.getFirmwares());
        data.put(MESH_STATUS, hardwareDescriptor.getMeshStatus().toString());

        return data;
    }

    /**
     * Maps an item's type tag to the change type; any tag without a case becomes UNKNOWN.
     */
    private static ChangesType getChangesType(Item item) {
        switch (item.getTypeTag()) {
            case DEVICE:
                return ChangesType.DEVICE;
            case GROUP:
                return ChangesType.GROUP;
            case SCENE:
                return ChangesType.SCENE;
            case CONTROLLER:
                return ChangesType.CONTROLLER;
            case RAB:
                return ChangesType.RAB;
            default:
                return ChangesType.UNKNOWN;
        }
    }

    /**
     * Sends one schedule-list update per affected item. When areSelectedItems is false the item
     * itself is always included, then each schedules-v2 device of a group, or for a scene each v2
     * non-group member and every group member together with its v2 devices. Otherwise the item
     * itself is skipped and both sets are expanded the same way: a group only adds its v2 devices,
     * and any other item is added only if it uses schedules v2. Each change reports the item's
     * current schedule list, so a dissociated item must already have lost the schedule.
     */
    public static PushChanges associateSchedules(OperableItem item,
            boolean isLocalChanges, Set<OperableItem> associatedItems,
            Set<OperableItem> dissociatedItems, boolean areSelectedItems, Location location) {

        PushChanges push = new PushChanges();

        if (!areSelectedItems) {
            push.getChanges().add(
                    PushChanges.associateSchedulesChange(item, isLocalChanges));

            if (item.getTypeTag().equals(Item.Tag.GROUP)) {
                for (Device device : ((Group) item).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        // The location's own copy of the device is used, so it must be found there
                        // and its schedule list is what is sent.
                        push.getChanges().add(PushChanges.associateSchedulesChange(
                                location.getOperableItem(device.getAviId()), isLocalChanges));
                    }
                }

            } else if (item.getTypeTag().equals(Item.Tag.SCENE)) {
                for (OperableItem member : ((Scene) item).getMembersItem()) {

                    if (member.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device device : ((Group) member).getDevices()) {
                            if (device.usesSchedulesV2()) {
                                push.getChanges().add(PushChanges.associateSchedulesChange(
                                        location.getOperableItem(device.getAviId()), isLocalChanges));
                            }
                        }
                        // Unlike the selected-items path, a group member of a scene is itself
                        // always added, whether or not it uses schedules v2.
                        push.getChanges().add(PushChanges.associateSchedulesChange(
                                location.getOperableItem(member.getAviId()), isLocalChanges));
                    } else {
                        if (member.usesSchedulesV2()) {
                            push.getChanges().add(PushChanges.associateSchedulesChange(
                                    location.getOperableItem(member.getAviId()), isLocalChanges));
                        }
                    }
                }
            }

        } else {

            // A null or empty set is skipped; the same item may still appear more than once across
            // the two sets, and the list is not de-duplicated.
            if (!(associatedItems == null || associatedItems.isEmpty())) {
                for (OperableItem associatedItem : associatedItems) {
                    if (associatedItem.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device device : ((Group) associatedItem).getDevices()) {
                            if (device.usesSchedulesV2()) {
                                push.getChanges().add(PushChanges.associateSchedulesChange(
                                        location.getOperableItem(device.getAviId()), isLocalChanges));
                            }
                        }

                    } else {
                        if (associatedItem.usesSchedulesV2()) {
                            push.getChanges().add(PushChanges.associateSchedulesChange(
                                    location.getOperableItem(associatedItem.getAviId()),
                                    isLocalChanges));
                        }
                    }
                }
            }

            if (!(dissociatedItems == null || dissociatedItems.isEmpty())) {
                for (OperableItem dissociatedItem : dissociatedItems) {
                    if (dissociatedItem.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device device : ((Group) dissociatedItem).getDevices()) {
                            if (device.usesSchedulesV2()) {
                                push.getChanges().add(PushChanges.associateSchedulesChange(
                                        location.getOperableItem(device.getAviId()), isLocalChanges));
                            }
                        }

                    } else {
                        if (dissociatedItem.usesSchedulesV2()) {
                            push.getChanges().add(
                                    PushChanges.associateSchedulesChange(location
                                            .getOperableItem(dissociatedItem.getAviId()),
                                            isLocalChanges));
                        }
                    }
                }
            }

        }

        return push;
    }

    /**
     * Builds one item update with avid and schedules; an item with schedules of ids 4 and 9 sends
     * schedules [4, 9].
     */
    public static Change associateSchedulesChange(OperableItem item,
            boolean isLocalChanges) {

        Change change = new Change(getChangesType(item), ChangesAction.UPDATE,
                isLocalChanges, item.getLocation());

        Map<String, Object> changeData = Maps.newHashMap();
        changeData.put(AVID, item.getAviId());

        // Lists.transform returns a lazy view over item.getSchedules(), so the ids are read when
        // the list is iterated, such as at serialization, and follow any later change to that
        // list.
        List<Integer> scheduleIds = Lists.transform(item.getSchedules(),
                new Function<Schedule, Integer>() {

                    @Override
                    public Integer apply(Schedule sch) {
                        return sch.getAviId();
                    }
                });
        changeData.put(SCHEDULES, scheduleIds);

        change.setData(changeData);

        return change;

    }

    /**
     * Sends the location avid, as a double like the other location builder, with the value under
     * schedules_v2_migrated_with.
     */
    public static PushChanges migrateScheduleLocationUpdateChange(Location location, boolean isLocalChanges) {
        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();

        Change change = new Change(ChangesType.LOCATION, ChangesAction.UPDATE,
                isLocalChanges, location);

        changeData.put(AVID, (double) location.getAviId());
        changeData.put(SCHEDULES_MIGRATION, location.getScheduleMigratedOn());

        change.setData(changeData);
        push.getChanges().add(change);

        return push;

    }

    /**
     * A create for the schedule itself is followed by one schedule-list update for each of its
     * operable items, so each item's list is sent along with the new schedule.
     */
    public static PushChanges createScheduleChanges(Schedule schedule, boolean isLocalChanges) {

        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();

        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.CREATE,
                isLocalChanges, schedule.getLocation());

        // Schedules are keyed by schedule_id, not avid, so Change.equals compares schedule_id
        // when telling two schedule updates in one location apart.
        changeData.put(SCHEDULE_ID, schedule.getAviId());
        changeData.put(NAME, schedule.getName());

        // Days are sent as their abbreviations, in the order the schedule returns them.
        List<String> daysAbbreviation = Lists.newArrayList();
        for (Day day : schedule.getDays()) {
            daysAbbreviation.add(day.getAbbreviation());
        }
        changeData.put(SCHEDULE_DAYS, daysAbbreviation);

        Map<String, Object> range = getScheduleRangeMap(schedule);
        changeData.put(SCHEDULE_RANGE, range);

        change.setData(changeData);
        push.getChanges().add(change);

        for (OperableItem item : schedule.getOperableItems()) {
            push.getChanges().add(
                    PushChanges.associateSchedulesChange(item, isLocalChanges));
        }
        return push;
    }

    /**
     * Same data as createScheduleChanges but as an update; every update built here has the same
     * key set, so under Change.equals two updates of one schedule in one location match whatever
     * their values.
     */
    public static PushChanges updateScheduleChanges(Schedule schedule,
            boolean isLocalChanges) {
        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();

        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.UPDATE,
                isLocalChanges, schedule.getLocation());

        changeData.put(SCHEDULE_ID, schedule.getAviId());
        changeData.put(NAME, schedule.getName());

        List<String> daysAbbreviation = Lists.newArrayList();
        for (Day day : schedule.getDays()) {
            daysAbbreviation.add(day.getAbbreviation());
        }

        changeData.put(SCHEDULE_DAYS, daysAbbreviation);

        Map<String, Object> range = getScheduleRangeMap(schedule);
        changeData.put(SCHEDULE_RANGE, range);

        change.setData(changeData);
        push.getChanges().add(change);

        for (OperableItem item : schedule.getOperableItems()) {
            push.getChanges().add(
                    PushChanges.associateSchedulesChange(item, isLocalChanges));
        }
        return push;
    }

    /**
     * start and end hold times unless that end is tied to sunrise or sunset, in which case they
     * are null. Sunrise and sunset name which end they drive, or null: with sunset set to START
     * and no sunrise, start is null, end is the end time, sunset is "start" and sunrise is null.
     */
    private static Map<String, Object> getScheduleRangeMap(Schedule schedule) {
        Map<String, Object> range = Maps.newHashMap();
        range.put(SCHEDULE_START, rangeDateToString(schedule.getSunset(), schedule.getSunrise(), schedule.getEffectiveStartTime(), SunsetSunriseType.START));
        range.put(SCHEDULE_END, rangeDateToString(schedule.getSunset(), schedule.getSunrise(), schedule.getEffectiveEndTime(), SunsetSunriseType.END));
        range.put(SCHEDULE_SUNRISE, sunsetSunriseToString(schedule.getSunrise()));
        range.put(SCHEDULE_SUNSET, sunsetSunriseToString(schedule.getSunset()));
        return range;
    }

    /**
     * A delete sends only schedule_id, and the location is passed in rather than read from the
     * schedule.
     */
    public static PushChanges deleteScheduleChanges(Schedule schedule,
            Location location, boolean isLocalChanges) {
        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();
        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.DELETE,
                isLocalChanges, location);
        changeData.put(SCHEDULE_ID, schedule.getAviId());

        change.setData(changeData);
        push.getChanges().add(change);

        return push;
    }

    /**
     * Returns null when either sunrise or sunset drives this end; a null sunrise or sunset never
     * matches, and the time must be non-null whenever neither does.
     */
    private static String rangeDateToString(SunsetSunriseType sunset,
            SunsetSunriseType sunrise, Time time, SunsetSunriseType type) {
        if (type.equals(sunset) || type.equals(sunrise)) {
            return null;
        }
        return time.toTimeString();
    }

    /**
     * Maps START to "start" and END to "end"; null or any other value gives null.
     */
    private static String sunsetSunriseToString(SunsetSunriseType sunsetSunrise) {
        if (SunsetSunriseType.START.equals(sunsetSunrise)) {
            return SCHEDULE_START;
        } else if (SunsetSunriseType.END.equals(sunsetSunrise)) {
            return SCHEDULE_END;
        } else {
            return null;
        }
    }

    /**
     * Countdown creates carry no avid key. The action and type are lower-cased with Locale.ROOT,
     * so the result does not depend on the device's locale.
     */
    public static PushChanges createCountdownChanges(OperableItem item,
            boolean isLocalChanges) {
        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();
        Change change = new Change(ChangesType.COUNTDOWN,
                ChangesAction.CREATE, isLocalChanges, item.getLocation());

        changeData.put(COUNTDOWN_TARGET_ACTION, item.getCountdownAction()
                .toString().toLowerCase(Locale.ROOT));
        // The countdown must be non-null, since both its stimer and its remaining value are read.
        changeData.put(COUNTDOWN_TARGET_TIMER, item.getCountdown().getStimer());
        changeData.put(COUNTDOWN_TARGET_TYPE, item.getTypeTag().toString()
                .toLowerCase(Locale.ROOT));
        changeData.put(COUNTDOWN_TARGET_AVID, item.getAviId());
        changeData.put(COUNTDOWN_TARGET_REMAINING, item.getCountdown()
                .getRemaining());

        change.setData(changeData);
        push.getChanges().add(change);

        return push;
    }

    /**
     * A countdown delete sends only the target type and avid.
     */
    public static PushChanges deleteCountdownChanges(OperableItem item,
            boolean isLocalChanges) {
        PushChanges push = new PushChanges();
        Map<String, Object> changeData = Maps.newHashMap();
        Change change = new Change(ChangesType.COUNTDOWN,
                ChangesAction.DELETE, isLocalChanges, item.getLocation());

        changeData.put(COUNTDOWN_TARGET_TYPE, item.getTypeTag().toString()
                .toLowerCase(Locale.ROOT));
        changeData.put(COUNTDOWN_TARGET_AVID, item.getAviId());

        change.setData(changeData);
        push.getChanges().add(change);

        return push;
    }

    /**
     * Returns the live list; the factories add to it directly.
     */
    public List<Change> getChanges() {
        return changes;
    }

    /**
     * Stores the given list itself, without copying it.
     */
    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    /**
     * Appends the other batch's changes in order without removing duplicates; the other batch
     * keeps its own list and this batch keeps its own updated_at.
     */
    public void updateChanges(PushChanges changes) {
        this.changes.addAll(changes.getChanges());
    }
}
