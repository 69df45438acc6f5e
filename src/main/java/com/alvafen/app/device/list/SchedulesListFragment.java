/*
 * Shows the session's schedules as a RecyclerView list in one of two modes, chosen by the
 * inSelectionMode argument. In browse mode, tapping a row opens the schedule editor. In selection
 * mode, the user ticks which schedules apply to the one item named by itemLocator. afterInject
 * initializes the view model and builds a ScheduleListAdapter from its schedule lists; afterViews
 * attaches that adapter and sets up the empty view, the remaining-count label and the repair link.
 * Selection changes arrive as OperableItemSchedulesUpdatedEvent and switch SaveCancelHelper into
 * edit mode, after which they are committed through onSaveSelected or dropped through
 * onCancelSelected. The view model calls refresh, onSchedulesUpdate, onSchedulesUpdateCompleted
 * and onSchedulesRepairCompleted to update the label and drive the saving and repair overlays.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.device.schedule.ScheduleConfigurationActivity_;
import com.alvafen.app.device.schedule.ScheduleViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.OperableItemSchedulesUpdatedEvent;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;
import com.alvafen.util.OperableItemHelper;
import com.google.common.base.Optional;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Implements ScheduleListViewModelContext so the view model can call back into the fragment,
 * SaveCancelInterface so the save/cancel bar routes to onSaveSelected and onCancelSelected, and
 * Subscriber so eventManager delivers the onEvent overloads below.
 */
@EFragment(R.layout.activity_schedule_list)
public class SchedulesListFragment extends ItemListFragment implements SaveCancelHelper.SaveCancelInterface, ScheduleListViewModelContext, Subscriber {

    /**
     * Fragment tag for the confirmation prompt shown by clickSchedulesRepair.
     */
    private static final String SCHEDULE_REPAIR_TAG = "com.alvafen.app.device.list.SCHEDULE_REPAIR";
    private static final String TAG = SchedulesListFragment.class.getSimpleName();

    /**
     * Fragment tag for the prompt that onSaveSelected shows when saving would replace schedules
     * already set on the item.
     */
    public static final String OVERRIDE_SCHEDULES_TAG = "com.alvafen.app.device.list.OVERRIDE_SCHEDULES";

    @ViewById(R.id.image)
    protected ImageView addImage;
    @ViewById(R.id.header_info)
    protected TextView title;
    @ViewById(R.id.header_info_2)
    protected TextView subtitle;
    @ViewById(R.id.list_schedule_view)
    protected RecyclerView recyclerView;
    /**
     * When true, the fragment picks schedules for the item named by itemLocator instead of
     * browsing them. The flag steers view-model setup, adapter construction, the remaining-count
     * text and whether the repair link shows.
     */
    @FragmentArg
    protected boolean inSelectionMode = false;
    @ViewById(R.id.left_schedules)
    protected TextView schedulesLeft;
    @ViewById(R.id.empty)
    protected View welcomeView;
    @ViewById(R.id.add_image)
    protected View addEmpty;
    @ViewById(R.id.schedules_repair)
    protected TextView schedulesRepair;
    @Bean
    protected ScheduleListFragmentViewModel viewModel;
    /**
     * Read during view-model setup only when inSelectionMode is true, and passed to the schedule
     * editor whenever a new schedule is started.
     */
    @FragmentArg
    protected ItemLocator itemLocator;
    @Bean
    protected ScheduleViewModel scheduleViewModel;
    @Bean
    protected SaveCancelHelper saveCancelHelper;
    @Bean
    protected PermissionsManager permissionsManager;
    /**
     * Holds the repair overlay between showRepairDialog and hideRepairDialog; it is null until the
     * first repair starts.
     */
    private OverlayDialog overlayDialog;
    private DividerItemDecoration dividerItemDecoration;

    /**
     * Registered only while the fragment is resumed. A ChangesExecutor.MODEL_UPDATED local
     * broadcast is handled like a cancel: edit mode ends and the list is rebuilt from the view
     * model.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            onCancelSelected();
        }
    };

    private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    };

    /**
     * Every populateAdapter call replaces this object rather than updating it, so the recycler
     * view must be given the new instance again, as refreshAdapter does.
     */
    private ScheduleListAdapter scheduleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu can clear the menu or enable and disable the add item.
        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroy, so bus events still reach the fragment while it
        // is paused.
        eventManager.register(this);
    }

    @AfterInject
    protected void afterInject() {
        // In selection mode the view model is initialized against one item (the true flag); in
        // browse mode it gets only this context. The adapter is built afterwards because it reads
        // its schedule lists from the initialized view model.
        if (inSelectionMode) {
            viewModel.initialize(itemLocator, this, true);
        } else {
            viewModel.initialize(this);
        }

        populateAdapter();
        viewModel.setInSelectionMode(inSelectionMode);
        // The cast requires the host to be an AuthorizedAviOnActivity; the helper reports save and
        // cancel taps back to this fragment.
        saveCancelHelper.init((AuthorizedAviOnActivity)getActivity(), this);
    }

    /**
     * Always builds a fresh adapter. In selection mode it receives all schedules, the item's
     * current schedules and the item itself. In browse mode it receives only the schedules, and
     * row taps are wired only when scheduling is available.
     */
    protected void populateAdapter() {
        if (inSelectionMode) {
            scheduleListAdapter = new ScheduleListAdapter(viewModel.getSchedules(), viewModel.getCurrentSchedules(), viewModel
                .getItem());
        } else {
            scheduleListAdapter = new ScheduleListAdapter(viewModel.getSchedules());
            if (scheduleViewModel.isSchedulingAvailable()) {
                scheduleListAdapter.initializeListeners(new FlexibleAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(int position) {
                        // Positions without a model yield an absent Optional, and nothing is
                        // opened for them.
                        Optional scheduleItem = scheduleListAdapter.getModelItem(position);

                        if (scheduleItem.isPresent() && !inSelectionMode) {
                            ((Schedule) scheduleItem.get()).setLocation(session.getCurrentLocation());

                            // The editor receives the schedule only as its hashCode; the
                            // schedule's location is set to the session's current location just
                            // before.
                            ScheduleConfigurationActivity_.intent(getActivity()).scheduleHashCode(((Schedule) scheduleItem.get()).hashCode())
                                .start();
                        }

                        return false;
                    }
                });
            }
        }

        scheduleListAdapter.setSelectionMode(inSelectionMode);
    }

    /**
     * Attaches the adapter built in afterInject, turns the toolbar logo off through the bus, and
     * then brings the visible state up to date.
     */
    @AfterViews
    protected void afterViews() {
        recyclerView.setAdapter(scheduleListAdapter);
        recyclerView.setHasFixedSize(true);
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(getActivity());
        dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list));
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(dividerItemDecoration);
        eventManager.post(new ToolbarLogoEvent(false));
        setupView();
    }

    /**
     * Shared by afterViews and onCancelSelected to bring list visibility, the remaining-count
     * label and the repair link in line with current state.
     */
    private void setupView() {
        updateListView();
        updateLeftSchedules();
        checkScheduleRepair();
    }

    private void checkScheduleRepair() {
        // The repair link shows only in browse mode and only when PermissionsManager reports
        // schedule repair as available.
        schedulesRepair.setVisibility(!inSelectionMode && permissionsManager.isScheduleRepairAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads rows on every resume, then starts listening for model updates and connection
        // changes. Any exception thrown during registration is caught and ignored, so resume still
        // completes.
        refreshList();
        try {
            LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));

            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED
                .register(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        // Unregisters both receivers before the parent pause runs. Exceptions are caught, so
        // super.onPause is reached even if unregistering fails.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);

            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED
                .unregister(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    @UiThread
    protected void updateListView() {
        // Skipped while the views are unbound, that is before view binding or after onDestroyView
        // nulls the fields. Otherwise it shows either the list or the welcome view, depending on
        // whether the adapter has rows.
        if (recyclerView != null && welcomeView != null) {
            if (scheduleListAdapter.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                welcomeView.setVisibility(View.VISIBLE);
                // The light header font is applied only in the empty state.
                FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                welcomeView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    @UiThread
    public void refreshList() {
        // Rows reload only for an authenticated user with a ready session; otherwise the adapter
        // keeps its previous items.
        if (User.isAuthenticated() && session.isReady()) {
            scheduleListAdapter.setItems(viewModel.getSchedules());
            scheduleListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bound to the view with id action; it opens a fixed information page in whichever app handles
     * ACTION_VIEW.
     */
    @Click
    public void action() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.lighting.example/info"));
        startActivity(i);
    }

    public void onEvent(UpdateCredentialsEvent updateCredentialsEvent) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list");
        refreshList();
    }

    public void onEvent(UpdatedModelEvent updatedModelEvent) {
        AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
        // Model updates that carry no item are ignored.
        if (updatedModelEvent.getItem() != null) {
            refreshList();
        }
    }

    /**
     * A location fetch schedules a reload half a second later on a background thread; refreshList
     * then moves itself back to the main thread.
     */
    public void onEvent(FetchLocationEvent locations) {
        refreshListWithDelay();
    }

    @Background(delay = 500)
    protected void refreshListWithDelay() {
        refreshList();
    }

    @Override
    public void onDestroy() {
        // Ends the bus delivery that was registered in onCreate.
        eventManager.unregister(this);
        super.onDestroy();
    }

    /**
     * Updates the number of schedules left.
     */
    @UiThread
    protected void updateLeftSchedules() {
        // Selection mode shows the item's remaining count together with the item's name; browse
        // mode shows the overall count from getRemainingSchedules(false). The catches cover calls
        // made while the fragment is detached, where getResources can throw IllegalStateException
        // and getActivity can be null.
        try {
            if (schedulesLeft != null) {

                if (inSelectionMode) {
                    schedulesLeft.setText(getResources().getString(R.string.schedules_left_for,
                        viewModel.getRemainingSchedules(inSelectionMode), viewModel.getItem().getName()));
                    schedulesLeft.setVisibility(View.VISIBLE);
                } else {

                    schedulesLeft.setText(getResources()
                        .getString(R.string.schedules_left, viewModel.getRemainingSchedules(inSelectionMode)));
                    schedulesLeft.setVisibility(View.VISIBLE);
                }
            }

            // reloading schedule add button
            getActivity().invalidateOptionsMenu();
        } catch (IllegalStateException e) {
            AviOnLogger.e(TAG, "updateLeftSchedules IllegalStateException");
        } catch (NullPointerException e) {
            AviOnLogger.e(TAG, "updateLeftSchedules NullPointerException");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Nothing changes until a current location exists. In edit mode the menu is cleared so no
        // actions show while changes are pending. Otherwise the add item is enabled only while
        // slots remain: a remaining count of 0 disables it, and 1 or more enables it.
        if (session.getCurrentLocation() != null) {
            if (saveCancelHelper.isInEditMode()) {
                menu.clear();
            } else {
                menu.findItem(R.id.menu_add).setEnabled(viewModel.getRemainingSchedules(false) > 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action goes through check, so for an item the editor opens only if the firmware
        // check runs the action. Every other menu item goes to the parent.
        if (item.getItemId() == R.id.menu_add) {
            check(new Runnable() {
                @Override
                public void run() {
                    startScheduleConfiguration();
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Tapping the empty-state view starts a new schedule the same way as the add menu item.
     */
    @Click(R.id.empty)
    public void clickAddImage() {
        check(new Runnable() {
            @Override
            public void run() {
                startScheduleConfiguration();
            }
        });
    }

    private void startScheduleConfiguration() {
        // itemLocator may be null in browse mode. CLEAR_TOP removes the activities above an
        // existing editor instance in the task.
        ScheduleConfigurationActivity_.intent(this).itemLocator(itemLocator).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    /**
     * After a schedule changes, pending selections are dropped in selection mode, a new adapter is
     * built and attached, and every part of the view is refreshed. The reattach is required
     * because populateAdapter replaced the adapter.
     */
    public void onEvent(ScheduleUpdatedEvent scheduleUpdatedEvent) {
        AviOnLogger.i(TAG, "ScheduleUpdatedEvent received");
        if (inSelectionMode) {
            viewModel.cleanChanges();
        }

        populateAdapter();
        refreshAdapter();
        refreshList();
        updateListView();
        updateLeftSchedules();
    }

    @UiThread
    protected void refreshAdapter() {
        // The adapter is attached only when the views exist but is notified in either case, since
        // it may just have been replaced.
        if (recyclerView != null) {
            recyclerView.setAdapter(scheduleListAdapter);
        }
        scheduleListAdapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        // View-model callback that only updates the remaining-count label and the menu.
        updateLeftSchedules();
    }

    @Override
    public void onSchedulesUpdate() {
        // Shows the saving overlay, labelled with the view model's name, while the view model
        // saves.
        overlayDialogHelper.showSavingDialog(getFragmentManager(), viewModel.getName());
    }

    @Override
    public void onSchedulesUpdateCompleted() {
        // Closes the host activity once the saving overlay has been hidden.
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                getActivity().finish();
            }
        });
    }

    public void onEvent(OperableItemSchedulesUpdatedEvent operableItemSchedulesUpdatedEvent) {
        AviOnLogger.d(TAG, "OperableItemSchedulesUpdatedEvent received, schedule: " + operableItemSchedulesUpdatedEvent.getSchedule()
            .getName() + " selected: " + operableItemSchedulesUpdatedEvent.isSelected());
        // Records one schedule as ticked or unticked for the item, then enables edit mode so the
        // menu clears until the change is saved or cancelled.
        viewModel.updateSchedule(operableItemSchedulesUpdatedEvent.getSchedule(), operableItemSchedulesUpdatedEvent.isSelected());
        saveCancelHelper.enableEditMode();
    }

    @Override
    public void onSaveSelected() {
        check(new Runnable() {
            @Override
            public void run() {
                // When saving would replace schedules already set on the item, the user must
                // confirm first. Only the positive button saves; cancelling leaves the changes
                // pending.
                if (viewModel.willOverrideSchedules()) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                viewModel.saveChanges();
                            }
                        }
                    };
                    PromptDialog dialog = new PromptDialog();
                    dialog.configurePositiveNegative(listener, R.string.schedule_override_message, R.string.warning, R.string.ok,
                        R.string.cancel);
                    dialog.show(getActivity().getFragmentManager(), OVERRIDE_SCHEDULES_TAG);
                } else {
                    viewModel.saveChanges();
                }
            }
        });
    }

    /**
     * Runs the action directly when the view model has no item. Otherwise
     * OperableItemHelper.checkFirmware decides whether to run it, with the last argument true when
     * the item's type tag is SCENE.
     */
    protected void check(Runnable runnable) {
        if (viewModel.getItem() != null) {
            OperableItemHelper.checkFirmware(getActivity(), viewModel.getItem(), runnable, Item.Tag.SCENE.equals(viewModel.getItem()
                .getTypeTag()));
        } else {
            runnable.run();
        }
    }

    @Override
    public void onCancelSelected() {
        // Leaves edit mode if it is active and discards pending selections in selection mode, then
        // rebuilds the adapter and every part of the view. The model-updated broadcast receiver
        // also calls this.
        if (saveCancelHelper.isInEditMode()) {
            saveCancelHelper.disableEditMode();
        }
        if (inSelectionMode) {
            viewModel.cleanChanges();
        }

        populateAdapter();
        refreshAdapter();
        refreshList();
        setupView();
    }

    @Override
    public void onSchedulesRepairCompleted() {
        // View-model callback that ends the overlay started in clickSchedulesRepair.
        hideRepairDialog();
    }

    @Click(R.id.schedules_repair)
    protected void clickSchedulesRepair() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Repair starts only on the positive button and only when the view model reports
                // assigned schedules; otherwise the prompt just closes. The overlay is shown
                // before scheduleRepair so it is up while the repair runs.
                if (which == DialogInterface.BUTTON_POSITIVE && viewModel.hasAssignedSchedules()) {
                    showRepairDialog();
                    viewModel.scheduleRepair();
                }
            }
        };
        PromptDialog dialog = new PromptDialog();
        dialog.configurePositiveNegative(listener, R.string.schedule_check_up_dialog_text, R.string.schedule_check_up, R.string.ok,
            R.string.cancel);
        dialog.show(getActivity().getFragmentManager(), SCHEDULE_REPAIR_TAG);
    }

    @UiThread
    protected void showRepairDialog() {
        // Each repair stores a new overlay in the field, so hideRepairDialog dismisses only the
        // most recent one.
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.SCHEDULE_CHECK_UP).build();

        overlayDialog.show(getActivity().getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    protected void hideRepairDialog() {
        // Only a visible overlay is dismissed, so a completion that arrives before showing or
        // after a dismiss does nothing.
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.dismiss();
        }
    }
}
