/*
 * Holds one check-in as read from the server: spot, URL, kind, time and friends.
 */
package com.galveno.Ride100daysApiV1;

import java.util.ArrayList;

//GET用チェックインオブジェクト
public class Ride100days_checkin_info_get {
	public int spot_id;
	public String checkin_url;
	public int kind;
	public String datetime;
	public ArrayList<Ride100days_friends_checkin_info> friends;
}
