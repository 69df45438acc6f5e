/*
 * Settings screen for one Rab. It shows the Rab's network status and lets the user rename it,
 * reconfigure its Wi-Fi, open a help document, view an info dialog with firmware, MAC and IP, and
 * remove it by unclaiming. The activity is the view-model's RabDetailsView, receiving refresh and
 * refreshInfo calls, and the UnclaimInterface for unClaimProcess, whose callbacks open overlay,
 * prompt and confirmation dialogs. Event-bus handlers and a BLE connection-state receiver keep the
 * menu, the configure button and the status line current. Whether the info dialog is open is
 * tracked in two flags that survive pausing and saved instance state.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.common.rab.RabConfigurationActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.CustomDialogBuilder;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.activity_rab_settings)
public class RabSettingsActivity extends ItemSettingsActivity<RabDetailsViewModel> implements UnclaimInterface, RabDetailsView {

    private static String TAG = RabSettingsActivity.class.getSimpleName();

    @ViewById(R.id.rab_network)
    protected TextView rabNetwork;

    @ViewById(R.id.rab_status_image)
    protected ImageView statusImage;

    @ViewById(R.id.configure_button)
    protected Button configureButton;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @RestService
    protected RestAPI myRestClient;

    @Extra("com.alvafen.app.device.details.RAB")
    protected ItemLocator locator;

    public static final String INFO_DIALOG_ACTIVE_ID = "INFO_DIALOG_ACTIVE_ID";
    public static final String INFO_DIALOG_RESTORE_ID = "INFO_DIALOG_RESTORE_ID";

    /**
     * Live info dialog; null whenever no info dialog is shown.
     */
    private InfoDialog infoDialog = null;
    /**
     * True from the moment the user opens the info menu until a DismissInfoEvent arrives.
     */
    private boolean infoDialogActive = false;
    /**
     * Set when onPause closes an open dialog, so the next onResumeFragments shows it again;
     * cleared once it has been shown.
     */
    private boolean restoreInfoDialog = false;
    private OverlayDialog overlayDialog;

    /**
     * Registered in onStart and unregistered in onStop; each connection change rebuilds the menu
     * and re-evaluates the configure button.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateOptionsMenu();
            toggleConfigureButton();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_rab_settings, menu);
        return true;
    }

    @UiThread
    protected void toggleConfigureButton() {
        // The button is enabled only while the mesh is active; when disabled it stays visible but
        // is drawn at 30% opacity.
        boolean active = getBLEService().isMeshActive();
        configureButton.setEnabled(active);
        configureButton.setAlpha(active ? 1.0f : 0.3f);
    }

    @AfterViews
    protected void afterViews() {
        settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());
        setActionBarTitle(getString(R.string.title_edit_rab));
        toggleConfigureButton();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Each resume re-checks both flags, so the info dialog is reopened or closed to match
        // them.
        showInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed while the screen is paused and marked for restore; infoDialogActive
        // keeps its value, so showInfo reopens it on resume.
        if (infoDialog != null) {
            infoDialog.dismiss();
            restoreInfoDialog = true;
            infoDialog = null;
        }
    }

    @Override
    protected boolean isRemoveEnabled() {
        return permissionsManager.isClaimingAvailable(viewModel.getItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is attached before initialize, so any view-model code that refreshes the view,
        // such as doAfterInit, finds it set.
        viewModel.setView(this);
        viewModel.initialize(locator, this);
        unClaimProcess.init(viewModel.getItem(), this, getBLEService());
        // An unconfigured Rab sends the user straight to Wi-Fi setup, but only if configureWifi's
        // editing-permission check passes.
        if (!viewModel.isConfigured()) {
            configureWifi();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
        unClaimProcess.registerReceivers();
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
        // Posting the item when the screen stops lets other subscribers pick up changes made here,
        // such as a rename.
        eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
        unClaimProcess.unRegisterReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and this method returns true for every menu item.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_info:
                infoDialogActive = true;
                showInfo();
                return true;
        }

        return true;
    }

    @Click(R.id.rab_link)
    void rabLink() {
        // Opens the Rab help document in whatever app handles VIEW for that URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/docs/about-the-internet-access-bridge.pdf"));
        startActivity(browserIntent);
    }

    @Click(R.id.configure_button)
    void configureWifi() {
        // Does nothing without editing permission; the configuration screen gets the item through
        // its locator.
        if (permissionsManager.isRabEditingAvailable()) RabConfigurationActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(UpdateCredentialsEvent event) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating bottom and top menus.");
        // Credentials changed, so the menu is rebuilt to reflect the new user's options.
        invalidateOptionsMenu();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(DismissOverlayEvent event) {
        dismissOverlay();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    protected void remove() {
        // Removing means unclaiming; the outcome comes back through onUnClaimCompleted,
        // onUnClaimFail or onItemNotFound.
        unClaimProcess.unClaim();
    }

    @Override
    protected RabDetailsViewModel createViewModel() {
        return RabDetailsViewModel_.getInstance_(this);
    }

    private void showInfo() {
        // Example: the user opens info, then the app pauses; onPause closes the dialog and sets
        // restoreInfoDialog, and on resume the dialog is rebuilt and shown and the restore flag is
        // cleared.
        if (infoDialogActive || restoreInfoDialog) {
            if (infoDialog == null) {
                // Built from the current name and descriptor; later values are pushed in through
                // refreshInfo and the date and time callbacks.
                infoDialog = InfoDialog_.builder().infoType(InfoDialog.InfoType.DISMISS).title(viewModel.getName())
                        .hardwareDescriptor(viewModel.getItem().getHardwareDescriptor()).shouldDisplayCheckUp(false).build();
            }
            infoDialog.show(getFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
            restoreInfoDialog = false;
        } else {
            if (infoDialog != null) {
                infoDialog.dismiss();
                infoDialog = null;
            }
        }
    }

    public void onEvent(DismissInfoEvent event) {
        // The dialog closed itself, so the flag and the reference are both cleared and the next
        // resume will not reopen it.
        infoDialogActive = false;
        infoDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two flags are saved; the dialog is rebuilt from them by showInfo.
        outState.putBoolean(INFO_DIALOG_ACTIVE_ID, infoDialogActive);
        outState.putBoolean(INFO_DIALOG_RESTORE_ID, restoreInfoDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        infoDialogActive = savedInstanceState.getBoolean(INFO_DIALOG_ACTIVE_ID);
        restoreInfoDialog = savedInstanceState.getBoolean(INFO_DIALOG_RESTORE_ID);
    }

    @UiThread
    @Override
    public void onItemNotFound() {
        // The device could not be reached during unclaim. Try again repeats the unclaim, the
        // broken-device button asks about forced removal, and cancel does nothing.
        dismissOverlay();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    unClaimProcess.unClaim();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    askForForceRemove();
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        dialog.configure(listener, R.string.device_not_in_range, R.string.remove_failed, R.string.try_again, R.string.broken_device, R.string.cancel);
        dialog.show(getFragmentManager(), "com.alvafen.app.device.details.FAIL_REMOVE");
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        // The overlay is kept in a field so that dismissOverlay can close it when unclaiming
        // finishes or a DismissOverlayEvent arrives.
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.getName()).build();
        overlayDialog.show(getFragmentManager(), OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString());
    }

    @Override
    public void onDeviceUnclaimProcess() {
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.getName()).build();
        overlayDialog.show(getFragmentManager(), OverlayDialog.OverlayType.UNCLAIM.toString());
    }

    @Override
    public void askForForceRemove() {
        // Confirms a forced removal: OK shows progress and calls forceRemove, while Cancel only
        // closes the dialog.
        AlertDialog alertDialog = new CustomDialogBuilder(this).create();
        alertDialog.setTitle(getString(R.string.broken_device_title));
        alertDialog.setMessage(getString(R.string.device_broken_text));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                publishProgress(R.string.unregistering_device, R.string.processing_message);
                unClaimProcess.forceRemove();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    @Override
    public void onUnClaimCompleted() {
        // On success the overlay is closed and the user is sent home, because the item no longer
        // belongs to them.
        dismissOverlay();
        backToHome();
    }

    @Override
    public void onUnClaimFail() {
        // On failure the progress indicator is hidden before the toast, so the screen can be used
        // again.
        unpublishProgress();
        showMessage(getString(R.string.unclaim_fail));
    }

    private void dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }

    @UiThread
    @Override
    public void refresh() {
        // Redraws the item data and then the network status from the view model.
        loadItemData();
        loadStatus();
    }

    @Override
    protected void updateName(String name) {
        viewModel.changeName(name);
        // The name is saved first so that the refresh shows the new value.
        refresh();
    }

    @UiThread
    @Override
    protected void onDateInfoLoaded(String date) {
        // Date and time updates are dropped when no info dialog is open.
        if (infoDialog != null) {
            infoDialog.updateDate(date);
        }
    }

    @UiThread
    @Override
    protected void onTimeInfoLoaded(String time) {
        if (infoDialog != null) {
            infoDialog.updateTime(time);
        }
    }

    @UiThread
    @Override
    protected void onDateAndTimeNotUpdated() {
        // When the clock could not be read, both fields show the no-sync text.
        if(infoDialog != null) {
            infoDialog.updateDate(getString(R.string.no_sync));
            infoDialog.updateTime(getString(R.string.no_sync));
        }
    }

    @Override
    protected void onImageActive() {
    }

    private void loadStatus() {
        String text;
        // There are three states: configured and online shows the online icon with the SSID,
        // configured but offline shows the unavailable icon with the SSID, and not configured
        // shows the offline icon with the disconnected text.
        if (viewModel.isConfigured()) {
            text = getString(R.string.connected_to, viewModel.getSSID());
            if (viewModel.isOnline()) {
                statusImage.setImageResource(R.drawable.rab_status_online);
            } else {
                statusImage.setImageResource(R.drawable.rab_indicator_unavailable);
            }
        } else {
            text = getString(R.string.disconnected);
            statusImage.setImageResource(R.drawable.rab_indicator_offline);
        }
        // The status text is rendered with Html.fromHtml, so markup in the string resources is
        // displayed as formatting.
        rabNetwork.setText(Html.fromHtml(text));
        AviOnLogger.i(TAG, text);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(RefreshInfoEvent event) {
        // Starts a new ping and IP read; their results reach the screen through refreshInfo.
        viewModel.fetchInfo();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(RabStatusUpdatedEvent event) {
        loadStatus();
    }

    @UiThread
    @Override
    public void refreshInfo() {
        // Does nothing without an open dialog; otherwise it copies the descriptor's current
        // firmware, MAC and IP into it.
        if (infoDialog != null) {
            String v = viewModel.getDeviceVersion();
            // The dialog takes a list of firmware versions, and a Rab supplies a single one.
            infoDialog.updateFirmwareVersions(new String[]{v});
            infoDialog.updateMACAddress(viewModel.getDeviceMAC());
            infoDialog.updateRabIp(viewModel.getIp());
        }
    }

    @UiThread
    protected void showMessage(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @AfterInject
    protected void initAuth() {
        // Runs after injection and sets the auth interceptor as the REST client's only
        // interceptor, replacing any list already set on the template.
        RestTemplate restTemplate = myRestClient.getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        restTemplate.setInterceptors(interceptors);
    }
}
