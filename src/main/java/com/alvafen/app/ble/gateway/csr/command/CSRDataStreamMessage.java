/*
 * Message class for payloads too long for a single frame, as the factory chooses them. It never
 * retries, waits 10 seconds for a reply, and pads its body to a multiple of 8 bytes instead of the
 * parent's fixed 10.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

import java.util.Arrays;

/**
 * A message with timeout for commands with large responses.
 *
 */
public class CSRDataStreamMessage extends CSRMessage
{
	private static int MAX_RETRY_NUMBER = 0;
	private static int DEFAULT_MESSAGE_TIMEOUT = 10000; 
	private static int DATASTREAM_PACKAGE_MESSAGE_LENGTH = 8;
	
	public CSRDataStreamMessage(Verb verb, Noun noun, Item target, byte[] payload)
	{
		super(verb, noun, target, payload);
		// Replaces the retry count of 2 and the 600 ms timeout that the parent constructor has
		// just set, so one timeout fails the message.
		this.retryCount = MAX_RETRY_NUMBER;
		this.timeout = DEFAULT_MESSAGE_TIMEOUT;
	}

	public CSRDataStreamMessage(Verb verb, Noun noun, Item target, byte[] rawPayload, final MessageResponseCallback callback)
	{
		super(verb, noun, target, rawPayload, callback);
		this.retryCount = MAX_RETRY_NUMBER;
		this.timeout = DEFAULT_MESSAGE_TIMEOUT;
	}
	
	@Override
	protected byte[] padRightWithZeroes(byte[] body) 
	{
		// A 13-byte body gets (8 - 13 % 8) % 8 = 3 zero bytes, for 16; a 16-byte body gets (8 - 0)
		// % 8 = 0 and stays 16.
		return Arrays.copyOf(body, body.length + ((DATASTREAM_PACKAGE_MESSAGE_LENGTH - body.length % DATASTREAM_PACKAGE_MESSAGE_LENGTH) % DATASTREAM_PACKAGE_MESSAGE_LENGTH));
	}	
}
