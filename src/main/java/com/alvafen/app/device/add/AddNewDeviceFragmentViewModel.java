/*
 * Holds the devices found by a BLE scan, the user's selection and the claim sequence for that
 * selection. Discoveries arrive through onDiscover and are keyed by device UUID; scan,
 * scanExtended and cancelScan start and stop discovery along with a delayed no-items callback. A
 * claim runs in this order: claim picks a free id by pinging candidates over BLE, adds the item
 * locally and asks the changes service to create it. A matching server create reaches onCreate,
 * which sends the BLE claim, and the BLE result reaches onClaim or onClaimTimeout. A failed server
 * create is rolled back locally at once. A failed BLE claim asks the server to delete the item and
 * rolls back locally once that delete is reported, with selected and aviIdCandidate shared by
 * every step.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.HardwareDescriptorableFactory;
import com.alvafen.domain.Item;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.FluentIterable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AddNewDeviceFragmentViewModel<T extends Item & HardwareDescriptorable> extends ViewModel {

    private static final String TAG = AddNewDeviceFragmentViewModel.class.getSimpleName();

    @Bean
    protected ProductsManager productsManager;

    @RootContext
    protected Context context;

    /**
     * Only ever an instance taken from founds, or null, because setSelected looks the item up
     * there; every claim step reads and updates this one instance.
     */
    private T selected;

    /**
     * Delays for the no-items callback, in milliseconds: 10 seconds for a normal scan and 25
     * seconds for the extended scan.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final long EXTENDED_SCAN_PERIOD = 25000;
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the bean, and
     * the no-items callback runs on that thread.
     */
    private Handler mHandler;

    /**
     * Posted by scan and scanExtended. When the period ends it turns discovery off and lets the
     * view show its retry state. Nothing removes it when devices are found, so it runs at the end
     * of every scan period that was not cancelled.
     */
    private Runnable itemsNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            getBLEService().discover(false);
            view.onScanFinishWithoutItems();
        }
    };

    /**
     * Set by initialize; every call to the screen goes through it, so it must be set before a scan
     * or claim starts.
     */
    private AddNewDeviceFragmentViewModelContext view;

    public AddNewDeviceFragmentViewModel() {
        super();
        mHandler = new Handler();
    }

    /**
     * Keyed by the advertised device UUID, so a device seen again is skipped in onDiscover.
     * Entries are only ever added, and list order follows the hash map's iteration order.
     */
    private Map<UUID, T> founds = Maps.newHashMap();

    /**
     * Id being claimed; 0 means none, which makes onCreate ignore every broadcast.
     */
    private int aviIdCandidate = 0;

    public void initialize(AddNewDeviceFragmentViewModelContext view) {
        this.view = view;
    }

    public List<HardwareDescriptorable> getDescriptorables() {
        // Builds a new immutable list on each call and keeps only the values that are
        // HardwareDescriptorable, so callers get a snapshot that later discoveries do not change.
        return FluentIterable.from(founds.values()).filter(HardwareDescriptorable.class).toList();
    }

    public void setSelected(Item item) {
        // Matches by equals against the found devices and keeps the stored instance rather than
        // the argument; a null or unknown item clears the selection.
        Optional<T> o = FluentIterable.from(founds.values()).firstMatch(Predicates.equalTo(item));
        if (o.isPresent()) {
            this.selected = o.get();
        } else {
            this.selected = null;
        }
    }

    public T getSelected() {
        return selected;
    }

    public boolean isReadyForClaiming() {
        return !(selected == null);
    }

    public void scan(boolean enable) {
        getBLEService().discover(enable);
        // Disabling the scan also removes a time-out that is still pending.
        if (enable) {
            // Each enable posts another delayed run, and removeCallbacks clears every pending post
            // of the runnable.
            mHandler.postDelayed(itemsNotFoundRunnable, SCAN_PERIOD);
        } else {
            mHandler.removeCallbacks(itemsNotFoundRunnable);
        }
    }

    @Background(delay = 500)
    public void addTestItemMinDelay(int i) {
        UUID uuid = new UUID(i, 31111);
        Product product = productsManager.find(1, 5).get();
        Item newDevice = HardwareDescriptorableFactory.create(product, uuid, "AAAABBBBCCCC");
        this.founds.put(uuid, (T) newDevice);
        this.view.refresh();
    }

    /**
     * Does not remove an earlier timeout itself; the fragment cancels the scan before calling
     * this.
     */
    public void scanExtended() {
        getBLEService().discover(true);
        mHandler.postDelayed(itemsNotFoundRunnable, EXTENDED_SCAN_PERIOD);
    }

    public void cancelScan() {
        // The runnable is kept so that a later scan can post its time-out again.
        if (null != itemsNotFoundRunnable) {
            mHandler.removeCallbacks(itemsNotFoundRunnable);

            getBLEService().discover(false);
        }
    }

    /**
     * Set once a recognized battery-powered device is discovered and never cleared afterwards.
     */
    private boolean batteryDeviceFound = false;

    public void onDiscover(Bundle extras) {
        final ParcelUuid parcelUuid = extras.getParcelable("DEVICE_UUID");

        // Only an unseen UUID is processed. Vendor and product ids default to 0 when they are
        // absent, and the pair selects the product definition.
        if (!this.founds.containsKey(parcelUuid.getUuid())) {
            int vendor = extras.getInt("VENDOR", 0);
            int productId = extras.getInt("PRODUCT_ID", 0);
            final String macAddress = extras.getString("MAC_ADDRESS");

            Optional<Product> product = productsManager.find(vendor, productId);
            Item newDevice;

            if (product.isPresent()) {
                newDevice = HardwareDescriptorableFactory.create(product.get(), parcelUuid.getUuid(), macAddress);
                newDevice.setName(product.get().getName());
                // A recognized battery-powered device sets the flag that makes each later refresh
                // dismiss the overlay.
                if (((HardwareDescriptorable) newDevice).getHardwareDescriptor().isBatteryPowered()) {
                    this.batteryDeviceFound = true;
                }
                this.founds.put(parcelUuid.getUuid(), (T) newDevice);
            } else {
                // An unrecognized device is stored only for a test account, named after its ids:
                // vendor 3 and product 7 give "Vendor: 3 | Product: 7". For any other user it is
                // dropped, so its next advertisement is looked up again.
                newDevice = new Device();
                newDevice.setName(context.getString(R.string.unrecognized));

                // Unrecognized devices are only listed for test accounts
                final User user = User.getInstance();
                if (user.getCredentials().isTestAccount()) {
                    newDevice.setName("Vendor: " + vendor + " | Product: " + productId);
                    this.founds.put(parcelUuid.getUuid(), (T) newDevice);
                }
            }

            // The view is refreshed even when nothing was stored.
            this.view.refresh();
        }
    }

    public void onCreate(final Bundle extras) {
        final PushChanges.ChangesAction action = (PushChanges.ChangesAction) extras.getSerializable(ChangesExecutor.CHANGE_ACTION);
        // Model-update broadcasts cover any entity, so only the id being claimed counts. The
        // default of 0 for a missing id never matches, because the candidate must be positive.
        int createdDeviceId = extras.getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
        if (createdDeviceId == aviIdCandidate && aviIdCandidate > 0) {
            // A confirmed create moves on to the BLE claim. A delete of this id, as requested by
            // revertCreateDevice after a failed claim, rolls the local model back.
            if (action.equals(PushChanges.ChangesAction.CREATE)) {
                AviOnLogger.d(TAG, "Device with ID " + createdDeviceId + " created on server");
                claimDevice();
            } else if (action.equals(PushChanges.ChangesAction.DELETE)) {
                AviOnLogger.d(TAG, "Device with ID " + createdDeviceId + " was removed from server because of an error during claiming process");
                this.rollbackModel();
            }
        }
    }

    public void onCreateError(final Bundle extras) {
        final PushChanges.ChangesAction action = (PushChanges.ChangesAction) extras.getSerializable(ChangesExecutor.CHANGE_ACTION);
        final int errorDeviceId = extras.getInt(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);

        // A failed server create for this id is rolled back locally at once and reported; any
        // other action or id is ignored.
        if (action.equals(PushChanges.ChangesAction.CREATE) && errorDeviceId == aviIdCandidate) {
            AviOnLogger.d(TAG, "There was an error trying to create device " + errorDeviceId + " on server");
            this.rollbackModel();
            view.onError(R.string.claim_error);
        }
    }

    public void onClaim(final Bundle extras) {
        final int deviceId = extras.getInt("DEVICE_ID", 0);
        // A positive DEVICE_ID extra means the device accepted the claim, and the view receives
        // the selected item; 0, which is also the default, reverts the claim.
        if (deviceId > 0) {
            AviOnLogger.d(TAG, "Device with ID " + deviceId + " claimed, now fetching firmware version");
            this.view.onClaimFinish(this.selected);
        } else {
            onClaimError(deviceId, R.string.claim_error);
        }
    }

    public void onClaimTimeout() {
        // With no selection, the id -1 appears only in the log.
        onClaimError(this.selected != null ? this.selected.getAviId() : -1, R.string.claim_timeout);
    }

    private void onClaimError(int deviceId, int errorResId) {
        AviOnLogger.d(TAG, "There was an error trying to claim device " + deviceId);
        // Asks the server to delete the created item. The local rollback follows when that delete
        // comes back through onCreate, while the view reports the error now.
        this.revertCreateDevice();
        view.onError(errorResId);
    }

    @Background
    public void claim() {
        // Runs on a background thread. Resetting the candidate makes the first lookup start from
        // the location's next device id instead of carrying on from an earlier attempt.
        if (this.isReadyForClaiming()) {
            view.onClaimStart();
            aviIdCandidate = 0;
            checkDeviceIdCandidate();
        }
    }

    /**
     * Tries one candidate: the item is added locally with that id, then the id is pinged over BLE.
     * A successful ping means another device answers, so the item is removed and the next id is
     * tried from inside the callback; any other response code leads to the server create. For
     * example, if id 12 answers and 13 stays silent, the device is created as 13.
     */
    private void checkDeviceIdCandidate() {
        final int candidateDeviceId = getDeviceIdCandidate();

        // 0 is the exhaustion signal from getDeviceIdCandidate; the view then shows the no-id
        // prompt and hides its overlay.
        if (candidateDeviceId == 0) {
            AviOnLogger.d(TAG, "There are no more free available items, impossible to claim");
            view.onNoAviIdAvailable();
            return;
        } else {
            AviOnLogger.d(TAG, "Check if device " + candidateDeviceId + " is actually available");
            this.addDevice();
            getBLEService().ping(candidateDeviceId, new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                    if (MessageResponseCode.SUCCESS.equals(responseCode)) {
                        AviOnLogger.d(TAG, "Device " + candidateDeviceId + " already in use, check with another id");
                        removeDevice();
                        checkDeviceIdCandidate();
                    } else {
                        createDevice();
                    }
                }
            });
        }
    }

    /**
     * The first call of a claim takes the location's next device id, and later calls add one.
     * Anything above 65407 returns 0, so 65407 is the last usable candidate and one step past it
     * ends the search.
     */
    private int getDeviceIdCandidate() {
        AviOnLogger.d(TAG, "Getting candidate device id for claiming");
        if (aviIdCandidate == 0) {
            aviIdCandidate = getCurrentLocation().getNextDeviceId();
        } else {
            aviIdCandidate++;
        }
        if (aviIdCandidate > 65407) {
            return 0;
        }
        return aviIdCandidate;
    }

    private void createDevice() {
        AviOnLogger.d(TAG, "Creating new device with ID " + aviIdCandidate);
        // Hands the selected item to the changes service; the result comes back through the
        // model-updated and no-changes-applied broadcasts that the fragment passes to onCreate and
        // onCreateError.
        AviOnApplication.getInstance().getChangesService().itemCreated(this.selected);
    }

    private void revertCreateDevice() {
        AviOnLogger.d(TAG, "Revert device creation of device " + aviIdCandidate + " on the server");
        AviOnApplication.getInstance().getChangesService().itemDeleted(this.selected);
    }

    /**
     * Removes the item locally and clears the candidate, so later broadcasts for the old id no
     * longer match in onCreate.
     */
    private void rollbackModel() {
        AviOnLogger.d(TAG, "Revert device creation of device " + aviIdCandidate + " locally");
        removeDevice();
        aviIdCandidate = 0;
    }

    /**
     * The configuration type comes from the changes service by vendor and product id. Only
     * ECO_SENSOR controllers then copy the product's defaults for both light events and for the
     * motion, daylight and photocell settings.
     */
    public void setControllerConfigurationType(Controller controller) {
        ControllerConfiguration controllerConfiguration = controller.getControllerConfiguration();
        controllerConfiguration.setType(getChangesService().getControllerConfigurationType(controller.getHardwareDescriptor().getVendor(), controller.getHardwareDescriptor().getProductID()));

        if (ControllerConfiguration.Type.ECO_SENSOR.equals(controllerConfiguration.getType())) {
            Product product = controller.getHardwareDescriptor().getProduct();
            // Lightsetting Event1
            controllerConfiguration.setDuration(product.getEvent1Duration());
            controllerConfiguration.setCct(product.getEvent1CCT());
            controllerConfiguration.setInitialDimming(product.getEvent1Dim());
            // Lightsetting Event2
            controllerConfiguration.setStandbyCCT(product.getEvent2CCT());
            controllerConfiguration.setStandByDim(product.getEvent2Dim());
            controllerConfiguration.setStandByDuration(product.getEvent2Duration());
            controllerConfiguration.setEvent2Active(product.isEvent2Active());
            controllerConfiguration.setDuskToDawnActive(product.getDaylightMode());
            controllerConfiguration.setMotionSensitivity(product.getMotionSensitivity());
            controllerConfiguration.setPhotocell(product.getLuxSensitivity());
        }
    }

    /**
     * Gives the selection the candidate id, marks it available in the mesh and, for controllers,
     * fills in the configuration before adding it to the location and saving. This happens before
     * the ping, so the location holds the item while the id is being checked.
     */
    private void addDevice() {
        this.selected.setAviId(aviIdCandidate);
        if (this.selected.isHardwareDescriptorable()) {
            ((HardwareDescriptorable) this.selected).getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);

            if (Item.Tag.CONTROLLER.equals(this.selected.getTypeTag())) {
                setControllerConfigurationType((Controller) this.selected);
            }
        }
        getCurrentLocation().addItem(this.selected);
        save();
    }

    private void removeDevice() {
        // Null-safe undo of addDevice: the item leaves the location, its id returns to 0 and the
        // change is saved.
        if (this.selected != null) {
            getCurrentLocation().removeItem(this.selected);
            this.selected.setAviId(0);
            save();
        }
    }

    private void claimDevice() {
        UUID newUUID = ((HardwareDescriptorable) selected).getUuid();
        AviOnLogger.d(TAG, "Claiming new device with ID " + aviIdCandidate + " (uuid: " + newUUID + ")");
        // Discovery and its timeout are stopped before the BLE claim, whose result arrives as the
        // claimed or timeout broadcast.
        this.scan(false);
        getBLEService().claim(aviIdCandidate, newUUID);
    }

    public boolean isBatteryDeviceFound() {
        return batteryDeviceFound;
    }
}
