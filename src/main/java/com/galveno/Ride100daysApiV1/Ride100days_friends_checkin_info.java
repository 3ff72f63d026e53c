/*
 * Holds a friend's screen name, reachable as a field or through accessors.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_friends_checkin_info {
	public String screen_name;

	public String get_screen_name() {
		return screen_name;
	}

	public void set_screen_name(String screen_name) {
		this.screen_name = screen_name;
	}

}
