/*
 * Resends the validation email on a background thread through the REST client and reports success
 * or failure to the attached view. setView must be called first, because both outcomes call view.
 */
package com.alvafen.app.validation;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class EmailValidationViewModel extends ValidationViewModel<EmailValidationView> {
    @Background
    public void resendValidationEmail(String email) {
        try {
            myRestClient.resendValidationEmail();
            view.onValidationEmailResentSuccess();
        } catch (ResourceAccessException e) {
            view.onValidationEmailResentFail();
        } catch (Exception e) {
            view.onValidationEmailResentFail();
        }
    }

    public void setView(EmailValidationView view) {
        this.view = view;
    }
}
