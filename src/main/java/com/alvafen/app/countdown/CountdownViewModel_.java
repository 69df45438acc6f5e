/*
 * Fills a CountdownViewModel's inherited fields from a Context. The constructor and rebind both
 * store the context and then run init_, which takes the application instance and context-based
 * instances of the session, location service, hardware utilities and firmware manager.
 */
package com.alvafen.app.countdown;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class CountdownViewModel_ extends CountdownViewModel {

	private Context context_;

	private CountdownViewModel_(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * Each call builds a new instance; nothing is cached here.
	 */
	public static CountdownViewModel_ getInstance_(Context context) {
		return new CountdownViewModel_(context);
	}

	private void init_() {
		application = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
		firmwareManager = FirmwareManager_.getInstance_(context_);
	}

	/**
	 * Swapping only the context would leave fields built from the old one, so init_ runs again.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
