/*
 * Custom LinearLayout with a two-button fan mode toggle and a fan speed seek bar, which reports
 * user changes through an optional FanControlsChangedListener. The child fields are bound from
 * layout_fan_controls before initListeners runs, so no listener code may run before that binding.
 * A click or a setter leaves exactly one mode button selected. The dim layout and seek bar are
 * marked selected while the speed is above zero. The programmatic setters update the display
 * without calling the listener.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.layout_fan_controls)
public class FanControlsView extends LinearLayout {
    @ViewById(R.id.fan_mode_toggle)
    protected LinearLayout fanModeToggleLayout;
    @ViewById(R.id.mode_down)
    protected Button modeDownButton;
    @ViewById(R.id.mode_up)
    protected Button modeUpButton;
    @ViewById(R.id.fan_dim_layout)
    protected LinearLayout fanDimLayout;
    @ViewById(R.id.fan_off_image)
    protected ImageView fanOffImage;
    @ViewById(R.id.fan_on_image)
    protected ImageView fanOnImage;
    @ViewById(R.id.fan_item_dim)
    protected SeekBar fanSpeedSeekbar;
    /**
     * May be null; every callback checks for it, so events that happen before a listener is set
     * are dropped.
     */
    protected FanControlsChangedListener fanControlsChangedListener;

    public FanControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FanControlsView(Context context) {
        super(context);
    }

    @AfterViews
    protected void initListeners() {
        modeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is updated before the callback, so the listener sees the toggle
                // already switched.
                modeDownButton.setSelected(true);
                modeUpButton.setSelected(false);

                if (fanControlsChangedListener != null) {
                    fanControlsChangedListener.onModeDownSelected();
                }
            }
        });

        modeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeDownButton.setSelected(false);
                modeUpButton.setSelected(true);

                if (fanControlsChangedListener != null) {
                    fanControlsChangedListener.onModeUpSelected();
                }
            }
        });

        fanSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touch-driven changes notify the listener; setProgress from setFanSpeed
                // arrives with fromUser false and is ignored here.
                if (fromUser) {
                    initSeekbar();
                    if (fanControlsChangedListener != null) {
                        fanControlsChangedListener.onFanSpeedChanged(progress);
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
    }

    /**
     * Selected state follows the speed: progress 0 unselects both views, and progress 1 or more
     * selects them.
     */
    private void initSeekbar() {
        fanDimLayout.setSelected(getFanSpeed() > 0);
        fanSpeedSeekbar.setSelected(getFanSpeed() > 0);
    }

    /**
     * Passes the enabled state to each child control, because a LinearLayout does not pass it down
     * to its children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fanOffImage.setEnabled(enabled);
        fanOnImage.setEnabled(enabled);
        fanDimLayout.setEnabled(enabled);
        fanSpeedSeekbar.setEnabled(enabled);
        fanModeToggleLayout.setEnabled(enabled);
        modeDownButton.setEnabled(enabled);
        modeUpButton.setEnabled(enabled);
    }

    /**
     * Only the dim layout follows; the seek bar and mode buttons keep their own selected state.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        fanDimLayout.setSelected(selected);
    }

    /**
     * Updates the display only, without calling the listener.
     */
    public void setFanModeDown() {
        modeDownButton.setSelected(true);
        modeUpButton.setSelected(false);
    }

    public void setFanModeUp() {
        modeDownButton.setSelected(false);
        modeUpButton.setSelected(true);
    }

    /**
     * Moves the bar and refreshes its selected state without notifying the listener; for example,
     * setFanSpeed(0) unselects the dim layout.
     */
    public void setFanSpeed(int speed) {
        fanSpeedSeekbar.setProgress(speed);
        initSeekbar();
    }

    public int getFanSpeed() {
        return fanSpeedSeekbar.getProgress();
    }

    public void setFanControlsChangedListener(FanControlsChangedListener fanControlsChangedListener) {
        this.fanControlsChangedListener = fanControlsChangedListener;
    }

    /**
     * Package-private callback; fanSpeed is the seek bar progress at the moment the user moved it.
     */
    interface FanControlsChangedListener {
        void onModeDownSelected();

        void onModeUpSelected();

        void onFanSpeedChanged(int fanSpeed);
    }
}
