/*
 * Shows the current location's RABs and controllers in one sectioned list with sticky headers, and
 * shows a welcome view instead when the adapter is empty. The view model supplies the items.
 * initAdapter builds the adapter from them, afterViews attaches it, and populate pushes fresh
 * lists into it on resume, on local model-update broadcasts and on bus events. The receivers are
 * registered in onResume and removed in onPause, while the bus subscription lasts from onCreate to
 * onDestroy. A click maps the adapter position back to a model index, skipping headers, and opens
 * the details or settings screen for that item.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.add.AddNewDeviceActivity_;
import com.alvafen.app.device.details.BaseControllersDetailsActivity;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.google.common.base.Optional;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_controller)
public class ControllersListFragment extends ItemListFragment {

    /**
     * Passed to the base populate and used as the log tag.
     */
    private static final String TAG = "ControllersListFragment";

    @ViewById(R.id.list_controller_view)
    protected RecyclerView recyclerView;

    private DividerItemDecoration dividerItemDecoration;

    @ViewById
    protected UserMessage userMessage;

    @ViewById(R.id.action)
    protected TextView ctaAction;

    @Bean
    protected ControllersListFragmentViewModel viewModel;

    private ControllerListAdapter controllerListAdapter;

    @ViewById(R.id.empty)
    protected View welcomeView;
    /* receiver definition */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Reads the changed entity id from the broadcast, defaulting to 0 when the extra is
            // absent; 0 is also the value the other repopulate paths pass.
            int avionId = intent.getExtras().getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);

            populate(avionId);

        }
    };

    /**
     * Lets a device that connects while the list is visible raise the firmware update notice; it
     * is registered only between onResume and onPause.
     */
    private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            firmwareAvailableInfo();
        }
    };

    /**
     * Shows the over-the-air update notice only when the view model reports a pending update. It
     * needs userMessage bound, so it is called from afterViews and from the connection receiver,
     * which only runs while resumed.
     */
    private void firmwareAvailableInfo() {
        if(viewModel.hasPendingUpdates()) {
            userMessage.showOTAInfoInActivity();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the menu_add selection.
        setHasOptionsMenu(true);
        // The adapter is built before any view exists, so afterViews can attach it directly;
        // viewModel must already be injected at this point.
        initAdapter();
        // Subscribes the onEvent methods to the bus until onDestroy.
        eventManager.register(this);
    }//onCreate

    /**
     * Builds a fresh adapter: RABs are passed to the constructor with the two section headers, and
     * controllers are added one by one in the descending aviId order that getControllers returns.
     * refreshList calls this again and swaps the new adapter onto the RecyclerView.
     */
    private void initAdapter() {
        controllerListAdapter = new ControllerListAdapter(viewModel.getRabs(),new BasicHeader( getString(R.string.rabs_section_title)),
                new BasicHeader( getString(R.string.controllers_section_title)));
        for (final Item item : viewModel.getControllers()) {
            controllerListAdapter.addItem(item);
        }

        // Headers are shown from the start, and removing the headers also unlinks their items.
        controllerListAdapter.setUnlinkAllItemsOnRemoveHeaders(true).setDisplayHeadersAtStartUp(true);
        controllerListAdapter.addListener(new FlexibleAdapter.OnItemClickListener(){

            @Override
            public boolean onItemClick(int position) {
                if (!controllerListAdapter.isEmpty()) {
                    boolean hasRabs = viewModel.getRabs().size() > 0;
                    boolean hasControllers = viewModel.getControllers().size() > 0;
                    // Position layout: the RAB header is at 0, RABs at 1 to R, and the controllers
                    // header at R+1; with no RABs the controllers header is at 0. For example,
                    // with 2 RABs the controllers header is at 3.
                    int controllerHeaderPosition = viewModel.getRabs().size() > 0 ? viewModel.getRabs().size() +1 : 0;
                    //Is a header?
                    if ( (hasRabs && position == 0) || (hasControllers && position == controllerHeaderPosition)) {
                        // Header clicks are ignored.
                        return false;
                    }
                    int itemPosition = 0;
                    // Subtracts the headers above the clicked row. With 2 RABs and some
                    // controllers, position 4 (the first controller) gives index 2 and position 2
                    // (the second RAB) gives index 1. A list with only one section subtracts just
                    // its single header.
                    if(hasRabs && hasControllers && position > controllerHeaderPosition) {
                        itemPosition = position - 2;
                    } else {
                        itemPosition = position - 1;
                    }
                    // The model lookup may return absent, and then nothing opens.
                    Optional<Item> clickedItemOptional = controllerListAdapter.getModelItem(itemPosition);
                    if (clickedItemOptional.isPresent()){
                        final Item clickedItem = clickedItemOptional.get();
                        if (clickedItem instanceof Controller) {
                            BaseControllersDetailsActivity.startControllersDetails(getActivity(), (Controller) clickedItem);
                        }else if(clickedItem instanceof Rab) {
                            RabSettingsActivity_.intent(getActivity()).locator(clickedItem.getLocator()).start();
                        }
                    }
                }
                // Every path reports the click as not handled.
                return false;
            }
        });
    }//initAdapter

    @AfterViews
    protected void afterViews() {
        recyclerView.setAdapter(controllerListAdapter);
        // Changes to the adapter's content do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(getActivity());
        dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list));
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(dividerItemDecoration);
        controllerListAdapter.setStickyHeaders(true);
        eventManager.post(new ToolbarLogoEvent(false));
        // Sets the first list/welcome visibility for the adapter built in onCreate.
        updateListView();

        firmwareAvailableInfo();
    }//afterViews

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean consumed;

        switch (itemId) {
            case R.id.menu_add:
                // With CLEAR_TOP, an add-device activity already in the task is brought forward
                // and the activities above it are closed.
                AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }//onOptionsItemSelected

    @Override
    public void onResume() {
        super.onResume();
        // Repopulates with id 0 on every resume, before the receivers start listening, so changes
        // made while paused are picked up.
        populate(0);

        //Register change broadcast receiver using the local application version
        try {
            // Hears only MODEL_UPDATED broadcasts sent through the in-process
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));

            //Register onConnectionStateChanged broadcast reviever
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), onConnectionStateChangedReceived);

        }
        catch (Exception exception) {
        }
    }//onResume

    @Override
    public void onPause() {
        // Mirrors the registration in onResume, so no receiver stays registered past the resumed
        // state.
        try {
            //Un-Register change broadcast receiver using the local application version
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);

            //Un-Register onConnectionStateChanged broadcast reviever
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), onConnectionStateChangedReceived);
        }
        catch (Exception exception) {
        }

        super.onPause();
    }//onPause

    /**
     * Only an authenticated session repopulates. The base class gets the combined list with RABs
     * first, this adapter and view, and true for hasHeaders.
     */
    protected void populate(int deviceAviId) {
        if(session.isAuthenticated()){
            super.populate(TAG, deviceAviId, viewModel.getRabAndControllers(),
                    controllerListAdapter, recyclerView, true);
        }

    }//populate

    @Override
    @UiThread
    protected void updateListView() {
        // The views are null before binding and after the view is destroyed, so nothing is toggled
        // then.
        if (recyclerView != null && welcomeView != null) {
            // An empty adapter shows the welcome view, which also acts as the add-device button
            // through empty().
            if (controllerListAdapter.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                welcomeView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                welcomeView.setVisibility(View.GONE);
            }
        }
    }//updateListView

    @Override
    @UiThread
    public void refreshList() {
        AviOnLogger.d(TAG, "refreshList()");
        // Fills in missing picture IDs before the adapter is rebuilt, so the new items carry them.
        viewModel.checkValidPictureID();
        initAdapter();
        // Without a view, the new adapter is only stored, and afterViews attaches it later.
        if (recyclerView != null) {
            recyclerView.setAdapter(controllerListAdapter);
            // Sticky headers are set again because the adapter instance is new.
            controllerListAdapter.setStickyHeaders(true);
        }
    }//refreshList

    @Click
    public void empty() {
        // Tapping the welcome view opens add-device with the same flag as the menu action.
        AddNewDeviceActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }//empty

    @Click
    public void action() {
        // Opens the vendor's product page in a browser through ACTION_VIEW.
        final String url = "http://www.vendor.example/products";
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }//action

    public void onEvent(final UpdateCredentialsEvent event) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list");
        // New credentials repopulate the whole list with id 0.
        populate(0);
    }//onEvent

    public void onEvent(final UpdatedModelEvent event) {
        AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
        // Events that carry no item are ignored.
        if(event.getItem() != null){
            populate(event.getItem().getAviId());
        }

    }//onEvent

    public void onEvent(final FetchLocationEvent event) {
        AviOnLogger.d(TAG, "FetchLocationEvent received, updating list");
        // A location fetch triggers a repopulate half a second later instead of right away.
        populateWithDelay();
    }//onEvent

    /**
     * Runs on a background thread after the 500 ms delay set in the annotation.
     */
    @Background(delay = 500)
    protected void populateWithDelay() {
        populate(0);
    }//populateWithDelay

    @Override
    public void onDestroy() {
        // Ends the bus subscription made in onCreate before the base teardown.
        eventManager.unregister(this);
        super.onDestroy();
    }//onDestroy

}//controllersListFragment
