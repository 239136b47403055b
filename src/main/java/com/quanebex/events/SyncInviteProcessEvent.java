/*
 * Immutable event carrying an invitation's group id and its from value, for the subscriber that
 * answers it.
 */
package com.quanebex.events;

/**
 * A pending invitation to a group, for the XMPP connection to answer.
 */
public final class SyncInviteProcessEvent {
	public final String groupId;
	public final String from;

	public SyncInviteProcessEvent(String groupId, String from) {
		this.groupId = groupId;
		this.from = from;
	}
}
