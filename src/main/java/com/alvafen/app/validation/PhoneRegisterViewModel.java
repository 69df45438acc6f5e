/*
 * Validates and normalises the phone input, sends it to the server through the REST client, and
 * reports each step to a PhoneRegisterView. Errors for display go into a shared map that
 * validatePhoneInfo clears and the view reads through getErrors after an error callback.
 * validatePhoneInfo must pass before createPhone, because only a passing validation stores the
 * countryCode and phoneNumber that createPhone sends.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.CreatePhone;
import com.alvafen.rest.CreatePhoneResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@EBean
public class PhoneRegisterViewModel {

	public enum PhoneRegisterField {
		COUNTRY_CODE, PHONE_NUMBER, NO_CONNECTION, CANNOT_VERIFY,
	}

	private final static String K_HYPHEN_CHAR = "-";
	private final static String K_PLUS_SIGN = "+";

	private String phoneNumber;
	private String countryCode;
	private PhoneRegisterView view;

	@RestService
	protected RestAPI myRestClient;

	@RootContext
	public Context context;

	@Bean
	protected MyAuthInterceptor authInterceptor;

	/**
	 * Insertion-ordered, so the view sees errors in the order they were found.
	 */
	Map<PhoneRegisterField, String> errors = Maps.newLinkedHashMap();

	@AfterInject
	protected void afterInject() {
		// Sets the template's interceptors to a list holding only the auth interceptor, and
		// installs the app's handler for HTTP error responses.
		RestTemplate template = myRestClient.getRestTemplate();

		List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
		template.setErrorHandler(new ResponseErrorHandler());
	}

	public void setView(final PhoneRegisterView view) {
		this.view = view;
	}

	/**
	 * Hyphens are stripped before the empty check, so "---" counts as empty. Example: "" and "612"
	 * record only COUNTRY_CODE, call onPhoneRegisterError and return false. phoneNumber must be
	 * non-null.
	 */
	public Boolean validatePhoneInfo(final String countryCode, final String phoneNumber) {
		errors.clear();

		// remove hyphen char
		String filtered = phoneNumber.replace(K_HYPHEN_CHAR, "");

		if (TextUtils.isEmpty(countryCode)) {
			errors.put(PhoneRegisterViewModel.PhoneRegisterField.COUNTRY_CODE, context.getString(R.string.error_field_required));
		}

		if (TextUtils.isEmpty(filtered)) {
			errors.put(PhoneRegisterField.PHONE_NUMBER, context.getString(R.string.error_field_required));
		}

		if (errors.isEmpty()) {
			// add '+' sign to the code
			this.countryCode = countryCode.startsWith(K_PLUS_SIGN) ? countryCode : K_PLUS_SIGN + countryCode;
			this.phoneNumber = filtered;
			return true;
		}

		view.onPhoneRegisterError();
		return false;
	}

	@Background
	public void createPhone() {

		try {
			// Called before the blocking request so the view can show its spinner.
			view.onPhoneRegisterStarted();
			CreatePhoneResponse response = myRestClient.createPhone(new CreatePhone(countryCode, phoneNumber));
			view.onPhoneRegisterEnded(response.isCountryCodeValid());

		} catch (final ResourceAccessException ex) {
			noConnection();
		} catch (HttpResponseErrorException e) {
			onPhoneRegisterError(e);
		} catch (HttpClientErrorException e) {
			view.onUnexpectedError();
		}
	}

	public Map<PhoneRegisterField, String> getErrors() {
		return errors;
	}
	//-------------------------------------- PRIVATE METHODS ---------------------------------------
	private void onPhoneRegisterError(HttpResponseErrorException e) {

		String errorMessage = "";

		// Only the country_code and phone_number keys become field errors; each message list is
		// joined with the line separator and the trailing one cut, so ["Too short", "Invalid"]
		// becomes two lines. The view is notified once per key, unmapped ones included.
		for (String key : e.getError().getError().keySet()) {

			PhoneRegisterField field = null;

			if (key.equals("country_code")) {
				field = PhoneRegisterField.COUNTRY_CODE;
			} else if (key.equals("phone_number")) {
				field = PhoneRegisterField.PHONE_NUMBER;
			}

			if (field != null) {

				// the returned messages are joined line by line
				errorMessage = "";
				for (String message : e.getError().getError().get(key)) {
					errorMessage += message + System.getProperty("line.separator");
				}

				// remove last new line character
				String finalErrorMessage = errorMessage.substring(0, errorMessage.lastIndexOf(System.getProperty("line.separator")));

				errors.put(field, finalErrorMessage);
			}

			view.onPhoneRegisterError();
		}
	}

	private void noConnection() {
		errors.put(PhoneRegisterField.NO_CONNECTION, context.getString(R.string.no_connection));
		view.onPhoneRegisterError();
	}
	//------------------------------------ END PRIVATE METHODS -------------------------------------
}
