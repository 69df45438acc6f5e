/*
 * Supplies the view model's context, auth interceptor and REST client, runs afterInject, and moves
 * createPhone onto BackgroundExecutor.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class PhoneRegisterViewModel_ extends PhoneRegisterViewModel {
	private Context context_;

	private PhoneRegisterViewModel_(Context context) {
		context_ = context;
		init_();
	}

	public static PhoneRegisterViewModel_ getInstance_(Context context) {
		// Builds a fresh instance on every call; nothing is shared between callers.
		return new PhoneRegisterViewModel_(context);
	}

	private void init_() {
		authInterceptor = MyAuthInterceptor_.getInstance_(context_);
		context = context_;
		myRestClient = new RestAPI_(context_);
		afterInject();
	}

	/**
	 * Reruns init_ with the new context, creating and reconfiguring a new REST client; the view
	 * set earlier is kept.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void createPhone() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PhoneRegisterViewModel_.super.createPhone();
				} catch(Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
