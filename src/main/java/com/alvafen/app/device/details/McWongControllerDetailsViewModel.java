package com.alvafen.app.device.details;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Controller;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class McWongControllerDetailsViewModel extends BaseControllerDetailsViewModel<Controller> {

	private static String TAG = McWongControllerDetailsViewModel.class.getSimpleName();
	/**
	 * Channel indexes for the BLE sensor calls: 0 goes with the initial (PIR 1) fields and 1 with
	 * the final (PIR 2) fields.
	 */
	private static int DIMMING_1 = 0;
	private static int DIMMING_2 = 1;
	
	private static int TIMER_1 = 0;
	private static int TIMER_2 = 1;
	
	/**
	 * The configuration changes are confirmed off the UI thread.
	 */
	@Override
	@Background
	public void saveChanges() {
		super.confirmChanges();
	}

	/**
	 * The raw value is stored and persisted before sending. Only the BLE copy passes through
	 * dimmingValue, so the stored and sent numbers can differ.
	 */
	public void saveMotionLevel(int newDimmingValue, MessageResponseCallback callback) {
		getControllerConfiguration().setInitialDimming(newDimmingValue);
		super.saveAndUpdate();
		saveMotionLevelBLE(getAviId(), newDimmingValue, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 1 DIMMING
	 */
	public void saveMotionLevelBLE(int address, int newDimmingValue, MessageResponseCallback callback) {
		int dimmingToSend = dimmingValue(newDimmingValue);
		getBLEService().sensorDimming(address, DIMMING_1, dimmingToSend, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 1 TIME
	 */
	public void saveTime1Value(int hours, int minutes, int seconds, MessageResponseCallback callback) {
		// Stored as total seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723. The BLE call
		// still gets hours, minutes and seconds separately.
		int newDuration = (hours * 60 * 60) + (minutes * 60) + seconds;
		getControllerConfiguration().setInitialDelay(newDuration);
		super.saveAndUpdate();
		saveTime1ValueBLE(getAviId(), hours, minutes, seconds, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 1 TIME
	 */
	public void saveTime1ValueBLE(int address, int hours, int minutes, int seconds, MessageResponseCallback callback) {
		getBLEService().sensorTimer(address, TIMER_1, hours, minutes, seconds, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 2 DIMMING
	 */
	public void saveDimLevel(int newDimLevelValue, MessageResponseCallback callback) {
		getControllerConfiguration().setFinalDimming(newDimLevelValue);
		super.saveAndUpdate();
		saveDimLevelBLE(getAviId(), newDimLevelValue, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 2 DIMMING
	 */
	public void saveDimLevelBLE(int address, int newDimLevelValue, MessageResponseCallback callback) {
		int dimmingToSend = dimmingValue(newDimLevelValue);
		getBLEService().sensorDimming(address, DIMMING_2, dimmingToSend, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 2 TIME
	 */
	public void saveTime2Value(int hours, int minutes, int seconds, MessageResponseCallback callback) {
		// Same conversion as saveTime1Value, but stored as the final delay and sent on TIMER_2.
		int newDuration = (hours * 60 * 60) + (minutes * 60) + seconds;
		getControllerConfiguration().setFinalDelay(newDuration);
		super.saveAndUpdate();
		saveTime2ValueBLE(getAviId(), hours, minutes, seconds, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR 2 TIME
	 */
	public void saveTime2ValueBLE(int address, int hours, int minutes, int seconds, MessageResponseCallback callback) {
		getBLEService().sensorTimer(address, TIMER_2, hours, minutes, seconds, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR SENSIBILITY
	 */
	public void saveSensitivity(int newSensitivityValue, MessageResponseCallback callback) {
		getControllerConfiguration().setSensitivity(newSensitivityValue);
		super.saveAndUpdate();
		saveSensitivityBLE(getAviId(), newSensitivityValue, callback);
	}
	
	/**
	 * Enviar al BLE el parametro de PIR SENSIBILITY
	 */
	public void saveSensitivityBLE(int address, int newSensitivityValue, MessageResponseCallback callback) {
		getBLEService().sensorSensitivity(address, newSensitivityValue, callback);
	}
}
