/*
 * Lets the user drag operable items between two paged grids. One grid holds the current members of
 * a group or scene, and the other holds the items that can still be added. Android Annotations
 * injects the view model, helpers and fragment arguments; afterInject initializes the view model,
 * then afterViews splits both lists into pages of grid fragments and attaches a drag listener to
 * each pager. A drop goes through MyDragListener, which may first show firmware or schedule
 * warnings, before completeDrag adds or removes the item through the view model and rebuilds the
 * pagers. addedItems and removedItems record each change so cancel can reverse it, and the Next
 * and Save actions hand off to the view model, which calls membersUpdateComplete to close the
 * saving dialog and finish the activity.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.bus.GroupCreatedEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.ScreenUtils;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment that allow the user to add or remove members for a group or scene.
 */
@EFragment(R.layout.fragment_members)
public class MembersFragment extends Fragment implements SaveCancelHelper.SaveCancelInterface, MembersView {

    /**
     * Local broadcast action sent when a drag ends; its extra under BROADCAST_DRAG_ACTION carries
     * BROADCAST_DRAG_FINISH.
     */
    public static String BROADCAST_DRAG = "com.alvafen.app.group.GridFragment.DRAG";
    /**
     * Extra key under which a drop's ItemLocator is read from the intent in the first clip item.
     */
    public static String BROADCAST_DRAG_UNIT = "com.alvafen.app.group.GridFragment.DRAG_UNIT";
    public static String BROADCAST_DRAG_ACTION = "com.alvafen.app.group.GridFragment.DRAG_ACTION";
    public static int BROADCAST_DRAG_FINISH = 1;
    /**
     * Grid cells per page: six by default, eight when ScreenUtils.is720Sw reports true in
     * afterViews.
     */
    public static int PAGER_ITEMS_PHONE = 6;
    public static int PAGER_ITEMS_TABLET = 8;
    /**
     * Request code matched in onActivityResult to pick up a chosen picture.
     */
    private static final int IMAGE_ACTIVITY_CODE = 1;
    private static String TAG = MembersFragment.class.getSimpleName();
    private static final int REMOVE_TIMEOUT = 15000;

    @ViewById(R.id.groupPager)
    protected ViewPager onGroupPager;

    @ViewById(R.id.groupPagerIndicator)
    protected CirclePageIndicator onGroupIndicator;

    @ViewById(R.id.bg_group_pager)
    protected View bgGroupPager;

    @FragmentArg
    protected MembersActivity.MembersType membersType;

    @ViewById(R.id.notGroupPager)
    protected ViewPager notInGroupPager;

    @ViewById(R.id.notGroupPagerIndicator)
    protected CirclePageIndicator notInGroupIndicator;

    @ViewById(R.id.member_drag_help)
    protected TextView dragHelp;

    @Bean
    protected MembersFragmentViewModel viewModel;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    /**
     * Passed to viewModel.initialize; onStart also looks it up as an operable item while the group
     * or scene is not yet created.
     */
    @FragmentArg
    protected ItemLocator itemLocator;

    @Bean
    protected AviOnSession session;
    @App
    protected AviOnApplication application;

    /**
     * When true, a finished creation posts GroupCreatedEvent instead of opening the settings
     * screen.
     */
    @FragmentArg
    protected boolean finishWithCreatedEvent;

    /**
     * Posts UpdatedModelEvent in onStop and GroupCreatedEvent after creation.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Set again in afterViews before any page is built; addGridPage closes a page when it reaches
     * this size.
     */
    private int maxPagerItems = PAGER_ITEMS_PHONE;
    private FragmentPagerAdapter onGroupAdapter;

    /**
     * Page fragments for each pager, replaced with new lists by initializePagers on every
     * setPagers call.
     */
    private List<GridMembersFragment> onGroupFragments, notInGroupFragments;
    /**
     * Members added and removed during this edit, so onCancelSelected can reverse them.
     */
    private List<OperableItem> addedItems, removedItems;
    /**
     * Page currently being filled for each pager; replaced with a fresh list each time it reaches
     * maxPagerItems.
     */
    private List<GridMemberItem> onGroupPage, notInGroupPage;

    @FragmentArg
    protected String newName;


    /**
     * Reports the edited item to the changes service whenever the BLE service broadcasts a group
     * update. It is registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnApplication.getInstance().getChangesService().itemUpdated(viewModel.getItem());
        }
    };

    /**
     * Rebuilds the options menu when the BLE connection state changes. getActivity() returns null
     * once the fragment is detached, and the resulting NullPointerException is only logged.
     */
    private BroadcastReceiver connectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getActivity().invalidateOptionsMenu();
            } catch (NullPointerException e) {
                AviOnLogger.d(TAG, "activity killed");
            }
        }
    };

    protected PermissionsManager permissionsManager;

    private BluetoothLeService getBleService() {
        return application.getBLEService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu makes the menu callbacks below run; setRetainInstance keeps this
        // instance, with its view model and change lists, across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_members, container, false);
    }

    /**
     * Runs after injection: clears pending changes in the view model, then initializes it from the
     * fragment arguments with this fragment as its MembersView. The change lists start empty here.
     * saveCancelHelper needs the host to be an AuthorizedAviOnActivity and fails with
     * ClassCastException otherwise.
     */
    @AfterInject
    public void afterInject() {
        viewModel.cleanChanges();
        viewModel.initialize(itemLocator, newName, this, membersType);

        addedItems = Lists.newArrayList();
        removedItems = Lists.newArrayList();
        saveCancelHelper.init((AuthorizedAviOnActivity) getActivity(), this);
    }


    /**
     * Picks the page size before the first setPagers call, because page splitting depends on it;
     * passing true binds the indicators on this first build only.
     */
    @AfterViews
    public void afterViews() {
        // Decide how much items will be in one page
        if (ScreenUtils.is720Sw(getActivity().getWindowManager())) {
            maxPagerItems = PAGER_ITEMS_TABLET;
        } else {
            maxPagerItems = PAGER_ITEMS_PHONE;
        }

        setPagers(true);

        onGroupPager.setOnDragListener(new MyDragListener());
        notInGroupPager.setOnDragListener(new MyDragListener());

        dragHelp.setText(viewModel.isScene() ? R.string.scene_drag_help : R.string.group_drag_help);
    }

    /**
     * Call methods to update the groups
     *
     * @param toEnd should i change to the pagers to its end?
     */
    public void updatePagers(boolean toEnd) {
        // Positions are read before setPagers replaces both adapters, so animatePagers can restore
        // them afterward.
        int onGroupPos = onGroupPager.getCurrentItem();
        int notInGroupPos = notInGroupPager.getCurrentItem();

        setPagers(false);
        animatePagers(toEnd, onGroupPos, notInGroupPos);
        // Refreshes the menu so the Next item's enabled state follows the new member count.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Order matters: lists are reset, both grids are filled page by page, each trailing partial
     * page is flushed, and only then are the adapters set. Example with six per page: 13 members
     * give pages of 6, 6 and 1; 12 give two full pages and no trailing one; zero give a single
     * empty page.
     */
    private void setPagers(boolean indicator) {
        initializePagers();
        setOnGroupUnits();
        setNotGroupUnits();

        addGroupFragment();
        addNotGroupFragment();

        setGroupPager(indicator);
        setNotGroupPager(indicator);
    }

    private void initializePagers() {
        onGroupPage = Lists.newArrayList();
        onGroupFragments = Lists.newArrayList();

        notInGroupPage = Lists.newArrayList();
        notInGroupFragments = Lists.newArrayList();
    }

    /**
     * Builds one grid cell from a unit. The schedules flag reflects whether the edited group or
     * scene has schedules, not the unit, and the last flag marks units that are themselves groups.
     */
    private void addGridItem(List<GridMemberItem> gridMemberItems, OperableItem unit, boolean onIncluded) {
        boolean on = unit.isOn();

        // Included members of a group show the on state of the group itself
        if (onIncluded && viewModel.isGroup()) {
            on = viewModel.getItem().isOn();
        }

        gridMemberItems.add(new GridMemberItem(unit.getAviId(),
                unit.getName(), unit.getLocator(),
                on, unit.getPicture(),
                unit.getPictureLastUpdate(),
                unit.isSceneable(),
                unit.usesSchedulesV2(),
                !viewModel.getItem().getSchedules().isEmpty(),
                Item.Tag.GROUP.equals(unit.getTypeTag())));
    }

    private boolean addGridPage(List<GridMemberItem> list, List<GridMembersFragment> fragments, boolean onIncluded) {

        // Only an exactly full page becomes a fragment, built from a copy of the list; the caller
        // then starts a new list, so a page never exceeds maxPagerItems.
        if (list.size() == maxPagerItems) {
            fragments.add(GridMembersFragment_.builder().
                    gridMemberItems(Lists.newArrayList(list)).
                    sceneLocator(viewModel.isScene() ? viewModel.getLocator() :null).
                    onIncludedSection(onIncluded).build());
            return true;
        }
        return false;
    }

    private void addGroupItemAndPage(OperableItem unit, boolean onIncluded) {
        addGridItem(onGroupPage, unit, onIncluded);

        // Pages of this list are always built as the included section.
        if (addGridPage(onGroupPage, onGroupFragments, true)) {
            onGroupPage = Lists.newArrayList();
        }
    }

    private void addNotGroupItemAndPage(OperableItem unit, boolean onIncluded) {
        addGridItem(notInGroupPage, unit, onIncluded);

        // Pages of this list are always built outside the included section.
        if (addGridPage(notInGroupPage, notInGroupFragments, false)) {
            notInGroupPage = Lists.newArrayList();
        }
    }

    /**
     * Members come from viewModel.getMembers(), in its order.
     */
    private void setOnGroupUnits() {
        for (OperableItem unit : viewModel.getMembers()) {
            addGroupItemAndPage(unit, true);
        }
    }

    private void setNotGroupUnits() {
        // Candidates come from viewModel.availableOperableItems(); the group on-state override in
        // addGridItem never applies here because onIncluded is false.
        for (OperableItem unit : viewModel.availableOperableItems()) {
            addNotGroupItemAndPage(unit, false);
        }
    }

    private void addGroupFragment() {
        // Flushes the trailing partial page. When there are no full pages either, an empty page is
        // still added, so the pager always has at least one page and getCount() - 1 in
        // animatePagers stays non-negative.
        if (!onGroupPage.isEmpty() || onGroupFragments.isEmpty()) {
            onGroupFragments.add(GridMembersFragment_.builder()
                    .gridMemberItems(Lists.newArrayList(onGroupPage))
                    .onIncludedSection(true)
                    .sceneLocator(viewModel.isScene() ? viewModel.getLocator() : null)
                    .build());
        }
    }

    private void addNotGroupFragment() {
        // Same flush rule as the member pager: a partial page is added, or one empty page when
        // nothing else exists.
        if (!notInGroupPage.isEmpty() || notInGroupFragments.isEmpty()) {
            notInGroupFragments.add(GridMembersFragment_.builder()
                    .gridMemberItems(Lists.newArrayList(notInGroupPage))
                    .onIncludedSection(false)
                    .sceneLocator(viewModel.isScene() ? viewModel.getLocator() : null)
                    .build());
        }
    }

    private void setGroupPager(boolean indicator) {
        // The adapter keeps this list by reference, so getItems() later returns the same fragments
        // that updateItemsView and completeDrag walk through.
        onGroupAdapter = new FragmentPagerAdapter(getFragmentManager(), onGroupFragments);

        onGroupPager.setAdapter(onGroupAdapter);
        // The indicator is bound and colored only on the first build from afterViews; later
        // rebuilds pass false.
        if (indicator) {
            onGroupIndicator.setFillColor(getResources().getColor(R.color.grey_5));
            onGroupIndicator.setViewPager(onGroupPager);
        }
        onGroupPager.invalidate();
    }


    private void setNotGroupPager(boolean indicator) {
        FragmentPagerAdapter notInGroupAdapter = new FragmentPagerAdapter(getFragmentManager(), notInGroupFragments);
        notInGroupPager.setAdapter(notInGroupAdapter);
        if (indicator) {
            notInGroupIndicator.setViewPager(notInGroupPager);
        }
        // Here the indicator, not the pager, is invalidated, and this happens on every rebuild.
        notInGroupIndicator.invalidate();
    }

    private void addOperableItem(OperableItem operableUnit, boolean onIncluded) {
        // Fetches the item from the current location by AVI id, so the view model receives the
        // location's instance rather than the dragged one.
        viewModel.addOperableItem(session.getCurrentLocation().getOperableItem(operableUnit.getAviId()));
    }

    private void removeOperableItem(OperableItem operableUnit) {
        viewModel.removeOperableItem(operableUnit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful image pick is handled; other results and request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_ACTIVITY_CODE) {
                try {
                    // With a picked URI the picture is loaded from it; without one, the
                    // no-argument changePicture is used. A FileNotFoundException shows a toast and
                    // skips the refresh.
                    if ((data != null) && (data.getData() != null)) {
                        Uri imageUri = data.getData();
                        viewModel.changePicture(imageUri);
                    } else {
                        viewModel.changePicture();
                    }

                    refresh();
                } catch (FileNotFoundException e) {
                    showMessage(getString(R.string.error_fetch_image));
                }
            }
        }
    }

    @UiThread
    protected void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are paired with unregister calls in onStop.
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(getActivity(), groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), connectionStateChangedReceived);

        // While a new group or scene is being created from a given item, that item is checked
        // first; an item that already exists skips this.
        if (!viewModel.isItemCreated() && itemLocator != null) {

            final OperableItem item = viewModel.findOperableItem(itemLocator);

            // Only need to check with items not in a group and that are devices
            if (Item.Tag.DEVICE.equals(item.getTypeTag()) && !Item.Tag.GROUP.equals(viewModel.getItem().getTypeTag())) {

                // Nothing to do when the device already supports scenes
                if(!item.isSceneable()){

                    // When a firmware update would add scene support, the user can start it or
                    // cancel, and the activity closes either way.
                    if (OTAHelper.isScenesUpdateAvailable(((Device) item).getHardwareDescriptor())) {
                        OperableItemHelper.showAlert(getActivity().getFragmentManager(),
                                getResources().getString(R.string.update_needed_message, item.getName()),
                                R.string.update_needed_title,
                                R.string.update,
                                R.string.cancel,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        OTAHelper.startOTA(item, getActivity());
                                        getActivity().finish();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                    } else {
                        // With no update available, the positive button has no action, so only
                        // cancel closes the activity.
                        OperableItemHelper.showAlert(getActivity().getFragmentManager(),R.string.drag_scene_member_message,
                                getResources().getString(R.string.drag_scene_member_title, item.getName()),
                                R.string.drag_scene_positive_ok,
                                R.string.cancel,
                                null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(getActivity(), groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), connectionStateChangedReceived);
        // Posted on every stop, saved or not, carrying the view model's current item.
        eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
    }

    /**
     * Syncs on-state in place on the existing member pages rather than rebuilding them. A member
     * cell takes its own unit's state, or the group's state when editing a group; matching is by
     * AVI id, so each cell is checked against every member.
     */
    private void updateItemsView() {
        // Turn on/off the items of the group pager
        for (GridMembersFragment f : onGroupAdapter.getItems()) {
            for (GridMemberItem i : f.getGridMemberItems()) {
                for (OperableItem o : viewModel.getMembers()) {
                    if (o.getAviId() == i.getId()) {
                        if(viewModel.isGroup()){
                            o = viewModel.getItem();
                        }
                        i.setOn(o.isOn());
                    }
                }
            }

            // Rebuild the pagers when a page has no items
            if (f.getGridMemberItems() == null || f.getGridMemberItems().isEmpty()) {
                // This includes the single empty page built when there are no members, so every
                // call with zero members rebuilds both pagers; the loop continues over the old
                // page list.
                updatePagers(true);
            }

            // Pushes the changed cell states into the page's grid.
            f.updateAdapter();
        }

        // The pager background selection and indicator fill follow the view model's overall on
        // state; any exception here is printed and logged instead of propagated.
        try{
            boolean on = viewModel.isOn();
            bgGroupPager.setSelected(on);
            if (on) {
                onGroupIndicator.setFillColor(getResources().getColor(R.color.grey_5));
            } else {
                onGroupIndicator.setFillColor(getResources().getColor(R.color.white));
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG,"error updating view");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Scene items are refreshed in the view model before the cells read their state.
        viewModel.updateSceneItems();
        updateItemsView();

    }

    /**
     * Use the private field of the pager, and setup the animations
     *
     * @param toEnd           to set the pager to its end
     * @param iOnGroupPager   current page of the on group pager
     * @param iNotInGroupPager current page of the not in group pager
     */
    protected void animatePagers(boolean toEnd, int iOnGroupPager,
                                     int iNotInGroupPager) {

        // We use a slower animation specially when the current item is too far of the next one
        // and the pager animation is awful.
        Field mScroller;
        // Replaces ViewPager's private mScroller, through reflection, with a FixedSpeedScroller on
        // whichever pager will scroll to its end. If the field is missing or inaccessible, the
        // exception is swallowed and the default scroller stays.
        try {
            Interpolator sInterpolator = new DecelerateInterpolator();
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            if (toEnd) {
                FixedSpeedScroller scroller = new FixedSpeedScroller(
                        onGroupPager.getContext(), sInterpolator);

                mScroller.set(onGroupPager, scroller);
            } else {
                FixedSpeedScroller scroller = new FixedSpeedScroller(
                        notInGroupPager.getContext(), sInterpolator);
                mScroller.set(notInGroupPager, scroller);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }


        boolean shouldAnimate = false;

        // Only the pager named by toEnd moves to its last page; the other is put back at its saved
        // position without animation. Example: three member pages, previously on page 0, toEnd
        // true: last index 2 differs, so performAnimation scrolls after the delay; from page 2 it
        // would simply be set there at once.
        if (toEnd) {
            int it = onGroupPager.getAdapter().getCount() - 1;

            shouldAnimate = it != iOnGroupPager;

            if (shouldAnimate) {
                performAnimation(true);
            } else {
                onGroupPager.setCurrentItem(it, false);
            }

            notInGroupPager.setCurrentItem(iNotInGroupPager, false);
        } else {
            int it = notInGroupPager.getAdapter().getCount() - 1;
            shouldAnimate = it != iNotInGroupPager;

            if (shouldAnimate) {
                performAnimation(false);
            } else {
                notInGroupPager.setCurrentItem(it, false);
            }
            onGroupPager.setCurrentItem(iOnGroupPager, false);
        }
    }

    /**
     * Runs on the UI thread 200 ms after the call and smooth-scrolls to the last page. The
     * parameter picks the pager and shadows the field of the same name, hence this.onGroupPager.
     */
    @UiThread(delay = 200)
    protected void performAnimation(boolean onGroupPager) {
        if (onGroupPager) {
            this.onGroupPager.setCurrentItem(
                    this.onGroupPager.getAdapter().getCount() - 1);
        } else {
            this.notInGroupPager.setCurrentItem(this.notInGroupPager
                    .getAdapter().getCount() - 1);
        }
    }

    /**
     * MembersView callback; a view-model refresh only resyncs cell states and does not rebuild
     * pages.
     */
    @Override
    public void refresh() {
        updateItemsView();
    }

    /**
     * Finish the custom member drag the user did
     */
    private void completeDrag(View view, boolean toEnd, OperableItem operableItem) {

        // Pagers are rebuilt first so the page scan below sees current membership; toEnd is then
        // reused and becomes true when the item is already a member. Outcomes: a non-member
        // dropped on the member pager is added, unless a group's device has reached its group
        // limit; a member dropped on the other pager is removed; any other drop changes nothing.
        boolean businessToUpdate = false;
        boolean shouldAnimate = true;

        updatePagers(true);
        boolean addToGroup = false, removeFromGroup = false;

        // v is compared by identity with the two pagers; a drop on any other view sets neither
        // flag.
        if (view == onGroupPager) {
            addToGroup = true;
        } else if (view == notInGroupPager) {
            removeFromGroup = true;
        }
        for (GridMembersFragment f : onGroupAdapter.getItems()) {
            List<GridMemberItem> items = f
                    .getGridMemberItems();

            for (GridMemberItem i : items) {
                if (i.getId() == operableItem.getAviId()) {
                    toEnd = true;
                    break;
                }
            }
        }

            if (!toEnd || !removeFromGroup) {
                // Only add the item when it was dropped on the group pager and is not a member yet
                if (!toEnd && addToGroup) {
                    // The group limit applies only to groups, and the item is treated as a Device
                    // here. When the device already belongs to as many groups as the session
                    // allows for it, a dialog lists its groups and nothing is added.
                    if (viewModel.isGroup() && ((Device) operableItem).getGroupsQuantity()
                            >= session.getMaxGroups((Device) operableItem)) {
                        String message = getActivity().getResources().getString(R.string.max_group_message)
                                .concat(viewModel.getBelongingGroups((Device) operableItem));

                        new CustomDialogBuilder(getActivity())
                                .setTitle(R.string.max_group_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        })
                                .show();
                    } else {
                        // Recorded in addedItems so cancel can remove it again.
                        addOperableItem(operableItem, true);
                        addedItems.add(operableItem);
                        businessToUpdate = true;
                    }
                }
            } else {
                // Reached only when an existing member is dropped on the not-in-group pager.
                removeOperableItem(operableItem);
                removedItems.add(operableItem);
                businessToUpdate = true;
            }
            if(businessToUpdate){
                // Adding scrolls the member pager to its new last page; removing passes false,
                // which scrolls the not-in-group pager to its end instead.
                updatePagers(!toEnd ? shouldAnimate : false);
            }

        // With no members left, edit mode is turned off; for an existing item any other outcome,
        // even a drop that changed nothing, turns it on.
        if (viewModel.getMembers().isEmpty()) {
            saveCancelHelper.disableEditMode();
        } else if (viewModel.isItemCreated()) {
            enableEditMode(false);
        }
    }

    /**
     * force false always enables edit mode; force true enables it only for an item that already
     * exists.
     */
    public void enableEditMode(boolean force) {
        if (!force || viewModel.isItemCreated()) {
            saveCancelHelper.enableEditMode();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflated through the activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.activity_members, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        /**
         * Used when we are creating a scene or group
          */
        if (!viewModel.isItemCreated()) {
            // Next is visible only while creating, and enabled once at least one member exists;
            // updatePagers and the connection receiver invalidate the menu so this check runs
            // again.
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_next).setEnabled(!viewModel.getMembers().isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_next:

                if (viewModel.getMembers().isEmpty()) {
                    Toast.makeText(getContext(), R.string.add_one_member, Toast.LENGTH_SHORT).show();
                } else {
                    // Shares savingOperationActive with onSaveSelected, so another tap on Next or
                    // Save while saving does nothing.
                    if (!savingOperationActive) {
                        savingOperationActive = true;
                        overlayDialogHelper.showSavingDialog(getActivity().getFragmentManager(), viewModel.getName());
                        viewModel.createItem();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * MembersView callback; this fragment is the MembersView passed to viewModel.initialize. The
     * dialog is hidden first, and the rest runs in its onFinish callback. When the view model
     * still reports the item as not created, the settings screen opens for its locator, or
     * GroupCreatedEvent is posted if finishWithCreatedEvent is set; the activity finishes in every
     * case.
     */
    @Override
    public void membersUpdateComplete() {
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                // Start the general config fragment and finish this activity
                if (!viewModel.isItemCreated()) {
                    if(!finishWithCreatedEvent){
                        OperableItemSettingsActivity_.intent(getActivity()).locator(viewModel.getLocator()).start();
                    }else{
                        eventManager.post(new GroupCreatedEvent(viewModel.getItem()));
                    }
                }

                getActivity().finish();
            }
        });
    }

    // Keeps the save operation from being started more than once
    private boolean savingOperationActive = false;

    /**
     * Saves by copying the view model's working copy to the final item, behind the same guard as
     * Next.
     */
    @Override
    public void onSaveSelected() {
        if (!savingOperationActive) {
            savingOperationActive = true;
            overlayDialogHelper.showSavingDialog(getActivity().getFragmentManager(), viewModel.getName());
            viewModel.saveCopyToFinal();
        }
    }

    /**
     * Undo runs against the view model before it is reset. Items added and not also removed are
     * removed, and items removed and not also re-added are restored. An item in both lists, such
     * as one added and then removed, is back where it started and is left alone.
     */
    @Override
    public void onCancelSelected() {

        if (saveCancelHelper.isInEditMode()) {
            saveCancelHelper.disableEditMode();
        }
        for (OperableItem o : addedItems) {
            if (!removedItems.contains(o)) {
                removeOperableItem(o);
            }
        }

        for (OperableItem o : removedItems) {
            if (!addedItems.contains(o)) {
                addOperableItem(o, false);
            }
        }
        // The view model is then reset and re-initialized exactly as in afterInject, and both
        // pagers and cell states are rebuilt.
        viewModel.cleanChanges();
        viewModel.initialize(itemLocator, newName, this, membersType);

        updatePagers(true);
        updateItemsView();
    }

    /**
     * Attached to both pagers; v tells which pager received the drop. Returning true for every
     * event keeps the pager receiving the drag after ACTION_DRAG_STARTED.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // do nothing
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                case DragEvent.ACTION_DROP:

                    // The dragged item arrives as an ItemLocator in the intent of the first clip
                    // item, under BROADCAST_DRAG_UNIT.
                    Intent i = event.getClipData().getItemAt(0).getIntent();
                    ItemLocator locator = (ItemLocator) i.getSerializableExtra(MembersFragment.BROADCAST_DRAG_UNIT);
                    final OperableItem operableItem = viewModel.findOperableItem(locator);

                    // Groups warn only on drops onto the member pager when the group has schedules
                    // and the item lacks schedules v2; scenes send every drop onto the member
                    // pager through a firmware check. Drops onto the other pager go straight to
                    // completeDrag.
                    if (!viewModel.isScene()) {
                        // For groups

                        if (v == onGroupPager) {
                            // Warn when the group has schedules and the item does not use the new schedules

                            if (viewModel.getItem().getSchedules() != null &&
                                    viewModel.getItem().getSchedules().size()>0 &&
                                    !operableItem.usesSchedulesV2()) {

                                // Three buttons when a firmware update is available: continue adds
                                // the item anyway, cancel does nothing, and update starts the OTA
                                // without adding it.
                                if (OTAHelper.isScenesUpdateAvailable(((Device)operableItem).getHardwareDescriptor())) {
                                    OperableItemHelper.showAlert(getActivity().getFragmentManager(),
                                            getResources().getString(R.string.drag_update_member_message, operableItem.getName()),
                                            R.string.drag_update_member_title,
                                            R.string.drag_scene_positive_ok,
                                            R.string.cancel,
                                            R.string.update,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    completeDrag(v, false, operableItem);
                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    OTAHelper.startOTA(operableItem, getActivity());
                                                }
                                            });
                                } else {
                                    // Without an update, only continue or cancel is offered.
                                    OperableItemHelper.showAlert(getActivity().getFragmentManager(),
                                            getResources().getString(R.string.drag_member_message_not_update, operableItem.getName()),
                                            R.string.drag_member_title,
                                            R.string.drag_scene_positive_ok,
                                            R.string.cancel,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    completeDrag(v, false, operableItem);
                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                }
                            } else {
                                completeDrag(v, false, operableItem);
                            }
                        } else {
                            completeDrag(v, false, operableItem);
                        }
                    } else {

                        // For scenes

                        if (v == onGroupPager) {
                            // completeDrag runs only through the callback handed to checkFirmware.
                            OperableItemHelper.checkFirmware(getActivity(), operableItem, new Runnable() {
                                @Override
                                public void run() {
                                    completeDrag(v, false, operableItem);
                                }
                            }, true);
                        } else {
                            completeDrag(v, false, operableItem);
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Every drag end, dropped or not, sends BROADCAST_DRAG with
                    // BROADCAST_DRAG_FINISH to local receivers through LocalBroadcastManager.
                    Intent intent = new Intent(BROADCAST_DRAG);
                    intent.putExtra(BROADCAST_DRAG_ACTION, BROADCAST_DRAG_FINISH);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Pager adapter to show the Members
     */
    private class FragmentPagerAdapter extends
            android.support.v4.app.FragmentStatePagerAdapter {

        /**
         * Held by reference, not copied; getItems returns this same list.
         */
        private List<GridMembersFragment> fragments;

        public FragmentPagerAdapter(FragmentManager fm,
                                    List<GridMembersFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Returns the prebuilt page fragments; FragmentStatePagerAdapter saves and destroys them
         * as pages leave range.
         */
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        /**
         * Defers to the default, which treats existing pages as unchanged; every rebuild sets a
         * new adapter instead.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public List<GridMembersFragment> getItems() {
            return this.fragments;

        }
    }
}
