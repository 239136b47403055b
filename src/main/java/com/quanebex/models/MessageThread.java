package com.quanebex.models;

/**
 * A conversation between its owner and a friend or group; the same pair always gives the same
 * thread id.
 */
public final class MessageThread {
	private String threadOwner;
	private String friendId;
	private boolean groupChat;

	public void setThreadOwner(String threadOwner) {
		this.threadOwner = threadOwner;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}

	public String getThreadId() {
		return threadOwner + (groupChat ? "_group_" : "_") + friendId;
	}
}
