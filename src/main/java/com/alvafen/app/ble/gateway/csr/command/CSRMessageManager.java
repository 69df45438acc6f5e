package com.alvafen.app.ble.gateway.csr.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.gateway.csr.command.parser.AcknowledgeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.CountResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse;
import com.alvafen.app.ble.gateway.csr.command.parser.FadeTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.FirmwareVersionResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RabIpResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RawResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadColorResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDateResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDimResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTableResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WakeUpPushResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WifiScanResponseParser;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.util.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;

/**
 * Control commands and respective responses.
 * 
 */
@EBean(scope=EBean.Scope.Singleton)
public class CSRMessageManager
{
	private final static String TAG = "CSRMessageManager";
	
	@Bean
	protected AviOnSession session;
	
	@Bean
	protected DataModelMessageSender messageSender;
	
	/**
	 * Queue of acknowledged messages. Only the first one is in flight at a time.
	 */
	private List<CSRMessage> messages = Lists.newArrayList();
	
	/**
	 * True while an acknowledged message waits for its answer or timeout. Only proccessMessage
	 * clears it.
	 */
	private boolean running = Boolean.FALSE;
	
	private TimeoutHandle timeout = new TimeoutHandle();
	
	/**
	 * This map contains the data stream from a device. When new data is received (the first response) it add to this Object {@link com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse}
	 */
	private Map<Integer,DataStreamResponse> dataStreamResponses = Maps.newHashMap();
	
	/**
	 * Without a callback the message is not acknowledged and goes out at once, outside the queue.
	 */
	public void send(Verb verb, Noun noun, int target, byte... payloadCSRMessage)
	{
		send(verb, noun, target, null, payloadCSRMessage);
	}
	public void send(int target, final MessageResponseCallback callback, byte... payloadCSRMessage)
	{
		// Nothing is sent, and the callback never fires, when the session is not authenticated or
		// has no current location.
		if (session.isAuthenticated() && session.getCurrentLocation() != null)
		{
			Optional<Item> targetOptional = session.getCurrentLocation().findItem(target);
			
			// Target 0 is sent without an item. Any other id must exist in the current location,
			// or the message is dropped.
			if (target == 0 || targetOptional.isPresent())
				sendMessage(CSRMessage.createRawMessage(targetOptional.isPresent() ? targetOptional.get() : null, callback, payloadCSRMessage));
		}
	}

	public void send(Verb verb, Noun noun, int target, final MessageResponseCallback callback, byte... payloadCSRMessage)
	{
		if (session.isAuthenticated() && session.getCurrentLocation() != null)
		{
			Optional<Item> targetOptional = session.getCurrentLocation().findItem(target);
			
			if (target == 0 || targetOptional.isPresent())
				sendMessage(CSRMessageFactory.create(verb, noun, targetOptional.isPresent() ? targetOptional.get() : null, payloadCSRMessage, callback));
		}
	}
	
	public MessageSender getMessageSender()
	{
		return messageSender;
	}
	
	
	private synchronized void sendMessage(CSRMessage message)
	{
		if (message == null)
			return;

		// Acknowledged messages are queued and sent one at a time; the next one leaves only after
		// proccessMessage. contains() compares by identity, since CSRMessage does not override
		// equals.
		if (message.isAcknowledge()) 
		{
			if (!messages.contains(message))
				messages.add(message);
			if (!running) 
			{
				running = Boolean.TRUE;
				getMessageSender().send(message);
				timeout.execute(message);
			}
		} 
		else
		{
			// Unacknowledged messages go out immediately, even while another message is in flight.
			getMessageSender().send(message);
		}
	}
	private synchronized void sendNextMessage()
	{
		if (!messages.isEmpty())
			sendMessage(Iterables.getFirst(messages, null));
	}
	/**
	 * Runs on the main thread from TimeoutHandle. Once the retries are used up, the message ends
	 * with FAIL.
	 */
	private void messageTimeout(CSRMessage message)
	{
		synchronized (this)
		{
			if (!messages.contains(message))
				return;
			if (message.shouldRetry())
			{
				AviOnLogger.i(TAG, "messageTimeout shouldRetry");
				message.decrementRetryCounter();
				retry(message);
				return;
			}
		}
		AviOnLogger.i(TAG, "messageTimeout proccessMessage");
		proccessMessage(message, null);
	}
	
	private void retry(CSRMessage message)
	{
		AviOnLogger.i(TAG, "Retry send to device " + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()) + " attempt " + message.getRetryAttempts());
		getMessageSender().send(message);
		timeout.execute(message);
	}
	
	
	/**
	 * Order matters: running is cleared and the message removed before notifying. sendNextMessage
	 * runs last, so the next queued message can start.
	 */
	private void proccessMessage(CSRMessage message, ResponseParser parser)
	{
		// The callbacks run outside the lock: one may wait for a later reply.
		synchronized (this)
		{
			if (!messages.remove(message))
				return;
			running = Boolean.FALSE;
		}
		if (parser != null)
			parser.notifyMessage(message);
		else
		{
			// No response received, the message failed
			message.onMessageEnd(null, MessageResponseCode.FAIL);
		}
		sendNextMessage();
	}
	
	/**
	 * Process an incoming package from an specific device. The data is stored in a {@link com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse}, if the dataStream successfully completes the data can be
	 * parsed. The data will be stored until the dataStream is complete. Should be executed in the Background Thread.
	 * @param deviceId Device Id
	 * @param packageNumber Data stream package order from 0 to n
	 * @param payload Data stream package data.
	 */
	@Background(serial="DATASTREAM")
	public void receiveDataStream(int deviceId, int packageNumber, byte[] payload)
	{
		String bytesToHex = DataUtils.bytesToHex(payload);
		Log.d(TAG,"Device " + deviceId + " package " + packageNumber  + " data " + bytesToHex );
		// The shared serial name keeps all packages and completion signals, for every device, in
		// arrival order on one background thread.
		processPartialResponse(deviceId, payload, packageNumber);
	}
	
	/**
	 * Signals the end of the DataStream. Should be executed in the Background Thread.
	 * @param deviceId
	 */
	@Background(serial="DATASTREAM")
	public void dataStreamCompleted(int deviceId){
		DataStreamResponse partialResponse = dataStreamResponses.get(deviceId);
		if (partialResponse != null) {
			AviOnLogger.i(TAG, "dataStreamCompleted from device: " + deviceId + " data " + partialResponse.toString());
			partialResponse.dataStreamCompleted();
		}
		// Removed even when no stream was started. Later packages for this device are ignored
		// until a new package 0 arrives.
		dataStreamResponses.remove(deviceId);		
	}
	
	/**
	 * Returns true while a data stream from the device is being received.
	 * @param deviceId
	 * @return
	 */
	public boolean existDataStream(int deviceId)
	{
		return  dataStreamResponses.containsKey(deviceId);
	}
	
	/**
	 * Remove all related references to a specific datastream  
	 * @param deviceId
	 */
	public void cancelDataStream(int deviceId)
	{
		// After this, packages for the device are dropped until a new package 0 arrives.
		dataStreamResponses.remove(deviceId);
	}
	
	/**
	 * Process an incoming package from an specific device. The data is stored in a {@link com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse}, if the dataStream successfully completes the data can be
	 * parsed. The data will be stored until the dataStream is complete. If the processed response should not be processed by this parser it will be ignored.
	 * Should be executed in the Background Thread so the calling method should be called from the Background as well.
	 * @param deviceId Device Id
	 * @param packageNumber Data stream package order from 0 to n
	 * @param payload Data to be processed.
	 */
	@SupposeBackground
	public void processPartialResponse(int deviceId, byte[] payload, int packageNumber) 
	{
		AviOnLogger.i(TAG, "Receive data from device " + deviceId + ": " + DataUtils.bytesToHex(payload));

		DataStreamResponse partialResponse = null;
		// Package 0 starts a new stream and replaces any unfinished one from the same device. Its
		// verb and noun must map to a DataStreamResponse parser, otherwise the cast throws.
		if(packageNumber==0){
			partialResponse = (DataStreamResponse) createResponse(deviceId, payload);
			if(partialResponse==null){
				AviOnLogger.i(TAG, "Receive unknown response for device " + deviceId);
				return;
			}else{
				dataStreamResponses.put(deviceId, partialResponse);
			}
		}else{
			// Packages that arrive without a preceding package 0 are dropped.
			partialResponse = dataStreamResponses.get(deviceId);
			if(partialResponse!=null){
				partialResponse.appendNewData(payload,packageNumber);
			}
		}
		if (partialResponse != null) {
			partialResponse.notifyIfNeed();
		}
	}

	
	/**
	 * @param deviceId Device ID
	 * @param payload Response data received from the device.
	 */
	@SupposeBackground
	public void processResponse(int deviceId, byte[] payload) 
	{
		AviOnLogger.i(TAG, "Receive data from device " + deviceId + ": " + DataUtils.bytesToHex(payload));
		ResponseParser parser = createResponse(deviceId, payload);
		if (parser == null)
		{
			AviOnLogger.i(TAG, "Receive unknown response for device " + deviceId);
			return;
		}
		
		final long key = parser.getKey();
		// Searches a copy, so changes to the queue cannot disturb this iteration.
		Optional<CSRMessage> messageOptional = Iterables.tryFind(copyMessages(), new Predicate<CSRMessage>()
		{
			@Override
			public boolean apply(CSRMessage message)
			{
				return message != null && key == message.getKey();
			}
		});
		boolean isAck = false;
		if (messageOptional.isPresent()) {
			isAck = messageOptional.get().isAcknowledge();
		}
		/* Responses that do not need a pending acknowledged message are notified directly.*/
		if (parser.shouldValidateExistence() || isAck) 
		{
			// Completes only when a queued message with the same key exists and every device in
			// its target list has answered. Otherwise nothing happens here and the timeout keeps
			// running.
			boolean completed;
			synchronized (this)
			{
				completed = messageOptional.isPresent() && messages.contains(messageOptional.get()) && messageOptional.get().processResponse(deviceId);
				if (completed)
					// Cancelled first, so the pending timer cannot fire for a message that is already
					// finished.
					timeout.cancel();
			}
			if (completed)
				proccessMessage(messageOptional.get(), parser);
		}
		else
		{
			Log.d(TAG, "Call notifyMessage() without shouldValidateExistence()");
			parser.notifyMessage();
		}
	}
	
	private synchronized List<CSRMessage> copyMessages()
	{
		return Lists.newArrayList(messages);
	}
	
	private ResponseParser createResponse(int deviceId, byte[] payload)
	{
		ResponseParser responses = null;
		
		// An empty payload yields null, which callers log as an unknown response.
		if(payload.length>0){
			Verb verb = Verb.fromCode(payload[0]);
			Noun noun = Noun.fromCode(payload[1]);
			switch (verb) 
			{
				case COUNT:
				{
					responses = new CountResponseParser(deviceId, verb, noun, payload);
					break;
				}
				case PUSH:
				{
					// PUSH nouns not listed here yield null and are dropped as unknown.
					switch(noun)
					{
							case DIMMING:
							{
								responses = new ReadDimResponseParser(deviceId, verb, noun, payload);
								break;
							}
							case COLOR:
							{
								responses = new ReadColorResponseParser(deviceId, verb, noun, payload);
								break;
							}
							case ASSOCIATED_WIFI_NETWORK_STATUS:
							{
								responses = new RabStatusResponseParser(deviceId, verb, noun, payload);
								break;
							}
							case WIFI_NETWORKS:
							{
								responses = new WifiScanResponseParser(deviceId, verb, noun, payload);
								break;
							}
							case WAKE_STATUS:
							{
								responses = new WakeUpPushResponseParser(deviceId, verb, noun, payload);
								break;
							}
							case FIRMWARE_VERSION:
							{
								responses = new FirmwareVersionResponseParser(deviceId, verb, noun, payload);
								break;
							}
					}
					break;
				}
				case READ:
				{
					switch(noun)
					{
						case DIMMING:
						{
							responses = new ReadDimResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case DATE:
						{
							responses = new ReadDateResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case TIME:
						{
							responses = new ReadTimeResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case FADE_TIME:
						{
							responses = new FadeTimeResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case COLOR:
						{
							responses = new ReadColorResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case ASSOCIATED_WIFI_NETWORK_STATUS:
						{
							responses = new RabStatusResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case RAB_IP:
						{
							responses = new RabIpResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case SCHEDULE_2:
						{
							responses = new ReadTableResponseParser(deviceId, verb, noun, payload);
							break;
						}
						case SCENES:
						{
							responses = new ReadTableResponseParser(deviceId, verb, noun, payload);
							break;
						}
						// Any other READ noun falls back to the raw parser.
						default:
						{
							responses = new RawResponseParser(deviceId, verb, noun, payload);
							break;
						}
					}
					break;
				}
				case PING:
				{
					responses = new PingResponseParser(deviceId, verb, noun, payload);
					break;
				}
				default:
				{
					// Every other verb is treated as an acknowledgement.
					responses = new AcknowledgeResponseParser(deviceId, verb, noun, payload);
					break;
				}
			}
		}
		return responses;
	}
	
	/**
	 * One timer for the single in-flight message. It runs on the main looper.
	 */
	private class TimeoutHandle
	{
		private Handler handler = new Handler(Looper.getMainLooper());
		
		private CSRMessage message;
		
		Runnable runnable;

		public void execute(CSRMessage message)
		{
			// Only one timeout is pending at a time; a new message's timer replaces the old one.
			cancel();
			this.message = message;
			runnable = new Runnable()
			{
				@Override
				public void run()
				{
					AviOnLogger.i(TAG,"TimeoutHandle messageTimeout");
					messageTimeout(TimeoutHandle.this.message);
				}
			};
			handler.postDelayed(runnable, this.message.getTimeout());
			AviOnLogger.i(TAG,"TimeoutHandle msg timeout:  " + this.message.getTimeout() );
		}
		
		public void cancel()
		{
			if (runnable != null)
			{
				handler.removeCallbacks(runnable);
				runnable = null;
			}
		}
	}
}
