/*
 * Callbacks the phone validation view model sends to its screen.
 */
package com.alvafen.app.validation;

public interface PhoneValidationView extends ValidationView{

    void onStartPhoneValidation();
    void onPhoneValidated();
    void onPhoneValidationError();
    void onUnexpectedError();

}
