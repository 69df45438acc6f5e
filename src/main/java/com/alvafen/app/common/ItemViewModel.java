/*
 * Wraps one Item, resolved by an ItemLocator from the current location, or from a copy of it when
 * dirty is set. It exposes reads and edits such as name, picture, and adding or removing the item,
 * which are persisted through save(). Its color and on/off operations change the OperableItem
 * model and send BLE commands, then post UpdatedOperationEvent. initialize must run first: it
 * resolves the item and, for hardware items, sets up hardwareDescriptorUtils and pings firmware
 * versions unless doPing is false. The ping reply refreshes the attached view.
 */
package com.alvafen.app.common;

import android.content.res.Resources;
import android.net.Uri;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.google.common.base.Optional;

import java.io.FileNotFoundException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ItemViewModel<T extends Item, V extends ViewModelContext> extends ViewModel {
    @Bean
    public HardwareDescriptorUtils hardwareDescriptorUtils;
    @Bean
    protected FirmwareManager firmwareManager;
    /**
     * A per-instance bus used to post UpdatedModelEvent and UpdatedOperationEvent.
     */
    protected EventManager eventManager = new EventManager();
    /**
     * Should copy the item before giving access to it ?
     */
    protected boolean dirty = false;
    /**
     * Call setDoPing(false) before initialize to skip the initial ping; ping() checks this flag
     * again.
     */
    protected boolean doPing = true;
    /**
     * Stays null when the locator matches nothing. The isX checks guard against null, but most
     * other accessors dereference it directly.
     */
    protected T item;
    protected V view;
    /**
     * Set by requestPicture and read by the changePicture overloads after preparePicture has
     * written the file.
     */
    protected Uri requestedPictureUri;
    protected ItemLocator itemLocator;

    public void initialize(ItemLocator itemLocator) {
        // The overloads default the view to null and dirty to false.
        initialize(itemLocator, null);
    }

    public void initialize(ItemLocator itemLocator, V view) {
        initialize(itemLocator, view, false);
    }

    // When dirty, the item is looked up in a copy of the current location.
    public void initialize(ItemLocator itemLocator, V view, boolean dirty) {
        // Only a null locator is rejected; a locator that matches nothing leaves item null without
        // an error.
        if (itemLocator == null)
            throw new RuntimeException("Must supply a operableItem locator to initialize ItemViewModel. Check your intent.");

        this.itemLocator = itemLocator;
        // Both fields must be set before find, because tryFind reads dirty to pick between the
        // copy and the live location.
        this.dirty = dirty;
        this.view = view;

        item = find(itemLocator);
        doAfterInit();
    }

    protected void doAfterInit() {
        // Only hardware items get descriptor setup and a ping; ping() adds its own checks, such as
        // skipping battery-powered devices.
        if (isHardwareDescriptorable()) {
            hardwareDescriptorUtils.init((HardwareDescriptorable) getItem());

            if (doPing) {
                this.ping();
            }
        }
    }

    @Override
    public void cleanChanges() {
        super.cleanChanges();

        if (itemLocator != null) {
            // Looks the item up again so the field points to the instance in whatever location
            // state remains after the superclass's cleanup, not to a stale object.
            item = find(itemLocator);
        }
    }

    public T getItem() {
        return item;
    }

    public int getAviId() {
        return item.getAviId();
    }

    public void add() {
        // Always targets the live current location, even when the item was looked up in a copy.
        getCurrentLocation().addItem(item);

        save();
    }

    public void remove() {
        getCurrentLocation().removeItem(item);

        save();
    }

    protected T find(ItemLocator itemLocator) {
        // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
        // result is used.
        return (T) tryFind(itemLocator).orNull();
    }

    protected Optional<Item> tryFind(ItemLocator itemLocator) {
        Location currentLocation = dirty ? getCurrentLocationCopy() : getCurrentLocation();
        return Optional.fromNullable(currentLocation != null ? currentLocation.findItem(itemLocator) : null);
    }

    public void changeName(String name) {
        // Order: persist first, then redraw the attached view, then notify ChangesListener with
        // the renamed item.
        item.setName(name);

        save();
        if (view != null) {
            view.refresh();
        }
        ChangesListener.getInstance().notifyChanges(item);
    }

    public String getName() {
        return item.getName();
    }

    public String getPictureResource() {
        return item.getPicture();
    }

    public String getPictureLastUpdate() {
        return item.getPictureLastUpdate();
    }

    public String getMacAddress() {
        // Returns null for items without a hardware descriptor; otherwise the stored address is
        // upper-cased.
        return isHardwareDescriptorable() ? ((HardwareDescriptorable) getItem()).getHardwareDescriptor().getMacAddress().toUpperCase() : null;
    }

    public Uri requestPicture() {
        // Each call recomputes the path from the item identifier and overwrites
        // requestedPictureUri.
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.getIdentifier());

        return requestedPictureUri;
    }

    public void changePicture(String key) {
        // The key becomes the picture id; the update time is stamped and the uploaded flag is
        // cleared before saving.
        item.setPictureID(key);
        item.setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis());
        item.setPictureUploaded(false);

        save();
    }

    public void changePicture(Uri inputUri) throws FileNotFoundException {
        // preparePicture writes the picked image to the requested file, whose URI string then
        // becomes the picture key.
        PictureMapper.preparePicture(inputUri, requestPicture());

        changePicture(requestedPictureUri.toString());
    }

    public void changePicture() throws FileNotFoundException {
        PictureMapper.preparePicture(requestPicture());

        changePicture(requestedPictureUri.toString());
    }

    public String getIdentifier() {
        return item.getIdentifier();
    }

    public ItemLocator getLocator() {
        return item.getLocator();
    }

    public void notifyUpdateModel() {
        eventManager.post(new UpdatedModelEvent(getItem()));
    }

    public Device getDeviceItem() {
        // Unchecked cast: it throws ClassCastException when the item is not a Device. getGroupItem
        // behaves the same way for Group.
        return (Device) item;
    }

    public Group getGroupItem() {
        return (Group) item;
    }

    public boolean isUpgradeable() {
        // Only devices and controllers qualify.
        return isDevice() || isController();
    }

    public boolean isDevice() {
        return item != null && Item.Tag.DEVICE.equals(item.getTypeTag());
    }

    public boolean isGroup() {
        return item != null && Item.Tag.GROUP.equals(item.getTypeTag());
    }

    public boolean isScene() {
        return item != null && Item.Tag.SCENE.equals(item.getTypeTag());
    }

    public boolean isController() {
        return item != null && Item.Tag.CONTROLLER.equals(item.getTypeTag());
    }

    public boolean isHardwareDescriptorable() {
        return item instanceof HardwareDescriptorable;
    }

    public boolean isBatteryPowered() {
        return isHardwareDescriptorable() ? ((HardwareDescriptorable) getItem()).getHardwareDescriptor().isBatteryPowered() : false;
    }

    public void setWhite(int white) {
        ((OperableItem) getItem()).colorMode(ColorMode.WHITE);
        ((OperableItem) getItem()).color(white);

        getBLEService().white(getAviId(), white);

        eventManager.post(new UpdatedOperationEvent());
    }

    public void setRGB(int rgb) {
        ((OperableItem) getItem()).colorMode(ColorMode.RGB);
        ((OperableItem) getItem()).color(ColorsUtils.hueFromColor(rgb));

        getBLEService().rgb(getAviId(), ColorsUtils.red(rgb), ColorsUtils.green(rgb), ColorsUtils.blue(rgb));

        eventManager.post(new UpdatedOperationEvent());
    }

    public void setRGBW(int rgb, int white) {
        ((OperableItem) getItem()).colorMode(ColorMode.RGBW);
        ((OperableItem) getItem()).color(ColorsUtils.hueFromColor(rgb));
        ((OperableItem) getItem()).whiteRGBW(white);

        getBLEService().rgbw(getAviId(), ColorsUtils.red(rgb), ColorsUtils.green(rgb), ColorsUtils.blue(rgb), white);

        eventManager.post(new UpdatedOperationEvent());
    }

    public boolean hasColor() {
        return supportsRGBW() || supportsRGB() || supportsWhites();
    }

    public boolean needsColorModeSelector() {
        // A selector is needed only when both RGB and white modes are available.
        return supportsRGB() && supportsWhites();
    }

    public boolean supportsRGB() {
        return ((OperableItem) getItem()).supportRGB();
    }

    public boolean supportsRGBW() {
        return ((OperableItem) getItem()).supportRGBW();
    }

    public boolean supportsHueCct() {
        return ((OperableItem) getItem()).supportHueCct();
    }

    public boolean supportsWhites() {
        return ((OperableItem) getItem()).supportWhite();
    }

    public boolean supportsFanDemo() {
        return ((OperableItem) getItem()).supportFanDemo();
    }

    public boolean isColorModeWhites() {
        return ColorMode.WHITE.equals(((OperableItem) getItem()).colorMode());
    }

    public boolean isColorModeRGB() {
        return ColorMode.RGB.equals(((OperableItem) getItem()).colorMode());
    }

    public boolean isColorModeRGBW() {
        return ColorMode.RGBW.equals(((OperableItem) getItem()).colorMode());
    }

    public int getColorValue() {
        return (((OperableItem) getItem()).color());
    }

    public void setView(V view) {
        this.view = view;
    }

    protected V getView() {
        return view;
    }

    public boolean deviceIsOn() {
        return ((OperableItem) getItem()).isOn();
    }

    public void changeDeviceState() {
        ((OperableItem) getItem()).toggle();
    }

    public boolean hasActiveSchedule() {
        return ((OperableItem) getItem()).hasActiveSchedule();
    }

    public void cancelActiveCountdown() {
        ((OperableItem) getItem()).setActiveCountdown(false);
        AviOnApplication.getInstance().getCountdownService().stopTimer((OperableItem) item);
    }

    public CharSequence getScheduleDescription(Resources resources) {
        // Without an active schedule, the localized "no schedule" text is returned instead.
        return hasActiveSchedule() ? ((OperableItem) getItem()).getNextScheduleAction() : resources.getString(R.string.no_schedule);
    }

    public void setDoPing(boolean doPing) {
        this.doPing = doPing;
    }

    public void ping() {
        // Every condition must hold: pinging enabled, item found, BLE service present, hardware
        // item, and not battery-powered.
        if (doPing && getItem() != null && getBLEService() != null && isHardwareDescriptorable() && !isBatteryPowered()) {
            getBLEService().readAllMicrocontrollersVersion((HardwareDescriptorable) getItem(), new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                            processPingInfo(response, code);
                        }
                    }
            );
        }
    }

    public boolean processPingInfo(MessageResponse response, MessageResponseCode code) {
        // Any code other than FAIL counts as success and refreshes the view. The response body is
        // not read, and the return value reports whether the ping succeeded.
        if (!MessageResponseCode.FAIL.equals(code)) {
            if (view != null) {
                view.refresh();
            }
            return true;
        }
        return false;
    }
}
