package com.welsanor.messaging.model;

/**
 * Screensharing classes
 */
public class Screensharing {
	
	/**
	 * Defines the states of screensharing
	 *
	 */
	public enum ScreensharingState {
		/**
		 * Streaming
		 */
		Streaming,

		/**
		 * Accepted
		 */
		Accepted,
		
		/**
		 * Rejected
		 */
		Rejected
	}
	
	/**
	 * Converts a string to it's corresponding ScreensharingState
	 * @param value the value
	 * @return the screen sharing state, null if none found
	 */
	public static ScreensharingState fromString(String value) {
		if (value == null)
			return null;
		
		if (value.equalsIgnoreCase("streaming"))
			return ScreensharingState.Streaming;
		
		if (value.equalsIgnoreCase("Accepted"))
			return ScreensharingState.Accepted;
		
		if (value.equalsIgnoreCase("Rejected"))
			return ScreensharingState.Rejected;
		
		return null;
	}
}
