package com.alvafen.app.device.schedule;

import android.app.AlertDialog;
import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SceneMemberComparator;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Helper class to manage multiple scenes and schedules operations. Ex: migrate all schedules, update
 * all group members with all scenes.
 */
@EBean
public class ScheduleAndScenesHelper {
    private static String TAG = "ScheduleAndScenesHelper";

    @App
    protected AviOnApplication application;

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    private AlertDialog sunDialog;

    /**
     * Shows dialog with sun/moon warning message.
     */
    @UiThread
    public void showSunDialog() {
        // Each call builds a new dialog and replaces the reference to the previous one. The
        // UiThread annotation makes the dialog be created and shown on the main thread even when
        // called from a BLE callback.
        sunDialog = new CustomDialogBuilder(context).setTitle(R.string.schedule_error_title)
                .setMessage(R.string.schedule_error_sunset_sunrise_not_available)
                .setPositiveButton(R.string.ok, null).create();
        sunDialog.show();
    }

    /**
     * Check if the schedule is sun/moon relative
     */
    public boolean isSunsetOrSunrise(Schedule schedule) {
        return schedule.isSunrise() || schedule.isSunset();
    }

    /**
     * Check if the schedule's location has the required setup to use sun/moon relative schedules.
     */
    public boolean hasValidSunConfiguration(Schedule schedule) {
        return schedule.getLocation().hasSunriseSunset();
    }

    /**
     * Skips the BLE call when the last sunrise/sunset setup was sent less than 14400 minutes ago
     * (14400 / 60 / 24 = 10 days). A null or empty stamp always sends, which is how
     * configureSunsetSunriseOperableItem forces it. A non-empty stamp must hold epoch milliseconds
     * as digits, or Long.parseLong throws NumberFormatException.
     */
    public void configureSunriseSunset(OperableItem operableItem) {
        // skip if the sunrise/sunset was configured less than 14400 minutes ago
        if (operableItem.getLastSunriseSunsetDatInMillis() != null
                && !operableItem.getLastSunriseSunsetDatInMillis().isEmpty() && !DateUtils.get().isTimeElapsedMinutes(
                    new Date(Long.parseLong(operableItem.getLastSunriseSunsetDatInMillis())),
                    14400)) {
            AviOnLogger.d(TAG, "no need to configureSunriseSunset for id: " + operableItem.getAviId());
        } else {
            AviOnLogger.d(TAG, "configureSunriseSunset for id: " + operableItem.getAviId());
            // The stamp is set before the send and does not depend on the send's result, so the
            // next 10 days are skipped either way.
            operableItem.setLastSunriseSunsetDateInMillis(DateUtils.get().getCurrentTimeInMillis());
            application.getBLEService().configureSunriseSunset(operableItem.getLocation().getSunriseSunset(),
                    operableItem.getAviId());
        }
    }

    /**
     * @param operableItems list of devices, groups OR SCENES
     * @return keeps a list of intelligence devices and devices from groups without the unnecessary
     * duplication
     */
    public Set<OperableItem> filterUniqueDevices(List<OperableItem> operableItems) {
        // Collected in a Set, so a device reached several times is kept once. Directly listed
        // devices are kept whatever their schedule version. Devices reached through a group or
        // scene are kept only if they use schedules V2.
        Set<OperableItem> operableItemListFiltered = Sets.newHashSet();
        for (OperableItem operableItem : operableItems) {
            // Anything tagged neither DEVICE nor GROUP is cast to Scene. Only those three kinds
            // may be passed in, or the cast throws ClassCastException.
            if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                operableItemListFiltered.add((Device) operableItem);
            } else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                for (Device device : ((Group) operableItem).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        operableItemListFiltered.add(device);
                    }
                }
            } else {
                // SCENE
                for (SceneMember member : ((Scene) operableItem).getMembers()) {
                    // Scene members that are neither devices nor groups are ignored, so nested
                    // scenes are not expanded.
                    if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                        Device device = (Device) member.getOperableItem();
                        if (device.usesSchedulesV2()) {
                            operableItemListFiltered.add(device);
                        }
                    } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                        for (Device d : ((Group) member.getOperableItem()).getDevices()) {
                            if (d.usesSchedulesV2()) {
                                operableItemListFiltered.add(d);
                            }
                        }
                    }
                }
            }
        }
        return operableItemListFiltered;
    }

    /**
     * @param operableItems list of devices and groups; scenes are ignored
     * @return keeps a list of intelligence devices and devices from groups without the unnecessary
     * duplication
     */
    public Set<OperableItem> filterUniqueDevicesWithoutScenes(List<OperableItem> operableItems) {
        // Like filterUniqueDevices, except that items that are neither DEVICE nor GROUP are
        // dropped instead of expanded.
        Set<OperableItem> operableItemListFiltered = Sets.newHashSet();
        for (OperableItem operableItem : operableItems) {
            if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                operableItemListFiltered.add((Device) operableItem);
            } else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                for (Device device : ((Group) operableItem).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        operableItemListFiltered.add(device);
                    }
                }
            }
        }
        return operableItemListFiltered;
    }

    /**
     * Keeps a list of schedulable devices, intelligence devices only or groups of intelligence devices
     * , from scene members without the unnecessary duplication.
     *
     * @param operableItem - Receives a scene containing scheduled groups and/or devices
     */
    public Set<OperableItem> filterUniqueOperableItemInScene(OperableItem operableItem) {
        // The argument is cast to Scene unchecked. Only devices using schedules V2 are kept,
        // whether they are direct members or reached through a member group.
        Set<OperableItem> operableItemListFiltered = Sets.newHashSet();
        // SCENE
        for (SceneMember member : ((Scene) operableItem).getMembers()) {
            if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                Device device = (Device) member.getOperableItem();
                if (device.usesSchedulesV2()) {
                    operableItemListFiltered.add(device);
                }
            } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                for (Device d : ((Group) member.getOperableItem()).getDevices()) {
                    if (d.usesSchedulesV2()) {
                        operableItemListFiltered.add(d);
                    }
                }
            }
        }
        return operableItemListFiltered;
    }

    /**
     * Returns a List of SceneMembers from physical devices, groups will be
     * split in one SceneMember for each device.
     */
    public List<SceneMember> getUniqueScenePhysicalDevicesAsMembers(List<SceneMember> sceneMembers) {
        // Sorting first decides which of two equal members survives. The dedup below keeps the one
        // that comes later in SceneMemberComparator order.
        sceneMembers = FluentIterable.from(sceneMembers).toSortedList(new SceneMemberComparator());

        Set<SceneMember> operableItemListFiltered = Sets.newHashSet();

        for (SceneMember member : sceneMembers) {
            if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                // remove, just in case there is an equal SceneMember previously added, so the later one is kept
                operableItemListFiltered.remove(member);
                operableItemListFiltered.add(member);
            } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                for (Device d : ((Group) member.getOperableItem()).getDevices()) {
                    // make new SceneMember per device
                    SceneMember deviceMember = new SceneMember(d, member.getOperations());
                    deviceMember.setModifiedState(member.isModifiedState());
                    // remove, just in case there is an equal SceneMember previously added
                    operableItemListFiltered.remove(deviceMember);
                    operableItemListFiltered.add(deviceMember);
                }
            }
        }
        List<SceneMember> memberList = Lists.newArrayList();
        memberList.addAll(operableItemListFiltered);
        return memberList;
    }

    /**
     * Creates/Updates a Schedule on a device, group or all the devices in a scene
     *
     * @param schedule               schedule to be associated to the operableItemList
     * @param operableItemList       List of OperableItems.
     * @param forceSave              passed on to the BLE service when associating the schedule.
     * @param sceneIdToSchedule      id of the scene being scheduled, 0 if none.
     * @param originalScheduleBeforeChanges the schedule before the changes, if any.
     * @param messageResponseCallback callback executed after the schedule was associated to the
     *                               OperableItems.
     */
    public void createOrUpdateSchedule(final Schedule schedule, final List<OperableItem> operableItemList,
                                       final boolean forceSave, final int sceneIdToSchedule, final Schedule originalScheduleBeforeChanges,
                                       final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        AviOnLogger.i(TAG, "createOrUpdateSchedule, schedule id: " + schedule.getAviId() + " items size: "
                + operableItemList.size());
        Map<Schedule, List<OperableItem>> createOrUpdateMap = Maps.newHashMap();
        // Scenes and groups are expanded to their devices here, so the BLE layer only receives
        // devices.
        createOrUpdateMap.put(schedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));

        application.getBLEService().associateSchedule(createOrUpdateMap, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode status) {
                messageResponseCallback.onMessageEnd(message, status);
            }

        }, false, sceneIdToSchedule, forceSave, originalScheduleBeforeChanges);
    }

    public void deleteSchedules(final Schedule schedule, final List<OperableItem> operableItemList,
                                final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        AviOnLogger
                .i(TAG, "deleteSchedules, schedule id: " + schedule.getAviId() + " items size: " + operableItemList.size());
        // An empty item list sends nothing and reports SUCCESS with a null message. Callers must
        // accept a null message.
        if (!operableItemList.isEmpty()) {
            Map<Schedule, List<OperableItem>> deleteMap = Maps.newHashMap();
            deleteMap.put(schedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));
            application.getBLEService().removeSchedule(deleteMap, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode status) {
                    messageResponseCallback.onMessageEnd(message, status);
                }
            });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes the deleted schedules from an item and then associates the added schedules to it
     *
     * @param addedSchedules          new schedules to be associated to an item
     * @param deletedSchedules        schedules to be removed from the item
     * @param operableItem            item whose devices the deleted schedules are removed from
     * @param operableItemLocator     locator of the item whose current devices get the added schedules
     * @param isOneUpSchedulesEnabled true if only devices using schedules V2 are processed
     * @param sceneIdToSchedule       id of the scene being scheduled, 0 if none.
     * @param forceSave               true to skip removing schedules from items that still have them
     * @param messageResponseCallback ble call back
     */
    public void updateSchedulesAssociation(final Set<Schedule> addedSchedules, final Set<Schedule> deletedSchedules,
                                           final OperableItem operableItem, final ItemLocator operableItemLocator, final boolean isOneUpSchedulesEnabled,
                                           final int sceneIdToSchedule, final boolean forceSave,
                                           final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        AviOnLogger.i(TAG, "updateSchedulesAssociation, item id: " + operableItem.getAviId() + " addedSchedules size: "
                + addedSchedules.size() + " deletedSchedules size: " + deletedSchedules.size());

        // Additions target the item as it is now in the current location, looked up by locator.
        // Deletions target the devices of the item as passed in. The two device sets can differ
        // when group or scene membership changed.
        OperableItem actualOperableItem = session.getCurrentLocation().findOperableItem(operableItemLocator);
        final Map<Schedule, List<OperableItem>> addedMap = Maps.newHashMap();

        Set<OperableItem> operableItemList = filterUniqueDevices(Lists.newArrayList(new OperableItem[]{actualOperableItem}));
        Set<OperableItem> operableItemListToFilter = filterUniqueDevices(Lists.newArrayList(new OperableItem[]{operableItem}));

        AviOnLogger.i(TAG, "operableItemList actual size: " + operableItemList.size());

        for (Schedule schedule : addedSchedules) {
            List<OperableItem> listToSchedule = Lists.newArrayList();
            for (OperableItem item : operableItemList) {
                // With the flag set, only devices using schedules V2 pass. With it cleared, every
                // device passes.
                if (isOneUpSchedulesEnabled && !(isOneUpSchedulesEnabled && item.usesSchedulesV2())) {
                    continue;
                }
                listToSchedule.add(item);
            }
            // Schedules left with no target device are dropped, so an empty addedMap means there
            // is nothing to add.
            if (!listToSchedule.isEmpty()) {
                addedMap.put(schedule, listToSchedule);
            }
        }

        AviOnLogger.i(TAG, "addedSchedules filtered size: " + addedMap.size());

        // Deletions are always sent before additions, so a schedule that is both removed and
        // re-added on a device ends up present.
        processDeletedSchedules(deletedSchedules, operableItemListToFilter, isOneUpSchedulesEnabled,
                forceSave,
                new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode status) {
                        // Additions go out whatever the deletion status was. When there is nothing
                        // to add, the deletion result is reported as the final one.
                        if (!addedMap.isEmpty()) {
                            application.getBLEService().associateSchedule(addedMap,
                                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                        @Override
                                        public void onMessageEnd(AcknowledgeMessageResponse arg1, MessageResponseCode arg2) {
                                            messageResponseCallback.onMessageEnd(arg1, arg2);
                                        }

                                    }, false, sceneIdToSchedule, false, null);
                        } else {
                            messageResponseCallback.onMessageEnd(message, status);
                        }

                    }
                });
    }

    /**
     * Associates all schedules in a device
     *
     * @param operableItemLocator     - the device to associate the schedules
     * @param messageResponseCallback - call back
     */
    public void migrateDeviceSchedules(ItemLocator operableItemLocator,
                                       MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (operableItemLocator.getTag().equals(Item.Tag.DEVICE)) {
            AviOnLogger.i(TAG, "migrateDeviceSchedules");

            Device actualOperableItem = (Device) session.getCurrentLocation()
                    .findOperableItem(operableItemLocator);
            Map<Schedule, List<OperableItem>> scheduleItemMap = Maps.newHashMap();

            for (Schedule schedule : actualOperableItem.getSchedules()) {
                List<OperableItem> listToSchedule = Lists.newArrayList();
                listToSchedule.add(actualOperableItem);
                scheduleItemMap.put(schedule, listToSchedule);
            }

            // Every schedule of the device is re-sent in one call, with the migration flag set and
            // scene id 0.
            application.getBLEService().associateSchedule(scheduleItemMap, messageResponseCallback, true, 0, false, null);
        }
    }

    /**
     * Associates all schedules in all devices or groups
     *
     * @param messageResponseCallback ble call back
     */
    public void migrateAllSchedules(final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        AviOnLogger.i(TAG, "migrateAllSchedules");

        Map<Schedule, List<OperableItem>> scheduleItemMap = Maps.newHashMap();

        // Without a current location nothing is sent and the callback gets FAIL with a null
        // message.
        if (session.getCurrentLocation() != null) {

            for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                // First phase: devices and groups only. Scene schedules are sent afterwards, one
                // scene per call, so each call can carry its scene id.
                if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                    // don't process schedules for scenes in this step, is done after the groups
                    scheduleItemMap.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(schedule.getOperableItems())));
                }
            }
            application.getBLEService().associateSchedule(scheduleItemMap,
                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse arg1, MessageResponseCode arg2) {
                            // Scenes are collected from the location as it is when the first phase
                            // ends. A scene that appears in several schedules is added once per
                            // schedule.
                            List<Scene> sceneList = new ArrayList<Scene>();
                            if (session.getCurrentLocation() != null) {
                                for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                                        for (OperableItem o : schedule.getOperableItems()) {
                                            if (Item.Tag.SCENE.equals(o.getTypeTag())) {
                                                sceneList.add((Scene) o);
                                            }
                                        }
                                    }
                                }
                            }
                            // The first phase's message and status are handed on. If there are no
                            // scenes, they become the final result.
                            processMigrateSchedule(messageResponseCallback, sceneList.iterator(), arg1, arg2);
                        }
                    }, true, 0, false, null);
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Process all associations for schedules to it scenes
     *
     * @param messageResponseCallback,
     * @param scenesIter
     * @param message
     * @param status
     */
    private void processMigrateSchedule(final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback,
                                        final Iterator<Scene> scenesIter, final AcknowledgeMessageResponse message,
                                        final MessageResponseCode status) {
        // Walks the scenes one BLE call at a time. The next scene starts only when the previous
        // call ends. Each step's status replaces the previous one, so only the last call's result
        // reaches the final callback.
        if (scenesIter != null && scenesIter.hasNext()) {
            Map<Schedule, List<OperableItem>> scheduleItemMap = Maps.newHashMap();
            final Scene scene = scenesIter.next();
            if (scene.getSchedules() != null) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        scheduleItemMap.put(schedule, Lists.newArrayList(filterUniqueOperableItemInScene(scene)));
                    }
                }
            }
            // The call is made even when the map is empty, which happens when the scene's schedule
            // list is null.
            application.getBLEService().associateSchedule(scheduleItemMap,
                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse arg, MessageResponseCode arg1) {
                            processMigrateSchedule(messageResponseCallback, scenesIter, arg, arg1);
                        }
                    }, true, scene.getAviId(), false, null);
        } else {
            // The sunrise/sunset setup runs only after every scene has been processed, just before
            // the final callback.
            configureSunsetSunriseOperableItem();
            messageResponseCallback.onMessageEnd(message, status);
        }
    }

    public void configureSunsetSunriseOperableItem() {
        AviOnLogger.i(TAG, "migrateAllSchedules");

        // Runs after the migration chain. Items whose schedule list is null are skipped.
        for (OperableItem operableItem : session.getCurrentLocation().getOperableItems()) {
            if (operableItem.getSchedules() != null) {
                for (Schedule schedule : operableItem.getSchedules()) {
                    if (schedule.isSunriseSunset()) {
                        // Clearing the stamp bypasses the 10-day window in configureSunriseSunset,
                        // so every item with a sunrise/sunset schedule is configured again.
                        operableItem.setLastSunriseSunsetDateInMillis("");
                        configureSunriseSunset(operableItem);
                    }
                }
            }
        }
    }

    /**
     * Remove the schedules from the operable items
     *
     * @param deletedSchedules              schedules to be removed from the item
     * @param items                         list of operable items
     * @param isOneUpSchedulesEnabled       true if only devices using schedules V2 are to be processed
     * @param valuesNeedToBeSentOnBLEDevice true to skip items that still have the schedule
     * @param messageResponseCallback       ble callback to be processed after completion
     */
    private void processDeletedSchedules(Set<Schedule> deletedSchedules, Set<OperableItem> items,
                                         boolean isOneUpSchedulesEnabled, boolean valuesNeedToBeSentOnBLEDevice,
                                         final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        // valuesNeedToBeSentOnBLEDevice comes from forceSave. When set, items that still hold the
        // schedule are left alone and only items that dropped it get the removal.
        final Map<Schedule, List<OperableItem>> deletedMap = Maps.newHashMap();

        for (Schedule schedule : deletedSchedules) {
            List<OperableItem> listToDelete = Lists.newArrayList();
            for (OperableItem item : items) {
                if (isOneUpSchedulesEnabled && !(isOneUpSchedulesEnabled && item.usesSchedulesV2())) {
                    continue;
                }
                if (valuesNeedToBeSentOnBLEDevice && item.hasSchedule(schedule)) {
                    continue;
                }
                listToDelete.add(item);
            }
            // Schedules with no remaining item are left out, so an empty map means no BLE call.
            if (!listToDelete.isEmpty()) {
                deletedMap.put(schedule, listToDelete);
            }
        }

        AviOnLogger.i(TAG, "deletedSchedules filtered size: " + deletedMap.size());

        if (!deletedMap.isEmpty()) {
            application.getBLEService().removeSchedule(deletedMap,
                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse arg1, MessageResponseCode arg2) {
                            messageResponseCallback.onMessageEnd(arg1, arg2);
                        }
                    });
        } else {
            // With nothing to remove, the callback gets SUCCESS with a null message and no BLE
            // call is made.
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Update all scenes for all members in a group
     *
     * @param sceneIter                 iterator for all scenes
     * @param addDevicesOnCurrentScenes true to send the scene members again before removing the deleted devices
     * @param deletedDevices            devices to be removed from the members list
     * @param messageResponseCallback   callback to be executed when finished looping
     */
    public void updateGroupMembersScenes(final Iterator<Scene> sceneIter, final boolean addDevicesOnCurrentScenes,
                                         final Set<Device> deletedDevices, final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        // This set is cleared and refilled inside the callback for each scene.
        final Set<SceneMember> deletedSceneMembers = Sets.newHashSet();
        // Processes one scene per BLE round trip. The recursion in the removeScene callback moves
        // the shared iterator on. The final callback always gets SUCCESS, whatever the individual
        // calls returned.
        if (sceneIter.hasNext()) {
            // Process one scene at a time, continuing with the next one when the BLE call ends
            final Scene updatedScene = sceneIter.next();

            MessageResponseCallback callbackAdd = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse message, MessageResponseCode status) {
                    AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");
                    deletedSceneMembers.clear();
                    for (Device d : deletedDevices) {
                        // A deleted device that still belongs to this scene through another path
                        // keeps it. Only devices no longer in the scene are removed from it.
                        if (!d.hasScene(updatedScene)) {
                            deletedSceneMembers.add(new SceneMember(d));
                        }
                    }
                    AviOnLogger.i(TAG, "deletedSceneMembers size: " + deletedSceneMembers.size());

                    // The removal is sent even when no member qualifies, so every scene costs one
                    // removeScene call.
                    application.getBLEService().removeScene(updatedScene.getAviId(),
                            Lists.newArrayList(deletedSceneMembers),
                            new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                @Override
                                public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode status) {
                                    updateGroupMembersScenes(sceneIter, addDevicesOnCurrentScenes, deletedDevices,
                                            messageResponseCallback);
                                }
                            });
                }

            };

            // When set, the scene's current members are sent again first. The removal of deleted
            // devices follows in callbackAdd.
            if (addDevicesOnCurrentScenes) {
                addSceneMembers(true, updatedScene, callbackAdd);
            } else {
                callbackAdd.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes the scene members from a scene on the BLE devices and then, unless deleteAll is set,
     * sends the members still in the scene again
     */
    public void deleteSceneMembers(final Scene updatedScene, List<SceneMember> sceneMemberList,
                                   final boolean deleteAll, final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        // An empty member list sends nothing and reports SUCCESS.
        if (!sceneMemberList.isEmpty()) {
            Set<SceneMember> deletedSceneMembers = Sets.newHashSet();
            final Set<SceneMember> stillExistingSceneMembers = Sets.newHashSet();

            // filter repeated devices from group and scene
            sceneMemberList = getUniqueScenePhysicalDevicesAsMembers(sceneMemberList);

            // Without deleteAll, only devices that are no longer members of updatedScene are
            // removed.
            if (!deleteAll) {
                for (SceneMember sm : sceneMemberList) {
                    SceneMember ms = updatedScene.getMember(sm.getOperableItem());
                    if (ms == null) {
                        deletedSceneMembers.add(sm);
                    } else {
                        // still exists
                        stillExistingSceneMembers.add(ms);
                    }
                }
            } else {
                deletedSceneMembers.addAll(sceneMemberList);
            }

            application.getBLEService().removeScene(updatedScene.getAviId(),
                    Lists.newArrayList(deletedSceneMembers), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode status) {
                            // Without deleteAll, the remaining members are then sent again through
                            // addSceneMembers with the flag set, so every current member is
                            // re-sent, not just modified ones.
                            if (!deleteAll) {
                                // add the SceneMembers that still exist on the scene
                                addSceneMembers(true, updatedScene, messageResponseCallback);

                            } else {
                                messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
                            }
                        }
                    });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Add a list of scene members to a scene.
     */
    public void addSceneMembers(boolean addDevicesOnCurrentScenes, final Scene updatedScene,
                                MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // A scene with no members sends nothing and reports SUCCESS.
        if (!updatedScene.getMembers().isEmpty()) {
            // Works on a copy so the scene's own member list is never cleared or replaced.
            Scene sceneClone = updatedScene.copyScene();
            // Groups are sent as one member per device, with duplicates collapsed.
            List<SceneMember> sceneMemberList = getUniqueScenePhysicalDevicesAsMembers(sceneClone
                    .getMembers());
            sceneClone.getMembers().clear();

            for (SceneMember sm : sceneMemberList) {
                // With the flag cleared, only members flagged as modified are sent.
                if (addDevicesOnCurrentScenes || sm.isModifiedState() == true) {
                    sceneClone.addMember(sm);
                }
            }
            application.getBLEService().addScene(sceneClone, messageResponseCallback);
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Updates the transition of a scene that has members.
     */
    public void updateSceneTransition(final Scene scene, Transition updatedTransition,
                                      MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // A scene with no members sends nothing and reports SUCCESS.
        if (!scene.getMembers().isEmpty()) {
            application.getBLEService().updateSceneTransition(scene, updatedTransition,
                    messageResponseCallback);
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Adds a scene member to the scene.
     */
    public void addSceneMember(Scene scene, SceneMember member,
                               MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // A null member sends nothing and reports SUCCESS.
        if (member != null) {
            // The copy carries only this one member, so addScene sends just that member and leaves
            // the scene's list unchanged.
            Scene sceneClone = scene.copyScene();
            sceneClone.getMembers().clear();
            sceneClone.addMember(member);
            application.getBLEService().addScene(sceneClone, messageResponseCallback);
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Send command to remove all scene schedules that belongs to a group OR scene item.
     *
     * @param schedulesList           list of schedules to be removed
     * @param sceneMemberIterator     it iterates through a list of all scene members that has been updated
     * @param isOneUpSchedulesEnabled if true action will be performed on devices using schedules V2 only
     * @param messageResponseCallback callback method reference
     */
    public void removeSceneSchedules(final List<Schedule> schedulesList,
                                     final Iterator<SceneMember> sceneMemberIterator, final boolean isOneUpSchedulesEnabled,
                                     final MessageResponseCallback messageResponseCallback) {
        // One member per BLE round trip, moving on when the previous call ends. The added set is
        // empty, so each step only removes. Scene id is 0 and forceSave is false, so every
        // matching device gets the removal. The final callback always gets SUCCESS.
        if (sceneMemberIterator.hasNext()) {
            final OperableItem operableItem = sceneMemberIterator.next().getOperableItem();
            Set<Schedule> emptyAddedSchedules = Sets.newHashSet();
            // The member's item is used both as the deletion target and, through its locator, as
            // the lookup for additions. Since nothing is added, only the deletion target matters.
            updateSchedulesAssociation(emptyAddedSchedules, Sets.newHashSet(schedulesList), operableItem,
                    operableItem.getLocator(), isOneUpSchedulesEnabled, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
                            removeSceneSchedules(schedulesList, sceneMemberIterator, isOneUpSchedulesEnabled,
                                    messageResponseCallback);
                        }
                    });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    /**
     * Send command to remove all group schedules belonging to a list of devices.
     *
     * @param schedulesList           list of schedules to be removed
     * @param groupDeviceIterator     it iterates through a list of all devices that has been updated
     * @param isOneUpSchedulesEnabled if true action will be performed on devices using schedules V2 only
     * @param messageResponseCallback callback method reference
     */
    public void removeGroupSchedules(final List<Schedule> schedulesList,
                                     final Iterator<Device> groupDeviceIterator, final boolean isOneUpSchedulesEnabled,
                                     final MessageResponseCallback messageResponseCallback) {
        // One device per BLE round trip, removing the same schedule list from each. Intermediate
        // statuses are dropped and the final callback always gets SUCCESS.
        if (groupDeviceIterator.hasNext()) {
            final Device device = groupDeviceIterator.next();
            Set<Schedule> emptyAddedSchedules = Sets.newHashSet();
            updateSchedulesAssociation(emptyAddedSchedules, Sets.newHashSet(schedulesList), device,
                    device.getLocator(), isOneUpSchedulesEnabled, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
                            removeGroupSchedules(schedulesList, groupDeviceIterator, isOneUpSchedulesEnabled,
                                    messageResponseCallback);
                        }
                    });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    /**
     * Send command to remove all scenes schedules belonging to a group.
     *
     * @param groupMember             a group member that will have the scene schedules removed
     * @param sceneIterator           a iterator which iterates through a list of scenes whose schedules will be
     *                                removed
     * @param isOneUpSchedulesEnabled if true action will be performed on devices using schedules V2 only
     * @param messageResponseCallback callback method reference
     */
    public void removeGroupMemberScenesSchedules(final Device groupMember, final Iterator<Scene> sceneIterator,
                                                 final boolean isOneUpSchedulesEnabled, final MessageResponseCallback messageResponseCallback) {
        // One scene per BLE round trip, removing that scene's schedules from the single device.
        // The final callback always gets SUCCESS.
        if (sceneIterator.hasNext()) {
            final Scene scene = sceneIterator.next();
            Set<Schedule> emptyAddedSchedules = Sets.newHashSet();
            updateSchedulesAssociation(emptyAddedSchedules, Sets.newHashSet(scene.getSchedules()), groupMember,
                    groupMember.getLocator(), isOneUpSchedulesEnabled, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
                            removeGroupMemberScenesSchedules(groupMember, sceneIterator, isOneUpSchedulesEnabled,
                                    messageResponseCallback);
                        }
                    });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Send command to remove all group members schedules belonging to a scene.
     *
     * @param groupMemberIterator     an iterator so removeGroupMemberScenesSchedules() can iterate through a
     *                                list of group members
     * @param sceneIterator           an iterator so removeGroupMemberScenesSchedules() can iterate through a
     *                                list of scenes whose schedules will be removed
     * @param isOneUpSchedulesEnabled if true action will be performed on devices using schedules V2 only
     * @param messageResponseCallback callback method reference
     */
    public void removeGroupScenesSchedules(final Iterator<Device> groupMemberIterator,
                                           final Iterator<Scene> sceneIterator, final boolean isOneUpSchedulesEnabled,
                                           final MessageResponseCallback messageResponseCallback) {
        // iterate through all the elements in the group, for each element calling
        // removeGroupMemberScenesSchedules() recursively iterating though each scene
        if (groupMemberIterator.hasNext()) {
            // Each group member runs the whole scene loop before the next member starts. Each
            // member gets its own iterator over the same list of scenes.
            Device groupMember = groupMemberIterator.next();
            final List<Scene> scenes = Lists.newArrayList(sceneIterator);
            removeGroupMemberScenesSchedules(groupMember, scenes.iterator(), isOneUpSchedulesEnabled,
                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
                            removeGroupScenesSchedules(groupMemberIterator, scenes.iterator(), isOneUpSchedulesEnabled,
                                    messageResponseCallback);
                        }
                    });
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }
}
