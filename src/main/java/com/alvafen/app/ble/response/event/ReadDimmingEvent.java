/*
 * Posted by ResponseListener after an item's dim level or power state changes. It carries the
 * updated item itself.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public class ReadDimmingEvent implements Event {

	private OperableItem operableItem;
	
	public ReadDimmingEvent(OperableItem operableItem) {
		this.operableItem = operableItem;
	}
	
	public OperableItem getOperableItem() {
		return operableItem;
	}
	
}
