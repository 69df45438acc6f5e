/*
 * Shows and controls one item's countdown timer: the user picks hours and minutes on two wheels
 * and an on, off or flash action, then starts or stops it with one button. State lives in
 * CountdownViewModel, initialized from the ItemLocator extra. Remaining and total time come from
 * countdownService, whose ticks arrive as local broadcasts filtered by identifier. Starting or
 * stopping updates the view model, the service, the BLE service and the changes service in a fixed
 * order. Receivers and the event manager are registered in onResumeFragments and released in
 * onPause, so updates reach the screen only while it is resumed; updateCounter redraws everything
 * from view model and service state.
 */
package com.alvafen.app.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapter.NumericWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;
import com.alvafen.util.HoloCircularTimer;
import com.alvafen.util.NavigationUtils;
import com.alvafen.util.ViewUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("unused")
@EActivity(R.layout.activity_countdown)
public class CountdownActivity extends AuthorizedAviOnActivity implements Subscriber {

    private static String TAG = "CountdownActivity";

    @ViewById protected TextView time;
    @ViewById(R.id.time_seconds) protected TextView timeSeconds;
    @ViewById(R.id.hour_letter) protected TextView hourLetter;
    @ViewById(R.id.minute_letter) protected TextView minuteLetter;
    @ViewById protected ImageView pause;
    @ViewById(R.id.start_stop) protected Button startStop;
    @ViewById protected View buttons;
    @ViewById protected Button on;
    @ViewById protected Button off;
    @ViewById protected Button flash;
    @ViewById protected HoloCircularTimer countdown;
    @ViewById protected WheelVerticalView hour;
    @ViewById protected WheelVerticalView minute;
    @ViewById(R.id.timer_selector_layout) protected LinearLayout timerSelectorLayout;
    @ViewById(R.id.timer_counter_layout) protected RelativeLayout timerCounterLayout;

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator itemLocator;

    @Bean
    protected CountdownViewModel viewModel;

    private EventManager eventManager = new EventManager();

    /**
     * Elapsed fraction of the countdown, 0 to 1, passed to the circular timer. It is kept between
     * updateCounter calls, so when countdownService is null the last value is drawn again.
     */
    private float progress = 0;
    private long remainingSeconds = 0L;
    /**
     * refreshView runs on every resume. Without this guard, the on button's width would grow by
     * another 25% each time the scene layout was applied.
     */
    private boolean sceneLayoutApplied = false;


    /**
     * Every countdown broadcast reaches this receiver. Only ticks whose identifier extra equals
     * the view model's identifier are handled; a missing identifier is ignored.
     */
    private BroadcastReceiver countDownBroadcast = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String identifier = intent.getStringExtra("com.alvafen.app.countdown_extra_name");
            if (identifier != null && identifier.equals(viewModel.getIdentifier())) {
                onTickReceived(intent);

            }
        }
    };

    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The entity id is only logged. Any model-updated broadcast redraws the counter,
            // whichever entity changed.
            int avionId = intent.getExtras().getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            AviOnLogger.d(TAG, "changesBroadcastReceiver call: " + avionId);

            AviOnLogger.d(TAG, "updateCountdown call from CountdownActivity");
            updateCounter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_countdown));

        // initService is a background method, so starting CountdownService_ does not run on the
        // main thread.
        initService();
    }

    @Background
    protected void initService() {
        startService(new Intent(this, CountdownService_.class));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // These registrations are undone in onPause, so ticks and model updates received while
        // paused are lost. The redraw on resume catches up from the service state.
        eventManager.register(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(countDownBroadcast, new IntentFilter("com.alvafen.app.countdown_br"));
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));

        // Skips the redraw when views are not yet bound; afterViews does the first draw in that
        // case.
        if (time != null) {
            refreshView();
        }

        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(countDownBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver);
    }


    @AfterInject
    protected void afterInject() {
        // Runs during injection, before views exist, so the view model is ready before the first
        // refreshView.
        viewModel.initialize(itemLocator);
    }


    @AfterViews
    void afterViews() {
        refreshView();
    }

    @UiThread
    protected void refreshView() {

        Typeface typeface = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);

        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_item);
        hourAdapter.setTextTypeface(typeface);
        hourAdapter.setItemTextResource(R.id.wheel_item_text);
        hour.setViewAdapter(hourAdapter);
        hour.setCyclic(true);

        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minuteAdapter.setItemResource(R.layout.wheel_item);
        minuteAdapter.setTextTypeface(typeface);
        minuteAdapter.setItemTextResource(R.id.wheel_item_text);
        minute.setViewAdapter(minuteAdapter);
        minute.setCyclic(true);
        minute.setCurrentItem(1);

        FontUtils.applyFont(hourLetter, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(minuteLetter, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(time, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(timeSeconds, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(startStop, FontUtils.Fonts.LIGHT);

        if (viewModel.isScene() && !sceneLayoutApplied) {
            sceneLayoutApplied = true;
            flash.setVisibility(View.GONE);
            on.setBackgroundResource(R.drawable.bg_selector_on_off_right);
            // For scenes the flash button is hidden and on is widened by 1.25, e.g. 200 px becomes
            // 250. The same LayoutParams object is then given to off, so both share that width.
            ViewGroup.LayoutParams lp = on.getLayoutParams();
            lp.width *= 1.25;
            on.setLayoutParams(lp);
            off.setLayoutParams(lp);
        }

        initialState();

        updateCounter();
        checkPermissions();
    }

    /**
     * Nested small and sup tags wrap each unit letter, so Html.fromHtml draws h, m and s as small
     * raised suffixes after the digits.
     */
    static final String SUP_SMALL_INIT = "<small><sup><small><small>";
    static final String SUP_SMALL_CLOSE = "</small></sup></small></small>";

    /**
     * Puts the controls in the idle state: counter hidden, off selected, button labelled Start. It
     * does not show the selector; updateCounter decides that.
     */
    private void initialState() {

        timerCounterLayout.setVisibility(View.GONE);
        off.setSelected(true);
        on.setSelected(false);
        flash.setSelected(false);
        startStop.setEnabled(true);
        // Enabling the button just above would otherwise ignore a missing countdown permission.
        checkPermissions();
        startStop.setSelected(true);
        startStop.setText(R.string.start);
    }

    @Click
    void on() {
        if (!viewModel.isActiveCountdown()) {
            on.setSelected(true);
            off.setSelected(false);
            flash.setSelected(false);
        }
    }

    @Click
    void off() {
        if (!viewModel.isActiveCountdown()) {
            on.setSelected(false);
            off.setSelected(true);
            flash.setSelected(false);
        }
    }

    @Click
    void flash() {
        if (!viewModel.isActiveCountdown()) {
            on.setSelected(false);
            off.setSelected(false);
            flash.setSelected(true);
        }
    }

    @UiThread
    void updateCounter() {

        if (viewModel.isActiveCountdown()) {
            countdown.setProgressBackgroundColor(getResources().getColor(R.color.main));
            timerSelectorLayout.setVisibility(View.GONE);
            timerCounterLayout.setVisibility(View.VISIBLE);

            switch (viewModel.getCountdownAction()){
                case ON:
                    off.setSelected(false);
                    on.setSelected(true);
                    flash.setSelected(false);
                    break;
                case OFF:
                    off.setSelected(true);
                    on.setSelected(false);
                    flash.setSelected(false);
                    break;
                case FLASH:
                    off.setSelected(false);
                    on.setSelected(false);
                    flash.setSelected(true);
                    break;
            }
        } else {
            countdown.setProgressBackgroundColor(getResources().getColor(R.color.white));
            timerSelectorLayout.setVisibility(View.VISIBLE);
            timerCounterLayout.setVisibility(View.GONE);
        }

        if (countdownService != null) {
            long remainingTime = countdownService.getRemainingMillis(viewModel.getItem());
            long totalTime = countdownService.getTotalMillis(viewModel.getItem());

            // A remaining time of -1 leaves the button label unchanged.
            if (remainingTime != -1) {
                if (countdownService.isTimerActive(viewModel.getItem())) {
                    startStop.setText(R.string.stop);
                } else {
                    startStop.setText(R.string.start);
                }
            }

            if (viewModel.isActiveCountdown()) {

                Float remaining = new Float(remainingTime);
                Float total = new Float(totalTime);

                progress = 1 - (remaining / total);

                // Integer division drops leftover milliseconds, so 1,999 ms shows as 1 second.
                remainingSeconds = remainingTime / 1000;

                if (remainingSeconds >= 3600) {
                    time.setText(Html.fromHtml(
                            String.format("%02d", (int) remainingSeconds / 3600)
                                    + SUP_SMALL_INIT + "h" + SUP_SMALL_CLOSE
                                    + String.format("%02d", remainingSeconds / 60 % 60)
                                    + SUP_SMALL_INIT + "m" + SUP_SMALL_CLOSE));
                    // Seconds are not zero-padded here, so 7 seconds shows as 7, not 07.
                    timeSeconds.setText(String.valueOf(remainingSeconds % 60));
                    timeSeconds.setVisibility(View.VISIBLE);
                } else {
                    time.setText(Html.fromHtml(
                            String.format("%02d", remainingSeconds / 60 % 60)
                                    + SUP_SMALL_INIT + "m" + SUP_SMALL_CLOSE
                                    + String.format("%02d", remainingSeconds % 60)
                                    + SUP_SMALL_INIT + "s" + SUP_SMALL_CLOSE));
                    timeSeconds.setText("");
                    timeSeconds.setVisibility(View.GONE);
                }
            } else {
                progress = 0;
                time.setText("00:00");
                timeSeconds.setText("");
                timeSeconds.setVisibility(View.GONE);
            }
        }

        // Runs even when countdownService is null, redrawing the stored progress.
        countdown.setProgress(progress);
        Log.i(TAG, "Progress: " + progress);
    }

    @UiThread
    void onTickReceived(Intent intent) {
        long remaining = intent.getLongExtra("com.alvafen.app.countdown_extra_millis", 0);
        if (remaining == 0) {
            viewModel.updateCountdown(0L, 0L, false);
            initialState();
        }
        updateCounter();
    }

    @Click(value = R.id.start_stop)
    public void startStop() {
        if (!countdownService.isTimerActive(viewModel.getItem())) {

            long totalSeconds = hour.getCurrentItem() * 3600 + minute.getCurrentItem() * 60;

            if (totalSeconds != 0) {
                countdownService.startNewCountdown(viewModel.getItem(), totalSeconds);
                viewModel.updateCountdown(totalSeconds, totalSeconds, true);
                getBLEService().countdown(viewModel.getAviId(), hour.getCurrentItem(), minute.getCurrentItem(), getAction());
                session.save();
                getChangesService().countdownCreate(viewModel.getItem());
            } else {
                Toast.makeText(this, R.string.invalid_time, Toast.LENGTH_SHORT).show();

            }
        } else {

            startStop.setText(R.string.start);
            viewModel.updateCountdown(0L, 0L, false);
            countdownService.stopTimer(viewModel.getItem());
            updateCounter();
            initialState();
            getBLEService().resetCountdown(viewModel.getAviId());
            getChangesService().countdownDelete(viewModel.getItem());
        }
    }

    /**
     * Starts from OFF, switches to ON if on is selected, and FLASH wins if flash is selected. It
     * returns what setCountdownAction returns, so the view model also stores the action sent to
     * the device.
     */
    private BluetoothLeService.CountdownAction getAction() {
        BluetoothLeService.CountdownAction action = BluetoothLeService.CountdownAction.OFF;

        action = on.isSelected() ? BluetoothLeService.CountdownAction.ON : action;
        action = flash.isSelected() ? BluetoothLeService.CountdownAction.FLASH : action;
        return viewModel.setCountdownAction(action);
    }


    private void backToHome() {
        NavigationUtils.navigateParent(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            backToHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends the view model's update notification each time the screen leaves view.
        viewModel.notifyUpdateModel();
    }


    /**
     * Start/Stop is usable only when permissionsManager allows a countdown for this item. It is
     * rechecked after every step that might re-enable the button and on connection or credential
     * events.
     */
    private void checkPermissions() {
        boolean isCountdownAvailable = permissionsManager.isCountdownAvailable(viewModel.getItem());
        ViewUtils.enableDisableView(startStop, isCountdownAvailable);
    }


    @Override
    public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
        checkPermissions();
    }

    public void onEvent(UpdateCredentialsEvent event) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating permissions...");
        checkPermissions();
    }

}
