/*
 * Implements the RestAPI client on a single Spring RestTemplate. Each method builds a request
 * entity: null for bodyless GETs and the DELETE, the passed object for typed bodies, or an empty
 * form map for parameterless POSTs and PUTs. It then joins a path to rootUrl, expands any
 * {placeholders} from a variables map, calls exchange, and either returns the converted body or
 * discards it. The constructor fixes the converters and the request factory that every call
 * shares. Non-2xx replies reach callers as exceptions from RestTemplate's default error handler,
 * since no other handler is set here.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.FCMToken;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class RestAPI_
	implements RestAPI
{
	/**
	 * Shared by every endpoint method. Its converter list is fixed in the constructor and exposed
	 * through getRestTemplate, so outside changes to it affect all calls.
	 */
	private RestTemplate restTemplate;
	/**
	 * Prefix for every endpoint path; each path here starts with a slash, so the configured value
	 * should carry no trailing slash.
	 */
	private String rootUrl;

	public RestAPI_(Context context) {
		// Read once per instance from the alvafen.server.url system property, with a built-in
		// default when the property is unset.
		this.rootUrl = System.getProperty("alvafen.server.url", "https://api.lighting.example");
		this.restTemplate = new RestTemplate();
		// Clearing first means only the two converters added below can write bodies and read
		// replies; exchange fails for a type neither of them supports.
		this.restTemplate.getMessageConverters().clear();
		// Writes the empty MultiValueMap entities used by the parameterless POST and PUT methods
		// as an empty form-encoded body.
		this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		this.restTemplate.getMessageConverters().add(new AvionHttpMessageConverter());
		// Every request this template sends goes through the factory obtained for this context.
		this.restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
	}

	@Override
	public RestTemplate getRestTemplate() {
		// Returns the live instance, not a copy, so callers can change converters or the factory
		// for all methods at once.
		return (this.restTemplate);
	}

	/**
	 * A null entity sends no body and no extra headers; the reply is converted to
	 * FetchUserResponse by the first converter that accepts it.
	 */
	@Override
	public FetchUserResponse fetchUser() {

		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Hit the endpoint

		ResponseEntity<FetchUserResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/user", HttpMethod.GET, requestEntity, FetchUserResponse.class);

		// Return response body

		return (responseEntity.getBody());
	}

	@Override
	public LocationsChangeResponse getChanges(long updatedAt) {

		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Compose variables

		Map<String, Object> variables = new HashMap<String, Object>();
		// The key must match {updatedAt} in the template; for example, updatedAt 42 expands to
		// rootUrl + "/changes?updated_at=42", and a missing key makes expansion throw.
		variables.put("updatedAt", updatedAt);

		// Hit the endpoint

		ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/changes?updated_at={updatedAt}", HttpMethod.GET, requestEntity, LocationsChangeResponse.class, variables);

		// Return response body

		return (responseEntity.getBody());
	}

	@Override
	public Products getAllProducts() {

		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Hit the endpoint

		ResponseEntity<Products> responseEntity = restTemplate.exchange(this.rootUrl + "/products", HttpMethod.GET, requestEntity, Products.class);

		// Return response body

		return (responseEntity.getBody());
	}

	@Override
	public FirmwareImage getFirmwareImageURL(int firmId) {

		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Compose variables

		Map<String, Object> variables = new HashMap<String, Object>();
		// firmId 5 yields /firmwares/5/download?type=OTA; the type query stays literal because it
		// has no braces.
		variables.put("firmId", firmId);

		// Hit the endpoint
		ResponseEntity<FirmwareImage> responseEntity = restTemplate.exchange(this.rootUrl + "/firmwares/{firmId}/download?type=OTA", HttpMethod.GET, requestEntity, FirmwareImage.class, variables);

		// Return response body

		return (responseEntity.getBody());
	}

	@Override
	public RatingResponse getRatingInfoAndConfiguration(){
		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Hit the endpoint

		ResponseEntity<RatingResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/rating_info", HttpMethod.GET, requestEntity, RatingResponse.class);

		// Return response body

		return (responseEntity.getBody());

	}

	/**
	 * The CreateUser object is the whole body with no headers, so the converter that accepts it
	 * also sets the content type.
	 */
	@Override
	public CreateUserResponse createUser(CreateUser createUser) {

		// Request entity

		HttpEntity<CreateUser> requestEntity = new HttpEntity<CreateUser>(createUser);

		// Hit the endpoint

		ResponseEntity<CreateUserResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/users", HttpMethod.POST, requestEntity, CreateUserResponse.class);

		// Return response body

		return (responseEntity.getBody());
	}

	/** @inheritDoc */
	@Override
	public CreateSessionResponse createSession(CreateSession createSession)
	{
		// Request entity
		HttpEntity<CreateSession> requestEntity = new HttpEntity<CreateSession>(createSession);

		// Hit the endpoint
		ResponseEntity<CreateSessionResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/sessions", HttpMethod.POST, requestEntity, CreateSessionResponse.class);

		// Return response body
		return (responseEntity.getBody());
	}

	/**
	 * Posts an empty form body with null headers. The null response type means the reply body is
	 * not read, so only an error status is visible to the caller.
	 */
	@Override
	public void resendValidationEmail() {

		// Request entity

		MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<String, String>();
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(requestParams, null);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/user/resend", HttpMethod.POST, requestEntity, (Class <?>) null);

		return;
	}

	@Override
	public CreatePhoneResponse createPhone(CreatePhone createPhone) {

		// Request entity

		HttpEntity<CreatePhone> requestEntity = new HttpEntity<CreatePhone>(createPhone);

		// Hit the endpoint

		ResponseEntity<CreatePhoneResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/phone", HttpMethod.POST, requestEntity, CreatePhoneResponse.class);

		// Return response body

		return (responseEntity.getBody());
	}

	/**
	 * Success is signalled only by returning without an exception, because the reply body is
	 * ignored.
	 */
	@Override
	public void validatePhone(ValidatePhone validatePhone) {

		// Request entity

		HttpEntity<ValidatePhone> requestEntity = new HttpEntity<ValidatePhone>(validatePhone);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/phone/confirmation", HttpMethod.POST, requestEntity, (Class <?>) null);

		return;
	}

	@Override
	public PushChangesResponse pushChanges(PushChanges pushChanges) {

		// Request entity

		HttpEntity<PushChanges> requestEntity = new HttpEntity<PushChanges>(pushChanges);

		// Hit the endpoint

		ResponseEntity<PushChangesResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/changes", HttpMethod.POST, requestEntity, PushChangesResponse.class);

		// Return response body

		return (responseEntity.getBody());
	}

	/**
	 * Unlike the void POSTs, this empty-form POST returns a LocationsChangeResponse, the same type
	 * getChanges reads.
	 */
	@Override
	public LocationsChangeResponse regenerateChanges() {

		// Request entity

		MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<String, String>();
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(requestParams, null);

		// Hit the endpoint

		ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/changes/regenerate", HttpMethod.POST, requestEntity, LocationsChangeResponse.class);

		// Return response body

		return (responseEntity.getBody());
	}
	
	@Override
	public void sendPushNotificationToken(FCMToken fcmToken) {

		// Request entity

		HttpEntity<FCMToken> requestEntity = new HttpEntity<FCMToken>(fcmToken);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/push_notifications/token", HttpMethod.POST, requestEntity, (Class <?>) null);

		return;
	}

	@Override
	public void firePushNotificationTest() {

		// Request entity

		MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<String, String>();
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(requestParams, null);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/push_notifications/test", HttpMethod.POST, requestEntity, (Class <?>) null);

		return;
	}

	@Override
	public void updateRatingInfo(RatingInfo song) {

		// Request entity

		HttpEntity<RatingInfo> requestEntity = new HttpEntity<RatingInfo>(song);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/rating_info", HttpMethod.POST, requestEntity, (Class <?>) null);

		return;
	}

	/** @inheritDoc */
	@Override
	public CreateSessionResponse updateSession()
	{
		// Request entity
		MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<String, String>();
		// Uses the same /sessions path as createSession and deleteSession, told apart only by the
		// HTTP method.
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(requestParams, null);

		// Hit the endpoint
		ResponseEntity<CreateSessionResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/sessions", HttpMethod.PUT, requestEntity, CreateSessionResponse.class);

		// Return response body
		return (responseEntity.getBody());
	}

	/**
	 * Uses the same /user path that fetchUser reads with GET.
	 */
	@Override
	public void changeEmail(ChangeEmailRequest changeEmailRequest) {

		// Request entity

		HttpEntity<ChangeEmailRequest> requestEntity = new HttpEntity<ChangeEmailRequest>(changeEmailRequest);

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/user", HttpMethod.PUT, requestEntity, (Class <?>) null);

		return;
	}

	@Override
	public LocationsChangeResponse sendImage(int locationAvid, String imageType, int imageLocalId, ImageChange imageChange) {

		// Request entity

		HttpEntity<ImageChange> requestEntity = new HttpEntity<ImageChange>(imageChange);

		// Compose variables

		Map<String, Object> variables = new HashMap<String, Object>();
		// Keys follow the placeholder names, not the parameter names: imageType fills {entityType}
		// and imageLocalId fills {entityId}. For example, 7, "scene" and 3 give
		// /locations/7/scene/3/upload, with string values URI-encoded during expansion.
		variables.put("locationAvid", locationAvid);
		variables.put("entityType", imageType);
		variables.put("entityId", imageLocalId);

		// Hit the endpoint

		ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(this.rootUrl + "/locations/{locationAvid}/{entityType}/{entityId}/upload", HttpMethod.PUT, requestEntity, LocationsChangeResponse.class, variables);

		// Return response body

		return (responseEntity.getBody());
	}

	/**
	 * A DELETE with no body; the response type is null, so any reply body is discarded.
	 */
	@Override
	public void deleteSession() {

		// Request entity

		HttpEntity<Object> requestEntity = null;

		// Hit the endpoint

		restTemplate.exchange(this.rootUrl + "/sessions", HttpMethod.DELETE, requestEntity, (Class <?>) null);

		return;
	}

}
