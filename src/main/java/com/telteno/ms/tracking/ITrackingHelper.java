package com.telteno.ms.tracking;

/**
 * A tracker: TrackingHelper passes every event to each of these, and each ignores the types it does
 * not handle.
 */
public interface ITrackingHelper {
	/**
	 * Handles one event.
	 *
	 * @param etType - event type.
	 * @param extraInfo - event arguments, by type.
	 */
	public void handleEvent(final int etType, final Object... extraInfo);

	/**
	 * Applies the user's tracking consent.
	 */
	public void setTrackingAllowed(final boolean isAllowed);
}
