/*
 * Hosts the editing screen shared by every controller-details activity: a controller's name,
 * picture, associated item per slot, time delays, levels, sensitivity and backlight colour, plus
 * its info dialog and removal. onCreate initializes the view model from the locator extra and then
 * hands its item to the unclaim process and the save/cancel helper. Edits put the helper into edit
 * mode, and save then either commits at once or, for a battery-powered controller whose
 * association changed, shows an overlay and waits for a wake-up push from that controller before
 * associating and confirming. The unclaim process and the event bus call back into the overlay,
 * prompt and info-dialog methods here, and subclasses supply init, getAssociationComponent and
 * saveChanges.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AssociateItemEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.KeyboardUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class BaseControllersDetailsActivity<T extends BaseControllerDetailsViewModel> extends ItemSettingsActivity<T>
		implements SaveCancelHelper.SaveCancelInterface, UnclaimInterface, ViewModelContext, ControllersDetailsView {

	/**
	 * Prefix for every log line this activity writes.
	 */
	private static String TAG = "BaseControllersDetailsActivity";
	protected boolean isActiveValue;
	/**
	 * The index and colour value are passed to the palette screen as the current choice, which
	 * answers with BACKLIGHT_COLOR_SELECTED.
	 */
	protected int colorIndexSelected;
	protected int colorSelected;
    /**
     * Kept so a battery unclaim callback can close the force-remove prompt if it is still open.
     */
    protected AlertDialog forceRemoveDialog;
    /**
     * At most one overlay is held; dismissOverlay nulls it, and onDeviceUnclaimProcess builds a
     * new one only when it is null.
     */
    protected OverlayDialog overlayDialog;
    /**
     * Non-null from showCompleteInfo until a DismissInfoEvent; the date, time and refresh handlers
     * skip their updates while it is null.
     */
    protected InfoDialog infoDialog;
    /**
     * Set when save is deferred for a wake-up; the matching WakeUpPushEvent clears it and finishes
     * the save.
     */
    protected boolean waitingForSave = false;
    protected OverlayDialog.OverlayType overlayType;
    /**
     * Hour, minute and second of both delays are handed to the delay screen as its starting
     * selection.
     */
    protected int hourDelay1;
    protected int minuteDelay1;
    protected int secondsDelay1;
    protected int hourDelay2;
    protected int minuteDelay2;
    protected int secondsDelay2;
    /**
     * dimLevel is edited with motionLevel as its maximum; motionLevel and photocellLevel are
     * edited on their own.
     */
    protected int dimLevel;
    protected int motionLevel;
    protected int photocellLevel;
    /**
     * Request codes that tell apart the results of the association and palette screens.
     */
    protected static final int ASSOCIATED_DEVICE_CODE = 980;
    protected static final int BACKLIGHT_COLOR_SELECTED = 981;
    /**
     * True only once the user changes the association of a battery-powered controller after the
     * initial setup.
     */
    protected boolean saveRequiresWakeUp = false;
    /**
     * While true, wake-up pushes from this controller refresh the info dialog instead of
     * completing a pending save.
     */
    protected boolean showingInfoView = false;
    /**
     * Starting value shown by the sensitivity screen until a subclass sets another.
     */
    protected int sensitivitySelected = 3;
    @Bean
    protected SaveCancelHelper saveCancelHelper;
    @Extra
    protected ItemLocator locator;
    /**
     * 0 means no slot was picked; a numeric cell tag sets it, and associate, disassociate and
     * setUpOperableItems use it.
     */
    protected int slot = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_edit_controller));
        // The view model must be initialized first, because the next line reads its item.
        viewModel.initialize(locator, this);
        unClaimProcess.init(viewModel.getItem(), this, getBLEService());
        // This init supplies the label for the save action.
        saveCancelHelper.init(this, this, getString(R.string.save));
    }

    protected SettingsHeader getSettingsHeader() {
        return settingsHeader;
    }

    @AfterInject
    protected void afterInject() {
        // Both helpers may be missing when injection runs, so each is checked before use.
        if (saveCancelHelper != null) {
            saveCancelHelper.init(this, this);
        }
        if (overlayDialogHelper != null) {
            this.overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        }

    }

    @AfterViews
    protected void afterViews() { init(); }

    @Override
    protected boolean isRemoveEnabled() { return permissionsManager.isClaimingAvailable((Controller) viewModel.getItem()); }

    /**
     * Copies the header title into the view model's pending name and switches to edit mode so the
     * change can be saved.
     */
    protected void updateControllerName() {
        viewModel.setNewName(getSettingsHeader().getItemTitle());
        if(saveCancelHelper != null){
            saveCancelHelper.enableEditMode();
        }
    }

    @Override
    protected void onImageActive() { saveCancelHelper.enableEditMode(); }

    /**
     * The first call, made while the initial position is not yet set, only announces the current
     * association. Every later call also marks the association as changed and, for a
     * battery-powered controller, makes save wait for a wake-up. For example, setup posts the
     * event once, and the user picking another item then sets the change flag.
     */
    @UiThread
    protected void updateAssociatedItem() {
    	// With a pending item its name goes on the controls button; without one the prompt shows
    	// the controller's own name.
    	if(viewModel.getNewControlledOperableItem() != null) {
			getAssociationComponent().showControlsButton(viewModel.getNewControlledOperableItem().getName());
    	}else{
			getAssociationComponent().showAssociateText(viewModel.getItem().getName());
        }

        if(getAssociationComponent().isInitialPositionSet()) {
        	eventManager.post(new AssociateItemEvent(viewModel.getNewControlledOperableItem() != null, viewModel.getNewControlledOperableItem()));
            saveRequiresWakeUp = viewModel.isBatteryPowered();
            getAssociationComponent().setAssociationChanged(true);
        } else {
            if(viewModel.getNewControlledOperableItem() != null) {
                eventManager.post(new AssociateItemEvent(true, viewModel.getNewControlledOperableItem()));
            }else{
                eventManager.post(new AssociateItemEvent(false, null));
            }
        }

		// From here on, any further call counts as a user change.
		getAssociationComponent().setInitialPositionSet(true);
    }

	@Override
	protected void onStart() {
		super.onStart();
		unClaimProcess.registerReceivers();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// When the header title no longer matches the pending name, the name is synced; edit mode
		// is then turned off, so the sync alone does not offer a save.
		if (getSettingsHeader() != null && getSettingsHeader().getItemTitle() != null && !getSettingsHeader().getItemTitle().equals(viewModel.getNewName()) ) {
			updateControllerName();
			saveCancelHelper.disableEditMode();
		}

		// Reruns onPrepareOptionsMenu so the menu follows the current edit mode.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onStop() {
			super.onStop();
			// Receivers registered in onStart are dropped here, and other screens are told about
			// the updated item.
			viewModel.notifyUpdateModel();
			unClaimProcess.unRegisterReceivers();
			eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
	}

	@UiThread
	public void setUpOperableItems() {
        final OperableItem defaultOperableItem = viewModel.getNewControlledOperableItem();
        OperableItem currentOperableItem = defaultOperableItem;
        // A non-zero slot selects the item already controlled in that slot
        if (slot != 0) {
            currentOperableItem = session.getCurrentLocation().findOperableItem(viewModel.getController().getControlledItem(slot).getOperableItemId()).get();
        }
		getAssociationComponent().setUpOperableItems(viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), viewModel.getName(), currentOperableItem);
		updateAssociatedItem();
	}

	/**
	 * Called when the views are bound and again on cancel to reload the fields from the view
	 * model.
	 */
	public abstract void init();

	protected abstract AssociationComponent getAssociationComponent();

	/**
	 * Entry point for the save action; subclasses apply their edits and then normally call save.
	 */
	public abstract void saveChanges();

	/**
	 * In the wake-up path, association and confirmation are deferred to onEvent(WakeUpPushEvent)
	 * while the ALMOST_DONE overlay is shown. Otherwise a changed association on a mains-powered
	 * controller is pushed first, and the changes are then committed and the screen closed.
	 */
	protected void save() {
        if (saveRequiresWakeUp) {
			overlayDialog = OverlayDialog_.builder()
					.overlayType(OverlayDialog.OverlayType.ALMOST_DONE)
					.itemName(viewModel.getName())
					.build();
			overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID".toString());
			waitingForSave = true;
		} else {
			if(getAssociationComponent().isAssociationChanged() && !viewModel.isBatteryPowered()) {
				updateAssociation();
			}
			confirmSave();
		}
	}

	/**
	 * Commits the view model's pending changes, then closes the screen.
	 */
	protected void confirmSave() {
		viewModel.confirmChanges();
		finish();
	}

	/**
	 * Pushes for other items are ignored. If the info view is open and a save is pending, the info
	 * refresh wins, and the save waits for the next wake-up.
	 */
	public void onEvent(WakeUpPushEvent event) {
		if (showingInfoView && event.belongsTo(viewModel.getItem())) {
			refreshInfoView(event.getResponse());
		}else if (waitingForSave && event.belongsTo(viewModel.getItem())) {
			AviOnLogger.i(TAG, "WakeUpPushEvent for me!");
			waitingForSave = false;
			dismissOverlay();
			updateAssociation();
			confirmSave();
		}
	}

	/**
	 * A null pending item clears the slot instead of associating.
	 */
	public void updateAssociation() {
		if (viewModel.getNewControlledOperableItem() != null) {
			viewModel.associate(viewModel.getNewControlledOperableItem(), slot);
		} else {
			viewModel.disassociate(slot);
		}
	}

	@Override
	protected void remove() {

		// A battery-powered controller shows its overlay before unclaiming, and a scene controller
		// gets its own message; a mains-powered one gets its overlay later, from
		// onDeviceUnclaimProcess.
		if (unClaimProcess.isBatteryPowered()) {
			overlayType = OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE;
			// Display a different message if it's a battery powered scene controller
			if(ControllerConfiguration.Type.SCENE_CONTROLLER.equals(viewModel.getController().getControllerConfiguration().getType())){
				overlayType = OverlayDialog.OverlayType.UNCLAIM_SCENE_CONTROLLER;
			}
			overlayDialog = OverlayDialog_.builder()
					.overlayType(overlayType)
					.itemName(viewModel.getName())
					.build();
			overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID".toString());
		}

		unClaimProcess.unClaim();
	}

	@Override
	@UiThread
	public void onBatteryDeviceUnclaimProcess() {
        if (forceRemoveDialog != null) {
            forceRemoveDialog.dismiss();
        }
        overlayDialog.setUnclaiming();
    }

    @Override
	public void onDeviceUnclaimProcess() {
        // An overlay already shown by remove is reused rather than stacked.
        if(overlayDialog == null){
            overlayType = unClaimProcess.isBatteryPowered() ? OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE : OverlayDialog.OverlayType.UNCLAIM;
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(overlayType)
                    .itemName(viewModel.getName())
                    .build();
            overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
        }
	}

    @Override
    public void askForForceRemove() {
        // The positive button shows progress and forces the removal; the negative one only closes
        // the dialog.
        forceRemoveDialog = new CustomDialogBuilder(this).create();
        forceRemoveDialog.setTitle(getString(R.string.broken_device_title));
        forceRemoveDialog.setMessage(getString(R.string.device_broken_text));
        forceRemoveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                publishProgress(R.string.unregistering_device, R.string.processing_message);
                unClaimProcess.forceRemove();
            }
        });
        forceRemoveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        forceRemoveDialog.show();

	}

    @Override
	@UiThread
	public void onItemNotFound() {
		// The running overlay is closed first, so the prompt is not hidden behind it.
		dismissOverlay();

        // The positive button retries the normal removal and the neutral one opens the
        // force-remove prompt; any other button does nothing.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    remove();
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
	@UiThread
	public void onUnClaimCompleted() {
		// The item is gone, so the screen returns home instead of finishing.
		dismissOverlay();
		backToHome();
	}

    @Override
	@UiThread
	public void onUnClaimFail() {
		dismissOverlay();
		// Hides the progress shown when a force removal was started.
		unpublishProgress();
		showMessage(R.string.unclaim_fail);
	}

    @Override
    @UiThread
    public void refresh() {
    	if(getSettingsHeader() != null) {
	    	// The title falls back to the stored name while no new name is typed; the saved
	    	// picture shows outside edit mode, the pending picture inside it.
	    	getSettingsHeader().setItemTitle(viewModel.getNewName().isEmpty() ? viewModel.getName() : viewModel.getNewName());
	        getSettingsHeader().setItemImage(!saveCancelHelper.isInEditMode() ? viewModel.getPictureResource() : viewModel.getNewPictureID());
    	}
        // Firmware versions and MAC address are refreshed only while the info dialog is open.
        if (infoDialog != null) {
            infoDialog.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.getFirmwares());
            infoDialog.updateMACAddress(viewModel.hardwareDescriptorUtils.getDeviceMAC());
        }
    }

	@Override
	@UiThread
    protected void onDateInfoLoaded(String date) {
        if (infoDialog != null) {
            infoDialog.updateDate(date);
        }
    }

	@Override
	@UiThread
    protected void onTimeInfoLoaded(String time) {
        if (infoDialog != null) {
            infoDialog.updateTime(time);
        }
    }

	@Override
	@UiThread
    protected void onDateAndTimeNotUpdated() {
        // Both fields show the no-sync text when the controller's clock could not be read.
        if (infoDialog != null) {
            infoDialog.updateDate(getString(R.string.no_sync));
            infoDialog.updateTime(getString(R.string.no_sync));
        }
    }

	@UiThread
	protected void dismissOverlay() {
		if (overlayDialog != null) {
            if (isAvailable()) {
                try {
                    overlayDialog.dismiss();
                } catch (Exception e) {
                    AviOnLogger.e(TAG, e.toString());
                }
            }
            overlayDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Battery-powered controllers get a dialog that can only be dismissed; others get refresh and
     * sync. Setting showingInfoView sends later wake-up pushes to this dialog.
     */
    public void showCompleteInfo() {
        infoDialog = InfoDialog_.builder()
                .infoType(viewModel.isBatteryPowered() ? InfoDialog.InfoType.DISMISS : InfoDialog.InfoType.REFRESH_AND_SYNC)
                .title(viewModel.getName())
                .hardwareDescriptor(((Controller) viewModel.getItem()).getHardwareDescriptor())
                .shouldDisplayCheckUp(false)
                .build();
        infoDialog.show(getFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
        showingInfoView = true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// The info item opens the dialog and pings the controller; every item is reported as
		// handled.
		switch (item.getItemId()) {

			case R.id.menu_info :
				showCompleteInfo();
                viewModel.ping();
				break;

			default :
				return true;
		}

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result =  super.onPrepareOptionsMenu(menu);

        if (saveCancelHelper != null) {
            // In edit mode all menu items are removed, leaving only the save/cancel controls.
            if (saveCancelHelper.isInEditMode()) {
                menu.clear();
            }
        }

        return result;
    }

	public void onEvent(RefreshInfoEvent event) {
		// A refresh request from the info dialog reloads the date and time through fetchDate.
		fetchDate();
	}

	public void onEvent(DismissInfoEvent event) {
		// Clearing the dialog makes the date, time and refresh updates skip it from now on.
		showingInfoView = false;
        infoDialog = null;
	}

	public void onEvent(DismissOverlayEvent event) {
		dismissOverlay();
	}

	@UiThread
	public void refreshInfoView(WakeUpMessageResponse response) {

        infoDialog.updateBatteryLevel(response.getBatteryLevel());
		infoDialog.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.getFirmwares());
	}

	@Override
    protected void updateName(String name) {
        // The name is trimmed before storing, so "  Porch  " is saved as "Porch", and edit mode is
        // then enabled.
        getSettingsHeader().setItemTitle(name.trim());
        updateControllerName();
    }

	@Override
    public void onEvent(ConnectionEvent event) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
		// Rebuilds the menu so it reflects the new connection state.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSaveSelected() {
		saveChanges();
	}

	@Override
	public void onCancelSelected() {
		// Hides the keyboard, reloads the fields from the view model and leaves edit mode, which
		// drops unsaved edits on screen.
		KeyboardUtils.dismissKeyboard(getActivity(), getActivity().getCurrentFocus());
		init();
		saveCancelHelper.disableEditMode();
	}

    @UiThread
    public void onClickAssociatedDeviceCell(View view) {
        String title;

        // A tagged cell's tag is its slot number: tag "2" sets slot to 2 and is passed on as the
        // slot. A non-numeric tag throws before slot is assigned, so slot keeps its old value and
        // an error toast appears. An untagged cell keeps slot and sends an ECO-specific or general
        // title instead.
        if (view != null && view.getTag() != null) {
            try {
                slot = Integer.parseInt(view.getTag().toString());
                title = view.getTag().toString();
                SensorAssociationActivity_.intent(this).slot(title).locator(viewModel.getLocator()).startForResult(ASSOCIATED_DEVICE_CODE);
            } catch (NumberFormatException numberFormatException) {
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            title = getString(isECOSensor(viewModel.getController()) ? R.string.associated_device_s : R.string.title_associated_device);
            SensorAssociationActivity_.intent(this).title(title).locator(viewModel.getLocator()).startForResult(ASSOCIATED_DEVICE_CODE);
        }
    }

    @UiThread
    public void onClickTimeCell(View view) {
        // The tag must equal a delay enum name; any other tag opens nothing.
        if (view != null && view.getTag() != null) {
            if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1.name().equals(view.getTag().toString())) {
                TimeDelayConfigActivity_.intent(getActivity()).configType(TimeDelayConfigActivity.ConfigType.TIME_DELAY_1)
                        .title(getResources().getString(R.string.time_delay_1).toUpperCase())
                        .hourSelected(hourDelay1).minuteSelected(minuteDelay1).secondSelected(secondsDelay1)
                        .start();
            }

            if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2.name().equals(view.getTag().toString())) {
                TimeDelayConfigActivity_.intent(getActivity()).configType(TimeDelayConfigActivity.ConfigType.TIME_DELAY_2)
                        .title(getResources().getString(R.string.time_delay_2).toUpperCase())
                        .hourSelected(hourDelay2).minuteSelected(minuteDelay2).secondSelected(secondsDelay2)
                        .start();
            }
        }
    }

    @UiThread
    public void onClickLevelCell(View view) {
        // Any tagged cell starts the level screen, even when its tag matches none of the four
        // types, in which case no config type is set. Only the ECO motion type also passes the
        // item locator.
        if (view != null && view.getTag() != null) {
            LevelConfigActivity_.IntentBuilder_ levelConfigActivityIntentBuilder = LevelConfigActivity_.intent(getActivity());

            if (LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL.name().equals(view.getTag().toString())) {
                levelConfigActivityIntentBuilder.configType(LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL)
                        .configuredLevel(dimLevel)
                        .configuredMaxValue(motionLevel);
            }

            if (LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL.name().equals(view.getTag().toString())) {
                levelConfigActivityIntentBuilder.configType(LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL).configuredLevel(motionLevel);
            }

            if (LevelConfigActivity.ConfigType.ECO_MOTION_SENSITIVITY.name().equals(view.getTag().toString())) {
                levelConfigActivityIntentBuilder.configType(LevelConfigActivity.ConfigType.ECO_MOTION_SENSITIVITY)
                        .configuredLevel(motionLevel)
                        .itemLocator(viewModel.getLocator());
            }

            if (LevelConfigActivity.ConfigType.ECO_PHOTOCELL_SENSITIVITY.name().equals(view.getTag().toString())) {
                levelConfigActivityIntentBuilder.configType(LevelConfigActivity.ConfigType.ECO_PHOTOCELL_SENSITIVITY).configuredLevel(photocellLevel);
            }

            levelConfigActivityIntentBuilder.start();
        }
    }

    @UiThread
    public void onClickSensitivityCell(View view) {
        // Starts the sensitivity screen with the current value, without waiting for a result.
        SensitivityConfigActivity_.intent(getActivity()).configuredSensitivity(sensitivitySelected).start();
    }

    @UiThread
    public void onClickColorCell(View view) {
        // Sends the current colour value and index so the palette can mark them as the original
        // choice.
        PaletteActivity_.intent(this)
                .originalColorValue(colorSelected)
                .originalColorNumber(colorIndexSelected)
                .startForResult(BACKLIGHT_COLOR_SELECTED);
    }

    /**
     * Each part is padded to at least two digits: (1, 5, 9) gives "01:05:09", while a larger value
     * such as 100 hours is kept whole, giving "100:05:09".
     */
    protected String getTimeFormatted(int hour, int minute, int second) {
        return String.format("%02d", hour) + ":" + getTimeFormatted(minute, second);
    }

    /**
     * (75, 3) gives "75:03"; minutes are not wrapped into hours.
     */
    protected String getTimeFormatted(int minute, int second) {
        return String.format("%02d", minute) + ":" + String.format("%02d", second);
    }

    @UiThread
    public void onClickMotionEvent(View view) {
        // standByAfter 1 opens the motion-event settings; the stand-by cell below passes 0. Both
        // pass the controller's locator and the locator of its operable item.
        MotionEventSettingsActivity_.intent(this).standByAfter(1)
                .controllerLocator(viewModel.getLocator())
                .locator(((Controller) viewModel.getItem()).getOperableItem().getLocator())
                .start();
    }

    @UiThread
    public void onClickStandByEvent(View view) {
        MotionEventSettingsActivity_.intent(this).standByAfter(0)
                .controllerLocator(viewModel.getLocator())
                .locator(((Controller) viewModel.getItem()).getOperableItem().getLocator())
                .start();
    }

    /**
     * Marks the image as selected and shows the stored name, picture and picture date.
     */
    protected void configureHeader(SettingsHeader settingsHeader) {
        settingsHeader.setItemImageSelected(true);
        settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());
        settingsHeader.setItemTitle(viewModel.getName())
                .setItemImageDate(viewModel.getItem().getPictureLastUpdate())
                .setItemImage(viewModel.getItem().getPicture());
    }

    /**
     * Resolves the returned locator in the current location, stores it as the pending association
     * and shows its text on the cell.
     */
    protected void handleAssociationResult(ItemLocator locator, CustomCellView_ customCellView) {
        viewModel.updateAssociatedItem(session.getCurrentLocation().findOperableItem(locator));
        customCellView.setValue(viewModel.getAssociatedDeviceText(this));
    }

    /**
     * Compares the configuration type by identity, which works for enum constants.
     */
    public static boolean isECOSensor(Controller controller){
        return ControllerConfiguration.Type.ECO_SENSOR == controller.getControllerConfiguration().getType();
    }

    /**
     * Opens the details screen that matches the configuration type; any type not listed opens the
     * general controllers screen.
     */
    public static void startControllersDetails(Activity activity, Controller controller) {

        if(ControllerConfiguration.Type.MC_WONG_SENSOR == controller.getControllerConfiguration().getType()){
            McWongControllerDetailsActivity_.intent(activity).locator(controller.getLocator()).start();
        } else if(ControllerConfiguration.Type.CREE_BACKLIGHT == controller.getControllerConfiguration().getType()){
            CreeBacklightControllerDetailsActivity_.intent(activity).locator(controller.getLocator()).start();
        } else if(isECOSensor(controller)){
            EcoControllerDetailsActivity_.intent(activity).locator(controller.getLocator()).start();
        } else if(ControllerConfiguration.Type.SCENE_CONTROLLER == controller.getControllerConfiguration().getType()){
            SceneControllerDetailsActivity_.intent(activity).locator(controller.getLocator()).start();
        } else {
            ControllersDetailsActivity_.intent(activity).locator(controller.getLocator()).start();
        }
    }

    /**
     * Returns the locator to the caller under the "itemLocator" key with RESULT_OK, then closes
     * the screen.
     */
    protected void sendIntentForResultAndFinish(ItemLocator itemLocator) {
        Intent intent = new Intent();
        intent.putExtra("itemLocator", itemLocator);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
