/*
 * View model for controller detail screens that keeps pending edits (name, picture id, controlled
 * operable item) apart from the Controller item until confirmChanges applies them and saves.
 * setOriginalItems seeds the pending values from the item; until then they are empty strings and
 * null. It also exposes the current location's devices, groups and scenes, sends association
 * changes through the BLE service, and offers helpers for dimming levels and splitting seconds
 * into hours, minutes and seconds.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.StringUtils;

import java.io.FileNotFoundException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class BaseControllerDetailsViewModel<T extends Controller> extends ItemViewModel<T, ViewModelContext> {
    private static String TAG = BaseControllerDetailsViewModel.class.getSimpleName();
    /**
     * Temporary picture files are named with this prefix plus the item identifier; savePicture
     * removes the prefix to get the final name.
     */
    private static String TEMPORAL_PICTURE_PREFIX = "TEMP_";

    /**
     * An empty name or picture id counts as "no change" in confirmChanges and saveNewPicture.
     */
    private String newName = "";
    private String newPictureID = "";
    private OperableItem newControlledOperableItem = null;

    @Override
    protected void doAfterInit() {
        super.doAfterInit();
        // Registers the loaded item with the shared ChangesListener, which is the same singleton
        // that saveAndUpdate notifies.
        ChangesListener.getInstance().register(item);
    }

    public Controller getController() {
        return super.getItem();
    }

    public String getAssociatedDeviceText(Context context) {
        return getItem().getOperableItem() == null ? context.getString(R.string.tap_to_associate_sensor) : getItem().getOperableItem().getName();
    }

    public void setOriginalItems() {
        newName = getItem().getName();
        newPictureID = getItem().getPictureID();
        newControlledOperableItem = getItem().getOperableItem();
    }

    public List<Device> getDevices() {
        return super.getCurrentLocation().getDevices();
    }

    public List<Group> getGroups() {
        return super.getCurrentLocation().getGroups();
    }

    public List<Scene> getScenes() {
        return super.getCurrentLocation().getScenes();
    }

    public OperableItem findOperableItem(ItemLocator locator) {
        return super.getCurrentLocation().findOperableItem(locator);
    }

    /**
     * The item is changed in memory before the BLE request is sent; the callback only logs,
     * whatever the response code, and nothing is saved here.
     */
    public void associate(OperableItem operableItem, int slot) {
        final Controller controller = getItem();
        controller.setOperableItem(operableItem);
        getBLEService().associate(controller, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                Log.i(TAG, "Controller " + controller.getAviId() + " associated to " + operableItem.getAviId());
            }
        }, slot);
    }

    /**
     * Clears the association in memory and asks the BLE service to clear the given slot; the
     * callback only logs.
     */
    public void disassociate(final int slot) {
        final Controller controller = getItem();
        controller.setOperableItem(null);
        getBLEService().disassociate(controller, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                Log.i(TAG, "Controller " + controller.getAviId() + " disassociated, slot: " + slot);
            }
        }, slot);
    }

    /**
     * Name first, then picture, then a single save, so both edits are stored and announced
     * together.
     */
    public void confirmChanges() {
        if (!StringUtils.isNullOrEmpty(newName)) {
            changeName(newName);
        }
        saveNewPicture();
        saveAndUpdate();
    }

    @Override
    public void changeName(String newName) {
        // Leaves the item alone when the name is unchanged.
        if (!newName.equals(getItem().getName())) {
            item.setName(newName);
        }
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewPictureID() {
        return newPictureID;
    }

    /**
     * Only the pending id changes here; the item's timestamp and upload flag are updated right
     * away, but its picture id changes only on save.
     */
    @Override
    public void changePicture(String newPictureID) {
        this.newPictureID = newPictureID;
        ((Controller) item).setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis());
        ((Controller) item).setPictureUploaded(false);
        view.refresh();
    }

    @Override
    public void changePicture(Uri uri) throws FileNotFoundException {
        // Copies the picked image into the temporary file for this item, then records that file as
        // the pending picture.
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(TEMPORAL_PICTURE_PREFIX + item.getIdentifier());
        PictureMapper.preparePicture(uri, requestedPictureUri);
        this.changePicture(requestedPictureUri.toString());
    }

    @Override
    public void changePicture() throws FileNotFoundException {
        // Runs preparePicture with the temporary file as both source and target, then records it
        // as pending.
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(TEMPORAL_PICTURE_PREFIX + item.getIdentifier());
        PictureMapper.preparePicture(requestedPictureUri, requestedPictureUri);
        this.changePicture(requestedPictureUri.toString());
    }

    @Override
    public Uri requestPicture() {
        // Gives the temporary file URI for this item and remembers it for the later save.
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(TEMPORAL_PICTURE_PREFIX + item.getIdentifier());
        return requestedPictureUri;
    }

    protected void saveNewPicture() {
        if (!StringUtils.isNullOrEmpty(newPictureID)) {
            savePicture(newPictureID);
        }
    }

    /**
     * Skipped when the id matches the current picture; for example ".../TEMP_abc" becomes
     * ".../abc", the temporary file is copied there, and the item is updated. If
     * FileNotFoundException is thrown, the error is logged and the picture stays unchanged.
     */
    private void savePicture(String pictureID) {
        if (pictureID != null && !pictureID.equals(getItem().getPictureID())) {
            pictureID = pictureID.replace(TEMPORAL_PICTURE_PREFIX + item.getIdentifier(), item.getIdentifier());
            Uri uri = Uri.parse(pictureID);
            try {
                PictureMapper.preparePicture(requestedPictureUri, uri);
                getItem().setPictureID(pictureID);
                getItem().setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis());
                getItem().setPictureUploaded(false);
            } catch (FileNotFoundException e1) {
                Log.e(TAG, "Error updating item " + getItem().getIdentifier() + " image");
            }
        }
    }

    protected int dimmingValue(int value) {
        return dimmingValue(value, false);
    }

    /**
     * Converts a percentage to the 0 to 255 range: 50 gives round(127.5) = 128 and 100 gives 255;
     * with correctZero, 0 gives 1 instead of 0.
     */
    protected int dimmingValue(int value, boolean correctZero) {
        if(correctZero && value == 0) {
            return 1;
        }
        return (int) Math.round((value / 100.0) * 255.0f);
    }

    public OperableItem getNewControlledOperableItem() {
        return newControlledOperableItem;
    }

    public void setNewControlledOperableItem(OperableItem newControlledOperableItem) {
        this.newControlledOperableItem = newControlledOperableItem;
    }

    public ControllerConfiguration getControllerConfiguration() {
        return getItem().getControllerConfiguration();
    }

    /**
     * Persists the session, then tells the ChangesListener and the changes service about the item.
     */
    public void saveAndUpdate() {
        AviOnLogger.i(TAG, "saveAndUpdate()");
        session.save();
        ChangesListener.getInstance().notifyChanges(item);
        AviOnApplication.getInstance().getChangesService().itemUpdated(item);
    }

    /**
     * Null is ignored; otherwise the item is fetched again by its locator, associated on slot 0
     * with an empty callback, and saved.
     */
    public void updateAssociatedItem(OperableItem operableItem) {
        if(operableItem != null) {
            this.item = find(itemLocator);
            ((Controller) this.item).setOperableItem(operableItem);
            getBLEService().associate((Controller) getItem(), new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                }
            }, 0);
            saveAndUpdate();
        }
    }

    /**
     * For example, 3725 seconds gives 1 hour.
     */
    public int getHours(int timeInSeconds){
        return timeInSeconds/3600;
    }

    /**
     * Returns total minutes, not capped at the hour: 3725 seconds gives 62.
     */
    public int getMinutesOverHour(int timeInSeconds){
        return timeInSeconds/60;
    }

    /**
     * Minutes left after whole hours: 3725 seconds gives (3725 - 3600) / 60 = 2.
     */
    public int getMinutes(int timeInSeconds){
        return (timeInSeconds - getHours(timeInSeconds) * 3600) / 60;
    }

    /**
     * Seconds left after whole hours and minutes: 3725 seconds gives 3725 - 3600 - 120 = 5.
     */
    public int getSeconds(int timeInSeconds){
        return timeInSeconds - getHours(timeInSeconds) * 3600 - getMinutes(timeInSeconds) * 60;
    }
}
