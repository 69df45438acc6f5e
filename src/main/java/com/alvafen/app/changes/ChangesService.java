/*
 * Keeps the local model in step with the server. startSync schedules a Timer that, every 15
 * seconds, queues three cancellable background jobs: updateChanges, the radar upload and the log
 * upload. updateChanges refreshes a stale database, sends queued pending changes or pulls remote
 * changes. The other public methods push one edit (location, item, schedule, countdown) through
 * ChangesExecutor, apply the response with updateModel and notify listeners, sending failures to
 * restExceptionHandler. After login or sign-up, the updateModel overloads load credentials,
 * products and all changes, then send a local broadcast. The available flag and the changesTimer
 * field are the shared state that controls scheduling.
 */
package com.alvafen.app.changes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.FileLoggerExecutor_;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateUserResponse;
import com.alvafen.rest.LocationsChangeResponse;
import com.alvafen.rest.PushChanges;
import com.alvafen.rest.PushChangesResponse;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.api.BackgroundExecutor;

@EService
public class ChangesService extends Service {

    private static final String TAG = ChangesService.class.getSimpleName();

    /**
     * Period in milliseconds between sync ticks. It is also the first delay whenever an immediate
     * start is not possible.
     */
    private static final int CHANGES_REFRESH_TIME = 15000;
    /**
     * Zero first delay, used only when startSync is asked to run immediately and the user's
     * database is already up to date.
     */
    private static final int CHANGES_INIT_TIME = 0;

    /**
     * The action strings are built from the class simple name, so this one reads
     * "ChangesServiceUSER_UPDATED". Receivers must register for the constant, not a hand-written
     * string.
     */
    public static final String USER_UPDATED = TAG+"USER_UPDATED";
    public static final String SESSION_UPDATED = TAG+"SESSION_UPDATED";
    public static final String GETTING_INFO_ERROR = TAG+"GETTING_INFO_ERROR";

    public static final String CANCELABLE = "CANCELABLE";

    private EventManager eventManager;

    /**
     * Non-null only while a schedule is active. startSync checks it so a second timer is never
     * created.
     */
    private Timer changesTimer;
    /**
     * Boxed, so it starts as null. startSync compares it with Boolean.TRUE, so null acts like
     * false until onStartCommand or forceStart sets it.
     */
    private Boolean available;

    @Bean
    protected ChangesExecutor changesExecutor;
    @Bean protected AppRatingCoordinator appRatingCoordinator;

    @Bean protected AviOnSession session;
    @Bean protected ProductsManager productsManager;
    @Bean protected PermissionsManager permissionsManager;
    @Bean protected LocationsManager locationsManager;
    @Bean protected RemoteResponseListener listener;

    /**
     * The same binder instance is returned to every client. Its getService hands back this service
     * object directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public ChangesService() {
        eventManager = new EventManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        available = true;
        // Publishes this instance on the application object so that components which did not bind
        // can still reach it.
        AviOnApplication.getInstance().setChangesService(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public ChangesService getService() {
            return ChangesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Enables syncing again and requests an immediate start through the background startSync.
     */
    public void forceStart() {
        available = true;
        startSync();
    }

    public void forceStop() {
        // With the flag cleared, later startSync calls do nothing until onStartCommand or
        // forceStart sets it again.
        available = false;
        stopSync();
    }

    /**
     * Runs startSync(true) on a background thread, so the caller never waits on the product
     * request of the immediate path.
     */
    @Background
    public void startSync() {
        startSync(true);
    }

    /**
     * Synchronized so that two callers cannot both see a null timer and each create one. Example:
     * with immediately true and hasDBUpdated true, the first tick runs at 0 ms and then every
     * 15000 ms. If either is false, the first tick runs at 15000 ms.
     */
    public synchronized void startSync(boolean immediately) {

        AviOnLogger.i(TAG, "immediately: " + immediately);
        if (Boolean.TRUE.equals(available) && changesTimer == null) {
            Log.d(TAG, "available true & changesTimer null");
            stopSync();
            int firstTime = (immediately && getCurrentUser().hasDBUpdated()) ? CHANGES_INIT_TIME : CHANGES_REFRESH_TIME;
            // Products are requested from the server only on the zero-delay path.
            if (firstTime == CHANGES_INIT_TIME) {
                //lets get the products
                productsManager.updateProductsFromServer();
            }
            // Each start uses a new Timer and a new task because a cancelled Timer cannot schedule
            // again.
            TimerTask timerTask = new ChangesTimerTask();
            changesTimer = new Timer();
            changesTimer.schedule(timerTask, firstTime, CHANGES_REFRESH_TIME);
            // The listener is started together with the timer and stopped in stopSync, so it is
            // active only while a schedule exists.
            listener.start();
            AviOnLogger.i(TAG, "Scheduled for start in " + firstTime + "ms every "+CHANGES_REFRESH_TIME + "ms");
        }
    }

    /**
     * Does nothing when no timer is scheduled. Nulling the field afterwards is what lets startSync
     * schedule again. Synchronized like startSync: a push's background restart and another caller
     * must not both see the timer and one of them purge it after the other nulled it.
     */
    public synchronized void stopSync() {
        if (changesTimer != null) {
            AviOnLogger.i(TAG, "Remove schedule");
            listener.stop();
            // cancel stops future ticks; a tick already running still finishes. purge drops the
            // cancelled task from the timer's queue.
            changesTimer.cancel();
            changesTimer.purge();
            changesTimer = null;
        }
    }

    /**
     * Besides stopping the timer, asks the executor to release its lock if it holds one.
     */
    public void stopSyncAndUnlock() {
        stopSync();
        changesExecutor.unlockIfNeeded();
    }

    /**
     * Stops the timer, then cancels every job queued with the CANCELABLE id. The true argument
     * also interrupts jobs that are already running.
     */
    public void stopSyncAndAbort(){
        stopSync();
        BackgroundExecutor.cancelAll(CANCELABLE,true);
    }

    private User getCurrentUser() {
        return User.getInstance();
    }

    private class ChangesTimerTask extends TimerTask {

        @Override
        public void run() {
            updateChanges();
            sendRadarData();
            sendLogData();
        }
    }

    /**
     * Does one branch per tick and nothing when the session is not authenticated. A stale database
     * comes first; local pending changes are pushed before anything is pulled; remote changes are
     * pulled only when nothing is pending.
     */
    @Background(id=CANCELABLE)
    public void updateChanges() {

        if (session.isAuthenticated()) {
            if (!getCurrentUser().hasDBUpdated()) {
                updateDBVersion();
            } else if (getCurrentUser().getChanges().hasPendingChanges()) {
                changesExecutor.sendPendingChanges();
            } else {
                getChanges();
            }
        }
    }

    /**
     * needUpdate is read before credentials and changes are reloaded, so the later choice to move
     * pending changes uses the state from before the reload.
     */
    private void updateDBVersion() {
        Log.d(TAG, "Model needs update!");
        try {
            boolean userNeedsUpdate = getCurrentUser().needUpdate();
            changesExecutor.updateCredentials();
            boolean chagesReceived = getAllChanges(true);
            // The schema version is recorded only after the full download succeeds.
            if (chagesReceived) {
                Log.d(TAG, "AllChanges obtained");
                getCurrentUser().setDatabaseVersion(PersistenceUtils.getDBVersion());
                if(userNeedsUpdate){
                    //todo here we might not have a location set as currentLocation
                    getCurrentUser().getChanges().moveToLocation(locationsManager.getCurrentLocation());
                }
                // Listeners are notified only on success.
                eventManager.post(new UpdatedModelEvent());
            } else {
                Log.d(TAG, "AllChanges failed");
                // A failed or throwing download clears the current user.
                User.setCurrentUser(null);
            }
        } catch (Exception exception) {
            Log.d(TAG, "AllChanges failed");
            exception.printStackTrace();
            User.setCurrentUser(null);
        }
    }

    @Background(id=CANCELABLE)
    public void sendLogData() {
        // Log data is uploaded only when three things hold: the session is authenticated, logging
        // is active in the user's credentials and the permissions manager allows remote logging.
        if (session.isAuthenticated() && getCurrentUser().getCredentials().isLoggingActive()) {
            if(permissionsManager.isRemoteLoggingAvailable()) {
                FileLoggerExecutor_.getInstance_(this).uploadData();
            }
        }
    }

    @Background(id=CANCELABLE)
    public void sendRadarData() {
        if (session.isAuthenticated()) {
            TrackEventExecutor_.getInstance_(this).uploadData();
        }
    }

    /**
     * Device images are sent first, outside the try, so a failure there is not passed to
     * restExceptionHandler. Errors in pull or apply are reported as an UPDATE with no item and no
     * payload.
     */
    @Background(id=CANCELABLE)
    public void getChanges() {
        if (session.isAuthenticated()) {
            changesExecutor.sendDevicesImages();
            try {
                LocationsChangeResponse changesResponse = changesExecutor.pullChanges();
                changesExecutor.updateModel(changesResponse);
            } catch (Exception exception) {
                Log.d(TAG, "getChanges ::: restExceptionHandler: " + exception.toString());
                changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, null, null);
            }
        }
    }

    /**
     * Synchronous pass-through. updateDBVersion passes true; both login paths pass false.
     */
    public boolean getAllChanges(boolean uiCall) {
        return changesExecutor.getAllChanges(uiCall);
    }

    /**
     * Builds one DELETE payload for the whole location. The first item's change becomes the
     * payload, and later ones are merged into it with updateChanges. With no items, changes stays
     * null and is passed to pushChanges unchanged.
     */
    @Background(id=CANCELABLE)
    public void purgeLocation(Location location) {

        PushChanges purgeChange = null;
        PushChanges.ChangesAction action = PushChanges.ChangesAction.DELETE;
        PushChanges changes = null;
        // Mesh state is read once and used for every item.
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();

        for (Item item : location.getItems()) {
            switch (item.getTypeTag()) {
                case DEVICE:
                    purgeChange = PushChanges.createPushChanges(action, (Device) item, isMeshActive);
                    break;
                case GROUP:
                    purgeChange = PushChanges.createPushChanges(action, (Group) item, isMeshActive);
                    break;
                case CONTROLLER:
                    purgeChange = PushChanges.createPushChanges(action, (Controller) item, isMeshActive);
                    break;
                case RAB:
                    purgeChange = PushChanges.createPushChanges(action, (Rab) item, isMeshActive);
                    break;
            }
            if (purgeChange != null) {
                if (changes == null) {
                    changes = purgeChange;
                } else {
                    changes.updateChanges(purgeChange);
                }
            }
        }
        try {
            // Push, apply the response, then notify. On failure, the handler gets the action, the
            // location and the built payload.
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(action, location);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, action, location, changes);
        }
        AviOnLogger.i(TAG, "changes " + changes);
    }

    /**
     * Background wrapper; the action is fixed to UPDATE.
     */
    @Background
    public void locationUpdated(Location location) {
        changesExecutor.pushLocationChange(location, PushChanges.ChangesAction.UPDATE);
    }

    /**
     * Background wrapper that sends the item to pushItemChange with the CREATE action.
     */
    @Background
    public void itemCreated(Item item) {
        changesExecutor.pushItemChange(item, PushChanges.ChangesAction.CREATE);
    }

    @Background
    public void itemUpdated(Item item) {
        changesExecutor.pushItemChange(item, PushChanges.ChangesAction.UPDATE);
    }

    @Background
    public void itemDeleted(Item item) {
        // Background wrapper that sends the item to pushItemChange with the DELETE action.
        changesExecutor.pushItemChange(item, PushChanges.ChangesAction.DELETE);
    }

    @Background
    public void itemVersionUpdated(HardwareDescriptorable item) {
        changesExecutor.pushItemVersionChange(item);
    }

    public void associateSchedules(OperableItem operableItem) {
        // Passes two new empty sets and keepSchedules false to the four-argument overload.
        associateSchedules(operableItem, Sets.newHashSet(), Sets.newHashSet(), false);
    }

    public void migrateScheduleLocationUpdateChange(Location location) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.migrateScheduleLocationUpdateChange(location, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, location);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, location, pushChanges);
        }
    }

    @Background(id=CANCELABLE)
    public void associateSchedules(OperableItem operableItem, Set<OperableItem> newAffectedItems, Set<OperableItem> newAffectedGroupItems, boolean keepSchedules) {
        PushChanges pushChanges = null;
        try {
            // The location comes from the session, not from the item.
            pushChanges = PushChanges.associateSchedules(operableItem, session.getBluetoothLeService().isMeshActive(), newAffectedItems, newAffectedGroupItems, keepSchedules, session.getCurrentLocation());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    @Background(id=CANCELABLE)
    public void scheduleCreate(Schedule schedule) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.createScheduleChanges(schedule, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.CREATE, schedule);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.CREATE, schedule, pushChanges);
        }
    }

    @Background(id=CANCELABLE)
    public void scheduleUpdate(Schedule schedule) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.updateScheduleChanges(schedule, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, schedule);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, schedule, pushChanges);
        }
    }

    /**
     * Reports the outcome to the callback: SUCCESS after notify, or FAIL after the exception
     * handler. The callback must therefore be non-null.
     */
    @Background(id=CANCELABLE)
    public void scheduleDelete(Schedule schedule, Location location, ChangesResponseCallback callback) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.deleteScheduleChanges(schedule, location, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.DELETE, schedule);
            callback.onServerCallEnd(ChangesResponseCode.SUCCESS);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.DELETE, schedule, pushChanges);
            callback.onServerCallEnd(ChangesResponseCode.FAIL);
        }
    }

    @Background(id=CANCELABLE)
    public void countdownCreate(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.createCountdownChanges(operableItem, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            // Logged after the push, so the countdown fields shown are their values before
            // updateModel applies the response.
            AviOnLogger.d(TAG, "updateCountdown countdownCreate -> stimer: " + operableItem.getCountdown().getStimer() + " | remaining: " +operableItem.getCountdown().getRemaining());
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    @Background(id=CANCELABLE)
    public void countdownDelete(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            pushChanges = PushChanges.deleteCountdownChanges(operableItem, session.getBluetoothLeService().isMeshActive());
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception exception) {
            changesExecutor.restExceptionHandler(exception, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    /**
     * Login path. The user is made current before products are fetched. If products fail,
     * GETTING_INFO_ERROR is broadcast. If the full pull fails, regenerateChanges is tried once,
     * and only its failure broadcasts the error. Success saves the user and waits for USER_SAVED
     * before sending SESSION_UPDATED.
     */
    @Background(id=CANCELABLE)
    public void updateModel(CreateSessionResponse response, String email) {
        User user = session.getUser();
        user.setEmail(email);
        user.setLastUpdate(response.getLastUpdate());
        CreateSessionResponse.Credentials credentials = response.getCredentials();
        changesExecutor.updateCredentials(credentials, user);

        User.setCurrentUser(user);
        boolean productsUpdated = productsManager.updateProductsFromServer();
        appRatingCoordinator.getRatingInfo();

        if (!productsUpdated) {
            onGettingInfoError();
        } else if (!getAllChanges(false)) {
            if(!changesExecutor.regenerateChanges()) {
                onGettingInfoError();
            }else {
                user.setDatabaseVersion(PersistenceUtils.getDBVersion());
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();

                // Registered after the save request. The receiver turns the later USER_SAVED
                // broadcast into SESSION_UPDATED.
                LocalBroadcastManager.getInstance(this).registerReceiver(userSavedReceiver, new IntentFilter(UserManager.USER_SAVED));

                // Firmware check and thumbnail download follow only a successful load.
                FirmwareManager_.getInstance_(this).checkFirmware();
                downloadPictures();
            }
        } else {
            user.setDatabaseVersion(PersistenceUtils.getDBVersion());
            User.setCurrentUser(user);
            UserManager.saveCurrentUser();

            LocalBroadcastManager.getInstance(this).registerReceiver(userSavedReceiver, new IntentFilter(UserManager.USER_SAVED));

            FirmwareManager_.getInstance_(this).checkFirmware();
            downloadPictures();
        }
    }

    private void onGettingInfoError() {
        Intent intent = new Intent(GETTING_INFO_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * One-shot bridge from UserManager.USER_SAVED to this service's SESSION_UPDATED broadcast.
     */
    private BroadcastReceiver userSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so a later USER_SAVED does not repeat SESSION_UPDATED unless
            // updateModel registers the receiver again.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userSavedReceiver);
            sessionUpdated();
        }
    };

    private void sessionUpdated() {
        Intent intent = new Intent(SESSION_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sign-up path. It starts from a new user object, has no regenerateChanges fallback, and
     * broadcasts USER_UPDATED at once after saving. It does not wait for USER_SAVED, check
     * firmware or download pictures.
     */
    @Background(id=CANCELABLE)
    public void updateModel(CreateUserResponse response, String email) {
        if (response.getUser() != null) {
            AviOnLogger.i(TAG, "NEW USER CREATED ID: " + response.getUser().getId());
        }

        User user = User.getNewUser();
        user.setEmail(email);
        user.setLastUpdate(response.getLastUpdate());
        changesExecutor.updateCredentials(response.getCredentials(), user);

        User.setCurrentUser(user);
        boolean productsUpdated = productsManager.updateProductsFromServer();
        appRatingCoordinator.getRatingInfo();

        if (!productsUpdated) {
            onGettingInfoError();
        } else if (!getAllChanges(false)) {
            onGettingInfoError();
        } else {
            user.setDatabaseVersion(PersistenceUtils.getDBVersion());
            User.setCurrentUser(user);
            UserManager.saveCurrentUser();
            notifyUserUpdated();
        }
    }

    @Background
    protected void downloadPictures() {
        // Only items whose picture is not marked as downloaded are fetched, so repeated calls skip
        // thumbnails already stored.
        for (OperableItem operableItem : session.getOperableItems()) {
            if (!operableItem.isPictureDownloaded()) {
                changesExecutor.saveThumbnail(operableItem.getPictureURL());
            }
        }
    }

    @Background
    public void powerOperableItem(OperableItem operableItem) {
        changesExecutor.powerOperableItem(operableItem);
    }

    @Background
    public void sceneChangeAction(OperableItem operableItem, BluetoothLeService.SceneAction sceneAction) {
        // Mesh state is read here and handed to the executor with the scene action.
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
        changesExecutor.sceneChangeAction(operableItem, sceneAction, isMeshActive);
    }

    @Background
    public void dimOperableItem(OperableItem operableItem) {
        changesExecutor.dimOperableItem(operableItem);
    }

    @Background
    public void colorOperableItem(OperableItem operableItem, String type, List<Integer> values) {
        changesExecutor.colorOperableItem(operableItem, type, values);
    }

    @Background
    public void candlelight(OperableItem operableItem, List<Integer> rgb) {
        changesExecutor.candlelight(operableItem, rgb);
    }

    private void notifyUserUpdated() {
        Intent intent = new Intent(USER_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Synchronous pass-through to the executor.
     */
    public ControllerConfiguration.Type getControllerConfigurationType(int swVersion, int confVersion) {
        return changesExecutor.getControllerConfigurationType(swVersion, confVersion);
    }
}
