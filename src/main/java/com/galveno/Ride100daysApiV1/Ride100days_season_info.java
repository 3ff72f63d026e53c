/*
 * Holds the day count and resort count for a season.
 */
package com.galveno.Ride100daysApiV1;

//シーズン情報
public class Ride100days_season_info {
	public int days_count;
	public int resort_count;
}
