package com.alvafen.app.ble.gateway.csr;

import java.util.Random;

/**
 * It generates a random value between 1 and 255 to attach as the message ID in the header of a message. A message ID equal to zero means that the CSR will not generate an ACK and this program / app
 * should not be "waiting" for an answer for the message.
 */
public class MessageIDGenerator
{
	private static MessageIDGenerator INSTANCE;
	private Random random;
	private static int MAX_VALUE = 255; 
	private MessageIDGenerator()
	{
		random = new Random();
	}
	
	public static MessageIDGenerator getInstance() 
	{
		if (INSTANCE == null) 
			INSTANCE = new MessageIDGenerator();
		return INSTANCE;
	}

	/**
	 * nextInt(255) yields 0..254, so the ID is 1..255. Values above 127 become negative after the
	 * byte cast.
	 */
	public byte get() 
	{
		//The way to produce a random number was done in this form so the number zero is not produced.
		return (byte) Math.min(random.nextInt(MAX_VALUE) + 1, MAX_VALUE);
	}
}
