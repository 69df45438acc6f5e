/*
 * Holds the session state built from a session-creation response: tokens, expiry, role, capability
 * set, and email and phone verification settings, plus locally set flags for logging, bridge logic
 * and connection timeout. The constructor copies the response fields and routes the expiry through
 * setExpirationDate. The verification checks combine a verified flag with the required level, and
 * hasCapability tests membership in the capability set.
 */
package com.alvafen.domain;

import com.alvafen.rest.CreateSessionResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class Credentials {

	public enum Verification {
		@SerializedName("no") NO,
		@SerializedName("optional") OPTIONAL,
		@SerializedName("mandatory") MANDATORY;
	}

	public enum Role {
		@SerializedName("test") TEST,
		@SerializedName("user") USER;
	}

	@Expose
	private String authenticationToken;
	@Expose
	private String refreshToken;
	@Expose
	private Date expirationDate;
	@Expose
	private Role role;
	@Expose
	private Set<Capability> capabilities;
	@Expose
	private boolean emailVerified = false;
	@Expose
	private Verification emailVerification = Verification.NO;
	/**
	 * The constructor never sets this flag; it changes only through its setter.
	 */
	@Expose
	private boolean emailMandatoryVerificationAlreadyShowed = false;
	@Expose
	private boolean phoneVerified = false;
	@Expose
	private Verification phoneVerification = Verification.NO;
	/**
	 * The constructor leaves this field and the three after it at their defaults, so they change
	 * only through their setters.
	 */
	@Expose
	private boolean loggingActive = false;
	@Expose
	private int bridgeLogic;
	@Expose
	private int connectionTimeout;
	@Expose
	private boolean bridgeSettingsUpdated = false;

	/**
	 * Kept per instance and not exposed. Z accepts a numeric offset such as +0100; text with a
	 * colon offset fails to parse.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	public Credentials(CreateSessionResponse.Credentials credentials) {
		this.authenticationToken = credentials.getAuthToken();
		this.refreshToken = credentials.getRefreshToken();
		setExpirationDate(credentials.getExpirationDate());
		this.role = credentials.getRole();
		this.capabilities = credentials.getCapabilities();
		this.emailVerified = credentials.getEmailVerified();
		this.emailVerification = credentials.getEmailVerification();
		this.phoneVerified = credentials.isPhoneVerified();
		this.phoneVerification =  credentials.getPhoneVerification();
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		// On a parse failure the stack trace is printed and nothing is thrown, so the field keeps
		// its previous value, which is null during construction.
		try {
			this.expirationDate = sdf.parse(expirationDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isTestAccount() {
		return Role.TEST.equals(role);
	}

	private boolean checkCapability(String capability) {
		if (capabilities != null) {
			return capabilities.contains(capability);
		} else {
			return false;
		}
	}

	public boolean hasCapability(Capability capability) {
		// A null set or a null argument gives false instead of an exception.
		return (capabilities != null) && (capability != null) && (capabilities.contains(capability));
	}

	public Set<Capability> getCapabilities() {
		return capabilities;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public void setEmailVerification(Verification emailVerification) {
		this.emailVerification = emailVerification;
	}

	public boolean isEmailVerified() {
		return this.emailVerified;
	}

	public boolean isEmailMandatoryVerification() {
		return Verification.MANDATORY.equals(emailVerification);
	}

	public boolean isEmailOptionalVerification() {
		return Verification.OPTIONAL.equals(emailVerification);
	}

	public boolean isEmailMandatoryVerificationAlreadyShowed() {
		return emailMandatoryVerificationAlreadyShowed;
	}

	public void setEmailMandatoryVerificationAlreadyShowed(boolean emailMandatoryVerificationAlreadyShowed) {
		this.emailMandatoryVerificationAlreadyShowed = emailMandatoryVerificationAlreadyShowed;
	}

	/**
	 * True only when the email is unverified and the level is OPTIONAL or MANDATORY; an unverified
	 * email at level NO gives false, and a verified one gives false at any level.
	 */
	public boolean needEmailVerification() {
		return !isEmailVerified() && (isEmailMandatoryVerification() || isEmailOptionalVerification());
	}

	public boolean isPhoneVerified() {
		return phoneVerified;
	}

	public void setPhoneVerified(boolean phoneVerified) {
		this.phoneVerified = phoneVerified;
	}

	public boolean isPhoneMandatoryVerification() {
		return Verification.MANDATORY.equals(phoneVerification);
	}

	public boolean isPhoneOptionalVerification() {
		return Verification.OPTIONAL.equals(phoneVerification);
	}

	public void setPhoneVerification(Verification phoneVerification) {
		this.phoneVerification = phoneVerification;
	}

	public boolean needPhoneVerification() {
		// Follows the same rule as the email check, using the phone flag and level.
		return !isPhoneVerified() && (isPhoneMandatoryVerification() || isPhoneOptionalVerification());
	}

	public boolean isLoggingActive() {
		return loggingActive;
	}

	public void toggleLoggingActive() {
		// Flips the flag, so two calls restore the original value.
		loggingActive = !loggingActive;
	}

	public void setLoggingActive(boolean active) {
		loggingActive = active;
	}

	public int getBridgeLogic() {
		return bridgeLogic;
	}

	public void setBridgeLogic(int bridgeLogic) {
		this.bridgeLogic = bridgeLogic;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public boolean isBridgeSettingsUpdated() {
		return bridgeSettingsUpdated;
	}

	public void setBridgeSettingsUpdated(boolean bridgeSettingsUpdated) {
		this.bridgeSettingsUpdated = bridgeSettingsUpdated;
	}
}
