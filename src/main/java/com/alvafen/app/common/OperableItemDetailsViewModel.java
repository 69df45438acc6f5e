/*
 * Backs the details view of an operable item (a device, group or scene). During setup it can swap
 * in a scene's edited copy of the item, read the live dim level and colour over the BLE service,
 * and pass bus events to the view. It also handles favourites and the removal of scenes and
 * groups. sceneModified and the two scene-mode flags are set in initialize and read later by
 * doAfterInit and getSceneModified. Each removal first edits the in-memory location, then removes
 * the item, and only then, if mesh work is needed, runs a callback chain that ends by telling the
 * view.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.details.DimmerSpeedDialog;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.favorites.FavoriteManager;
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
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class OperableItemDetailsViewModel<T extends OperableItem, V extends OperableItemDetailsView> extends OperableItemViewModel<T, V> implements DimmerSpeedDialog.DimmerSpeedViewModel, Subscriber {

    private static final String TAG = OperableItemDetailsViewModel.class.getSimpleName();

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    @Bean
    protected FavoriteManager favoriteManager;

    /**
     * Private bus instance: it supplies the sticky SceneEditEvent and is where this object
     * registers for the onEvent handlers below.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Scene being edited, read from the sticky SceneEditEvent; it is set only when
     * inSceneModeCreated is true, so getSceneModified needs that mode.
     */
    protected Scene sceneModified;

    /**
     * True whenever a scene locator was passed, even if that locator resolves to no stored scene.
     */
    protected boolean inSceneMode = false;

    /**
     * True only when the scene locator resolves through find; it also turns off the BLE state
     * reads in doAfterInit.
     */
    private boolean inSceneModeCreated = false;

    /**
     * Defaults to true; setShouldReadState(false) skips the dim and colour reads.
     */
    private boolean shouldReadState = true;

    /**
     * Both scene flags are set before super.initialize, so anything that call triggers already
     * sees the final scene mode.
     */
    public void initialize(ItemLocator locator, V view, ItemLocator sceneModeLocator) {
        inSceneMode = null != sceneModeLocator;
        if (inSceneMode) {
            // A null from find, for example a scene not yet stored, leaves inSceneModeCreated
            // false, so the live item is kept.
            inSceneModeCreated = null != find(sceneModeLocator);
        }
        super.initialize(locator, view);

        if (inSceneModeCreated) {
            // Work on the scene's copy of this item, with the scene's operations applied
            sceneModified = ((SceneEditEvent) eventManager.getSticky(new SceneEditEvent())).getScene();
            // A SceneMember built from the item serves only as the equality probe for indexOf; the
            // item must already be a member, because an index of -1 makes get throw.
            SceneMember sceneMemberFilter = new SceneMember((OperableItem) item);
            int indexOfSceneMember = sceneModified.getMembers().indexOf(sceneMemberFilter);
            SceneMember sceneMember = sceneModified.getMembers().get(indexOfSceneMember);
            OperableItem sceneContextItem = sceneMember.getOperableItem();
            // Puts the scene's stored operations onto the member's item, so the view shows the
            // scene's state and not the device's current state.
            sceneContextItem.overrideOperations(sceneMember.getOperations());
            // From here on, item is the scene member's copy, so favourites, saving and
            // getSceneModified all act on that copy.
            setOperableItem(sceneContextItem);
        }
    }

    @Override
    protected void doAfterInit() {
        super.doAfterInit();
        if (isDevice() && shouldReadState && !inSceneModeCreated && (null != getBLEService())) {
            final MessageResponseCallback messageResponseCallback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                    AviOnLogger.i(TAG, "readDim code: " + messageResponseCode.name());
                    // Any code except FAIL counts as success, and the cast assumes the reply is a
                    // ReadDimMessageResponse.
                    if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                        final ReadDimMessageResponse readDimMessageResponse = (ReadDimMessageResponse) messageResponse;
                        getItem().dim(readDimMessageResponse.getDimming());
                        view.refresh();
                    }
                }
            };
            getBLEService().readDim(getAviId(), messageResponseCallback);

            // Colour is read only for colour-capable items, and its result refreshes just the
            // colour part of the view.
            if (hasColor()) {
                final MessageResponseCallback colorResponseCallback = new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                        AviOnLogger.i(TAG, "readColor code: " + messageResponseCode.name());
                        if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                            final ReadColorResponse readColorResponse = (ReadColorResponse) messageResponse;
                            getItem().colorUpdate(readColorResponse);
                            view.refreshColorInfo();
                        }
                    }
                };
                getBLEService().readColor(getAviId(), colorResponseCallback);
            }
        }
    }


    /**
     * Sends the fade value to this item's aviId; the write reports nothing back, while getFadeTime
     * hands its reply to the caller's callback.
     */
    @Override
    public void setFadeTime(int value) {
        getBLEService().setFadeTime(getAviId(), value);
    }

    @Override
    public void getFadeTime(MessageResponseCallback messageResponseCallback) {
        getBLEService().readFadeTime(getAviId(), messageResponseCallback);
    }

    /**
     * The event is matched by aviId, so a dim reading for any other item leaves the view alone.
     */
    public void onEvent(ReadDimmingEvent readDimmingEvent) {
        OperableItem readDimmingItem = readDimmingEvent.getOperableItem();
        if(readDimmingItem.getAviId() == getAviId()) {
            view.refresh();
        }
    }

    /**
     * Any capability update reloads the view components, whatever item it concerns.
     */
    public void onEvent(CapabilitiesUpdatedEvent capabilitiesUpdatedEvent) {
        view.loadViewComponents();
    }

    /**
     * Refreshes colour only when the event belongs to this item.
     */
    public void onEvent(ColorChangedEvent colorChangedEvent) {
        if (colorChangedEvent.belongsTo(getItem())) {
            view.refreshColorInfo();
        }
    }

    /**
     * The onEvent handlers run only between registerEvents and unRegisterEvents, so the two calls
     * should be paired.
     */
    public void registerEvents() {
        eventManager.register(this);
    }

    public void unRegisterEvents() {
        eventManager.unregister(this);
    }

    /**
     * False for devices and scenes; true only for a group with no devices.
     */
    public boolean isEmptyGroup() {
        return isGroup() && ((Group) getItem()).getDevices().isEmpty();
    }

    /**
     * Runs in the background. A positive position from FavoriteManager is stored on the item and
     * saved; zero or a negative value changes nothing.
     */
    @Background
    public void addFavorite() {
        int position = favoriteManager.addFavorite(session.getCurrentLocation(), (OperableItem) item);
        if (position > 0) {
            ((OperableItem) item).setFavoritePosition(position);
            saveAndNotifyChanges();
        }
    }

    @Background
    public void removeFavorite() {
        // Acts only when the item currently holds a positive favourite position.
        if (getItem().getFavoritePosition() > 0) {
            favoriteManager.removeFavorite(session.getCurrentLocation(), (OperableItem) item);
            ((OperableItem) item).removeFavorite();
            saveAndNotifyChanges();
        }
    }

    /**
     * Persists first, then notifies the in-app ChangesListener and the application's changes
     * service about the same item.
     */
    private void saveAndNotifyChanges() {
        save();
        ChangesListener.getInstance().notifyChanges(item);
        application.getChangesService().itemUpdated(item);
    }

    public boolean isInSceneMode() {
        return inSceneMode;
    }

    public boolean isInSceneModeCreated() {
        return inSceneModeCreated;
    }


    /**
     * Writes the current item and a fresh list of its operation values back into its scene member,
     * marks that member modified and returns the shared scene. It needs sceneModified to be set
     * and the item to be a member.
     */
    public Scene getSceneModified() {
        SceneMember sceneMemberFilter = new SceneMember((OperableItem) item);
        int indexOfSceneMember = sceneModified.getMembers().indexOf(sceneMemberFilter);
        SceneMember sceneMember = sceneModified.getMembers().get(indexOfSceneMember);
        sceneMember.setOperableItem((OperableItem) item);
        sceneMember.setOperations(Lists.newArrayList(((OperableItem) item).getOperations().values()));
        sceneMember.setModifiedState(true);
        return sceneModified;
    }

    // Scenes whose transition targets this scene fall back to the default transition
    public void removeStartFromSceneReferences() {
        // Works in two passes: it first collects the ids of scenes whose transition targets this
        // scene, then looks each one up again and resets it. For example, if scenes 5 and 7 both
        // target scene 3, removing 3 resets both.
        int startSceneId = ((OperableItem) item).getAviId();
        List<Integer> sceneSourceToFix = Lists.newArrayList();
        for (Scene scene : session.getCurrentLocation().getScenes()) {
            if (scene.getTransition() != null && startSceneId == scene.getTransition().getTargetSceneId()){
                sceneSourceToFix.add(scene.getAviId());
            }
        }
        for (Integer id : sceneSourceToFix){
            // A scene that findItem no longer finds is skipped; each one found gets FROM_STATUS,
            // target 0 and a changes-service update.
            Optional<Item> sceneItem = session.getCurrentLocation().findItem(id);
            if(sceneItem.isPresent()){
                Scene scene = (Scene) sceneItem.get();
                scene.getTransition().setSelectedTransition(Transition.TransitionType.FROM_STATUS);
                scene.getTransition().setTargetSceneId(0);
                AviOnApplication.getInstance().getChangesService().itemUpdated(scene);
                AviOnLogger.i(TAG, "update scene to transition default: "+id);
            }
        }
    }

    /**
     * Runs in the background. It clears incoming transitions, detaches the scene from its members,
     * schedules and controller, and only then removes it locally.
     */
    @Background
    public void removeScene() {
        removeStartFromSceneReferences();
        final Scene removedScene = (Scene) getItem();
        // The schedules are copied before detaching, so the later loop does not iterate a list
        // that removal changes.
        final List<Schedule> startScheduleListOnScene = Lists.newArrayList(getItem().getSchedules());
        for (SceneMember member : removedScene.getMembers()) {
            // The member is looked up in the current location, so each member must still be found
            // there or the call fails on null.
            session.getCurrentLocation().findOperableItem(member.getOperableItem().getLocator()).removeFromScene(removedScene);
        }

        for (Schedule schedule : startScheduleListOnScene) {
            session.getCurrentLocation().getSchedule(schedule.getAviId()).removeOperableItem(removedScene);
        }

        UnClaimProcess.removeItemFromController(removedScene, session);

        remove();

        // The response codes are ignored: after the schedule removal the scene members are
        // deleted, and then the deletion is reported whatever the outcome.
        final MessageResponseCallback callback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                scheduleAndScenesHelper.deleteSceneMembers(removedScene, removedScene.getMembers(), true, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(final AcknowledgeMessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                        removedScene(removedScene);
                    }
                });
            }
        };

        // With no active mesh, nothing is sent over BLE and the deletion is reported at once.
        if (getBLEService().isMeshActive()) {
            scheduleAndScenesHelper.removeSceneSchedules(startScheduleListOnScene, removedScene.getMembers().iterator(), true, callback);
        } else {
            removedScene(removedScene);
        }
    }

    /**
     * Reports the deletion to the changes service and then tells the view the scene is gone.
     */
    private void removedScene(Scene removedScene) {
        getChangesService().itemDeleted(removedScene);
        view.sceneRemoved();
    }

    /**
     * Needs both the product's candlelight support and a device with scenes firmware; groups and
     * scenes always return false.
     */
    public boolean hasCandlelight() {
        return isDevice() &&
                ((hardwareDescriptorUtils.getProduct().hasCandlelight() && ((Device) getItem()).hasScenesFirmware()));
    }

    /**
     * Runs in the background. Devices, scenes and schedules are copied before detaching, so the
     * mesh steps still know the original members.
     */
    @Background
    public void removeGroup(final boolean removeFromMesh) {
        final Group group = (Group) getItem();
        final List<Device> devicesOnGroup = Lists.newArrayList(group.getDevices());
        final List<Scene> scenesOnGroup = Lists.newArrayList(group.getScenes());
        final List<Schedule> scheduleListOnGroup = Lists.newArrayList(getItem().getSchedules());

        for (Device device : devicesOnGroup) {
            Device found = (Device) session.getCurrentLocation().findOperableItem(device.getLocator());
            // A device that is no longer in the location is skipped.
            if(null != found) {
                found.removeFromGroup(group);
            }
        }

        for (Scene scene : scenesOnGroup) {
            // Iterates a copy of the members so that removeMember can change the scene's list;
            // members are matched to this group by aviId.
            List<SceneMember> sceneMembers = Lists.newArrayList(((Scene) session.getCurrentLocation().findOperableItem(scene.getLocator())).getMembers());
            for (SceneMember sceneMember : sceneMembers) {
                if (sceneMember.getOperableItem().getAviId() == group.getAviId()) {
                    ((Scene) session.getCurrentLocation().findOperableItem(scene.getLocator())).removeMember(sceneMember);
                }
            }
        }

        for (Schedule schedule : scheduleListOnGroup) {
            session.getCurrentLocation().getSchedule(schedule.getAviId()).removeOperableItem(group);
        }

        UnClaimProcess.removeItemFromController(group, session);

        remove();

        // With removeFromMesh, it removes the group schedules, then the group's scene and schedule
        // entries, then updates those scenes with the remaining devices, and finally tells the
        // view. The codes in between are ignored.
        if (removeFromMesh) {
            final MessageResponseCallback callback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                    scheduleAndScenesHelper.removeGroupScenesSchedules(devicesOnGroup.iterator(), scenesOnGroup.iterator(), true, new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                            // The devices are looked up again after removeFromGroup so that their
                            // updated state is sent; a device not found adds null to the set.
                            Set<Device> devices = Sets.newHashSet();
                            for (Device device : devicesOnGroup) {
                                devices.add((Device) session.getCurrentLocation().findOperableItem(device.getLocator()));
                            }

                            scheduleAndScenesHelper.updateGroupMembersScenes(scenesOnGroup.iterator(), false, devices, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                @Override
                                public void onMessageEnd(final AcknowledgeMessageResponse messageResponse, final MessageResponseCode messageResponseCode) {
                                    removedGroup();
                                }
                            });
                        }
                    });
                }
            };
            scheduleAndScenesHelper.removeGroupSchedules(scheduleListOnGroup, devicesOnGroup.iterator(), true, callback);
        } else {
            // Without mesh removal, only the local changes apply and the view is told straight
            // away.
            removedGroup();
        }
    }

    private void removedGroup() {
        view.groupMembersRemoved();
    }

    /**
     * To take effect, this must be called before doAfterInit runs.
     */
    public void setShouldReadState(boolean shouldReadState) {
        this.shouldReadState = shouldReadState;
    }
}
