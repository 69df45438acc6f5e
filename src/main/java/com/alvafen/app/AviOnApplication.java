package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;

import com.alvafen.BuildConfig;
import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.bus.LocationServicesEvent;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.util.PermissionsHelper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

/**
 * The app's Application: it installs the crash handler, follows the activities through
 * AviOnLifecycleHandler, and starts and binds the BLE, changes and countdown services once a
 * session needs them. Each service also registers itself here when it starts.
 */
@EApplication
public class AviOnApplication extends Application {

    private static final String TAG = AviOnApplication.class.getSimpleName();

    private static final String HALO_BRANDING = "halo";

    private static AviOnApplication instance;

    @Bean
    protected AviOnSession session;

    @Bean
    protected LocationService locationService;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected AviOnUncaughtHandler uncaughtHandler;

    private AviOnLifecycleHandler lifecycleHandler;

    private BluetoothLeService bleService;
    private ChangesService changesService;
    private CountdownService countdownService;

    private AuthorizedAviOnActivity currentActivity;

    private boolean inOTAUMode = false;
    private boolean loggingOut = false;
    private boolean onLogin = false;
    private boolean servicesStarted = false;

    /**
     * How long, in milliseconds, the last wait for a bridge connection took.
     */
    private long lastBridgeConnectionTime = 0L;

    private EventManager eventManager = new EventManager();

    public AviOnApplication() {
        // Set here, so beans built before onCreate already find the application.
        instance = this;
    }

    public static AviOnApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.karumi.dexter.Dexter.initialize(this);

        // Crash data is recorded first, then the throwable goes on to the handler in place before.
        uncaughtHandler.setHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        lifecycleHandler = new AviOnLifecycleHandler(this);
        registerActivityLifecycleCallbacks(lifecycleHandler);

        appDataCollector.init();

        // The changes service carries the results of the login and the sign-up, so it runs from
        // the start; its sync only begins with startServices.
        startService(new Intent(this, ChangesService_.class));
        bindService(new Intent(this, ChangesService_.class), changesConnection, Context.BIND_AUTO_CREATE);
    }

    // ---------------------------------------------------------------------------------------------
    // Services
    // ---------------------------------------------------------------------------------------------

    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof BluetoothLeService.LocalBinder) {
                setBLEService(((BluetoothLeService.LocalBinder) binder).getService());
                bleService.restart();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private final ServiceConnection changesConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ChangesService.LocalBinder) {
                setChangesService(((ChangesService.LocalBinder) binder).getService());
                if (servicesStarted) {
                    changesService.forceStart();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            changesService = null;
        }
    };

    private final ServiceConnection countdownConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof CountdownService.LocalBinder) {
                setCountdownService(((CountdownService.LocalBinder) binder).getCountdownServiceInstance());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            countdownService = null;
        }
    };

    /**
     * Starts the services the session runs on and binds them. Services already bound (after a
     * logout stopped them) are restarted directly.
     */
    public void startServices() {
        AviOnLogger.i(TAG, "Starting services");
        if (bleService == null) {
            startService(new Intent(this, BluetoothLeService_.class));
            bindService(new Intent(this, BluetoothLeService_.class), bleConnection, Context.BIND_AUTO_CREATE);
        } else {
            bleService.restart();
        }

        // Bound since onCreate; when the connection is still to come, it starts the sync itself.
        servicesStarted = true;
        if (changesService != null) {
            changesService.forceStart();
        }

        if (countdownService == null) {
            startService(new Intent(this, CountdownService_.class));
            bindService(new Intent(this, CountdownService_.class), countdownConnection, Context.BIND_AUTO_CREATE);
        }

        locationService.start();
    }

    public BluetoothLeService getBLEService() {
        return bleService;
    }

    public void setBLEService(BluetoothLeService bleService) {
        this.bleService = bleService;
    }

    public ChangesService getChangesService() {
        return changesService;
    }

    public void setChangesService(ChangesService changesService) {
        this.changesService = changesService;
    }

    public CountdownService getCountdownService() {
        return countdownService;
    }

    public void setCountdownService(CountdownService countdownService) {
        this.countdownService = countdownService;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    /**
     * Looked up on each call, because a logout resets the products manager.
     */
    public ProductsManager getProductsManager() {
        return ProductsManager_.getInstance_(this);
    }

    public PermissionsHelper getPermissionsHelper() {
        return permissionsHelper;
    }

    public AppDataCollector getAppDataCollector() {
        return appDataCollector;
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    public boolean isOnBackground() {
        return lifecycleHandler == null || lifecycleHandler.isOnBackground();
    }

    public boolean isOnForeground() {
        return lifecycleHandler != null && lifecycleHandler.isOnForeground();
    }

    public boolean isInOTAUMode() {
        return inOTAUMode;
    }

    public void setInOTAUMode(boolean inOTAUMode) {
        this.inOTAUMode = inOTAUMode;
    }

    public boolean isMeshActive() {
        return bleService != null && bleService.isMeshActive();
    }

    /**
     * A bridge is reachable through the cloud when the current location has a RAB online.
     */
    public boolean canReachRab() {
        return session.hasRabOnline();
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public void setOnLogin(boolean onLogin) {
        this.onLogin = onLogin;
    }

    public AuthorizedAviOnActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(AuthorizedAviOnActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public long getLastBridgeConnectionTime() {
        return lastBridgeConnectionTime;
    }

    public void setLastBridgeConnectionTime(long lastBridgeConnectionTime) {
        this.lastBridgeConnectionTime = lastBridgeConnectionTime;
    }

    public String getVersionName() {
        return Environment.versionName();
    }

    public int getVersionCode() {
        return Environment.versionCode();
    }

    public static boolean isHaloBranding() {
        return HALO_BRANDING.equals(BuildConfig.FLAVOR_branding);
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------------------------------

    /**
     * Drops the session without asking the server, then shows the login.
     */
    public void forceLogout() {
        session.forceLogout();
        openLogin();
    }

    /**
     * Does nothing while the login screen is already showing.
     */
    public void openLogin() {
        if (!onLogin) {
            LoginRegisterActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }

    public static void launchTour(Context context) {
        TourActivity_.intent(context).start();
    }

    /**
     * Posts whether the system location services are on. When they are off and askToEnable is
     * set, the system location settings are opened from the given activity.
     */
    public void checkSystemLocation(Activity activity, boolean askToEnable) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        AviOnLogger.i(TAG, "checkSystemLocation enabled: " + enabled);
        eventManager.post(new LocationServicesEvent(enabled));

        if (!enabled && askToEnable && activity != null) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Test accounts use this from the settings to try the crash reporting.
     */
    public void forceCrash() {
        throw new RuntimeException("Forced crash");
    }
}
