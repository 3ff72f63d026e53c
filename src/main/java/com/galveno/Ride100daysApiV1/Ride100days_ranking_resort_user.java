/*
 * Serializable ranking entry with a user's id, screen name and resort count.
 */
package com.galveno.Ride100daysApiV1;

import java.io.Serializable;

public class Ride100days_ranking_resort_user implements Serializable{


	public long user_id;
	public String screen_name;
	public int resort_count;
	
	private static final long serialVersionUID = 2671326673028223423L;
}
