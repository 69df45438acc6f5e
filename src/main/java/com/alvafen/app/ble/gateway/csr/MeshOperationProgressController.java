/*
 * Counts the completed steps of a mesh operation against a fixed total. After each increment it
 * posts an event carrying the running count and the total.
 */
package com.alvafen.app.ble.gateway.csr;

import com.alvafen.bus.MeshOperationProgressEvent;
import com.alvafen.event.EventManager;

public class MeshOperationProgressController 
{
	private final EventManager eventManager = new EventManager();
	
	private int progress;
	private int total;
	
	public MeshOperationProgressController(int totalStepCount)
	{
		progress = 0;
		total = totalStepCount;
	}
	
	public void incrementProgress()
	{
		incrementProgressBy(1);
	}
		
	public void incrementProgressBy(int value)
	{
		// Nothing caps progress: with a total of 3, four increments post 4 of 3.
		progress += value;
		eventManager.post(new MeshOperationProgressEvent(progress, total));
	}
}
