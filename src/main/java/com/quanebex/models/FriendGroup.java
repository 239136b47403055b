/*
 * Column names of the groups table; SmackableImp uses them to find a group by room name.
 */
package com.quanebex.models;

/**
 * Column names of the group table.
 */
public final class FriendGroup {
	public static final String DB_ID = "group_id";
	public static final String CHAT_ROOM_NAME = "chat_room_name";
	public static final String DID_LEAVE = "did_leave";
}
