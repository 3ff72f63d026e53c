/*
 * Holds a check-in result that can be serialized, with count and ranking-top flag parsed from
 * text. existsTopRankingInfo reports whether setRankingTop has ever been called, so a false
 * isRankingTop can be told apart from an unset one.
 */
package com.galveno.Ride100daysApiV1;

import android.util.Log;

import java.io.Serializable;

//SET用チェックインオブジェクト
public class Ride100days_checkin_info_set implements Serializable {

	public int checkin_id;
	public String checkin_url;
	
	private int count;
	private boolean isRankingTop;
	private boolean existsRankinTop;
	
	/**
	 * テキストからfriendsのキー"count"を設定
	 * @param text
	 */
	public void setCount(String text){
		try{
			this.count = Integer.valueOf(text);
		}catch(NumberFormatException e){
			assert(false);
			Log.e("Ride100days", "CheckIn:count --- parsed text is invalid");
			// Text that does not parse, null included, falls back to 0.
			this.count = 0;
		}
	}
	

	public boolean existsTopRankingInfo(){
		return this.existsRankinTop;
	}
	public int getCount(){
		return this.count;
	}
	
	/**
	 * テキストからfriendsのキー"rankingtop"を設定
	 * @param text
	 */
	public void setRankingTop(String text){
		// Set before parsing, so even an invalid value marks the info as present.
		this.existsRankinTop = true;
		if(text.equals("0")) this.isRankingTop = false;
		else if(text.equals("1")) this.isRankingTop =  true;
		else {
			assert(false);
			Log.e("Ride100days", "CheckIn:RankingTop --- parsed text is invalid");
			this.isRankingTop = false;
		}
	}
	public boolean isRankingTop(){
		return this.isRankingTop;
	}
	private static final long serialVersionUID = -8666384359150953140L;
}
