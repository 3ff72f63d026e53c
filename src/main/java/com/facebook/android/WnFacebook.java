/*
 * Facebook client that keeps its access token under one key in the default shared preferences: the
 * constructor restores it, saveAccessToken writes it and logout deletes it before calling the
 * parent logout.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.MalformedURLException;

public class WnFacebook extends Facebook {

	private final static String ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	
	public WnFacebook(String appId, Context context) {
		super(appId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The "NO_DATA" default marks a missing key, in which case no token is set on the client.
		String token = settings.getString(ACCESS_TOKEN, "NO_DATA");
		if (!token.equals("NO_DATA")) {
			setAccessToken(token);
		}
	}

	public boolean isAuthenticated() {
		return isSessionValid();
	}

	@Override
	public String logout(Context context) throws MalformedURLException, IOException {
		// ローカルのアクセストークンを消す
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.remove(ACCESS_TOKEN);
		// The local token is removed before the server call, so it is gone even if super.logout
		// throws.
		ed.commit();

		// サーバーに切断を通知
		return super.logout(context);
	}
	
	public void saveAccessToken(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(ACCESS_TOKEN, getAccessToken());
		ed.commit();
	}

}
