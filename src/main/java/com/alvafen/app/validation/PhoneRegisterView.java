/*
 * Callbacks the view model uses to report registration progress, outcome and errors.
 */
package com.alvafen.app.validation;

public interface PhoneRegisterView {

	/** View callbacks **/
	void onPhoneRegisterStarted();
	void onPhoneRegisterEnded(boolean validationRequired);
	void onPhoneRegisterError();
	void onUnexpectedError();
}
