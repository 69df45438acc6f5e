/*
 * Base for screens that need a signed-in user and a Bluetooth bridge. It sends unauthenticated
 * users to login, closes the task on devices without BLE (test accounts excepted) or below API 19,
 * and asks the user to switch Bluetooth on. Broadcast receivers and bus events all funnel into
 * checkConnection and checkForBluetooth. checkConnection shows or dismisses a single no-connection
 * overlay, times how long it stayed up, and starts a schedule migration once the mesh is active.
 * onStart registers the receivers and binds the countdown service, onStop undoes both, and the
 * isAvailable flag gates every dialog to the visible span.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.NoConnectionOverlayDialog;
import com.alvafen.app.common.NoConnectionOverlayDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTICompletedEvent;
import com.alvafen.bus.OTIInProgressEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.UnableToConnectEvent;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.alvafen.util.FabricCustomKeys;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@EActivity
public abstract class AuthorizedAviOnActivity extends AviOnActivity implements Subscriber {

    private static final String TAG = AuthorizedAviOnActivity.class.getSimpleName();
    public static final int MEMBERS_RESULT_CODE = 890;
    public static final int SCHEDULES_SELECTION_RESULT_CODE = 899;
    /**
     * The same key is used to show the overlay and to save and restore it, so all three must stay
     * in step.
     */
    private static final String NO_CONNECTION_DIALOG_FRAGMENT = "NO_CONNECTION_DIALOG_FRAGMENT";


    @Bean
    protected PermissionsManager permissionsManager;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @Bean
    protected AppRatingCoordinator appRatingCoordinator;

    protected BluetoothAdapter mBluetoothAdapter;

    /**
     * Set while the no-connection overlay is up; onPause reports an aborted connection only when
     * this is true.
     */
    private boolean connecting = false;
    /**
     * Subclasses clear this through setShowOverlay to keep the no-connection overlay from
     * appearing at all.
     */
    private boolean showOverlay = true;
    /**
     * True from onStart or onResume until onPause, onStop or onSaveInstanceState; dialogs, the
     * Bluetooth prompt and schedule migration all check it.
     */
    private boolean isAvailable = false;

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Bus handler, reached because onCreate registers this activity with eventManager. An enabled
     * adapter calls the subclass hook; a disabled one may prompt the user to enable Bluetooth.
     */
    public void onEvent(BluetoothManagerEvent managerEvent) {
        AviOnLogger.d(TAG, "BLE state: " + managerEvent.isEnable());
        if(managerEvent.isEnable()) onBLEActivated();
        else checkForBluetooth();
    }

    /**
     * Empty hook that subclasses override to react when Bluetooth comes on.
     */
    public void onBLEActivated() {
    }


    /**
     * Started when the overlay appears, then read when it is dismissed or the screen pauses,
     * giving the time spent waiting for the bridge.
     */
    private Stopwatch dialogStopwatch = Stopwatch.createUnstarted();

    private TextView actionBarTitle;
    private String actionBarTitleString;
    /**
     * Null means no overlay is shown; checkConnection relies on this to avoid stacking a second
     * one.
     */
    private NoConnectionOverlayDialog noConnectionDialog = null;

    protected CountdownService countdownService;
    protected boolean mBounded;

    @Bean
    protected AviOnSession session;

    /**
     * Reads the CONNECTION_STATE extra of the bridge broadcast; a DISCONNECTED state also re-runs
     * the Bluetooth check.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnection();
            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras().get("CONNECTION_STATE"));
            if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get("CONNECTION_STATE")))
                checkForBluetooth();
        }
    };

    /**
     * One dialog instance serves every notification, so showNotificationDialog must cope with it
     * already being on screen.
     */
    private PromptDialog notificationDialog = new PromptDialog();
    protected EventManager eventManager = new EventManager();

    private ProgressDialog progressDialog;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Cleared before the state is saved, because fragment transactions after that point throw.
        isAvailable = false;
        // putFragment throws IllegalStateException when the overlay is no longer in the fragment
        // manager; the exception is caught so that state saving continues.
        try {
            if (noConnectionDialog != null)
                getFragmentManager().putFragment(savedInstanceState, NO_CONNECTION_DIALOG_FRAGMENT, noConnectionDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Recovers the overlay after recreation so checkConnection can dismiss it rather than add
        // another; the result is null when none was saved.
        noConnectionDialog = (NoConnectionOverlayDialog) getFragmentManager().getFragment(savedInstanceState, NO_CONNECTION_DIALOG_FRAGMENT);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When the user is not authenticated, checkUser has already started login and finished
        // this activity, so the rest of setup is skipped.
        if (checkUser()) {
            return;
        }
        aviOnApplication.setCurrentActivity(this);
        recreateActionBar();

        // Without BLE only test accounts may stay; for everyone else the whole task is closed.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(AuthorizedAviOnActivity.this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            if (!User.getInstance().getCredentials().isTestAccount()){
                AviOnLogger.e(TAG, "onCreate BLE required: finishAffinity");
                finishAffinity();
            }
        }
        // finishAffinity does not return early, so the Bluetooth setup below still runs on an
        // unsupported OS.
        if(Build.VERSION.SDK_INT < 19){
            Toast.makeText(AuthorizedAviOnActivity.this, R.string.os_not_supported, Toast.LENGTH_SHORT).show();
            AviOnLogger.e(TAG, "onCreate kitkat required: finishAffinity");
            finishAffinity();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on hardware without Bluetooth; every later use null-checks it.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Registered here and released only in onDestroy, so bus events still arrive while the
        // screen is stopped; handlers that show UI check isAvailable themselves.
        eventManager.register(this);
    }

    /**
     * Can be called again; a freshly inflated view has no title, so the stored title is reapplied.
     */
    public void recreateActionBar(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(22);
            View actionBarView = getLayoutInflater().inflate(R.layout.avion_toolbar, null);
            getSupportActionBar().setCustomView(actionBarView);
            Toolbar parent =(Toolbar) actionBarView.getParent();
            // Zero insets let the custom view span the full toolbar width.
            parent.setContentInsetsAbsolute(0,0);
            parent.setContentInsetsRelative(0,0);
            parent.setContentInsetEndWithActions(0);
            parent.setContentInsetStartWithNavigation(0);
            // The title view must be the first child of the custom layout's RelativeLayout root.
            actionBarTitle = (TextView) ((RelativeLayout) getSupportActionBar().getCustomView()).getChildAt(0);
            if (actionBarTitleString != null && !actionBarTitleString.isEmpty()) {
                actionBarTitle.setText(actionBarTitleString);
            }
        }
    }

    /**
     * The title is stored so recreateActionBar can restore it. This needs actionBarTitle to be
     * set, which happens only when recreateActionBar found an action bar.
     */
    public void setActionBarTitle(String title) {
        actionBarTitleString = title;
        actionBarTitle.setText(title);
    }

    /**
     * For screens with a header of their own (the dashboard); the others keep the toolbar.
     */
    public void setCustomTitle(String title) {
    }

    public void setCustomLogo(int logoResource) {
    }

    /**
     * Returns true after redirecting to login, and callers must return at once. The new-task flag
     * is needed because the intent starts from the application context.
     */
    private boolean checkUser() {
        if (!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "checkUser !.isAuthenticated(): finish");
            LoginRegisterActivity_.intent(AviOnApplication.getInstance()).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).start();
            AuthorizedAviOnActivity.this.finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        isAvailable = true;
        super.onStart();
        // Each registration and the bind here is paired with its undo in onStop.
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.register(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
        registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bindService(new Intent(this, CountdownService_.class), mCountdownConnection, Context.BIND_AUTO_CREATE);

        checkForBluetooth();
    }

    @Override
    protected void onResume() {
        isAvailable = true;
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        isAvailable = true;
        super.onResumeFragments();
        if (checkUser()) {
            return;
        }
        // Runs on every resume, so the overlay follows the current connection state.
        checkConnection();

        // Storage permission is asked for once ever; the flag is re-checked in
        // checkStoragePermission.
        if (!UserManager.wasStoragePermissionRequested()) checkStoragePermission();
        FabricCustomKeys.setupEmail();
    }

    /**
     * True while the system enable-Bluetooth dialog is open and cleared in onActivityResult, so
     * repeated broadcasts don't stack requests.
     */
    private boolean isCheckingBLE = false;

    protected void checkForBluetooth() {
        if (!isCheckingBLE && isAvailable) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // Request for BLE
                Intent enableBtIntent = new Intent((BluetoothAdapter.ACTION_REQUEST_ENABLE));
                // The prompt appears only when canReachRab() is false or the app is in OTAU mode.
                // Request code 1000 must match the check in onActivityResult.
                if(!aviOnApplication.canReachRab() || AviOnApplication.getInstance().isInOTAUMode()) {
                    startActivityForResult(enableBtIntent, 1000);
                    isCheckingBLE = true;
                }
            }
            AviOnLogger.i(TAG, "mBluetoothAdapter - init: " + Boolean.toString(mBluetoothAdapter != null) + " enabled: " + Boolean.toString(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()));
        }
    }

    /**
     * Runs on a background thread one second after it is called; the flag is read again in case a
     * call in between already made the request.
     */
    @Background(delay = 1000)
    protected void checkStoragePermission() {
        AviOnLogger.i(TAG, "checkStoragePermission - GENERIC");
        if (!UserManager.wasStoragePermissionRequested()) {
            permissionsHelper.checkStoragePermission(AuthorizedAviOnActivity.this, false, false, true);
        }
    }

    @Override
    protected void onPause() {
        isAvailable = false;
        super.onPause();
        // Leaving while the overlay is up is tracked as an aborted connection that carries the
        // elapsed overlay time.
        if (trackEventExecutor != null && connecting) {
            trackEventExecutor.trackEventAndResetBridgeInfo(new ConnectionRadarEvent(null, dialogStopwatch.elapsed(TimeUnit.MILLISECONDS), ConnectionRadarEvent.RESULT_ABORTED, trackEventExecutor.getConnectionInfo()));
        }
    }

    @Override
    protected void onStop() {
        isAvailable = false;
        super.onStop();
        // mBounded becomes true only once onServiceConnected has run, and only then is the service
        // unbound.
        if(mBounded) {
            unbindService(mCountdownConnection);
            mBounded = false;
        }
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.unregister(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
        unregisterReceiver(internetReceiver);
    }

    @Override
    protected void onDestroy() {
        eventManager.unregister(this);
        super.onDestroy();
    }

    @UiThread
    protected void showProgressDialog(Activity activity, boolean show, String title, String message) {
        if (show) {
            // Uses this class's private progressDialog, which is separate from the field that
            // AviOnActivity.publishProgress manages.
            progressDialog = ProgressDialog.show(activity, title, message, true);
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its custom fonts apply to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs on the UI thread. With Bluetooth on, the bridge reachable and the user signed in,
     * location is checked in the background. The overlay is shown when the user is signed in, not
     * in OTAU mode, not logging out, the mesh is inactive, canReachRab() is false and the bridges
     * are not all in DFU. Otherwise any open overlay is dismissed and a success is tracked.
     * Schedules are checked last in both cases.
     */
    @UiThread
    protected void checkConnection() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() &&
                aviOnApplication != null && aviOnApplication.canReachRab() && User.isAuthenticated())
            if (permissionsHelper != null)
                checkForLocationServiceOnRab();

        if (AviOnApplication.getInstance() != null && User.isAuthenticated() && !AviOnApplication.getInstance().isInOTAUMode() && !AviOnApplication.getInstance().isLoggingOut()
                && (getBLEService() == null || !getBLEService().isMeshActive()) && !aviOnApplication.canReachRab() && !isOnDFUMode()) {
            // Only one overlay at a time, and none while hidden or turned off by setShowOverlay.
            if (noConnectionDialog == null && showOverlay && isAvailable) {
                noConnectionDialog = NoConnectionOverlayDialog_.builder().build();
                noConnectionDialog.setActivity(this);
                noConnectionDialog.show(this.getFragmentManager(), NO_CONNECTION_DIALOG_FRAGMENT);
                AviOnLogger.i(TAG, "Show no connection dialog");

                // Guava's Stopwatch throws when start is called on a running watch; reset stops it
                // first.
                dialogStopwatch.reset();
                dialogStopwatch.start();
                connecting = true;

            }
        } else if (noConnectionDialog != null) {
            // Dismiss can throw once state is saved; the reference is cleared either way so a
            // later overlay can be shown.
            try {
                noConnectionDialog.dismiss();
            } catch (IllegalStateException e) {
                AviOnLogger.d(TAG, "Already dismissed dialog");
            }
            noConnectionDialog = null;
            // An overlay shown for 4200 ms records 4200. After recreation the stopwatch is new and
            // unstarted, so the value is 0.
            aviOnApplication.setLastBridgeConnectionTime(dialogStopwatch.elapsed(TimeUnit.MILLISECONDS));
            AviOnLogger.i(TAG, "No connection dialog was active " + aviOnApplication.getLastBridgeConnectionTime() + "(ms)");
            trackEventExecutor.trackEventAndResetBridgeInfo(new ConnectionRadarEvent(DateUtils.get().now(), 0L, ConnectionRadarEvent.RESULT_SUCCESS, trackEventExecutor.getConnectionInfo()));
            dialogStopwatch.reset();

            connecting = false;
        }

        checkSchedules();
    }


    /**
     * True only when at least one bridge-capable item is in DFU and no bridge-capable item is
     * outside it; other items are ignored. One DFU bridge plus a normal bridge gives false, and a
     * location with no bridges gives false.
     */
    private boolean isOnDFUMode() {
        if (session == null || session.getCurrentLocation() == null){
            return false;
        }
        int dfuItems = 0;
        for (HardwareDescriptorable modelable: session.getCurrentLocation().getAllHardwareDescriptorables()) {
            if (modelable.getHardwareDescriptor().statusOnDFU() && modelable.canUseAsBridge()){
                dfuItems++;
            } else if (modelable.canUseAsBridge()){
                return false;
            }
        }
        return dfuItems > 0;
    }

    /**
     * Runs only with the mesh active, the screen visible, the session ready and no migration
     * running. An unmigrated location with both schedules and devices is migrated behind an
     * overlay; one missing either is just marked migrated. A location already migrated, or where
     * migration is unavailable, gets the one-time Pro message.
     */
    private void checkSchedules() {
        boolean isMeshActive = getBLEService() != null && getBLEService().isMeshActive();
        if (isMeshActive && isAvailable && session.isReady() && !isMigratingSchedules) {
            AviOnLogger.d(TAG, "schedulesMigration");
            if (!session.getCurrentLocation().isScheduleMigrated() && permissionsManager.isScheduleMigrationAvailable()) {
                if (session.getCurrentLocation().getSchedules() != null && session.getCurrentLocation().getSchedules().size() > 0 && session.getCurrentLocation().getDevices() != null && session.getCurrentLocation().getDevices().size() > 0) {
                    if(overlayDialog == null){
                        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.SCHEDULE_MIGRATION).build();
                        overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
                    }
                    // Set before the asynchronous migration starts, so further checkConnection
                    // calls don't start a second one.
                    isMigratingSchedules = true;
                    migrateSchedules();
                } else {
                    // I don't have anything to migrate, let's set the schedule as migrated
                    schedulesMigrationCompleted();
                }
            }
            else if (!UserManager.wasAvionProShown()) {
                showProMessage();
                UserManager.saveHasAvionProShown(true);
            }
        }
    }

    /**
     * Stamps the location with the app version name, queues the matching change and saves the
     * session, so checkSchedules skips this location from then on.
     */
    private void schedulesMigrationCompleted() {
        if (User.isAuthenticated()) {
            AviOnLogger.d(TAG, "schedulesMigrationCompleted");
            session.getCurrentLocation().setScheduleMigratedOn(aviOnApplication.getVersionName());
            AviOnApplication.getInstance().getChangesService().migrateScheduleLocationUpdateChange(session.getCurrentLocation());
            session.save();
            if (!UserManager.wasAvionProShown()) {
                showProMessage();
                UserManager.saveHasAvionProShown(true);
            }
        }
    }

    private void showProMessage() {
        if (isAvailable && !"brand".equals("brand")) {
            OperableItemHelper.showAlertNoTitle(getFragmentManager(), getString(R.string.migration_message_welcome), "", R.string.learn_more, R.string.later, new Runnable() {
                @Override
                public void run() {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("http://www.vendor.example/resources/premium-features.pdf"));
                    startActivity(browserIntent);
                }
            }, null);
        }
    }

    private boolean isMigratingSchedules = false;

    @Background
    protected void migrateSchedules() {
        if (User.isAuthenticated()) {
            scheduleAndScenesHelper.migrateAllSchedules(new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse messageResponse, MessageResponseCode status) {
                    try {
                        // Cleared before the status check, so a failed migration can start again
                        // on a later checkSchedules.
                        isMigratingSchedules = false;
                        // Only a migration that the lamps accepted is stamped; any other status
                        // leaves the location to be migrated again on a later connection.
                        if (status.isSuccess()) {
                            schedulesMigrationCompleted();
                        }
                        // The overlay is dismissed on the UI thread: from this thread it could
                        // race the overlay's own creation. It is dismissed even while the activity
                        // is stopped, and cleared so a later migration shows its own.
                        // A NullPointerException in the completion is logged, not rethrown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (overlayDialog != null) {
                                    overlayDialog.dismissAllowingStateLoss();
                                    overlayDialog = null;
                                }
                            }
                        });
                    } catch (NullPointerException e) {
                        AviOnLogger.e(TAG, "overlayDialog was not active");
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int resultCode, int resultMode, Intent data) {
        // Any result clears the flag so later checks can prompt again.
        isCheckingBLE = false;
        // Choose what to do based on the request code
        if(resultCode == 1000 && resultMode == Activity.RESULT_CANCELED && !aviOnApplication.canReachRab()) {
            AviOnLogger.e(TAG, "onActivityResult: finishAffinity");
            finishAffinity();

        } else super.onActivityResult(resultCode, resultMode, data);
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    private OverlayDialog overlayDialog;


    /**
     * Connectivity changes re-check both the overlay and Bluetooth.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            checkConnection();
            checkForBluetooth();
        }
    };

    /**
     * The toast is posted to the UI thread and uses the application context.
     */
    private BroadcastReceiver mOnMessageNotSent = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AviOnApplication.getInstance(), R.string.on_message_not_sent, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * When the shared dialog is already added, it is dismissed and the call is retried 100 ms
     * later with the new text. When it is not added and the screen is not available, the message
     * is dropped.
     */
    protected void showNotificationDialog(int title, final String message) {
        final AuthorizedAviOnActivity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notificationDialog.configure(null, message, title);
                if (!notificationDialog.isAdded() && isAvailable)
                    notificationDialog.show(activity.getFragmentManager(), TAG);
                else if (notificationDialog.isAdded()) {
                    notificationDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNotificationDialog(title, message);
                        }
                    }, 100);
                }
            }

        });
    }

    public void onEvent(final OTIInProgressEvent event) {
        showNotificationDialog(R.string.rab_updating_title, getString(R.string.rab_updating_message, event.getItem().getName()));
    }

    public void onEvent(final OTICompletedEvent event) {
        showNotificationDialog(R.string.rab_updated_title, getString(R.string.rab_updated_message, event.getItem().getName()));
    }

    /**
     * mBounded and countdownService are set only between connect and disconnect, so subclasses
     * must null-check countdownService.
     */
    private ServiceConnection mCountdownConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            countdownService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            CountdownService.LocalBinder countdownServiceBinder = (CountdownService.LocalBinder) service;
            countdownService = countdownServiceBinder.getCountdownServiceInstance();
        }
    };

    public void onEvent(final RabStatusUpdatedEvent statusUpdated) {
        AviOnLogger.i(TAG, "RabStatusUpdatedEvent");
        checkConnection();
        // A bridge reported offline also re-runs the Bluetooth check.
        if (!statusUpdated.rab.getHardwareDescriptor().isOnline()) {
            checkForBluetooth();
        }
    }

    public void onEvent(final UnableToConnectEvent unableToConnectEvent) {
        if (isAvailable()) {
            this.showNotificationDialog(R.string.unable_to_connect_title, this.getString(R.string.unable_to_connect_message));
        }
    }

    public void onEvent(final ConnectionEvent connectionEvent) {
        // On a connection while visible, the rating coordinator is initialised and checks whether
        // to ask for a rating.
        if (isAvailable() && connectionEvent.isConnected()) {
            AviOnLogger.i(TAG, "ConnectionEvent received, isConnected");
            appRatingCoordinator.init();
            appRatingCoordinator.checkAppRateStatus(this);
        }
    }


    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;


    /**
     * The serial id makes these background calls run one at a time, in order.
     */
    @Background(serial = "checkLocation")
    public void checkForLocationServiceOnRab() {
        AviOnLogger.i(TAG, "checkForLocationServiceOnRab()");
        permissionsHelper.checkForLocation(AuthorizedAviOnActivity.this);
    }

    protected AuthorizedAviOnActivity getActivity() {
        return this;
    }
}
