/*
 * Checks a phone verification code typed by the user against the server and reports the outcome to
 * a PhoneValidationView. validatePhone checks the token, calls the REST client and fills the
 * errors map, which the view reads through getErrors after an error callback. Polling for a
 * verified phone is inherited.
 */
package com.alvafen.app.validation;

import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ValidatePhone;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class PhoneValidationViewModel extends ValidationViewModel<PhoneValidationView>{

    //Input variables
    private String validationToken;

    //UI variables
    Map<PhoneValidationField, String> errors = Maps.newLinkedHashMap();

    public void setView(PhoneValidationView phoneValidationView) {
        this.view = phoneValidationView;
    }

    public void setToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public String getToken(){
        return this.validationToken;
    }

    /**
     * An empty or null token never reaches the server. Otherwise onStartPhoneValidation comes
     * before the request, and onPhoneValidated only if the REST call returns without throwing.
     * ResourceAccessException becomes NO_CONNECTION, HttpResponseErrorException is mapped field by
     * field, and HttpClientErrorException becomes onUnexpectedError; any other exception leaves
     * the method.
     */
    @Background
    public void validatePhone(){
        try {
            errors.clear();

            // Check for a valid token.
            if (TextUtils.isEmpty(validationToken)) {
                errors.put(PhoneValidationField.TOKEN, context.getString(R.string.error_field_required));
                view.onPhoneValidationError();
            } else {

                view.onStartPhoneValidation();

                ValidatePhone params = new ValidatePhone(validationToken);

                myRestClient.validatePhone(params);

                view.onPhoneValidated();
            }

        } catch (ResourceAccessException ex) {
            noConnection();
        } catch (HttpResponseErrorException e) {
            onPhoneValidationError(e);
        } catch (HttpClientErrorException ex) {
            view.onUnexpectedError();
        }

    }

    public Map<PhoneValidationField, String> getErrors() {
        return errors;
    }

    /**
     * Only the server key "token" maps to a field. Its messages are joined with the line separator
     * and the trailing separator is cut, so ["Invalid", "Expired"] becomes "Invalid", separator,
     * "Expired". The view callback is sent once per key in the loop.
     */
    private void onPhoneValidationError (HttpResponseErrorException e){
        Iterator it = e.getError().getError().keySet().iterator();
        PhoneValidationField key;
        while(it.hasNext()){
            key = null;
            String fieldKey = (String)it.next();
            if(fieldKey.equals("token")) key = PhoneValidationField.TOKEN;

            if(key != null){
                Iterator text = ((List)e.getError().getError().get(fieldKey)).iterator();
                String message = "";
                while(text.hasNext()) message = message + (String)text.next() + System.getProperty("line.separator");
                message = message.substring(0, message.lastIndexOf(System.getProperty("line.separator")));
                errors.put(key, message);

            }
            view.onPhoneValidationError();
        }
    }

    private void noConnection(){
        errors.put(PhoneValidationField.NO_CONNECTION, context.getString(R.string.no_connection));
        view.onPhoneValidationError();
    }

    public enum PhoneValidationField {
        NO_CONNECTION, TOKEN
    }

}
