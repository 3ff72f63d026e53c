/*
 * Thin wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message logs as "null". Only debug output can be switched off, through a static flag that starts
 * on.
 */
package com.galveno.ride100days.Util;

import android.util.Log;

/**
 * ログ出力<br>
 * デバッグログ(d)は showDebugLog(true) の間だけ出力する。null のメッセージも出力できる。
 */
public class LogUtil {

	private static boolean s_showDebugLog = true;

	public static void showDebugLog(boolean show) {
		s_showDebugLog = show;
	}

	public static void d(String tag, String msg) {
		if (s_showDebugLog) Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 例外のログ出力(処理は呼び出し元で継続する)
	 */
	public static void errorProc(String tag, Exception e) {
		// The exception's toString becomes the message, and its stack trace is logged as well.
		Log.e(tag, String.valueOf(e), e);
	}
}
