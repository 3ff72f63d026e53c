/*
 * Two static helpers: a connectivity check and a debug log line of heap usage.
 */
package com.galveno.ride100days.Common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;

import com.galveno.ride100days.Util.LogUtil;

/**
 * その他共通処理
 */
public class Ride100daysMisc {

	/**
	 * ネットワークに接続されているかどうか
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * ヒープ使用量のデバッグログ出力
	 */
	public static void debugHeapLog(Context context, String label) {
		Runtime rt = Runtime.getRuntime();
		// Sizes are logged in KB using integer division; Java heap in use is total minus free,
		// shown against the maximum the VM allows.
		LogUtil.d("Ride100days", label + " heap: java=" + (rt.totalMemory() - rt.freeMemory()) / 1024
				+ "KB/" + rt.maxMemory() / 1024 + "KB native=" + Debug.getNativeHeapAllocatedSize() / 1024 + "KB");
	}
}
