/*
 * Hosts the list fragment for claiming new devices and keeps the screen on while the activity
 * exists. A tap on the battery text shows a battery overlay and posts a ShowOverlayEvent; a
 * DismissOverlayEvent closes it again. When the fragment reports a claimed item, the item is
 * registered for change tracking and the activity finishes. onCreate registers with the event bus
 * and sets the screen flag, and onDestroy reverses both.
 */
package com.alvafen.app.device.add;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.ShowOverlayEvent;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.util.ScreenUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Screen that lists new devices and lets the user claim them.
 */
@EActivity(R.layout.activity_add_new_device)
public class AddNewDeviceActivity extends AuthorizedAviOnActivity implements OnAddNewDeviceListener, Subscriber {

    /**
     * Tag used to find the attached fragment, so it is not added twice.
     */
    public static final String ADD_NEW_DEVICE_FRAGMENT_TAG = "ADD_NEW_DEVICE_FRAGMENT";

    private static final String TAG = "AddNewDeviceActivity";

    @ViewById
    protected TextView textBatteryDevice;

    @Bean
    protected ProductsManager productsManager;

    private AddNewDeviceFragment addDeviceListFragment;
    /**
     * Set only while a battery overlay is open, and cleared when it is dismissed.
     */
    private OverlayDialog overlayDialog;

    /**
     * Private bus used both to post ShowOverlayEvent and to receive DismissOverlayEvent.
     */
    private EventManager eventManager = new EventManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the Back button on the Title Bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_claim_devices));

        // Keep the screen ON when activity is in foreground.
        ScreenUtils.keepScreenON(TAG, getWindow(), true);

        // Add the device list fragment unless it is already attached.
        addDeviceListFragment = new AddNewDeviceFragment_();
        // After a recreation the fragment manager restores the fragment under this tag, so a new
        // one is added only when none is found.
        if (getFragmentManager().findFragmentByTag(ADD_NEW_DEVICE_FRAGMENT_TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.new_devices_fragment, addDeviceListFragment, ADD_NEW_DEVICE_FRAGMENT_TAG).commit();
        }
        eventManager.register(this);
    }

    @AfterViews
    void afterViews() {
        textBatteryDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh overlay on every tap and keeps the reference so that
                // dismissOverlay can close it.
                overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.BATTERY).build();
                overlayDialog.show(getFragmentManager(), OverlayDialog.OverlayType.BATTERY.toString());

                // Announces the overlay after show has been called.
                eventManager.post(new ShowOverlayEvent());
            }
        });
    }

    /**
     * Close the activity to go back to the home screen.
     */
    private void backToHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            backToHome();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAddNewDeviceClaimed(Item item) {
        // Register for a changes in a new item.
        ChangesListener.getInstance().register(item);

        // Finish the activity.
        finish();
    }

    private void dismissOverlay() {
        // The null check and reset make repeated dismiss events, or events arriving with no
        // overlay open, do nothing.
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }

    public void onEvent(DismissOverlayEvent overlayEvent) {
        dismissOverlay();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event reaches an activity that is being torn
        // down, and clears the screen-on flag set in onCreate.
        eventManager.unregister(this);

        // Allow the screen to turn off.
        ScreenUtils.keepScreenON(TAG, getWindow(), false);
        super.onDestroy();
    }
}
