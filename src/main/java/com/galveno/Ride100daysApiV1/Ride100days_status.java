/*
 * Holds a response status as a numeric code and description text.
 */
package com.galveno.Ride100daysApiV1;

//ステータスオブジェクト
public class Ride100days_status{
	public int code;
	public String description;
}
