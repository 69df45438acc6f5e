package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.gateway.csr.MessageIDGenerator;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CSRMessage 
{
	protected int retryCount;
	
	protected int timeout;
	
	private static int MAX_RETRY_NUMBER = 2;
	
	private static int DEFAULT_MESSAGE_TIMEOUT = 600;
	
	private long key;
	
	private Verb verb;

	private Noun noun;

	private byte[] payload;

	private byte[] body;
	
	private int messageId;
	
	private boolean acknowledge;
	
	private MessageResponseCallback callback;
	
	private static int DATA_BLOCK_MAX_BYTES = 10;
	
	private int targetId;
	
	private List<Integer> devicesId;
	
	/**
	 * Builds a message from a raw CSR message: verb, noun and then the data body, whose third byte is the message ID.
	 * **should be used when the message has datastream**
	 * @param targetItem
	 * @param csrMessage
	 */
	public CSRMessage(Item targetItem, byte[] csrMessage,final MessageResponseCallback callback)
	{
		// Index 2 of dataBody is index 4 of the raw message. That is where the other constructor
		// writes the message ID: verb, noun, two target bytes, ID, payload.
		final byte[] dataBody = Arrays.copyOfRange(csrMessage, 2, csrMessage.length);
		this.acknowledge = (callback != null);
		// The ID is read from the raw bytes, not generated, so it is kept even when there is no
		// callback.
		configureMessage(Verb.fromCode(csrMessage[0]), Noun.fromCode(csrMessage[1]), dataBody[2], dataBody,callback);
		configureTarget(targetItem);
		this.body =  padRightWithZeroes(csrMessage);
	}
	
	public CSRMessage(Verb verb, Noun noun, Item item, byte[] payload)
	{
		this(verb, noun, item, payload, null);
	}

	public CSRMessage(Verb verb, Noun noun, Item item, byte[] payload, final MessageResponseCallback callback)
	{
		// Must be set before configureMessage, because generateMessageId reads it; otherwise every
		// message would get ID zero.
		this.acknowledge = (callback != null);
		
		configureMessage(verb, noun, generateMessageId(), payload,callback);
		byte[] targetAddressBuffer = configureTarget(item);
		byte[] headerBuffer = new byte[] { verb.getCode(), noun.getCode() };
		// Layout: verb, noun, 2-byte target address, message ID, payload. It is then padded or cut
		// to 10 bytes.
		byte[] buffer = Bytes.concat(Bytes.concat(headerBuffer, targetAddressBuffer, new byte[] { (byte) messageId }), payload);
		this.body = padRightWithZeroes(buffer);
	}
	
	protected void configureMessage(Verb verb, Noun noun, int messageId, byte[] payload, MessageResponseCallback callback)
	{
		this.verb = verb;
		this.noun = noun;
		this.payload = payload;
		this.callback = callback;
		this.retryCount = MAX_RETRY_NUMBER;
		this.timeout = DEFAULT_MESSAGE_TIMEOUT;
		this.messageId = messageId;
		this.key = generateKey(this.verb, this.noun, messageId);
	}

	/**
	 * Always exactly 10 bytes: shorter buffers get trailing zeroes, longer ones are cut.
	 * Constructors call this, so a subclass override applies during construction.
	 */
	protected byte[] padRightWithZeroes(byte[] buffer)
	{
		return Arrays.copyOf(buffer, DATA_BLOCK_MAX_BYTES);
	}
	
	/**
	 * Fills devicesId with the devices that must answer before an acknowledged message completes.
	 * Groups and scenes write their own id big-endian into the address and keep targetId at 0. A
	 * single device keeps the zero address. With no target, devicesId stays empty.
	 */
	private byte[] configureTarget(Item targetItem)
	{
		byte[] targetAddressBuffer = ByteBuffer.allocate(2).array();
		this.targetId = 0;
		this.devicesId = Lists.newArrayList();
		if (targetItem != null)
		{
			if (Item.Tag.GROUP.equals(targetItem.getTypeTag()))
			{
				Group group = (Group) targetItem;
				this.targetId = 0;
				this.devicesId = Lists.newArrayList(group.devicesId());
				targetAddressBuffer = Shorts.toByteArray((short) targetItem.getAviId());
			}
			else if (Item.Tag.SCENE.equals(targetItem.getTypeTag()))
			{
				Scene scene = (Scene) targetItem;
				this.targetId = 0;
				this.devicesId = Lists.newArrayList();
				
				// ペイロード内の全デバイスID収集
				for (SceneMember sceneMember : scene.getMembers()) 
				{
					if (Item.Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag()))
					{
						// グループタイプの場合
						Group tmpGroup = (Group) sceneMember.getOperableItem();
						// A device reached through several scene members is listed once per member
						// and must answer that many times.
						this.devicesId.addAll(tmpGroup.devicesId());
					}
					else
					{
						// デバイスタイプの場合
						this.devicesId.add(sceneMember.getOperableItemAviId());
					}
				}
				targetAddressBuffer = Shorts.toByteArray((short) targetItem.getAviId());
			}
			else
			{
				this.targetId = targetItem.getAviId();
				this.devicesId = Lists.newArrayList(new Integer[] { targetItem.getAviId() });
			}
		}
		return targetAddressBuffer;
	}

	/**
	 * Should be used only with messages that contain datastream.
	 * @param device
	 * @param body
	 * @param callback
	 * @return
	 */
	public static CSRMessage createRawMessage(Item device, final MessageResponseCallback callback, byte[] body)
	{
		return new CSRMessage(device, body,callback);
	}
	
	/**
	 * In the CSR protocol it is possible to have the same verb/noun combination for two or more diferent
	 * messages, for this reason we "package" the message ID along with the verb noun code to give them an identifier for a specific message.
	 */
	public static long generateKey(Verb verb, Noun noun, int messageID)
	{
		// Example: verb 0x01, noun 0x02 and ID 5 give 0x010205. Incoming responses are matched
		// through the parser's key against this value.
		return (verb.getCode() << 16) + (noun.getCode() << 8) + messageID;
	}

	public int getTargetId() 
	{
		return targetId;
	}
	
	public long getKey() 
	{
		return key;
	}

	public byte[] getBody() 
	{
		return body;
	}

	/**
	 * Return true once every target device of this message has responded. 
	 * @param deviceId
	 * @return
	 */
	public boolean processResponse(final Integer deviceId) 
	{
		// The Integer parameter makes this remove(Object), which drops one matching entry. With an
		// int it would remove by index.
		devicesId.remove(deviceId);
		return devicesId.isEmpty();
	}

	public void decrementRetryCounter()
	{
		retryCount--;
	}
	
	/**
	 * With the default of 2, a message is sent at most three times: the first attempt plus two
	 * retries.
	 */
	public boolean shouldRetry()
	{
		return retryCount > 0;
	}

	/**
	 * Each message has a message ID. The only exception is when a message doesn't requires an ACK, in that case the message id attached is equal to zero.
	 * @return
	 */
	private int generateMessageId() 
	{
		return acknowledge? MessageIDGenerator.getInstance().get() : 0;
	}

	public boolean isAcknowledge()
	{
		return acknowledge;
	}

	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Count the attempts already done to send the message. Being the first attempt, zero.
	 * @return
	 */
	public int getRetryAttempts() 
	{
		return CSRMessage.MAX_RETRY_NUMBER - retryCount;  
	}

	/**
	 * Notify the event completion to the user.
	 * @param parser
	 * @param status
	 */
	public void onMessageEnd(MessageResponse parser, MessageResponseCode status)
	{
		// Messages built without a callback end without any notification.
		if(this.callback != null)
		{
			this.callback.onMessageEnd(parser, status);
		}
	}
}
