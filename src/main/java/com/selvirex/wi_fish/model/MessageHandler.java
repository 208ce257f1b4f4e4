/*
 * Contract that lets MessageDispatcher route, count and reset each decoder.
 */
package com.selvirex.wi_fish.model;

public interface MessageHandler {
	int getMessageId();
	boolean handle(byte[] message);
	int getPendingCount();
	boolean hasPending();
	void reset();
}
