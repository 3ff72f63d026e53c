/*
 * Wraps one private SharedPreferences file with a typed getter and setter for each setting. Each
 * accessor reopens the file through AppContext, so no Context is passed in. Writes use apply: they
 * return before reaching disk, but later reads in the process see the new value. Strings never
 * come back null, and missing numbers and flags fall back to a default for each setting; some
 * defaults are the first entry of a resource integer array. The debug location stores its two
 * doubles as raw long bits under two keys, written in one edit.
 */
package com.galveno.ride100days.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.galveno.ride100days.R;

/**
 * 設定値の保存・取得(SharedPreferences)<br>
 * Contextは AppContext から取得するので、ワーカースレッドからも呼び出せる。
 */
public class Ride100daysPref {

	/**
	 * The file name; changing it or any key below orphans values already saved on devices.
	 */
	private static final String PREF_NAME = "Ride100daysPref";

	private static final String KEY_AUTHORIZED = "authorized";
	private static final String KEY_TWITTER_USER_ID = "twitter_user_id";
	private static final String KEY_TWITTER_SCREEN_NAME = "twitter_screen_name";
	private static final String KEY_TWITTER_IMAGE_URL = "twitter_image_url";
	private static final String KEY_USER_REG_TIME = "user_reg_time";
	private static final String KEY_TWITTER_SYNC = "twitter_sync";
	private static final String KEY_FACEBOOK_AUTH = "facebook_auth";
	private static final String KEY_FACEBOOK_ACCESS_TOKEN_TIME = "facebook_access_token_time";
	private static final String KEY_SEASON_INFO_VALID = "season_info_valid";
	private static final String KEY_RIDING_DAYS_COUNT = "riding_days_count";
	private static final String KEY_CHECKIN_RESORT_COUNT = "checkin_resort_count";
	private static final String KEY_CHECKIN_FRIENDS_VALID_TIME = "checkin_friends_valid_time";
	private static final String KEY_FINDER_RANGE = "finder_range";
	private static final String KEY_FINDER_ANIMATION = "finder_animation";
	private static final String KEY_RESORT_DB_VERSION = "resort_db_version";
	private static final String KEY_DEALER_DB_VERSION = "dealer_db_version";
	private static final String KEY_DEBUG_MODE = "debug_mode";
	private static final String KEY_DEBUG_DUMMY_DATA_MODE = "debug_dummy_data_mode";
	private static final String KEY_DEBUG_LOCATION_VALID = "debug_location_valid";
	private static final String KEY_DEBUG_LOCATION_LOG_VALID = "debug_location_log_valid";
	private static final String KEY_DEBUG_SHOW_DISTANCE = "debug_show_distance";
	private static final String KEY_DEBUG_LOCATION_LAT = "debug_location_lat";
	private static final String KEY_DEBUG_LOCATION_LON = "debug_location_lon";

	/**
	 * Every accessor goes through this, so all of them need AppContext's context, which is set in
	 * Application.onCreate.
	 */
	private static SharedPreferences pref() {
		return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static boolean getBoolean(String key, boolean def) {
		return pref().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		// apply queues the disk write and returns at once; the next read already sees the new
		// value in memory.
		pref().edit().putBoolean(key, value).apply();
	}

	private static int getInt(String key, int def) {
		return pref().getInt(key, def);
	}

	private static void putInt(String key, int value) {
		pref().edit().putInt(key, value).apply();
	}

	private static long getLong(String key, long def) {
		return pref().getLong(key, def);
	}

	private static void putLong(String key, long value) {
		pref().edit().putLong(key, value).apply();
	}

	private static String getString(String key) {
		// A missing key and a stored null both come back as an empty string.
		String value = pref().getString(key, "");
		return value == null ? "" : value;
	}

	private static void putString(String key, String value) {
		// Null is stored as an empty string, matching what getString returns for a missing key.
		pref().edit().putString(key, value == null ? "" : value).apply();
	}

	private static void remove(String key) {
		// After removal, the getters return their defaults again.
		pref().edit().remove(key).apply();
	}

	/** 設定画面の選択肢(_raw配列)の先頭値 */
	private static int firstRaw(int arrayId) {
		// Index 0 is read, so an empty resource array throws.
		return AppContext.getContext().getResources().getIntArray(arrayId)[0];
	}

	// Twitterアカウント
	public static boolean isAuthorized() { return getBoolean(KEY_AUTHORIZED, false); }
	public static void setAuthorized(boolean value) { putBoolean(KEY_AUTHORIZED, value); }

	/**
	 * Returns 0 when no id has been stored.
	 */
	public static long getTwitterUserID() { return getLong(KEY_TWITTER_USER_ID, 0); }
	public static void setTwitterUserID(long value) { putLong(KEY_TWITTER_USER_ID, value); }
	public static void removeTwitterUserID() { remove(KEY_TWITTER_USER_ID); }

	public static void setTwitterScreenName(String value) { putString(KEY_TWITTER_SCREEN_NAME, value); }
	public static void removeTwitterScreenName() { remove(KEY_TWITTER_SCREEN_NAME); }

	public static void setTwitterImageURL(String value) { putString(KEY_TWITTER_IMAGE_URL, value); }
	public static void removeTwitterImageURL() { remove(KEY_TWITTER_IMAGE_URL); }

	/** ユーザ登録日時(ミリ秒) */
	public static long getUserRegTime() { return getLong(KEY_USER_REG_TIME, System.currentTimeMillis()); }
	public static void setUserRegTime(long value) { putLong(KEY_USER_REG_TIME, value); }
	public static void removeUserRegTime() { remove(KEY_USER_REG_TIME); }

	public static boolean isTwitterSync() { return getBoolean(KEY_TWITTER_SYNC, false); }
	public static void setTwitterSync(boolean value) { putBoolean(KEY_TWITTER_SYNC, value); }
	public static void removeTwitterSync() { remove(KEY_TWITTER_SYNC); }

	// Facebook
	public static boolean isFacebookAuth() { return getBoolean(KEY_FACEBOOK_AUTH, false); }
	public static void setFacebookAuth(boolean value) { putBoolean(KEY_FACEBOOK_AUTH, value); }

	/**
	 * Returns 0 when no time has been saved.
	 */
	public static long getFacebookAccessTokenTime() { return getLong(KEY_FACEBOOK_ACCESS_TOKEN_TIME, 0); }
	public static void setFacebookAccessTokenTime(long value) { putLong(KEY_FACEBOOK_ACCESS_TOKEN_TIME, value); }

	// ホーム画面のシーズン情報
	public static boolean isSeasonInfoValid() { return getBoolean(KEY_SEASON_INFO_VALID, false); }
	public static void setSeasonInfoValid(boolean value) { putBoolean(KEY_SEASON_INFO_VALID, value); }

	/**
	 * Both counts return 0 until they are first set.
	 */
	public static int getRidingDaysCount() { return getInt(KEY_RIDING_DAYS_COUNT, 0); }
	public static void setRidingDaysCount(int value) { putInt(KEY_RIDING_DAYS_COUNT, value); }

	public static int getCheckinResortCount() { return getInt(KEY_CHECKIN_RESORT_COUNT, 0); }
	public static void setCheckinResortCount(int value) { putInt(KEY_CHECKIN_RESORT_COUNT, value); }

	// 設定画面
	public static int getCheckinFriendsValidTime() {
		// Java evaluates the default argument first, so the resource array is read on every call,
		// even when a value is stored.
		return getInt(KEY_CHECKIN_FRIENDS_VALID_TIME, firstRaw(R.array.checkin_friends_valid_time_raw));
	}
	public static void setCheckinFriendsValidTime(int value) { putInt(KEY_CHECKIN_FRIENDS_VALID_TIME, value); }

	/** Finder表示範囲(m) */
	public static int getFinderRange() { return getInt(KEY_FINDER_RANGE, firstRaw(R.array.finder_distance_range_raw)); }
	public static void setFinderRange(int value) { putInt(KEY_FINDER_RANGE, value); }

	/**
	 * Defaults to on, unlike the other flags in this class.
	 */
	public static boolean isFinderAnimation() { return getBoolean(KEY_FINDER_ANIMATION, true); }
	public static void setFinderAnimation(boolean value) { putBoolean(KEY_FINDER_ANIMATION, value); }

	// 同梱スポットDBのバージョン(未設定は"")
	public static String getResortDbVersion() { return getString(KEY_RESORT_DB_VERSION); }
	public static void setResortDbVersion(String value) { putString(KEY_RESORT_DB_VERSION, value); }

	public static String getDealerDbVersion() { return getString(KEY_DEALER_DB_VERSION); }
	public static void setDealerDbVersion(String value) { putString(KEY_DEALER_DB_VERSION, value); }

	// デバッグ
	public static boolean isDebugMode() { return getBoolean(KEY_DEBUG_MODE, false); }
	public static void setDebugMode(boolean value) { putBoolean(KEY_DEBUG_MODE, value); }

	public static boolean isDebugDummyDataMode() { return getBoolean(KEY_DEBUG_DUMMY_DATA_MODE, false); }
	public static void setDebugDummyDataMode(boolean value) { putBoolean(KEY_DEBUG_DUMMY_DATA_MODE, value); }

	public static boolean isDebugLocationValid() { return getBoolean(KEY_DEBUG_LOCATION_VALID, false); }
	public static void setDebugLocationValid(boolean value) { putBoolean(KEY_DEBUG_LOCATION_VALID, value); }

	public static boolean isDebugLocationLogValid() { return getBoolean(KEY_DEBUG_LOCATION_LOG_VALID, false); }
	public static void setDebugLocationLogValid(boolean value) { putBoolean(KEY_DEBUG_LOCATION_LOG_VALID, value); }

	public static boolean isDebugShowDistance() { return getBoolean(KEY_DEBUG_SHOW_DISTANCE, false); }
	public static void setDebugShowDistance(boolean value) { putBoolean(KEY_DEBUG_SHOW_DISTANCE, value); }

	/** デバッグ用現在地(0は未設定) */
	public static double getDebugLocationLat() { return Double.longBitsToDouble(getLong(KEY_DEBUG_LOCATION_LAT, 0)); }
	public static double getDebugLocationLon() { return Double.longBitsToDouble(getLong(KEY_DEBUG_LOCATION_LON, 0)); }
	public static void setDebugLocation(double lat, double lon) {
		// Both coordinates go in one edit, so a reader never sees a new latitude paired with an
		// old longitude.
		pref().edit().putLong(KEY_DEBUG_LOCATION_LAT, Double.doubleToLongBits(lat))
				.putLong(KEY_DEBUG_LOCATION_LON, Double.doubleToLongBits(lon)).apply();
	}
}
