/*
 * Describes one firmware release, identified by its id, with a version string in major.minor.patch
 * form and the index of the microcontroller it targets. Version checks split strings on dots into
 * integers and compare the three parts in order. Availability is asked of FirmwareManager and
 * remembered once it comes back true.
 */
package com.alvafen.domain;

import com.alvafen.persistence.FirmwareManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Firmware implements Serializable {

    @Expose
    private int id;

    @Expose
    private String version;

    @Expose
    @SerializedName("min_version")
    private String minVersion;

    @Expose
    @SerializedName("micro_controller_identifier")
    private int microcontrollerId;

    private Product product;

    private boolean available;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public int getMicrocontrollerId() {
        return microcontrollerId;
    }

    public void setMicrocontrollerId(int microcontrollerId) {
        this.microcontrollerId = microcontrollerId;
    }

    public Boolean isMainFirmware() {
        return microcontrollerId == 0;
    }

    public Boolean isNewerThan(String[] candidateVersions) {
        // candidateVersions is indexed by microcontroller id, so firmware for controller 1 is
        // compared with element 1; an id past the array's end gives false.
        if (microcontrollerId < candidateVersions.length) {
            return isNewerThanVersion(candidateVersions[microcontrollerId]);
        }

        return false;
    }

    public Boolean isNewerThanVersion(String candidateVersion) {
        // True when this firmware's version is greater than the given one.
        return isCandidateVersionNewer(version, candidateVersion);
    }


    // Extracts parts of passed version strings and compares them.
    // Implementation is simplified for 3 numbers separated by dot: 0.0.0
    public static Boolean isCandidateVersionNewer(String version, String appVersion) {
        // True only when the first argument is strictly greater than the second, comparing major,
        // then minor, then patch. Example: 1.3.0 against 1.2.9 is true, 1.2.3 against 1.2.3 is
        // false, and a string without exactly three parts, such as 1.2, gives false.
        if (version.isEmpty() || appVersion.isEmpty()) {
            return false;
        }

        boolean versionIsNewer = false;
        Integer[] versionParts = getVersionParts(version);
        Integer[] appVersionParts = getVersionParts(appVersion);
        if (versionParts.length == 3 && appVersionParts.length == 3) {
            // Equality uses intValue because == on two Integer objects compares references, which
            // fails outside the small cached range; > unboxes on its own.
            if (versionParts[0] > appVersionParts[0] ||
                versionParts[0].intValue() == appVersionParts[0].intValue() && versionParts[1] > appVersionParts[1] ||
                versionParts[0].intValue() == appVersionParts[0].intValue() && versionParts[1].intValue() == appVersionParts[1].intValue() && versionParts[2] > appVersionParts[2]) {
                versionIsNewer = true;
            }
        }

        return versionIsNewer;
    }

    public static Integer[] getVersionParts(String version) {
        // A part that is not a plain integer makes parseInt throw NumberFormatException; toArray
        // forces Guava's lazy view, so every part is parsed here.
        final Integer[] versionFilteredParts = Lists.transform(
                Lists.newArrayList(version.split("\\.")),
                new Function<String, Integer>() {
                    @Override
                    public Integer apply(String input) {
                        return Integer.parseInt(input);
                    }
                })
                .toArray(new Integer[0]);

        return versionFilteredParts;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Firmware && id == ((Firmware) o).id;
    }

    public boolean isAvailable() {
        // Only a true result is cached; while unavailable, each call asks FirmwareManager again.
        if(!available)
            available = FirmwareManager.isAvailableFirmware(this);
        return available;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
