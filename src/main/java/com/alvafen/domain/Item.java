/*
 * Base for named items: it holds name and picture data, falls back to a default name from the
 * subclass, and notifies registered state observers. getPicture prefers pictureID, then
 * pictureURL, then, for items carrying a hardware descriptor, the product's picture URL.
 * getChanges compares this item with another and reports a changed name or thumbnail, and
 * getLocator pairs the item's type tag with its id.
 */
package com.alvafen.domain;

import android.util.SparseArray;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class Item extends Entity implements ChangesObservable, ItemStateObservable {

    public static final int UNKNOWN_ID = -1;
    public static final float IMAGE_ON_ALPHA_VALUE = 1.0f;
    public static final float IMAGE_OFF_ALPHA_VALUE = 0.4f;

    @Expose protected String name;
    @Expose protected String pictureID;
    private Location location;
    @Expose private String pictureURL;
    @Expose private String pictureLastUpdate;
    @Expose private boolean isPictureUploaded;

    public abstract Tag getTypeTag();
    public abstract boolean isHardwareDescriptorable();
    protected abstract String makeDefaultName();
    /**
     * Keyed by the observer's class hash code, so at most one observer per class is held; created
     * in initialize.
     */
    protected SparseArray<ItemStateObserver> stateObservers;

    public Item(int id) {
        super(id);
        this.initialize();
    }

    /**
     * Runs from the constructor. Calling it again replaces the observer map, dropping every
     * registered observer, and resets the uploaded flag to true.
     */
    public void initialize(){
        stateObservers = new SparseArray<>();
        isPictureUploaded = true;
    }

    public String getPictureID() {
        return pictureID;
    }

    public void setPictureID(String pictureID) {
        this.pictureID = pictureID;
    }

    public String getName() {
        // A null or empty name, or the literal "null", counts as no name, so makeDefaultName
        // supplies one.
        return hasValidName() ? name : makeDefaultName();
    }

    public void setName(String name) {
        // Invalid names are ignored and the old one kept, so this setter cannot clear a name.
        if (isValidName(name)) this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getPicture() {
        // A null or empty pictureID falls back to pictureURL.
        String picture = StringUtils.isNullOrEmpty(getPictureID()) ? getPictureURL() : getPictureID();
        if (this instanceof HardwareDescriptorable && (picture == null || picture.isEmpty())) {
            return ((HardwareDescriptorable) this).getHardwareDescriptor().getProduct().getPictureURL();
        } else {
            // A value containing "storage" is replaced by pictureURL; any other value, null
            // included, is returned as it is.
            return picture != null && picture.contains("storage") ? getPictureURL() : picture;
        }
    }

    public boolean isPictureDownloaded() {
        // Reduces to: no URL at all, or a non-empty pictureID alongside it.
        return StringUtils.isNullOrEmpty(pictureURL) ||
                (!StringUtils.isNullOrEmpty(pictureURL) && !StringUtils.isNullOrEmpty(pictureID));
    }

    public boolean isPictureUploaded() {
        return isPictureUploaded;
    }

    public void setPictureUploaded(boolean isUploaded) {
        isPictureUploaded = isUploaded;
    }

    public String getPictureLastUpdate() {
        return pictureLastUpdate;
    }

    public void setPictureLastUpdate(String pictureUpdate) {
        pictureLastUpdate = pictureUpdate;
    }

    private boolean isValidName(String name) {
        return name != null && name.length() > 0 && !name.equals("null");
    }

    protected boolean hasValidName() {
        return isValidName(name);
    }

    public ItemLocator getLocator() {
        return new ItemLocator(getTypeTag(), getAviId());
    }

    public String getIdentifier() {
        return getLocator().toString();
    }

    public void addStateObserver(ItemStateObserver observer) {
        // A second observer of the same class replaces the first one.
        stateObservers.put(observer.getClass().hashCode(), observer);
    }

    public void removeStateObserver(ItemStateObserver observer) {
        // Finds the observer by value; one that is not registered is ignored.
        int index = stateObservers.indexOfValue(observer);
        if (index >= 0) {
            stateObservers.removeAt(index);
        }
    }

    public void notifyStateChange() {
        for (int i = 0; i < stateObservers.size(); i++) {
            stateObservers.valueAt(i).onStateChanged(this);
        }
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable obj) {
        Map<String, Object> attributes = Maps.newHashMap();
        if (obj != null) {
            Item itemObj = (Item) obj;
            // Only compare fields that are not null.
            if (itemObj.getName() != null && !itemObj.getName().equals(this.getName())) {
                attributes.put("name", this.name);
            }
            // A null pictureID on the other item skips the comparison; the value stored is this
            // item's own pictureID.
            if (itemObj.getPictureID() != null &&
                    !itemObj.getPictureID().equals(this.getPictureID())) {
                attributes.put("thumbnail", this.pictureID);
            }
        }

        return attributes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        // Checks only for null, unlike getName, so an empty or "null" name is returned as stored.
        return name != null ? name : makeDefaultName();
    }

    public enum Tag {GROUP, DEVICE, CONTROLLER, RAB, SCENE}
}
