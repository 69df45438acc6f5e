/*
 * View callbacks for the outcome of resending the validation email.
 */
package com.alvafen.app.validation;

public interface EmailValidationView extends ValidationView {
    public void onValidationEmailResentSuccess();

    public void onValidationEmailResentFail();
}
