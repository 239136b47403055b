/*
 * Holds MessageStatusType, which has the single constant SENDING.
 */
package com.quanebex.models;

public final class ChatMessage {
	public enum MessageStatusType {
		SENDING
	}
}
