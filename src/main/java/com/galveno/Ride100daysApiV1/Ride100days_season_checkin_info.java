/*
 * Holds a day count and a resort count for season check-ins.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_season_checkin_info {
	public int days_count;
	public int resort_count;
}
