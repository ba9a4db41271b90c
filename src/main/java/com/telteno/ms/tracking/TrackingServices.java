package com.telteno.ms.tracking;

/**
 * Implemented by TrackingHelper, which fills the value from the install referrer event.
 */
public interface TrackingServices {
	/***
	 * Returns install referrer string. 
	 *
	 * @return - referrer or null if it was not specified.
	 */
	public String getReferrer();
}
