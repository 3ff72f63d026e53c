package com.galveno.ride100days.Bundle;

import java.io.Serializable;

public class BurtonTimeLineData implements Serializable{

	/**
	 * Changing this id makes existing cache files unreadable, which counts as a cache miss.
	 */
	private static final long serialVersionUID = -4347347325341031832L;
    public long lastLoadedDatetime; // loaded time (msec)
	public String twScreenName; // screen name
	public String twName; // name
	public String twImageUrl; // image url
	public String twText; // text

}
