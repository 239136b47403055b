/*
 * Immutable wrapper for one stored content string, as returned by ChatProviderNew.getFavorite; not
 * the Smack Message that SmackableImp imports.
 */
package com.quanebex.models;

/**
 * A stored message's content, such as a favorite's base64 image.
 */
public final class Message {
	private final String messageContent;

	public Message(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageContent() {
		return messageContent;
	}
}
