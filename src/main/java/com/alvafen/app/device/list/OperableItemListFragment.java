/*
 * Shows a dashboard list of operable items (devices, groups, scenes or favorites, chosen by the
 * filter argument) and turns taps on a row into Bluetooth LE commands sent through the
 * application's BLE service. The adapter is built right after injection from getOperableItemList,
 * which clears and refills one shared collection on every call, and it is attached to the
 * RecyclerView once the views are bound. Event-bus registration lasts from onCreate to onDestroy,
 * while the local broadcast receivers live only between onResume and onPause; both paths end in
 * populate or refreshList. A sort menu item switches favorites into a drag-to-reorder mode, and
 * leaving that mode saves the new order in the background.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.add.AddNewDeviceActivity_;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.QuickActionsEvent;
import com.alvafen.bus.SortItemsEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.User;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.util.FontUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_operable_item)
public class OperableItemListFragment extends ItemListFragment {
  @ViewById(R.id.empty)
  protected View welcomeView;
  @ViewById(R.id.message)
  protected TextView message;
  @ViewById(R.id.subtitle)
  protected TextView subtitle;
  @ViewById(R.id.list_device_view)
  protected RecyclerView recyclerView;
  @ViewById(R.id.title)
  protected TextView title;
  @ViewById(R.id.image)
  protected ImageView addImage;
  @ViewById(R.id.container)
  protected View container;
  @ViewById(R.id.bridge_info)
  protected TextView bridgeInfo;
  @ViewById(R.id.left_items)
  protected TextView itemsLeft;
  @ViewById(R.id.favorites_marketing)
  protected View favoritesMarketing;
  @Bean
  protected PermissionsManager permissionsManager;
  @Bean
  protected FavoriteManager favoriteManager;
  @Bean
  protected MembersRunner membersRunner;
  /**
   * Defaults to FAVORITES when no argument is passed; it decides which collection is listed, which
   * menu items show, and which empty-state texts appear.
   */
  @FragmentArg
  protected DashboardFilter filter = DashboardFilter.FAVORITES;
  @ViewById
  protected UserMessage userMessage;
  private static final String TAG = OperableItemListFragment.class.getSimpleName();
  private SpacesItemDecoration spacesItemDecoration;
  private Menu menu;
  /**
   * Flipped by the sort menu item; true while the user is reordering favorites.
   */
  private boolean inSortMode = false;
  private OperableItemListAdapter operableItemListAdapter;
  /**
   * Reused by every getOperableItemList call; the sort there casts it to List, which holds because
   * Lists.newArrayList creates an ArrayList.
   */
  private Collection<OperableItem> filteredOperableItems = Lists.newArrayList();

  public enum DashboardFilter {
    FAVORITES, DEVICES, GROUPS, SCENES
  }

  /**
   * Shows the OTA notice only when hasPendingUpdates finds a device that needs firmware under the
   * DEVICES filter.
   */
  private void firmwareAvailableInfo() {
    if (this.hasPendingUpdates()) {
      this.userMessage.showOTAInfoInActivity();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Enables the options menu so onPrepareOptionsMenu and onOptionsItemSelected run; the bus
    // registration on the next line is what delivers the onEvent handlers below.
    this.setHasOptionsMenu(true);
    eventManager.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    eventManager.unregister(this);
  }
  
  @AfterInject
  protected void afterInject() {
    // Runs before the views exist because initViews hands this adapter to the RecyclerView;
    // getOperableItemList reads this.session, so it must already be set here.
    this.initAdapters();
  }
  
  public void initAdapters() {
    this.operableItemListAdapter = new OperableItemListAdapter(this.getOperableItemList());

    // Tap handler: hides quick actions first, then toggles the item and sends the matching command
    // only if control is permitted. It returns false in every case.
    this.operableItemListAdapter.initializeListeners(new FlexibleAdapter.OnItemClickListener() {
      @Override
      public boolean onItemClick(final int position) {
        eventManager.post(QuickActionsEvent.createHideQuickActions());
        if (!operableItemListAdapter.isEmpty()) {
          Optional<OperableItem> modelItem = operableItemListAdapter.getModelItem(position);
          if (modelItem.isPresent()) {
            OperableItem item = modelItem.get();
            if (permissionsManager.isControlAvailable(item)) {
              // The toggle comes before the command so the command carries the new state; for
              // example, a scene that was off becomes on and startScene is called.
              item.toggle();
              if (item.supportDim()) {
                // Dimmable items send their dim level instead of an on/off power command.
                AviOnApplication.getInstance().getBLEService().dim(item.getAviId(), item.dim());
              } else if (Item.Tag.SCENE.equals(item.getTypeTag())) {
                if (item.isOn()) {
                  AviOnApplication.getInstance().getBLEService().startScene((Scene) item);
                } else {
                  AviOnApplication.getInstance().getBLEService().stopScene((Scene) item);
                }
              } else {
                AviOnApplication.getInstance().getBLEService().power(item.getAviId(), item.isOn());
              }
            }
            return false;
          }
        }
        return false;
      }
    });
    
    this.operableItemListAdapter.initializeListeners(new FlexibleAdapter.OnItemLongClickListener() {
      @Override
      public void onItemLongClick(int position) {
        // Looks up the item directly by position in getModelItems, so the position must be a valid
        // index into that list.
        eventManager.post(QuickActionsEvent.createShowQuickActions(operableItemListAdapter.getModelItems().get(position).getAviId()));
      }
    });
  }
  
  @AfterViews
  public void afterViews() {
    initViews();
    // Runs after initViews, so the OTA notice is evaluated once the list is set up.
    firmwareAvailableInfo();
  }

  public void initViews() {
    // Scrolling and touching both hide quick actions, so an open menu never stays over a moving
    // list.
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView listView, int scrollState) {
        eventManager.post(QuickActionsEvent.createHideQuickActions());
      }
    });

    this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        eventManager.post(QuickActionsEvent.createHideQuickActions());
        // Returning false leaves the touch unconsumed, so the RecyclerView still scrolls and the
        // adapter still receives clicks.
        return false;
      }
    });

    this.recyclerView.setAdapter(this.operableItemListAdapter);
    
    this.linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(getActivity());
    
    // Only the third spacing value is non-zero; it takes the list_item_padding dimension.
    this.spacesItemDecoration = new SpacesItemDecoration(0, 0, this.getResources().getDimensionPixelSize(R.dimen.list_item_padding), 0);
    this.recyclerView.setLayoutManager(this.linearLayoutManagerWithSmoothScroller);
    this.recyclerView.addItemDecoration(this.spacesItemDecoration);
    
    // Called after the adapter is attached so that updateListView can read whether the adapter is
    // empty.
    this.updateListView();
    this.updateBridgeInfo();
    this.eventManager.post(new ToolbarLogoEvent(true));
    this.getActivity().setTitle("");
    // Turns on drag handles, which the favorites sort mode relies on for reordering.
    this.operableItemListAdapter.setHandleDragEnabled(true);
  }

  @UiThread
  protected void updateBridgeInfo() {
    // Returns early when the view is not bound yet or no credentials exist, because the
    // test-account check below needs both.
    if(this.bridgeInfo == null || User.getInstance().getCredentials() == null)
      return;
    // Only test accounts see the bridge line. With the mesh active the text reads MAC, then the
    // last bridge connection time in ms, then the matching device name, for example "mac - 120ms
    // Lamp".
    if (User.getInstance().getCredentials().isTestAccount()) {
      this.bridgeInfo.setVisibility(View.VISIBLE);
      if (AviOnApplication.getInstance().getBLEService().isMeshActive()) {
        String currentConnectedDevice = AviOnApplication.getInstance().getBLEService().getLastConnectedDeviceMACAddress();
        // Stays empty when there is no current location or no device's hardware address matches
        // the connected one.
        String name = "";
        if (this.session != null && this.session.getCurrentLocation() != null)
          for (Device device : this.session.getCurrentLocation().getDevices())
            try {
              // Each loop pass re-sanitizes the connected address; a device whose comparison
              // throws InvalidMACAddressException is skipped.
              if (device.getHardwareDescriptor().compareMacAddress(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(currentConnectedDevice))) {
                name = device.getName();
                break;
              }
            } catch (InvalidMACAddressException e) {}
        this.bridgeInfo.setText(currentConnectedDevice 
                              + " - " + AviOnApplication.getInstance().getLastBridgeConnectionTime() + "ms" 
                              + " " + name);
      } else {
        this.bridgeInfo.setText("no mesh");
      }
    } else {
      this.bridgeInfo.setVisibility(View.GONE);
    }
  }

  private boolean hasPendingUpdates() {
    // Checks only under the DEVICES filter with upgrade permission, and stops at the first device
    // flagged both update-available and needs-update. It requires a current location.
    if(DashboardFilter.DEVICES.equals(this.filter) && this.permissionsManager.isDeviceUpgradingAvailable()) {
      for (Device device : this.session.getCurrentLocation().getDevices()) 
        if(device.getHardwareDescriptor().isFirmwareUpdateAvailable() 
            && device.getHardwareDescriptor().isFirmwareNeedsUpdate()) 
          return true;
    }
    return false;
  }
  
  /**
   * Returns the shared collection, left empty when the session is not ready. Favorites keep the
   * order the favorite manager returns, which sort mode saves; every other filter is sorted by avi
   * id in descending order.
   */
  protected Collection<OperableItem> getOperableItemList() {
    this.filteredOperableItems.clear();
    AviOnLogger.d(TAG, "DashboardFilter: " + this.filter);
    if (this.session.isReady()) {
      // add operable items based on menu item [devices, groups, scenes, favorites]
      if(DashboardFilter.DEVICES.equals(this.filter))
        this.filteredOperableItems.addAll(this.session.getCurrentLocation().getDevices());
      else if(DashboardFilter.GROUPS.equals(this.filter))
        this.filteredOperableItems.addAll(this.session.getCurrentLocation().getGroups());
      else if(DashboardFilter.SCENES.equals(this.filter))
        this.filteredOperableItems.addAll(this.session.getCurrentLocation().getScenes());
      else // favorites menu:
        this.filteredOperableItems.addAll(this.favoriteManager.getFavoriteOperableItems(this.session.getCurrentLocation()));
      
      // everything but favorites is sorted by avi id, descending:
      if(!DashboardFilter.FAVORITES.equals(this.filter)) {
        Collections.sort(((List<OperableItem>)this.filteredOperableItems), new Comparator<OperableItem>() {
    			@Override
    			public int compare(OperableItem lhs, OperableItem rhs) {
    		    // A null entry sorts as id 0, so with non-negative ids it ends up last.
    		    int left = lhs != null ? lhs.getAviId() : 0;
    		    int right = rhs != null ? rhs.getAviId() : 0;
    				// Swapping the arguments reverses the natural order: ids 3, 12, 7 become 12,
    				// 7, 3. Integer.compare also avoids the overflow that subtraction could cause.
    				return Integer.compare(right, left);
    			}
    		});
      }
    }
    return this.filteredOperableItems;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if(this.session.getCurrentLocation() != null) {
      // Stored so refreshList can later disable sort; when no current location exists this block
      // is skipped and the field stays unset.
      this.menu = menu;
      // Favorites cannot be added from here. Under DEVICES the add item keeps whatever enabled
      // state it already had.
      menu.findItem(R.id.menu_add).setVisible(!DashboardFilter.FAVORITES.equals(this.filter));
      if(DashboardFilter.SCENES.equals(this.filter)) {
        // Scenes need both create permission and at least one free slot, as counted by
        // getRemainingScenes.
        menu.findItem(R.id.menu_add).setEnabled(this.permissionsManager.isScenesCreateAvailable() && this.getRemainingScenes() > 0);
      } else if(DashboardFilter.GROUPS.equals(this.filter)) {
        menu.findItem(R.id.menu_add).setEnabled(this.permissionsManager.isGroupCreateAvailable());
      }
      // Sort is offered only in favorites, for an authenticated user with favorites access, when
      // the location has at least one favorite.
      menu.findItem(R.id.menu_sort).setVisible(DashboardFilter.FAVORITES.equals(this.filter)
                                            && User.isAuthenticated() && User.getInstance().hasFavoritesAccess()
                                            && this.session.getCurrentLocation().getFavorites().size() > 0);
      menu.findItem(R.id.menu_sort).setEnabled(DashboardFilter.FAVORITES.equals(this.filter) && !this.operableItemListAdapter.isEmpty());
    }
  }
  
  /**
   * Under SCENES or GROUPS this opens the member chooser if the user may create one; under DEVICES
   * it starts the add-device screen; under FAVORITES it does nothing. Tapping the empty view also
   * calls this.
   */
  protected void handleAdd() {
    if(DashboardFilter.SCENES.equals(this.filter)) {
      if(this.permissionsManager.isScenesCreateAvailable())
        this.membersRunner.startMembersChooser(MembersActivity.MembersType.SCENE);
    } else if(DashboardFilter.GROUPS.equals(this.filter)) {
      if(this.permissionsManager.isGroupCreateAvailable())
        this.membersRunner.startMembersChooser(MembersActivity.MembersType.GROUP);
    } else if(DashboardFilter.DEVICES.equals(this.filter)) {
      AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_add:
        this.handleAdd();
        // Add is consumed here, while sort breaks out and falls through to the superclass call.
        return true;
      case R.id.menu_sort:
        this.inSortMode = !this.inSortMode;
        
        // Entering sort mode tells listeners via SortItemsEvent, renames the item to its confirm
        // label and tints the container.
        if(this.inSortMode) {
          this.eventManager.post(new SortItemsEvent(true));
          item.setTitle(R.string.menu_sort_confirm);
          this.container.setBackgroundResource(R.color.background_sorting);
        } else {
          // Called before the event is posted, but because it runs in the background the save
          // finishes asynchronously. It reads the adapter's current, dragged order.
          this.updateFavoritePosition();
          this.eventManager.post(new SortItemsEvent(false));
          item.setTitle(R.string.menu_sort);
          this.container.setBackground(null);
        }
        break;
        
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Background
  protected void updateFavoritePosition() {
    AviOnLogger.i(TAG, "updateFavoritePosition");
    // Positions come from the adapter's model order, then the session is saved so the order
    // persists.
    this.favoriteManager.updatePositions(this.session.getCurrentLocation(), this.operableItemListAdapter.getModelItems());
    this.session.save();
    
    for(OperableItem item: this.operableItemListAdapter.getModelItems()) {
      // Each item gets the current location before changes are checked; only items with pending
      // changes are sent to the changes service.
      item.setLocation(this.session.getCurrentLocation());
      ChangesListener.getInstance().notifyChanges(item);
      if (!ChangesListener.getInstance().getChanges(item).isEmpty()) {
        AviOnApplication.getInstance().getChangesService().itemUpdated(item);
      }
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    try {
      // Network status is polled only for the filters that list devices directly or as favorites.
      if(DashboardFilter.FAVORITES.equals(this.filter) || DashboardFilter.DEVICES.equals(this.filter)) {
        this.pullNetworkStatus();
      }
      
      // Registers the same four receivers that onPause removes; any exception during registration
      // is ignored.
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.countDownBroadcast,
          new IntentFilter("com.alvafen.app.countdown_br"));
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.dimReceiver,
          new IntentFilter(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM));
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
      BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), onConnectionStateChangedReceived);
    } catch (Exception e) {}

    AviOnLogger.d(TAG, "onResume call");
    // Zero asks populate for a full refresh rather than an update of a single item.
    this.populate(0);
  }

  @Override
  public void onPause() {
    // Mirrors the registrations in onResume so no receiver outlives the paused fragment.
    try {
      LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.countDownBroadcast);
      LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dimReceiver);
      LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.changesBroadcastReceiver);
      BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), onConnectionStateChangedReceived);
    } catch (Exception e) {}

    super.onPause();
  }

  private void refreshDim(Intent intent) {
    // Both extras default to 0 when absent. The value is forwarded straight to the BLE dim command
    // without touching the list.
    int dimValue = intent.getIntExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA, 0);
    int dimItemId = intent.getIntExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA_ID, 0);
    /* update dim value */
    AviOnApplication.getInstance().getBLEService().dim(dimItemId, dimValue);
  }

  private void onCountdownFinished(Intent intent) {
    long millisUntilFinished = intent.getLongExtra("com.alvafen.app.countdown_extra_millis", 0L);
    // Acts only when no time remains, which also covers a broadcast with no extra, because the
    // default is 0; the list is then rebuilt and a toast is shown.
    if (millisUntilFinished == 0L) {
      this.refreshList();
      this.showCountdownFinishedMessage();
    }
  }

  @UiThread
  protected void showCountdownFinishedMessage() {
    Toast.makeText(this.getActivity(), R.string.countdown_finished, Toast.LENGTH_SHORT).show();
  }

  private BroadcastReceiver dimReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      OperableItemListFragment.this.refreshDim(intent);
    }
  };

  private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // getExtras must be non-null here; a missing id defaults to 0, which repopulates the whole
      // list.
      int updatedItemId = intent.getExtras().getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
      AviOnLogger.d(TAG, "changesBroadcastReceiver call: " + updatedItemId);
      OperableItemListFragment.this.populate(updatedItemId);
    }
  };

  private BroadcastReceiver countDownBroadcast = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      OperableItemListFragment.this.onCountdownFinished(intent);
    }
  };

  private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // After a connection change, the network status is re-polled and the OTA notice is
      // re-evaluated.
      OperableItemListFragment.this.pullNetworkStatus();
      OperableItemListFragment.this.firmwareAvailableInfo();
    }
  };

  @Background
  public void pullNetworkStatus() {
    // Runs on a background thread and does nothing while the app is in the background or the user
    // is not authenticated.
    if (!AviOnApplication.getInstance().isOnBackground()) {
      if (User.isAuthenticated()) {
        if (AviOnApplication.getInstance().isMeshActive()) {
          // Reduces to: the autoread permission is held, and either the read permission is absent
          // or the user has acknowledged network status.
          if ((!this.permissionsManager.isLocationStatusReadAvailable()
                  && this.permissionsManager.isLocationStatusAutoreadAvailable()) 
              || (this.permissionsManager.isLocationStatusAutoreadAvailable()
                  && this.permissionsManager.isLocationStatusReadAvailable() 
                  && User.getInstance().isNetworkStatusAck())) {
            AviOnLogger.d(TAG, "pullNetworkStatus");
            AviOnApplication.getInstance().getBLEService().requestNetworkStatus();
          }
        }
        // Bridge info is refreshed for any authenticated foreground user, even when the mesh is
        // inactive.
        this.updateBridgeInfo();
      }
    }
  }

  public void populate(int updatedId) {
    // Rebuilds the filtered collection on every call and hands it, with the adapter and
    // RecyclerView, to the superclass populate.
    super.populate(TAG, updatedId, this.getOperableItemList(), this.operableItemListAdapter, this.recyclerView, true);
  }

  public void onEvent(CapabilitiesUpdatedEvent event) {
    // A capabilities change rebuilds the list and rebinds the adapter.
    this.refreshList();
  }

  public void onEvent(FetchLocationEvent event) {
    // The refresh is deferred 500 ms on a background thread; refreshList is @UiThread, so it hops
    // back to the main thread.
    this.refreshListWithDelay();
  }

  @Background(delay=500)
  protected void refreshListWithDelay() {
    this.refreshList();
  }
  
  @Override
  @UiThread
  public void refreshList() {
    // Does nothing until the session is ready, since getOperableItemList would return an empty
    // collection.
    if (this.session.isReady()) {
      this.operableItemListAdapter.setItems(this.getOperableItemList());
      this.operableItemListAdapter.notifyDataSetChanged();
      // disable menu item when list is empty:
      if(DashboardFilter.FAVORITES.equals(this.filter) && this.getOperableItemList().size() == 0 && this.menu != null)
        this.menu.findItem(R.id.menu_sort).setEnabled(false);
    }
  }

  @Override
  @UiThread
  public void updateListView() {
    // Returns until the views are bound; itemsLeft is always hidden afterwards.
    if (this.recyclerView == null || this.welcomeView == null || this.favoritesMarketing == null)
      return;
    this.itemsLeft.setVisibility(View.GONE);
    
    // Authenticated users without favorites access get the marketing panel instead of the list,
    // even when favorites exist.
    if (DashboardFilter.FAVORITES.equals(this.filter) 
     && User.isAuthenticated()
     && !User.getInstance().hasFavoritesAccess()) {
      this.recyclerView.setVisibility(View.GONE);
      this.welcomeView.setVisibility(View.GONE);
      this.favoritesMarketing.setVisibility(View.VISIBLE);
    } else if (this.operableItemListAdapter.isEmpty()) {
      this.recyclerView.setVisibility(View.GONE);
      this.welcomeView.setVisibility(View.VISIBLE);
      FontUtils.applyFont(this.title, FontUtils.Fonts.LIGHT);
      this.favoritesMarketing.setVisibility(View.GONE);

      // The DEVICES filter sets no texts, so its empty state keeps whatever the layout or an
      // earlier call left.
      if (DashboardFilter.FAVORITES.equals(this.filter)) {
        this.title.setText(R.string.empty_favorites_title);
        this.subtitle.setText(R.string.empty_favorites_subtitle);
        this.message.setText("");
        // The add image is hidden only for favorites, since they cannot be added from this screen;
        // other filters leave it unchanged.
        this.addImage.setVisibility(View.GONE);
      } else if (DashboardFilter.GROUPS.equals(this.filter)) {
        this.title.setText(R.string.empty_group_title);
        this.subtitle.setText(R.string.empty_group_subtitle);
        this.message.setText("");
      } else if (DashboardFilter.SCENES.equals(this.filter)) {
        this.title.setText(R.string.empty_scene_title);
        this.subtitle.setText(R.string.empty_scene_subtitle);
        this.message.setText("");
      }

    } else {
      this.recyclerView.setVisibility(View.VISIBLE);
      this.welcomeView.setVisibility(View.GONE);
      this.favoritesMarketing.setVisibility(View.GONE);
    }
  }

  private int getRemainingScenes() {
    // Free scene slots for the location, for example max 16 with 10 scenes gives 6; the add item
    // is enabled only while this is above 0.
    return this.session.getCurrentLocation().getMaxScenes() - this.session.getCurrentLocation().getScenes().size();
  }

  /**
   * Bound to the view with id empty (the welcome view), so tapping the empty state acts like the
   * add menu item.
   */
  @Click
  public void empty() {
    this.handleAdd();
  }

  @UiThread
  protected void showMessage(String message) {
    Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
  }

  public void onEvent(OTALaunchEvent event) {
    if (event != null) {
      // The event's item must be a Device, because it is cast before starting OTA.
      this.launchOTAU((Device) event.getItem());
    }
  }

  private void launchOTAU(Device device) {
    OTAHelper.startOTA(device, this.getActivity());
  }

  public void onEvent(UpdateCredentialsEvent event) {
    AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating list");
    this.populate(0);
  }

  public void onEvent(UpdatedModelEvent event) {
    AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
    // With an item, only that avi id is repopulated; without one, the whole list is rebuilt.
    // Either way the visible panel is then re-chosen.
    if(event.getItem() != null) {
      this.populate(event.getItem().getAviId());
    } else {
      this.refreshList();
    }
    this.updateListView();
  }
  
  public void setFilter(DashboardFilter filter) {
    // Changes only the field; the list follows on the next populate or refreshList.
    this.filter = filter;
  }
}
