/*
 * Builds a PhoneValidationViewModel with its context and collaborators set, then runs afterInject.
 * getInstance_ returns a new instance on every call, and rebind redoes the wiring for another
 * context. checkIfValidated and validatePhone run the parent's code as background tasks, so the
 * polling runnable, posted on the Handler's thread, does not do the network call there.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class PhoneValidationViewModel_ extends PhoneValidationViewModel {

	private Context context_;

	private PhoneValidationViewModel_(Context context) {
		context_ = context;
		init_();
	}

	public static PhoneValidationViewModel_ getInstance_(Context context) {
		return new PhoneValidationViewModel_(context);
	}

	private void init_() {
		application = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		authInterceptor = MyAuthInterceptor_.getInstance_(context_);
		context = context_;
		myRestClient = new RestAPI_(context_);
		afterInject();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void checkIfValidated() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

			@Override
			public void execute() {
				try {
					PhoneValidationViewModel_.super.checkIfValidated();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
                }

			}
		});
	}

	/**
	 * Any throwable from the parent's code goes to the default uncaught-exception handler of the
	 * background thread.
	 */
	@Override
	public void validatePhone() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

			@Override
			public void execute() {
				try {
					PhoneValidationViewModel_.super.validatePhone();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
                }

			}
		});
	}

}
