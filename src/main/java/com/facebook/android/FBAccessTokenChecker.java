/*
 * Decides whether a stored Facebook login has outlived its token and, if so, logs out and tells
 * the user. notifyFacebookLogin must run at login to store the current time in the app
 * preferences. checkValidityAccessToken later compares that time with the 59-day limit, but only
 * while the preference auth flag is set. On expiry, logout goes through the settings screen when
 * the context is that activity, otherwise through WnFacebook here, and a dialog follows.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.SettingActivity;
import com.galveno.ride100days.Util.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Facebookのアクセストークンの妥当性をチェックするクラス
 */
public class FBAccessTokenChecker {

	public static String TAG = "FBAccessTokenChecker";

	// Facebookのアクセストークンの有効期限
	private static final int VALIDITY_PERIOD_FACEBOOK_ACCESS_TOKEN = 59; // 59日
	public static int FACEBOOK_LOGIN_TIME_DEFAULT_VALUE = 0;

	// Singleton
	private static FBAccessTokenChecker facebookLoginChecker;

	static {
		// Created eagerly in the static initializer, so getInstance never returns null and needs
		// no locking.
		facebookLoginChecker = new FBAccessTokenChecker();
	}

	/**
	 * コンストラクタ
	 */
	private FBAccessTokenChecker() {
	}

	/**
	 * Singleton
	 * @return facebookLoginCheckerインスタンス
	 */
	public static FBAccessTokenChecker getInstance() {
		return facebookLoginChecker;
	}
	
	
	/**
	 * SharedPreferencesに、FacebookAccessTokenの取得時間を記録する
	 */
	public void notifyFacebookLogin() {
		Date loginTime = new Date();
		Ride100daysPref.setFacebookAccessTokenTime(loginTime.getTime());
	}
	
	
	/**
	 *  Facebookのアクセストークンの有効期限が切れたかどうかを返す。
	 * @return true Facebookのアクセストークンが期限切れ
	 */
	private boolean expiredAccessToken() {
		long currentTime = new Date().getTime();
		long loginTime = Ride100daysPref.getFacebookAccessTokenTime();

		// Milliseconds since the recorded login; the comparison is strict, so exactly 59 days
		// still counts as valid.
		long elapssed = currentTime - loginTime;
		return elapssed > daysToMillis(VALIDITY_PERIOD_FACEBOOK_ACCESS_TOKEN);
	}
	
	/**
	 * 日付からミリ秒へ変換処理を行う
	 * @param days 日付
	 * @return ミリ秒
	 */
	private long daysToMillis(int days) {
		// For 59 days, 59 * 24 * 3600 = 5,097,600 seconds fits in an int and becomes 5,097,600,000
		// milliseconds as a long.
		return TimeUnit.SECONDS
				.toMillis(days * 24 * 3600);
	}
	

	/**
	 * Facebookにログイン済みかどうかを返す。<br />
	 * 
	 * <pre>
	 * SharedPreferencesに、Facebookログイン済みの情報があるかどうかで判断。
	 * ログイン済みの場合、Facebookのアクセストークンの有効期限の判断にもなる。
	 * </pre>
	 * 
	 * @return true ログイン済みの場合
	 */
	private boolean isLoggedIn() {
		return Ride100daysPref.isFacebookAuth();
	}
	
	/**
	 * Facebookのアクセストークンの有効期限切れを判断し、有効期限切れの場合はメッセージ表示し、<br />
	 * Facebookのログイン認証をキャンセルする
	 * 
	 * @param context 
	 */
	public void checkValidityAccessToken(Context context) {

		// 前提：Facebookにログイン済みかつアクセストークンの有効期限切れ
		if (isLoggedIn() && expiredAccessToken()) {

			// Facebookのアクセストークンの取り消し
			cancelLogin(context);
		
			// Logout has already run at this point, so the session is cancelled by the time the
			// user reads the message.
			String message = "Facebookのログイン認証の有効期限が切れました。 \n\n"
					+ "設定画面からFacebookの再ログインを行ってください。";

			showMessage(context, message);
		}
	}
	

	/**
	 * Facebookのログイン認証をキャンセルするメソッド<br />
	 * 設定画面から呼ばれた場合は設定画面のログアウト処理を使う
	 * @param context 
	 */
	private void cancelLogin(Context context) {

		// Exact class match: a subclass of SettingActivity takes the generic logout path instead
		// of the activity's own method.
		if(context.getClass().equals(SettingActivity.class)){
			final SettingActivity settingActivity = (SettingActivity) context;
			settingActivity.execFacebookLogoutFromFBAccessTokenChecker();
		}else{
			execFacebookLogout(context);
		}
	}

	/**
	 * 受け取ったメッセージをDialogで表示する
	 * @param message メッセージ
	 */
	private void showMessage(Context context, String message) {

		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.create()
		.show();
	}
	
	/**
	 * Facebookのログアウトを行う
	 * @param context 
	 */
	private void execFacebookLogout(Context context) {

			// A fresh client reloads the token saved in default preferences, so the logout acts on
			// the persisted session.
			final WnFacebook fbConnect = new WnFacebook(AppConfig.getFacebookAppId(), context);
			if (fbConnect.isSessionValid()) {
				try {
					final String logoutResult = fbConnect.logout(context);
					// Any result other than the string "true" is only logged and the method
					// carries on.
					if (!logoutResult.equals("true")) {
						LogUtil.e(TAG, "Failed Facebook logout");
					}
				} catch (MalformedURLException e) {
					LogUtil.e(TAG, "Facebook logout: " + e.getMessage());
				} catch (IOException e) {
					LogUtil.e(TAG, "Facebook logout: " + e.getMessage());
				}
			} else {
				// With no valid session, the auth flag below is still cleared, just as after a
				// failed logout or a caught exception.
				LogUtil.d(TAG, "Facebook logout: not authorized.");
			}

			// ログイン済フラグをＯＦＦ
			Ride100daysPref.setFacebookAuth(false);
	}


}
