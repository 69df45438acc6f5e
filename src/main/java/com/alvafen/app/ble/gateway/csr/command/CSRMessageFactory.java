package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

public class CSRMessageFactory
{
	/**
	 * Verb, noun, two target bytes and the message ID, as laid out by CSRMessage.
	 */
	private static int CSR_MESSAGE_HEADER_LENGTH = 5;
	
	private static int MAX_PROTOCOL_MESSAGE_LENGTH = 10;
	
	/**
	 * Creates the appropriate message type based on the parameters. Returns a CSRDataStreamMessage when the payload does not fit in a single message,
	 * a CSRSlowMessage when the command will take too much time to respond and a CSRMessage for fast answers.
	 * @param verb Command tag
	 * @param noun
	 * @param item
	 * @param payload
	 * @return CSRMessage
	 */
	public static CSRMessage create(Verb verb, Noun noun, Item item, byte[] payload)
	{
		return create(verb, noun, item, payload, null);
	}
	
	/**
	 * Creates the appropriate message type based on the parameters. Returns a CSRDataStreamMessage when the payload does not fit in a single message,
	 * a CSRSlowMessage when the command will take too much time to respond and a CSRMessage for fast answers.
	 * @param verb Command tag
	 * @param noun
	 * @param item
	 * @param payload
	 * @param callback
	 * @return CSRMessage
	 */
	public static CSRMessage create(Verb verb, Noun noun, Item item, byte[] payload, MessageResponseCallback callback)
	{
		// Size is checked first, so a long payload becomes a data stream message even for a slow
		// verb.
		if(needDataStream(payload))
		{
			return new CSRDataStreamMessage(verb, noun, item, payload, callback);
		}
		else if(isSlowMessage(verb, noun))
		{
			return new CSRSlowMessage(verb, noun, item, payload, callback);
		}
		return new CSRMessage(verb, noun, item, payload, callback);
	}
	
	/**
	 * A message that request a long process or will produce a Large response should be set as slow.
	 * @param verb
	 * @param noun
	 */
	private static boolean isSlowMessage(Verb verb, Noun noun)
	{
		//There is no need to make a difference between the nouns at this time.
		return (Verb.SCAN_WIFI.equals(verb) || Verb.CANCEL_DATASTREAM.equals(verb) || Verb.TRUNCATE.equals(verb)) ;
	}
	
	private static boolean needDataStream(byte[] payload)
	{
		// Payloads of up to 5 bytes fit; 6 bytes gives 11 > 10 and needs a data stream. The
		// payload must not be null.
		return (CSR_MESSAGE_HEADER_LENGTH + payload.length) > MAX_PROTOCOL_MESSAGE_LENGTH;
	}
}
