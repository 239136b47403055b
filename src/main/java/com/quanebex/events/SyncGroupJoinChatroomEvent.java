/*
 * Immutable event carrying a room name and the user id to rejoin that room with.
 */
package com.quanebex.events;

/**
 * Asks the XMPP connection to rejoin a group's chat room.
 */
public final class SyncGroupJoinChatroomEvent {
	public final String roomName;
	public final String userId;

	public SyncGroupJoinChatroomEvent(String roomName, String userId) {
		this.roomName = roomName;
		this.userId = userId;
	}
}
