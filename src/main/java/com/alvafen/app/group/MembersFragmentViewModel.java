/*
 * Keeps the editing state for the members of one scene or group, both when building a new item and
 * when editing an existing one. initialize must run first: it picks the mode, sets up the edited
 * scene or group on the location copy, and creates the group change sets. addOperableItem and
 * removeOperableItem update that working state and record net additions and deletions. createItem,
 * saveCopyToFinal or confirmChanges then pushes the result, over a chain of BLE callbacks when the
 * mesh is active or directly otherwise. Either way the chain ends in handleScene or handleGroup,
 * which update schedules and the server and tell the view.
 */
package com.alvafen.app.group;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.OperableItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.function.OperableItemTransformFunction;
import com.alvafen.domain.function.SceneMemberTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class MembersFragmentViewModel extends OperableItemViewModel<OperableItem, MembersView> {

    /**
     * Chooses the scene or the group branch in nearly every method.
     */
    private MembersActivity.MembersType membersType;
    private static String TAG = "MembersFragmentViewModel";
    /**
     * The scene being edited, looked up in the location copy; it is only set in scene mode.
     */
    private Scene modifiedSceneItem;
    /**
     * True when initialize got no name, meaning an existing item is edited; false means a new item
     * with the given name is being built.
     */
    private boolean itemCreated = false;
    /**
     * Snapshot of the location's devices and groups whose scene links are changed while editing,
     * then written back to the session location in handleScene.
     */
    private List<OperableItem> modifiedSceneItemsList;
    /**
     * Net group changes for this session, created only by the group branch of initialize, so they
     * stay null in scene mode.
     */
    private Set<Device> addedGroupItemsList;
    private Set<Device> deletedGroupItemsList;
    /**
     * Filled only while editing an existing scene; a new scene sends all of its members instead.
     */
    private Set<SceneMember> addedSceneMembers = Sets.newHashSet();
    private Set<SceneMember> deletedSceneMembers = Sets.newHashSet();

    /**
     * Sends the scene-member and schedule messages used by sendBLEMessage and
     * updateMemberSchedule.
     */
    protected
    @Bean
    ScheduleAndScenesHelper scheduleAndScenesHelper;

    /**
     * Builds the new scene from the id reserved by the current location; initialize calls it only
     * when creating.
     */
    public Scene createScene(int sceneId) {
        return new Scene(sceneId);
    }

    public void initialize(ItemLocator locator, String itemName, MembersView view, MembersActivity.MembersType membersType) {
        // Clears sticky events so a SceneEditEvent from an earlier edit is not read later by
        // handleScene or updateSceneItems.
        eventManager.cleanSticky();
        this.membersType = membersType;
        // For example, "" or null gives edit mode (itemCreated true), while "Evening" gives a new
        // item named Evening.
        if (StringUtils.isNullOrEmpty(itemName)) itemCreated = true;
        if (MembersActivity.MembersType.SCENE.equals(membersType)) {
            if (!itemCreated) {
                Scene scene = createScene(session.getCurrentLocation().getNextSceneId());
                scene.setName(itemName);
                // When a locator is passed, the item it points to becomes the first member of the
                // new scene.
                if (locator != null) {     //Adding from Group or Device View
                    dirty = true;          //Mark Location as Dirty
                    Optional<Item> item = tryFind(locator);
                    if (item.isPresent()) {
                        scene.addMember(new SceneMember((OperableItem) item.get()));
                    }
                }
                // The new scene goes only into the location copy; createItem later adds it to the
                // real location.
                getCurrentLocationCopy().addItem(scene);
                initialize(scene.getLocator(), view, true);
                // Sets item to this scene object after the inherited initialize has run.
                this.item = scene;
            } else {
                initialize(locator, view, true);
            }
            // In both cases this resolves to the copy's scene, so edits never touch the final
            // location directly.
            modifiedSceneItem = (Scene) getCurrentLocationCopy().findItem(getItem().getLocator());
            // The sticky event carries the edited scene to handleScene and updateSceneItems.
            eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));
            modifiedSceneItemsList = getCurrentLocation().getDevicesAndGroupsCopy();
        } else {
            if (!itemCreated) {
                Group group = new Group(session.getCurrentLocation().getNextGroupId());
                group.setName(itemName);
                if (locator != null) {     //Adding from Device View
                    dirty = true;          //Mark Location as Dirty
                    Optional<Item> item = tryFind(locator);
                    if (item.isPresent()) {
                        group.addDevice((Device) item.get());
                    }
                }
                getCurrentLocationCopy().addItem(group);
                // The new group also lives only in the location copy until createItem saves it.
                initialize(group.getLocator(), view, true);
            } else {
                initialize(locator, view, true);
                // In edit mode the copy takes the operations of the final items before any change
                // is made.
                overrideOperations();
            }
            // Reset on every initialize, so changes from a previous session are not sent again.
            addedGroupItemsList = Sets.newHashSet();
            deletedGroupItemsList = Sets.newHashSet();
        }
    }

    @Override
    public ItemLocator getLocator() {
        // When editing an existing scene, this returns the locator of the copy's scene; otherwise
        // it returns the locator of item.
        return isScene() && isItemCreated() ? modifiedSceneItem.getLocator() : item.getLocator();
    }

    public void addOperableItem(OperableItem operableItem) {
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            // The cast holds because in group mode availableOperableItems offers only devices.
            Device any = (Device) operableItem;
            getGroupItem().addDevice(any);
            // Keeps only net changes. If D was removed earlier, deleted holds {D}, so D is not
            // marked added and is then dropped from deleted, leaving both sets empty.
            if (!deletedGroupItemsList.contains(any)) addedGroupItemsList.add(any);
            deletedGroupItemsList.remove(any);
        } else {
            if (isItemCreated()) {
                SceneMember sceneMember = new SceneMember(operableItem);
                // The modified flag stays set until updateModel clears it after saving.
                sceneMember.setModifiedState(true);
                deletedSceneMembers.remove(sceneMember);
                addedSceneMembers.add(sceneMember);
                modifiedSceneItem.addMember(sceneMember);
                eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));
                // Also links the snapshot's copy of the item to the scene; an item missing from
                // the snapshot (index -1) is skipped.
                int index = modifiedSceneItemsList.indexOf(operableItem);
                if (index >= 0) {
                    modifiedSceneItemsList.get(index).addScene(modifiedSceneItem);
                }
            } else {
                if (operableItem.supportColor()) {
                    // For a new scene, color-capable members get their color read over BLE. Any
                    // code other than FAIL applies the reply to the scene being built.
                    getBLEService().readColor(operableItem.getAviId(), new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                            if (!MessageResponseCode.FAIL.equals(responseCode)) {
                                ReadColorResponse readColorResponse = (ReadColorResponse) response;
                                getItem().colorUpdate(readColorResponse);
                            }
                        }
                    });
                }
                // No tracking is needed here because createItem sends every member.
                modifiedSceneItem.addMember(new SceneMember(operableItem));
            }
        }
    }

    public void removeOperableItem(OperableItem operableItem) {
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            Device any = (Device) operableItem;
            getGroupItem().removeDevice(any);
            // Mirror of the add rule. If D was added in this session, removing it only drops it
            // from added and records no deletion.
            if (!addedGroupItemsList.contains(any)) deletedGroupItemsList.add(any);
            addedGroupItemsList.remove(any);
        } else {
            if (isItemCreated()) {
                SceneMember sceneMember = new SceneMember(operableItem);
                // Unlike the group branch, the deletion is recorded even if the member was added
                // in this session. Set removal relies on SceneMember equality.
                deletedSceneMembers.add(sceneMember);
                addedSceneMembers.remove(sceneMember);
                modifiedSceneItem.removeMember(sceneMember);
                eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));
                int index = modifiedSceneItemsList.indexOf(operableItem);
                if (index >= 0) {
                    modifiedSceneItemsList.get(index).removeFromScene(modifiedSceneItem);
                }
            } else { //Creating item
                modifiedSceneItem.removeMember(new SceneMember(operableItem));
            }
        }
    }

    /**
     * Returns the candidates the user can add: all devices, plus groups for scenes, minus the
     * current members, sorted by lower-cased name. Every name must be non-null or the comparator
     * throws.
     */
    public List<OperableItem> availableOperableItems() {
        List<OperableItem> operableItems = Lists.newArrayList();
        operableItems.addAll(getCurrentLocation().getDevices());
        if (MembersActivity.MembersType.SCENE.equals(membersType)) {
            operableItems.addAll(getCurrentLocation().getGroups());
        }
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            operableItems.removeAll(getGroupItem().getDevices());
        } else {
            operableItems.removeAll(modifiedSceneItem.getMembersItem(true));
        }
        Collections.sort(operableItems, new Comparator<OperableItem>() {
            @Override
            public int compare(OperableItem o1, OperableItem o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        return operableItems;
    }

    public List<OperableItem> getMembers() {
        // A fresh list, so callers can change it without changing the group or the scene.
        List<OperableItem> operables = Lists.newArrayList();
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            operables.addAll(getGroupItem().getDevices());
        } else {
            if (isItemCreated()) {
                operables.addAll(modifiedSceneItem.getMembersItem());
            } else {
                operables.addAll(modifiedSceneItem.getMembersItem());
            }
        }
        return operables;
    }

    public OperableItem findOperableItem(ItemLocator locator) {
        // A group or a new scene is searched in the location copy; an edited scene is searched in
        // the snapshot by key. If no key matches, Optional.get throws IllegalStateException.
        if (isGroup() || (isScene() && !isItemCreated())) {
            return getCurrentLocationCopy().findOperableItem(locator);
        } else {
            return (OperableItem) Iterables.tryFind(modifiedSceneItemsList, Predicates.and(new ItemIdPredicate(locator.getKey()))).get();
        }
    }

    /**
     * This is related with initialization, do not confuse with active model commit objects changes
     */
    public boolean isItemCreated() {
        return itemCreated;
    }

    /**
     * Does anything only for new items. For a scene, each member copies the state of its item in
     * the final location and links that item to the scene. A default Transition is added, the
     * scene is put into the final location, and then everything is saved. Every member must exist
     * in the location, because the lookup result is used without a check.
     */
    public void createItem() {
        if (isScene() && !isItemCreated()) {
            AviOnLogger.d(TAG, "createItem isScene");
            for (SceneMember sceneMember : modifiedSceneItem.getMembers()) {
                OperableItem operableItem = session.getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getLocator());
                sceneMember.setState(operableItem);
                operableItem.addScene(modifiedSceneItem);
            }
            modifiedSceneItem.addTransition(new Transition());
            getCurrentLocation().addItem(modifiedSceneItem);
            saveCopyToFinal();
        } else if (isGroup() && !isItemCreated()) {
            AviOnLogger.d(TAG, "createItem isGroup");
            saveCopyToFinal();
        }
    }

    /**
     * Puts the separator before every group name, including the first. With separator ", ", groups
     * Kitchen and Hall give ", Kitchen, Hall"; a device with no groups gives "".
     */
    public String getBelongingGroups(Device device) {
        String groupsBelonging = "";
        for (Group group : device.getGroups()) {
            groupsBelonging = groupsBelonging.concat(application.getResources().getString(R.string.group_separator) + group.getName());
        }
        return groupsBelonging;
    }

    @Background
    public void confirmChanges() {
        if (isScene()) {
            AviOnLogger.d(TAG, "confirmChanges isScene");
        } else if (isGroup()) {
            AviOnLogger.d(TAG, "confirmChanges isGroup");
        }
        sendBLEorRAB();
    }

    public void saveCopyToFinal() {
        // When editing an existing scene, each member item in the copy is linked to the scene
        // before the copy is saved.
        if (isScene() && isItemCreated()) {
            for (SceneMember sceneMember : modifiedSceneItem.getMembers()) {
                OperableItem operableItem = getCurrentLocationCopy().findOperableItem(sceneMember.getOperableItem().getLocator());
                operableItem.addScene(modifiedSceneItem);
            }
        }

        // Order matters: operations are overridden before saveChanges, and sending comes last.
        overrideOperations();

        saveChanges();
        sendBLEorRAB();
    }

    private void sendBLEorRAB() {
        // The BLE chain itself ends in handleScene or handleGroup, so those run last on both
        // paths.
        if (getBLEService().isMeshActive()) {
            sendBLEMessage();
        } else {
            if (isScene()) {
                handleScene();
            } else {
                handleGroup();
            }
        }
    }

    private void handleScene() {
        // Schedule links are adjusted before the server is told about the member changes.
        updateScheduleRelations();

        if (isItemCreated()) {
            // Depends on the sticky event posted in initialize and in addOperableItem or
            // removeOperableItem; without it the cast result is null.
            Scene scene = ((SceneEditEvent) eventManager.getSticky(new SceneEditEvent())).getScene();
            // The snapshot with updated scene links replaces the session's devices and groups.
            session.getCurrentLocation().updateDeviceAndGroupsItems(modifiedSceneItemsList);
            for (SceneMember sceneMember : scene.getMembers()) {
                sceneMember.setOperationsFromState();
            }
            modifiedSceneItem.updateMembers(scene.getMembers());
            updateMembersOnServer();

            application.getChangesService().itemUpdated(getItem());
            updateModel();
        } else {
            // A new scene is reported as created and registered; the view is told at once, with no
            // delayed save.
            application.getChangesService().itemCreated(modifiedSceneItem);
            ChangesListener.getInstance().register(modifiedSceneItem);
            view.membersUpdateComplete();
        }
    }

    public void updateMembersOnServer() {
        // Only existing items are notified; new ones are reported through itemCreated instead.
        if (isItemCreated()) {
            ChangesListener.getInstance().notifyChanges(getItem());
        }
    }

    /**
     * Runs 200 ms later on a background thread. It clears the modified flags set by
     * addOperableItem, saves, and then tells the view.
     */
    @Background(delay = 200)
    protected void updateModel() {
        for (SceneMember sceneMember : modifiedSceneItem.getMembers()) {
            sceneMember.setModifiedState(false);
        }
        save();
        view.membersUpdateComplete();
    }

    private void handleGroup() {
        updateScheduleRelations();
        updateMembersOnServer();
        // Only a new group is reported as created and registered, after the schedule and server
        // updates.
        if (!isItemCreated()) {
            application.getChangesService().itemCreated(getGroupItem());
            ChangesListener.getInstance().register(getGroupItem());
        }
        view.membersUpdateComplete();
    }

    @Background
    protected void sendBLEMessage() {
        if (isScene()) {
            AviOnLogger.d(TAG, "sendBLEMessage isScene");

            MessageResponseCallback callbackSceneComplete = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    AviOnLogger.d(TAG, "callbackSceneComplete to send view.membersUpdateComplete");
                    handleScene();
                }
            };

            MessageResponseCallback schedulesCallback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    AviOnLogger.d(TAG, "schedulesCallback to send updateSceneMemberSchedule");
                    // Both sets are reduced to unique devices. Schedules are updated for additions
                    // first, then removals, and handleScene runs after that.
                    Set<OperableItem> memberDevicesAdded = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedSceneMembers), new SceneMemberTransformFunction()));
                    Set<OperableItem> memberDevicesRemoved = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedSceneMembers), new SceneMemberTransformFunction()));
                    updateMemberSchedule(memberDevicesAdded.iterator(), memberDevicesRemoved.iterator(), true, callbackSceneComplete);
                }
            };

            // An edited scene runs deleteSceneMembers, then addSceneMembers, then the schedule
            // updates, then handleScene.
            if (isItemCreated()) {
                //save in a list so the ll be different from model objects
                MessageResponseCallback callbackAdd = new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                        AviOnLogger.d(TAG, "callbackAdd to send addScene");
                        scheduleAndScenesHelper.addSceneMembers(false, modifiedSceneItem, schedulesCallback);
                    }
                };
                scheduleAndScenesHelper.deleteSceneMembers(modifiedSceneItem, Lists.newArrayList(deletedSceneMembers), false, callbackAdd);
            } else {
                // A new scene sends all its members at once and goes straight to handleScene,
                // skipping the schedule step.
                scheduleAndScenesHelper.addSceneMembers(true, modifiedSceneItem, callbackSceneComplete);
            }
        } else {
            AviOnLogger.d(TAG, "sendBLEMessage isGroup");

            // Ends the group chain in handleGroup.
            MessageResponseCallback callbackGroupComplete = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    AviOnLogger.d(TAG, "callbackGroupComplete to send view.membersUpdateComplete");
                    handleGroup();
                }
            };
            MessageResponseCallback groupScenesCallback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    AviOnLogger.d(TAG, "groupScenesCallback to send updateGroupMembersScenes");
                    // The boolean tells whether any device was added in this session; the deleted
                    // set is passed as it stands.
                    scheduleAndScenesHelper.updateGroupMembersScenes(getGroupItem().getScenes().iterator(), !(addedGroupItemsList.isEmpty()), deletedGroupItemsList, callbackGroupComplete);
                }
            };


            MessageResponseCallback schedulesCallback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    AviOnLogger.d(TAG, "schedulesCallback to send updateGroupMemberSchedule");
                    Set<OperableItem> memberDevicesAdded = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedGroupItemsList), new OperableItemTransformFunction()));
                    Set<OperableItem> memberDevicesRemoved = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedGroupItemsList), new OperableItemTransformFunction()));
                    updateMemberSchedule(memberDevicesAdded.iterator(), memberDevicesRemoved.iterator(), true, groupScenesCallback);
                }
            };
            // An edited group adds devices first, then removes them; this is the opposite order
            // from scenes. Schedules and then group scenes follow.
            if (isItemCreated()) {
                //save in a list so the ll be different from model objects
                MessageResponseCallback callbackAdd = new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                        AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");
                        getBLEService().removeDevicesFromGroup(getAviId(), Lists.newArrayList(deletedGroupItemsList), schedulesCallback);
                    }
                };
                getBLEService().addDevicesToGroup(getAviId(), Lists.newArrayList(addedGroupItemsList), callbackAdd);
            } else {
                // A new group sends all its devices and goes straight to handleGroup.
                getBLEService().addDevicesToGroup(getAviId(), getGroupItem().getDevices(), callbackGroupComplete);
            }
        }
    }

    /**
     * Sends one schedule update at a time. Each reply calls this method again with the same
     * iterators, so additions go first, then removals, and then the final callback runs. For
     * example, added {A, B} and removed {C} give A, B, C, then the callback. Empty iterators call
     * it at once with a null response and SUCCESS.
     */
    private void updateMemberSchedule(final Iterator<OperableItem> itemsToAdd, final Iterator<OperableItem> itemsToRemove, final boolean isGroupOrScene, final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (itemsToAdd.hasNext()) {
            final OperableItem operableMember = itemsToAdd.next();
            // An added member is associated with all schedules; in scene mode the scene's aviId is
            // passed, otherwise 0.
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getAllSchedules()), Sets.newHashSet(), operableMember, operableMember.getLocator(), isGroupOrScene, isScene() ? getAviId() : 0, true, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode responseCode) {
                    updateMemberSchedule(itemsToAdd, itemsToRemove, isGroupOrScene, messageResponseCallback);
                }
            });
        } else if (itemsToRemove.hasNext()) {
            final OperableItem operableMember = itemsToRemove.next();
            // A removed member is dissociated from all schedules, with 0 in place of a scene id.
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(getAllSchedules()), operableMember, operableMember.getLocator(), isGroupOrScene, 0, true, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode responseCode) {
                    updateMemberSchedule(itemsToAdd, itemsToRemove, isGroupOrScene, messageResponseCallback);
                }
            });
        } else if ((isScene() && addedSceneMembers.isEmpty() && deletedSceneMembers.isEmpty()) || (isGroup() && addedGroupItemsList.isEmpty() && deletedGroupItemsList.isEmpty())) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    private List<Schedule> getAllSchedules() {
        // A scene uses its own schedules. A group adds the schedules of its scenes to them, and
        // contains() skips duplicates.
        if (MembersActivity.MembersType.SCENE.equals(membersType)) {
            return getItem().getSchedules();
        } else {
            // New schedules are appended to the list returned by getSchedules().
            List<Schedule> schedules = getItem().getSchedules();
            for (Scene scene : (getItem()).getScenes()) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (!schedules.contains(schedule)) {
                        schedules.add(schedule);
                    }
                }
            }
            return schedules;
        }
    }

    private void updateScheduleRelations() {
        // Iterates a copy of the schedule list. Added or deleted members that use the V2 schedules
        // are detached from each schedule, and a group inside a scene is expanded into its
        // devices.
        for (Schedule schedule : Lists.newArrayList(getAllSchedules())) {
            if (MembersActivity.MembersType.GROUP.equals(membersType)) {
                // The loop variable item hides the field item only inside these loops; at the
                // associateSchedules calls below, item is the field again.
                for (Device item : addedGroupItemsList) {
                    if (item.usesSchedulesV2()) {
                        schedule.removeOperableItem(item);
                    }
                }
                for (Device item : deletedGroupItemsList) {
                    if (item.usesSchedulesV2()) {
                        schedule.removeOperableItem(item);
                    }
                }
            } else {
                for (SceneMember item : addedSceneMembers) {
                    OperableItem operableItem = item.getOperableItem();
                    if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device memberDevice : ((Group) operableItem).getDevices()) {
                            if (memberDevice.usesSchedulesV2()) {
                                schedule.removeOperableItem(memberDevice);
                            }
                        }
                    } else if (operableItem.usesSchedulesV2()) {
                        schedule.removeOperableItem(operableItem);
                    }
                }
            }
            // This loop sits outside the mode branch, but in group mode the set stays empty
            // because only scene paths fill it.
            for (SceneMember member : deletedSceneMembers) {
                OperableItem operableItem = member.getOperableItem();
                if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
                    for (Device memberDevice : ((Group) operableItem).getDevices()) {
                        if (memberDevice.usesSchedulesV2()) {
                            schedule.removeOperableItem(memberDevice);
                        }
                    }
                } else if (operableItem.usesSchedulesV2()) {
                    schedule.removeOperableItem(operableItem);
                }
            }
        }

        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            Set<OperableItem> toAdd = Sets.newHashSet();
            for (Device item : addedGroupItemsList) {
                toAdd.add(item);
            }
            Set<OperableItem> toRemove = Sets.newHashSet();
            for (Device item : deletedGroupItemsList) {
                toRemove.add(item);
            }
            // Schedules are re-associated only when the group has a schedule and something
            // actually changed.
            if (item.hasSchedule() && (!addedGroupItemsList.isEmpty() || !deletedGroupItemsList.isEmpty())) {
                getChangesService().associateSchedules(item, toAdd, toRemove, true);
            }
        } else {
            Set<OperableItem> toAdd = Sets.newHashSet();
            for (SceneMember item : addedSceneMembers) {
                toAdd.add(item.getOperableItem());
            }
            Set<OperableItem> toRemove = Sets.newHashSet();
            for (SceneMember item : deletedSceneMembers) {
                toRemove.add(item.getOperableItem());
            }
            // Scene members are unwrapped to their operable items before the association.
            if (item.hasSchedule() && (!addedSceneMembers.isEmpty() || !deletedSceneMembers.isEmpty())) {
                getChangesService().associateSchedules(item, toAdd, toRemove, true);
            }
        }
    }

    // Copies the operations of the current location's items onto the working copy
    private void overrideOperations() {
        // When editing an existing item, the edited item first takes the operations of its final
        // counterpart. findItem must find it, or the cast result is null.
        if (itemCreated && this.item != null && this.item.getLocator() != null) {
            getItem().overrideOperations(Lists.newArrayList(((OperableItem) getCurrentLocation().findItem(this.item.getLocator())).getOperations().values()));
        }

        // Matching is done by aviId; copy items with no match keep their own operations.
        for (OperableItem operableItem : getCurrentLocationCopy().getOperableItems()) {
            Optional<OperableItem> matchedOperable = getCurrentLocation().findAllOperableItem(operableItem.getAviId());
            if (matchedOperable.isPresent()) {
                operableItem.overrideOperations(Lists.newArrayList(matchedOperable.get().getOperations().values()));
            }
        }
    }

    @Override
    public void cleanChanges() {
        super.cleanChanges();
        // After the inherited discard, the copy again matches the final location's operations.
        overrideOperations();
    }

    public void updateSceneItems() {
        if (isScene()) {
            if (!isItemCreated()) {
                // For a new scene, each member is pointed at the final location's object and takes
                // its state, and the copy's matching item takes its operations. Optional.get
                // throws if a member's aviId is missing from the location.
                for (SceneMember sceneMember : modifiedSceneItem.getMembers()) {
                    OperableItem operableItem = (OperableItem) getCurrentLocation().findItem(sceneMember.getOperableItemAviId()).get();
                    sceneMember.setState(operableItem);
                    sceneMember.setOperableItem(operableItem);
                    ((OperableItem) getCurrentLocationCopy().findItem(sceneMember.getOperableItemAviId()).get())
                            .overrideOperations(Lists.newArrayList(operableItem.getOperations().values()));
                    int index = modifiedSceneItem.getMembers().indexOf(sceneMember);
                    // Writes the updated member back at the index it already holds.
                    modifiedSceneItem.getMembers().set(index, sceneMember);
                }
            } else {
                // For an edited scene, each member from the sticky event turns its state into
                // operations and applies them to its item, which replaces the matching snapshot
                // entry when one exists.
                SceneEditEvent event = (SceneEditEvent) eventManager.getSticky(new SceneEditEvent());
                if (event != null && event.getScene() != null) {
                    for (SceneMember sceneMember : event.getScene().getMembers()) {
                        sceneMember.setOperationsFromState();
                        OperableItem operableItem = sceneMember.getOperableItem();
                        operableItem.overrideOperations(sceneMember.getOperations());
                        int index = modifiedSceneItemsList.indexOf(operableItem);
                        if (index >= 0) {
                            modifiedSceneItemsList.set(index, operableItem);
                        }
                    }
                }
            }
        }
    }

}
