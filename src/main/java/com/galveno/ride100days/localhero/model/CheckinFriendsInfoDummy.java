/*
 * Builds a placeholder friend check-in for debug builds, filling every inherited
 * CheckinFriendsInfo field with random ids below 100, generated names, a bundled image, the dealer
 * spot kind and the current time; construction throws unless AppConfig.isDebugAble() returns true.
 */
package com.galveno.ride100days.localhero.model;

import android.graphics.BitmapFactory;

import com.galveno.ride100days.Bundle.CheckinFriendsInfo;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;

import java.util.Date;
import java.util.Random;

public class CheckinFriendsInfoDummy extends CheckinFriendsInfo{
	public CheckinFriendsInfoDummy(){
	    // The guard runs before any field is set or bitmap decoded, so nothing is built when
	    // debugging is off.
	    if(AppConfig.isDebugAble() == false){
	        throw new RuntimeException("DebugMode OFF");
	    }
	    
	    //ダミーチェックイン
	    user_id = new Random().nextInt(100);
	    screen_name = "Dummy" + user_id;
	    // Each id draws from a new Random, so user_id, checkin_id and spot_id are independent and
	    // may coincide.
	    checkin_id = new Random().nextInt(100);
	    bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources() , R.drawable.dummy_friends_photo_2);
	    this.spot_kind =  SpotKind.dealer;
	    this.spot_id =   new Random().nextInt(100);
	    this.spot_name = "DummySpot" + spot_id;
	    this.datetime = new Date().getTime();
	    this.together = new String[]{"dummy1" , "dummy2" , "dummy3"};
	    this.checkin_url = "dummy_url";
	}
}
