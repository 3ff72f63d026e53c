/*
 * Serializable ranking entry giving a user's id, screen name and days_cont value.
 */
package com.galveno.Ride100daysApiV1;

import java.io.Serializable;

//ランキングユーザー
public class Ride100days_ranking_days_user implements Serializable{
	public long user_id;
	public String screen_name;
	
	
	//拡張部分
	public int days_cont;
	
	private static final long serialVersionUID = -5256981482355176673L;
}
