/*
 * Pairs a check-in id with a friend's user id and screen name.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_friends_checkin_friends {
	public int checkin_id;
	public long user_id;
	public String screen_name;
}
