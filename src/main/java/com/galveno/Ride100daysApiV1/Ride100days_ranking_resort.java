/*
 * Serializable ranking row pairing a resort id with its cont value.
 */
package com.galveno.Ride100daysApiV1;

import java.io.Serializable;

public class Ride100days_ranking_resort implements Serializable {
	public int cont; 
	public int resort_id;
	private static final long serialVersionUID = 1568822002048022324L;
}
