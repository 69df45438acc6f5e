/*
 * Holds every setting a controller can have, across the generic, sensor and backlight types, in
 * one Gson-exposed object; type tells which fields apply. copyConfigurationFrom copies only the
 * fields that belong to this instance's type, so the type has to be set before copying. Several
 * accessor pairs reach the same field under other names: isActive with isOn, duration with
 * initialDelay, and motionSensitivity with sensitivity.
 */
package com.alvafen.domain;

import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ControllerConfiguration {

    @Expose
    protected long color;
    @Expose
    protected int colorIndex;
    @Expose
    protected int intensity;
    @Expose
    protected boolean isOn = true;
    @Expose
    protected boolean isToneOn;

    // Mc Wong and Eco Sensors
    @Expose
    protected int initialDimming;
    @Expose
    protected int initialDelay;
    @Expose
    protected int finalDimming;
    @Expose
    protected int finalDelay;
    @Expose
    protected int sensitivity;

    // McWong specific
    @Expose
    protected int upperLimit;
    @Expose
    protected int lowerLimit;

    // Sensor specific
    @Expose
    private int standbyCCT;
    @Expose
    private int standByDim;
    @Expose
    private int standByDuration;
    @Expose
    private boolean duskToDawnActive;
    @Expose
    private int photocell;
    @Expose
    private boolean event2Active;
    @Expose
    private int cct;

    /**
     * GENERIC by default, which makes copyConfigurationFrom copy nothing until another type is
     * set.
     */
    @Expose
    protected Type type = Type.GENERIC;
    @Expose
    protected Map<String, String> configuration = Maps.newHashMap();

    public enum Type {
        GENERIC,
        MC_WONG_SENSOR,
        ECO_SENSOR,
        CREE_BACKLIGHT,
        SCENE_CONTROLLER;
    }

    public ControllerConfiguration() {
    }

    public void copyConfigurationFrom(@Nullable ControllerConfiguration controllerConfiguration) {
        if (controllerConfiguration != null) {
            // Switches on this instance's type, not the source's; a GENERIC target copies nothing
            // even from a fully set sensor source.
            switch (this.type) {
                case ECO_SENSOR:
                    // Reads through the alias getters, so the source's isOn and initialDelay
                    // arrive here as the active flag and the duration.
                    this.isOn = controllerConfiguration.getIsActive();
                    this.initialDelay = controllerConfiguration.getDuration();
                    this.initialDimming = controllerConfiguration.getInitialDimming();
                    this.cct = controllerConfiguration.getCct();
                    this.standbyCCT = controllerConfiguration.getStandbyCCT();
                    this.standByDim = controllerConfiguration.getStandByDim();
                    this.standByDuration = controllerConfiguration.getStandByDuration();
                    this.duskToDawnActive = controllerConfiguration.isDuskToDawnActive();
                    this.sensitivity = controllerConfiguration.getSensitivity();
                    this.photocell = controllerConfiguration.getPhotocell();
                    this.event2Active = controllerConfiguration.isEvent2Active();
                    break;
                case MC_WONG_SENSOR:
                    // This branch also copies the final dimming, final delay and both limits,
                    // which the eco branch leaves untouched.
                    this.initialDimming = controllerConfiguration.getInitialDimming();
                    this.initialDelay = controllerConfiguration.getInitialDelay();
                    this.finalDimming = controllerConfiguration.getFinalDimming();
                    this.finalDelay = controllerConfiguration.getFinalDelay();
                    this.sensitivity = controllerConfiguration.getSensitivity();
                    this.upperLimit = controllerConfiguration.getUpperLimit();
                    this.lowerLimit = controllerConfiguration.getLowerLimit();
                    break;
                case CREE_BACKLIGHT:
                    // When the source is a BacklightControllerConfiguration, these calls dispatch
                    // to its overrides, which return the same inherited fields.
                    this.color = controllerConfiguration.getBackgroundColor();
                    this.colorIndex = controllerConfiguration.getBackgroundColorIndex();
                    this.intensity = controllerConfiguration.getIntensity();
                    this.isOn = controllerConfiguration.getIsOn();
                    this.isToneOn = controllerConfiguration.getIsToneOn();
                    break;
                // GENERIC and SCENE_CONTROLLER copy no fields.
                default:
                    break;
            }
        }
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public int getInitialDimming() {
        return initialDimming;
    }

    public void setInitialDimming(int initialDimming) {
        this.initialDimming = initialDimming;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(int initialDelay) {
        this.initialDelay = initialDelay;
    }

    public int getFinalDimming() {
        return finalDimming;
    }

    public void setFinalDimming(int finalDimming) {
        this.finalDimming = finalDimming;
    }

    public int getFinalDelay() {
        return finalDelay;
    }

    public void setFinalDelay(int finalDelay) {
        this.finalDelay = finalDelay;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public void setBackgroundColor(long intColor) {
        this.color = intColor;
    }

    public long getBackgroundColor() {
        return this.color;
    }

    public void setBackgroundColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getBackgroundColorIndex() {
        return this.colorIndex;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getIntensity() {
        return this.intensity;
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }

    public boolean getIsOn() {
        return this.isOn;
    }

    public void setIsToneOn(boolean isToneOn) {
        this.isToneOn = isToneOn;
    }

    public boolean getIsToneOn() {
        return this.isToneOn;
    }

    /**
     * Writes isOn, so setIsOn and setIsActive overwrite each other.
     */
    public void setIsActive(boolean isOn) {
        this.isOn = isOn;
    }

    public boolean getIsActive() {
        return this.isOn;
    }

    /**
     * Returns initialDelay, so for the eco sensor the duration and the initial delay are one
     * value.
     */
    public int getDuration() {
        return initialDelay;
    }

    public void setDuration(int duration) {
        this.initialDelay = duration;
    }

    public int getCct() {
        return cct;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public int getStandbyCCT() {
        return standbyCCT;
    }

    public void setStandbyCCT(int standbyCCT) {
        this.standbyCCT = standbyCCT;
    }

    public int getStandByDim() {
        return standByDim;
    }

    public void setStandByDim(int standByDim) {
        this.standByDim = standByDim;
    }

    public int getStandByDuration() {
        return standByDuration;
    }

    public void setStandByDuration(int standByDuration) {
        this.standByDuration = standByDuration;
    }

    public boolean isDuskToDawnActive() {
        return duskToDawnActive;
    }

    public void setDuskToDawnActive(boolean duskToDawnActive) {
        this.duskToDawnActive = duskToDawnActive;
    }

    /**
     * Reads the same sensitivity field as getSensitivity.
     */
    public int getMotionSensitivity() {
        return sensitivity;
    }

    public void setMotionSensitivity(int motionSensitivity) {
        this.sensitivity = motionSensitivity;
    }

    public int getPhotocell() {
        return photocell;
    }

    public void setPhotocell(int photocell) {
        this.photocell = photocell;
    }

    public boolean isEvent2Active() {
        return event2Active;
    }

    public void setEvent2Active(boolean event2Active) {
        this.event2Active = event2Active;
    }
}
