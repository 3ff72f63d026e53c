// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook), a sign-in service
// that can't be had here: authorize hands out a session token at once, request answers a post
// with a new id while the session is valid, logout ends the session. Nothing is sent anywhere.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final AtomicLong sNextId = new AtomicLong(1);

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAccessToken = mAppId + "-token-" + sNextId.getAndIncrement();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		return "true";
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (!isSessionValid()) {
			return "{\"error\":{\"message\":\"no session\"}}";
		}
		return "{\"id\":\"" + sNextId.getAndIncrement() + "\"}";
	}
}
