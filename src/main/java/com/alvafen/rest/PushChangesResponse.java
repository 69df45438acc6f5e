/*
 * Models the JSON reply to a push of changes, read field by field through Gson's @SerializedName
 * mappings. The top-level list holds LocationAction entries, and each pairs a ChangesAction with a
 * LocationDTO. Each LocationDTO in turn holds one list of action wrappers per entity kind: scenes,
 * groups, controllers, devices, rabs, schedules and countdowns. Each wrapper pairs an action with
 * that entity's DTO. Scene, group, device, controller and rab DTOs share the UnitDTO fields, and
 * UnitDTO turns each into an ItemLocator through the Tag its subclass returns. Devices,
 * controllers and rabs also share the hardware fields of HardwareDescriptorDTO.
 */
package com.alvafen.rest;

import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.rest.PushChanges.ChangesAction;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PushChangesResponse {

	/**
	 * Package-private and null when the reply has no "changes" key, which is why hasChanges checks
	 * for null before isEmpty.
	 */
	List<LocationAction> changes;
	/**
	 * Has no setter, and reads 0 when "updated_at" is missing because the field is a primitive
	 * long.
	 */
	@SerializedName("updated_at")
	private long lastUpdate;

	public List<LocationAction> getChanges() {
		return changes;
	}

	public void setChanges(List<LocationAction> changes) {
		this.changes = changes;
	}

	/**
	 * Returns true only for a non-null, non-empty list: a missing key gives null and false, "[]"
	 * gives false, and one entry gives true.
	 */
	public boolean hasChanges() {
		return getChanges() != null && !getChanges().isEmpty();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Holds the fields common to each addressable unit; a concrete subclass only has to say which
	 * Tag it is.
	 */
	public abstract class UnitDTO {
		@SerializedName(value = "avid")
		private int id;
		private String name;
		@SerializedName(value = "location_avid")
		int locationId;
		private String thumbnail;
		private List<Integer> schedules;
		/**
		 * Boxed, so it stays null when "favorite" is absent rather than becoming 0.
		 */
		private Integer favorite;

		/**
		 * Joins the subclass tag with the server id, so a SceneDTO with avid 7 yields a locator
		 * for (SCENE, 7).
		 */
		public ItemLocator getUnitLocator() {
			return new ItemLocator(getTag(), id);
		}

		protected abstract Tag getTag();

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getLocationId() {
			return locationId;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public List<Integer> getSchedules() {
			return schedules;
		}

		public Integer getFavorite() {
			return favorite;
		}

	}

	/**
	 * Implemented by MemberDTO, SceneDTO, GroupDTO and DeviceDTO, each returning its own "state"
	 * list.
	 */
	private interface IOperableItem {
		List<StateDto> getState();
	}

	public class LocationDTO {

		@SerializedName(value = "avid")
		private int id;
		/**
		 * Read from "temp_avid"; getFetchID uses it only when it is positive.
		 */
		@SerializedName(value = "temp_avid")
		private int temporalId;
		/**
		 * This field and the three after it read 0 when their key is absent, since each is a
		 * primitive.
		 */
		@SerializedName(value = "merged_up")
		private long mergedUp = 0;
		@SerializedName(value = "regenerated_at")
		private long regeneratedAt = 0;
		@SerializedName(value = "timezone")
		private int timeZone = 0;
		private int dst = 0;
		private String name;
		private String passphrase;
		private Double latitude;
		private Double longitude;
		private List<SceneAction> scenes;
		private List<GroupAction> groups;
		private List<ControllerAction> controllers;
		private List<DeviceAction> devices;
		private List<RabAction> rabs;
		private List<ScheduleAction> schedules;
		@SerializedName(value = "schedules_v2_migrated_with")
		private String scheduleMigrated;
		private List<CountdownAction> countdowns;

		public List<DeviceAction> getDevices() {
			return devices;
		}

		public int getId() {
			return id;
		}

		public int getTemporalId() {
			return temporalId;
		}

		public String getName() {
			return name;
		}

		public String getPassphrase() {
			return passphrase;
		}

		public List<GroupAction> getGroups() {
			return groups;
		}

		public List<SceneAction> getScenes() {
			return scenes;
		}

		public List<ControllerAction> getControllers() {
			return controllers;
		}

		public List<RabAction> getRabs() {
			return rabs;
		}

		public Double getLatitude() {
			return latitude;
		}

		public Double getLongitude() {
			return longitude;
		}

		/**
		 * Prefers the temporary id when it is above zero and otherwise uses avid: temp_avid 12
		 * with avid 40 gives 12, while temp_avid 0 (or a negative value) with avid 40 gives 40.
		 */
		public int getFetchID() {
			return getTemporalId() > 0 ? getTemporalId() : getId();
		}

		public List<ScheduleAction> getSchedules() {
			return schedules;
		}

		public List<CountdownAction> getCountdowns() {
			return countdowns;
		}

		public long getMergedUp() {
			return mergedUp;
		}

		public long getRegeneratedAt() {
			return regeneratedAt;
		}

		public int getTimeZone() {
			return timeZone;
		}

		public int getDst() {
			return dst;
		}

		public String getScheduleMigrated() {
			return scheduleMigrated;
		}

	}

	/**
	 * One top-level entry; hasChanges counts it only when both the action and the location are
	 * present.
	 */
	public class LocationAction {
		private ChangesAction action;
		private LocationDTO location;

		public ChangesAction getAction() {
			return action;
		}

		public void setAction(ChangesAction action) {
			this.action = action;
		}

		public LocationDTO getLocation() {
			return location;
		}

		public void setLocation(LocationDTO location) {
			this.location = location;
		}

		public boolean hasChanges() {
			return getLocation() != null && getAction() != null;
		}

	}

	/**
	 * Same action-plus-entity shape as the group, controller, device, rab, schedule and countdown
	 * wrappers below.
	 */
	public class SceneAction {
		private ChangesAction action;
		private SceneDTO scene;

		public ChangesAction getAction() {
			return action;
		}

		public SceneDTO getScene() {
			return scene;
		}

	}

	public class GroupAction {
		private ChangesAction action;
		private GroupDTO group;

		public ChangesAction getAction() {
			return action;
		}

		public GroupDTO getGroup() {
			return group;
		}

	}

	public class ControllerAction {
		private ChangesAction action;
		private ControllerDTO controller;

		public ChangesAction getAction() {
			return action;
		}

		public ControllerDTO getController() {
			return controller;
		}

	}

	public class DeviceAction {
		private ChangesAction action;
		private DeviceDTO device;

		public ChangesAction getAction() {
			return action;
		}

		public DeviceDTO getDevice() {
			return device;
		}

	}

	public class RabAction {
		private ChangesAction action;
		private RabDTO rab;

		public ChangesAction getAction() {
			return action;
		}

		public RabDTO getRab() {
			return rab;
		}

	}

	public class ScheduleAction {
		private ChangesAction action;
		private ScheduleDTO schedule;

		public ChangesAction getAction() {
			return action;
		}

		public ScheduleDTO getSchedule() {
			return schedule;
		}

		/**
		 * Apart from LocationAction, the only wrapper with a presence check: it needs both the
		 * action and the schedule to be non-null.
		 */
		public boolean hasChanges() {
			return getAction() != null && getSchedule() != null;
		}

	}

	/**
	 * Private, so callers read these hardware fields through the public HardwareDescriptorableDTO
	 * interface that DeviceDTO, ControllerDTO and RabDTO inherit.
	 */
	private abstract class HardwareDescriptorDTO extends UnitDTO implements HardwareDescriptorableDTO {
		@SerializedName(value = "product_code")
		private int productCode;
		@SerializedName(value = "vendor_code")
		private int vendorCode;
		@SerializedName(value = "mac_address")
		private String macAddress;
		/**
		 * Taken as-is from the "versions" array, and null when that key is absent.
		 */
		@SerializedName(value = "versions")
		private String[] firmVersions;
		@SerializedName(value = "mesh_status")
		private String meshStatus;
		@SerializedName(value = "remote_status")
		private String remoteStatus;

		@Override
		public int getProductCode() {
			return productCode;
		}

		@Override
		public int getVendorCode() {
			return vendorCode;
		}

		@Override
		public String getMacAddress() {
			return macAddress;
		}

		@Override
		public String[] getFirmVersions() {
			return firmVersions;
		}

		@Override
		public String getMeshStatus() {
			return meshStatus;
		}

		@Override
		public String getRemoteStatus() {
			return remoteStatus;
		}

	}

	public interface HardwareDescriptorableDTO {

		int getProductCode();

		int getVendorCode();

		String getMacAddress();

		String[] getFirmVersions();

		String getMeshStatus();

		String getRemoteStatus();
	}

	/**
	 * A scene member, given by a type string and an avid, with the raw action string and its own
	 * state list.
	 */
	public class MemberDTO implements IOperableItem {
		private String type;
		private int avid;
		private String action;
		private List<StateDto> state;

		@Override
		public List<StateDto> getState() {
			return state;
		}

		public String getAction() {
			return action;
		}

		public String getType() {
			return type;
		}

		public int getAviId() {
			return avid;
		}
	}

	public class TransitionDTO {
		@SerializedName("target_scene_avid")
		private int targetSceneAvid;
		@SerializedName("start_mode")
		private String startMode;
		private boolean active;
		private int duration;

		public String getStartMode() {
			return startMode;
		}

		/**
		 * Reports the JSON "active" flag.
		 */
		public boolean getTransitionEnabled() {
			return active;
		}

		public int getSceneId() {
			return targetSceneAvid;
		}

		public int getDuration() {
			return duration;
		}

		/**
		 * The constant's description is the receiver of equals, so a null startMode does not
		 * throw. "from off" style values map by matching FROM_OFF's description, then
		 * FROM_SCENE's, and any other string, including null, becomes FROM_STATUS.
		 */
		public Transition.TransitionType getTransitionType() {
			if (Transition.TransitionType.FROM_OFF.getDescription().equals(startMode))
				return Transition.TransitionType.FROM_OFF;
			else if (Transition.TransitionType.FROM_SCENE.getDescription().equals(startMode))
				return Transition.TransitionType.FROM_SCENE;

			return Transition.TransitionType.FROM_STATUS;
		}

	}

	/**
	 * One state entry: a feature name with its list of integer payload values.
	 */
	public class StateDto {
		private String feature;
		private List<Integer> payload;

		public String getFeature() {
			return feature;
		}

		public List<Integer> getPayload() {
			return payload;
		}

	}

	/**
	 * Carries its members and an optional transition besides its own state, and tags itself SCENE.
	 */
	public class SceneDTO extends UnitDTO implements IOperableItem {
		private List<MemberDTO> members;
		private TransitionDTO transition;
		private List<StateDto> state;

		@Override
		public List<StateDto> getState() {
			return state;
		}

		@Override
		protected Tag getTag() {
			return Tag.SCENE;
		}

		public TransitionDTO getTransitionDTO() {
			return transition;
		}

		public List<MemberDTO> getMembers() {
			return members;
		}

	}

	public class GroupDTO extends UnitDTO implements IOperableItem {

		private List<StateDto> state;
		private List<Integer> devices = Lists.newArrayList();

		@Override
		public List<StateDto> getState() {
			return state;
		}

		@Override
		protected Tag getTag() {
			return Tag.GROUP;
		}

		/**
		 * Returns the ids listed under the JSON "devices" key.
		 */
		public List<Integer> getDevicesId() {
			return devices;
		}

	}

	public class DeviceDTO extends HardwareDescriptorDTO implements IOperableItem {

		private List<StateDto> state;

		@Override
		public List<StateDto> getState() {
			return state;
		}

		@Override
		protected Tag getTag() {
			return Tag.DEVICE;
		}

	}

	/**
	 * Besides the hardware fields, it carries one target (id and type), a configuration block and
	 * a list of indexed targets.
	 */
	public class ControllerDTO extends HardwareDescriptorDTO {

		@SerializedName(value = "target_avid")
		private Integer targetAviId;
		@SerializedName(value = "target_type")
		private String type;
		@SerializedName(value = "configuration")
		private ControllerConfigurationDTO configDTO;
		@SerializedName(value = "targets")
		private List<ControllerTargetDTO> controllerTargetsDTO;


		@Override
		protected Tag getTag() {
			return Tag.CONTROLLER;
		}

		/**
		 * Never returns null: a missing "target_avid" gives 0 and 15 gives 15.
		 */
		public Integer getOperableItemId() {
			Integer integer = 0;
			if (targetAviId != null) {
				integer = targetAviId;
			}
			return integer;

		}

		public ControllerConfigurationDTO getConfigDTO() {
			return configDTO;
		}

		public List<ControllerTargetDTO> getControllerTargetsDTO() {
			return controllerTargetsDTO;
		}

	}

	/**
	 * One entry of a controller's "targets" list: a type string, an avid and an index.
	 */
	public class ControllerTargetDTO {
		private String type;
		private int avid;
		private int index;

		public String getType() {
			return type;
		}

		public int getAviId() {
			return avid;
		}

		public int getIndex() {
			return index;
		}

	}

	/* Note that default values will be applied to optional params */
	public class ControllerConfigurationDTO {
		/**
		 * Read from "motion_sensitivity"; the next field reads "lux_sensitivity" into photocell.
		 */
		@SerializedName(value = "motion_sensitivity")
		protected int motion;
		@SerializedName(value = "lux_sensitivity")
		protected int photocell;
		@SerializedName(value = "event_1_duration")
		protected int duration1;
		@SerializedName(value = "event_1_dim")
		protected int dim1;
		@SerializedName(value = "event_1_cct")
		protected int cct1;
		@SerializedName(value = "event_2_duration")
		protected int duration2;
		@SerializedName(value = "event_2_dim")
		protected int dim2;
		@SerializedName(value = "event_2_cct")
		protected int cct2;
		/**
		 * Together with the duration, dim and cct pairs above, this describes a second event that
		 * is separate from event 1.
		 */
		@SerializedName(value = "event_2_active")
		protected boolean event2Active;
		@SerializedName(value = "daylight_mode")
		protected boolean isDaylightModeActive;
		@SerializedName(value = "motion_level")
		protected int initialDimming;
		@SerializedName(value = "time_delay_1")
		protected int initialDelay;
		@SerializedName(value = "dim_level")
		protected int finalDimming;
		@SerializedName(value = "time_delay_2")
		protected int finalDelay;
		@SerializedName(value = "sensitivity")
		protected int sensitivity;
		@SerializedName(value = "lower_level")
		protected int lowerLimit;
		@SerializedName(value = "upper_level")
		protected int upperLimit;
		/**
		 * Held as a long and filled from the JSON "color" key.
		 */
		@SerializedName(value = "color")
		protected long backlightColor;
		@SerializedName(value = "intensity")
		protected int intensity;
		/**
		 * Filled from "active" and returned by both getIsActive and getIsBacklightOn.
		 */
		@SerializedName(value = "active")
		protected boolean isActive;
		@SerializedName(value = "tone")
		protected boolean isToneOn;
		@SerializedName(value = "color_index")
		protected int colorIndex;

		public int getInitialDimming() {
			return initialDimming;
		}

		public int getInitialDelay() {
			return initialDelay;
		}

		public int getFinalDimming() {
			return finalDimming;
		}

		public int getFinalDelay() {
			return finalDelay;
		}

		public int getSensitivity() {
			return sensitivity;
		}

		public int getLowerLimit() {
			return lowerLimit;
		}

		public int getUpperLimit() {
			return upperLimit;
		}

		public long getBacklightColor() {
			return backlightColor;
		}

		public int getColorIndex() {
			return colorIndex;
		}

		public int getIntensity() {
			return intensity;
		}

		/**
		 * Reads the same active flag as getIsActive, so the two getters always agree.
		 */
		public boolean getIsBacklightOn() {
			return isActive;
		}

		public boolean getIsToneOn() {
			return isToneOn;
		}

		public boolean getIsActive() {
			return isActive;
		}

		public int getDuration1() {
			return duration1;
		}

		public int getDim1() {
			return dim1;
		}

		public int getCct1() {
			return cct1;
		}

		public int getDuration2() {
			return duration2;
		}

		public int getDim2() {
			return dim2;
		}

		public int getCct2() {
			return cct2;
		}

		public boolean isEvent2Active() {
			return event2Active;
		}

		public boolean isDaylightModeActive() {
			return isDaylightModeActive;
		}

		public int getMotion() {
			return motion;
		}

		public int getPhotocell() {
			return photocell;
		}

	}

	/**
	 * Adds a network ssid and an integer authentication method to the shared hardware fields, and
	 * tags itself RAB.
	 */
	public class RabDTO extends HardwareDescriptorDTO {
		private String ssid;
		@SerializedName(value = "authentication_method")
		private int authenticationMethod;

		@Override
		protected Tag getTag() {
			return Tag.RAB;
		}

		public String getSsid() {
			return ssid;
		}

		public int getAuthenticationMethod() {
			return authenticationMethod;
		}

	}

	/**
	 * The id comes from "schedule_id", not "avid", and days is a list of strings.
	 */
	public class ScheduleDTO {
		@SerializedName("schedule_id")
		private int id;
		private String name;
		private List<String> days;
		private ScheduleRangeDTO range;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public List<String> getDays() {
			return days;
		}

		public ScheduleRangeDTO getRange() {
			return range;
		}

	}

	/**
	 * start and end come back as raw strings, while sunset and sunrise are turned into
	 * SunsetSunriseType values on each call.
	 */
	public class ScheduleRangeDTO {
		private String start;
		private String end;
		private String sunset;
		private String sunrise;

		/**
		 * Compares case-insensitively with the literal as receiver, so null is safe: "END" gives
		 * END, "Start" gives START, and null or any other text gives NONE.
		 */
		private SunsetSunriseType sunsetSunriseTypeFromString(String sunsetStr) {
			SunsetSunriseType st = SunsetSunriseType.NONE;
			if ("end".equalsIgnoreCase(sunsetStr)) {
				st = SunsetSunriseType.END;
			} else if ("start".equalsIgnoreCase(sunsetStr)) {
				st = SunsetSunriseType.START;
			}

			return st;
		}

		public String getStart() {
			return start;
		}

		public String getEnd() {
			return end;
		}

		/**
		 * Parsing happens on every call, and nothing is cached.
		 */
		public SunsetSunriseType getSunset() {
			return sunsetSunriseTypeFromString(sunset);
		}

		public SunsetSunriseType getSunrise() {
			return sunsetSunriseTypeFromString(sunrise);
		}

	}

	public class CountdownAction {
		private ChangesAction action;
		private CountdownDTO countdown;

		public ChangesAction getAction() {
			return action;
		}

		public CountdownDTO getCountdown() {
			return countdown;
		}
	}

	/**
	 * The only DTO here with setters. Its "target_avid" is boxed and returned as-is, so it can be
	 * null, unlike ControllerDTO's getter, which falls back to 0.
	 */
	public class CountdownDTO {
		private int id;
		private String action;
		@SerializedName("target_type")
		private String type;
		@SerializedName(value = "target_avid")
		private Integer targetAviId;
		private long stimer;
		private int remaining;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Integer getTargetAviId() {
			return targetAviId;
		}

		public void setTargetAviId(Integer targetAviId) {
			this.targetAviId = targetAviId;
		}

		public long getStimer() {
			return stimer;
		}

		public void setStimer(long stimer) {
			this.stimer = stimer;
		}

		public int getRemaining() {
			return remaining;
		}

		public void setRemaining(int remaining) {
			this.remaining = remaining;
		}

	}
}
