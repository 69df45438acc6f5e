/*
 * Edits what a controller's target device does in one of two modes: motion event 1 (standByAfter
 * equal to MOTION_EVENT_SETTING) or standby. afterViews initializes a device view model and a
 * controller view model from their locators, wires the listeners, then shows either a dim seek bar
 * or an on/off button, plus an optional white temperature slider with presets. Dim and power
 * changes go to the device over getBLEService at once and switch the save/cancel helper to edit
 * mode. The duration cell is refreshed on each resume and opens TimeDelayConfigActivity. Saving
 * posts a TargetConfiguredEvent with the chosen dim and color, then closes.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.bus.PresetUpdateEvent;
import com.alvafen.bus.TargetConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Preset;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.FontUtils;
import com.alvafen.util.WhiteSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Edit motion event 1 or standby settings
 */
@EActivity(R.layout.activity_motion_event_settings)
public class MotionEventSettingsActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface,
		OperableItemDetailsView {
	@ViewById(R.id.power_on_off)
	protected Button powerOnOffButton;

	@ViewById(R.id.power_on_off_dim)
	protected LinearLayout powerOnOffDim;

	@ViewById(R.id.item_dimming)
	protected SeekBar powerOnOffSeekBar;

	@ViewById(R.id.temp_dim)
	protected LinearLayout tempDimLayout;

	@ViewById(R.id.duration_cell)
	protected CustomCellView_ durationCell;

	/**
	 * Selects the mode: 1 means motion event 1, and any other value, including STAND_BY_AFTER (0),
	 * means standby.
	 */
	@Extra
	protected int standByAfter;

	@ViewById(R.id.white_item_dimming)
	protected WhiteSeekBar whiteDimming;

	@ViewById(R.id.preset_title)
	protected TextView presetTitle;

	@ViewById(R.id.settings_header)
	protected SettingsHeader settingsHeader;

	/**
	 * Locates the target device being configured, while controllerLocator locates the controller
	 * whose configuration supplies the starting values.
	 */
	@Extra
	protected ItemLocator locator;

	@Extra
	protected ItemLocator controllerLocator;

	@Bean
	protected OperableItemDetailsViewModel viewModelDevice;

	@Bean
	protected ControllerDetailsViewModel viewModelController;

	@ViewById(R.id.associate_component)
	protected AssociationComponent associationComponent;
	@ViewById(R.id.white_preset_view)
	protected GenericPresetsView genericWhitePresetView;

	@Bean
	protected SaveCancelHelper saveCancelHelper;

	@Bean
	protected PresetManager presetManager;

	@ViewById(R.id.text_create)
	protected TextView textCreateTv;

	/**
	 * Filled by showDuration and handed to TimeDelayConfigActivity as the preselected minute and
	 * second.
	 */
	protected int minuteDelay;
	protected int secondsDelay;

	public static final int MOTION_EVENT_SETTING = 1;
	public static final int STAND_BY_AFTER = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@AfterViews
	protected void afterViews() {
		// Pinging and state reading are turned off for the device before initialize is called.
		viewModelDevice.setDoPing(false);
		viewModelDevice.setShouldReadState(false);
		viewModelDevice.initialize(locator, this);

		viewModelController.setDoPing(false);
		viewModelController.initialize(controllerLocator, this);
		// The header's device type comes from the controller, but its title and image come from
		// the target device.
		settingsHeader.setSceneMode(true).setDeviceType(viewModelController.getItem().getTypeTag());
		settingsHeader.setItemTitle(viewModelDevice.getName()).setItemImage(viewModelDevice.getPictureResource())
				.setItemImageDate(viewModelDevice.getItem().getPictureLastUpdate()).setItemImageSelected(true);
		saveCancelHelper.init(this, this, getString(R.string.save));

		powerOnOffDim.setEnabled(true);
		powerOnOffDim.setSelected(true);

		if (viewModelDevice.supportsWhites()) {
			tempDimLayout.setEnabled(true);
			tempDimLayout.setSelected(true);

			whiteDimming.setTemperatureBounds(viewModelDevice.getItem().getWhiteMin(), viewModelDevice.getItem().getWhiteMax());
			whiteDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count as edits; programmatic changes, such as the initial
					// setTemperatureValue, arrive with fromUser false.
					if (fromUser) {
						viewModelDevice.setWhite(whiteDimming.getTemperatureValue());
						genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar);
						saveCancelHelper.enableEditMode();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar);
				}
			});
		} else {
			genericWhitePresetView.setVisibility(View.GONE);
			tempDimLayout.setVisibility(View.GONE);
			presetTitle.setVisibility(View.GONE);
		}

		powerOnOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is toggled first so that deviceIsOn reports the new state sent in the
				// power command.
				viewModelDevice.changeDeviceState();
				int address = viewModelDevice.getAviId();
				getBLEService().power(address, viewModelDevice.deviceIsOn());
				saveCancelHelper.enableEditMode();
				refresh();
			}
		});

		powerOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar's progress is used directly as the dim level sent to the device.
				if (fromUser) {
					processDimModelChange(progress);
					saveCancelHelper.enableEditMode();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		setActionBarTitle(getString(isEvent1() ? R.string.motion_event : R.string.standby_settings));
		// Runs after the listeners are set; its setProgress call is programmatic, so it does not
		// enter edit mode.
		setupInitialValues();
	}

	private void setupInitialValues() {
		ControllerConfiguration controllerConfiguration = viewModelController.getControllerConfiguration();
		if (viewModelDevice.getItem().supportDim()) {
			// Event 1 starts from the configuration's initial dimming, standby from its standby
			// dim.
			int value = isEvent1() ? controllerConfiguration.getInitialDimming() : controllerConfiguration.getStandByDim();
			powerOnOffSeekBar.setProgress(value);
			powerOnOffButton.setVisibility(View.GONE);
			powerOnOffDim.setVisibility(View.VISIBLE);
		} else {
			FontUtils.applyFont(powerOnOffButton, FontUtils.Fonts.LIGHT);
			powerOnOffButton.setVisibility(View.VISIBLE);
			powerOnOffDim.setVisibility(View.GONE);
			// Button state comes from the stored configuration: a dimming above 0 shows as on.
			powerOnOffButton.setSelected(isTargetOn());
			powerOnOffButton.setText(getOnOffText(isTargetOn()));
		}

		if (viewModelDevice.supportsWhites()) {
			int val = isEvent1() ? controllerConfiguration.getCct() : controllerConfiguration.getStandbyCCT();
			whiteDimming.setTemperatureValue(val);

			Set<Preset> presets = presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModelDevice.getItem())
					.getHardwareDescriptor().getProduct(), PresetType.CCT);
			// Presets for the device's product are shown in ascending getOrder.
			genericWhitePresetView.init(whiteDimming, null, viewModelDevice, true, sortPresets(presets), PresetType.CCT);
			genericWhitePresetView.setPresetValues(null, whiteDimming);

			// Presets outside the device's range are disabled, e.g. whiteMin 3000 disables the
			// 2700 preset and whiteMax 4000 disables the 5000 one.
			if (viewModelDevice.getItem().getWhiteMin() > 2700) {
				genericWhitePresetView.disablePreset2700();
			}
			if (viewModelDevice.getItem().getWhiteMax() < 5000) {
				genericWhitePresetView.disablePreset5000();
			}
		}
	}

	@UiThread
	protected void processDimModelChange(int value) {
		int address = viewModelDevice.getAviId();
		getBLEService().dim(address, value);
		viewModelDevice.getItem().dim(value);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, 500 ms later on the UI thread, reading the controller
		// configuration again.
		showDuration();
	}

	@UiThread(delay = 500)
	protected void showDuration() {
		ControllerConfiguration controllerConfiguration = viewModelController.getItem().getControllerConfiguration();
		minuteDelay = viewModelController.getMinutesOverHour(isEvent1() ? controllerConfiguration.getDuration() : controllerConfiguration
				.getStandByDuration());
		secondsDelay = viewModelController.getSeconds(isEvent1() ? controllerConfiguration.getDuration() : controllerConfiguration
				.getStandByDuration());

		// The listener is set again on each call; the new one replaces the previous one.
		durationCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTimeCell(v);
			}
		});

		String time = getTimeFormatted(minuteDelay, secondsDelay);
		// In standby with dusk-to-dawn active, the label replaces the mm:ss text.
		time = isEvent1() || !controllerConfiguration.isDuskToDawnActive() ? time : getString(R.string.dusk_to_dawn);
		// The cell is blank whenever the duration for this mode is 0 and no dusk-to-dawn label is shown.
		int modeDuration = isEvent1() ? controllerConfiguration.getDuration() : controllerConfiguration.getStandByDuration();
		boolean showsDuskToDawn = !isEvent1() && controllerConfiguration.isDuskToDawnActive();
		durationCell.setValue(modeDuration == 0 && !showsDuskToDawn ? "" : time);
	}

	protected String getTimeFormatted(int minute, int second) {
		// Each part is padded to two digits, e.g. (5, 7) gives "05:07"; values above 99 keep all
		// their digits.
		return String.format("%02d", minute) + ":" + String.format("%02d", second);
	}

	protected void backToHome() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backToHome();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Copies the set into a new list sorted by ascending getOrder, e.g. orders 3, 1, 2 come out as
	 * 1, 2, 3.
	 */
	public List<Preset> sortPresets(Set<Preset> presets) {
		List<Preset> presetArrayList = new ArrayList<Preset>(presets);
		Collections.sort(presetArrayList, new Comparator<Preset>() {
			@Override
			public int compare(Preset o1, Preset o2) {
				return o1.getOrder() - o2.getOrder();
			}
		});

		return presetArrayList;
	}

	private boolean isEvent1() {
		return standByAfter == MOTION_EVENT_SETTING;
	}

	private void onClickTimeCell(View v) {
		// A cell with no tag does nothing when clicked.
		if (v != null && v.getTag() != null) {
			boolean controllerSpecific = false;
			// Event 1 edits TIME_DELAY_1 without a dusk-to-dawn option; standby edits TIME_DELAY_2
			// and offers it.
			TimeDelayConfigActivity.ConfigType delayWhich = TimeDelayConfigActivity.ConfigType.TIME_DELAY_1;
			if (!isEvent1()) {
				delayWhich = TimeDelayConfigActivity.ConfigType.TIME_DELAY_2;
				controllerSpecific = true;
			}

			// The picker opens preset to the values from the last showDuration and the current
			// dusk-to-dawn flag, in minute and second format.
			TimeDelayConfigActivity_.intent(getActivity()).hasDuskToDawn(controllerSpecific).configType(delayWhich)
					.title(getResources().getString(R.string.duration_title)).useHourMinSecFormat(false)
					.fullNightSelected(viewModelController.getItem().getControllerConfiguration().isDuskToDawnActive())
					.minuteSelected(minuteDelay).secondSelected(secondsDelay).start();
		}
	}

	@Override
	public void onSaveSelected() {
		// A device without dimming reports 255 when on and 0 when off; a dimmable one reports its
		// current item dim level.
		int dim = viewModelDevice.deviceIsOn() ? 255 : 0;
		if (viewModelDevice.getItem().supportDim()) {
			dim = viewModelDevice.getItem().dim();
		}
		// eventManager is inherited; the event carries EVENT_1 or EVENT_2 to match the mode.
		eventManager.post(new TargetConfiguredEvent(dim, viewModelDevice.getItem().color(), isEvent1() ? TargetConfiguredEvent.ControllerEvent.EVENT_1
				: TargetConfiguredEvent.ControllerEvent.EVENT_2));
		finish();
	}

	@Override
	public void onCancelSelected() {
		// Closes without posting any event.
		finish();
	}

	public void onEvent(PresetUpdateEvent event) {
		// Choosing a preset counts as an edit.
		saveCancelHelper.enableEditMode();
	}

	private boolean isTargetOn() {
		// Reads the stored configuration, not the live device state.
		ControllerConfiguration controllerConfiguration = viewModelController.getControllerConfiguration();

		int dimming = isEvent1() ? controllerConfiguration.getInitialDimming() : controllerConfiguration.getStandByDim();
		return dimming > 0;
	}

	/**
	 * OperableItemDetailsView callbacks that need no work on this screen.
	 */
	@Override
	public void refreshInfo() {

	}

	@Override
	public void loadViewComponents() {

	}

	@Override
	public void refreshColorInfo() {

	}

	@Override
	public void refresh() {
		// Only the on/off button reflects power state; dimmable items show the seek bar instead.
		if (!viewModelDevice.getItem().supportDim()) {
			powerOnOffButton.setSelected(viewModelDevice.deviceIsOn());
			powerOnOffButton.setText(getOnOffText(viewModelDevice.deviceIsOn()));
		}
	}

	private String getOnOffText(boolean isOn) {
		return getString(isOn ? R.string.on : R.string.off);
	}

	@Override
	public void groupMembersRemoved() {
	}

	@Override
	public void sceneRemoved() {
	}
}
