/*
 * Android screen for building or editing one device schedule: a time window picked on a dial with
 * optional sunrise/sunset types, a set of weekdays, and a name, all held in the injected view
 * model until saved. Field injection and afterInject run first, initializing the view model and
 * starting the presenter. onCreate creates the dial model. afterViews then fills the views and
 * attaches listeners, so dial, day and preset input writes into the view model. Save validates,
 * flushes, and sends the schedule from a background method, which ends in close(), posting
 * ScheduleUpdatedEvent and finishing.
 */
package com.alvafen.app.device.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.CheckGroup;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.FontUtils;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.StringUtils;
import com.alvafen.util.ViewUtils;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Acts as the day group's listener, the dial's listener, the presenter's view and an event
 * subscriber, so view changes, presenter results and connection events all arrive here.
 */
@EActivity(R.layout.activity_device_schedule)
public class ScheduleConfigurationActivity extends AuthorizedAviOnActivity implements CheckGroup.OnSelectItemsListener<Day, CompoundButton>, DialModel.DialSelectionListener<Time>, ScheduleConfigurationContract.View, Subscriber {
    @ViewById(R.id.time_label) protected TextView timeLabel;
    @ViewById(R.id.name_label) protected TextView nameLabel;

    @ViewById(R.id.schedule_dial) protected DialView dial;
    @ViewById(R.id.days) protected DayCheckGroup days;
    @ViewById(R.id.save_button) protected TextView save;
    @ViewById(R.id.random) protected ImageButton random;

    /**
     * Holds the schedule being edited and its original copy, which updateSchedules compares
     * against and passes on.
     */
    @Bean protected ScheduleViewModel viewModel;
    @Bean protected ScheduleConfigurationPresenter scheduleConfigurationPresenter;
    @Bean protected OverlayDialogHelper overlayDialogHelper;

    /**
     * Identifies the schedule to edit; afterInject hands it to both the view model and the
     * presenter before any view exists.
     */
    @Extra protected int scheduleHashCode;
    /**
     * When non-null, the delete menu item is hidden and updateSchedules skips its early-exit
     * branches and always sends the schedule.
     */
    @Extra protected ItemLocator itemLocator;

    private static String TAG = "ScheduleConfigurationActivity";
    /**
     * Built in onCreate, not injected, so afterViews and onResumeFragments rely on onCreate having
     * run first.
     */
    private ScheduleDialModel dialModel;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_device_schedule, menu);
        return true;
    }

    /**
     * Called last in afterViews, after populate has already pushed stored values into the dial and
     * day group.
     */
    private void registerCallbacks() {
        dialModel.setOnDialSelectionListener(this);
        days.setListener(this);
        random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timing is cleared before random() applies the random preset, so no previous
                // start/end survives.
                viewModel.clearTiming();
                random();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save is silently ignored while scheduling is unavailable; the button is
                // normally disabled in that state too.
                if (viewModel.isSchedulingAvailable()) {
                    // Checks run in order: days, then name, then sun settings; only when all pass
                    // is the schedule flushed and sent, so a schedule with no days shows a toast
                    // and nothing is stored.
                    if (viewModel.getDays().isEmpty()) {
                        Toast.makeText(ScheduleConfigurationActivity.this, getString(R.string.schedule_error_no_days), Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.isNullOrEmpty(viewModel.getName())) {
                        // The name prompt cannot be cancelled and has only an OK button, so
                        // dismissing it always goes through the check below.
                        final EditText input = new AviOnEditText(getContext());
                        AlertDialog dialog = new CustomDialogBuilder(getContext())
                                .setTitle(R.string.schedule_name)
                                .setCustomView(input)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An empty answer shows an error and skips the save, but
                                        // the keyboard is still dismissed in both cases.
                                        if (!StringUtils.isNullOrEmpty(input.getText().toString())) {
                                            viewModel.setName(input.getText().toString());
                                            // Flush runs before updateSchedules, which reads the
                                            // schedule back from the view model on a background
                                            // thread.
                                            viewModel.flush(itemLocator);
                                            updateSchedules();
                                        } else
                                            Toast.makeText(ScheduleConfigurationActivity.this, getString(R.string.schedule_error_no_name), Toast.LENGTH_SHORT).show();

                                        KeyboardUtils.dismissKeyboard(getBaseContext(), input);
                                    }
                                }).create();
                        KeyboardUtils.showKeyboard(dialog);
                        dialog.show();
                    } else if (!checkSunConfigurationAvailability()) {
                        scheduleAndScenesHelper.showSunDialog();
                    } else {
                        viewModel.flush(itemLocator);
                        updateSchedules();
                    }
                }
            }
        });
        // Sets the save button's initial enabled state; onResumeFragments and connection events
        // refresh it later.
        disableRabUnsupportedOperations();

    }

    /**
     * Runs on the UI thread so the background updateSchedules can call it; the screen is kept on
     * for as long as the progress dialog is shown.
     */
    @UiThread
    protected void showProgressDialog(boolean show, String title, String message) {
        ScreenUtils.keepScreenON(TAG, this.getWindow(), show);
        showProgressDialog(this, show, title, message);
    }

    /**
     * Runs off the UI thread; every path except the "nothing to update" one ends in close(), which
     * finishes the activity.
     */
    @Background
    void updateSchedules() {
        showProgressDialog(true, getString(R.string.updating), getString(R.string.please_wait));
        AviOnLogger.d(TAG, "Start update schedules");

        // A schedule with no operable items is not sent at all, but close() still posts
        // ScheduleUpdatedEvent.
        if(!viewModel.getSchedule().getOperableItems().isEmpty()) {

            boolean shouldUpdateSunriseSunset = false;
            // Sunrise/sunset is reconfigured on each item only when the schedule uses sunrise or
            // sunset and hasSunriseSunset(true) also holds.
            if ((viewModel.getSchedule().isSunrise() || viewModel.getSchedule().isSunset()) && viewModel.hasSunriseSunset(true)) {
                shouldUpdateSunriseSunset = true;
            }

            if (shouldUpdateSunriseSunset) {
                for (OperableItem item : viewModel.getSchedule().getOperableItems()) {
                    scheduleAndScenesHelper.configureSunriseSunset(item);
                }
            }

            // Without a locator and without an original schedule, only the progress dialog is
            // hidden and the activity stays open.
            if (itemLocator == null && viewModel.getOriginalSchedule() == null) {
                // Nothing to update
                showProgressDialog(false, "", "");
            }else if(itemLocator == null && viewModel.getSchedule().equalsPeriod(viewModel.getOriginalSchedule())){
                 close();
            }else {
                OperableItem current = null;
                if (itemLocator != null)
                    current = viewModel.getSchedule().getOperableItems().get(0);

                // The boolean argument is true for an existing schedule, and the callback closes
                // the screen whatever response code comes back.
                scheduleAndScenesHelper.createOrUpdateSchedule(viewModel.getSchedule(), viewModel.getSchedule().getOperableItems(), !viewModel.isNewSchedule(), 0, viewModel.getOriginalSchedule(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode responseCode) {
                        close();
                    }
                });
            }
        }else{
            close();
        }
    }

    /**
     * Also reached from the background thread; showProgressDialog is marshalled to the UI thread
     * by its annotation.
     */
    private void close(){
        showProgressDialog(false, "","");
        eventManager.post(new ScheduleUpdatedEvent());
        ScheduleConfigurationActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_edit_schedule));
        dialModel = new ScheduleDialModel();
        // Registration is paired with the unregister in onDestroy; removing either leaves the
        // presenter subscribed or never subscribed.
        eventManager.register(scheduleConfigurationPresenter);
    }

    @AfterInject
    protected void afterInject() {
        // The view model is initialized here, before views bind, because afterViews and populate
        // read the schedule from it.
        viewModel.initialize(scheduleHashCode);
        scheduleConfigurationPresenter.setScheduleHashCode(scheduleHashCode);
        scheduleConfigurationPresenter.setView(this);
        scheduleConfigurationPresenter.start();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Redraws the dial and re-evaluates the save button each time the screen resumes.
        dialModel.reDraw();
        disableRabUnsupportedOperations();
    }

    @AfterViews
    protected void afterViews() {
        // A new schedule opens a non-cancellable naming prompt, with the view model's suggested
        // name shown as the hint.
        if(viewModel.isNewSchedule()) {
            setActionBarTitle(getString(R.string.title_new_schedule));
            final EditText input = new AviOnEditText(this);
            input.setHint(viewModel.getNewNameCandidate());
            AlertDialog dialog = new CustomDialogBuilder(this)
                    .setTitle(R.string.title_new_schedule)
                    .setSubTitle(R.string.new_schedule_subtitle)
                    .setCustomView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Blank input falls back to the hint, so accepting an empty field
                            // stores the suggested name.
                            viewModel.setName(!input.getText().toString().equals("") ? input.getText().toString() : input.getHint().toString());
                            nameLabel.setText(viewModel.getName());
                            KeyboardUtils.dismissKeyboard(getBaseContext(), input);
                        }
                    })
                    .create();
            KeyboardUtils.showKeyboard(dialog);
            dialog.setCancelable(false);
            dialog.show();
        }
        // Sun types must be on the dial model before configure() so the dial is first drawn with
        // them.
        dialModel.setSunrise(viewModel.getSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSchedule().getSunset());
        dial.configure(dialModel);
        days.addItems(Day.all());
        populate();
        registerCallbacks();
    }

    /**
     * The dial is only initialized when a timing exists; days are always applied, even an empty
     * selection.
     */
    private void populate() {
        nameLabel.setText(viewModel.getNameLabel());
        if (viewModel.hasTiming()) {
            resetDial();
            populateTiming(false);
        }
        populateDays();
    }

    /**
     * Copies sun types and start/end from the view model into the dial, making the view model the
     * single source for the dial's state.
     */
    private void resetDial() {
        dialModel.setSunrise(viewModel.getSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSchedule().getSunset());
        dialModel.initSelection(viewModel.getStartTime(), viewModel.getEndTime());
    }

    private void populateDays() {
        days.selectItems(viewModel.getDays());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Delete is enabled only while scheduling is available and shown only when no item locator
        // was passed.
        menu.findItem(R.id.menu_delete).setEnabled(viewModel.isSchedulingAvailable());
        menu.findItem(R.id.menu_delete).setVisible(itemLocator == null);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_edit_name:
                showEditName();
                return true;
            case R.id.menu_delete:
                scheduleConfigurationPresenter.deleteSchedule();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSelectedItemsChange(CheckGroup<Day, CompoundButton> group, List<Day> selectedDays) {
        // The change is stored first, then the group is re-selected from the view model so it
        // shows what the model kept.
        viewModel.setDays(selectedDays);
        populateDays();
    }

    @Override
    public void onDialSelection(Time start, Time end, SunsetSunriseType sunriseType, SunsetSunriseType sunsetType) {
        // Timing and sun types go to both the schedule and the dial model, so a later resetDial
        // keeps the chosen sun types.
        viewModel.setTiming(start, end);
        viewModel.getSchedule().setSunrise(sunriseType);
        viewModel.getSchedule().setSunset(sunsetType);
        dialModel.setSunrise(sunriseType);
        dialModel.setSunset(sunsetType);
        populateTiming(true);
    }

    /**
     * applySun is false when loading or clearing the dial and true after a user, random or preset
     * selection, and is passed through to the schedule's time label.
     */
    private void populateTiming(boolean applySun) {
        FontUtils.applyFont(timeLabel, FontUtils.Fonts.REGULAR);
        timeLabel.setText(viewModel.getSchedule().getTimeLabel(getResources(), applySun));
    }

    private void clearDialView() {
        dialModel.clearSelection();
        populateTiming(false);
    }

    /**
     * Captures the dial's current end and start before clearing, then uses them as the two
     * positions for the rotation animation.
     */
    private void random() {
        int from = dialModel.getTo();
        int to = dialModel.getFrom();
        dialModel.clearSelection();
        viewModel.setRandomPreset();
        resetDial();
        Animation rotate = dialModel.randomAnimation(from, to);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation ends, the dial is synced again from the view model and the
                // label is shown with sun settings applied.
                resetDial();
                populateTiming(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private boolean checkSunConfigurationAvailability() {
        // Returns true when no sun offsets are in use or the sun configuration is valid; for
        // example, offsets in use with an invalid configuration gives false.
        return !viewModel.hasSunriseSunset(false) || viewModel.isSunConfigurationValid();
    }

    @Click(R.id.schedule_preset_day)
    public void dayPreset() {
        onPreset(true);
    }

    @Click(R.id.schedule_preset_night)
    public void nightPreset() {
        onPreset(false);
    }

    /**
     * Unlike random(), a preset requires a valid sun configuration first; otherwise the sun dialog
     * is shown and nothing changes.
     */
    public void onPreset(final boolean day) {
        if (viewModel.isSunConfigurationValid()) {
            int from = dialModel.getTo();
            int to = dialModel.getFrom();
            dialModel.clearSelection();
            if (day)
                viewModel.setDayPreset();
            else
                viewModel.setNightPreset();
            resetDial();
            Animation rotate = dialModel.randomAnimation(from, to);
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetDial();
                    populateTiming(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            scheduleAndScenesHelper.showSunDialog();
        }
    }

    /**
     * The save button's enabled state follows isSchedulingAvailable on every call.
     */
    private void disableRabUnsupportedOperations(){
        ViewUtils.enableDisableView(save, viewModel.isSchedulingAvailable());
    }

    @Override
    public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: "+ event.isConnected());
        disableRabUnsupportedOperations();
    }


    @Override
    protected void onDestroy(){
        eventManager.unregister(scheduleConfigurationPresenter);
        super.onDestroy();
    }

    @Override
    public void showDeletingScheduleOverlay(String message) {
        overlayDialogHelper.showDeleteDialog(getFragmentManager(), message);
    }

    @Override
    public void hideDeletingScheduleDialog(OverlayDialogHelper.DialogCallback callback) {
        overlayDialogHelper.hideDialog(callback);
    }

    @Override
    public void terminate() {
        finish();
    }

    @UiThread
    @Override
    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Click(R.id.edit_name)
    public void editName(){
        showEditName();
    }

    /**
     * Unlike the save prompt, this editor can be cancelled and stores the text as typed, including
     * an empty name.
     */
    private void showEditName(){
        final EditText input = new AviOnEditText(this);
        input.setText(viewModel.getName());
        CustomDialogBuilder builder = new CustomDialogBuilder(this)
                .setTitle(R.string.schedule_name)
                .setCustomView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewModel.setName(input.getText().toString());
                nameLabel.setText(viewModel.getName());
                KeyboardUtils.dismissKeyboard(getBaseContext(), input);
            }

        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KeyboardUtils.dismissKeyboard(getBaseContext(), input);
            }
        });
        AlertDialog dialog = builder.create();
        KeyboardUtils.showKeyboard(dialog);
        dialog.show();
    }

    /**
     * Gives the anonymous listeners the activity as a context, since inside them `this` is the
     * listener.
     */
    private Context getContext(){
        return this;
    }
}
