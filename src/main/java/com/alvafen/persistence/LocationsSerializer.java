/*
 * Converts a Locations object to and from JSON using Gson limited to @Expose fields. On writing,
 * every Item gets a "tag" naming its Item.Tag, and the current location's links (group to devices,
 * scene to members, controller to operable item, schedule to operable items and back) are added as
 * maps of aviIds. On reading, nested deserializers rebuild each Location and choose each item's
 * concrete class from its tag. The maps are then replayed against the current location, after the
 * whole tree exists, so lookups by aviId can find every item.
 */
package com.alvafen.persistence;

import android.annotation.SuppressLint;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.Locations;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class LocationsSerializer implements Serializer<Locations> {

	private static final String TAG = "LocationsSerializer";

	/**
	 * Adds to the item's JSON a "tag" holding the Item.Tag constant name, for example
	 * "tag":"DEVICE", which UnitDeserializer reads back to choose the concrete class.
	 */
	private class UnitSerializer extends ExtendableSerializer<Item> {

		@Override
		protected void addExtraProperties(JsonElement json, final Item src,
                                          final JsonSerializationContext context) {
			json.getAsJsonObject().addProperty("tag", src.getLocator().getTag().name());
		}
	}

    /**
     * Chooses the concrete Item subclass from the "tag" property, runs any type-specific set-up,
     * then initializes the item and registers it with the ChangesListener singleton before
     * returning it.
     */
    private class UnitDeserializer implements JsonDeserializer<Item> {

        @Override
        public Item deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            // The "tag" property must be present and hold a string.
            final String tag = json.getAsJsonObject().get("tag").getAsString();
            final Item item;

            try {
                // Enum.valueOf throws IllegalArgumentException when the tag is not a constant
                // name; the catch below turns this into a JsonParseException so the whole parse
                // fails with a message naming the tag.
                switch (Enum.valueOf(Item.Tag.class, tag)) {
                    case GROUP : {
                        item = context.deserialize(json, Group.class);
                        break;
                    }
                    case SCENE : {
                        // A scene gets its operations set up by Scene.setUpOperations straight
                        // after field parsing and before it is returned.
                        final Scene scene = context.deserialize(json, Scene.class);
                        Scene.setUpOperations(scene);
                        item = scene;
                        break;
                    }
                    case DEVICE : {
                        // A device is passed to Device.setUpProductAndOperations after field
                        // parsing, in the same way.
                        final Device device = context.deserialize(json, Device.class);
                        Device.setUpProductAndOperations(device);
                        item = device;
                        break;
                    }
                    case CONTROLLER : {
                        item = context.deserialize(json, Controller.class);
                        break;
                    }
                    case RAB : {
                        item = context.deserialize(json, Rab.class);
                        break;
                    }
                    default : {
                        item = null;
                    }
                }
                // Initialization and registration happen once for each item, after its
                // type-specific set-up.
                item.initialize();
                ChangesListener.getInstance().register(item);
                return item;
            } catch (final IllegalArgumentException exception) {
                final String message = tag + " item type not supported";
                AviOnLogger.d(TAG, message);
                throw new JsonParseException(message, exception);
            }
        }
    }

    private class LocationDeserializer implements JsonDeserializer<Location> {

		@Override
		public Location deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			final GsonBuilder builder = new GsonBuilder();
			builder.excludeFieldsWithoutExposeAnnotation();
			 builder.registerTypeAdapter(Item.class, new UnitDeserializer());
			 Gson gson = builder.create();

			 Location location = gson.fromJson(json, Location.class);
			 // Each item's back-reference to its location is set after parsing; getItems must not
			 // return null here.
			 for(Item item : location.getItems()) {
			    item.setLocation(location);
             }

			 return location;
		}

	}

	/**
	 * Writes the default Locations fields, then adds five aviId maps that describe only the
	 * current location. When there is no current location, none of the maps is written.
	 */
	private class LocationsObjectSerializer extends ExtendableSerializer<Locations> {

		@Override
		@SuppressLint("UseSparseArrays")
		protected void addExtraProperties(JsonElement json, final Locations locations, final JsonSerializationContext context) {
			final Location currentLocation = locations.getCurrentLocation();
			if (currentLocation != null) {
				// Gson writes Integer map keys as strings, for example {"12":[3,4]} for group 12
				// holding devices 3 and 4, which is why the deserializer looks keys up with
				// Integer.toString.
				final Map<Integer, List<Integer>> groupDevicesAviIdMap = Maps.newHashMap();
				for (final Group group : currentLocation.getGroups()) {
					final List<Integer> deviceAviIds = Lists.newArrayList();
					for (final Device device : group.getDevices()) {
						deviceAviIds.add(device.getAviId());
					}
					groupDevicesAviIdMap.put(Integer.valueOf(group.getAviId()), deviceAviIds);
				}

				json.getAsJsonObject().add("groupToDevices", context.serialize(groupDevicesAviIdMap));

				final Map<Integer, List<Integer>> sceneMembersAviId = Maps.newHashMap();
				for (final Scene scene : currentLocation.getScenes()) {
					final List<Integer> items = Lists.newArrayList();
					for (final OperableItem item : scene.getMembersItem()) {
						// Null member items are skipped, so a scene lists only the aviIds of
						// members that have an item.
						if(item != null) {
						    items.add(item.getAviId());
                        }
					}
					sceneMembersAviId.put(Integer.valueOf(scene.getAviId()), items);
				}
				json.getAsJsonObject().add("sceneToMembers", context.serialize(sceneMembersAviId));

				// Controllers without an operable item are left out, and each one maps to a single
				// id rather than a list, for example {"5":9}.
				final Map<Integer, Integer> controllerOperableItemMap = Maps.newHashMap();
				for (final Controller controller : currentLocation.getControllers()) {
					if (controller.hasOperableItem()) {
						controllerOperableItemMap.put(controller.getAviId(), controller.getOperableItem().getAviId());
					}
				}
				json.getAsJsonObject().add("controller_operable_item_id",
						context.serialize(controllerOperableItemMap));

				final Map<Integer,List<Integer>> operableItemInScheduleMap = Maps.newHashMap();

				// A null schedule list leaves this map empty, but it is still written.
				if (currentLocation.getSchedules() != null) {
                    for (Schedule schedule : currentLocation.getSchedules()) {
                        List<Integer> scheduleForOperableItem = Lists.newArrayList();
                        // A schedule whose operable item list is null is written with an empty
                        // list.
                        if(schedule.getOperableItems() != null) {
                            for (OperableItem item : schedule.getOperableItems()) {
                                scheduleForOperableItem.add(item.getAviId());
                            }
                        }
                        operableItemInScheduleMap.put(schedule.getAviId(), scheduleForOperableItem);
                    }
                }

				json.getAsJsonObject().add("operableItemInSchedules", context.serialize(operableItemInScheduleMap));

				// Writes the reverse direction, each operable item to the aviIds of its schedules;
				// item.getSchedules() must not return null.
				final Map<Integer,List<Integer>> scheduleInOperableItemMap = Maps.newHashMap();
				for (final OperableItem item : currentLocation.getAllOperableItems()) {
					final List<Integer> scheduleForItem = Lists.newArrayList();
                    for (final Schedule schedule : item.getSchedules()) {
						scheduleForItem.add(schedule.getAviId());
					}
					scheduleInOperableItemMap.put(item.getAviId(), scheduleForItem);
				}
				json.getAsJsonObject().add("schedulesInOperableItem", context.serialize(scheduleInOperableItemMap));
			}
		}

		/**
		 * Registers UnitSerializer as the Item adapter on the builder passed in, which is how
		 * items get their "tag" property.
		 */
		@Override
		protected void extendBuilder(GsonBuilder builder) {
			builder.registerTypeAdapter(Item.class, new UnitSerializer());
		}
	}

	/**
	 * Parses the Locations tree with LocationDeserializer registered, then, if there is a current
	 * location, relinks objects from the aviId maps. Each map block is skipped when its key is
	 * missing, so JSON without a given map still loads, only without those links.
	 */
	private class LocationsObjectDeserializer implements JsonDeserializer<Locations> {

		@Override
		public Locations deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			final GsonBuilder builder = new GsonBuilder();
			builder.excludeFieldsWithoutExposeAnnotation();
			builder.registerTypeAdapter(Location.class, new LocationDeserializer());
			final Gson gson = builder.create();
			final Locations locations = gson.fromJson(json, Locations.class);
			Location currentLocation = locations.getCurrentLocation();

			if (currentLocation != null) {
				// The current location's permissions manager is set from the application context
				// before any links are restored.
				currentLocation.setPermissionsManager(AviOnApplication.getInstance().getApplicationContext());

				if (json.getAsJsonObject().get("groupToDevices") != null) {
					final JsonObject groupDeviceJson = json.getAsJsonObject().get("groupToDevices").getAsJsonObject();
					for (final Group group : currentLocation.getGroups()) {
						// Keys are decimal strings matching the serializer's Integer keys, so
						// group 12 is looked up as "12".
						final String key = Integer.toString(group.getAviId());
						if (groupDeviceJson.has(key)) {

							final JsonArray deviceAviIds = groupDeviceJson.getAsJsonArray(key);
							for (final JsonElement deviceAviId : deviceAviIds) {
								final Integer intKey = Integer.valueOf(deviceAviId.getAsInt());
								// Devices are looked up by the DEVICE tag and aviId; ids with no
								// match are dropped.
								final Device device = (Device) currentLocation.findOperableItem(new ItemLocator(Item.Tag.DEVICE, intKey));
								if (device != null) {
									group.addDevice(device, false);
								}
							}
						}
					}
				}

				if (json.getAsJsonObject().get("sceneToMembers") != null) {
					final JsonObject groupDeviceJson = json.getAsJsonObject().get("sceneToMembers").getAsJsonObject();
					for (final Scene scene : currentLocation.getScenes()) {
						final String key = Integer.toString(scene.getAviId());
						if (groupDeviceJson.has(key)) {

							final JsonArray operableItemAviIds = groupDeviceJson.getAsJsonArray(key);
							for (final JsonElement operableItemAviId : operableItemAviIds) {
								final Integer intKey = Integer.valueOf(operableItemAviId.getAsInt());
								// The found item is linked to the first SceneMember whose operable
								// item aviId equals its id, and the scene is added to the item;
								// the break means that, if several members share an id, only the
								// first one is linked.
								final Optional<OperableItem> operableItem = currentLocation.findAllOperableItem(intKey);
								if (operableItem.isPresent()) {
									final OperableItem foundItem = operableItem.get();
									for (final SceneMember member : scene.getMembers()) {
										if (member.getOperableItemAviId() == foundItem.getAviId()) {
											member.setOperableItem(foundItem);
											foundItem.addScene(scene);
											break;
										}
									}
								}
							}
						}
					}
				}

				if (json.getAsJsonObject().get("controller_operable_item_id") != null) {
					for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().get("controller_operable_item_id").getAsJsonObject().entrySet()) {
						// Keys are parsed back to int, and the cast assumes the id resolves to a
						// Controller.
						final Optional<Item> controllerOptional = currentLocation.findItem(Integer.parseInt(entry.getKey()));
						if (controllerOptional.isPresent()) {
							final Controller controller = (Controller) controllerOptional.get();
							final Optional<OperableItem> operableItem = currentLocation.findAllOperableItem(entry.getValue().getAsInt());
							if (operableItem.isPresent()) {
								controller.setOperableItem(operableItem.get());
							}
						}
					}
				}

				if (json.getAsJsonObject().get("operableItemInSchedules") != null) {
					final JsonObject operableItemInSchedules = json.getAsJsonObject().get("operableItemInSchedules").getAsJsonObject();
                    if (currentLocation.getSchedules() != null) {
                        for(Schedule schedule : currentLocation.getSchedules()) {
                            // Schedules get their location back-reference here, so only when the
                            // operableItemInSchedules map is present.
                            schedule.setLocation(currentLocation);

                            final String key = Integer.toString(schedule.getAviId());
                            if(operableItemInSchedules.has(key)) {

                                final JsonArray operableItems = operableItemInSchedules.getAsJsonArray(key);
                                for (final JsonElement operableItemAviId : operableItems) {
                                    final Integer intKey = operableItemAviId.getAsInt();
                                    OperableItem operableItem = currentLocation.getOperableItem(intKey);
                                    if(operableItem != null) {
                                        schedule.addOperableItem(operableItem, false);
                                    }
                                }
                            }
                        }
                    }
				}

                // Replays the same links from the item side, again through
                // schedule.addOperableItem, so a link recorded in both maps is offered twice.
                if (json.getAsJsonObject().get("schedulesInOperableItem") != null) {
                    final JsonObject scheduleInOperableItem = json.getAsJsonObject().get("schedulesInOperableItem").getAsJsonObject();
                    for(OperableItem operableItem : currentLocation.getAllOperableItems()) {

                        final String key = Integer.toString(operableItem.getAviId());
                        if(scheduleInOperableItem.has(key)) {

                            final JsonArray schedules = scheduleInOperableItem.getAsJsonArray(key);
                            for (final JsonElement scheduleAviId : schedules) {
                                final Integer intKey = scheduleAviId.getAsInt();
                                Schedule schedule = currentLocation.getSchedule(intKey);
                                if(schedule != null) {
                                    schedule.addOperableItem(operableItem, false);
                                }
                            }
                        }
                    }
                }
			}
			return locations;
		}
	}

	@Override
	public String serialize(final Locations locations) {
		final GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapter(Locations.class, new LocationsObjectSerializer());
		Gson gson = builder.create();
		return gson.toJson(locations);
	}

	/**
	 * Gson returns null for a null string, so a missing preference yields null.
	 */
	@Override
	public Locations deserialize(final String preference) {
		final GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapter(Locations.class, new LocationsObjectDeserializer());
		final Gson gson = builder.create();
		return gson.fromJson(preference, Locations.class);
	}
}
