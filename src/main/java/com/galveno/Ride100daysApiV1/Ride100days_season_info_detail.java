/*
 * Holds season totals and ranks for days, resorts and dealers, plus the season's check-in id list.
 */
package com.galveno.Ride100daysApiV1;

import java.util.ArrayList;

public class Ride100days_season_info_detail {
	public int days_count;
	public int resort_count;
	public int dealer_count;
	
	public int days_ranking;
	public int resort_ranking;
	public int dealer_ranking;
	
	public ArrayList<Ride100days_checkin_season_info_detail> checkin;
}
