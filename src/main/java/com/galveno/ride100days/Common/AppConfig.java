/*
 * Holds the app's fixed settings as constants behind static getters. Two more values are read from
 * the running package: whether it is debuggable and its version name. Both package reads go
 * through AppContext, so they need the Application's onCreate to have run first.
 */
package com.galveno.ride100days.Common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galveno.ride100days.BuildConfig;

/**
 * アプリ設定<br>
 * APIサーバ、Facebook、チェックイン距離、同梱スポットDBのバージョン等の設定値。
 */
public class AppConfig {

	/** APIサーバのポート(このマシン上のサーバを指す) */
	public static final int API_PORT = 18080;

	/** APIサーバのベースURI(末尾は"/") */
	private static final String API_BASE_URI = "http://localhost:" + API_PORT + "/api/";

	/** Google Maps APIキー */
	private static final String MAP_KEY = "ride100days-map-key";

	/** FacebookアプリID */
	private static final String FACEBOOK_APP_ID = "ride100days";

	/** チェックイン可能距離(m) */
	private static final int CHECKIN_VALID_DISTANCE = 3000;

	/** 同梱スポットDBのバージョン(assets/databases の resort_version / dealer_version の ver) */
	private static final String DEFAULT_RESORT_DB_VERSION = "1";
	private static final String DEFAULT_DEALER_DB_VERSION = "1";

	/** テストモード(SNS投稿にテスト用タグを付ける) */
	private static final boolean TEST_MODE = false;

	/**
	 * The base URI ends with a slash, so callers append relative paths without a leading one.
	 */
	public static String getApiBaseUri() {
		return API_BASE_URI;
	}

	public static String getMapKey() {
		return MAP_KEY;
	}

	public static String getFacebookAppId() {
		return FACEBOOK_APP_ID;
	}

	public static boolean isTestMode() {
		return TEST_MODE;
	}

	/**
	 * デバッグ版かどうか
	 */
	public static boolean isDebugAble() {
		// A debug build answers true at once; otherwise the installed package's debuggable flag
		// decides, so a release build marked debuggable also counts.
		if (BuildConfig.DEBUG) return true;
		ApplicationInfo info = AppContext.getContext().getApplicationInfo();
		return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * バージョン名(AndroidManifest.xml の versionName)
	 */
	public static String getVersionName() {
		try {
			return AppContext.getContext().getPackageManager()
					.getPackageInfo(AppContext.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields an empty name instead of an exception.
			return "";
		}
	}

	public static int getCheckinValidDistance() {
		return CHECKIN_VALID_DISTANCE;
	}

	/**
	 * チェックイン可能な距離かどうか
	 * @param distance スポットまでの距離(m)
	 */
	public static boolean isCheckinValidDistance(int distance) {
		// The limit is inclusive: with 3000 m, a distance of exactly 3000 is valid and 3001 is
		// not.
		return distance <= CHECKIN_VALID_DISTANCE;
	}

	public static String getDefaultResortDbVersion() {
		return DEFAULT_RESORT_DB_VERSION;
	}

	public static String getDefaultDealerDbVersion() {
		return DEFAULT_DEALER_DB_VERSION;
	}
}
