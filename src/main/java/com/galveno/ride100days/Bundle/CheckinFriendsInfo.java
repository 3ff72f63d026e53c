/*
 * One friend's check-in at a spot, built by CheckinFriends from the local friends and spot
 * databases and the server; the check-in fields are filled only in detail mode.
 */
package com.galveno.ride100days.Bundle;

import android.graphics.Bitmap;

import com.galveno.ride100days.Database.SpotKind;

public class CheckinFriendsInfo {
    // user info
    public long user_id;
    public String screen_name;
    public Bitmap bitmap;
    // spot info
    public SpotKind spot_kind;
    public int spot_id;
    public String spot_name;
    // checkin info
    public int checkin_id;
    public long datetime;
    public String[] together;
    public String checkin_url;
}
