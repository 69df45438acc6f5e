package com.alvafen.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * These are the data necessary in order to request an image change to the server.
 * Type specify if the image is for a device, group or scene.
 * image contains the thumbnail.
 */
public class ImageChange {
    /**
     * Auxiliary class so Gson is able to parse the JSON with exposed annotations. It is private in
     * order to avoid confusion.
     */
    private class UnitImage {
        @Expose
        public String thumbnail;

        private UnitImage(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    public static String DEVICES_TYPE = "devices";
    public static String GROUPS_TYPE = "groups";
    public static String SCENES_TYPE = "scenes";

    @Expose
    private UnitImage group;

    @Expose
    private UnitImage device;

    @Expose
    private UnitImage scene;

    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    /**
     * Exactly one of device, group or scene is set. Any type other than "devices" or "groups" goes
     * to scene, and a null type throws NullPointerException.
     */
    public ImageChange(long currentUpdate, String image, String type) {
        this.updatedAt = currentUpdate;
        // For type "groups" this serializes as {"group":{"thumbnail":...},"updated_at":...}, since
        // Gson skips null fields by default.
        UnitImage thumbnail = new UnitImage(image);
        if (type.equals(DEVICES_TYPE)) {
            this.device = thumbnail;
        } else if (type.equals(ImageChange.GROUPS_TYPE)){
            this.group = thumbnail;
        } else {
            this.scene = thumbnail;
        }
    }
}
