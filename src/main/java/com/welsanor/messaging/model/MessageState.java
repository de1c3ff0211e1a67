package com.welsanor.messaging.model;

import unnamed.Logger2;

/**
 * Defines the different states a message can be in
 */
public enum MessageState {
	/**
	 * Idle state
	 */
	Idle(0),

	/**
	 * Message was sent
	 */
	Sent(1),

	/**
	 * Message was received by remote party
	 */
	ReceivedByRemote(2),

	/**
	 * Message failed to be sent
	 */
	Failed(3),
	
	/**
	 * Message was read by remote party
	 */
	ReadByRemote(4);
	
	private final int mValue;
	
	private MessageState(int value) {
		mValue = value;
	}
	
	/**
	 * Get the MessageState corresponding to the integer
	 * @param value the value
	 * @return matching message state if found, fallback to Failed
	 */
	public static MessageState from(int value) {
		for (MessageState state : MessageState.values()) {
			if (value == state.getValue()) {
				return state;
			}
		}
		
		Logger2.error("MessageState from:%d, unable to find a corresponding value, using Failed", value);
		return MessageState.Failed;
	}
	
	/**
	 * The Value of the MessageState
	 * @return the value
	 */
	public int getValue() {
		return mValue;
	}
}
