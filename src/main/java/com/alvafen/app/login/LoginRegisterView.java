/*
 * Callbacks a login/register screen implements so the view model can report validation, start,
 * success and failures.
 */
package com.alvafen.app.login;

public interface LoginRegisterView {
	void onLoginStart();
	void onLoginValidationError();
	void onLoginError();
	void onLoginSuccess();
	void onLoginGettingInfoError();
	void unexpectedLoginError();
	void onRegisterStart();
	void onRegisterValidationError();
	void onRegisterError();
	void onRegisterSuccess();
	void unexpectedRegisterError();
}
