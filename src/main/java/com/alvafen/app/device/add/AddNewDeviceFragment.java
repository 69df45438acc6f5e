/*
 * Lists the BLE devices found by a scan, lets the user pick one, starts claiming it and reacts to
 * how the claim ends. The fragment owns the screen and its lifecycle. onResume starts the scan and
 * registers the broadcast receivers, and onPause stops both. Each receiver only forwards the
 * intent extras to the view model. The view model calls back through the context interface
 * (refresh, onClaimStart, onError, onClaimFinish and others), and the fragment then redraws the
 * list, shows or hides the saving overlay, or opens the right settings screen. The selection lives
 * in the view model, while the isItemSelected, isAnyItem and restoringPosition flags only drive
 * the options menu and the row re-selection after each refresh.
 */
package com.alvafen.app.device.add;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.device.details.BaseControllersDetailsActivity;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.bus.ShowOverlayEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * A list fragment showing the devices discovered over BLE, from which one can be selected and claimed.
 */
@EFragment
public class AddNewDeviceFragment extends ListFragment implements AddNewDeviceFragmentViewModelContext, Subscriber {

    private static final String TAG = AddNewDeviceFragment.class.getSimpleName();

    /**
     * Event manager this fragment registers on in onActivityCreated and leaves in onDetach;
     * ShowOverlayEvent reaches it through onEvent.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Read from the application singleton on every call rather than cached in a field.
     */
    protected BluetoothLeService getBLEService() {
        return AviOnApplication.getInstance().getBLEService();
    }

    @ViewById
    protected ListView list;

    @ViewById
    protected View empty;

    @ViewById
    protected TextView help;

    @ViewById
    protected View finding;

    @ViewById
    protected View retry;

    @RestService
    protected RestAPI myRestClient;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @Bean
    protected AddNewDeviceAdapter addNewDeviceAdapter;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected AddNewDeviceFragmentViewModel<?> viewModel;

    @Bean
    protected AppDataManager appDataManager;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Host callback told when a claim finishes; it stays null when the host does not implement
     * OnAddNewDeviceListener, which onClaimFinish checks before using it.
     */
    private OnAddNewDeviceListener addListener;
    private static final String CLAIM_NO_DEVICE_ID_TAG = "com.alvafen.app.claim.noDeviceId";

    /**
     * Forwards each device-discovered broadcast's extras to the view model, which adds devices it
     * has not seen and calls refresh.
     */
    private BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.onDiscover(intent.getExtras());
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener interface only produces a log entry; the
        // fragment keeps working, just without claim notifications.
        try {
            addListener = (OnAddNewDeviceListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same cast as the Activity overload, so whichever overload the platform invokes,
        // addListener points at the same host.
        try {
            addListener = (OnAddNewDeviceListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu carries the add action; the event registration here is paired with the
        // unregister in onDetach.
        setHasOptionsMenu(true);
        eventManager.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_add_new_device, container, false);
    }

    @AfterViews
    public void afterViews() {
        // Single choice mode keeps at most one row checked, and onListItemClick reads that state
        // through the row's isChecked flag.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemsCanFocus(false);
        help.setText(Html.fromHtml(getString(R.string.claim_no_item_help)));

        // The empty view holds the finding and retry indicators. Tapping it restarts a scan and
        // switches from retry back to finding, the reverse of onScanFinishWithoutItems.
        getListView().setEmptyView(empty);

        getListView().getEmptyView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.scan(true);
                finding.setVisibility(View.VISIBLE);
                retry.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the scan also posts the 10 second no-items timeout. onPause stops the scan and
        // removes that timeout, so each resume gets a fresh period.
        this.viewModel.scan(true);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createDeviceReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createDeviceErrorReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(getActivity(), discoverReceiver);
        BluetoothLeServiceAction.ON_CLAIMED.register(getActivity(), claimReceiver);
        BluetoothLeServiceAction.ON_TIMEOUT.register(getActivity(), claimTimeOutReceiver);
    }

    @Override
    public void onPause() {
        this.viewModel.scan(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createDeviceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createDeviceErrorReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(discoverReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(claimReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(claimTimeOutReceiver);
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A row counts as selected only if it is checked and is not an unknown device. Otherwise
        // the selection is cleared, except during the synthetic click from updatePosition, which
        // must not undo the selection it is restoring.
        AddNewDeviceItemView item = (AddNewDeviceItemView) v;
        if (item.isChecked && !item.unknown) {
            viewModel.setSelected((Item) getListAdapter().getItem(position));
            isItemSelected = true;
        } else if (!this.restoringPosition) {
            viewModel.setSelected(null);
            isItemSelected = false;
        }
        // The restore flag covers exactly one click, so it is reset whichever branch ran.
        // Invalidating the menu re-runs onCreateOptionsMenu and onPrepareOptionsMenu with the new
        // selection.
        restoringPosition = false;
        getActivity().invalidateOptionsMenu();
    }

    private boolean isItemSelected = false;
    /**
     * Set to true by the first refresh and never reset afterwards; until then the add action stays
     * disabled while nothing is selected.
     */
    private boolean isAnyItem = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add menu is inflated only when the permissions manager allows claiming for the
        // current selection, which may be null.
        if (permissionsManager.isClaimingAvailable(viewModel.getSelected())) {
            inflater.inflate(R.menu.activity_new_device_list, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_add);
        if (item != null) {
            if (isItemSelected) {
                item.setIcon(null);
            } else {
                item.setEnabled(isAnyItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            if (viewModel.isReadyForClaiming()) {
                // The scan is cancelled first, so its pending timeout cannot switch the screen to
                // retry in the middle of a claim; claim itself runs on a background thread.
                viewModel.cancelScan();
                viewModel.claim();
            } else {
                Toast.makeText(getActivity(), R.string.claim_no_item_selected, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @UiThread
    public void onScanFinishWithoutItems() {
        finding.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }

    @UiThread
    void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @UiThread
    void publishProgress(boolean showProgress, OverlayDialogHelper.DialogCallback callback) {
        if (showProgress) {
            // The overlay is titled with the selected item's name, so this branch needs a
            // selection; claim() checks for one before it calls onClaimStart.
            overlayDialogHelper.showSavingDialog(getFragmentManager(), viewModel.getSelected().getName());
        } else {
            // Hiding passes the callback on. onClaimFinish uses it to navigate only after the
            // overlay is gone, and every other caller passes null.
            overlayDialogHelper.hideDialog(callback);
        }
    }

    @AfterInject
    void initAuth() {
        // Runs once after injection, before the views exist. It binds the view model to this
        // fragment so its callbacks land here, then gives the adapter the current device list.
        this.viewModel.initialize(this);
        addNewDeviceAdapter.setItems(viewModel.getDescriptorables());
        setListAdapter(addNewDeviceAdapter);
        RestTemplate restTemplate = myRestClient.getRestTemplate();
        // The auth interceptor becomes the only interceptor, replacing whatever list the rest
        // template held before.
        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        restTemplate.setInterceptors(interceptors);
    }

    @UiThread
    @Override
    public void refresh() {
        // getDescriptorables builds a new list on each call, so the adapter must be handed it
        // again before it is notified.
        addNewDeviceAdapter.setItems(viewModel.getDescriptorables());
        addNewDeviceAdapter.notifyDataSetChanged();
        // Once a battery-powered device has been found, every later refresh posts a dismiss event
        // for the overlay.
        if (viewModel.isBatteryDeviceFound()) {
            eventManager.post(new DismissOverlayEvent());
        }
        // Reselects the chosen row, because the list's contents and order may have changed since
        // the last refresh.
        updatePosition();
        isAnyItem = true;
        getActivity().invalidateOptionsMenu();
    }

    private boolean restoringPosition = false;

    @UiThread
    public void updatePosition() {
        try {
            if (viewModel.getSelected() != null) {
                // A throwaway checked row view is clicked at the selected item's index, so
                // onListItemClick runs setSelected again while restoringPosition keeps it out of
                // the clear branch. lastIndexOf gives -1 when the item is not in the list, and any
                // exception from the click is logged at debug level and swallowed.
                AddNewDeviceItemView view = new AddNewDeviceItemView(this.getActivity());
                view.setChecked(true);
                restoringPosition = true;
                getListView().performItemClick(view, viewModel.getDescriptorables().lastIndexOf(viewModel.getSelected()), 0);
            }
        } catch (Exception ex) {
            AviOnLogger.d(TAG, "Could not set current position");
        }
    }

    /**
     * Model-updated broadcasts go to the view model's onCreate, which acts only on the entity id
     * that is being claimed.
     */
    private BroadcastReceiver createDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.onCreate(intent.getExtras());
        }
    };

    /**
     * No-changes-applied broadcasts go to onCreateError, which rolls back and reports a failed
     * server create.
     */
    private BroadcastReceiver createDeviceErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.onCreateError(intent.getExtras());
        }
    };

    /**
     * BLE claimed broadcasts: a positive DEVICE_ID extra finishes the claim, and anything else
     * reverts it.
     */
    private BroadcastReceiver claimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.onClaim(intent.getExtras());
        }
    };

    /**
     * BLE timeout broadcasts revert the claim and report it with the timeout message.
     */
    private BroadcastReceiver claimTimeOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.onClaimTimeout();
        }
    };

    @Override
    public void onClaimStart() {
        // Called from the view model's background claim; publishProgress is a UI-thread method, so
        // the overlay is shown on the main thread.
        publishProgress(true, null);
    }

    @UiThread
    @Override
    public void onError(int msg) {
        // Shows the message, hides the saving overlay without a callback, then records the failure
        // in the app data on a background thread.
        showMessage(getString(msg));
        publishProgress(false, null);
        incrementErrorCount();
    }

    /**
     * Counts a claiming error, resets the connection count and date, and saves the collected app
     * data, all off the main thread.
     */
    @Background
    protected void incrementErrorCount() {
        appDataCollector.increaseClaimingErrors();
        appDataCollector.resetConnectionsAndDate();
        appDataManager.save(appDataCollector.getAppData());
    }

    @UiThread
    @Override
    public void onNoAviIdAvailable() {
        // Raised when the candidate id passes the view model's upper limit. The prompt explains
        // this, and the overlay is hidden so the screen can be used again.
        PromptDialog dialog = new PromptDialog();
        dialog.configure(null, R.string.claim_deviceId_no_more_description, R.string.claim_deviceId_no_more_title);
        dialog.show(getFragmentManager(), CLAIM_NO_DEVICE_ID_TAG);

        publishProgress(false, null);
    }

    @Override
    public void onClaimFinish(final Item newItem) {
        // Navigation waits until the overlay has closed. Controllers open their details screen,
        // RAB items first post a firmware-version event with their id and then open the RAB
        // settings, and every other type opens the generic settings screen; the host listener is
        // told afterwards if there is one.
        publishProgress(false, new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                if (Item.Tag.CONTROLLER.equals(newItem.getTypeTag())) {
                    BaseControllersDetailsActivity.startControllersDetails(getActivity(), (Controller) newItem);
                } else if (Item.Tag.RAB.equals(newItem.getTypeTag())) {
                    eventManager.post(new NewRabFirmwareVersionEvent(newItem.getAviId()));
                    RabSettingsActivity_.intent(getActivity()).locator(newItem.getLocator()).start();
                } else {
                    OperableItemSettingsActivity_.intent(getActivity()).locator(newItem.getLocator()).start();
                }

                if (null != addListener) {
                    addListener.onAddNewDeviceClaimed(newItem);
                }
            }
        });
    }

    public void onEvent(ShowOverlayEvent event) {
        // A shown overlay swaps the current scan for the extended one. Cancelling first removes
        // the pending 10 second timeout, so only the 25 second one stays posted.
        this.viewModel.cancelScan();
        this.viewModel.scanExtended();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the scan and its timeout, and undoes the event registration made in
        // onActivityCreated.
        this.viewModel.cancelScan();
        eventManager.unregister(this);
    }
}
