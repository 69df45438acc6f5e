/*
 * Shows one item's transition settings (an enable switch, a duration picked on hour, minute and
 * second wheels, and a start mode of from off, from last status or from a chosen scene) and saves
 * them through TransitionViewModel. updateView loads either the model's working transition or its
 * base transition into the widgets, refreshClock rebuilds the three wheels and their scroll
 * listeners, and enableDisableElements restyles the wheels and start options to match the switch.
 * Any user change puts SaveCancelHelper into edit mode. Save copies the widget state into the
 * working transition and asks the view model to store it, and membersUpdateComplete announces the
 * change and closes the screen once the saving dialog is hidden. Cancel drops the edits and
 * redisplays the base transition.
 */
package com.alvafen.app.device.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapter.NumericWheelAdapter;
import antistatic.spinnerwheel.WheelScrollListener;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.device.list.ScenesSelectionActivity_;
import com.alvafen.app.device.scena.TransitionViewModel;
import com.alvafen.app.group.MembersView;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Activity that lets the user view and edit the transition of an item.
 */
@EActivity(R.layout.activity_transition_detail)
public class TransitionsDetailActivity extends AuthorizedAviOnActivity
        implements SaveCancelHelper.SaveCancelInterface, MembersView, Subscriber
{
    @SuppressWarnings("unused")
    private static String TAG = TransitionsDetailActivity.class.getSimpleName();

    /**
     * Used to wrap a stored duration to less than one day before it is split into wheel values.
     */
    private final static int SECONDS_PER_DAY = 24 * 60 * 60;
    private final static int SECONDS_PER_HOUR = 60 * 60;
    private final static int SECONDS_PER_MINUTE = 60;

    @App
    protected AviOnApplication app;

    /**
     * Identifies the item whose transition is edited; it is passed both to the view model and to
     * the scene selection screen.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator locator;

    /**
     * Supplies the working transition that is edited and saved, and the base transition that
     * cancel redisplays.
     */
    @Bean
    protected TransitionViewModel viewModel;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @ViewById(R.id.from_scene_selection)
    protected RelativeLayout sceneContainer;

    @ViewById(R.id.selected_scene)
    protected TextView selectedSceneName;

    @ViewById(R.id.enable_check)
    protected SwitchCompat isTransitionEnableCheck;

    @ViewById(R.id.hour)
    protected WheelVerticalView hourWheel;

    @ViewById(R.id.minute)
    protected WheelVerticalView minuteWheel;

    @ViewById(R.id.second)
    protected WheelVerticalView secondWheel;

    @ViewById(R.id.start_from_off)
    protected TextView startFromOffText;

    @ViewById(R.id.start_from_off_select)
    protected CheckedTextView startFromOffCheck;

    @ViewById(R.id.start_from_status)
    protected TextView startFromStatusText;

    @ViewById(R.id.start_from_status_select)
    protected CheckedTextView startFromStatusCheck;

    @ViewById(R.id.start_from_scene)
    protected TextView sceneTitle;

    private OverlayDialog overlayDialog;

    /**
     * Scene chosen as the start point. When non-null it takes priority over the from-off and
     * from-status checks, both on save and in updateView.
     */
    protected Scene selectedScene;

    /**
     * Replaced by setHourWheel each time the wheels are restyled, so a reference to an older
     * adapter goes stale after the next enable or disable.
     */
    private NumericWheelAdapter hourAdapter;

    private NumericWheelAdapter minuteAdapter;

    private NumericWheelAdapter secondAdapter;

    /**
     * Created once per refreshClock call and reattached to each new adapter built in
     * enableDisableElements, so change detection survives a restyle.
     */
    private WheelScrollListener hourScrollListener;

    private WheelScrollListener minuteScrollListener;

    private WheelScrollListener secondScrollListener;

    /**
     * Last wheel positions seen. The listeners compare the current item with these to tell a real
     * change from a repeat notification, and updateView reuses them when the wheels were edited.
     */
    private int hourSelected = 0, minuteSelected = 0, secondSelected = 0;

    /**
     * Set by the scroll listeners. While any of them is true, updateView keeps the user's wheel
     * values instead of recomputing them from the stored duration. Only cancel clears them.
     */
    private boolean hourModified = false, minuteModified = false, secondModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Binds the view model to the item and hands it this activity, which also implements the
        // MembersView and Subscriber callbacks.
        viewModel.initialize(locator, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getResources().getString(R.string.title_transition));
    }

    @AfterInject
    protected void afterInject()
    {
        // This activity is the SaveCancelInterface whose onSaveSelected and onCancelSelected
        // handle the helper's save and cancel actions.
        saveCancelHelper.init(this, this);
    }

    @AfterViews
    protected void afterViews()
    {
        // The first display uses the working transition, not the base one.
        updateView(false);
    }

    /**
     * Rebuilds all three wheels, each with a fresh adapter and scroll listener, and moves them to
     * the given hour, minute and second. The adapters start with the enabled look; the final
     * enableDisableElements call restyles them to match the switch.
     */
    @UiThread
    protected void refreshClock(int hour, int minute, int second)
    {
        setHourWheel(true);
        // The starting position is recorded before the wheel is set, so setting the wheel up does
        // not count as a user edit. Any later change starts edit mode and turns on the enable
        // switch.
        hourScrollListener = new WheelScrollListener()
        {
            @Override
            public void onScrollChanged()
            {
                // Scroll notifications can arrive without a position change, so only a differing
                // item counts as an edit.
                if (hourSelected != hourWheel.getCurrentItem())
                {
                    // Only the first edit switches edit mode on and turns the transition on. Later
                    // edits leave the switch as the user set it.
                    if (!saveCancelHelper.isInEditMode())
                    {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }
                    hourModified = true;
                    hourSelected = hourWheel.getCurrentItem();

                }
            }
        };

        hourAdapter.setOnScrollListener(hourScrollListener);

        hourWheel.setViewAdapter(hourAdapter);

        // Cyclic wheels wrap, so scrolling past 11 hours or 59 minutes returns to 00.
        hourWheel.setCyclic(true);
        hourSelected = hour;
        hourWheel.setCurrentItem(hour);
        // The minute and second wheels share one builder, but each gets its own adapter and
        // listener.
        minuteAdapter = setMinuteSecondWheel(false, minuteWheel);

        minuteScrollListener = new WheelScrollListener()
        {
            @Override
            public void onScrollChanged()
            {
                if (minuteSelected != minuteWheel.getCurrentItem())
                {
                    if (!saveCancelHelper.isInEditMode())
                    {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }
                    minuteModified = true;
                    minuteSelected = minuteWheel.getCurrentItem();
                }
            }
        };

        minuteAdapter.setOnScrollListener(minuteScrollListener);

        minuteWheel.setViewAdapter(minuteAdapter);

        minuteWheel.setCyclic(true);
        minuteSelected = minute;
        minuteWheel.setCurrentItem(minute);

        secondAdapter = setMinuteSecondWheel(false, secondWheel);

        secondScrollListener = new WheelScrollListener()
        {
            @Override
            public void onScrollChanged()
            {
                if (secondSelected != secondWheel.getCurrentItem())
                {
                    if (!saveCancelHelper.isInEditMode())
                    {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }
                    secondModified = true;
                    secondSelected = secondWheel.getCurrentItem();
                }
            }
        };

        secondAdapter.setOnScrollListener(secondScrollListener);
        secondWheel.setViewAdapter(secondAdapter);

        secondWheel.setCyclic(true);
        secondSelected = second;
        secondWheel.setCurrentItem(second);

        // Greys the scene row when the location has too few scenes, which overrides the name text
        // set earlier.
        shallDisplayScenes();
        // Restyles all wheels and start options from the switch's current state.
        enableDisableElements(isTransitionEnableCheck.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Up navigation closes the screen without saving.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The check mark and its label share one handler.
     */
    @Click(R.id.start_from_off_select)
    public void fromDeviceOffCheck()
    {
        fromDeviceOff();
    }

    @Click(R.id.start_from_off)
    public void fromDeviceOff()
    {
        // Start options are ignored while the transition is switched off.
        if (isTransitionEnableCheck.isChecked())
        {
            startFromOffCheck.setChecked(true);
            startFromStatusCheck.setChecked(false);
            selectedSceneName.setText("");
            isTransitionEnableCheck.setChecked(true);
            // Clearing the scene lets the from-off check decide the start mode on save, since a
            // non-null scene would win.
            selectedScene = null;
            saveCancelHelper.enableEditMode();
        }
    }

    @Click(R.id.start_from_status_select)
    public void fromSceneLastStatusCheck()
    {
        fromSceneLastStatus();
    }

    @Click(R.id.start_from_status)
    public void fromSceneLastStatus()
    {
        if (isTransitionEnableCheck.isChecked())
        {
            startFromStatusCheck.setChecked(true);
            startFromOffCheck.setChecked(false);
            selectedSceneName.setText("");
            // As with from-off, the chosen scene must be dropped or it would still win on save.
            selectedScene = null;
            isTransitionEnableCheck.setChecked(true);
            saveCancelHelper.enableEditMode();
        }
    }

    @Click(R.id.from_scene_selection)
    public void fromSceneSelectionClick()
    {
        if (isTransitionEnableCheck.isChecked())
        {
            // Remembers the wheel positions before leaving for the scene list.
            hourSelected = hourWheel.getCurrentItem();
            minuteSelected = minuteWheel.getCurrentItem();
            // -1 is passed when no scene is chosen.
            int sceneId = selectedScene != null ? selectedScene.getAviId() : -1;
            ScenesSelectionActivity_.intent(this).itemLocator(locator)
                    .lastSelectedSceneId(sceneId).start();
        }
    }

    @Click(R.id.enabled_disabled_clickable)
    public void enableDisableClick()
    {
        // The row is a larger tap target for the switch. It flips the switch, then applies the
        // same handling as a direct tap on the switch.
        boolean enable = isTransitionEnableCheck.isChecked();
        isTransitionEnableCheck.setChecked(!enable);
        enableDisableClickHandler(!enable);
    }

    /**
     * Any enable toggle counts as an edit, and the controls are then restyled. The switch's own
     * click listener, set in updateView, also calls this.
     */
    public void enableDisableClickHandler(boolean isChecked)
    {
        saveCancelHelper.enableEditMode();
        enableDisableElements(isChecked);
    }

    /**
     * Swaps in new wheel adapters that use the enabled or disabled item layout, and enables or
     * disables the start option texts and checks. The hour listener is attached inside
     * setHourWheel; the minute and second listeners are reattached here so edits keep being
     * detected after a restyle.
     */
    @UiThread
    protected void enableDisableElements(boolean isChecked)
    {

        if (isChecked)
        {
            setHourWheel(true);
            hourWheel.setViewAdapter(hourAdapter);
            minuteAdapter = setMinuteSecondWheel(true, minuteWheel);
            minuteAdapter.setOnScrollListener(minuteScrollListener);
            secondAdapter = setMinuteSecondWheel(true, secondWheel);
            secondAdapter.setOnScrollListener(secondScrollListener);
            minuteWheel.setViewAdapter(minuteAdapter);
            secondWheel.setViewAdapter(secondAdapter);
            startFromOffText.setEnabled(true);
            startFromOffCheck.setEnabled(true);
            startFromOffCheck.setClickable(true);
            startFromOffCheck.setFocusable(true);
            startFromStatusText.setEnabled(true);
            startFromStatusCheck.setEnabled(true);
            startFromStatusCheck.setClickable(true);
            sceneTitle.setEnabled(true);

        } else
        {
            setHourWheel(false);
            hourWheel.setViewAdapter(hourAdapter);
            minuteAdapter = setMinuteSecondWheel(false, minuteWheel);
            minuteAdapter.setOnScrollListener(minuteScrollListener);
            secondAdapter = setMinuteSecondWheel(false, secondWheel);
            secondAdapter.setOnScrollListener(secondScrollListener);
            minuteWheel.setViewAdapter(minuteAdapter);
            secondWheel.setViewAdapter(secondAdapter);
            startFromOffText.setEnabled(false);
            startFromOffCheck.setEnabled(false);
            startFromOffCheck.setClickable(false);
            startFromOffCheck.setFocusable(false);
            startFromOffCheck.setFocusableInTouchMode(false);
            startFromStatusText.setEnabled(false);
            startFromStatusCheck.setEnabled(false);
            startFromStatusCheck.setClickable(false);
            sceneTitle.setEnabled(false);
        }
    }

    /**
     * Builds a two-digit 0 to 11 hour adapter, stores it in hourAdapter and enables or disables
     * hourWheel. The caller must still call setViewAdapter for it to show.
     */
    private void setHourWheel(boolean isChecked)
    {
        Typeface lightTypeface = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        hourAdapter = new NumericWheelAdapter(this, 0, 11, "%02d");

        hourAdapter.setOnScrollListener(hourScrollListener);

        hourAdapter.setItemResource(R.layout.scene_wheel_item);
        if (isChecked)
        {
            hourWheel.setEnabled(true);
            hourAdapter.setItemResource(R.layout.scene_wheel_item);
        } else
        {
            hourWheel.setEnabled(false);
            hourAdapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }

        hourAdapter.setTextTypeface(lightTypeface);
        hourAdapter.setItemTextResource(R.id.wheel_item_text);
        hourAdapter.setTextColor(R.color.black);
    }

    /**
     * Gives a 0 to 59 wheel the same styling as setHourWheel, but returns the adapter and leaves
     * the listener and setViewAdapter to the caller.
     */
    private NumericWheelAdapter setMinuteSecondWheel(boolean isChecked, WheelVerticalView v)
    {
        Typeface lightTypeface = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        NumericWheelAdapter adapter = new NumericWheelAdapter(this, 0, 59, "%02d");

        if (isChecked)
        {
            v.setEnabled(true);
            adapter.setItemResource(R.layout.scene_wheel_item);
        } else
        {
            v.setEnabled(false);
            adapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }

        adapter.setTextTypeface(lightTypeface);
        adapter.setItemTextResource(R.id.wheel_item_text);
        adapter.setTextColor(R.color.black);

        return adapter;
    }

    /**
     * Applies the scene carried by a SceneTransitionSelectedEvent. A null scene falls back to the
     * from-off start mode. In both cases the model's transition is marked enabled and edit mode
     * starts.
     */
    public void onEvent(SceneTransitionSelectedEvent event)
    {
        selectedScene = event.getScene();
        if (selectedScene != null)
        {
            selectedSceneName.setText(event.getScene().getName());
            startFromStatusCheck.setChecked(false);
            startFromOffCheck.setChecked(false);
            viewModel.getTransition().setTransitionEnabled(true);
        } else
        {
            selectedSceneName.setText("");
            startFromStatusCheck.setChecked(false);
            startFromOffCheck.setChecked(true);
            viewModel.getTransition().setTransitionEnabled(true);
        }
        saveCancelHelper.enableEditMode();
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void onSaveSelected()
    {
        // The view model's working transition is changed in place.
        Transition updatedTransition = viewModel.getTransition();
        updatedTransition.setTransitionEnabled(isTransitionEnableCheck.isChecked());
        int hour = hourWheel.getCurrentItem();
        int minute = minuteWheel.getCurrentItem();
        int second = secondWheel.getCurrentItem();
        // Duration is in seconds. For 1 h 2 min 5 s it is 5 + 2*60 + 1*3600 = 3725.
        updatedTransition.setDuration(second + minute * SECONDS_PER_MINUTE + hour
                * SECONDS_PER_HOUR);
        // Start mode priority is the chosen scene, then from-off, then from-status. If none of
        // them applies, the transition keeps its previous type.
        if (selectedScene != null)
        {
            updatedTransition.setSelectedTransition(Transition.TransitionType.FROM_SCENE);
            updatedTransition.setTargetSceneId(selectedScene.getAviId());

        } else if (startFromOffCheck.isChecked())
        {
            updatedTransition.setSelectedTransition(Transition.TransitionType.FROM_OFF);

        } else if (startFromStatusCheck.isChecked())
        {
            updatedTransition.setSelectedTransition(Transition.TransitionType.FROM_STATUS);
        }

        updatedTransition.setTransitionEnabled(isTransitionEnableCheck.isChecked());
        viewModel.saveTransition(updatedTransition);
        // The dialog stays up until membersUpdateComplete hides it.
        overlayDialogHelper.showSavingDialog(getFragmentManager(), viewModel.getName());

    }

    /**
     * Announces the updated item to ChangesListener and to the changes service, then finishes the
     * activity only once the saving dialog's hide callback fires.
     */
    @Override
    public void membersUpdateComplete()
    {
        ChangesListener.getInstance().notifyChanges(viewModel.getItem());
        app.getChangesService().itemUpdated(viewModel.getItem());
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback()
        {
            @Override
            public void onFinish()
            {
                TransitionsDetailActivity.this.finish();
            }
        });
    }

    @Override
    public void onCancelSelected()
    {

        // Resetting the modified flags and the scene makes updateView take the wheel values and
        // start mode from the base transition instead of the user's edits.
        saveCancelHelper.disableEditMode();
        hourModified = false;
        minuteModified = false;
        secondModified = false;
        selectedScene = null;
        updateView(true);
    }

    /**
     * Loads a transition into every widget: the base one on cancel, otherwise the working one.
     */
    private void updateView(boolean isBaseTransition)
    {
        Transition transitionToDisplay;
        if (isBaseTransition)
        {
            transitionToDisplay = viewModel.getBaseTransition();
        } else
        {
            transitionToDisplay = viewModel.getTransition();
        }
        shallDisplayScenes();
        // A scene kept in selectedScene is written into the displayed transition object itself, so
        // it overrides the stored start mode.
        if (selectedScene != null)
        {
            transitionToDisplay.setTargetSceneId(selectedScene.getAviId());
            transitionToDisplay.setSelectedTransition(Transition.TransitionType.FROM_SCENE);
        } else
        {

            selectedSceneName.setText("");
        }
        // Unless the user changed the wheels, derive them from the stored duration
        if (!hourModified && !minuteModified && !secondModified)
        {
            // Example: a duration of 3725 seconds gives 1 hour (3725 / 3600), 2 minutes (125 / 60)
            // and 5 seconds (125 % 60). Any whole days are dropped first.
            refreshClock(transitionToDisplay.getDuration() % SECONDS_PER_DAY / SECONDS_PER_HOUR,
                    (transitionToDisplay.getDuration() % SECONDS_PER_DAY % SECONDS_PER_HOUR)
                            / SECONDS_PER_MINUTE,
                    (transitionToDisplay.getDuration() % SECONDS_PER_DAY % SECONDS_PER_HOUR)
                            % SECONDS_PER_MINUTE);
        } else
        {
            refreshClock(hourSelected, minuteSelected, secondSelected);
        }

        isTransitionEnableCheck.setChecked(transitionToDisplay.isTransitionEnabled());

        // A scene start is shown only when a target id is stored. The scene is then looked up in
        // the current location; if it is not found, the name field keeps whatever was set above.
        if (transitionToDisplay.getSelectedTransition() == Transition.TransitionType.FROM_SCENE
                && transitionToDisplay.getTargetSceneId() != Transition.NO_ID)
        {
            startFromOffCheck.setChecked(false);
            startFromStatusCheck.setChecked(false);
            if (session.getCurrentLocation()
                    .findItem(transitionToDisplay.getTargetSceneId()).isPresent())
            {
                selectedScene = (Scene) session.getCurrentLocation().findItem(
                        transitionToDisplay.getTargetSceneId()).get();
                selectedSceneName.setText(selectedScene.getName());
            }
        } else
        {
            // For other types only the matching check is ticked, so a type other than FROM_OFF or
            // FROM_STATUS leaves both cleared.
            startFromOffCheck.setChecked(transitionToDisplay.getSelectedTransition().equals(
                    Transition.TransitionType.FROM_OFF));
            startFromStatusCheck
                    .setChecked(transitionToDisplay.getSelectedTransition().equals(
                            Transition.TransitionType.FROM_STATUS));
        }

        isTransitionEnableCheck.setChecked(transitionToDisplay.isTransitionEnabled());
        // A direct tap has already flipped the switch, so the listener passes the new state to the
        // same handler the row uses. Each updateView call registers a new listener that replaces
        // the previous one.
        isTransitionEnableCheck.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                boolean isClicked = ((SwitchCompat) v).isChecked();
                enableDisableClickHandler(isClicked);
            }
        });
    }

    /**
     * With one scene or none in the current location, the scene row is disabled and greyed and
     * shows the no-scenes label. Otherwise nothing changes, so the row is never re-enabled here.
     */
    private void shallDisplayScenes()
    {
        if (session.getCurrentLocation().getScenes().size() <= 1)
        {
            sceneContainer.setEnabled(false);
            sceneTitle.setTextColor(getResources().getColor(R.color.grey_6));
            selectedSceneName.setText(getResources().getString(R.string.no_scenes));
            selectedSceneName.setTextColor(getResources().getColor(R.color.grey_6));
        }
    }

}
