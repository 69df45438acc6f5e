/*
 * Subclass that fills the inherited dependency fields and moves saveChanges onto a background
 * thread. getInstance_ builds the object from a Context and init_ resolves the application,
 * session, location service, hardware descriptor utilities and firmware manager. rebind swaps the
 * context and resolves them again.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class McWongControllerDetailsViewModel_ extends McWongControllerDetailsViewModel {
	private Context context_;

	private McWongControllerDetailsViewModel_(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * Each call creates a new instance; nothing is cached, so two calls give two separate view
	 * models.
	 */
	public static McWongControllerDetailsViewModel_ getInstance_(Context context) {
		return new McWongControllerDetailsViewModel_(context);
	}

	/**
	 * Every field set here is declared in a superclass; only the application lookup ignores the
	 * stored context.
	 */
	private void init_() {
		application = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
		firmwareManager = FirmwareManager_.getInstance_(context_);
	}

	/**
	 * Repeats the constructor's work, so every dependency is looked up again against the new
	 * context.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override public void saveChanges() {
		// The parent body is queued on BackgroundExecutor, so this method returns before
		// confirmChanges has run.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
			@Override public void execute() {
				try {
					// Any Throwable from the parent is handed to the thread's default uncaught
					// handler instead of being rethrown.
					McWongControllerDetailsViewModel_.super.saveChanges();
				} catch (Throwable e) {Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e); 	}
			}
		});
	}


}
