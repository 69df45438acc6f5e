/*
 * State that the update screen reads from and writes to: the current step number (0 before start,
 * 4 for the final step in the activity), the firmware to install and a failure flag.
 */
package com.alvafen.app.ota;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;

public abstract class OTAUBaseViewModel extends ItemViewModel<Item, OTAUViewContext> {

	/**
	 * Reset to 0 by resetCurrentStep; the activity's wake-up and dismiss handlers branch on 0 and
	 * 4.
	 */
	protected int currentStep = 0;
	protected Runnable retryConnectionTimeout = null;
	
	protected AviOnApplication app;
	protected Firmware firmware;
	
	/**
	 * Set to true by the activity's shared failure path.
	 */
	private boolean processFail = false;
	
	public OTAUBaseViewModel() {
		app = AviOnApplication.getInstance();	
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public void resetCurrentStep() {
		currentStep = 0;
	}

	protected String getString(int resourceId) {
		return app.getString(resourceId);
	}
	
	public boolean isProcessFail() {
		return processFail;
	}

	public void setProcessFail(boolean processFail) {
		this.processFail = processFail;
	}

	public void initialConfiguration(Firmware firmware) {
		this.firmware = firmware;
	}
	
	public Firmware getFirmware() {
		return firmware;
	}
	
	public HardwareDescriptor getHardwareDescriptor() {
		// Casts the item, so an item without HardwareDescriptorable throws ClassCastException.
		return ((HardwareDescriptorable) getItem()).getHardwareDescriptor();
	}
}
