/*
 * Holds a friend's user id, screen name and image URL.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_friends_set_friends {
	public long user_id;
	public String screen_name;
	public String img_url;
}
