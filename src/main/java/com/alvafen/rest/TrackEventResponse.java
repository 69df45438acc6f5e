/*
 * Holds five string fields of a response; only message has a getter.
 */
package com.alvafen.rest;

public class TrackEventResponse {

	private String event;
	private String timestamp;
	private String uuid;
	private String level;
	private String message;

	public String getMessage()
	{
		return (this.message);
	}

}
