/*
 * Immutable event whose Smack message SmackableImp.onEvent stores or passes to the file
 * downloader.
 */
package com.quanebex.events;

import org.jivesoftware.smack.packet.Message;

/**
 * A group message fetched by the sync, to be stored.
 */
public final class SyncGroupMessageProcessEvent {
	public final Message message;

	public SyncGroupMessageProcessEvent(Message message) {
		this.message = message;
	}
}
