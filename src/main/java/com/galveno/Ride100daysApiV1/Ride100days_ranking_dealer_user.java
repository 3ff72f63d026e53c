/*
 * Serializable ranking entry giving a user's id, screen name and dealer_cont value.
 */
package com.galveno.Ride100daysApiV1;

import java.io.Serializable;

public class Ride100days_ranking_dealer_user implements Serializable{
	public long user_id;
	public String screen_name;
	
	
	//拡張部分
	public int dealer_cont;		//要素数
	
	private static final long serialVersionUID = 1170295599007447921L;
}
