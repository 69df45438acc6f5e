/*
 * Callback a validation view model makes once the account is verified.
 */
package com.alvafen.app.validation;

public interface ValidationView {

    void onValidationSuccess();
}
