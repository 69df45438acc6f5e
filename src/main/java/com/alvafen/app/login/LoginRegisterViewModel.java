/*
 * Validates login and registration input, keeps the accepted values, and sends them to the REST
 * API to create a session or a user. Callers set the view first, then call checkCredentials or
 * validateRegisterInfo. Only a true result stores the values that createSession or createUser
 * later read. Per-field messages collect in loginErrors and registerErrors, which the view reads
 * through the getters after each LoginRegisterView callback. Connection failures, server error
 * bodies and other exceptions each lead to a different callback.
 */
package com.alvafen.app.login;

import android.content.Context;
import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.rest.CreateSession;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.CreateUserResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.alvafen.rest.ServerErrorResponse;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

@EBean
public class LoginRegisterViewModel {

	private final String TAG = LoginRegisterViewModel.class.getName();
	
	/**
	 * Each entry is keyed by field and holds the one message to show. A map is cleared at the
	 * start of each validation, but server-side errors are added to it without clearing.
	 */
	private Map<LoginField, String> loginErrors = Maps.newHashMap();
	private Map<RegisterField, String> registerErrors =  Maps.newHashMap();
	
	@RestService
	public RestAPI myRestClient;
	
	@RootContext
	public Context context;
	
	
	@Bean
	protected MyAuthInterceptor authInterceptor;
	
	@Bean
	protected AviOnNotificationsManager aviOnNotificationsManager;
	

	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private boolean marketingOptIn;
	
	
	/**
	 * Inclusive minimum: a 3-character password is rejected and a 4-character one is accepted.
	 */
	public static final int MIN_PASSWORD_LENGTH = 4;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	private LoginRegisterView view;
	


	@AfterInject
	protected void afterInject() {
		// Sends the REST template's error responses through ResponseErrorHandler instead of its
		// default handler. It runs after injection because myRestClient must already be assigned.
		myRestClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
	}
	
	/**
	 * Every rule is checked, so one call can report errors for both fields. Example: email "bob"
	 * with password "abc" puts the invalid-password text under PASSWORD (3 < 4) and the
	 * invalid-email text under EMAIL, then calls onLoginValidationError. view must be set
	 * beforehand, since it is dereferenced on both paths.
	 */
	public Boolean checkCredentials(String email, String password) {
		boolean valid = true;
		
		loginErrors.clear();
		
		if (TextUtils.isEmpty(password)) {
			loginErrors.put(LoginField.PASSWORD, context.getString(R.string.error_field_required));
			valid = false;
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			loginErrors.put(LoginField.PASSWORD, context.getString(R.string.error_invalid_password));
			valid = false;
		}

		if (TextUtils.isEmpty(email)) {
			loginErrors.put(LoginField.EMAIL, context.getString(R.string.error_field_required));
			valid = false;
		} else if (!email.contains("@")) {
			loginErrors.put(LoginField.EMAIL, context.getString(R.string.error_invalid_email));
			valid = false;
		}
		
		if (valid) {
			// Only input that passes validation replaces the email and password that createSession
			// will send.
			this.view.onLoginStart();
			this.email = email;
			this.password = password;
		} else {
			this.view.onLoginValidationError();
		}
		
		return Boolean.valueOf(valid);
	}
	
	/**
	 * Sends the email and password saved by the last successful checkCredentials. A successful
	 * response is passed, together with the email, to the application's changes service. The REST
	 * call blocks the calling thread.
	 */
	public void createSession() {
		try {
			CreateSession user = new CreateSession();
			
			user.setEmail(this.email);
			user.setPassword(this.password);

			CreateSessionResponse sessionResponse = myRestClient.createSession(user);

			AviOnApplication.getInstance().getChangesService().updateModel(sessionResponse, user.getEmail());

		} catch (ResourceAccessException e) {
			// ResourceAccessException is a RestClientException, so it must be caught before the
			// general RestClientException clause; otherwise it would show up as a wrong password
			// instead of no connection.
			noConnection(); 
		} catch(HttpResponseErrorException hree) {
			onAuthenticationError(hree);
		} catch (RestClientException e) {
			// Any other REST failure is shown as an incorrect password.
			onAuthenticationError(context.getString(R.string.error_incorrect_password));
		} catch (Exception e) {
			this.view.unexpectedLoginError();
		}
		
	}

	public Map<LoginField, String> getLoginErrors() {
		return loginErrors;
	}

	private void noConnection() {
		loginErrors.put(LoginField.NO_CONNECTION,
						context.getString(R.string.no_connection));
		view.onLoginError();
	}

	/**
	 * Starts from the incorrect-password text and replaces it with the first "auth" message in the
	 * server body when there is one. The result is shown under the password field.
	 */
	private void onAuthenticationError(HttpResponseErrorException hree) {
		String description = context.getString(R.string.error_incorrect_password);
		
		ServerErrorResponse error = hree.getError();
		if (error.hasError("auth")) {
			List<String> messages = error.getErrors("auth");
			if(!messages.isEmpty()) {
				description = messages.get(0);
			}
		}
		onAuthenticationError(description);
	}
	
	private void onAuthenticationError(String passwordError) {
		loginErrors.put(LoginField.PASSWORD, passwordError);
		view.onLoginError();
	}
	
	public void setView(LoginRegisterView view) {
		this.view = view;
	}

	public void setMarketingOptIn(boolean marketingOptIn) {
		this.marketingOptIn = marketingOptIn;
	}

	public Boolean validateRegisterInfo(String email, String password, String firstName, String lastName) {
		boolean valid = true;
		
		registerErrors.clear();

		if (TextUtils.isEmpty(lastName)) {
			registerErrors.put(RegisterField.LASTNAME, context.getString(R.string.error_field_required));
			valid = false;
		}

		if (TextUtils.isEmpty(firstName)) {
			registerErrors.put(RegisterField.FIRSTNAME, context.getString(R.string.error_field_required));
			valid = false;
		}
		
		if (TextUtils.isEmpty(password)) {
			registerErrors.put(RegisterField.PASSWORD, context.getString(R.string.error_field_required));
			valid = false;
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			registerErrors.put(RegisterField.PASSWORD, context.getString(R.string.error_invalid_password));
			valid = false;
		}

		if (TextUtils.isEmpty(email)) {
			registerErrors.put(RegisterField.EMAIL, context.getString(R.string.error_field_required));
			valid = false;
		} else if (!email.contains("@")) {
			registerErrors.put(RegisterField.EMAIL, context.getString(R.string.error_invalid_email));
			valid = false;
		}
		
		if (valid) {
			this.view.onRegisterStart();
			this.email = email;
			this.password = password;
			this.firstName = firstName;
			this.lastName = lastName;
		} else {
			this.view.onRegisterValidationError();
		}
		
		return Boolean.valueOf(valid);
	}

	/**
	 * Sends the values stored by the last successful validateRegisterInfo plus marketingOptIn,
	 * which stays false unless setMarketingOptIn was called.
	 */
	public void createUser() {
		try {
			CreateUser user = new CreateUser();
			
			user.setEmail(this.email);
			user.setPassword(this.password);
			user.setFirstName(this.firstName);
			user.setLastName(this.lastName);
			user.setMartketingOptIn(this.marketingOptIn);

			CreateUserResponse response = myRestClient.createUser(user);

			AviOnApplication.getInstance().getChangesService().updateModel(response, user.getEmail());

		} catch (ResourceAccessException e) {
			// Unlike login, the no-connection message is recorded right here, under
			// RegisterField.NO_CONNECTION.
			registerErrors.put(RegisterField.NO_CONNECTION, context.getString(R.string.no_connection));
			view.onRegisterError();
		} catch(HttpResponseErrorException hree) {
			onRegisterError(hree);
		} catch (HttpClientErrorException hre) {
			// The raw response body is logged before the error is reported as unexpected.
			AviOnLogger.i(TAG, hre.getResponseBodyAsString());
			view.unexpectedRegisterError();
		} catch (Exception e) {
			view.unexpectedRegisterError();
		}
		
	}
	
	public Map<RegisterField, String> getRegisterErrors() {
		return registerErrors;
	}
	
	private void onRegisterError(HttpResponseErrorException hree) {
		
		 // Only the keys email, password, first_name and last_name map to fields; other keys are
		 // skipped, and onRegisterError still fires. Example: email with ["taken", "invalid"]
		 // becomes "taken" and "invalid" on separate lines under EMAIL.
		 for (String facet : hree.getError().getError().keySet()) {
			 RegisterField field = null; 
			 if (facet.equals("email")) {
				 field = RegisterField.EMAIL;
			 } else if (facet.equals("password")) {
				 field = RegisterField.PASSWORD;
			 } else if (facet.equals("first_name")) {
				 field = RegisterField.FIRSTNAME;
			 } else if (facet.equals("last_name")) {
				 field = RegisterField.LASTNAME;
			 }
			 
			 if(field != null) {
				 // Join all messages for the field, one per line
				 String message = "";
				 for(String error : hree.getError().getError().get(facet)) {
					 message +=  error + System.getProperty("line.separator");
				 }
				 // Removes the line separator appended after the last message.
				 message = message.substring(0, message.lastIndexOf(System.getProperty("line.separator")));
				 registerErrors.put(field, message);
			 }
		 }

		 view.onRegisterError();
	}

	/**
	 * Delegates to the injected notifications manager.
	 */
	public void registerPushNotifications() {
		aviOnNotificationsManager.registerPushNotificationsToken();
	}


	public enum RegisterField {
		AUTH,
		EMAIL,
		PASSWORD,
		FIRSTNAME,
		LASTNAME,
		DIALOG,
		NO_CONNECTION
	}
	
	public enum LoginField {
		AUTH,
		EMAIL,
		PASSWORD,
		DIALOG,
		NO_CONNECTION
	}
	
}
