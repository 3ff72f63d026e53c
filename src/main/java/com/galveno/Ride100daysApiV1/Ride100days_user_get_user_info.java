/*
 * Holds user info read back: registration time, screen name and image URL.
 */
package com.galveno.Ride100daysApiV1;

//GET用ユーザー情報オブジェクト
public final class Ride100days_user_get_user_info {
		public String regtime;
		public String screen_name;
		public String img_url;
}
