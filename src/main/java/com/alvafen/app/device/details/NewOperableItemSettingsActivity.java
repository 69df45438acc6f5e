/*
 * Edit screen for one controllable item (a device, group or scene): it shows power, brightness,
 * hue, white-temperature and saturation sliders, presets, favorites, schedule, info and removal,
 * with permissions deciding what is enabled. User input flows from the widgets either into the
 * view model (setRGB, setWhite, changeDeviceState) or straight to the BLE service (dim, power,
 * scenes). refresh() then copies the item's state back into the widgets. onCreate initializes the
 * view model before the unclaim process that reads its item. onStart registers the broadcast
 * receivers and view-model events, and onStop unregisters them after saving. Device removal is
 * driven through unClaimProcess callbacks; group removal goes through a confirmation, a queued
 * delete and a timeout, then closes the screen.
 */
package com.alvafen.app.device.details;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.BottomOptionsSettings;
import com.alvafen.app.common.CompleteDimming;
import com.alvafen.app.common.ConfirmationDialog;
import com.alvafen.app.common.DiagnoseTool;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.app.common.OperableItemDetailsViewModel_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PresetSelectedComponent;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.device.list.SelectSchedulesActivity_;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.OnNewPresetCreatedEvent;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.SyncInfoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Scene;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.util.DateUtils;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.ViewUtils;
import com.google.common.base.Optional;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("PMD.ExcessiveImports")
@EActivity(R.layout.new_activity_operable_item_settings)
public class NewOperableItemSettingsActivity extends ItemSettingsActivity<OperableItemDetailsViewModel> implements DialogInterface.OnClickListener, UnclaimInterface, OnChangeValueListener, OperableItemDetailsView, CustomSeekBar.CompleteDimmingInterface {

    private static String TAG = OperableItemSettingsActivity.class.getSimpleName();
    /**
     * Fragment tag under which the remove confirmation dialog is shown.
     */
    private final static String REMOVE_TAG = "com.alvafen.app.group.REMOVE";
    /**
     * Value given to removeTimeout, in the same unit as the 1000 given to favoritesThrottler. The
     * runnable posted there ends the screen with an error unless onGroupRemoved cancels it on a
     * DELETE change.
     */
    private final static int REMOVE_TIMEOUT = 15 * 1000;
    @ViewById(R.id.onoff)
    protected ImageView onoff;
    /**
     * Brightness slider, set up with a maximum of 100; its value goes to the BLE service on every
     * change.
     */
    @ViewById(R.id.dimming)
    protected CompleteDimming dimming;
    /**
     * Hue slider with a maximum of 255; its progress is turned into a color by
     * ColorsUtils.colorFromHue.
     */
    @ViewById(R.id.dimming_rgb)
    protected CompleteDimming dimRGBControl;
    @ViewById(R.id.dimming_white)
    protected CompleteDimming dimWhiteControl;
    /**
     * White-temperature slider; its progress is an offset above getMinWhiteValue(), and
     * getTemperatureValue() gives the real temperature.
     */
    @ViewById(R.id.dimming_cct)
    protected CompleteDimming dimCCTControl;
    /**
     * Saturation slider (0 to 100), shown only for items that support hue plus CCT.
     */
    @ViewById(R.id.saturation)
    protected CompleteDimming dimSaturationControl;
    @ViewById(R.id.control_section)
    protected View controlSection;
    @ViewById(R.id.countdown_block)
    protected LinearLayout countdownBlock;
    @ViewById(R.id.bottom_menu)
    protected BottomOptionsSettings settingMenu;
    @ViewById(R.id.group_block)
    protected LinearLayout groupBlock;
    @ViewById(R.id.schedule_block)
    protected LinearLayout scheduleBlock;
    @ViewById(R.id.transition_block)
    protected LinearLayout transitionBlock;
    @ViewById(R.id.scene_block)
    protected LinearLayout sceneBlock;
    @ViewById(R.id.controls)
    protected LinearLayout controls;
    @App
    protected AviOnApplication application;
    @ViewById(R.id.preset_config_container)
    protected PresetSelectedComponent presetSelectedComponent;
    @Bean
    protected MembersRunner membersRunner;
    @ViewById(R.id.complete_preset_view)
    protected CompletePresetsView completePreset;
    @ViewById(R.id.preset_config_container)
    protected RelativeLayout completePresetContainer;
    /**
     * Locator of the item to edit; together with sceneLocator (null when the extra is absent) it
     * is handed to viewModel.initialize in onCreate.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator locator;
    @Bean
    protected DiagnoseTool diagnoseTool;
    @Bean
    protected FavoriteManager favoriteManager;
    @Extra
    protected ItemLocator sceneLocator = null;
    /**
     * True after the hue slider last changed, false after the temperature slider did; both
     * listeners set it even for programmatic changes. It picks RGB versus white in the saturation
     * listener and in createPreset, and is reported through isColorSelected.
     */
    private boolean isColor = false;
    /**
     * Favorite toggles are posted through this instead of running at once.
     */
    private ThrottledCommand favoritesThrottler = ThrottledCommand.create(1000);
    private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);
    private InfoDialog infoDialog = null;
    /**
     * Set when the user picks the info menu entry and cleared by DismissInfoEvent; showInfo opens
     * the dialog while either this or restoreInfoDialog is set.
     */
    private boolean infoDialogActive = false;
    private boolean restoreInfoDialog = false;
    /**
     * Counts presets added by createPreset in this activity instance; it caps additions at five.
     */
    private int currentPresets = 0;
    private ProgressDialog progressDialog;
    private boolean removingGroup = false;
    private OverlayDialog overlayDialog;
    private int saturationValue;
    /**
     * Rebuilds the options menu on BLE connection changes so onPrepareOptionsMenu recomputes the
     * diagnose entry.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };
    private BroadcastReceiver connectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };
    /**
     * When the BLE layer reports a group update, the item is handed to the changes service as
     * updated.
     */
    private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnApplication.getInstance().getChangesService().itemUpdated(viewModel.getItem());
        }
    };
    /**
     * Guards the removal receivers below: while it is false, removal broadcasts are ignored and
     * model updates only refresh the screen.
     */
    private boolean groupRemoved = false;
    private BroadcastReceiver onGroupRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (groupRemoved) {
                onGroupRemovedBLE(intent);
            }
        }
    };
    /**
     * Listens locally for ChangesExecutor.MODEL_UPDATED; it either completes a group removal or
     * redraws from the updated model.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (groupRemoved) {
                onGroupRemoved(intent);
            } else {
                refresh();
            }
        }
    };
    /**
     * Listens for NO_CHANGES_APPLIED; it only matters during a group removal, where it still
     * closes the screen.
     */
    private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (groupRemoved) {
                onGroupRemoved(intent);
            }
        }
    };

    /**
     * Acts only when the broadcast's GROUP_ID matches this item's id; a missing extra reads as 0.
     * On a match the view model removes the group, with true passed along.
     */
    private void onGroupRemovedBLE(Intent intent) {
        int groupId = intent.getIntExtra("GROUP_ID", 0);
        int currentId = viewModel.getAviId();
        if (groupId != currentId) {
            return;
        }
        viewModel.removeGroup(true);
    }

    /**
     * Only a DELETE action cancels the pending removal timeout, but any action received here hides
     * the progress dialog and closes the screen.
     */
    private void onGroupRemoved(Intent intent) {
        PushChanges.ChangesAction changeAction = (PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
        if (changeAction.equals(PushChanges.ChangesAction.DELETE)) {
            removeTimeout.cancel();
        }
        publishProgress(false);
        finish();
    }

    /**
     * Shows or hides progress with the group-removal title; exceptions (for example, resources or
     * window gone while finishing) are printed and swallowed.
     */
    @UiThread
    protected void publishProgress(boolean show) {
        try {
            publishProgress(show, getResources().getString(R.string.remove_group_message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new indeterminate dialog is created only when none is showing, so repeated show calls do
     * not stack. Hiding dismisses the last dialog but keeps the reference.
     */
    @UiThread
    protected void publishProgress(boolean show, String message) {
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, message, getResources().getString(R.string.processing_message), true);
            }
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must hold the item before unClaimProcess.init reads it with getItem().
        viewModel.initialize(locator, this, sceneLocator);
        unClaimProcess.init(viewModel.getItem(), this, getBLEService());
    }

    /**
     * Every receiver and event registration here has a matching unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        viewModel.registerEvents();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
        unClaimProcess.registerReceivers();
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, connectionStateChangedReceived);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(changesFailBroadcastReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
        // Save and notify happen before unRegisterEvents. The UpdatedModelEvent carrying the item
        // is posted last, after receivers are gone, so other screens pick up the edits.
        viewModel.save();
        viewModel.notifyUpdateModel();
        viewModel.unRegisterEvents();
        unClaimProcess.unRegisterReceivers();
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, connectionStateChangedReceived);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesFailBroadcastReceiver);
        publishProgress(false);
        eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
    }

    /**
     * Devices need claiming permission for that specific device, groups need group-create
     * permission, and anything else (scenes) needs scene-create permission.
     */
    @Override
    protected boolean isRemoveEnabled() {
        if (viewModel.isDevice()) {
            Device deviceForRemove = (Device) viewModel.getItem();
            return permissionsManager.isClaimingAvailable(deviceForRemove);
        } else if (viewModel.isGroup()) {
            return permissionsManager.isGroupCreateAvailable();
        }
        return permissionsManager.isScenesCreateAvailable();
    }

    /**
     * setupView wires modes and listeners first. initColorMode then places the color sliders, and
     * refresh() finally syncs power, brightness and visibility.
     */
    @AfterViews
    protected void afterViews() {
        setupView();
        initColorMode();
        initFavorites();
        setScheduleInfo();
        setBottomMenu();
        refresh();
    }

    private void setScheduleInfo() {
        settingsHeader.setItemScheduleDescription(viewModel.getScheduleDescription(getResources()).toString());
    }

    @Override
    public boolean isColorSelected() {
        return isColor;
    }

    /**
     * Runs from afterViews and again from loadViewComponents on every resume, so each listener is
     * replaced rather than added and presets are reinitialized each time.
     */
    @SuppressWarnings("PMD.NcssMethodCount")
    private void setupView() {

        if (viewModel.isDevice()) {
            setActionBarTitle(getString(R.string.title_edit_device));
        } else if (viewModel.isGroup()) {
            setActionBarTitle(getString(R.string.title_edit_group));
        } else {
            setActionBarTitle(getString(R.string.title_edit_scene));
        }

        // A tap flips the stored on/off state, pushes it to the hardware through updateDevice,
        // then redraws.
        onoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.changeDeviceState();
                updateDevice();
                refresh();
            }
        });
        // Makes this activity the owner of these seek bars; it implements
        // CustomSeekBar.CompleteDimmingInterface, whose isColorSelected returns isColor.
        dimSaturationControl.getSeekbar().setOwner(this);
        dimRGBControl.getSeekbar().setOwner(this);
        dimCCTControl.getSeekbar().setOwner(this);
        dimming.setMode(CustomSeekBar.DIM_MODE.MODE_DIM, 100, this);
        dimRGBControl.setMode(CustomSeekBar.DIM_MODE.MODE_RGB, 255, this);
        // Both the white and the CCT controls take their maximum from
        // dimWhiteControl.getMaxWhiteValue().
        dimWhiteControl.setMode(CustomSeekBar.DIM_MODE.MODE_WHITE, dimWhiteControl.getMaxWhiteValue(), this);
        dimCCTControl.setMode(CustomSeekBar.DIM_MODE.MODE_CCT, dimWhiteControl.getMaxWhiteValue(), this);
        dimSaturationControl.setMode(CustomSeekBar.DIM_MODE.MODE_SAT_VALUE, 100, this);

        settingMenu.setViewModel(viewModel, membersRunner);

        settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());
        dimming.setEnabled(true);
        dimming.setSelected(true);
        dimSaturationControl.setEnabled(true);
        // Hue-plus-CCT items get both sliders configured and cross-linked with the saturation
        // slider, so each can read the others' seek bars.
        if (viewModel.supportsHueCct()) {
            configureHUECCT();
            dimSaturationControl.setWhitesControl(dimCCTControl.getSeekbar());
            dimSaturationControl.setRGBControl(dimRGBControl.getSeekbar());
            dimRGBControl.setDimSaturationControl(dimSaturationControl.getSeekbar());
            dimCCTControl.setDimSaturationControl(dimSaturationControl.getSeekbar());
            dimSaturationControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags send values. Progress set from presets or refresh just moves
                    // the thumb. In color mode the hue's color, blended with the white by
                    // saturation / 100 as the presets do, goes to setRGB; otherwise the current
                    // CCT temperature is resent through setWhite.
                    if (fromUser) {
                        saturationValue = progress;
                        completePreset.hideSelection();

                        if (isColor) {
                            // blendARGB uses ratio progress / 100: at 0 the result is the white
                            // for the current temperature, at 100 it is the pure hue color, and at
                            // 50 it is halfway between them.
                            viewModel.setRGB(ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(dimCCTControl.getTemperatureValue())),
                                    ColorsUtils.colorFromHue(dimRGBControl.getSeekbar().getProgress()), progress / 100f));
                        } else {
                            viewModel.setWhite(dimCCTControl.getTemperatureValue());
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            // Items without hue plus CCT get only the sliders they support. The preset view then
            // follows the item's current mode: RGB shows color presets, and any other mode shows
            // white presets.
            if (viewModel.supportsWhites()) {
                configureCCT();
            }
            if (viewModel.supportsRGB()) {
                configureRGB();
            }

            if (ColorMode.RGB.equals(viewModel.getItem().colorMode())) {
                completePreset.changeMode(CompletePresetsView.COLOR_MODE.COLOR);
            } else {
                completePreset.changeMode(CompletePresetsView.COLOR_MODE.WHITE);
            }
        }

        // Unlike the color sliders this does not check fromUser, so programmatic setProgress from
        // presets or refresh also sends a dim command, stores the level on the item and redraws.
        dimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getBLEService().dim(viewModel.getAviId(), progress);
                viewModel.getItem().dim(progress);
                refresh();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Opens schedule selection for this item with request code 899 and members type SCENE.
        scheduleBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectSchedulesActivity_.intent(NewOperableItemSettingsActivity.this)
                        .itemLocator(viewModel.getLocator())
                        .membersType(MembersActivity.MembersType.SCENE)
                        .startForResult(899);
            }
        });

        // The transition block only leads somewhere for scenes; for other item types the tap does
        // nothing.
        transitionBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel.isScene()) {
                    TransitionsDetailActivity_.intent(NewOperableItemSettingsActivity.this).locator(viewModel.getItem().getLocator()).start();
                }
            }
        });

        // Without control permission every view inside the control section is disabled
        // recursively.
        Boolean controlAvailable = permissionsManager.isControlAvailable(viewModel.getItem());
        ViewUtils.setEnabledRecursive(controlSection, controlAvailable);
    }

    /**
     * Links the hue bar to the temperature bar and loads color presets. The listener marks color
     * mode on any change, but only user drags clear the preset highlight, send the hue's color and
     * set the item to RGB mode.
     */
    private void configureRGB() {
        dimRGBControl.setWhitesControl(dimCCTControl.getSeekbar());
        dimRGBControl.setEnabled(true);
        initCustomPresets(CompletePresetsView.COLOR_MODE.COLOR);

        dimRGBControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                isColor = true;
                if (fromUser) {
                    completePreset.hideSelection();
                    viewModel.setRGB(ColorsUtils.colorFromHue(progress));
                    viewModel.getItem().colorMode(ColorMode.RGB);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Mirror of configureRGB for white: user drags send the real temperature from
     * getTemperatureValue(), not the raw progress, and set the item to WHITE mode.
     */
    private void configureCCT() {
        dimCCTControl.setRGBControl(dimRGBControl.getSeekbar());
        dimCCTControl.setEnabled(true);
        initCustomPresets(CompletePresetsView.COLOR_MODE.WHITE);
        dimCCTControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                isColor = false;
                if (fromUser) {
                    completePreset.hideSelection();
                    viewModel.setWhite(dimCCTControl.getTemperatureValue());
                    viewModel.getItem().colorMode(ColorMode.WHITE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * initCustomPresets runs three times here (COLOR, WHITE, then HUE_CCT); the last call leaves
     * the preset view in HUE_CCT mode.
     */
    private void configureHUECCT() {
        configureRGB();
        configureCCT();
        initCustomPresets(CompletePresetsView.COLOR_MODE.HUE_CCT);
    }


    /**
     * The item is cast to HardwareDescriptorable, so it must implement that interface; the product
     * read from its descriptor selects the presets loaded into the preset view.
     */
    private void initCustomPresets(CompletePresetsView.COLOR_MODE type) {
        HardwareDescriptorUtils helper = new HardwareDescriptorUtils();
        helper.init((HardwareDescriptorable) viewModel.getItem());
        completePreset.init(helper.getProduct(), viewModel, true, this);
        completePreset.changeMode(type);
    }


    /**
     * Dimmable items are sent their stored dim level; scenes are started or stopped according to
     * their on state; anything else gets a plain power command. Because this runs on every resume,
     * the current state is resent each time the screen returns.
     */
    private void updateDevice() {
        if (viewModel.getItem().supportDim()) {
            getBLEService().dim(viewModel.getAviId(), viewModel.getItem().dim());
        } else if (viewModel.isScene()) {
            if (viewModel.deviceIsOn()) {
                getBLEService().startScene((Scene) viewModel.getItem());
            } else {
                getBLEService().stopScene((Scene) viewModel.getItem());
            }
        } else {
            getBLEService().power(viewModel.getAviId(), viewModel.deviceIsOn());
        }
        eventManager.post(new UpdatedOperationEvent());
    }

    /**
     * Resends the item state, rebuilds the views, then reopens or closes the info dialog to match
     * its flags.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        updateDevice();
        loadViewComponents();
        showInfo();

    }

    /**
     * Controls show as selected only when the item is on and the user may control it; brightness
     * and saturation are hidden for items that lack those features.
     */
    private void setPowerOnOff() {
        onoff.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
        dimming.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
        if (viewModel.getItem().supportDim()) {
            dimming.setVisibility(View.VISIBLE);
            dimming.getSeekbar().setProgress(viewModel.getItem().dim());
        } else {
            dimming.setVisibility(View.GONE);
        }
        if (!viewModel.getItem().supportHueCct()) {
            dimSaturationControl.setVisibility(View.GONE);
        } else {
            dimSaturationControl.setEnabled(viewModel.deviceIsOn());
            dimSaturationControl.setVisibility(View.VISIBLE);
            dimSaturationControl.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
        }

        initRGBComponents();
        initCCTCompomnents();
    }

    private void initRGBComponents() {
        if (viewModel.getItem().supportHueCct() || viewModel.getItem().supportRGB()) {
            dimRGBControl.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
            dimRGBControl.setVisibility(View.VISIBLE);
            // The stored color value is read as a hue only while the item is in RGB mode; it is
            // pushed to the view model, the slider and its value color.
            if (viewModel.getItem().getOperations().color() != null && ColorMode.RGB.equals(viewModel.getItem().colorMode())) {
                viewModel.setRGB(ColorsUtils.colorFromHue(viewModel.getItem().getOperations().color().get()));
                dimRGBControl.getSeekbar().setProgress(viewModel.getItem().getOperations().color().get());
                dimRGBControl.setValueColor(viewModel.getItem().getOperations().color().get());
            }
            dimRGBControl.setEnabled(viewModel.deviceIsOn());
        }
    }

    private void initCCTCompomnents() {
        if (viewModel.getItem().supportHueCct() || viewModel.getItem().supportWhite()) {
            dimCCTControl.setVisibility(View.VISIBLE);
            dimCCTControl.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
            // In WHITE mode the stored value is a temperature; slider progress is that value minus
            // the minimum. For example, with a minimum of 2700 and a stored 4000, the progress is
            // 1300.
            if (viewModel.getItem().getOperations().color() != null && ColorMode.WHITE.equals(viewModel.getItem().colorMode())) {
                final int value = viewModel.getItem().getOperations().color().get();
                viewModel.setWhite(value);
                dimCCTControl.getSeekbar().setProgress(value - dimCCTControl.getMinWhiteValue());
            }

            // dimWhiteControl is enabled here along with CCT, but this method never makes it
            // visible.
            dimWhiteControl.setEnabled(viewModel.deviceIsOn());
            dimCCTControl.setEnabled(viewModel.deviceIsOn());
        }
    }

    private void initFavorites() {
        // The checkbox state is set from the favorites for the current location before the change
        // listener is installed.
        settingsHeader.setItemFavChecked(favoriteManager.isFavorite(session.getCurrentLocation(), viewModel.getItem()));
        settingsHeader.setItemFavChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isFavorite) {
                favoritesThrottler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFavorite) {
                            AviOnLogger.d(TAG, "Add item to Favorites");
                            viewModel.addFavorite();
                        } else {
                            AviOnLogger.d(TAG, "Remove item from Favorites");
                            viewModel.removeFavorite();
                        }
                        // The model event is posted after either change so other screens reload
                        // their favorites.
                        eventManager.post(new UpdatedModelEvent());
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread because broadcast receivers and BLE callbacks call it.
     */
    @Override
    @UiThread
    public void refresh() {
        setPowerOnOff();
        loadItemData();
    }


    @Override
    protected void updateName(String name) {
        // The new name is applied locally, queued as an item update through the changes service,
        // then shown.
        viewModel.changeName(name);
        aviOnApplication.getChangesService().itemUpdated(viewModel.getItem());
        refresh();
    }


    /**
     * Sends the current UTC date to the device. The callback rereads the date whatever the result
     * code, so the info dialog shows what the device actually holds.
     */
    void updateDate() {
        Integer deviceId = viewModel.getAviId();
        getBLEService().setDate(deviceId, DateUtils.dateUTC(), new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode resultCode) {
                fetchDate();
            }
        });
    }

    @Override
    @UiThread
    protected void onDateAndTimeNotUpdated() {
        // Each of these info updates is skipped when the dialog has been dismissed (infoDialog is
        // null).
        if (infoDialog != null) {
            infoDialog.updateDate(getString(R.string.no_sync));
            infoDialog.updateTime(getString(R.string.no_sync));
        }
    }

    @Override
    @UiThread
    protected void onDateInfoLoaded(String currentDate) {
        if (infoDialog != null) {
            infoDialog.updateDate(currentDate);
        }
    }

    @Override
    @UiThread
    protected void onTimeInfoLoaded(String currentTime) {
        if (infoDialog != null) {
            infoDialog.updateTime(currentTime);
        }
    }


    @Override
    protected void remove() {
        // Keeps the screen on while removal runs.
        ScreenUtils.keepScreenON(TAG, getWindow(), true);
        // Devices are unclaimed without asking first; groups and scenes need confirmation.
        if (viewModel.isDevice()) {
            unClaimProcess.unClaim();
        } else {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            if (viewModel.isGroup()) {
                confirmationDialog.configure(this, R.string.dialog_remove_group_title, R.string.dialog_remove_group_text, R.string.dialog_remove_device_ok);
                removingGroup = true;
            } else {
                confirmationDialog.configure(this, R.string.dialog_remove_scene_text, R.string.dialog_remove_device_ok, R.string.dialog_remove_device_ok);
            }
            confirmationDialog.show(getFragmentManager(), REMOVE_TAG);
        }
    }

    @Override
    protected OperableItemDetailsViewModel createViewModel() {
        return OperableItemDetailsViewModel_.getInstance_(this);
    }

    /**
     * Shows the same UNCLAIM overlay as onDeviceUnclaimProcess, but under the battery-device tag.
     */
    @Override
    public void onBatteryDeviceUnclaimProcess() {
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM).itemName(viewModel.getName()).build();
        overlayDialog.show(getFragmentManager(), OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString());
    }

    @Override
    public void onDeviceUnclaimProcess() {
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM).itemName(viewModel.getName()).build();
        overlayDialog.show(getFragmentManager(), OverlayDialog.OverlayType.UNCLAIM.toString());
    }

    @Override
    public void askForForceRemove() {
        // Only the positive button starts the forced removal with a progress dialog; cancel does
        // nothing.
        DialogInterface.OnClickListener ffcl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    publishProgress(R.string.unregistering_device, R.string.processing_message);
                    unClaimProcess.forceRemove();
                }
            }
        };
        PromptDialog ffd = new PromptDialog();
        ffd.configurePositiveNegative(ffcl, R.string.device_broken_text, R.string.broken_device_title, R.string.ok, R.string.cancel);
        ffd.show(getFragmentManager(), "com.alvafen.app.device.details.FORCE_REMOVE");
    }

    @Override
    @UiThread
    public void onUnClaimCompleted() {
        dismissOverlay();
        backToHome();
    }

    @Override
    @UiThread
    public void onUnClaimFail() {
        unpublishProgress();
        showMessage(R.string.unclaim_fail);
    }

    @Override
    public void onItemNotFound() {
        dismissOverlay();
        // Positive retries the normal unclaim, neutral escalates to the forced-removal prompt, and
        // negative just closes.
        DialogInterface.OnClickListener fccl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    unClaimProcess.unClaim();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    askForForceRemove();
                }

            }
        };
        PromptDialog fd = new PromptDialog();
        fd.configure(fccl, R.string.device_not_in_range, R.string.remove_failed, R.string.try_again, R.string.broken_device, R.string.cancel);
        fd.show(getFragmentManager(), "com.alvafen.app.device.details.FAIL_REMOVE");
    }

    /**
     * refresh() also calls loadItemData, so item data is loaded twice per call.
     */
    @UiThread
    @Override
    public void loadViewComponents() {
        setupView();
        loadItemData();
        initFavorites();
        refresh();
    }


    @Override
    @UiThread
    public void refreshInfo() {
        if (infoDialog != null) {
            // Firmware and MAC come from the view model's hardware descriptor helper and only
            // reach an open dialog.
            infoDialog.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.getFirmwares());
            infoDialog.updateMACAddress(viewModel.hardwareDescriptorUtils.getDeviceMAC());
        }
    }

    /**
     * Clears both the flag and the reference, so the next showInfo builds a fresh dialog.
     */
    public void onEvent(DismissInfoEvent event) {
        infoDialogActive = false;
        infoDialog = null;
    }

    public void onEvent(RefreshInfoEvent event) {
        fetchDate();
    }

    public void onEvent(SyncInfoEvent event) {
        updateDate();
    }

    /**
     * Re-places the color sliders from the item's stored color and mode.
     */
    @Override
    @UiThread
    public void refreshColorInfo() {
        initColorMode();
    }


    @Override
    public void sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved");
        // Hides any overlay, then closes the screen.
        overlayDialogHelper.hideDialog(null);
        finish();
    }

    @Override
    public void groupMembersRemoved() {
        removeGroupFromServer();
    }

    /**
     * Queues the group deletion and then arms the timeout; a DELETE change reaching onGroupRemoved
     * cancels it.
     */
    private void removeGroupFromServer() {
        AviOnApplication.getInstance().getChangesService().itemDeleted(viewModel.getItem());
        removeTimeout.post(new Runnable() {
            @Override
            public void run() {
                removeGroupTimeoutError();
            }
        });
    }


    /**
     * Used when removal does not finish in time: hides progress, shows a generic error and closes
     * the screen.
     */
    @UiThread
    protected void removeGroupTimeoutError() {
        publishProgress(false);
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void initColorMode() {
        // Temperature bounds come from the item's white minimum and maximum and are set before any
        // slider is placed.
        dimWhiteControl.getSeekbar().setTemperatureBounds(viewModel.getItem().getWhiteMin(), viewModel.getItem().getWhiteMax());
        // Unlike initRGBComponents, these branches call color().get() without a null check,
        // relying on the mode check alone.
        if (viewModel.supportsWhites() && ColorMode.WHITE.equals(viewModel.getItem().colorMode())) {
            dimCCTControl.getSeekbar().setProgress(viewModel.getItem().getOperations().color().get() - dimCCTControl.getMinWhiteValue());
            dimCCTControl.setValueColor(viewModel.getItem().getOperations().color().get());
        }
        if (viewModel.supportsRGB() && ColorMode.RGB.equals(viewModel.getItem().colorMode())) {
            dimRGBControl.getSeekbar().setProgress(viewModel.getItem().getOperations().color().get());
            dimRGBControl.setValueColor(viewModel.getItem().getOperations().color().get());
        }

    }

    /**
     * Does nothing without a hardware descriptor. The dialog is built once and shown only if not
     * already added; the date fetch fills in its date and time. When neither flag is set, an open
     * dialog is dismissed and dropped.
     */
    protected void showInfo() {
        Optional hardwareDescriptor = viewModel.getHardwareDescriptor();
        if (hardwareDescriptor.isPresent()) {
            if (infoDialogActive || restoreInfoDialog) {
                if (infoDialog == null) {
                    infoDialog = InfoDialog_.builder().infoType(InfoDialog.InfoType.REFRESH_AND_SYNC).title(viewModel.getName()).hardwareDescriptor((HardwareDescriptor) hardwareDescriptor.get()).shouldDisplayCheckUp(true).build();
                }
                if (!infoDialog.isAdded()) {
                    infoDialog.show(getFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
                }
                restoreInfoDialog = false;
                fetchDate();
            } else if (infoDialog != null) {
                infoDialog.dismiss();
                infoDialog = null;
            }

        }
    }

    @UiThread
    protected void dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In scene mode it returns without calling the base class, so the menu stays empty.
        if (viewModel.isInSceneMode()) {
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The early return is also needed because menu_diagnose would not exist in the empty
        // scene-mode menu.
        if (viewModel.isInSceneMode()) {
            return true;
        }

        MenuItem diagnoseMenuItem = menu.findItem(R.id.menu_diagnose);
        // Diagnose is offered only for single devices and only with diagnose permission.
        diagnoseMenuItem.setVisible(viewModel.isDevice() && permissionsManager.isDiagnoseAvailable());
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first; this method then always reports the selection as
        // consumed.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_info:
                infoDialogActive = true;
                showInfo();
                break;
            case R.id.menu_diagnose:
                diagnoseTool.diagnose(viewModel.getItem(), session, trackEventExecutor);
                break;
        }
        return true;
    }

    /**
     * Runs on the main thread, so showing a toast is allowed here.
     */
    public void onEventMainThread(DiagnoseToolEvent diagnoseToolEvent) {
        if (DiagnoseToolEvent.DiagnoseState.FINISHED.equals(diagnoseToolEvent.getDiagnoseState())) {
            Toast.makeText(getActivity(), R.string.diagnose_finished, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.diagnose_started, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * New credentials can change permissions, so both the bottom blocks and the options menu are
     * recomputed.
     */
    public void onEventMainThread(UpdateCredentialsEvent updateCredentialsEvent) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating bottom and top menus.");
        setBottomMenu();
        supportInvalidateOptionsMenu();
    }

    /**
     * Scene mode hides all controls. Otherwise each block is enabled from its permission; groups
     * need editing rights to open group settings on a group, and scenes need editing rights to
     * open scene settings on a scene.
     */
    private void setBottomMenu() {
        if (viewModel.isInSceneMode()) {
            controls.setVisibility(View.GONE);
        } else {
            transitionBlock.setVisibility(View.GONE);
            boolean leftAccess = permissionsManager.isGroupEditingAvailable() || (permissionsManager.hasGroupAccess() && !viewModel.isGroup());
            ViewUtils.enableDisableView(groupBlock, leftAccess);
            ViewUtils.enableDisableView(scheduleBlock, permissionsManager.isScheduleAvailable(viewModel.getItem()) && viewModel.getItem().isScheduleable());
            ViewUtils.enableDisableView(countdownBlock, permissionsManager.isCountdownAvailable(viewModel.getItem()));
            boolean leftSceneAccess = permissionsManager.isScenesEditingAvailable() || (permissionsManager.hasScenesAccess() && !viewModel.isScene());
            ViewUtils.enableDisableView(sceneBlock, leftSceneAccess);

            // Scenes replace the group block with the transition block, gated by transition
            // permission.
            if (viewModel.isScene()) {
                groupBlock.setVisibility(View.GONE);
                transitionBlock.setVisibility(View.VISIBLE);
                ViewUtils.enableDisableView(transitionBlock, permissionsManager.isScenesTransitionAvailable());

            }
        }
    }

    @Override
    protected void onImageActive() {

    }

    /**
     * The event gets the value offset by the minimum white, whatever the mode. Brightness is set
     * first, so its listener also sends the dim level.
     */
    @Override
    public void onPresetSelected(CompletePresetsView.COLOR_MODE modeSelected, int valueSelected, int dimming) {
        eventManager.post(new OnPresetSelectedEvent(valueSelected - dimCCTControl.getMinWhiteValue()));
        this.dimming.getSeekbar().setProgress(dimming);
        switch (modeSelected) {
            case COLOR:
                // COLOR values are ARGB colors, converted back to a hue for the slider.
                dimRGBControl.getSeekbar().setProgress(ColorsUtils.hueFromColor(valueSelected));
                break;
            case WHITE:
                dimCCTControl.getSeekbar().setProgress(valueSelected - dimCCTControl.getMinWhiteValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPresetSelected(CompletePresetsView.COLOR_MODE modeSelected, int valueSelected, int hue, int temperature, int saturation, int dimming) {

        int selectedValue;

        this.dimming.getSeekbar().setProgress(dimming);
        switch (modeSelected) {
            case HUE_CCT:
                // An opaque ARGB int has its top bit set and so is negative; a negative hue is
                // therefore handled as a full color and converted back to a hue.
                if (hue < 0) {
                    dimRGBControl.getSeekbar().setProgress(ColorsUtils.hueFromColor(hue));
                    selectedValue = hue;
                } else {
                    dimRGBControl.getSeekbar().setProgress(hue);
                    // Same blend as the saturation slider, with the temperature progress shifted
                    // by the minimum white: saturation 0 gives the white color, 100 the pure hue
                    // color.
                    selectedValue = ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(dimCCTControl.getMinWhiteValue() + temperature)), ColorsUtils.colorFromHue(hue), saturation / 100f);

                }
                // The view model receives the pure hue color, not the blended selectedValue that
                // goes into the event.
                viewModel.setRGB(ColorsUtils.colorFromHue(dimRGBControl.getSeekbar().getProgress()));
                dimCCTControl.getSeekbar().setProgress(temperature);
                dimSaturationControl.getSeekbar().setProgress(saturation);
                break;
            case COLOR:
                dimRGBControl.getSeekbar().setProgress(ColorsUtils.hueFromColor(valueSelected));
                selectedValue = valueSelected;
                dimSaturationControl.getSeekbar().setProgress(saturation);

                break;
            case WHITE:
                selectedValue = valueSelected;
                dimCCTControl.getSeekbar().setProgress(selectedValue);
                dimSaturationControl.getSeekbar().setProgress(saturation);
                break;
            default:
                // Unknown modes post 0 as the selected value.
                selectedValue = 0;
                break;
        }
        eventManager.post(new OnPresetSelectedEvent(selectedValue));

    }

    public void onEvent(OnNewPresetCreatedEvent event) {
        createPreset(event.getTitle());
    }

    public void createPreset(String title) {
        // At most five custom presets can be added
        if (currentPresets < 5) {
            if (viewModel.supportsHueCct()) {
                // Hue-plus-CCT presets store the hue, the temperature progress, the saturation,
                // the minimum white and the brightness.
                completePreset.addPreset(dimRGBControl.getSeekbar().getSelectedColor(), title, CompletePresetsView.COLOR_MODE.HUE_CCT, true,
                        dimRGBControl.getSeekbar().getProgress(), dimCCTControl.getSeekbar().getProgress(),
                        dimSaturationControl.getSeekbar().getProgress(), dimCCTControl.getMinWhiteValue(), dimming.getSeekbar().getProgress());

            } else if (this.isColor) {
                // Color presets keep the hue progress and the brightness; white presets keep the
                // temperature progress and the brightness.
                completePreset.addPreset(dimRGBControl.getSeekbar().getSelectedColor(), title, CompletePresetsView.COLOR_MODE.COLOR, true, 0, dimRGBControl.getSeekbar().getProgress(), 0, dimming.getSeekbar().getProgress());
            } else {
                completePreset.addPreset(dimCCTControl.getSeekbar().getSelectedColor(), title, CompletePresetsView.COLOR_MODE.WHITE, true, dimCCTControl.getSeekbar().getProgress(), 0, 0, dimming.getSeekbar().getProgress());

            }
            // Counts only presets added in this instance, not presets already stored.
            currentPresets++;
        }
    }
}
