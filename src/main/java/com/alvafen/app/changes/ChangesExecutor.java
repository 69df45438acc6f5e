/*
 * Keeps the local model of locations in step with a REST backend in both directions. Local edits
 * become PushChanges that are posted, and server change lists are applied to the in-memory
 * locations; these are LocationAction trees of schedules, devices, groups, scenes, controllers,
 * Rab items and countdowns. Requests are bracketed by the lock inherited from RemoteExecutor,
 * pushes also stop and restart the changes sync service, and pulls give up while the lock is held.
 * Each applied response advances and persists the user's lastUpdate, which incremental pulls send
 * back. Failed pushes are queued as pending changes unless the server answered 400, and outcomes
 * are announced as local broadcasts.
 */
package com.alvafen.app.changes;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent;
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.bus.OTICompletedEvent;
import com.alvafen.bus.OTIInProgressEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.ControlledItem;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Favorite;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.RemoteStatus;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.ImageChange;
import com.alvafen.rest.LocationsChangeResponse;
import com.alvafen.rest.PushChanges;
import com.alvafen.rest.PushChanges.ChangesAction;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.rest.PushChangesResponse.ControllerAction;
import com.alvafen.rest.PushChangesResponse.ControllerDTO;
import com.alvafen.rest.PushChangesResponse.ControllerTargetDTO;
import com.alvafen.rest.PushChangesResponse.CountdownAction;
import com.alvafen.rest.PushChangesResponse.CountdownDTO;
import com.alvafen.rest.PushChangesResponse.DeviceAction;
import com.alvafen.rest.PushChangesResponse.DeviceDTO;
import com.alvafen.rest.PushChangesResponse.GroupAction;
import com.alvafen.rest.PushChangesResponse.GroupDTO;
import com.alvafen.rest.PushChangesResponse.HardwareDescriptorableDTO;
import com.alvafen.rest.PushChangesResponse.LocationAction;
import com.alvafen.rest.PushChangesResponse.LocationDTO;
import com.alvafen.rest.PushChangesResponse.MemberDTO;
import com.alvafen.rest.PushChangesResponse.RabAction;
import com.alvafen.rest.PushChangesResponse.RabDTO;
import com.alvafen.rest.PushChangesResponse.SceneAction;
import com.alvafen.rest.PushChangesResponse.SceneDTO;
import com.alvafen.rest.PushChangesResponse.ScheduleAction;
import com.alvafen.rest.PushChangesResponse.ScheduleDTO;
import com.alvafen.rest.PushChangesResponse.ScheduleRangeDTO;
import com.alvafen.rest.PushChangesResponse.StateDto;
import com.alvafen.rest.PushChangesResponse.TransitionDTO;
import com.alvafen.rest.PushChangesResponse.UnitDTO;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.StringUtils;
import com.alvafen.util.ThreadUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import static com.alvafen.rest.PushChanges.ChangesAction.UPDATE;

@EBean(scope = EBean.Scope.Singleton)
public class ChangesExecutor extends RemoteExecutor {

    /**
     * Version treated as "no version" by updateFirmwareVersion. Incoming entries equal to it are
     * skipped, and it is assumed as the previous version when the stored descriptor has fewer
     * slots than the index being read.
     */
    private static final String DEFAULT_FIRMWARE = "0.0.0";
    /**
     * Prefix for the broadcast names below. They are built by concatenation once at class
     * initialisation, so MODEL_UPDATED is "ChangesExecutorMODEL_UPDATED", and receivers must
     * register for exactly these constants.
     */
    private static String TAG = "ChangesExecutor";

    /**
     * Sent by notifyModelUpdated after the model changed. restExceptionHandler also sends it when
     * a failed push was saved for retry.
     */
    public static final String MODEL_UPDATED = TAG + "MODEL_UPDATED";
    /**
     * Sent instead of MODEL_UPDATED when a failure was not queued: the call carried no
     * PushChanges, the user is no longer authenticated, or the server rejected the request with
     * 400.
     */
    public static final String NO_CHANGES_APPLIED = TAG + "NO_CHANGES_APPLIED";
    /**
     * Both broadcasts always carry the ChangesAction under this key. The entity id key below is
     * added only when an entity is passed, so receivers must handle its absence for location-wide
     * or failed calls.
     */
    public static final String CHANGE_ACTION = TAG + "CHANGE_ACTION";
    public static final String CHANGE_ACTION_ENTITY_ID = TAG + "CHANGE_ACTION_ENTITY_ID";

    /**
     * Posts bus events such as FetchLocationEvent, firmware, Rab status and update-progress
     * events, dimming and color notifications, and UpdateCredentialsEvent. It is created per
     * executor in the constructor, unlike the injected collaborators below.
     */
    private EventManager eventManager;

    /**
     * REST client for the push, pull, regenerate, session and image calls. Its RestTemplate is
     * also handed to the base class through getRestTemplate.
     */
    @RestService
    protected RestAPI myRestClient;

    @Bean
    protected FavoriteManager favoriteManager;

    @Bean
    protected LocationsManager locationsManager;

    @Bean
    protected ProductsManager productsManager;

    /**
     * Turns the body of a 400 response from a pending-changes push into a ChangeError, which
     * sendPendingChanges records on the user.
     */
    @Bean
    protected ChangeErrorParser changeErrorParser;

    /**
     * Runs before AndroidAnnotations injection, so only the event manager, which needs no injected
     * field, can be set up here.
     */
    public ChangesExecutor() {
        eventManager = new EventManager();
    }


    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * The base class obtains its template from the injected client, so this has to run after
     * injection has completed.
     */
    @Override
    protected RestTemplate getRestTemplate() {
        return myRestClient.getRestTemplate();
    }

    /**
     * Folds the user's queued PendingChange entries into one PushChanges. The first entry becomes
     * the base object, and every later one is merged into it with updateChanges in list order.
     * With an empty queue the loop never runs and null is returned.
     */
    private PushChanges getPendingChanges() {
        PushChanges pushChanges = null;
        List<PendingChange> pendingChanges = User.getInstance().getChanges().getPendingChanges();
        for (PendingChange pendingChange : pendingChanges) {
            PushChanges tmpChanges = PushChanges.createPushChanges(pendingChange.getChanges());
            if (pushChanges == null) {
                pushChanges = tmpChanges;
            } else {
                pushChanges.updateChanges(tmpChanges);
            }
        }
        return pushChanges;
    }

    private ChangeError getErrorFromResponse(String response) {
        return changeErrorParser.parse(response);
    }

    /**
     * Retries the whole queued batch in one request. Unlike pushChanges(PushChanges), it calls the
     * REST client directly, so a failure reaches the catch blocks here rather than being queued a
     * second time. The queue is marked completed only after the response has been applied to the
     * model and persisted.
     */
    public void sendPendingChanges() {
        try {
            if (User.isAuthenticated()) {
                PushChanges pendingChanges = getPendingChanges();
                PushChangesResponse pushChangesResponse;
                // The sync service is stopped before taking the lock and restarted in the finally
                // block. A failed request therefore still releases the lock and resumes syncing
                // before the exception is handled below.
                AviOnApplication.getInstance().getChangesService().stopSync();
                lock();
                try {
                    pushChangesResponse = myRestClient.pushChanges(pendingChanges);
                } finally {
                    unlockIfNeeded();
                    AviOnApplication.getInstance().getChangesService().startSync(false);
                }
                // The response is applied before changesCompleted. An exception while updating the
                // model leaves the queue untouched and falls into the generic handler, which has
                // no PushChanges and so sends NO_CHANGES_APPLIED.
                updateModel(pushChangesResponse);

                User.getInstance().getChanges().changesCompleted();
                UserManager.saveCurrentUser();

                AviOnLogger.d(TAG, "sendPendingChanges call");
                notifyModelUpdated(UPDATE);
            }
        } catch (HttpClientErrorException httpClientErrorException) {
            // A 400 is treated as a rejection of the batch: the parsed error is recorded through
            // changeFailed and saved. Any other HTTP error goes through restExceptionHandler
            // without a PushChanges, so nothing is re-queued and NO_CHANGES_APPLIED is broadcast.
            if (httpClientErrorException.getStatusCode().equals(HttpStatus.BAD_REQUEST)){
                ChangeError changeError = getErrorFromResponse(httpClientErrorException.getResponseBodyAsString());

                User.getInstance().getChanges().changeFailed(changeError);
                UserManager.saveCurrentUser();
            } else {
                restExceptionHandler(httpClientErrorException, UPDATE);
            }
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE);
        }
    }

    /**
     * Applies a push response. Location changes, when present, are merged first. The user's
     * lastUpdate is then replaced by the response's timestamp even when there were no changes, so
     * the next incremental pull starts from it. Nothing happens for an unauthenticated user.
     */
    protected void updateModel(PushChangesResponse changeResponse) {
        if (User.isAuthenticated()) {
            if (changeResponse.hasChanges()) {
                updateLocations(changeResponse.getChanges());
            }
            User currentUser = User.getInstance();
            currentUser.setLastUpdate(changeResponse.getLastUpdate());
            // The user object is reinstalled as the current user before saving. The other
            // updateModel overload and updateCredentials() use the same sequence.
            User.setCurrentUser(currentUser);
            UserManager.saveCurrentUser();
        }
    }

    /**
     * Applies a pull, regenerate or image response. Credentials, when the response has them, are
     * installed before any location change is applied, and lastUpdate is advanced afterwards. The
     * user is then saved once for the whole response.
     */
    protected void updateModel(LocationsChangeResponse changesResponse) {
        if (User.isAuthenticated()) {
            User user = User.getInstance();
            if (changesResponse.getCredentials() != null) {
                updateCredentials(changesResponse.getCredentials(), user);
            }

            if (changesResponse.hasChanges()) {
                updateLocations(changesResponse.getChanges());
            }
            user.setLastUpdate(changesResponse.getLastUpdate());

            User.setCurrentUser(user);
            UserManager.saveCurrentUser();
        }
    }

    /**
     * Pushes a created, updated or deleted location. A REST failure is handled inside pushChanges,
     * which queues the change and returns an empty response, so this method still runs updateModel
     * and its own broadcast afterwards. The catch here only sees failures from building the
     * request or applying the response, and it passes on the already built PushChanges, if any, so
     * it can be queued.
     */
    public void pushLocationChange(Location location, ChangesAction action) {
        PushChanges pushChanges = null;
        try {
            // The mesh flag comes from the BLE service held by the session and is recorded in the
            // change. If reading it throws, pushChanges is still null and restExceptionHandler
            // sends NO_CHANGES_APPLIED.
            pushChanges = PushChanges.createPushChanges(action, location, session.getBluetoothLeService().isMeshActive());
            updateModel(pushChanges(pushChanges));
            AviOnLogger.d(TAG, "pushLocationChange call");
            notifyModelUpdated(action, location);
        } catch (Exception e) {
            restExceptionHandler(e, action, location, pushChanges);
        }
    }

    /**
     * Pushes the item's power state. The five operation methods that follow share one shape: a
     * PushChanges factory builds the request from the item, pushChanges posts it, the response is
     * applied, and MODEL_UPDATED is sent with the item's aviId. A failure after the factory
     * returned hands the request to restExceptionHandler for queuing.
     */
    public void powerOperableItem(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.powerStateChanges(operableItem);
            updateModel(pushChanges(pushChanges));
            notifyModelUpdated(UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE, operableItem, pushChanges);
        }
    }
    
    /**
     * Same flow for a scene action. The SceneAction and status go to the factory together with the
     * item whose scene state changed.
     */
    public void sceneChangeAction(OperableItem operableItem, BluetoothLeService.SceneAction sceneAction, boolean status) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.sceneStateChanges(operableItem, sceneAction, status);
            updateModel(pushChanges(pushChanges));
            notifyModelUpdated(UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE, operableItem, pushChanges);
        }
    }

    /**
     * Pushes the dimming state as built by PushChanges.dimStateChanges from the item alone.
     */
    public void dimOperableItem(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.dimStateChanges(operableItem);
            updateModel(pushChanges(pushChanges));
            notifyModelUpdated(UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE, operableItem, pushChanges);
        }
    }

    /**
     * Pushes a color change. The color string and the list of integer values are both handed to
     * the factory as received.
     */
    public void colorOperableItem(OperableItem operableItem, String color, List<Integer> colors) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.colorStateChanges(operableItem, color, colors);
            updateModel(pushChanges(pushChanges));
            notifyModelUpdated(UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE, operableItem, pushChanges);
        }
    }

    /**
     * Pushes a candlelight state given as a list of integers, with the same error handling as the
     * other operation pushes.
     */
    public void candlelight(OperableItem operableItem, List<Integer> state) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.candlelight(operableItem, state);
            updateModel(pushChanges(pushChanges));
            notifyModelUpdated(UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, UPDATE, operableItem, pushChanges);
        }
    }

    /**
     * Pushes the firmware version data of any HardwareDescriptorable. Only an Item is passed on to
     * the broadcasts; for other implementations item stays null, so MODEL_UPDATED or
     * NO_CHANGES_APPLIED carries no entity id.
     */
    public void pushItemVersionChange(HardwareDescriptorable hardwareDescriptorable) {
        ChangesAction action = UPDATE;
        PushChanges pushChanges = null;
        Item item = null;
        try {
            if (hardwareDescriptorable instanceof Item) {
                item = (Item) hardwareDescriptorable;
            }

            pushChanges = PushChanges.createVersionPushChange(hardwareDescriptorable, session.getBluetoothLeService().isMeshActive());

            updateModel(pushChanges(pushChanges));
            AviOnLogger.d(TAG, "pushItemChange call");

            notifyModelUpdated(action, item);
        } catch (Exception e) {
            restExceptionHandler(e, action, item, pushChanges);
        }
    }

    /**
     * Picks the createPushChanges overload from the item's type tag and casts accordingly. The tag
     * must match the item's runtime class, or a ClassCastException is caught below with
     * pushChanges still null. For a tag outside the five cases no factory runs.
     */
    public void pushItemChange(Item item, ChangesAction action) {
        PushChanges pushChanges = null;
        try {
            boolean meshActive = session.getBluetoothLeService().isMeshActive();
            switch (item.getTypeTag()) {
                case RAB:
                    pushChanges = PushChanges.createPushChanges(action, (Rab) item, meshActive);
                    break;
                case DEVICE:
                    pushChanges = PushChanges.createPushChanges(action, (Device) item, meshActive);
                    break;
                case GROUP:
                    pushChanges = PushChanges.createPushChanges(action, (Group) item, meshActive);
                    break;
                case SCENE:
                    pushChanges = PushChanges.createPushChanges(action, (Scene) item, meshActive);
                    break;
                case CONTROLLER:
                    pushChanges = PushChanges.createPushChanges(action, (Controller) item, meshActive);
                    break;
                default:
                    break;
            }

            updateModel(pushChanges(pushChanges));
            AviOnLogger.d(TAG, "pushItemChange call");

            notifyModelUpdated(action, item);
        } catch (Exception e) {
            restExceptionHandler(e, action, item, pushChanges);
        }
    }

    /**
     * Queues a failed push on the user and saves, returning whether it did. Only a 400 is refused.
     * Every other HTTP status qualifies, and so does every non-HTTP exception, because status
     * stays null and !BAD_REQUEST.equals(null) is true. Example: a timeout while powering a light
     * queues its PushChanges, and a 401 queues it after restExceptionHandler has refreshed
     * credentials. Nothing is queued for an unauthenticated user.
     */
    private Boolean saveChanges(PushChanges pushChanges, Exception exception) {
        boolean changesSaved = false;
        if (User.isAuthenticated()) {
            HttpStatus status = null;

            if (exception instanceof HttpClientErrorException) {
                HttpClientErrorException httpClientErrorException = (HttpClientErrorException) exception;
                status = httpClientErrorException.getStatusCode();
            }

            if (!HttpStatus.BAD_REQUEST.equals(status)) {
                User.getInstance().getChanges().addPendingChanges(pushChanges.getChanges());
                UserManager.saveCurrentUser();

                changesSaved = true;
            }
        }
        return changesSaved;
    }

    public void updateCredentials(CreateSessionResponse.Credentials credentials, User user) {
        user.updateCredentials(credentials);
    }

    /**
     * Applies location actions one by one, in the order the server sent them.
     */
    public void updateLocations(List<LocationAction> locations) {
        for (LocationAction location : locations) {
            updateLocation(location);
        }
    }

    /**
     * Applies one location action when the user is authenticated and the action has changes. For
     * CREATE and UPDATE the children are applied in a fixed order. Schedules come first, because
     * devices, groups and scenes look schedules up by id. Devices come before groups, which take
     * members from location.getDevices(). Both come before scenes, controllers and countdowns,
     * which resolve their targets by aviId.
     */
    private void updateLocation(LocationAction locationAction) {
        if (User.isAuthenticated()) {
            LocationDTO locationDTO = locationAction.getLocation();

            if (locationAction.hasChanges()) {
                switch (locationAction.getAction()) {
                    case CREATE:
                        // The stored copy is looked up when either the merge or the regeneration
                        // timestamp is newer than the user's lastUpdate. Example: lastUpdate 1000
                        // with regeneratedAt 1500 triggers the lookup; with both timestamps at or
                        // below 1000, any local copy stays and a second location is added below.
                        if (locationDTO.getMergedUp() > User.getInstance().getLastUpdate() || locationDTO.getRegeneratedAt() > User.getInstance().getLastUpdate()) {
                            Optional<Location> locationOptional = locationsManager.findLocation(locationDTO.getFetchID());

                            if (locationOptional.isPresent()) { // change regenerated on backend - need to delete old version
                                AviOnLogger.d(TAG, "updateLocation call REGENERATE");

                                locationsManager.removeLocation(locationOptional.get());
                            }
                        }

                        AviOnLogger.d(TAG, "updateLocation call CREATE");

                        // The new location is filled and all its children attached before it is
                        // handed to the locations manager, so the manager receives a complete
                        // object.
                        Location location = new Location(AviOnApplication.getInstance().getApplicationContext());
                        location.fillData(locationDTO);

                        updateSchedules(locationDTO.getSchedules(), location);
                        for (DeviceAction deviceAction : locationDTO.getDevices()) {
                            updateDevice(deviceAction, location);
                        }

                        updateGroups(location, locationDTO);
                        updateScenes(location, locationDTO);
                        updateControllers(location, locationDTO);
                        updateRabs(location, locationDTO);

                        updateCountdowns(location, locationDTO);

                        locationsManager.addLocation(location);

                        // notify location fetched
                        eventManager.post(new FetchLocationEvent());
                        break;
                    // An UPDATE for a fetch id not held locally is dropped without creating the
                    // location.
                    case UPDATE:
                        AviOnLogger.d(TAG, "updateLocation call UPDATE");
                        if (User.isAuthenticated()) {

                            Optional<Location> locationOptional = locationsManager.findLocation(locationDTO.getFetchID());
                            if (locationOptional.isPresent()) {
                                Location locationToUpdate = locationOptional.get();
                                locationToUpdate.update(locationDTO);

                                updateSchedules(locationDTO.getSchedules(), locationToUpdate);
                                for (DeviceAction deviceAction : locationDTO.getDevices()) {
                                    updateDevice(deviceAction, locationToUpdate);
                                }

                                updateGroups(locationToUpdate, locationDTO);
                                updateScenes(locationToUpdate, locationDTO);
                                updateControllers(locationToUpdate, locationDTO);
                                updateRabs(locationToUpdate, locationDTO);

                                updateCountdowns(locationToUpdate, locationDTO);

                                locationsManager.updateLocation(locationToUpdate);
                            }
                        }
                        break;
                    // A DELETE for a location that is not present is ignored.
                    case DELETE:
                        AviOnLogger.d(TAG, "updateLocation call DELETE");
                        Optional<Location> locationOptional = locationsManager.findLocation(locationDTO.getId());
                        if (locationOptional.isPresent())
                            locationsManager.removeLocation(locationOptional.get());
                        break;
                }
            }
        }
    }

    /**
     * Scene and countdown lists may be absent from a location DTO and are skipped when null. The
     * controller, Rab and group lists are iterated directly.
     */
    private void updateScenes(Location location, LocationDTO locationDTO) {
        if (locationDTO.getScenes() != null) {
            for (SceneAction sceneAction : locationDTO.getScenes()) {
                updateScene(sceneAction, location);
            }
        }
    }

    private void updateControllers(Location location, LocationDTO locationDTO) {
        for (ControllerAction controllerAction : locationDTO.getControllers()) {
            updateController(controllerAction, location);
        }
    }

    private void updateRabs(Location location, LocationDTO locationDTO) {
        for (RabAction rabAction : locationDTO.getRabs()) {
            updateRab(rabAction, location);
        }
    }

    private void updateGroups(Location location, LocationDTO locationDTO) {
        for (GroupAction groupAction : locationDTO.getGroups()) {
            updateGroup(groupAction, location);
        }
    }

    private void updateCountdowns(Location location, LocationDTO locationDTO) {
        if (locationDTO.getCountdowns() != null) {
            for (CountdownAction countdownAction : locationDTO.getCountdowns()) {
                updateCountdown(countdownAction, location);
            }
        }
    }

    /**
     * Applies one scene action. CREATE returns early without a broadcast when the unit locator is
     * already present, which makes a repeated CREATE harmless. UPDATE returns early when the
     * locator is missing.
     */
    public void updateScene(SceneAction sceneAction, Location location) {
        SceneDTO sceneDTO = sceneAction.getScene();

        switch (sceneAction.getAction()) {
            case CREATE:
                if (location.findItem(sceneDTO.getUnitLocator()) != null) {
                    return;
                }
                Scene scene = new Scene(sceneDTO.getId());
                scene.setName(sceneDTO.getName());
                setThumbnail(sceneDTO.getThumbnail(), scene);
                scene.setPictureURL(sceneDTO.getThumbnail());

                stateChange(scene, sceneDTO.getState());

                associateSchedule(sceneDTO.getSchedules(), location, scene);

                setFavorite(location, scene, sceneDTO);

                // Every created scene gets a Transition. When the DTO has none, the scene keeps
                // the default-constructed one.
                Transition transition = new Transition();
                TransitionDTO transitionDTO = sceneDTO.getTransitionDTO();

                if (transitionDTO != null) {
                    transition.setSelectedTransition(transitionDTO.getTransitionType());
                    transition.setTransitionEnabled(transitionDTO.getTransitionEnabled());
                    transition.setTargetSceneId(transitionDTO.getSceneId());
                    transition.setDuration(transitionDTO.getDuration());
                }

                scene.addTransition(transition);

                // Members whose aviId does not resolve to an operable item in this location are
                // skipped. Devices and groups are therefore applied before scenes.
                if (sceneDTO.getMembers() != null) {
                    for (MemberDTO memberDTO : sceneDTO.getMembers()) {
                        Optional<OperableItem> operableItem = location.findAllOperableItem(memberDTO.getAviId());
                        if (operableItem.isPresent()) {
                            SceneMember sceneMember = new SceneMember(operableItem.get(), getOperationsList(memberDTO.getAviId(), memberDTO.getState(), location));
                            scene.addMember(sceneMember);
                        }
                    }
                }

                location.addItem(scene);

                // Registered with the changes listener only after the scene is in the location,
                // the same order used for devices, groups, controllers and Rab items.
                ChangesListener.getInstance().register(scene);

                AviOnLogger.d(TAG, "updateScene call CREATE");
                notifyModelUpdated(sceneAction.getAction());
                break;
            case UPDATE:
                Scene sceneToUpdate = (Scene) location.findItem(sceneDTO.getUnitLocator());
                if (sceneToUpdate == null) {
                    return;
                }
                sceneToUpdate.setName(sceneDTO.getName());
                setThumbnail(sceneDTO.getThumbnail(), sceneToUpdate);
                sceneToUpdate.setPictureURL(sceneDTO.getThumbnail());

                stateChange(sceneToUpdate, sceneDTO.getState());

                associateSchedule(sceneDTO.getSchedules(), location, sceneToUpdate);

                setFavorite(location, sceneToUpdate, sceneDTO);

                TransitionDTO transitionDTO1 = sceneDTO.getTransitionDTO();
                // UPDATE reuses the scene's existing Transition and overwrites its fields only
                // when the DTO carries a transition.
                Transition transition1 = sceneToUpdate.getTransition();

                if (transitionDTO1 != null) {
                    transition1.setSelectedTransition(transitionDTO1.getTransitionType());
                    transition1.setTransitionEnabled(transitionDTO1.getTransitionEnabled());
                    transition1.setTargetSceneId(transitionDTO1.getSceneId());
                    transition1.setDuration(transitionDTO1.getDuration());
                }
                sceneToUpdate.addTransition(transition1);

                if (sceneDTO.getMembers() != null) {
                    for (MemberDTO memberDTO : sceneDTO.getMembers()) {
                        SceneMember member;
                        // Each member entry carries an action string. "remove" drops the member;
                        // "update" replaces the operations of the existing member, found by
                        // indexOf with a SceneMember built from the item alone; any other value
                        // adds a new member. Guava's Optional.get throws when the aviId is not an
                        // operable item of the location, and that exception leaves this method.
                        if ("remove".equals(memberDTO.getAction())) {
                            member = new SceneMember(location.findOperableItem(memberDTO.getAviId()).get());
                            sceneToUpdate.removeMember(member);
                        } else {
                            List<Operation> operations = getOperationsList(memberDTO.getAviId(), memberDTO.getState(), location);
                            if ("update".equals(memberDTO.getAction())) {
                                member = sceneToUpdate.getMembers().get(sceneToUpdate.getMembers().indexOf(new SceneMember(location.findOperableItem(memberDTO.getAviId()).get())));
                                member.setOperations(operations);
                            } else {
                                member = new SceneMember(location.findOperableItem(memberDTO.getAviId()).get(), operations);
                            }
                            sceneToUpdate.addMember(member);
                        }
                    }
                }

                AviOnLogger.d(TAG, "updateScene call UPDATE");
                notifyModelUpdated(sceneAction.getAction(), sceneToUpdate);
                break;
            case DELETE:
                // The scene's location is cleared before it is removed, as in the other item
                // deletions.
                Scene sceneToDelete = (Scene) location.findItem(sceneDTO.getUnitLocator());
                if (location.findItem(sceneDTO.getUnitLocator()) == null) {
                    return;
                }
                if (sceneToDelete != null) {
                    sceneToDelete.setLocation(null);
                    location.removeItem(sceneToDelete);

                    AviOnLogger.d(TAG, "updateScene call DELETE");
                    notifyModelUpdated(sceneAction.getAction());
                }
                break;
        }
    }

    /**
     * Converts a scene member's state list into Operations for the item with that aviId. An
     * unknown aviId yields an empty list, and unknown feature names are skipped. Each feature
     * reads its payload by position.
     */
    private List<Operation> getOperationsList(int aviId, List<StateDto> stateList, Location location) {
        List<Operation> operations = Lists.newArrayList();
        Optional<OperableItem> operableItem = location.findAllOperableItem(aviId);
        if (operableItem.isPresent()) {
            for (StateDto stateDto : stateList) {
                // on_off stores the first value and then replaces it with whether it is positive.
                // A payload of [3] gives a power-on operation; [0] gives power-off.
                if ("on_off".equals(stateDto.getFeature())) {
                    PowerOperation onOffOperation = new PowerOperation(operableItem.get());
                    onOffOperation.set(stateDto.getPayload().get(0));
                    onOffOperation.set(onOffOperation.get() > 0);
                    operations.add(onOffOperation);
                } else if ("dim".equals(stateDto.getFeature())) {
                    DimmingOperation dim = new DimmingOperation(operableItem.get());
                    dim.set(stateDto.getPayload().get(0));
                    operations.add(dim);

                } else if ("rgb".equals(stateDto.getFeature())) {
                    // rgb turns the three values into an opaque ARGB color (alpha 255), which
                    // ColorsUtils.hueFromColor reduces to a number. The int value of that number
                    // is what the operation stores.
                    ColorOperation color = new ColorOperation(operableItem.get(), ColorMode.RGB);
                    color.set(ColorsUtils.hueFromColor(Color.argb(255, stateDto.getPayload().get(0), stateDto.getPayload().get(1), stateDto.getPayload().get(2))).intValue());
                    operations.add(color);
                } else if ("white".equals(stateDto.getFeature())) {
                    ColorOperation color = new ColorOperation(operableItem.get(), ColorMode.WHITE);
                    byte[] payload = new byte[]{(byte) stateDto.getPayload().get(0).intValue(), (byte) stateDto.getPayload().get(1).intValue()};
                    BigInteger i = new BigInteger(payload);
                    color.set(i.intValue());
                    operations.add(color);
                } else if ("fan".equals(stateDto.getFeature())) {
                    FanOperation fanOperation = new FanOperation(operableItem.get());
                    fanOperation.set(stateDto.getPayload().get(0));
                    operations.add(fanOperation);
                }
            }
        }
        return operations;
    }

    /**
     * Applies schedule actions to the location. CREATE skips ids already present, builds the
     * schedule from the range and maps the day abbreviations. UPDATE keeps the current effective
     * start or end when the new one is empty, always overwrites the sunrise and sunset settings,
     * and replaces the day list. DELETE removes a known schedule and ignores an unknown id.
     */
    private void updateSchedules(List<ScheduleAction> schedules, Location location) {
        for (ScheduleAction scheduleAction : schedules) {
            ScheduleDTO scheduleDTO = scheduleAction.getSchedule();
            Schedule schedule;

            switch (scheduleAction.getAction()) {
                case CREATE:
                    // Check if schedule exists already, and don't create a new one.
                    if (location.getSchedule(scheduleDTO.getId()) != null) {
                        continue;
                    }
                    ScheduleRangeDTO scheduleRange = scheduleDTO.getRange();

                    // An end tied to sunrise or sunset comes without a time (PushChanges writes
                    // none): the sun's own time stands in, as the day and night presets set it.
                    Time start = Time.fromString(scheduleRange.getStart());
                    Time end = Time.fromString(scheduleRange.getEnd());
                    schedule = location.createSchedule(start != null ? start : SunsetSunriseType.START.equals(scheduleRange.getSunrise()) ? Time.SUNRISE : Time.SUNSET,
                            end != null ? end : SunsetSunriseType.END.equals(scheduleRange.getSunrise()) ? Time.SUNRISE : Time.SUNSET);
                    schedule.setAviId(scheduleDTO.getId());
                    schedule.setName(scheduleDTO.getName());
                    schedule.setSunset(scheduleRange.getSunset());
                    schedule.setSunrise(scheduleRange.getSunrise());

                    // Day abbreviations are matched against Day.all(). Unmatched strings are
                    // dropped, and a repeated abbreviation adds the day twice.
                    List<Day> allDays = Lists.newArrayList();
                    for (String abv : scheduleDTO.getDays()) {
                        for (Day currentDay : Day.all()) {
                            if (currentDay.getAbbreviation().equals(abv)) {
                                allDays.add(currentDay);
                                break;
                            }
                        }
                    }
                    schedule.setDays(allDays);

                    AviOnLogger.d(TAG, "updateSchedule call CREATE");
                    notifyModelUpdated(scheduleAction.getAction(), schedule);
                    break;
                case UPDATE:
                    schedule = location.getSchedule(scheduleDTO.getId());
                    // An UPDATE for a schedule that does not exist is skipped rather than creating
                    // it.
                    if (schedule == null) {
                        continue;
                    }
                    
                    if (!StringUtils.isNullOrEmpty(scheduleDTO.getName())) {
                        schedule.setName(scheduleDTO.getName());
                    }

                    ScheduleRangeDTO newScheduleRange = scheduleDTO.getRange();
                    // Each end is replaced only when the DTO has a non-empty string for it. A
                    // schedule that receives a new start and an empty end keeps its stored
                    // effective end time, and both are written back together through setTiming.
                    Time startTime = schedule.getEffectiveStartTime();
                    if (!StringUtils.isNullOrEmpty(newScheduleRange.getStart())) {
                        startTime = Time.fromString(newScheduleRange.getStart());
                    }
                    Time endTime = schedule.getEffectiveEndTime();
                    if (!StringUtils.isNullOrEmpty(newScheduleRange.getEnd())) {
                        endTime = Time.fromString(newScheduleRange.getEnd());
                    }
                    schedule.setTiming(startTime, endTime);
                    schedule.setSunset(newScheduleRange.getSunset());
                    schedule.setSunrise(newScheduleRange.getSunrise());

                    List<Day> newAllDays = Lists.newArrayList();
                    for (String abv : scheduleDTO.getDays()) {
                        for (Day currentDay : Day.all()) {
                            if (currentDay.getAbbreviation().equals(abv)) {
                                newAllDays.add(currentDay);
                                break;
                            }
                        }
                    }
                    // The new list replaces the old one, so an empty days array leaves the
                    // schedule with no days.
                    schedule.setDays(newAllDays);

                    AviOnLogger.d(TAG, "updateSchedule call UPDATE");
                    notifyModelUpdated(scheduleAction.getAction(), schedule);
                    break;
                case DELETE:
                    schedule = location.getSchedule(scheduleDTO.getId());
                    if (schedule != null) {
                        schedule.setLocation(null);
                        location.removeSchedule(schedule);

                        AviOnLogger.d(TAG, "updateSchedule call DELETE");
                        notifyModelUpdated(scheduleAction.getAction());
                    }
                    break;
            }
        }
    }

    /**
     * Applies one device action. CREATE returns early when the unit locator is already present,
     * and UPDATE when it is missing.
     */
    private void updateDevice(DeviceAction deviceAction, Location location) {
        DeviceDTO deviceDTO = deviceAction.getDevice();

        switch (deviceAction.getAction()) {
            case CREATE:
                if (location.findItem(deviceDTO.getUnitLocator()) != null) {
                    return;
                }
                Device device = new Device(deviceDTO.getId());
                device.setName(deviceDTO.getName());
                device.setAviId(deviceDTO.getId());
                setThumbnail(deviceDTO.getThumbnail(), device);
                device.setPictureURL(deviceDTO.getThumbnail());
                // The hardware descriptor has to exist before the remote and mesh status calls
                // further down, which write into it.
                createHardwareDescriptor(deviceDTO, device);

                associateSchedule(deviceDTO.getSchedules(), location, device);

                setFavorite(location, device, deviceDTO);

                location.addItem(device);

                ChangesListener.getInstance().register(device);

                // Product and operations are set up after the device is added and before
                // stateChange, which reads the device's operations to decide which state features
                // apply.
                Device.setUpProductAndOperations(device);
                stateChange(device, deviceDTO.getState());
                updateRemoteStatus(device, deviceDTO.getRemoteStatus());
                meshStatusChange(device, deviceDTO.getMeshStatus());

                AviOnLogger.d(TAG, "updateDevice call CREATE");
                notifyModelUpdated(deviceAction.getAction());
                break;
            case UPDATE:
                Device deviceToUpdate = (Device) location.findItem(deviceDTO.getUnitLocator());
                if (deviceToUpdate == null) {
                    return;
                }
                // An empty name in an UPDATE is ignored, so the existing name stays. Firmware
                // slots are merged by updateFirmwareVersion rather than replaced.
                if (!StringUtils.isNullOrEmpty(deviceDTO.getName()))
                    deviceToUpdate.setName(deviceDTO.getName());

                updateFirmwareVersion(deviceDTO, deviceToUpdate);
                // Unlike CREATE, UPDATE does not set the picture URL directly. The asynchronous
                // setThumbnail stores it when it differs.
                setThumbnail(deviceDTO.getThumbnail(), deviceToUpdate);

                associateSchedule(deviceDTO.getSchedules(), location, deviceToUpdate);

                setFavorite(location, deviceToUpdate, deviceDTO);

                stateChange(deviceToUpdate, deviceDTO.getState());
                updateRemoteStatus(deviceToUpdate, deviceDTO.getRemoteStatus());
                meshStatusChange(deviceToUpdate, deviceDTO.getMeshStatus());

                AviOnLogger.d(TAG, "updateDevice call UPDATE");
                notifyModelUpdated(deviceAction.getAction(), deviceToUpdate);
                break;
            case DELETE:
                Device deviceToDelete = (Device) location.findItem(deviceDTO.getUnitLocator());
                if (deviceToDelete != null) {
                    // Before removal the device is taken out of every scene it belongs to, so no
                    // scene keeps a member pointing at it.
                    for(Scene scene : deviceToDelete.getScenes()) {
                        SceneMember sceneMember = scene.getCurrentMember(deviceToDelete);
                        if(sceneMember != null) {
                            scene.removeMember(sceneMember);
                        }
                    }
                    deviceToDelete.setLocation(null);
                    location.removeItem(deviceToDelete);

                    AviOnLogger.d(TAG, "updateDevice call DELETE");
                    notifyModelUpdated(deviceAction.getAction());
                }
                break;
        }
    }

    /**
     * Maps the server's mesh status string onto the descriptor. Null is read as "available", and
     * any string other than the four listed leaves the current status unchanged.
     */
    private void meshStatusChange(HardwareDescriptorable hardwareDescriptorable, String meshStatus) {
        if (meshStatus == null) {
            meshStatus = "available";
        }
        
        switch (meshStatus) {
            case "dfu":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.DFU);
                break;
            case "available":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
                break;
            case "not_in_mesh_range":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.NOT_IN_MESH_RANGE);
                break;
            case "no_battery": 
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.NO_BATTERY);
                break;
        }
    }

    /**
     * Applies the favorite position from a unit DTO. Null leaves favorites untouched. A positive
     * value adds a Favorite at that position and stores it on the item; 0 removes the item from
     * the location's favorites and stores 0; a negative value changes nothing. Example: favorite 3
     * for aviId 12 adds Favorite(3, 12).
     */
    private void setFavorite(Location location, OperableItem operableItem, UnitDTO unitDTO) {
        if (unitDTO.getFavorite() != null && unitDTO.getFavorite() > 0) {
            AviOnLogger.d(TAG, "add fav from changes");
            favoriteManager.addFavorite(location, new Favorite(unitDTO.getFavorite(), operableItem.getAviId()));
            operableItem.setFavoritePosition(unitDTO.getFavorite());
        } else if (unitDTO.getFavorite() != null && unitDTO.getFavorite() == 0) {
            AviOnLogger.d(TAG, "remove fav from changes");
            favoriteManager.removeFavorite(location, operableItem);
            operableItem.setFavoritePosition(unitDTO.getFavorite());
        }
    }

    /**
     * Builds the descriptor from the DTO's codes, MAC address and firmware list. The mesh status
     * is matched against the enum's toString values and defaults to AVAILABLE. Devices,
     * controllers and Rab items call meshStatusChange right afterwards; for null or one of its
     * four strings, its result replaces this one.
     */
    private void createHardwareDescriptor(HardwareDescriptorableDTO deviceDTO, HardwareDescriptorable hardwareDescriptorable) {
        MeshStatus meshStatus = MeshStatus.AVAILABLE;
        if (MeshStatus.DFU.toString().equals(deviceDTO.getMeshStatus())) {
            meshStatus = MeshStatus.DFU;
        } else if (MeshStatus.NOT_IN_MESH_RANGE.toString().equals(deviceDTO.getMeshStatus())) {
            meshStatus = MeshStatus.NOT_IN_MESH_RANGE;
        } else if(MeshStatus.NO_BATTERY.toString().equals(deviceDTO.getMeshStatus())) {
            meshStatus = MeshStatus.NO_BATTERY;
        }

        hardwareDescriptorable.createHardwareDescriptor(deviceDTO.getVendorCode(),
                deviceDTO.getProductCode(),
                deviceDTO.getMacAddress(),
                deviceDTO.getFirmVersions(),
                meshStatus);
    }


    /**
     * Merges firmware versions slot by slot. Empty entries and "0.0.0" are skipped, and a slot is
     * written only when the stored array already has that index. For a Rab product, any slot whose
     * version differs from the stored one, ignoring case, posts NewRabFirmwareVersionEvent.
     * Example: stored ["1.0.0"], incoming ["1.0.0", "2.1.0"]. Slot 0 matches and posts nothing;
     * slot 1 is beyond the stored array, so it is not written, its previous version counts as
     * "0.0.0", and an event is posted.
     */
    private void updateFirmwareVersion(HardwareDescriptorableDTO hardwareDescriptorableDTO, HardwareDescriptorable hardwareDescriptorable) {
        if (hardwareDescriptorableDTO.getFirmVersions() != null) {
            for (int i = 0; i < hardwareDescriptorableDTO.getFirmVersions().length; i++) {
                String gatewayFirmwareVersion = hardwareDescriptorableDTO.getFirmVersions()[i];
                if (StringUtils.isNullOrEmpty(gatewayFirmwareVersion) || gatewayFirmwareVersion.equals(DEFAULT_FIRMWARE))
                    continue;

                HardwareDescriptor hardwareDescriptor = hardwareDescriptorable.getHardwareDescriptor();
                String previousFirmwareVersion = DEFAULT_FIRMWARE;
                if (hardwareDescriptorable.getHardwareDescriptor().getFirmwares().length > i) {
                    previousFirmwareVersion = hardwareDescriptorable.getHardwareDescriptor().getFirmwares()[i];
                    hardwareDescriptor.getFirmwares()[i] = gatewayFirmwareVersion;
                }

                if (hardwareDescriptor.getProduct().isRab() && !gatewayFirmwareVersion.equalsIgnoreCase(previousFirmwareVersion)) {
                    eventManager.post(new NewRabFirmwareVersionEvent(hardwareDescriptorable.getAviId()));
                }
            }
        }
    }
    
    /**
     * Applies one controller action. CREATE returns early when the unit locator is already
     * present, and UPDATE when it is missing.
     */
    private void updateController(ControllerAction controllerAction, Location location) {
        ControllerDTO controllerDTO = controllerAction.getController();

        switch (controllerAction.getAction()) {
            case CREATE:
                if (location.findItem(controllerDTO.getUnitLocator()) != null) {
                    return;
                }

                Controller controller = new Controller(controllerDTO.getId());

                fillControllerConfiguration(controllerDTO, controller);

                // Targets with aviId 0 or less are not added on CREATE; on UPDATE such a target
                // clears its index instead. Example: a target at index 2 with aviId 0 removes
                // whatever was controlled at slot 2.
                if (controllerDTO.getControllerTargetsDTO() != null) {
                    for (ControllerTargetDTO target : controllerDTO.getControllerTargetsDTO()) {
                        if (target.getAviId() > 0) {
                            controller.addControlledItem(new ControlledItem(target.getIndex(), target.getAviId()));
                        }
                    }
                }

                controller.setName(controllerDTO.getName());
                setThumbnail(controllerDTO.getThumbnail(), controller);
                controller.setPictureURL(controllerDTO.getThumbnail());
                // When the referenced operable item is not in the location, the controller is
                // created without one.
                Optional<OperableItem> operableItem = location.findAllOperableItem(controllerDTO.getOperableItemId());
                if (operableItem.isPresent()) {
                    controller.setOperableItem(operableItem.get());
                }
                createHardwareDescriptor(controllerDTO, controller);
                location.addItem(controller);


                updateRemoteStatus(controller, controllerDTO.getRemoteStatus());
                meshStatusChange(controller, controllerDTO.getMeshStatus());
                
                ChangesListener.getInstance().register(controller);
                // The configuration type is derived again from the vendor and product codes, after
                // the controller has been added and registered.
                controller.getControllerConfiguration().setType(getControllerConfigurationType(controllerDTO.getVendorCode(), controllerDTO.getProductCode()));

                AviOnLogger.d(TAG, "updateController call CREATE");
                notifyModelUpdated(controllerAction.getAction());
                break;
            case UPDATE:
                Controller controllerToUpdate = (Controller) location.findItem(controllerDTO.getUnitLocator());
                if (controllerToUpdate == null) {
                    return;
                }

                if (!StringUtils.isNullOrEmpty(controllerDTO.getName())) {
                    controllerToUpdate.setName(controllerDTO.getName());
                }

                updateFirmwareVersion(controllerDTO, controllerToUpdate);
                setThumbnail(controllerDTO.getThumbnail(), controllerToUpdate);

                // A resolvable operable item id replaces the current target. Otherwise the current
                // target is kept only if it still exists in the location, so a device or group
                // deleted earlier in the same location change is dropped here.
                Optional<OperableItem> optional = location.findOperableItem(controllerDTO.getOperableItemId().intValue());
                if (optional.isPresent()) {
                    controllerToUpdate.setOperableItem(optional.get());
                } else if (controllerToUpdate.getOperableItem() != null) {
                    if (!location.findOperableItem(controllerToUpdate.getOperableItem().getAviId()).isPresent()) {
                        controllerToUpdate.setOperableItem(null);
                    }
                }

                fillControllerConfiguration(controllerDTO, controllerToUpdate);

                if (controllerDTO.getControllerTargetsDTO() != null) {
                    for (ControllerTargetDTO target : controllerDTO.getControllerTargetsDTO()) {
                        if (target.getAviId() > 0) {
                            controllerToUpdate.addControlledItem(new ControlledItem(target.getIndex(), target.getAviId()));
                        } else {
                            controllerToUpdate.removeControlledItemAt(target.getIndex());
                        }
                    }
                }

                updateRemoteStatus(controllerToUpdate, controllerDTO.getRemoteStatus());
                meshStatusChange(controllerToUpdate, controllerDTO.getMeshStatus());
                
                AviOnLogger.d(TAG, "updateController call UPDATE");
                notifyModelUpdated(controllerAction.getAction(), controllerToUpdate);
                break;
            case DELETE:
                Controller controllerToDelete = (Controller) location.findItem(controllerDTO.getUnitLocator());
                if (controllerToDelete != null) {
                    controllerToDelete.setLocation(null);
                    location.removeItem(controllerToDelete);

                    AviOnLogger.d(TAG, "updateController call DELETE");
                    notifyModelUpdated(controllerAction.getAction());
                }
        }
    }

    /**
     * Null or empty remote status strings leave the descriptor's status as it is. Other strings go
     * through RemoteStatus.fromDescription.
     */
    private void updateRemoteStatus(HardwareDescriptorable hardwareDescriptorable, String remoteStatus) {
        if (!Strings.isNullOrEmpty(remoteStatus)) {
            hardwareDescriptorable.getHardwareDescriptor().setRemoteStatus(RemoteStatus.fromDescription(remoteStatus));
        }
    }

    /**
     * Only three configuration types carry settings, and only when the DTO has a config object.
     * SCENE_CONTROLLER and GENERIC controllers keep their configuration untouched.
     */
    private void fillControllerConfiguration(ControllerDTO controllerDTO, Controller controller) {
        ControllerConfiguration.Type controllerType = getControllerConfigurationType(controllerDTO.getVendorCode(), controllerDTO.getProductCode());
        switch (controllerType) {
            case MC_WONG_SENSOR:
                if (controllerDTO.getConfigDTO() != null) {
                    fillMcWongSensorController(controllerDTO, controller.getControllerConfiguration());
                }
                break;
            case ECO_SENSOR:
                if (controllerDTO.getConfigDTO() != null) {
                    fillEcoSensorController(controllerDTO, controller.getControllerConfiguration());
                }
                break;
            case CREE_BACKLIGHT:
                if (controllerDTO.getConfigDTO() != null) {
                    fillCreeBacklightController(controllerDTO, controller.getControllerConfiguration());
                }
                break;
        }
    }

    /**
     * Derives the configuration type from the vendor and product codes alone. Example: vendor 1
     * with product 28 or 31 gives SCENE_CONTROLLER. Vendor 1 with product 29, or vendor 21 with
     * any product other than 1, gives GENERIC.
     */
    public ControllerConfiguration.Type getControllerConfigurationType(int vendorCode, int productCode) {
        if (vendorCode == 21 && productCode == 1) {
            return ControllerConfiguration.Type.MC_WONG_SENSOR;
        } else if (vendorCode == 24 && productCode == 2) {
            return ControllerConfiguration.Type.ECO_SENSOR;
        } else if (vendorCode == 22 && productCode == 3) {
            return ControllerConfiguration.Type.CREE_BACKLIGHT;
        } else if (vendorCode == 1 && (productCode == 28 || productCode == 31)) {
            return ControllerConfiguration.Type.SCENE_CONTROLLER;
        } else {
            return ControllerConfiguration.Type.GENERIC;
        }
    }

    /**
     * Copies the backlight color, its index, the intensity and the on and tone flags straight from
     * the config DTO. The caller has checked that the DTO is present.
     */
    private void fillCreeBacklightController(ControllerDTO controllerDTO, ControllerConfiguration controllerConfiguration) {
        controllerConfiguration.setBackgroundColor(controllerDTO.getConfigDTO().getBacklightColor());
        controllerConfiguration.setBackgroundColorIndex(controllerDTO.getConfigDTO().getColorIndex());
        controllerConfiguration.setIntensity(controllerDTO.getConfigDTO().getIntensity());
        controllerConfiguration.setIsOn(controllerDTO.getConfigDTO().getIsBacklightOn());
        controllerConfiguration.setIsToneOn(controllerDTO.getConfigDTO().getIsToneOn());
    }

    /**
     * Copies the initial and final dimming and delay values, the sensitivity and the lower and
     * upper limits. No range checks are done here.
     */
    private void fillMcWongSensorController(ControllerDTO controllerDTO, ControllerConfiguration controllerConfiguration) {
        controllerConfiguration.setInitialDimming(controllerDTO.getConfigDTO().getInitialDimming());
        controllerConfiguration.setInitialDelay(controllerDTO.getConfigDTO().getInitialDelay());
        controllerConfiguration.setFinalDimming(controllerDTO.getConfigDTO().getFinalDimming());
        controllerConfiguration.setFinalDelay(controllerDTO.getConfigDTO().getFinalDelay());
        controllerConfiguration.setSensitivity(controllerDTO.getConfigDTO().getSensitivity());
        controllerConfiguration.setLowerLimit(controllerDTO.getConfigDTO().getLowerLimit());
        controllerConfiguration.setUpperLimit(controllerDTO.getConfigDTO().getUpperLimit());
    }

    /**
     * The DTO's numbered fields split into two phases. duration1, dim1 and cct1 go to the main
     * duration, initial dimming and CCT; duration2, dim2 and cct2 go to the stand-by settings.
     * Daylight mode is stored as the dusk-to-dawn flag.
     */
    private void fillEcoSensorController(ControllerDTO controllerDTO, ControllerConfiguration controllerConfiguration) {
        controllerConfiguration.setIsActive(controllerDTO.getConfigDTO().getIsActive());
        controllerConfiguration.setDuration(controllerDTO.getConfigDTO().getDuration1());
        controllerConfiguration.setInitialDimming(controllerDTO.getConfigDTO().getDim1());
        controllerConfiguration.setCct(controllerDTO.getConfigDTO().getCct1());
        controllerConfiguration.setStandByDuration(controllerDTO.getConfigDTO().getDuration2());
        controllerConfiguration.setStandByDim(controllerDTO.getConfigDTO().getDim2());
        controllerConfiguration.setStandbyCCT(controllerDTO.getConfigDTO().getCct2());
        controllerConfiguration.setEvent2Active(controllerDTO.getConfigDTO().isEvent2Active());
        controllerConfiguration.setDuskToDawnActive(controllerDTO.getConfigDTO().isDaylightModeActive());
        controllerConfiguration.setMotionSensitivity(controllerDTO.getConfigDTO().getMotion());
        controllerConfiguration.setPhotocell(controllerDTO.getConfigDTO().getPhotocell());
    }

    /**
     * Applies one Rab action. CREATE returns early when the unit locator is already present, and
     * UPDATE when it is missing.
     */
    private void updateRab(RabAction rabAction, Location location) {
        RabDTO rabDTO = rabAction.getRab();
        switch (rabAction.getAction()) {
            case CREATE:
                if (location.findItem(rabDTO.getUnitLocator()) != null) {
                    return;
                }
                Rab rab = new Rab(rabDTO.getId());
                rab.setName(rabDTO.getName());
                setThumbnail(rabDTO.getThumbnail(), rab);
                rab.setPictureURL(rabDTO.getThumbnail());
                rab.setSsid(rabDTO.getSsid());
                createHardwareDescriptor(rabDTO, rab);
                location.addItem(rab);
                updateRemoteStatus(rab, rabDTO.getRemoteStatus());
                meshStatusChange(rab, rabDTO.getMeshStatus());
                ChangesListener.getInstance().register(rab);

                AviOnLogger.d(TAG, "updateRab call CREATE");
                notifyModelUpdated(rabAction.getAction());
                break;
            case UPDATE:
                Rab rabToUpdate = (Rab) location.findItem(rabDTO.getUnitLocator());
                if (rabToUpdate == null) {
                    return;
                }
                if (!StringUtils.isNullOrEmpty(rabDTO.getName())) {
                    rabToUpdate.setName(rabDTO.getName());
                }

                // Most of the UPDATE runs only when the DTO reports a remote status. The SSID is
                // taken when a non-empty one arrives, or when the status is OFFLINE, in which case
                // the empty or null value is stored. A non-offline report without an SSID keeps
                // the old one.
                if (!Strings.isNullOrEmpty(rabDTO.getRemoteStatus())) {
                    Boolean willReceiveSsid = !Strings.isNullOrEmpty(rabDTO.getSsid());
                    RemoteStatus currentRemoteStatus = RemoteStatus.fromDescription(rabDTO.getRemoteStatus());
                    if (willReceiveSsid || (!willReceiveSsid && currentRemoteStatus.equals(RemoteStatus.OFFLINE))) {
                        rabToUpdate.setSsid(rabDTO.getSsid());
                    }

                    // The authentication method is the enum value at the DTO's ordinal. The number
                    // must lie within Rab.AuthenticationMethod.values(), or an
                    // ArrayIndexOutOfBoundsException is thrown. UNDEFINED keeps the current
                    // method.
                    Rab.AuthenticationMethod authenticationMethod = Rab.AuthenticationMethod.values()[rabDTO.getAuthenticationMethod()];
                    if (!authenticationMethod.equals(Rab.AuthenticationMethod.UNDEFINED)) {
                        rabToUpdate.setAuthenticationMethod(authenticationMethod);
                    }

                    // The previous status is read before being overwritten so that transitions can
                    // be detected. A change to anything but UNDEFINED posts RabStatusUpdatedEvent.
                    // Entering UPDATING also posts OTIInProgressEvent, and going from UPDATING to
                    // ONLINE posts OTICompletedEvent. Example: UPDATING followed by OFFLINE posts
                    // only the status event.
                    RemoteStatus previousStatus = rabToUpdate.getHardwareDescriptor().getRemoteStatus();

                    rabToUpdate.getHardwareDescriptor().setRemoteStatus(currentRemoteStatus);

                    if (!currentRemoteStatus.equals(previousStatus) && !currentRemoteStatus.equals(RemoteStatus.UNDEFINED)) {
                        eventManager.post(new RabStatusUpdatedEvent(rabToUpdate));

                        if (currentRemoteStatus.equals(RemoteStatus.UPDATING)) {
                            eventManager.post(new OTIInProgressEvent(rabToUpdate));
                        } else if (previousStatus.equals(RemoteStatus.UPDATING) && currentRemoteStatus.equals(RemoteStatus.ONLINE)) {
                            eventManager.post(new OTICompletedEvent(rabToUpdate));
                        }
                    }
                }

                if (Strings.isNullOrEmpty(rabDTO.getRemoteStatus())) {
                    rabToUpdate.getHardwareDescriptor().setRemoteStatus(RemoteStatus.fromDescription(rabDTO.getRemoteStatus()));
                }
                // Firmware merging, mesh status and thumbnail follow the status handling whether
                // or not a status was reported.
                updateFirmwareVersion(rabDTO, rabToUpdate);
                updateRemoteStatus(rabToUpdate, rabDTO.getRemoteStatus());
                meshStatusChange(rabToUpdate, rabDTO.getMeshStatus());
                setThumbnail(rabDTO.getThumbnail(), rabToUpdate);

                AviOnLogger.d(TAG, "updateRab call UPDATE");
                notifyModelUpdated(rabAction.getAction(), rabToUpdate);
                break;

            case DELETE:
                Rab rabToDelete = (Rab) location.findItem(rabDTO.getUnitLocator());
                if (rabToDelete != null) {
                    rabToDelete.setLocation(null);
                    location.removeItem(rabToDelete);

                    AviOnLogger.d(TAG, "updateRab call DELETE");
                    notifyModelUpdated(rabAction.getAction());
                }
                break;
        }
    }

    /**
     * Sets group membership from a list of device aviIds. A null list leaves the group as it is.
     * Otherwise detach is called on the group, and each location device whose aviId is listed is
     * added. Example: ids [4, 7] with location devices 4, 5 and 7 add devices 4 and 7. Ids that
     * match no device are ignored, and an empty list adds no device.
     */
    private void addDevicesToGroup(List<Integer> devicesId, Group group, Collection<Device> locationDevices) {
        if (devicesId != null) {
            group.detach();
            for (Device device : locationDevices) {
                if (devicesId.contains(device.getAviId())) {
                    group.addDevice(device);
                }
            }
        }
    }

    /**
     * Applies one group action. Membership is built from location.getDevices(), so the devices of
     * the same location change must already be applied, which updateLocation ensures.
     */
    private void updateGroup(GroupAction groupAction, Location location) {
        GroupDTO groupDTO = groupAction.getGroup();
        Group group = null;
        switch (groupAction.getAction()) {
            case CREATE:
                // Check if group exists already, and don't create a new one.
                if ((Group)location.findOperableItem(groupDTO.getUnitLocator()) != null) {
                    return;
                }
                group = new Group(groupDTO.getId());
                group.setName(groupDTO.getName());
                setThumbnail(groupDTO.getThumbnail(), group);
                group.setPictureURL(groupDTO.getThumbnail());
                
                addDevicesToGroup(groupDTO.getDevicesId(), group, location.getDevices());

                associateSchedule(groupDTO.getSchedules(), location, group);
                
                setFavorite(location, group, groupDTO);

                location.addItem(group);
                ChangesListener.getInstance().register(group);

                AviOnLogger.d(TAG, "updateGroup call CREATE");
                notifyModelUpdated(groupAction.getAction());
                break;
            case UPDATE:
                group = (Group)location.findOperableItem(groupDTO.getUnitLocator());
                if (group == null) {
                    return;
                }

                if (!StringUtils.isNullOrEmpty(groupDTO.getName())) {
                    group.setName(groupDTO.getName());
                }
                
                setThumbnail(groupDTO.getThumbnail(), group);

                associateSchedule(groupDTO.getSchedules(), location, group);
                
                setFavorite(location, group, groupDTO);

                addDevicesToGroup(groupDTO.getDevicesId(), group, location.getDevices());

                AviOnLogger.d(TAG, "updateGroup call UPDATE");
                notifyModelUpdated(groupAction.getAction(), group);
                break;
            case DELETE:
                group = (Group) location.findOperableItem(groupDTO.getUnitLocator());
                if (group != null) {
                    // The group is removed from every scene that lists it before it leaves the
                    // location, as for devices.
                    for(Scene scene : group.getScenes()) {
                        SceneMember sceneMember = scene.getCurrentMember(group);
                        if (sceneMember != null) {
                            scene.removeMember(sceneMember);
                        }
                    }
                    group.setLocation(null);
                    location.removeItem(group);

                    AviOnLogger.d(TAG, "updateGroup call DELETE");
                    notifyModelUpdated(groupAction.getAction());
                }
                break;
        }

        // Runs after CREATE and UPDATE. A deleted group has its location cleared and is skipped,
        // and the early returns skip this block as well. The operations handler is rebuilt with an
        // empty set after membership may have changed, and only then is the state applied, because
        // stateChange reads the group's operations.
        if (group != null && group.getLocation() != null) {
            group.createOperationsHandler(Sets.newHashSet());

            stateChange(group, groupDTO.getState());
        }
    }

    /**
     * Applies a countdown to the operable item it targets, with a new Countdown created on each
     * call. CREATE fills it from the DTO and starts the countdown service with the remaining time.
     * DELETE installs the blank one and stops the timer. Other actions do nothing, and an unknown
     * target aviId only logs.
     */
    private void updateCountdown(CountdownAction countdownAction, Location location) {
        CountdownDTO countdownDTO = countdownAction.getCountdown();

        Countdown countdown = new Countdown();

        switch (countdownAction.getAction()) {
            case CREATE:
                countdown.setStimer(countdownDTO.getStimer());
                countdown.setRemaining(countdownDTO.getRemaining());

                Optional<OperableItem> operableItem = location.findAllOperableItem(countdownDTO.getTargetAviId());
                if (operableItem.isPresent()) {
                    operableItem.get().setActiveCountdown(true);
                    operableItem.get().setCountdown(countdown);
                    // The action defaults to OFF. It is replaced only when the DTO's action equals
                    // the lower-cased toString of ON or FLASH; any other text, including a
                    // differently cased one, keeps OFF.
                    operableItem.get().setCountdownAction(BluetoothLeService.CountdownAction.OFF);

                    if (BluetoothLeService.CountdownAction.ON.toString().toLowerCase().equals(countdownDTO.getAction())) {
                        operableItem.get().setCountdownAction(BluetoothLeService.CountdownAction.ON);
                    } else if (BluetoothLeService.CountdownAction.FLASH.toString().toLowerCase().equals(countdownDTO.getAction())) {
                        operableItem.get().setCountdownAction(BluetoothLeService.CountdownAction.FLASH);
                    }

                    AviOnApplication.getInstance().getCountdownService().startNewCountdown(operableItem.get(), countdownDTO.getRemaining());

                    notifyModelUpdated(countdownAction.getAction(), operableItem.get());
                }

                AviOnLogger.d(TAG, "updateCountdown call CREATE -> stimer: " + countdownDTO.getStimer() + " | remaining: " + countdownDTO.getRemaining());
                break;
            case DELETE:
                Optional<OperableItem> countdownOperableItem = location.findAllOperableItem(countdownDTO.getTargetAviId());
                if (countdownOperableItem.isPresent()) {
                    countdownOperableItem.get().setActiveCountdown(false);
                    countdownOperableItem.get().setCountdown(countdown);
                    countdownOperableItem.get().setCountdownAction(BluetoothLeService.CountdownAction.OFF);

                    AviOnApplication.getInstance().getCountdownService().stopTimer(countdownOperableItem.get());

                    notifyModelUpdated(countdownAction.getAction(), countdownOperableItem.get());
                }

                AviOnLogger.d(TAG, "updateCountdown call DELETE");
                break;
        }
    }

    /**
     * Replaces the item's schedules with a new empty list, then lets each schedule found by id add
     * the item; ids with no schedule in the location are skipped. A null list leaves the item's
     * schedules untouched, while an empty list clears them.
     */
    private void associateSchedule(List<Integer> scheduleIds, Location location, OperableItem operableItem) {
        if (scheduleIds != null) {
            operableItem.setSchedules(Lists.<Schedule>newArrayList());
            for (Integer scheduleId : scheduleIds) {
                Schedule schedule = location.getSchedule(scheduleId);
                if (schedule != null) {
                    schedule.addOperableItem(operableItem);
                }
            }
        }
    }

    /**
     * Applies a list of feature states to an item and posts a dimming or color notification event
     * alongside each value set. States are processed in order, entries without a payload are
     * skipped, and the first payload value is read for every feature. Features the item's
     * operations do not support are ignored, except on_off, which always sets power.
     */
    private void stateChange(OperableItem operableItem, List<StateDto> states) {
        if (states != null) {
            // lastOnOffValue links a dim state to an on_off state seen earlier in the same list.
            // -1 means none has been seen yet, so the result depends on the order in which the
            // server lists the states.
            int lastOnOffValue = -1;
            
            for (StateDto state : states) {
                if (state.getPayload() != null) {
                    int payload = state.getPayload().get(0);

                    switch (state.getFeature()) {
                        case "on_off":
                            boolean hasDimOperation = false;
                            for (StateDto dimState : states) {
                                if ("dim".equals(dimState.getFeature())) {
                                    hasDimOperation = true;
                                    break;
                                }
                            }
                            // Without a dim operation, the raw on_off value is posted as the
                            // dimming level. With dim support but no dim entry anywhere in the
                            // list, 1 is posted as 255 and any other value as 0. With dim support
                            // and a dim entry present, on_off posts nothing and leaves the level
                            // to that entry. Power is then set from whether the value is positive.
                            if (!operableItem.getOperations().hasDim()) {
                                eventManager.post(new DimmingRemoteNotificationEvent(operableItem, payload));
                            } else if (!hasDimOperation) {
                                eventManager.post(new DimmingRemoteNotificationEvent(operableItem, (payload == 1) ? 255 : 0));
                            }
                            operableItem.getOperations().power().set(payload > 0);
                            lastOnOffValue = payload;
                            break;
                        case "dim":
                            if (operableItem.getOperations().hasDim()) {
                                // Examples: [on_off 1, dim 0] turns power on and both posts and
                                // stores 255. [on_off 0, dim 120] posts 0 but still stores 120.
                                // [dim 120, on_off 0] has seen no on_off when dim is read, so it
                                // posts 120.
                                if (lastOnOffValue == 0) {
                                    eventManager.post(new DimmingRemoteNotificationEvent(operableItem, lastOnOffValue));
                                } else {
                                    if (lastOnOffValue == 1) {
                                        if (payload == 0) {
                                            payload = 255;
                                        }
                                        eventManager.post(new DimmingRemoteNotificationEvent(operableItem, payload));
                                    } else {
                                        eventManager.post(new DimmingRemoteNotificationEvent(operableItem, payload));
                                    }
                                }
                                operableItem.getOperations().dim().set(payload);
                            }
                            break;
                        case "white":
                            if (operableItem.getOperations().hasWhite()) {
                                // White values are packed big-endian as in getOperationsList, so
                                // [1, 44] gives 300. The color mode is switched to WHITE before
                                // the value is set.
                                byte[] payloadByteArray = new byte[]{(byte) state.getPayload().get(0).intValue(), (byte) state.getPayload().get(1).intValue()};
                                BigInteger i = new BigInteger(payloadByteArray);
                                eventManager.post(new ColorRemoteNotificationEvent(operableItem, new ReadColorResponse(i.intValue())));
                                operableItem.getOperations().color().setColorMode(ColorMode.WHITE);
                                operableItem.getOperations().color().set(i.intValue());
                            }
                            break;
                        case "rgb":
                            if (operableItem.getOperations().hasRGB()) {
                                eventManager.post(new ColorRemoteNotificationEvent(operableItem, new ReadColorResponse(state.getPayload().get(0), state.getPayload().get(1), state.getPayload().get(2))));
                                // The three RGB values are packed big-endian into one signed
                                // number. [0, 128, 255] gives 0x0080FF = 33023, while a first
                                // value of 128 or more makes the result negative.
                                byte[] payloadByteArray = new byte[]{(byte) state.getPayload().get(0).intValue(), (byte) state.getPayload().get(1).intValue(), (byte) state.getPayload().get(2).intValue()};
                                BigInteger i = new BigInteger(payloadByteArray);
                                operableItem.getOperations().color().setColorMode(ColorMode.RGB);
                                operableItem.getOperations().color().set(i.intValue());
                            }
                            break;
                        case "rgbw":
                            if (operableItem.getOperations().hasRGBW()) {

                                // Four values are packed the same way, so [1, 2, 3, 4] gives
                                // 0x01020304 = 16909060, and the fourth also becomes the white
                                // value. The color event is posted from the first three values
                                // before the fourth is read. A three-value payload therefore still
                                // posts the event, then fails on the fourth value, and the failure
                                // is only logged.
                                try {
                                    eventManager.post(new ColorRemoteNotificationEvent(operableItem, new ReadColorResponse(state.getPayload().get(0), state.getPayload().get(1), state.getPayload().get(2))));
                                    byte[] payloadByteArray = new byte[]{(byte) state.getPayload().get(0).intValue(),
                                            (byte) state.getPayload().get(1).intValue(),
                                            (byte) state.getPayload().get(2).intValue(),
                                            (byte) state.getPayload().get(3).intValue()
                                    };

                                    BigInteger i = new BigInteger(payloadByteArray);
                                    operableItem.getOperations().color().setColorMode(ColorMode.RGBW);
                                    operableItem.getOperations().color().set(i.intValue());
                                    operableItem.getOperations().color().setWhiteRGBWValue(payloadByteArray[3]);
                                } catch (Exception e) {
                                    AviOnLogger.e(TAG, "Error pushing feature rgb: " + e.toString());
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs through ThreadUtils, so the item changes after the caller has moved on. When the URL is
     * non-null and differs from the stored one, the run records the URL, the current time as the
     * picture's last update and the uploaded flag. It then saves the session and broadcasts
     * MODEL_UPDATED. The same URL, or null, does nothing.
     */
    private void setThumbnail(final String thumbnailUrl, final Item item) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String lastUpdateTime;
                if (thumbnailUrl != null && !thumbnailUrl.equals(item.getPictureURL())) {
                    lastUpdateTime = DateUtils.get().getCurrentTimeInMillis();
                    item.setPictureURL(thumbnailUrl);
                    item.setPictureLastUpdate(lastUpdateTime);
                    item.setPictureUploaded(true);
        
                    session.save();

                    AviOnLogger.d(TAG, "setThumbnail call");
                    notifyModelUpdated(UPDATE, item);
                }
            }
        });
    }

    @Background
    public void saveThumbnail(String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            try {
                PictureMapper.saveBitmap(path);
                Log.d(TAG, "ok to download image");
            } catch (Exception e) {
                Log.e(TAG, "Fail to download image");
            }
        }
    }
    
    /**
     * Refreshes the session: the current credentials are marked expired, a new session is
     * requested and installed, the user is saved, products are reloaded and UpdateCredentialsEvent
     * is posted. A 401 forces a logout. Other failures are only logged, and the user keeps the
     * credentials already marked expired.
     */
    public void updateCredentials() {
        if (User.isAuthenticated()) {
            User user = User.getInstance();
            try {
                AviOnLogger.d(TAG, "Updating credentials");
                user.getCredentials().setExpirationDate(new Date(Long.MIN_VALUE)); // expire the current credentials
                updateCredentials(myRestClient.updateSession().getCredentials(), user);
                User.setCurrentUser(user);

                UserManager.saveCurrentUser();
                productsManager.updateProductsFromServer();

                eventManager.post(new UpdateCredentialsEvent());

                AviOnLogger.d(TAG, "Updated credentials");
            } catch (HttpClientErrorException httpClientErrorException) {
                if (httpClientErrorException.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                    AviOnLogger.e(TAG, "User unauthorized");
                    logoutBroadcast();
                } else {
                    Log.e(TAG, "Server response: " + httpClientErrorException.getResponseBodyAsString());
                }
            } catch (Exception e) {
                if (!StringUtils.isNullOrEmpty(e.getMessage())) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Stops the changes sync before the application's forced logout.
     */
    private void logoutBroadcast() {
        AviOnApplication.getInstance().getChangesService().stopSync();
        AviOnApplication.getInstance().forceLogout();
    }

    /**
     * Variant for calls with nothing to queue. With pushChanges null, the handler always ends in
     * NO_CHANGES_APPLIED.
     */
    private void restExceptionHandler(Exception exception, ChangesAction action) {
        restExceptionHandler(exception, action, null, null);
    }
    
    /**
     * Central failure path. It logs out when the user is no longer authenticated, refreshes
     * credentials on 401 and logs other errors. It then queues the PushChanges through saveChanges
     * when one is given, and the broadcast reports which way it went. Example: an offline power
     * change fails with a connection error, is queued, and MODEL_UPDATED is sent with the item's
     * aviId. The same change rejected with 400 sends NO_CHANGES_APPLIED.
     */
    public void restExceptionHandler(Exception exception, ChangesAction action, Entity entity, PushChanges pushChanges) {
        // Logging out does not end the handler. saveChanges checks the same authentication
        // condition and queues nothing in this case.
        if (!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "User unauthorized");

            logoutBroadcast();
        }

        if (exception instanceof HttpClientErrorException) {
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) exception;

            switch (httpClientErrorException.getStatusCode()) {
                case UNAUTHORIZED:
                    // On 401 the credentials are refreshed synchronously. The change can still be
                    // queued afterwards, since saveChanges refuses only 400.
                    updateCredentials();
                    break;
                default:
                    Log.e(TAG, "Server response: " + httpClientErrorException.getResponseBodyAsString());
                    break;
            }
        } else {
            if (exception.getMessage() != null) {
                Log.e(TAG, exception.getMessage());
            }
        }

        if (pushChanges != null && saveChanges(pushChanges, exception)) {
            AviOnLogger.d(TAG, "restExceptionHandler call");
            notifyModelUpdated(action, entity);
        } else {
            notifyNoChangesApplied(action, entity);
        }
    }

    private void notifyModelUpdated(ChangesAction action) {
        notifyModelUpdated(action, null);
    }

    /**
     * Broadcasts through LocalBroadcastManager, which delivers within this process, using the
     * context held by the base class.
     */
    public void notifyModelUpdated(ChangesAction action, Entity entity) {
        AviOnLogger.d(TAG, "notifyModelUpdated call");

        Intent intent = new Intent(MODEL_UPDATED);
        intent.putExtra(CHANGE_ACTION, action);
        if (entity != null) {
            intent.putExtra(CHANGE_ACTION_ENTITY_ID, entity.getAviId());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void notifyNoChangesApplied(ChangesAction action, Entity entity) {
        Intent intent = new Intent(NO_CHANGES_APPLIED);
        intent.putExtra(CHANGE_ACTION, action);
        if (entity != null) {
            intent.putExtra(CHANGE_ACTION_ENTITY_ID, entity.getAviId());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Posts a PushChanges while the sync service is stopped and the lock is held. REST failures
     * are caught here and passed to restExceptionHandler for queuing rather than thrown. On
     * failure the caller receives the default-constructed PushChangesResponse and goes on to apply
     * it.
     */
    public PushChangesResponse pushChanges(PushChanges pushChanges) {
        AviOnLogger.i(TAG, "push changes");
        AviOnApplication.getInstance().getChangesService().stopSync();
        lock();
        // Initialised before the request, so a failure returns an empty response rather than null.
        PushChangesResponse pushChangesResponse = new PushChangesResponse();
        try {
            pushChangesResponse = myRestClient.pushChanges(pushChanges);
        } catch (Exception exception) {
            restExceptionHandler(exception, UPDATE, null, pushChanges);
        } finally {
            unlockIfNeeded();
            AviOnApplication.getInstance().getChangesService().startSync(false);
            AviOnLogger.i(TAG, "push changes finished");
        }
        return pushChangesResponse;
    }

    /**
     * Uploads pictures not yet marked uploaded, location by location. When the lock is free and
     * the location has such items, each one is encoded and sent, and the returned changes are
     * applied. Otherwise every operable item of the session whose picture is not downloaded gets
     * setThumbnail with its current URL. A failure on one item is logged and the loop moves on to
     * the next.
     */
    public void sendDevicesImages() {
        Log.d(TAG, "sendDevicesImages, lock: " + isLocked());

        for (Location location : locationsManager.getLocations()) {
            // Iterables.filter returns a lazy view, so the uploaded flag is checked again each
            // time the view is iterated: here once for the emptiness test and once for the loop.
            Iterable<Item> imagesToSend = Iterables.filter(location.getItems(), new Predicate<Item>() {
                @Override
                public boolean apply(Item input) {
                    return !input.isPictureUploaded();
                }
            });

            if (!isLocked() && imagesToSend.iterator().hasNext()) {
                try {
                    lock();
                    Log.d(TAG, "sendDevicesImages lock");
                    for (Item item : imagesToSend) {
                        Log.d(TAG, "image for operableItem: " + item.toString());

                        // Every branch below assigns the type. HardwareDescriptorable items are
                        // sent as devices, items tagged GROUP as groups, and everything else as
                        // scenes.
                        String type = ImageChange.DEVICES_TYPE;
                        if (item instanceof HardwareDescriptorable) {
                            type = ImageChange.DEVICES_TYPE;
                        } else if (Item.Tag.GROUP.equals(item.getTypeTag())) {
                            type = ImageChange.GROUPS_TYPE;
                        } else {
                            type = ImageChange.SCENES_TYPE;
                        }

                        // The image is read from the path given by the item's picture ID. An empty
                        // encoding skips the item without changing its uploaded flag.
                        String encodedImage = BitmapUtils.encodeImageFromPath(item.getPictureID());

                        if (!StringUtils.isNullOrEmpty(encodedImage)) {
                            try {
                                // The request carries the user's lastUpdate. The response goes
                                // through updateModel, which can apply further changes and
                                // advances that timestamp before the next item is sent.
                                ImageChange imageChange = new ImageChange(User.getInstance().getLastUpdate(), encodedImage, type);
                                LocationsChangeResponse pushChangesResponse = myRestClient.sendImage(location.getAviId(), type, item.getAviId(), imageChange);

                                updateModel(pushChangesResponse);
                            } catch (Exception e) {
                                AviOnLogger.e(TAG, "Fail to send image");
                            }
                        }
                    }
                } catch (Exception e) {
                    AviOnLogger.e(TAG, "Fail to send image loop");
                } finally {
                    unlockIfNeeded();
                }

                Log.d(TAG, "sendDevicesImages unlock");
            } else {
                Log.d(TAG, "pending image download");

                for (OperableItem operableItem : session.getOperableItems()) {
                    if (!operableItem.isPictureDownloaded()) {
                        Log.d(TAG, "download Thumbnail");
                        setThumbnail(operableItem.getPictureURL(), operableItem);
                    }
                }
            }
        }
    }

    /**
     * Fetches the full change set (timestamp 0) and applies it, optionally after resetting the
     * session's locations. The reset happens only once the pull has returned, so a pull that
     * throws leaves the current locations in place. Returns true on success; failures go through
     * restExceptionHandler with nothing to queue.
     */
    public boolean getAllChanges(boolean shouldReset) {
        try {
            LocationsChangeResponse changesResponse = pullChanges(false);

            if (shouldReset) {
                session.resetLocations();
            }

            updateModel(changesResponse);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getAllChanges ::: restExceptionHandler: " + e.toString());
            restExceptionHandler(e, UPDATE, null, null);
        }

        return false;
    }

    /**
     * Incremental pull that starts from the user's lastUpdate.
     */
    public LocationsChangeResponse pullChanges() {
        return pullChanges(true);
    }
    
    /**
     * Returns an empty LocationsChangeResponse without any request when the lock is held.
     * Otherwise it takes the lock, requests changes since lastUpdate (or since 0 when
     * lastUpdateTimestamp is false), and releases the lock in finally. A 401 is rethrown as a new
     * exception holding only the status; other HTTP errors are rethrown as they are, so callers
     * must handle them.
     */
    public LocationsChangeResponse pullChanges(boolean lastUpdateTimestamp) {
        AviOnLogger.i(TAG, "pull changes");
        LocationsChangeResponse locationsChange = new LocationsChangeResponse();

        if (isLocked()) {
            AviOnLogger.w(TAG, "pull changes aborted");
            return locationsChange;
        } else {
            lock();
        }

        long lastUpdate = lastUpdateTimestamp ? User.getInstance().getLastUpdate() : 0;

        try {
            locationsChange = myRestClient.getChanges(lastUpdate);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                AviOnLogger.i(TAG, "HttpStatus UNAUTHORIZED, old token");
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED);
            }
            throw e;
        } finally {
            unlockIfNeeded();
            AviOnLogger.i(TAG, "pull changes finished");
        }

        return locationsChange;
    }

    /**
     * Asks the server to regenerate changes and applies the result, behind the same lock gate as
     * pullChanges. Returns false when the lock is held or the call fails. Failures are only
     * logged, without restExceptionHandler, so they cause no logout, credential refresh or
     * broadcast.
     */
    public boolean regenerateChanges() {
        AviOnLogger.i(TAG, "regenerate changes");
        boolean regenerated = false;
        if (isLocked()) {
            AviOnLogger.w(TAG, "regenerate changes aborted");
            return regenerated;
        } else {
            lock();
        }
        try {
            LocationsChangeResponse pushChangesResponse = myRestClient.regenerateChanges();
            updateModel(pushChangesResponse);
            regenerated = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "regenerateChanges ::: restExceptionHandler: " + e.toString());
        } finally {
            unlockIfNeeded();
            AviOnLogger.i(TAG, "regenerate changes finished");
        }
        
        return regenerated;
    }
}
