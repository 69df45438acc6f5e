/*
 * Hosts the main signed-in screen: a navigation drawer whose rows switch one content container
 * between item lists (favorites, devices, groups or scenes), schedules, controllers and settings,
 * plus a logout row. The drawer row positions, the screen constants and activeFragment are kept in
 * step: each init method sets activeFragment, rebuilds the drawer so the matching row is
 * highlighted, sets the toolbar title and replaces the container's fragment. Bluetooth connection
 * broadcasts and credential events re-evaluate the options menu, whose add action depends on
 * create permissions, mesh state and full UI mode.
 */
package com.alvafen.app.device;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.device.DrawerItem.DrawerItemBuilder;
import com.alvafen.app.device.list.ControllersListFragment;
import com.alvafen.app.device.list.ControllersListFragment_;
import com.alvafen.app.device.list.OperableItemListFragment;
import com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter;
import com.alvafen.app.device.list.OperableItemListFragment_;
import com.alvafen.app.device.list.SchedulesListFragment;
import com.alvafen.app.device.list.SchedulesListFragment_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class DashboardActivity extends AuthorizedAviOnActivity {

	private static final String TAG = DashboardActivity.class.getSimpleName();
	
	/**
	 * Smallest number of favorites in the current location for the screen to open on favorites;
	 * with 2 favorites it opens on devices instead.
	 */
	private static final int MIN_FAV_VALUE = 3;
	
	/**
	 * These values are drawer row positions and must match the order in which updateItems adds
	 * rows; position 7, the logout row, has no constant.
	 */
	private static final int FAVORITES = 0;
	
	private static final int DEVICES = 1;
	
	private static final int GROUPS = 2;
	
	private static final int SCENES = 3;
	
	private static final int SCHEDULES = 4;

	private static final int CONTROLLERS = 5;

	private static final int SETTINGS = 6;
	
	/**
	 * Fragment tags for the upgrade dialogs shown from locked drawer rows; ABOUT_TAG is not used
	 * by the shown code.
	 */
	private static final String FAVORITES_TAG = "DevicesActivity.favorites";
	
	private static final String GROUPING_TAG = "DevicesActivity.grouping";
	
	private static final String SCENES_TAG = "DevicesActivity.scenes";
	
	private static final String ABOUT_TAG = "DevicesActivity.about";

    /**
     * Schedules, controllers and settings fragments are built once and reused, while
     * operableItemListFragment is rebuilt on every list selection.
     */
    protected SettingsFragment settingsFragment;
    protected OperableItemListFragment operableItemListFragment;
    protected SchedulesListFragment schedulesFragment;
    protected ControllersListFragment controllersFragment;

    @Bean protected DrawerAdapter drawerAdapter;

    @ViewById(R.id.drawer_layout) protected DrawerLayout mDrawerLayout;
    @ViewById(R.id.custom_toolbar) protected Toolbar mToolbar;
    @ViewById(R.id.list_menu) protected ListView mDrawerList;
    @ViewById(R.id.user_email) protected TextView userEmail;
    @ViewById(R.id.avion_full_header) protected View avionFullHeader;
    @ViewById(R.id.avion_mini_header) protected View avionMiniHeader;
    @ViewById(R.id.avion_header_title) protected TextView avionToolbarTitle;
    @ViewById(R.id.avion_header_subtitle) protected TextView avionToolbarSubtitle;

    /**
     * Intent extra that makes the first screen the controllers list; it is cleared after use.
     */
    @Extra protected boolean startOnControllers = false;

    @Bean protected LogoutRunner logoutRunner;


    /**
     * Index of the screen in the container, used to highlight its drawer row and to pick which
     * list onResumeFragments refreshes.
     */
    private int activeFragment = FAVORITES;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is visible, so menu refreshes from connection changes
        // stop after onStop.
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
    }

    /**
     * Invalidating the menu re-runs onPrepareOptionsMenu, so the add action's enabled state
     * follows the mesh connection.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connection state changed, refresh the options menu.
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * The tour is launched once per email, because the email is recorded right after launching it.
     * The starting screen is chosen in this order: the controllers extra, then favorites when the
     * user has access, the session is ready and the location has at least MIN_FAV_VALUE favorites,
     * else devices.
     */
    @AfterViews
	protected void afterViews() {
		
		if (User.isAuthenticated()) {
			if(!UserManager.hasSeenTourUser(User.getInstance().getEmail())) {
                AviOnApplication.launchTour(this);
                UserManager.addHasSeenTourUserEmail(User.getInstance().getEmail());
			}
        }			
		
	    // Pick the initial screen.
	    if (startOnControllers) {
            initControllers();
            startOnControllers = false;
	    } else if (User.getInstance().hasFavoritesAccess() && session.isReady() &&
	    		session.getCurrentLocation().getFavorites().size() >= MIN_FAV_VALUE) {
	    	
	    	initListFragment(DashboardFilter.FAVORITES);
	    	
	    } else {
	    	
	    	initListFragment(DashboardFilter.DEVICES);
	    }
	    
	    // The init calls above already rebuilt the rows; this rebuild comes before the adapter is
	    // attached to the list.
	    updateItems();
	    mDrawerList.setAdapter(drawerAdapter);

	    mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
	    	
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
	        	
	        	// Positions follow the row order built in updateItems. Locked favorites, groups
	        	// and scenes rows show an upgrade prompt instead of switching screens.
	        	switch (position) {
	        	
		        	case FAVORITES:
		        		if (User.getInstance().hasFavoritesAccess()) {
		        			initListFragment(DashboardFilter.FAVORITES);
		        		} else {
		        			showUpgradeAlert(R.string.upgrade_title_favorites, R.string.upgrade_message_favorites, FAVORITES_TAG, upgradeRunnable, null);
		        		}
		        		break;
		        		
		        	case DEVICES:
		        		initListFragment(DashboardFilter.DEVICES);
		        		break;
		        	
		        	case GROUPS:
		        		if (User.getInstance().hasGroupsAccess()) {
		        			initListFragment(DashboardFilter.GROUPS);
		        		} else {
		        			showUpgradeAlert(0, R.string.upgrade_message_grouping, GROUPING_TAG, upgradeRunnable, null);
		        		}
		        		break;
		        		
		        	case SCENES:
		        		if (User.getInstance().hasScenesAccess()) {
		        			initListFragment(DashboardFilter.SCENES);
		        		} else {
		        			showUpgradeAlert(0, R.string.upgrade_message_scenes, SCENES_TAG, upgradeRunnable, null);
		        		}
		        		break;
		        		
		        	case SCHEDULES:		        		
		        		initSchedules();
		        		break;

                    case CONTROLLERS:
                        initControllers();
                        break;

		        	case SETTINGS:
			        	initSettings();
			        	break;
                	case 7:
                		logout();
	        	}
	        	
	        	// Runs for every position, so the drawer closes even when only an upgrade prompt
	        	// was shown.
	        	mDrawerLayout.closeDrawers();
	        }
	    });
	    
	    setSupportActionBar(mToolbar);
	    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		});
	    
	    mToolbar.setNavigationIcon(R.drawable.side_menu_icon);
	    
	    userEmail.setText(User.getInstance().getEmail());
	}
	
	/**
	 * Shows a two-button prompt whose positive button runs yes and negative runs no, either may be
	 * null. A title id of 0 falls back to the generic upgrade title, so the groups and scenes
	 * prompts use it. The tag names the dialog fragment.
	 */
	private void showUpgradeAlert(int stringTitleId, int stringContentId, String tag, final Runnable yes,
			final Runnable no) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (yes != null) {
						yes.run();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (no != null) {
						no.run();
					}
				}
			}
		};

		int titleId = (stringTitleId != 0 ? stringTitleId : R.string.upgrade_title);
		
		PromptDialog dialog = new PromptDialog();
		dialog.configurePositiveNegative(
				listener,
				stringContentId,
				titleId,
				R.string.upgrade,
				R.string.cancel);
		dialog.show(getFragmentManager(), tag);
	} 
	
	/**
	 * Positive action of the upgrade prompts: opens a web page describing premium features through
	 * an ACTION_VIEW intent.
	 */
	private Runnable upgradeRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/premium-features.pdf"));
            startActivity(intent);
		}
	};
	
	/**
	 * Rebuilds every drawer row from scratch and marks as selected the one whose constant equals
	 * activeFragment, then notifies the list. It runs on the UI thread because it touches the
	 * adapter behind a ListView.
	 */
	@UiThread
	protected void updateItems() {
		drawerAdapter.clear();
		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_favorites), R.drawable.icon_favourite)
			.selected(activeFragment == FAVORITES).bottomDividerEnabled(true).build());

		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_devices), R.drawable.icon_dashboard).selected(
			activeFragment == DEVICES).bottomDividerEnabled(true).build());
		
		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_groups), R.drawable.icon_group).selected(
			activeFragment == GROUPS).bottomDividerEnabled(true).build());
		
		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_scenes), R.drawable.icon_scenes).selected(
			activeFragment == SCENES).bottomDividerEnabled(true).build());
		
		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_schedules), R.drawable.icon_schedules).selected(
			activeFragment == SCHEDULES).bottomDividerEnabled(true).build());

        drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_controllers), R.drawable.icon_controller).selected(
                activeFragment == CONTROLLERS).bottomDividerEnabled(true).build());
		
		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.drawer_settings), R.drawable.icon_settings).selected(
			activeFragment == SETTINGS).bottomDividerEnabled(true).build());

		drawerAdapter.addItem(new DrawerItemBuilder(getString(R.string.menu_logout), R.drawable.icon_logout).build());
		
		drawerAdapter.notifyDataSetChanged();
	}
	
	private void tour() {
        AviOnApplication.launchTour(this);
	}	
	
	/**
	 * Replaces whatever is in the content container without adding to the back stack, so Back does
	 * not return to the previous screen.
	 */
	protected void presentFragment(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.fade_out);
		transaction.replace(R.id.devices_fragment, fragment);
		transaction.commit();
	}

    /**
     * Starts from favorites state with the full header (null title), then switches to the matching
     * screen constant and mini header title for the other filters. The subtitle is made visible
     * after setCustomTitle(null), because that call hides it. A new list fragment with the filter
     * is built each time.
     */
    private void initListFragment(DashboardFilter filter) {
        AviOnLogger.d(TAG, "DashboardFilter: " + filter);
        activeFragment = FAVORITES;
        setCustomTitle(null);
        avionToolbarSubtitle.setVisibility(View.VISIBLE);

        if (DashboardFilter.DEVICES.equals(filter)) {
            activeFragment = DEVICES;
            setCustomTitle(getString(R.string.drawer_devices));
        } else if (DashboardFilter.GROUPS.equals(filter)) {
            activeFragment = GROUPS;
            setCustomTitle(getString(R.string.drawer_groups));
        } else if (DashboardFilter.SCENES.equals(filter)) {
            activeFragment = SCENES;
            setCustomTitle(getString(R.string.drawer_scenes));
        }

        updateItems();

        operableItemListFragment = OperableItemListFragment_.builder().filter(filter).build();

        presentFragment(operableItemListFragment);
    }
	
	/**
	 * Reuses the schedules fragment after its first build. It sets activeFragment before
	 * onResumeFragments can read it, so that method never sees SCHEDULES with a null fragment.
	 */
	private void initSchedules() {
		activeFragment = SCHEDULES;
		updateItems();
		
		if (schedulesFragment == null) {
			schedulesFragment = SchedulesListFragment_.builder().build();
		}
        setCustomTitle(getString(R.string.drawer_schedules));

        presentFragment(schedulesFragment);
	}

    private void initControllers() {
        activeFragment = CONTROLLERS;
        updateItems();

        if (controllersFragment == null) {
            controllersFragment = ControllersListFragment_.builder().build();
        }
        setCustomTitle(getString(R.string.drawer_controllers));

        presentFragment(controllersFragment);
    }

	/**
	 * Same flow as the schedules and controllers screens, with a lazily built settings fragment.
	 */
	private void initSettings() {
		activeFragment = SETTINGS;
		updateItems();
		
		if (settingsFragment == null) {
			settingsFragment = SettingsFragment_.builder().build();
		}
        setCustomTitle(getString(R.string.drawer_settings));

        presentFragment(settingsFragment);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_dashboard, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The add action is shown when a device or controller may be created, or full UI mode is on.
	 * When creation is allowed it is enabled only with an active mesh or full UI mode. For
	 * example, with create permission, no mesh and full UI off, it is visible but disabled;
	 * without permission and with full UI off it is hidden. The sort action is always hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		boolean debuggableMenu = User.getInstance().isFullUiMode();
		MenuItem itemSort = menu.findItem(R.id.menu_sort);
		itemSort.setVisible(false);
		
		boolean previouslyHidden = false;
		
		if (permissionsManager.isDeviceCreateAvailable() || permissionsManager.isControllerCreateAvailable()) {
			previouslyHidden = true;
			boolean meshAvailable = getBLEService() != null && getBLEService().isMeshActive();
			MenuItem item = menu.findItem(R.id.menu_add);
			// products can be created when connected to the mesh or when full UI mode is on
			item.setEnabled(meshAvailable || debuggableMenu);
		}
		
		MenuItem addItem = menu.findItem(R.id.menu_add);
		// visible when products can be created or full UI mode is on
		addItem.setVisible(previouslyHidden || debuggableMenu);
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs off the UI thread; any failure fetching the push message is logged and dropped.
	 */
	@Background
	protected void getRemoteNotification() {		
		try {
			session.getPushNotificationMessage();			
		} catch (Exception e) {
			AviOnLogger.d(TAG, "error receiving push Notification");
			e.printStackTrace();
		} 				
	}
	
	protected void logout() {	
		AviOnLogger.d(TAG,"Logging out");
        logoutRunner.logout();
	}

	/**
	 * Refreshes the list on screen when the activity comes back. When neither schedules nor
	 * controllers is active, including the settings screen, the last built item list is refreshed
	 * if one exists. The menu and drawer are rebuilt too.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		supportInvalidateOptionsMenu();
		if (activeFragment == SCHEDULES) {
			schedulesFragment.refreshList();

        }else if(activeFragment == CONTROLLERS){
            controllersFragment.refreshList();

        } else if (operableItemListFragment != null) {
        	operableItemListFragment.refreshList();
        }
		
		updateItems();
	}

	/**
	 * A null title shows the full header and hides the mini header and subtitle; any other title
	 * shows the mini header with that text.
	 */
	public void setCustomTitle(String title) {
		if (title != null) {
			avionFullHeader.setVisibility(View.GONE);
			avionMiniHeader.setVisibility(View.VISIBLE);
			avionToolbarTitle.setText(title);
		} else {
			avionFullHeader.setVisibility(View.VISIBLE);
			avionMiniHeader.setVisibility(View.GONE);
			avionToolbarSubtitle.setVisibility(View.GONE);
		}
	}

	public void setCustomLogo(int logoResource) {
	}

    /**
     * A credentials change can change permissions, so both the options menu and the drawer rows
     * are rebuilt.
     */
    public void onEvent(UpdateCredentialsEvent event) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating menus...");
        supportInvalidateOptionsMenu();
        updateItems();
    }
	
	/**
	 * Starts an over-the-air update for the event's item; a null event is ignored.
	 */
	public void onEvent(OTALaunchEvent event) {
		if (event != null) {
			launchOTAU(event.getItem());
		}
    }
	
	public void onEvent(ToolbarLogoEvent event) {
		event.isShowLogo();
    }

	private void launchOTAU(Item item) {
        OTAHelper.startOTA(item, this);
    }
	
	/**
	 * A long press on the header or toolbar turns on full UI mode only for test accounts. It also
	 * posts a connected event and shows a toast. Any exception on the way is logged and ignored.
	 */
	@LongClick( { R.id.avion_full_header, R.id.custom_toolbar })
	protected void clickFullHeader() {
		try {
			if (User.getInstance().getCredentials().isTestAccount()) {
				User.getInstance().setFullUiMode(true);
                eventManager.post(ConnectionEvent.connected());
				Log.d(TAG, "test on connected event sent");
				Toast.makeText(this, "Full UI mode active!", Toast.LENGTH_SHORT).show();
            }
		} catch (Exception ignore) {
			Log.d(TAG, "cant send test on connected event");
		}
	}
}
