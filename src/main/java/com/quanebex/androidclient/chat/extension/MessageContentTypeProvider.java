/*
 * Holds MessageContentType; new constants belong at the end so that stored and sent ordinals keep
 * their meaning.
 */
package com.quanebex.androidclient.chat.extension;

public final class MessageContentTypeProvider {
	/**
	 * Content types of a message; the ordinals are the values sent on the wire.
	 */
	public enum MessageContentType {
		TEXT,
		IMAGE,
		VIDEO,
		VOICE_RECORD,
		GROUP_INFO,
		STICKER,
		LOCATION
	}
}
