/*
 * Lets the user pick a delay on hour, minute and second wheels or, when hasDuskToDawn is set,
 * choose a dusk-to-dawn mode that greys out and disables the wheels. Launch values arrive as
 * extras. afterViews sets the hour limit from configType and calls refreshClock, which builds each
 * wheel's adapter and a scroll listener; the listener turns on save when a wheel leaves its launch
 * value and snaps minutes and seconds to 0 at the top hour. onStart turns save off, onResume then
 * sets up the mode controls, and saving posts a TimeDelayConfiguredEvent with the wheel positions
 * before finishing.
 */
package com.alvafen.app.device.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapter.NumericWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_time_delay)
public class TimeDelayConfigActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface {

    public static String TAG = "TimeDelayConfigActivity";
    /**
     * Hour-wheel caps: TIME_DELAY_1 allows hours 0 to 9, TIME_DELAY_2 hours 0 to 2 (chosen in
     * afterViews).
     */
    private static final int MAX_DELAY_1 = 9;
    private static final int MAX_DELAY_2 = 2;

    @ViewById(R.id.hour)
    protected WheelVerticalView hourWheel;
    @ViewById(R.id.hour_indicator)
    protected TextView hourIndicatorTv;
    @ViewById(R.id.minute)
    protected WheelVerticalView minuteWheel;
    @ViewById(R.id.second)
    protected WheelVerticalView secondWheel;
    @ViewById(R.id.dusk_to_dawn)
    protected LinearLayout duskToDawnControl;
    @ViewById(R.id.dusk_to_dawn_indicator)
    protected ImageView duskToDawnIndicator;
    /**
     * Every view nested in this container is enabled or disabled together by enableTimePicker.
     */
    @ViewById(R.id.container)
    protected LinearLayout timeContainer;
    @ViewById(R.id.custom_timer)
    protected LinearLayout customControl;
    @ViewById(R.id.custom_indicator)
    protected ImageView customTimerIndicator;
    @ViewById(R.id.delay_time_name)
    protected TextView titleTv;
    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Extra
    protected ItemLocator locator;
    /**
     * The three launch values are the baseline that the scroll listeners compare against; they are
     * never updated while scrolling.
     */
    @Extra
    public int hourSelected = 0;
    @Extra
    public int minuteSelected = 0;
    @Extra
    public int secondSelected = 0;
    /**
     * True means dusk-to-dawn mode with the wheels disabled; onTimeTypeSelected flips it and
     * onSaveSelected sends it.
     */
    @Extra
    public boolean fullNightSelected = true;
    @Extra
    public ConfigType configType = ConfigType.TIME_DELAY_1;
    @Extra
    public String title = "";
    /**
     * When false, the hour wheel is hidden and the minute wheel runs 00 to 99 instead of 00 to 59.
     */
    @Extra
    public boolean useHourMinSecFormat = true;
    @Extra
    protected boolean hasDuskToDawn = false;

    private antistatic.spinnerwheel.WheelScrollListener hourScrollListener;
    private antistatic.spinnerwheel.WheelScrollListener minuteScrollListener;
    private antistatic.spinnerwheel.WheelScrollListener secondScrollListener;

    /**
     * Only ever set to true, each at the same moment that save is turned on.
     */
    private boolean hourModified = false;
    private boolean minuteModified = false;
    private boolean secondModified = false;

    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minuteAdapter;
    private NumericWheelAdapter secondAdapter;

    /**
     * Highest value of the hour wheel; reaching it resets the lower wheels to zero.
     */
    private int delayMaxTime = MAX_DELAY_1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected, which finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @AfterInject
    protected void afterInject() {
        // Runs before the views exist, so the helper is ready before onStart calls disableEditMode
        // on it.
        saveCancelHelper.init(this, this, getString(R.string.save));
    }

    @AfterViews
    protected void afterViews() {
        setActionBarTitle(title);
        // delayMaxTime must be set before refreshClock, because setHourWheel sizes the hour
        // adapter as 0..delayMaxTime.
        if (ConfigType.TIME_DELAY_2.equals(configType)) {
            delayMaxTime = MAX_DELAY_2;
        }
        // Only hidden: the hour wheel is still loaded with hourSelected and its position is still
        // sent on save.
        if(!useHourMinSecFormat) {
            hourWheel.setVisibility(View.GONE);
            hourIndicatorTv.setVisibility(View.GONE);
        }
        titleTv.setText(title);
        refreshClock(hourSelected, minuteSelected, secondSelected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The indicator is first set to the opposite of fullNightSelected, and the toggle below
        // flips it back. With fullNightSelected true: indicator GONE, the toggle takes the else
        // branch, shows it, disables the wheels and turns save on.
        if (hasDuskToDawn) {
            duskToDawnControl.setVisibility(View.VISIBLE);
            customControl.setVisibility(View.VISIBLE);
            duskToDawnIndicator.setVisibility(fullNightSelected ? View.GONE : View.VISIBLE);
            onTimeTypeSelected(null);
        } else {
            duskToDawnControl.setVisibility(View.GONE);
            customControl.setVisibility(View.GONE);
        }
    }

    @UiThread
    public void onTimeTypeSelected(final View v) {
        // Indicator visibility is the mode state: visible means dusk-to-dawn. v is not read, so
        // onResume can pass null.
        if (duskToDawnIndicator.getVisibility() == View.VISIBLE) {
            // Passing false does nothing, because setEditingMode only ever turns edit mode on.
            setEditingMode(false);
            duskToDawnIndicator.setVisibility(View.GONE);
            customTimerIndicator.setVisibility(View.VISIBLE);
            timeContainer.setBackgroundResource(R.color.white);
            enableTimePicker(true);
            fullNightSelected = false;
        } else {
            setEditingMode(true);
            duskToDawnIndicator.setVisibility(View.VISIBLE);
            customTimerIndicator.setVisibility(View.GONE);
            enableTimePicker(false);
            fullNightSelected = true;
        }
    }

    private void enableTimePicker(boolean enable) {
        timeContainer.setBackgroundResource(enable ? R.color.white : R.color.grey_53_opacity);
        enableEnableControls(enable, timeContainer);
    }

    /**
     * Depth-first walk that enables or disables every descendant, but not vg itself.
     */
    private void enableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                enableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so in dusk-to-dawn mode the toggle in onResume turns save
        // back on.
        saveCancelHelper.disableEditMode();
    }

    @UiThread
    protected void refreshClock(final int hourTmp, final int minuteTmp, final int secondTmp) {

        // Builds hourAdapter. On the first call hourScrollListener is still null at that point;
        // the listener is attached further down.
        setHourWheel(true);
        // Each call creates new adapters and listeners. Every change away from hourSelected turns
        // save on; moving back does not turn it off.
        hourScrollListener = new antistatic.spinnerwheel.WheelScrollListener() {
            @Override
            public void onScrollChanged() {
                int hour = hourWheel.getCurrentItem();
                if (hourSelected != hour) {
                    // Reaching the top hour snaps minutes and seconds to 0, so the longest delay is
                    // exactly delayMaxTime:00:00, e.g. 09:00:00. This path also marks the hour as
                    // modified.
                    if (hourWheel.getCurrentItem() == delayMaxTime && minuteWheel.getCurrentItem() >= -1) {
                        minuteWheel.setCurrentItem(0);
                        secondWheel.setCurrentItem(0);
                        hourModified = true;
                        setEditingMode(hourModified);
                    } else {
                        hourModified = true;
                        setEditingMode(hourModified);
                    }
                }
            }
        };
        hourAdapter.setOnScrollListener(hourScrollListener);
        hourWheel.setViewAdapter(hourAdapter);
        // Cyclic, so scrolling past delayMaxTime wraps back to 00.
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(hourTmp);

        minuteAdapter = setMinuteSecondWheel(true, minuteWheel, true);

        minuteScrollListener = new antistatic.spinnerwheel.WheelScrollListener() {
            @Override
            public void onScrollChanged() {
                // At the top hour any minute move resets minutes and seconds to 0. Otherwise a
                // change from minuteSelected turns on save.
                if (hourWheel.getCurrentItem() == delayMaxTime && minuteWheel.getCurrentItem() >= -1 && secondWheel.getCurrentItem() >= -1) {
                    minuteWheel.setCurrentItem(0);
                    secondWheel.setCurrentItem(0);
                } else if (minuteSelected != minuteWheel.getCurrentItem()) {
                    minuteModified = true;
                    setEditingMode(minuteModified);
                }
            }
        };
        minuteAdapter.setOnScrollListener(minuteScrollListener);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(minuteTmp);

        secondAdapter = setMinuteSecondWheel(true, secondWheel, false);

        secondScrollListener = new antistatic.spinnerwheel.WheelScrollListener() {
            @Override
            public void onScrollChanged() {
                // At the top hour seconds stay at 0, so with TIME_DELAY_2 the longest value is
                // 02:00:00.
                if (hourWheel.getCurrentItem() == delayMaxTime && minuteWheel.getCurrentItem() >= -1) {
                    secondWheel.setCurrentItem(0);
                } else if (secondSelected != secondWheel.getCurrentItem()) {
                    secondModified = true;
                    setEditingMode(secondModified);
                }
            }
        };
        secondAdapter.setOnScrollListener(secondScrollListener);
        secondWheel.setViewAdapter(secondAdapter);
        secondWheel.setCyclic(true);
        secondWheel.setCurrentItem(secondTmp);
    }

    private void setHourWheel(final boolean isEnabled) {
        final Typeface fontLight = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        // Hours are shown two digits wide, e.g. 0..9 as 00..09 for TIME_DELAY_1.
        hourAdapter = new NumericWheelAdapter(this, 0, delayMaxTime, "%02d");
        hourAdapter.setOnScrollListener(hourScrollListener);
        hourAdapter.setItemResource(R.layout.scene_wheel_item);
        if (isEnabled) {
            hourWheel.setEnabled(true);
            hourAdapter.setItemResource(R.layout.scene_wheel_item);
        } else {
            hourWheel.setEnabled(false);
            hourAdapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }
        hourAdapter.setTextTypeface(fontLight);
        hourAdapter.setItemTextResource(R.id.wheel_item_text);
        hourAdapter.setTextColor(R.color.black);
    }

    private NumericWheelAdapter setMinuteSecondWheel(final boolean isEnabled, final WheelVerticalView wheel, boolean useMinute2digits) {
        final Typeface fontLight = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        // Only the minute wheel, and only with the hour wheel hidden, runs to 99 (e.g. 75 minutes
        // shows as 75). Seconds always end at 59.
        int wheelEndItem = (useMinute2digits && !useHourMinSecFormat) ? 99 : 59;
        final NumericWheelAdapter adapter = new NumericWheelAdapter(this, 0, wheelEndItem, "%02d");
        if (isEnabled) {
            wheel.setEnabled(true);
            adapter.setItemResource(R.layout.scene_wheel_item);
        } else {
            wheel.setEnabled(false);
            adapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }
        adapter.setTextTypeface(fontLight);
        adapter.setItemTextResource(R.id.wheel_item_text);
        adapter.setTextColor(R.color.black);
        return adapter;
    }

    protected void backToHome() {
        // Hides any progress UI before closing. No result is set, so callers learn of a save only
        // through the posted event.
        unpublishProgress();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToHome();
                break;
        }

        // Every menu item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onSaveSelected() {
        // Sends the raw wheel positions, even in dusk-to-dawn mode where the wheels are disabled,
        // together with the mode flag.
        eventManager.post(new TimeDelayConfiguredEvent(
                configType,
                hourWheel.getCurrentItem(),
                minuteWheel.getCurrentItem(),
                secondWheel.getCurrentItem(),
                fullNightSelected,
                false));
        backToHome();
    }

    @Override
    public void onCancelSelected() {
        backToHome();
    }

    private void setEditingMode(boolean inEditingMode) {
        // The isInEditMode check avoids enabling twice; nothing here ever disables edit mode.
        if (!saveCancelHelper.isInEditMode() && inEditingMode) {
            saveCancelHelper.enableEditMode();
        }
    }

    /**
     * Picks the hour cap in afterViews and is passed back unchanged in the event.
     */
    public enum ConfigType {
        TIME_DELAY_1,
        TIME_DELAY_2;
    }

}
