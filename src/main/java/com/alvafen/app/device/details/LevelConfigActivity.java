/*
 * Shows a level picker (a slider, a colour-temperature slider and four preset buttons) for one of
 * several config types and reports the chosen value when the user saves. The configType extra is
 * turned into four boolean flags in afterInject, and setupTitle, afterViews, configureMotionInfo
 * and the BLE test-mode paths all read those flags, so extras must be injected before afterInject
 * runs. setLevelValue keeps the label, slider, selectedLevelValue and preset highlight in step.
 * Any user edit puts saveCancelHelper into edit mode. For ECO_MOTION_SENSITIVITY the screen can
 * also push values to the device for a live test and puts the sensor back in AUTO mode on cancel
 * or destroy.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.EmptyMessageResponse;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.WhiteSeekBar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Acts as the save/cancel callback target that afterInject registers with saveCancelHelper.
 */
@EActivity(R.layout.activity_motion_level)
public class LevelConfigActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface {

    public static String TAG = "LevelConfigActivity";

    /**
     * Preset values for the four buttons. setLevelValue highlights a button only on an exact
     * match, so a slider value of 49 highlights none. VALUE_1 is the offset between the slider
     * range and configuredMaxValue in the dim-level case.
     */
    public static int VALUE_1 = 1;
    public static int VALUE_10 = 10;
    public static int VALUE_25 = 25;
    public static int VALUE_50 = 50;
    public static int MAX_VALUE = 100;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @ViewById(R.id.motion_level_top)
    protected TextView configuredTopLevel;

    /**
     * configuredTopLevelMotion and motionLevelConfigured are bound to the same view id, so
     * afterViews toggles the visibility of the same TextView that configureMotionInfo fills with
     * the disclaimer text.
     */
    @ViewById(R.id.motion_level_configured)
    protected TextView configuredTopLevelMotion;

    @ViewById(R.id.motion_level_configured)
    protected TextView motionLevelConfigured;
    @ViewById(R.id.level_type_name)
    protected TextView levelTypeName;
    @ViewById(R.id.level_selection)
    protected SeekBar levelSelection;
    /**
     * Its listener reports getTemperatureValue() rather than the raw progress.
     */
    @ViewById(R.id.level_selection_cct)
    protected WhiteSeekBar levelSelectionCCT;
    @ViewById(R.id.motion_level_value)
    protected TextView levelSected;
    @ViewById(R.id.motion_text)
    protected TextView motionTv;

    @ViewById(R.id.motion_10)
    protected Button button10;
    @ViewById(R.id.motion_25)
    protected Button button25;
    @ViewById(R.id.motion_50)
    protected Button button50;
    @ViewById(R.id.motion_100)
    protected Button button100;

    @ViewById(R.id.motion_level_default_values)
    protected View motionLevelButtons;

    @ViewById(R.id.dim_info_container)
    protected RelativeLayout configuredTopLevelInfoContainer;

    @ViewById(R.id.test_mode_container)
    protected View testModeContainer;

    /**
     * Test-mode toggle, shown and wired only for ECO_MOTION_SENSITIVITY.
     */
    @ViewById(R.id.test_mode_cell)
    protected CustomCellView_ testModeCell;

    @Bean
    protected EcoControllerDetailsViewModel ecoControllerDetailsViewModel;

    public enum ConfigType {
        MC_WONG_DIM_LEVEL,
        MC_WONG_MOTION_LEVEL,
        EVENT_1_DIM,
        EVENT_2_DIM,
        EVENT_1_CCT,
        EVENT_2_CCT,
        ECO_MOTION_SENSITIVITY,
        ECO_PHOTOCELL_SENSITIVITY
    }

    /**
     * Stays MC_WONG_DIM_LEVEL when the launching intent carries no configType extra.
     */
    @Extra
    public ConfigType configType = ConfigType.MC_WONG_DIM_LEVEL;

    /**
     * Set only in afterInject, and at most one is true. For the EVENT_* types all four are false,
     * so those types get the dim-level title and the light-level caption.
     */
    private boolean isEditingMcWongDimLevel = false;
    private boolean isEditingMcWongMotionLevel = false;
    private boolean isEditingEcoMotionSensitivity = false;
    private boolean isEditingEcoPhotocellSensitivity = false;

    /**
     * Starting value shown on the slider. Cancel in motion-sensitivity mode writes this value back
     * to the device.
     */
    @Extra
    protected int configuredLevel;
    /**
     * Read only in the dim-level case, where it caps the slider and the enabled presets. It is 0
     * when the extra is absent.
     */
    @Extra
    protected int configuredMaxValue;

    @Extra
    protected ItemLocator itemLocator;

    /**
     * Last value passed to setLevelValue. This is the value that onSaveSelected reports.
     */
    private int selectedLevelValue;

    private String title;

    /**
     * The flags read by setupTitle are already set here, because injection and afterInject run
     * before this method is reached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTitle();
        setActionBarTitle(title);
    }

    /**
     * Falls back to the dim-level title unless one of the motion or photocell flags is set.
     */
    protected void setupTitle() {
        title = getResources().getString(R.string.dim_level);
        if (isEditingMcWongMotionLevel) {
            title = getResources().getString(R.string.motion_level);
        } else if (isEditingEcoMotionSensitivity) {
            title = getResources().getString(R.string.motion_sensitivity_title);
        } else if (isEditingEcoPhotocellSensitivity) {
            title = getResources().getString(R.string.photocell_sensitivity_title);
        }
    }

    /**
     * Derives the type flags from configType. It must run after extras are injected.
     */
    @AfterInject
    protected void afterInject() {
        isEditingMcWongDimLevel = ConfigType.MC_WONG_DIM_LEVEL.equals(configType);
        isEditingMcWongMotionLevel = ConfigType.MC_WONG_MOTION_LEVEL.equals(configType);
        isEditingEcoMotionSensitivity = ConfigType.ECO_MOTION_SENSITIVITY.equals(configType);
        isEditingEcoPhotocellSensitivity = ConfigType.ECO_PHOTOCELL_SENSITIVITY.equals(configType);
        saveCancelHelper.init(this, this, getResources().getString(R.string.save));
    }

    /**
     * Sends only when editing motion sensitivity with the test toggle on, so the device follows
     * the picker live. The callback passed is null.
     */
    private void updateTestModeValue(int percentage) { // send to BLE event test
        if (isEditingEcoMotionSensitivity && testModeCell.getToggleSwitch().isChecked()) {
            ecoControllerDetailsViewModel.saveMotionValueBLEOnly(ecoControllerDetailsViewModel.getAviId(), percentage, null);
        }
    }

    /**
     * Runs after onCreate, so title is already computed. Each preset button, when clicked,
     * highlights itself, applies its value, sends the test value and enters edit mode, in that
     * order.
     */
    @AfterViews
    protected void afterViews() {

        levelTypeName.setText(title);
        if (isEditingMcWongDimLevel)
            motionLevelConfigured.setVisibility(View.VISIBLE);
        else
            motionLevelConfigured.setVisibility(View.GONE);
        motionLevelButtons.setVisibility(View.VISIBLE);

        // This initial highlight is replaced when configureMotionInfo calls setLevelValue with
        // configuredLevel.
        button100.setSelected(true);
        // In the dim-level case a preset is enabled only when configuredMaxValue is strictly
        // greater. For example, a max of 30 enables 10 and 25 and disables 50 and 100, and 100
        // needs a max above 100. Every other type enables all four presets.
        if(configuredMaxValue > VALUE_10 || !isEditingMcWongDimLevel) {
            button10.setEnabled(true);
        } else {
            button10.setEnabled(false);
        }
        button10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeButtonStateToPressed(button10);
                setLevelValue(VALUE_10);
                updateTestModeValue(VALUE_10);
                setEditingMode();

            }
        });
        if(configuredMaxValue > VALUE_25 || !isEditingMcWongDimLevel) {
            button25.setEnabled(true);
        } else {
            button25.setEnabled(false);
        }
        button25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeButtonStateToPressed(button25);
                setLevelValue(VALUE_25);
                updateTestModeValue(VALUE_25);
                setEditingMode();
            }
        });
        if(configuredMaxValue > VALUE_50 || !isEditingMcWongDimLevel) {
            button50.setEnabled(true);
        } else {
            button50.setEnabled(false);
        }
        button50.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeButtonStateToPressed(button50);
                setLevelValue(VALUE_50);
                updateTestModeValue(VALUE_50);
                setEditingMode();
            }
        });
        if(configuredMaxValue > MAX_VALUE || !isEditingMcWongDimLevel) {
            button100.setEnabled(true);
        } else {
            button100.setEnabled(false);
        }
        button100.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeButtonStateToPressed(button100);
                setLevelValue(MAX_VALUE);
                updateTestModeValue(MAX_VALUE);
                setEditingMode();
            }
        });
        levelSelection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setLevelValue calls setProgress itself, and that call fires this listener with
                // fromUser false. The guard therefore stops a loop and keeps programmatic changes
                // from entering edit mode.
                if (fromUser) {
                    setEditingMode();
                    setLevelValue(progress);
                    updateTestModeValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        levelSelectionCCT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setEditingMode();
                }
                // Runs on every change, including programmatic ones, and writes the temperature
                // value into levelSelection and selectedLevelValue as well.
                setLevelValue(levelSelectionCCT.getTemperatureValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        configureMotionInfo();
        testModeContainer.setVisibility(isEditingEcoMotionSensitivity ? View.VISIBLE : View.GONE);
        if(isEditingEcoMotionSensitivity) {
            // The toggle is unchecked before its listener is attached, so this reset sends nothing
            // to the device.
            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.setDoPing(false);
            ecoControllerDetailsViewModel.initialize(this.itemLocator);

            testModeCell.getToggleSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the toggle on sends TEST_MODE together with the current slider
                    // progress. Turning it off sends AUTO mode only.
                    if(isChecked) {
                        ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.TEST_MODE,
                                levelSelection.getProgress(), new EmptyMessageResponse());
                    } else {
                        ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(),
                                BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
                    }
                }
            });
        }
    }

    /**
     * Highlights exactly one of the four buttons, the one passed in.
     */
    private void changeButtonStateToPressed(Button button) {
        button10.setSelected(button10.equals(button) ? true : false);
        button25.setSelected(button25.equals(button) ? true : false);
        button50.setSelected(button50.equals(button) ? true : false);
        button100.setSelected(button100.equals(button) ? true : false);
    }

    /**
     * Sets the caption and the visibility of the dim-level info and loads the starting value. In
     * the dim-level case the slider runs from 0 to configuredMaxValue - 1. For example, with a max
     * of 80 and a level of 40 the slider range is 0..79 and it shows 40; with a level of 80 it
     * shows 79.
     */
    private void configureMotionInfo() {
        motionTv.setText(R.string.light_level_text);
        if(isEditingEcoMotionSensitivity) {
            motionTv.setText(R.string.sensitivity_percent);
        } else if(isEditingEcoPhotocellSensitivity) {
            motionTv.setText(R.string.sensitivity_percent);
        }
        configuredTopLevelInfoContainer.setVisibility(isEditingMcWongDimLevel ? View.VISIBLE : View.GONE);
        configuredTopLevel.setVisibility(isEditingMcWongDimLevel ? View.VISIBLE : View.GONE);
        setLevelValue(configuredLevel);
        if(isEditingMcWongDimLevel) {
            levelSelection.setMax(configuredMaxValue - VALUE_1);
            if (configuredMaxValue == configuredLevel) {
                // Adjust this case since the slider max value is always one less than the actual max
                setLevelValue(configuredLevel - VALUE_1);
            }
        }
        // With a max of 80 these show 79 and "80%". Both views are hidden unless the dim-level
        // flag is set.
        configuredTopLevel.setText(getString(R.string.motion_configured, configuredMaxValue - VALUE_1 + ""));
        configuredTopLevelMotion.setText(getString(R.string.level_disclamer, configuredMaxValue + "%"));
    }

    /**
     * Single point that updates the label, the slider, the stored value and the preset highlight.
     * A value matching no preset clears every highlight.
     */
    private void setLevelValue(int m) {
        levelSected.setText(m + "");
        levelSelection.setProgress(m);
        selectedLevelValue = m;

        button10.setSelected(m == VALUE_10 ? true : false);
        button25.setSelected(m == VALUE_25 ? true : false);
        button50.setSelected(m == VALUE_50 ? true : false);
        button100.setSelected(m == MAX_VALUE ? true : false);
    }

    /**
     * Enables edit mode only once, on the first edit.
     */
    private void setEditingMode() {
        if(!saveCancelHelper.isInEditMode())
            saveCancelHelper.enableEditMode();
    }

    /**
     * Hides any progress UI and closes the screen without posting a result.
     */
    protected void backToHome() {
        unpublishProgress();
        finish();
    }

    /**
     * Returns true for every item, so all menu selections are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToHome();
                return true;
        }
        return true;
    }

    /**
     * Only posts the type and value through eventManager. Nothing is sent to the device from this
     * method.
     */
    @Override
    public void onSaveSelected() {
        eventManager.post(new LevelConfiguredEvent(configType, selectedLevelValue, false));
        backToHome();
    }

    /**
     * If the toggle was on, unchecking it fires its listener, which sends AUTO mode. The original
     * configuredLevel is then written back with AUTO. Because the toggle is now off, onDestroy
     * sends nothing further.
     */
    @Override
    public void onCancelSelected() {
        if(isEditingEcoMotionSensitivity) {
            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.AUTO, configuredLevel, new EmptyMessageResponse());
        }
        backToHome();
    }

    /**
     * The toggle can still be on here only when the screen closes by save, up navigation or system
     * teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // save AUTO mode on exit to prevent from leaving the device in test mode
        if(isEditingEcoMotionSensitivity && testModeCell.getToggleSwitch().isChecked()) {
            AviOnLogger.d(TAG, "onDestroy saveModeBLEOnly");
            ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(),
                    BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
        }
    }
}
