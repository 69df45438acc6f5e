/*
 * Maps status strings to constants ignoring case, so "Online" gives ONLINE, while unknown text or
 * null falls back to UNDEFINED rather than null.
 */
package com.alvafen.domain;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public enum RemoteStatus {
	
	UNDEFINED("undefined"),
	ONLINE("online"),
	OFFLINE("offline"),
	UPDATING("updating");
	
	String description;
	
	private RemoteStatus(String description) {
		this.description = description;
	}
	
	public static RemoteStatus fromDescription(final String description) {
		return FluentIterable.from(Arrays.asList(RemoteStatus.values()))
				.firstMatch(
						new Predicate<RemoteStatus>() {
							@Override
							public boolean apply(RemoteStatus status) {
								return status.description.equalsIgnoreCase(description);
							}
						}
				).or(UNDEFINED);
	}

}
