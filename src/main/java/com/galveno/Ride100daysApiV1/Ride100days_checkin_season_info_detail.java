/*
 * Carries one check-in id within a season detail's checkin list.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_checkin_season_info_detail {
	public int checkin_id;
}
