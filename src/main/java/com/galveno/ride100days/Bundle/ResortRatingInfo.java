/*
 * Serializable holder for a resort's integer ratings per category, plus a total.
 */
package com.galveno.ride100days.Bundle;

import java.io.Serializable;

public class ResortRatingInfo  implements Serializable
{
	private static final long serialVersionUID = -3587923278144580830L;

	public int course;
	public int snow;
	public int restaurant;
	public int park;
	public int jam;
	public int weather;

	public int total;
}
