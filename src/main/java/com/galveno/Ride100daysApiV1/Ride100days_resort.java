/*
 * Holds a resort's numeric rating, parsed into a float field.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100days_resort {
	public float rating;		// "rating":1.100000
	
}
