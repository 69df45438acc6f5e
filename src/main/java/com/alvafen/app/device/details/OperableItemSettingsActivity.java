/*
 * Runs the edit screen for one operable item, which may be a device, a group or a scene. It shows
 * power and dim controls, white and color sliders, preset rows, candlelight and fan controls, and
 * links to the group, scene, schedule, countdown and transition screens. User changes go to the
 * shared view model and to the Bluetooth LE service, and model updates are reported to the changes
 * service. onCreate must initialize the view model before the unclaim process reads its item, and
 * loadViewComponents runs after view injection, on every resume and after the group or schedule
 * screens return. Group removal is tracked through the removingGroup and groupRemoved flags, which
 * steer the broadcast receivers registered in onStart and released in onStop.
 */
package com.alvafen.app.device.details;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.ConfirmationDialog;
import com.alvafen.app.common.DiagnoseTool;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.app.common.OperableItemDetailsViewModel_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.countdown.CountdownActivity_;
import com.alvafen.app.device.list.SelectSchedulesActivity_;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.bus.SyncInfoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Scene;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.util.FontUtils;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.ViewUtils;
import com.alvafen.util.WhiteSeekBar;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Acts as the click listener for the remove-confirmation dialog built in remove(), as the unclaim
 * callback target, and as the view its view model calls back through refresh, refreshInfo and the
 * removal callbacks.
 */
@EActivity(R.layout.activity_operable_item_settings)
public class OperableItemSettingsActivity extends ItemSettingsActivity<OperableItemDetailsViewModel> implements
         DialogInterface.OnClickListener, UnclaimInterface, OperableItemDetailsView {

    /**
     * Log tag used by every AviOnLogger call here and by the screen-on calls in remove() and
     * onDestroy.
     */
    private static String TAG = OperableItemSettingsActivity.class.getSimpleName();

    public static final int ANIMATION_DURATION = 500;
    /**
     * Bundle keys under which onSaveInstanceState stores the two info-dialog flags and
     * onRestoreInstanceState reads them back.
     */
    public static final String INFO_DIALOG_ACTIVE_ID = "INFO_DIALOG_ACTIVE_ID";
    public static final String INFO_DIALOG_RESTORE_ID = "INFO_DIALOG_RESTORE_ID";
    public static final float PRESET_DISABLE_OPACITY = 0.5F;
    public static final float PRESET_ENABLE_OPACITY = 1.0F;

    /**
     * Locator of the item being edited. onCreate and onActivityResult pass it to
     * viewModel.initialize.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator locator;

    /**
     * Stays null unless the launching intent carries it. It is passed to viewModel.initialize with
     * the item locator.
     */
    @Extra
    protected ItemLocator sceneLocator = null;

    @App
    protected AviOnApplication application;

    @ViewById(R.id.controls)
    protected LinearLayout controls;

    @ViewById(R.id.scene_block)
    protected LinearLayout sceneBlock;

    @ViewById(R.id.group_block)
    protected LinearLayout groupBlock;

    @ViewById(R.id.control_section)
    protected View controlSection;

    @ViewById(R.id.power_on_off)
    protected Button powerOnOffButton;

    @ViewById(R.id.power_on_off_dim)
    protected LinearLayout powerOnOffDim;

    @ViewById(R.id.item_dimming)
    protected SeekBar powerOnOffSeekBar;

    @ViewById(R.id.rgb_dim)
    protected LinearLayout rgbDimLayout;

    @ViewById(R.id.temp_dim)
    protected LinearLayout tempDimLayout;

    @ViewById(R.id.power_off_icon)
    protected ImageView powerOffIcon;

    @ViewById(R.id.power_on_icon)
    protected ImageView powerOnIcon;

    @ViewById(R.id.transition_icon)
    protected ImageView transitionIcon;

    @ViewById(R.id.rgb_item_dimming)
    protected RGBSeekBar rgbDimming;

    @ViewById(R.id.temperature_layout)
    protected LinearLayout tempLayout;

    @ViewById(R.id.rgb_layout)
    protected LinearLayout rgbLayout;

    @ViewById(R.id.white_item_dimming)
    protected WhiteSeekBar whiteDimming;

    @ViewById(R.id.fan_controls)
    protected FanControlsView fanControlsView;

    @ViewById(R.id.preset_title)
    protected TextView presetTitle;

    @ViewById(R.id.generic_white_preset_view)
    protected GenericPresetsView genericWhitePresetView;

    @ViewById(R.id.generic_rgb_preset_view)
    protected GenericPresetsView genericRgbPresetView;

    @ViewById(R.id.mode_whites)
    protected Button modeWhites;

    @ViewById(R.id.mode_rgb)
    protected Button modeRGB;

    @ViewById(R.id.schedule_block)
    protected LinearLayout scheduleBlock;

    @ViewById(R.id.countdown_block)
    protected LinearLayout countdownBlock;

    @ViewById(R.id.transition_block)
    protected LinearLayout transitionBlock;

    @ViewById(R.id.enable_candlelight)
    protected Switch enableCandlelight;

    @ViewById(R.id.cadlelight_container)
    protected LinearLayout candlelightContainer;

    @ViewById(R.id.color_mode_toggle)
    protected LinearLayout modeToggleLayout;

    @ViewById(R.id.set_dimmer_speed_button)
    protected View setDimmerSpeedButton;

    @Bean
    protected DiagnoseTool diagnoseTool;

    private ProgressDialog progressDialog;

    /**
     * The info dialog currently shown, or null. Every info update method checks for null first, so
     * updates that arrive while no dialog is open are dropped.
     */
    private InfoDialog infoDialog = null;

    /**
     * Set when the user picks the info menu entry and cleared by DismissInfoEvent. While it is
     * true, showInfo opens the dialog instead of closing it.
     */
    private boolean infoDialogActive = false;

    private OverlayDialog overlayDialog;

    /**
     * Set by onPause when it closes an open info dialog, so the next showInfo call from
     * onResumeFragments reopens it. showInfo then clears it.
     */
    private boolean restoreInfoDialog = false;

    /**
     * Mirrors the candlelight switch. While it is true, the white slider and its layout stay
     * disabled and initColorMode leaves the white value alone.
     */
    private boolean isCandlelightActive;

    // timeout for remove group.
    private static final int REMOVE_TIMEOUT = 15 * 1000;
    /**
     * Fragment tag under which the remove confirmation dialog is shown.
     */
    private static final String REMOVE_TAG = "com.alvafen.app.group.REMOVE";

    @Bean
    protected FavoriteManager favoriteManager;

    @Bean
    protected PresetManager presetManager;

    /**
     * Armed by removeGroupFromServer and cancelled by onGroupRemoved. If it fires first,
     * removeGroupTimeoutError shows an error and closes the screen.
     */
    private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);

    private MultiplexDeviceDetailsViewModel multiplexDeviceDetailsViewModel;

    /**
     * True only after remove() has shown the group confirmation dialog. onClick uses it to tell a
     * group removal from a scene removal, and a negative answer resets it.
     */
    private boolean removingGroup = false;

    /**
     * Routes favorite toggles through a ThrottledCommand created with 1000L, so the view model is
     * not called directly from the checkbox listener.
     */
    private ThrottledCommand favoritesThrottler = ThrottledCommand.create(1000L);

    @Bean
    protected MembersRunner membersRunner;

    /**
     * White component sent with every RGBW hue change from the color slider. No shown code assigns
     * it, so it keeps its initial value of 0.
     */
    private int whiteValue = 0;

    /**
     * True when the product's own CCT set is in use and its first element is a custom preset.
     * setEnabledColorControls then skips disabling the 2700 and 5000 presets.
     */
    private boolean usingCustomCCTPresets = false;

    /**
     * Preset type for the color preset row: RGB by default, RGBW when the item supports RGBW.
     * setupView sets it on each call.
     */
    private PresetType presetType;

    /**
     * Runs on the UI thread through the annotation. A show request opens a new dialog only when
     * none exists or the last one is no longer showing, so repeated calls do not stack dialogs.
     */
    @UiThread
    protected void publishProgress(boolean show, String title) {
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, title,
                        getResources().getString(R.string.processing_message), true);
            }
        } else {
            // Hiding dismisses the dialog but keeps the reference, so a later show request sees
            // isShowing() as false and creates a new dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows or hides the progress dialog with the remove-group title. onStop and the timeout path
     * hide it through this overload.
     */
    @UiThread
    protected void publishProgress(boolean show) {
        // Any exception from loading the string or showing the dialog is printed and swallowed, so
        // it does not propagate to the caller.
        try {
            publishProgress(show, getResources().getString(R.string.remove_group_message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The transition block and its icon are enabled only for a scene when the permissions allow
     * scene transitions. Otherwise both are disabled.
     */
    private void enableTransitioEdit(){
        transitionBlock.setEnabled(viewModel.isScene() && permissionsManager.isScenesTransitionAvailable());
        transitionIcon.setEnabled(viewModel.isScene() && permissionsManager.isScenesTransitionAvailable());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The view model must be initialized first, because the next line reads
        // viewModel.getItem() for the unclaim process.
        viewModel.initialize(locator, this, sceneLocator);
        // Binds the unclaim process to this item, to this activity as its callback, and to the
        // Bluetooth LE service.
        unClaimProcess.init(viewModel.getItem(), this, getBLEService());
    }

    @AfterViews
    protected void afterViews() {
        loadViewComponents();
    }

    /**
     * Also called from onResumeFragments and from onActivityResult, so every step must tolerate
     * running again. View setters replace earlier listeners instead of adding new ones.
     */
    @UiThread
    @Override
    public void loadViewComponents() {
        // setupView has to come first: it initializes both preset views and sets
        // usingCustomCCTPresets, which initColorMode and refresh then use.
        setupView();
        initFanControls();
        initColorMode();
        initDimmerSpeed();
        initFavorites();
        setScheduleInfo();
        setBottomMenu();
        // Listeners are attached before refresh so the first refresh works with the final
        // handlers. The seek bar listeners ignore the progress refresh sets, because it is not
        // from the user.
        registerCallbacks();
        refresh();
    }

    /**
     * Copies the set into a list and sorts it ascending by getOrder(). For orders 3, 1, 2 the
     * result is 1, 2, 3. Collections.sort is stable, so tied presets keep the order in which the
     * set iterated them.
     */
    public List<Preset> sortPresets(Set<Preset> presets) {
        List<Preset> sortedPresets = new ArrayList<>(presets);

        Collections.sort(sortedPresets, new Comparator<Preset>() {
            @Override
            public int compare(Preset preset, Preset preset2) {
                return preset.getOrder() - preset2.getOrder();
            }
        });

        return sortedPresets;
    }

    /**
     * The title depends on the item kind: device, then group, and scene as the fallback for
     * anything else.
     */
    private void setupView() {
        if (viewModel.isDevice()) {
            setActionBarTitle(getString(R.string.title_edit_device));
        } else if (viewModel.isGroup()) {
            setActionBarTitle(getString(R.string.title_edit_group));
        } else {
            setActionBarTitle(getString(R.string.title_edit_scene));
        }


        // presetType is reset to RGB on every call, so a repeated load starts from the same
        // default before the RGBW check below.
        presetType = PresetType.RGB;
        Set<Preset> defaultRGBPresets = presetManager.getDefaultPresets(presetType);
        if (viewModel.getItem().isHardwareDescriptorable()) {
            // A product's own presets replace the defaults only when it has at least 5 of that
            // type. For example, a product with 4 RGB presets keeps the default RGB set.
            if (presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                    .getProduct(), PresetType.RGB).size() >= 5) {
                defaultRGBPresets = presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem())
                        .getHardwareDescriptor().getProduct(), PresetType.RGB);
            }
        }

        // For RGBW items, a product RGBW set of at least 5 replaces whatever RGB set was chosen
        // above. presetType becomes RGBW even when that set is too small and the RGB set is kept.
        if (viewModel.supportsRGBW()) {

            if (viewModel.getItem().isHardwareDescriptorable()) {
                if (presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                        .getProduct(), PresetType.RGBW).size() >= 5) {
                    defaultRGBPresets = presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem())
                            .getHardwareDescriptor().getProduct(), PresetType.RGBW);
                }
            }

            // This is the presetType passed to the color preset view below and reused by later
            // code in this class.
            presetType = PresetType.RGBW;
        }

        genericRgbPresetView.init(whiteDimming, rgbDimming, viewModel, viewModel.deviceIsOn(), sortPresets(defaultRGBPresets), presetType);

        // The white row uses the same rule: default CCT presets unless the product defines at
        // least 5 CCT presets of its own.
        Set<Preset> defaultCCTPresets = presetManager.getDefaultPresets(PresetType.CCT);
        if (viewModel.getItem().isHardwareDescriptorable()) {
            if (presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                    .getProduct(), PresetType.CCT).size() >= 5) {
                defaultCCTPresets = presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem())
                        .getHardwareDescriptor().getProduct(), PresetType.CCT);
                // The custom flag is taken only from the first element the set's iterator returns.
                // It is updated only when the product set is used, and is otherwise left as it
                // was.
                usingCustomCCTPresets = defaultCCTPresets.iterator().next().isCustomPreset();
            }
        }

        genericWhitePresetView.init(whiteDimming, rgbDimming, viewModel, viewModel.deviceIsOn(), sortPresets(defaultCCTPresets), PresetType.CCT);

        FontUtils.applyFont(presetTitle, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(modeWhites, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(modeRGB, FontUtils.Fonts.REGULAR);

        // In scene mode the header is set up for scene editing. setBottomMenu and the menu
        // callbacks also check this mode.
        settingsHeader.setSceneMode(viewModel.isInSceneMode());
        settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());

        // Candlelight
        candlelightContainer.setVisibility(viewModel.hasCandlelight() ? View.VISIBLE : View.GONE);

        // Check available options and lock.
        Boolean controlAvailable = permissionsManager.isControlAvailable(viewModel.getItem());
        // When the permissions deny control of this item, the whole control section and all of its
        // children are disabled.
        ViewUtils.setEnabledRecursive(controlSection, controlAvailable);
    }

    /**
     * The favorite checkbox starts from the favorite state stored for the current location. Each
     * later change is applied through the view model, not through favoriteManager directly.
     */
    private void initFavorites() {
        settingsHeader.setItemFavChecked(favoriteManager.isFavorite(session.getCurrentLocation(), viewModel.getItem()));
        settingsHeader.setItemFavChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isChecked is captured as a final value, so the throttled runnable acts on the
                // state at the moment of the click.
                favoritesThrottler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            AviOnLogger.d(TAG, "Add item to Favorites");
                            viewModel.addFavorite();
                        } else {
                            AviOnLogger.d(TAG, "Remove item from Favorites");
                            viewModel.removeFavorite();
                        }
                        // An UpdatedModelEvent is posted after either change, so other screens can
                        // pick up the new favorite state.
                        eventManager.post(new UpdatedModelEvent());
                    }
                });
            }
        });

    }

    /**
     * Devices can be removed when claiming is allowed for that device. Groups need group-create
     * permission, and scenes need scene-create permission.
     */
    @Override
    protected boolean isRemoveEnabled() {
        boolean result = false;

        if (viewModel.isDevice()) {
            Device device = (Device) viewModel.getItem();
            result = permissionsManager.isClaimingAvailable(device);
        } else {
            if (viewModel.isGroup()) {
                result = permissionsManager.isGroupCreateAvailable();
            } else {
                result = permissionsManager.isScenesCreateAvailable();
            }
        }

        return result;
    }

    /**
     * Outside scene mode, the transition block is hidden first and shown again below only for
     * scenes. In scene mode the whole bottom controls area is hidden instead.
     */
    private void setBottomMenu() {
        if (!viewModel.isInSceneMode()) {
            transitionBlock.setVisibility(View.GONE);


            // The group link is usable with group-editing permission, or with plain group access
            // when the item is not a group. For example, a device under a user with group access
            // only keeps the link active.
            ViewUtils.enableDisableView(groupBlock, permissionsManager.isGroupEditingAvailable() || (permissionsManager
                    .hasGroupAccess() && !viewModel.isGroup()));
            ViewUtils.enableDisableView(scheduleBlock, permissionsManager.isScheduleAvailable(viewModel.getItem()) &&
                    viewModel.getItem().isScheduleable());
            ViewUtils.enableDisableView(countdownBlock, permissionsManager.isCountdownAvailable(viewModel.getItem()));
            ViewUtils.enableDisableView(sceneBlock, permissionsManager.isScenesEditingAvailable()
                    || (permissionsManager.hasScenesAccess() && !viewModel.isScene()));

            // Scenes have no group block but do have transitions.
            if (viewModel.isScene()) {
                // A scene has no group link and is the only item kind that shows the transition
                // block, enabled only when scene transitions are permitted.
                groupBlock.setVisibility(View.GONE);

                transitionBlock.setVisibility(View.VISIBLE);
                ViewUtils.enableDisableView(transitionBlock, permissionsManager.isScenesTransitionAvailable());
            }
        } else {
            controls.setVisibility(View.GONE);
        }
    }

    /**
     * A credentials change can alter permissions, so both the bottom blocks and the options menu
     * are rebuilt.
     */
    public void onEventMainThread(UpdateCredentialsEvent event) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating bottom and top menus.");
        setBottomMenu();
        supportInvalidateOptionsMenu();
    }

    public void onEvent(DismissOverlayEvent event) {
        dismissOverlay();
    }

    /**
     * Stores the new intent, so later getIntent() calls return it instead of the intent that first
     * launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * The schedule text comes from the view model and is converted to a String before it is handed
     * to the header.
     */
    private void setScheduleInfo() {
        settingsHeader.setItemScheduleDescription(viewModel.getScheduleDescription(getResources()).toString());
    }

    /**
     * Reads the control permission once and uses it for the color controls and the dim controls.
     * Color controls need the item switched on as well as control permission.
     */
    @UiThread
    @Override
    public void refresh() {
        Boolean controlAvailable = permissionsManager.isControlAvailable(viewModel.getItem());
        setPowerOnOff();
        setOnOffText();
        setEnabledColorControls(viewModel.deviceIsOn() && controlAvailable);
        loadItemData();
        setScheduleInfo();
        powerOnOffDim.setEnabled(controlAvailable);
        powerOnOffSeekBar.setEnabled(controlAvailable);
    }

    /**
     * Pushes the firmware versions and MAC address into the info dialog, if one is open. Otherwise
     * the call does nothing.
     */
    @UiThread
    @Override
    public void refreshInfo() {
        if (infoDialog != null) {
            infoDialog.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.getFirmwares());
            infoDialog.updateMACAddress(viewModel.hardwareDescriptorUtils.getDeviceMAC());
        }
    }

    @UiThread
    @Override
    public void refreshColorInfo() {
        initColorMode();
    }

    /**
     * Keeps the screen on for the whole removal, and onDestroy clears the flag. Devices go
     * straight to the unclaim process. Groups and scenes first ask for confirmation, and the
     * answer arrives in onClick.
     */
    @Override
    protected void remove() {
        ScreenUtils.keepScreenON(TAG, getWindow(), true);
        if (viewModel.isDevice()) {
            unClaimProcess.unClaim();
        } else {
            ConfirmationDialog cd = new ConfirmationDialog();
            if (viewModel.isGroup()) {
                cd.configure(this, R.string.dialog_remove_group_title, R.string.dialog_remove_group_text,
                        R.string.dialog_remove_device_ok);
                // Only the group branch sets removingGroup. A confirmed scene dialog therefore
                // takes the scene path in onClick.
                removingGroup = true;
            } else {
                cd.configure(this, R.string.dialog_remove_scene_text, R.string.dialog_remove_device_ok,
                        R.string.dialog_remove_device_ok);
            }
            cd.show(getFragmentManager(), REMOVE_TAG);
        }
    }

    /**
     * Hides the saving overlay shown in onClick and closes the screen from the overlay's finish
     * callback, so the activity stays open until the overlay is gone.
     */
    @Override
    public void sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved");
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                finish();
            }
        });
    }

    /**
     * Handles the remove confirmation answer. Anything other than the positive button clears
     * removingGroup, so a later scene confirmation is not mistaken for a group removal.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (removingGroup) {
                // groupRemoved switches the changes receivers and the BLE group-removed receiver
                // into removal handling. Until it is set, those broadcasts only refresh the screen
                // or are ignored.
                groupRemoved = true;
                publishProgress(true);
                // An active countdown is cancelled before the group goes away.
                if (viewModel.getItem().isActiveCountdown()) {
                    viewModel.cancelActiveCountdown();
                }
                // With an active mesh, the group is removed over Bluetooth first, and the result
                // arrives through the ON_GROUP_REMOVED broadcast. Without a mesh, the local model
                // is updated and the server deletion starts right away.
                if (getBLEService().isMeshActive()) {
                    getBleService().removeGroup(viewModel.getAviId());
                } else {
                    viewModel.removeGroup(false);
                    removeGroupFromServer();
                }
            } else {
                overlayDialogHelper.showSavingDialog(getFragmentManager(), viewModel.getName());
                viewModel.removeScene();
            }
        } else {
            removingGroup = false;
        }
    }

    /**
     * A missing GROUP_ID extra reads as 0. The view model is updated only when the id matches this
     * group, so a broadcast for group 12 is ignored while the screen shows group 7.
     */
    private void onGroupRemovedBLE(Intent i) {
        int groupId = i.getIntExtra("GROUP_ID", 0);
        if (groupId == viewModel.getAviId()) {
            viewModel.removeGroup(true);
        }
    }

    /**
     * Reached once the group's members have been removed. It then starts the server-side deletion.
     */
    @Override
    public void groupMembersRemoved() {
        removeGroupFromServer();
    }

    /**
     * Reports the deletion to the changes service and arms removeTimeout. onGroupRemoved cancels
     * the timeout when the changes executor broadcasts back, and otherwise removeGroupTimeoutError
     * closes the screen with an error.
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
     * Hides the progress dialog, shows the generic error toast and finishes the activity.
     */
    @UiThread
    protected void removeGroupTimeoutError() {
        publishProgress(false);
        Toast toast = Toast.makeText(OperableItemSettingsActivity.this, R.string.generic_error, Toast.LENGTH_SHORT);
        toast.show();
        finish();
    }

    private BluetoothLeService getBleService() {
        return application.getBLEService();
    }

    /**
     * This receiver also re-evaluates transition editing on each connection change. It and the
     * receiver below are both registered for ON_CONNECTION_STATE_CHANGED in onStart.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            supportInvalidateOptionsMenu();
            enableTransitioEdit();
        }
    };

    private BroadcastReceiver connectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Every group-updated broadcast reports this screen's item as updated to the changes service.
     * The group id carried by the broadcast is not checked.
     */
    private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            AviOnApplication.getInstance().getChangesService().itemUpdated((Item)viewModel.getItem());
        }
    };

    /**
     * Set only when a group removal is confirmed in onClick, and never cleared in the shown code,
     * so the rest of this activity's life stays in removal handling.
     */
    private boolean groupRemoved = false;

    /**
     * Group-removed broadcasts are acted on only after this screen confirmed a group removal.
     * Otherwise they are ignored.
     */
    private BroadcastReceiver onGroupRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (groupRemoved) {
                onGroupRemovedBLE(i);
            }
        }
    };

    /**
     * A connection change affects the menu, the bottom blocks and the live controls, so all three
     * are refreshed.
     */
    public void onEventMainThread(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: "+event.isConnected());
        supportInvalidateOptionsMenu();
        setBottomMenu();
        refresh();
    }

    /**
     * In scene mode, true is returned without calling super, so no menu items are inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (viewModel.isInSceneMode()) {
            return true;
        }
        else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (viewModel.isInSceneMode()) {
            return true;
        }
        else {
            // Relies on the menu built by super.onCreateOptionsMenu containing menu_diagnose. The
            // diagnose entry is visible only for devices when diagnosis is permitted.
            MenuItem item = menu.findItem(R.id.menu_diagnose);
            item.setVisible(viewModel.isDevice() && permissionsManager.isDiagnoseAvailable());

            return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        // super is called first and its result is ignored. This method returns true for every
        // item, including ones it does not handle.
        switch (item.getItemId()) {
            case R.id.menu_info:
                infoDialogActive = true;
                showInfo();
                return true;
            case R.id.menu_diagnose:
                diagnoseTool.diagnose(viewModel.getItem(), session, trackEventExecutor);
                return true;
            default:
                return true;
        }
    }

    /**
     * Any state other than FINISHED counts as started. When diagnosis finishes, test accounts also
     * get a prompt with the raw result text, which the prompt's button only dismisses.
     */
    public void onEventMainThread(DiagnoseToolEvent event) {
        if (DiagnoseToolEvent.DiagnoseState.FINISHED.equals(event.getDiagnoseState())) {
            Toast.makeText(getActivity(), R.string.diagnose_finished, Toast.LENGTH_SHORT).show();

            if (session.getUser().getCredentials().isTestAccount()) {
                final PromptDialog promptDialog = new PromptDialog();
                promptDialog.configure(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                promptDialog.dismiss();
                            }
                        },
                        event.getResult(), "DIAGNOSE");
                promptDialog.show(getFragmentManager(), "diagnose");
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.diagnose_started, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picture and name editing are ignored in scene mode or when the item's editing permission is
     * missing.
     */
    @Override
    @Click(R.id.setup_picture)
    protected void editPicture() {
        if (!viewModel.isInSceneMode() && permissionsManager.isEditingAvailable(viewModel.getItem())) {
            super.editPicture();
        }
    }

    @Override
    @Click(R.id.settings_edit_text)
    protected void editName() {
        if (!viewModel.isInSceneMode() && permissionsManager.isEditingAvailable(viewModel.getItem())) {
            super.editName();
        }
    }

    /**
     * Does nothing when the item has no hardware descriptor. Otherwise it shows the dialog when
     * the menu opened it or a pause closed it, and closes any open dialog in every other case.
     */
    protected void showInfo() {
        Optional<HardwareDescriptor> hardwareDescriptor = viewModel.getHardwareDescriptor();
        if (hardwareDescriptor.isPresent()) {
            if ((infoDialogActive ||  restoreInfoDialog)) {
                // The dialog is built only when none is held. onPause and DismissInfoEvent null
                // the field, so a fresh instance is built after either.
                if (infoDialog == null) {
                    infoDialog = InfoDialog_.builder().infoType(InfoDialog.InfoType.REFRESH_AND_SYNC)
                            .title(viewModel.getName()).
                                    hardwareDescriptor(hardwareDescriptor.get())
                            .shouldDisplayCheckUp(true).build();
                }
                infoDialog.show(getFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
                // The restore request is used up here, so a later resume does not reopen a dialog
                // the user has already closed.
                restoreInfoDialog = false;
                // Pings the item and starts fetching its date and time. The results reach the
                // dialog through refreshInfo, onDateInfoLoaded and onTimeInfoLoaded.
                viewModel.ping();
                fetchDate();
            } else {
                if (infoDialog != null) {
                    infoDialog.dismiss();
                    infoDialog = null;
                }
            }
        }
    }

    /**
     * Clearing both fields means the next showInfo call closes nothing and opens nothing until the
     * menu entry is used again.
     */
    public void onEvent(DismissInfoEvent event) {
        infoDialogActive = false;
        infoDialog = null;
    }

    /**
     * Saving both flags lets a recreated activity reopen the info dialog. onRestoreInstanceState
     * runs before onResumeFragments, so showInfo already sees the restored values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    public void onEvent(RefreshInfoEvent event) {
        fetchDate();
    }

    /**
     * A sync request sets the device's date to now over Bluetooth LE. The callback then re-reads
     * the date whatever status code comes back.
     */
    public void onEvent(SyncInfoEvent event) {
        updateDate();
    }

    private void showDimmerSpeedDialog() {
        DimmerSpeedDialog dialog = new DimmerSpeedDialog(this, viewModel);
        dialog.show();
    }

    void updateDate() {
        Integer aviId = viewModel.getAviId();
        getBLEService().setDate(aviId, DateUtils.get().now(), new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response,
                                     MessageResponseCode statusCode) {
                fetchDate();
            }
        });
    }

    /**
     * The date and time lines are set to the no-sync text when an info dialog is open.
     */
    @Override
    @UiThread
    protected void onDateAndTimeNotUpdated() {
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

    /**
     * Shown when the device cannot be reached during unclaim. Positive retries the unclaim,
     * neutral leads to the force-remove prompt, and the negative button does nothing.
     */
    @Override
    @UiThread
    public void onItemNotFound() {
        dismissOverlay();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    unClaimProcess.unClaim();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    askForForceRemove();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        promptDialog.configure(dialogClickListener,
                R.string.device_not_in_range,
                R.string.remove_failed,
                R.string.try_again,
                R.string.broken_device,
                R.string.cancel);
        promptDialog.show(getFragmentManager(), "com.alvafen.app.device.details.FAIL_REMOVE");
    }

    /**
     * Only the positive answer shows progress and starts a forced removal through the unclaim
     * process.
     */
    @Override
    public void askForForceRemove() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    publishProgress(R.string.unregistering_device, R.string.processing_message);
                    unClaimProcess.forceRemove();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        promptDialog.configurePositiveNegative(dialogClickListener,
                R.string.device_broken_text,
                R.string.broken_device_title,
                R.string.ok,
                R.string.cancel
        );
        promptDialog.show(getFragmentManager(), "com.alvafen.app.device.details.FORCE_REMOVE");
    }

    /**
     * On a finished unclaim, the overlay is removed before leaving for the home screen.
     */
    @Override
    @UiThread
    public void onUnClaimCompleted() {
        dismissOverlay();
        backToHome();
    }

    /**
     * The overlay is kept in overlayDialog, so dismissOverlay can close it later, for example when
     * the unclaim completes or the item is not found.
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

    /**
     * Clears the keep-screen-on flag that remove() set, whether or not a removal took place.
     */
    @Override
    protected void onDestroy() {
        ScreenUtils.keepScreenON(TAG, getWindow(), false);
        super.onDestroy();
    }

    @Override
    @UiThread
    public void onUnClaimFail() {
        unpublishProgress();
        showMessage(R.string.unclaim_fail);
    }

    /**
     * Runs on the UI thread and clears the reference, so a second call does nothing.
     */
    @UiThread
    protected void dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }

    @Override
    protected void onImageActive() {

    }

    /**
     * Dimmable items show the dim layout with its seek bar at the item's dim level. Other items
     * show the on/off button, which is disabled for an empty group.
     */
    private void setPowerOnOff() {
        FontUtils.applyFont(powerOnOffButton, FontUtils.Fonts.LIGHT);

        powerOnOffButton.setSelected(viewModel.deviceIsOn());
        powerOnOffDim.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
        if (viewModel.getItem().supportDim()) {
            powerOnOffDim.setVisibility(View.VISIBLE);
            powerOnOffButton.setVisibility(View.GONE);
            powerOnOffSeekBar.setProgress(viewModel.getItem().dim());
        } else {
            powerOnOffButton.setVisibility(View.VISIBLE);
            powerOnOffButton.setEnabled(!viewModel.isEmptyGroup());
            powerOnOffDim.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the mode toggle to whites and shows the temperature panel in place of the color
     * panel.
     */
    @Click(R.id.mode_whites)
    void modeWhites() {
        modeWhites.setSelected(true);
        modeRGB.setSelected(false);
        rgbLayout.setVisibility(View.GONE);
        tempLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the color panel. The color dim row is hidden for products flagged as RGBW preset-only.
     */
    @Click(R.id.mode_rgb)
    void modeRGB() {
        modeWhites.setSelected(false);
        modeRGB.setSelected(true);
        tempLayout.setVisibility(View.GONE);

        rgbLayout.setVisibility(View.VISIBLE);

        int visibility = View.VISIBLE;

        if (viewModel.getItem().isHardwareDescriptorable()) {
            if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().getProduct().isRgbwPresetOnly()) {
                visibility = View.GONE;
            }
        }

        rgbDimLayout.setVisibility(visibility);

        // Posted to the slider's queue, so it runs after the current pass and sets the enabled
        // state from the on state alone.
        rgbDimming.post(new Runnable() {
            @Override
            public void run() {
                rgbDimming.setEnabled(viewModel.deviceIsOn());
            }
        });
    }

    @Click(R.id.countdown_block)
    void countdownBlock() {
        CountdownActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
    }


    /**
     * Groups open the group's member screen with request code 890, which onActivityResult answers
     * by reloading. Other items open the group chooser.
     */
    @Click(R.id.group_block)
    void groupBlock() {
        if (viewModel.isGroup()) {
            membersRunner.startGroup(viewModel.getItem(), 890);
        } else {
            membersRunner.startMembersChooser(viewModel.getItem(), MembersActivity.MembersType.GROUP);
        }
    }

    /**
     * The new name is saved in the view model, reported to the changes service, and then shown by
     * refresh.
     */
    @Override
    protected void updateName(String name) {
        viewModel.changeName(name);
        aviOnApplication.getChangesService().itemUpdated((Item)viewModel.getItem());
        refresh();
    }

    /**
     * The choice depends on the type tag. Scenes open their member list. Devices whose
     * isSceneable() returns false go through OperableItemHelper.startScenes. Sceneable devices and
     * all other tags open the scene chooser with an empty listener.
     */
    @Click(R.id.scene_block)
    protected void sceneBlock() {
        if (Item.Tag.SCENE.equals(viewModel.getItem().getTypeTag())) {
            MembersRunner_.getInstance_(this).startScene(viewModel.getItem());
        } else if (Item.Tag.DEVICE.equals(viewModel.getItem().getTypeTag())) {
            if (!viewModel.getItem().isSceneable()) {
                OperableItemHelper.startScenes(this, getFragmentManager(), viewModel.getItem());
            } else {
                MembersRunner_.getInstance_(this).startMembersChooser(viewModel.getItem(), new MembersRunner.MembersListener() {
                    @Override
                    public void onMembersStarted() {

                    }
                }, MembersActivity.MembersType.SCENE);
            }
        } else {
            MembersRunner_.getInstance_(this).startMembersChooser(viewModel.getItem(), new MembersRunner.MembersListener() {
                @Override
                public void onMembersStarted() {

                }
            }, MembersActivity.MembersType.SCENE);
        }
    }

    private void setOnOffText() {
        if (viewModel.deviceIsOn()) {
            powerOnOffButton.setText(getString(R.string.on));
        } else {
            powerOnOffButton.setText(getString(R.string.off));
        }
    }

    /**
     * Fan controls are shown and bound to a new multiplex view model only when the item supports
     * the fan demo. Otherwise the view keeps its layout visibility and the field is left as it
     * was.
     */
    private void initFanControls() {
        if (viewModel.supportsFanDemo()) {
            fanControlsView.setVisibility(View.VISIBLE);
            multiplexDeviceDetailsViewModel = new MultiplexDeviceDetailsViewModel(fanControlsView, viewModel);
        }
    }

    /**
     * White controls need the enabled flag and candlelight switched off. Color controls need only
     * the enabled flag.
     */
    @UiThread
    protected void setEnabledColorControls(boolean enabled) {
        // For color temperature
        modeToggleLayout.setEnabled(enabled);
        modeWhites.setEnabled(enabled);
        modeRGB.setEnabled(enabled);
        tempDimLayout.setEnabled(enabled && !isCandlelightActive);
        tempDimLayout.setSelected(enabled && !isCandlelightActive);
        whiteDimming.setSelected(enabled && !isCandlelightActive);
        whiteDimming.setEnabled(enabled && !isCandlelightActive);
        genericWhitePresetView.updateStatus(enabled);
        genericRgbPresetView.updateStatus(enabled);

        // For color
        rgbDimLayout.setEnabled(enabled);
        rgbDimLayout.setSelected(enabled);
        rgbDimming.setSelected(enabled);
        rgbDimming.setEnabled(enabled);

        // Without custom CCT presets, the 2700 preset is disabled when the item's white minimum is
        // above 2700, and the 5000 preset when its maximum is below 5000. For a range from 3000 to
        // 4500 both are disabled.
        if (viewModel.supportsWhites() &&
                viewModel.getItem().getWhiteMin() > 2700 &&
                !usingCustomCCTPresets) {
            genericWhitePresetView.disablePreset2700();
        }

        if (viewModel.supportsWhites() &&
                viewModel.getItem().getWhiteMax() < 5000 &&
                !usingCustomCCTPresets) {
            genericWhitePresetView.disablePreset5000();
        }
    }

    /**
     * Sets the white slider bounds and then picks the active panel. Items that need a mode
     * selector follow their current color mode. Other items prefer whites, then RGB, then RGBW,
     * and with no color support all color views are hidden.
     */
    private void initColorMode() {
        tempDimLayout.setSelected(!isCandlelightActive);
        rgbDimLayout.setSelected(true);
        tempDimLayout.setEnabled(viewModel.deviceIsOn() && !isCandlelightActive);
        rgbDimLayout.setEnabled(viewModel.deviceIsOn());
        modeToggleLayout.setEnabled(viewModel.deviceIsOn());

        whiteDimming.setTemperatureBounds(viewModel.getItem().getWhiteMin(), viewModel.getItem().getWhiteMax());

        modeToggleLayout.setVisibility(viewModel.needsColorModeSelector() ? View.VISIBLE : View.GONE);

        if (viewModel.needsColorModeSelector()) {
            // In RGB or RGBW mode the color slider takes the item's color value, and the white
            // slider is reset to the WHITE default, so only the active mode shows a real value.
            if (viewModel.isColorModeRGB() || viewModel.isColorModeRGBW()) {
                modeRGB();
                rgbDimming.setProgress(viewModel.getColorValue());
                whiteDimming.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));

                int visibility = View.VISIBLE;
                if (viewModel.getItem().isHardwareDescriptorable()) {
                    if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().getProduct().isRgbwPresetOnly()) {
                        visibility = View.GONE;
                    }
                }
                rgbDimLayout.setVisibility(visibility);
                genericRgbPresetView.setPresetValues(rgbDimming, whiteDimming);
            } else {
                modeWhites();
                whiteDimming.setTemperatureValue(viewModel.getColorValue());
                rgbDimming.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
                genericWhitePresetView.setPresetValues(rgbDimming, whiteDimming);
            }
        } else {
            if (viewModel.supportsWhites()) {
                modeWhites();
                // While candlelight is active, the white slider keeps its position instead of
                // taking the item's color value.
                if (!isCandlelightActive) {
                    whiteDimming.setTemperatureValue(viewModel.getColorValue());
                }
                genericWhitePresetView.setPresetValues(rgbDimming, whiteDimming);
            } else {
                if (viewModel.supportsRGB()) {
                    modeRGB();
                    rgbDimming.setProgress(viewModel.getColorValue());
                    genericRgbPresetView.setPresetValues(rgbDimming, whiteDimming);
                } else if (viewModel.supportsRGBW()) {
                    modeRGB();
                    rgbDimming.setProgress(viewModel.getColorValue());

                    int visibility = View.VISIBLE;
                    if (viewModel.getItem().isHardwareDescriptorable()) {
                        if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().getProduct().isRgbwPresetOnly()) {
                            visibility = View.GONE;
                        }
                    }
                    rgbDimLayout.setVisibility(visibility);

                    genericRgbPresetView.setPresetValues(rgbDimming, whiteDimming);
                } else {
                    // No color support: hide the icons and color controls
                    powerOffIcon.setVisibility(View.GONE);
                    // Both power icons are hidden as well, so no power icon is shown for items
                    // without color support.
                    powerOnIcon.setVisibility(View.GONE);
                    tempLayout.setVisibility(View.GONE);
                    rgbLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * The dimmer speed button opens the speed dialog and is visible only for items that support a
     * speed dimmer.
     */
    private void initDimmerSpeed() {
        setDimmerSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDimmerSpeedDialog();
            }
        });

        setDimmerSpeedButton.setVisibility(viewModel.getItem().supportSpeedDimmer() ?
                                                    View.VISIBLE : View.GONE);
    }

    /**
     * Each resume rebuilds the whole screen and then lets showInfo reopen or close the info dialog
     * according to its flags.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        loadViewComponents();
        showInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An open info dialog is closed here and marked for restore, so the next resume shows it
        // again.
        if (infoDialog != null) {
            infoDialog.dismiss();
            restoreInfoDialog = true;
            infoDialog = null;
        }

        // The progress dialog is closed and its reference dropped, so the next show request builds
        // a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Every receiver and view model subscription added here is removed again in onStop, so nothing
     * stays registered while the activity is stopped.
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

        // MODEL_UPDATED and NO_CHANGES_APPLIED come from the changes executor through the local
        // broadcast manager. Both can end a pending group removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(changesFailBroadcastReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
        // On every stop, the model is saved and other components are notified before the
        // subscriptions are dropped.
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
        // The closing UpdatedModelEvent carries the item, so subscribers receive the edited item
        // itself.
        eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
    }

    /**
     * While editing a scene in scene mode, each operation change posts a sticky SceneEditEvent
     * with the modified scene.
     */
    public void onEvent(UpdatedOperationEvent event) {
        if (viewModel.isInSceneModeCreated()) {
            eventManager.postSticky(new SceneEditEvent(viewModel.getSceneModified()));
        }
    }

    private void updateDevice() {
        // deviceIsOn  currently on the UI.
        if (viewModel.getItem().supportDim()) {
            // Sends the state the UI already shows: the dim level for dimmable items, start or
            // stop for scenes, and plain power for everything else. Callers toggle the state in
            // the view model first.
            getBLEService().dim(viewModel.getAviId(), viewModel.getItem().dim());
        } else if (viewModel.isScene()) {
            if (viewModel.deviceIsOn()) {
                getBLEService().startScene((Scene) viewModel.getItem());
            } else {
                getBLEService().stopScene((Scene) viewModel.getItem());
            }
        } else {
            // deviceIsOn  currently on the UI.
            getBLEService().power(viewModel.getAviId(), viewModel.deviceIsOn());

        }
        // This event lets a scene being edited in scene mode record the change.
        eventManager.post(new UpdatedOperationEvent());
    }


    /** On the UI thread, as the list's rows do: the level is set before the scene hears of the change. */
    protected void processDimModelChange(int dim) {
        // The dim level is written to the item first, so the refresh that follows shows it.
        viewModel.getItem().dim(dim);
        refresh();
    }

    private void registerCallbacks() {
        // The button and the dim layout behave the same way: toggle the state in the view model,
        // update the UI, then send the new state to the hardware.
        powerOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.changeDeviceState();
                refresh();
                updateDevice();
            }
        });
        powerOnOffDim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.changeDeviceState();
                refresh();
                updateDevice();
            }
        });
        powerOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent. refresh calls setProgress through setPowerOnOff, and
                // that callback arrives with fromUser false, so skipping it avoids a loop of
                // repeated sends.
                if (fromUser) {
                    getBLEService().dim(viewModel.getAviId(), progress);
                    processDimModelChange(progress);
                    eventManager.post(new UpdatedOperationEvent());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        whiteDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A white change resets the color slider to its RGB default and re-evaluates the
                // preset row against the white slider only.
                if (fromUser) {
                    viewModel.setWhite(whiteDimming.getTemperatureValue());

                    rgbDimming.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
                    genericWhitePresetView.setPresetValues(null, (WhiteSeekBar)seekBar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                genericWhitePresetView.setPresetValues(null, (WhiteSeekBar)seekBar);
            }
        });

        // Returning true consumes the touch, so the slider cannot be dragged while the item is off
        // or the slider is disabled.
        whiteDimming.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !viewModel.deviceIsOn() || !whiteDimming.isEnabled();

            }
        });

        rgbDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The slider position is turned into a color with ColorsUtils.colorFromHue.
                    // RGBW items also send whiteValue. The white slider is reset to its default,
                    // so only the color mode shows a live value.
                    if (viewModel.supportsRGBW()) {
                        viewModel.setRGBW(ColorsUtils.colorFromHue(progress), whiteValue);
                    } else {
                        viewModel.setRGB(ColorsUtils.colorFromHue(progress));
                    }
                    whiteDimming.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));
                }

                if (fromUser) {
                    genericRgbPresetView.setPresetValues((RGBSeekBar)seekBar, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Re-evaluating the presets when the drag ends makes the preset highlight follow the
            // slider's final position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RGBSeekBar rgbSeekBar = (RGBSeekBar)seekBar;
                genericRgbPresetView.setPresetValues(rgbSeekBar, null);
            }
        });

        rgbDimming.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !viewModel.deviceIsOn() || !rgbDimming.isEnabled();
            }
        });

        // Schedules open with request code 899, which onActivityResult handles like 890 by
        // reloading the view model and the screen.
        scheduleBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectSchedulesActivity_.intent(OperableItemSettingsActivity.this).itemLocator(viewModel
                        .getLocator()).membersType(MembersActivity.MembersType.SCENE).startForResult(899);
            }
        });

        transitionBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionsDetailActivity_.intent(OperableItemSettingsActivity.this)
                        .locator(viewModel.getItem().getLocator()).start();
            }
        });

        // Candlelight feature
        enableCandlelight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The local flag changes before the device replies, and the slider state is
                // refreshed only when the reply reports SUCCESS.
                isCandlelightActive = isChecked;
                getBLEService().enableCandlelight(viewModel.getAviId(), isChecked, new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse response, MessageResponseCode statusCode) {
                        if (MessageResponseCode.SUCCESS.equals(statusCode)) {
                            refresh();
                        }
                    }
                });
            }
        });
        // Run after the listeners are attached, so the transition block starts with the right
        // enabled state before any connection broadcast arrives.
        enableTransitioEdit();
    }

    /**
     * Returns the annotation-generated view model instance bound to this activity.
     */
    @Override
    protected OperableItemDetailsViewModel createViewModel() {
        return OperableItemDetailsViewModel_.getInstance_(this);
    }

    /**
     * Request codes 899 and 890 both reinitialize the view model from the same locators and reload
     * the screen. Other request codes are passed only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AviOnLogger.d(TAG, "onActivityResult, resultCode: "+resultCode);

        switch (requestCode) {
            case 899:
                //noinspection fallthrough
            case 890:
                viewModel.initialize(locator, this, sceneLocator);
                loadViewComponents();
                break;
        }
    }

    /**
     * Outside a group removal, each model update refreshes the screen. After a confirmed group
     * removal it ends the removal flow instead.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (groupRemoved) {
                onGroupRemoved(i);
            } else {
                refresh();
            }
        }
    };

    /**
     * When no changes were applied, the removal flow still ends, so a confirmed group removal does
     * not wait for the timeout.
     */
    private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (groupRemoved) {
                onGroupRemoved(i);
            }
        }
    };

    /**
     * Ends a group removal: the pending timeout is cancelled, the progress dialog is hidden and
     * the activity finishes.
     */
    private void onGroupRemoved(Intent i) {
        PushChanges.ChangesAction changeAction = (PushChanges.ChangesAction) i.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
        // The timeout is cancelled, progress is hidden and the screen closed in every case.
        removeTimeout.cancel();
        publishProgress(false);
        finish();
    }

}
