/*
 * Plain holder of a user's numeric id, screen name, image URL and bitmap, with public fields and
 * no logic.
 */
package com.galveno.ride100days.localhero.model;

import android.graphics.Bitmap;

public class UserInfo {
	public long user_id;
	public String screen_name;
	public String img_url;
	public Bitmap bitmap;
}
