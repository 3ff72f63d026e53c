/*
 * Maps a time in milliseconds to a season ID, the year in which the July-to-June season began, and
 * formats times for display. Season lookup uses Calendar.getInstance, so it follows the device's
 * default time zone.
 */
package com.galveno.ride100days.Common;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * シーズン・日時関連<br>
 * シーズンIDはシーズンが始まる年(ID 2013 は 2013-2014シーズン)。
 * 7月から翌年6月までを一つのシーズンとする。
 */
public class Ride100daysTime {

	/** シーズンが始まる月(Calendar.JULY) */
	private static final int SEASON_START_MONTH = Calendar.JULY;

	/**
	 * 現在のシーズンID取得
	 */
	public static int getCurrentSeason() {
		return getSeason(System.currentTimeMillis());
	}

	/**
	 * 指定時刻のシーズンID取得
	 * @param timeMillis 時刻(ミリ秒)
	 */
	public static int getSeason(long timeMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so January to June fall below JULY: a time in March of year
		// Y (month 2) gives season Y-1, while July of Y gives Y.
		if (cal.get(Calendar.MONTH) < SEASON_START_MONTH) {
			year--;
		}
		return year;
	}

	/**
	 * 日付と時刻の表示文字列取得
	 * @param context Context(端末の12/24時間表示設定に従う)
	 * @param timeMillis 時刻(ミリ秒)
	 */
	public static String getUnixtimeToFullDateTimeString(Context context, long timeMillis) {
		Date date = new Date(timeMillis);
		// The date part is always year/month/day; only the time part follows the device's
		// 12/24-hour setting.
		return DateFormat.format("yyyy/MM/dd", date) + " " + DateFormat.getTimeFormat(context).format(date);
	}
}
