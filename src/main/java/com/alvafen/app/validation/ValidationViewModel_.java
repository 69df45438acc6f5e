/*
 * Builds a ValidationViewModel for a given context, fills in its context, REST client and beans,
 * then runs afterInject. getInstance_ returns a new instance each time, and rebind repeats the
 * wiring for a new context. Its checkIfValidated runs the parent's check as a background task and
 * forwards any throwable to the default uncaught-exception handler, so the polling Handler's
 * thread never makes the network call.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class ValidationViewModel_<V extends ValidationView>
    extends ValidationViewModel<V> {

	private Context context_;

	private ValidationViewModel_(Context context) {
		context_ = context;
		init_();
	}

	public static<V extends ValidationView> ValidationViewModel_<V> getInstance_(Context context) {
		return new ValidationViewModel_<V>(context);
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
					ValidationViewModel_.super.checkIfValidated();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
                }
				
			}
		});
	}

}
