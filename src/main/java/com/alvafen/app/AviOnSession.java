/*
 * Keeps one shared user session. It exposes the current user and a cached current location, starts
 * and stops app services, and handles logout. afterInject adds the auth interceptor to the REST
 * template, listens for BLE connection changes and registers with the event manager. When the
 * bridge connects inside the current location, time-zone offsets are written to that location,
 * saved and sent to the changes service. Logout deletes the server session under a timeout timer,
 * then wipes local user, product, location, radar and collected data before telling the listener.
 * Firmware push events update item descriptors and persist them.
 */
package com.alvafen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.app.ble.response.event.OperationUpdatedEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.RadarManager;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Singleton scope makes every injection point share this one session object, so the cached
 * location and logout state are global to the app.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnSession implements Subscriber {

    /**
     * Group limit returned by getMaxGroups for any device that does not use groups v2, whatever
     * the permissions are.
     */
    private static final int MAX_GROUPS_LEGACY = 4;
    /**
     * Group limit for groups-v2 devices unless the 20-group permission applies.
     */
    private static final int MAX_GROUPS_V2 = 10;

    private static String TAG = AviOnSession.class.getSimpleName();

    @Bean
    protected LocationService locationService;

    @Bean
    protected LocationsManager locationsManager;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @RestService
    protected RestAPI myRestClient;

    @Bean
    protected PermissionsManager permissionsManager;

    @Bean
    protected RadarManager radarManager;

    @Bean
    protected FirmwareManager firmwareManager;

    @App
    protected AviOnApplication application;

    /**
     * Milliseconds the logout timer waits before it reports failure to the listener; 30000 is 30
     * seconds.
     */
    private static int LOGOUT_TIMEOUT = 30000;

    /**
     * Cached current location. Null means the next getCurrentLocation call reloads it from
     * locationsManager. Logout, resetLocations and FetchLocationEvent set it back to null.
     */
    private Location currentLocation;

    /**
     * Created with 300L. Each OperationUpdatedEvent posts its save through this command instead of
     * calling save directly.
     */
    private ThrottledCommand saveOperationCommand = ThrottledCommand.create(300L);

    /**
     * This session registers itself here as a Subscriber in afterInject.
     */
    private EventManager mEventManager = new EventManager();

    // ---------------------------------------------------------------------------------------------
    // Interfaces definition
    // ---------------------------------------------------------------------------------------------

    public static interface LogoutListener {
        /**
         * Called after local data is wiped, including when the server answers 401. onLogoutFailed
         * covers the timeout, an unauthenticated user and a non-HTTP error during logout.
         */
        void onLogoutSucceed();
        void onLogoutFailed();
    }

    // ---------------------------------------------------------------------------------------------
    // Inner classes definition
    // ---------------------------------------------------------------------------------------------

    class LogoutTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread if LOGOUT_TIMEOUT passes before handleLogoutTimer(false)
         * cancels it. It only reports failure and does not stop the logout that is still running.
         */
        public void run() {
            AviOnLogger.i(TAG, "Logout failed by timeout from " + getUser().getEmail());
            logoutListener.onLogoutFailed();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private vars declaration
    // ---------------------------------------------------------------------------------------------

    private Timer timer;
    /**
     * Created and cancelled together with timer in handleLogoutTimer, which cancels the old pair
     * before scheduling a new one, so at most one task is pending.
     */
    private LogoutTimerTask task;
    /**
     * Set by logout. The timer task reads it, and so does logoutCompleted, which skips the call
     * when it is null.
     */
    private LogoutListener logoutListener;

    // ---------------------------------------------------------------------------------------------
    // Post constructor methods
    //
    // Methods annotated with @AfterInject will be called automatically by AA inmediatly after
    // the constructor of this class is called, after injections of @Bean and @System fields.
    // ---------------------------------------------------------------------------------------------

    @AfterInject
    void afterInject() {
        // Configure Rest Template
        RestTemplate restTemplate = myRestClient.getRestTemplate();

        // Setting a new list replaces any interceptors already on the template, so every request
        // through myRestClient goes through authInterceptor.
        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        restTemplate.setInterceptors(interceptors);

        // With no application the BLE receiver is not registered, and bridge connections then
        // never update the location's time zone.
        if (application != null) {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(application, mConnectionStateChangedReceived);
        }

        mEventManager.register(this);
    }

    /**
     * Only a CONNECTED state whose last connected bridge is found in the current location triggers
     * work; every other state is ignored.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Expects the intent to carry extras; the value is compared by equals against the
            // CONNECTED enum constant.
            Object connectionState = intent.getExtras().get("CONNECTION_STATE");
            if (BLEBridge.ConnectionState.CONNECTED.equals(connectionState)) {
                if (isBridgeInCurrentLocation()) {
                    AviOnLogger.d(TAG, "Connected to current location");
                    application.getLocationService().start();

                    // isBridgeInCurrentLocation returns true only after getCurrentLocation gave a
                    // non-null location.
                    Location currentLocation = getCurrentLocation();

                    Calendar calendar = DateUtils.get().calendarNow();
                    TimeZone tz = calendar.getTimeZone();

                    // Both values are in milliseconds, and getOffset includes DST at the current
                    // instant. For example, a UTC-5 zone observing a one-hour DST in summer gives
                    // an offset of -14400000 and DST savings of 3600000, stored as -14400 and 3600
                    // seconds.
                    int DSTOffset = tz.getDSTSavings();
                    int timeZoneOffset = tz.getOffset(calendar.getTimeInMillis());

                    currentLocation.setDstOffset(DSTOffset / 1000);
                    currentLocation.setTimeZoneOffset(timeZoneOffset / 1000);

                    // The offsets are persisted locally before they are sent to the server.
                    save();


                    // Send location to server
                    if (application.getChangesService() != null) {
                        application.getChangesService().locationUpdated(currentLocation);
                    }
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Session and User interface
    // ---------------------------------------------------------------------------------------------

    public User getUser() {
        // The session keeps no copy of the user and always reads the User singleton.
        return User.getInstance();
    }

    public BluetoothLeService getBluetoothLeService() {
        return application.getBLEService();
    }

    /**
     * Synchronized. For an authenticated user, it loads stored locations before
     * initializeServices, so that a current location exists for the sunrise/sunset calculation.
     * Test accounts get remote logging switched on only when the permission allows it.
     */
    public synchronized void initialize() {
        Log.d(TAG, "Initializing session");
        getUser();
        if (User.isAuthenticated()) {
            Log.d(TAG, "Initialize session");
            locationsManager.load();
            initializeServices();

            if (permissionsManager.isRemoteLoggingAvailable()
              && getUser().getCredentials().isTestAccount()) {
                getUser().getCredentials().setLoggingActive(true);
            }
        }
        Log.d(TAG, "Initialize session");
    }

    public void initializeServices() {
        // Services start only for an authenticated user who needs no email verification; otherwise
        // this does nothing. Sunrise and sunset are computed only when a current location exists.
        if (isAuthenticated() && !getUser().needEmailVerification()) {
            Log.d(TAG, "Initialize services");
            application.startServices();
            if (getCurrentLocation() != null) {
                locationService.calculateSunriseSunset(getCurrentLocation().getCoordinate());
            }
        }
    }

    /**
     * Only the locations manager is persisted here.
     */
    public void save() {
        Log.d(TAG, "saving session...");
        locationsManager.save();
    }

    /**
     * Checks the cached field only and never loads it, so this can be false while a stored
     * location exists.
     */
    public boolean isCurrentLocationAvailable() {
        return currentLocation != null;
    }

    public boolean isBLEServiceAvailable() {
        return getBluetoothLeService() != null;
    }

    /**
     * Loads lazily under the session lock. If the manager also returns null, the field stays null
     * and the next call tries again.
     */
    public synchronized Location getCurrentLocation() {
        if (currentLocation == null) {
            currentLocation = locationsManager.getCurrentLocation();
        }
        return currentLocation;
    }

    /**
     * The manager's copy gets the sunrise/sunset table of the live location. The method returns
     * null when the manager has no copy.
     */
    public Location getLocationsCopy() {
        Location copy = locationsManager.getCurrentLocationCopy();

        if (copy != null && getCurrentLocation() != null){
            copy.setSunriseSunset(getCurrentLocation().getSunriseSunset());
        }

        return copy;
    }

    /**
     * Updating both the cache and the manager makes later getCurrentLocation calls return this
     * same object.
     */
    public void setLocation(Location location) {
        currentLocation = location;
        locationsManager.overrideLocation(location);
    }

    /**
     * Never returns null; with no location the result is a new empty list.
     */
    public List<OperableItem> getOperableItems() {
        return getCurrentLocation() != null
            ? getCurrentLocation().getOperableItems()
            : Lists.newArrayList();
    }

    /**
     * Throws RuntimeException for a null listener. Otherwise the whole logout, including the
     * deleteSession request, runs synchronously on the caller's thread.
     */
    public void logout(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;

        if (this.logoutListener == null)
            throw new RuntimeException("You must implement LogoutListener interface");

        AviOnLogger.i(TAG, "Logging out from " + User.getInstance().getEmail());

        // Send logout request to server
        performLogout();
    }

    /**
     * Skips the server call. When a user is authenticated, pending changes are discarded before
     * the local wipe. A listener from an earlier logout call may still receive onLogoutSucceed.
     */
    public void forceLogout() {
        AviOnLogger.i(TAG, "Forcing logging out from " + getUser().getEmail());

        if (User.isAuthenticated()) {
            getUser().getChanges().cleanPendingChanges();
        }

        logoutLocal();
    }

    public synchronized boolean isAuthenticated() {
        return User.isAuthenticated();
    }

    /**
     * Works only when authenticated and a location exists. The sunrise table is always replaced,
     * but the coordinate is saved and sent only when it differs: the same latitude and longitude
     * make equals true, so nothing is saved.
     */
    public synchronized void updateCoordinate(double latitude, double longitude, List<SunConfiguration> sunriseSunset) {

        if (isAuthenticated()) {
            AviOnLogger.i(TAG, "Updating sunset/sunrise table: " + sunriseSunset);

            Location currentLocation = getCurrentLocation();

            if (currentLocation != null) {
                currentLocation.setSunriseSunset(sunriseSunset);

                GeoCoordinate newGeoCoordinate = GeoCoordinate.create(latitude, longitude);

                boolean updateLocation =
                    !newGeoCoordinate.equals(currentLocation.getCoordinate());
                if (updateLocation) {
                    AviOnLogger.i(TAG, "Updating current location geo coordinate: " +
                        newGeoCoordinate);

                    currentLocation.updateCoordinate(latitude, longitude);
                    save();

                    // Send location to server
                    if (application.getChangesService() != null) {
                        application.getChangesService().locationUpdated(currentLocation);
                    }
                }
            }
        }
    }

    /**
     * Marks the app as logging out, starts the timeout timer, deletes the server session, then
     * wipes local data. A 401 counts as already logged out and still wipes. Other client errors
     * are logged and rethrown to the caller. Any other exception cancels the timer, reports
     * failure and restarts services. Without an authenticated user no request is made and failure
     * is reported.
     */
    protected void performLogout() {
        if (User.isAuthenticated()) {
            try {
                application.setLoggingOut(true);
                handleLogoutTimer(true);
                myRestClient.deleteSession();
                // logoutLocal cancels the timer and reports success, so the flag is cleared only
                // after the listener has run.
                logoutLocal();
                application.setLoggingOut(false);
            } catch (HttpClientErrorException httpException) {
                if (HttpStatus.UNAUTHORIZED.equals(httpException.getStatusCode())) {
                    Log.e(TAG, "Server UNAUTHORIZED");
                    logoutLocal();
                    application.setLoggingOut(false);
                } else {
                    Log.e(TAG, httpException.toString());
                    throw httpException;
                }
            } catch (Exception ex) {
                handleLogoutTimer(false);
                application.setLoggingOut(false);
                logoutListener.onLogoutFailed();
                AviOnLogger.i(TAG, "Error logging out from " + getUser().getEmail());
                Log.e(TAG, ex.toString());
                startServices();
            }
        } else {
            handleLogoutTimer(false);
            application.setLoggingOut(false);
            logoutListener.onLogoutFailed();
        }
    }

    /**
     * All four stops share one try, so a throw at any step ends the sequence there; the error is
     * logged, not propagated.
     */
    protected void stopServices() {
        try {
            application.getBLEService().stopBLE();
            application.getLocationService().stop();
            application.getChangesService().stopSyncAndUnlock();
            application.getCountdownService().stop();
        } catch (Exception ex) {
            AviOnLogger.e(TAG, ex.toString());
        }
    }

    protected void startServices() {
        initializeServices();
    }

    /**
     * Services are stopped before the user is dropped, and then each cache is cleared. Errors are
     * only logged, and the timer cancel and success callback happen regardless.
     */
    private void logoutLocal() {
        try {
            stopServices();
            UserManager.forgetCurrentUser();
            User.setCurrentUser(null);
            ProductsManager_.reset();
            locationsManager.purge();
            radarManager.reset();
            currentLocation = null;
            appDataCollector.clearData();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            AviOnLogger.i(TAG, "Local problem logging out from " + getUser().getEmail());
        }
        handleLogoutTimer(false);
        logoutCompleted();
    }

    /**
     * Clears stored locations and the cache, but the user and services are left as they are.
     */
    public void resetLocations() {
        locationsManager.purge();
        currentLocation = null;
    }

    private void logoutCompleted() {
        if (logoutListener != null) {
            logoutListener.onLogoutSucceed();
        }
    }

    /**
     * With true, any pending timer is cancelled and a fresh Timer is scheduled for LOGOUT_TIMEOUT;
     * a cancelled java.util.Timer cannot take new tasks, so a new one is made each time. With
     * false, the pending timer is cancelled and dropped, and nothing happens when none exists.
     */
    public void handleLogoutTimer(boolean schedule) {
        if (schedule) {
            if (timer != null) {
                task.cancel();
                timer.cancel();
            }
            timer = new Timer();
            task = new LogoutTimerTask();
            timer.schedule(task, LOGOUT_TIMEOUT);
        }
        else if (timer != null){
            task.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Short-circuits on the cached field, so when it is null this does not trigger a load.
     */
    public boolean hasRabOnline() {
        return isCurrentLocationAvailable()
            && getCurrentLocation().hasRabOnline();
    }

    /**
     * Ready means a current location with a passphrase that is neither null nor empty.
     */
    public boolean isReady() {
        return getCurrentLocation() != null
            && !Strings.isNullOrEmpty(getCurrentLocation().getPassphrase());
    }

    /**
     * Through the subclass, this runs on a background thread two seconds after the call. It logs
     * the push token and asks the server for a test push; failures are only logged.
     */
    @Background(delay = 2000)
    public void getPushNotificationMessage() {
        try {
            AviOnLogger.i(TAG, "getPushNotificationMessage()");
            AviOnLogger.i(TAG, "token: " + FirebaseInstanceId.getInstance().getToken());
            myRestClient.firePushNotificationTest();
        } catch (Exception ex) {
            AviOnLogger.i(TAG,"error on getPushNotificationMessage(): " + ex.toString());
        }
    }

    /**
     * Dropping the cache forces the next getCurrentLocation to reload from the manager.
     */
    public void onEvent(FetchLocationEvent event) {
        AviOnLogger.i(TAG, "FetchLocationEvent received");
        currentLocation = null;
    }

    /**
     * These background handlers dereference getCurrentLocation directly, so they expect a location
     * to exist. A matching RAB gets its environment resent, and the callback ignores the result.
     */
    public void onEventBackgroundThread(NewRabFirmwareVersionEvent event) {
        Optional<Rab> optionalRab = getCurrentLocation().findRab(event.getRabId());

        if (optionalRab.isPresent()) {
            AviOnLogger.i(TAG, "Update RAB environment for id: " + event.getRabId());

            application
                .getBLEService()
                .sendEnvironment(optionalRab.get(), new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                    }
                });
        }
    }

    public void onEventBackgroundThread(WakeUpPushEvent event) {
        AviOnLogger.i(TAG, "wakeup update firm for " + event.getAviId());

        // A wake-up records the response's string form as the version for microcontroller 0.
        Optional<Item> item = getCurrentLocation().findItem(event.getAviId());
        if (item.isPresent()) {
            updateVersion(
                event.getResponse().toString(), item.get(), 0);
        }
    }

    public void onEventBackgroundThread(FirmwareVersionPushEvent event) {
        Optional<Item> item = getCurrentLocation().findItem(event.getAviId());
        if (item.isPresent()) {
            updateVersion(
                event.getResponse().versionToString(),
                item.get(),
                event.getResponse().getMicrocontrollerId());
        }
    }

    /**
     * The save goes through saveOperationCommand, not directly.
     */
    public void onEventBackgroundThread(OperationUpdatedEvent event) {
        saveOperationCommand.post(new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "OperationUpdated saving command...");
                save();
            }
        });
    }

    /**
     * Does nothing unless isReady. Otherwise it marks the product data outdated on each item that
     * has a hardware descriptor.
     */
    public void refreshItemProducts() {
        AviOnLogger.i(TAG, "refreshItemProducts ");

        if (isReady()) {
            for (Item item : getCurrentLocation().getItems()) {
                if (item instanceof HardwareDescriptorable) {
                    ((HardwareDescriptorable) item).getHardwareDescriptor().productOutdated();
                }
            }
        }
    }

    public void forceUpdateToFirmware(Item item, Firmware firm) {
        updateVersion(firm.getVersion(), item, firm.getMicrocontrollerId());
    }

    /**
     * Casts the item to HardwareDescriptorable, so any other item type throws ClassCastException.
     * It records the version for the given microcontroller and marks the mesh available. It then
     * saves, notifies the changes listener and service, and finally asks firmwareManager to check
     * firmware.
     */
    private void updateVersion(String version, Item item, int microcontrollerId) {
        AviOnLogger.i(TAG,
            "update controller " + microcontrollerId + " firm to version " + version + " for item " + item.getAviId());

        HardwareDescriptorable itemDescriptor = (HardwareDescriptorable)item;
        HardwareDescriptorUtils hdu = HardwareDescriptorUtils_.getInstance_(application);
        hdu.init(itemDescriptor);
        hdu.updateFirmware(microcontrollerId, version);
        itemDescriptor.getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);

        save();
        ChangesListener.getInstance().notifyChanges(item);
        application.getChangesService().itemUpdated(item);
        firmwareManager.checkFirmware();
    }

    /**
     * A legacy device returns 4 regardless of permissions. A groups-v2 device returns 20 with the
     * 20-group permission and 10 otherwise.
     */
    public int getMaxGroups(Device device) {
        boolean groupLimitOf20 = permissionsManager.isGroupLimit20();

        final int max = groupLimitOf20
            ? 20 :
            permissionsManager.isGroupLimit10()
                ? MAX_GROUPS_V2
                : MAX_GROUPS_V2;

        if (!device.usesGroupsV2()) {
            return MAX_GROUPS_LEGACY;
        }

        return max;
    }

    /**
     * Sanitizes the last connected MAC address and looks it up among the current location's
     * descriptors. With no location or an invalid address the result is false.
     */
    public boolean isBridgeInCurrentLocation() {
        String MACAddress =
            application.getBLEService().getLastConnectedDeviceMACAddress();

        Optional<HardwareDescriptorable> descriptorable = Optional.absent();
        try {
            if (getCurrentLocation() != null) {
                descriptorable =
                    getCurrentLocation().getHardwareDescriptorable(MACAddressSanitizer
                        .sanitizeAddressFromAnotherAddress(MACAddress));
            }
        } catch (InvalidMACAddressException ime) {
            ime.printStackTrace();
        }
        return descriptorable.isPresent();
    }
}
