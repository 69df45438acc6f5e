/*
 * Maps MCP opcodes to processors held in a static table, each of which turns a received packet
 * into a Handler Message. Callers register an opcode with a message code and chain addField calls
 * to describe where each value sits in the packet. When a packet arrives, dispatch looks up the
 * opcode, checks that the packet is at least the processor's minimum length, and sends a Bundle
 * filled from the field list.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dispatches received MCP packets as handler messages carrying the registered fields.
 */
final class McpMessageProcessor {
	private int messageWhat;
	private int minLength;
	enum FieldType {
		UNKNOWN,
		INT,
		LONG,
		BYTE_ARRAY,
		BYTE,
		BOOLEAN
	}
	
	/**
	 * The optional flag is passed as the third argument to the multi-byte Packet getters; the code
	 * here leaves it at true.
	 */
	private class FieldSpec {
		public FieldType type;
		public int offset;
		public int length;
		public String name;
		public boolean optional = true;
		
		public FieldSpec(FieldType type, int offset, int length, String name) {
			this.type = type;
			this.offset = offset;
			this.length = length;
			this.name = name;
		}
	}
	private ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
	
	/**
	 * Shared by every caller; registering a key again replaces the earlier processor.
	 */
	private static HashMap<Integer, McpMessageProcessor> handlers = new HashMap<Integer, McpMessageProcessor>();
	
	static McpMessageProcessor register(byte opcode, int messageWhat) {
		McpMessageProcessor processor = new McpMessageProcessor();
		processor.messageWhat = messageWhat;
		// Minimum size of all MCP packets is 8 bytes
		processor.minLength = 8;
		
		// The mask keeps the key in the range 0 to 255, so an opcode byte 0x85 is stored as 133
		// rather than -123.
		handlers.put(opcode & 0xff, processor);
		
		return processor;
	}
	
	static McpMessageProcessor register(byte opcodeHigh, byte opcodeLow, int messageWhat) {
		McpMessageProcessor processor = new McpMessageProcessor();
		processor.messageWhat = messageWhat;
		// Minimum size of all MCP packets is 8 bytes
		processor.minLength = 8;
		
		// Two-byte keys combine as high << 8 | low: 0x12 and 0x34 give 0x1234. A high byte of 0
		// gives the same key as the one-byte form.
		handlers.put(((opcodeHigh & 0xff) << 8) | (opcodeLow & 0xff), processor);
		
		return processor;
	}
	
	static McpMessageProcessor lookup(int opcode) {
		return handlers.get(Integer.valueOf(opcode));
	}
	
	static boolean dispatch(int opcode, Handler replyTo, int requestId, Packet response) {
		if (handlers.containsKey(opcode))
		{
			McpMessageProcessor processor = handlers.get(Integer.valueOf(opcode));
			// An unregistered opcode and a packet that is too short both return false; only the
			// short case is logged.
			if (response.getLength() >= processor.minLength) {		
				handlers.get(Integer.valueOf(opcode)).sendResponse(replyTo, requestId, response);
				return true;
			} else {
				Log.e("Mesh: McpMessageProcessor", "MCP packet with opcode " + String.format("0x%x", opcode) + " is too short");
			}
		}

		return false;
	}
	
	int getMessageWhat() {
		return messageWhat;
	}
	
	McpMessageProcessor addField(FieldType type, int offset, int length, String name) {
		fields.add(new FieldSpec(type, offset, length, name));
		// Each field adds its length to the 8-byte base, so INT fields of 4 and 2 bytes require a
		// 14-byte packet.
		minLength += length;
		
		return this;
	}

	void sendResponse(Handler replyTo, int requestId, Packet response) {
		Message message = replyTo.obtainMessage(messageWhat);
		
		// With no fields registered, the message carries only its what code and no DEVICEID or
		// MESHREQUESTID.
		if (fields.size() > 0)
		{
			Bundle data = new Bundle();
			
			// Always include the device ID
			data.putInt("DEVICEID", response.getInt(3, 2, true));
			
			// Always include the request ID
			data.putInt("MESHREQUESTID", requestId);
			
			for (FieldSpec field : fields) {
				switch (field.type) {
				case BOOLEAN:
					// Byte values are signed, so a byte of 0x80 or above counts as false.
					data.putBoolean(field.name, (response.getByte(field.offset) > 0));
					break;
				case BYTE:
					data.putByte(field.name, response.getByte(field.offset));
					break;
				case BYTE_ARRAY:
					data.putByteArray(field.name, response.getBytes(field.offset, field.length, field.optional));
					break;
				case INT:
					data.putInt(field.name, response.getInt(field.offset, field.length, field.optional));
					break;
				case LONG:
					data.putLong(field.name, response.getLong(field.offset, field.length, field.optional));
					break;					
				default:
					// Do nothing
					break;
				}
			}
			
			message.setData(data);
		}
		
		message.sendToTarget();	
		
	}
}
