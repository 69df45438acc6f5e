/*
 * Holds the settings of a backlight controller. The constructor fixes the type to CREE_BACKLIGHT,
 * and the overrides read and write the inherited color, color index, intensity, on and tone fields
 * that copyConfigurationFrom copies for that type.
 */
package com.alvafen.domain;

public class BacklightControllerConfiguration extends ControllerConfiguration {

	public BacklightControllerConfiguration() {
		this.type = Type.CREE_BACKLIGHT;
	}
	
	/**
	 * Takes an int where the parent takes a long, so this adds an overload rather than overriding;
	 * the int widens into the long field, and a negative int stays negative.
	 */
	public void setBackgroundColor(int intColor) {
		this.color = intColor;		
	}

	@Override
	public long getBackgroundColor() {
		return this.color;
	}

	@Override
	public void setBackgroundColorIndex(int colorIndex) {		
		this.colorIndex = colorIndex;		
	}

	@Override
	public int getBackgroundColorIndex() {
		return this.colorIndex;		
	}

	@Override
	public void setIntensity(int intensity) {
		this.intensity = intensity;		
	}

	@Override
	public int getIntensity() {
		return this.intensity;
	}

	@Override
	public void setIsOn(boolean isOn) {
		this.isOn = isOn;		
	}

	@Override
	public boolean getIsOn() {
		return this.isOn;
	}

	@Override
	public void setIsToneOn(boolean isToneOn) {
		this.isToneOn = isToneOn;		
	}

	@Override
	public boolean getIsToneOn() {
		return this.isToneOn;
	}
}
