/*
 * Holds the values sent as local hero request parameters and renders each one as a
 * BasicNameValuePair whose value is the decimal text of its field. The constructors fill different
 * subsets of the fields. Any field left unset stays 0 and is still sent as "0" when its pair is
 * requested.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotKind;

import org.apache.http.message.BasicNameValuePair;

public class LocalHeroRequestKeyValue
{
	public static final String KEY_SEASON_ID = "season_id";
	public static final String KEY_KIND = "kind";
	public static final String KEY_SPOT_ID = "spot_id";
	public static final String KEY_COUNT = "cont";
	public static final String KEY_USER_ID = "user_id";

	private int seasonID;
    
	private int kind;
	private int spotID;
	private int count;
	private long userID;

	/**
	 * kind and spotID are left at 0 here.
	 */
	public LocalHeroRequestKeyValue (long userID, int count, int seasonID) {
		this.count = count;
		this.userID = userID;
		this.seasonID = seasonID;
	}

	/**
	 * Season and user ID come from the current season and the stored preferences; kind and spotID
	 * stay 0.
	 */
	public LocalHeroRequestKeyValue (int count) {
		this.seasonID = Ride100daysTime.getCurrentSeason();
		this.count = count;
		this.userID = Ride100daysPref.getTwitterUserID();
	}

	/**
	 * spotKind must be non-null, because its numeric value is read here.
	 */
	public LocalHeroRequestKeyValue (int spotID, SpotKind spotKind, int count) {
	    this.seasonID = Ride100daysTime.getCurrentSeason();
	    this.kind = spotKind.getValue();
	    this.spotID = spotID;
	    this.count = count;
	    this.userID = Ride100daysPref.getTwitterUserID();
	}

	public BasicNameValuePair getSeasonIDPair() {
		return new BasicNameValuePair(KEY_SEASON_ID, String.valueOf(seasonID));
	}

	public BasicNameValuePair getKindPair() {
		return new BasicNameValuePair(KEY_KIND, String.valueOf(kind));
	}

	public BasicNameValuePair getSpotIDPair() {
		return new BasicNameValuePair(KEY_SPOT_ID, String.valueOf(spotID));
	}


	public BasicNameValuePair getCountPair() {
		return new BasicNameValuePair(KEY_COUNT, String.valueOf(count));
	}

	public BasicNameValuePair getUserIDPair() {
		// For example, userID 12345 yields the pair user_id=12345.
		return new BasicNameValuePair(KEY_USER_ID, String.valueOf(userID));
	}

}
