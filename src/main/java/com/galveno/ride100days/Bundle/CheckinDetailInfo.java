package com.galveno.ride100days.Bundle;

import com.galveno.ride100days.Database.SpotKind;

public class CheckinDetailInfo {
	
    public SpotKind spot_kind; // spot kind
    public int spot_id; // spot ID
    public String spot_name; // spot name
    /**
     * Epoch milliseconds from Date.parse.
     */
    public long datetime; // checkin time
    /**
     * Null, not empty, when there are no friends.
     */
    public String[] together; // screen names of friends
    public String checkin_url; // checkin url
    

}
