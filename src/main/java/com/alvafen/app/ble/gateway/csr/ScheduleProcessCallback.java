/*
 * Reports an acknowledged schedule update's response together with its result code.
 */
package com.alvafen.app.ble.gateway.csr;

import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

public interface ScheduleProcessCallback {
	void onUpdateCompleted(AcknowledgeMessageResponse scheduleMessageResponse, MessageResponseCode status);
}
