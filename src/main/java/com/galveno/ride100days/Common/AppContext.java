/*
 * Keeps the Application context in a static field, set in onCreate, so code that has no Context
 * can reach it; getContext returns null until the application has been created.
 */
package com.galveno.ride100days.Common;

import android.app.Application;
import android.content.Context;

/**
 * アプリケーションContext保持クラス<br>
 * Contextを持たない処理(パーサ、Pref等)のためにApplicationのContextを保持する。
 * AndroidManifest.xml の application に登録する。
 */
public class AppContext extends Application {

	private static Context s_context;

	@Override
	public void onCreate() {
		super.onCreate();
		s_context = getApplicationContext();
	}

	/**
	 * アプリケーションContext取得
	 */
	public static Context getContext() {
		return s_context;
	}
}
