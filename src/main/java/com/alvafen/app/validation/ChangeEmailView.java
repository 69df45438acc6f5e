/*
 * Callbacks through which the change-email view model reports its outcomes.
 */
package com.alvafen.app.validation;

public interface ChangeEmailView {

    void onChangeEmailError();

    void onChangeEmailSuccess();

    void onChangeEmailStart();

    void onUnexpectedError();

}
