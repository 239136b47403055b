/*
 * Plain mutable holder for one list row; callers set the public fields directly.
 */
package com.quanebex.models;

/**
 * One row of the contacts lists: a roster contact or the signed-in user.
 */
public final class ContactFriend {
	public String userId;
	public String userName;
	public String userStartingLetter;
	public String status;
	public String profileImg;
	public int inChat;
}
