package com.galveno.ride100days.ar;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * チェックイン、現在地、よりうといった各ライト情報を保持するクラス.
 * 
 */
public class TagObject {
	/**
	 * チェックイン情報.
	 */
	private SpotInfo spotInfo;

	/**
	 * 距離.
	 */
	private float distance;

	/**
	 * 表示フラグ.
	 */
	boolean isDisplay;

	/**
	 * 画面上の文字表示座標.
	 */
	Rect rect = new Rect();

	/**
	 * タッチ座標.
	 */
	private Rect touchRect = new Rect();

	/**
	 * 表示するスポット名.
	 */
	String displaySpotName;

	/**
	 * 表示一覧、用カレントユーザ.
	 */
	private List<Friend> friendList = new ArrayList<Friend>();

	/**
	 * チェックイン情報を設定する.
	 * 
	 * @param spotInfo チェックイン情報
	 */
	public void setSpotInfo(SpotInfo spotInfo) {
		this.spotInfo = spotInfo;
	}

	/**
	 * チェックイン情報を取得する.
	 * 
	 * @return チェックイン情報
	 */
	public SpotInfo getSpotInfo() {
		return spotInfo;
	}

	/**
	 * 距離を設定する.
	 * 
	 * @param distance 　距離
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * 距離を取得する.
	 * 
	 * @return 距離
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * 引数から、フレンドのリストを設定する.
	 * 
	 * @param friendList 一覧
	 */
	public void setFriendList(List<Friend> friendList) {
		this.friendList = friendList;
	}

	/**
	 * フレンドのリストを取得する.
	 * @return フレンドリスト
	 */
	public List<Friend> getFriendList() {
		return friendList;
	}

	/**
	 * タッチに利用する矩形を設定する.
	 * 
	 * @param touchRect タッチに利用する矩形
	 */
	public void setTouchRect(Rect touchRect) {
		this.touchRect = touchRect;
	}

	/**
	 * タッチに利用する矩形を取得する.
	 * 
	 * @return タッチに利用する矩形
	 */
	public Rect getTouchRect() {
		return touchRect;
	}

	/**
	 * 表示するスポット名を設定する.
	 * 
	 * @param img 画像
	 * @param p ペイント
	 */
	public void setDisplaySpotName(Bitmap img, Paint p) {
		// spotInfo must be set first, because its name is read here.
		String str = spotInfo.name;
		boolean omited = false; // 文字列を..のように省略しているかどうか
		
		if (Ride100daysPref.isDebugShowDistance()) {
			// The debug prefix counts toward the width limit, so it shortens the visible name.
			str = String.valueOf(spotInfo.distance) + "m " + str;
		}

		//-- 文字数は指定の箇所に入る文字数(50px)に収まっているかチェック
		if (spotInfo != null) {
			// One character is dropped at a time until the width is at most the image width minus
			// 50px. For example, a 200px image leaves 150px for text.
			while (getTextWidth(str, p) > (img.getWidth() - 50)) {
				str = str.substring(0, str.length() - 1);
				if (!omited)
					omited = true;
			}
			//-- 文字数を省略していたら ... を付ける
			if (omited && str.length() - 2 > 0) {
				str = str.substring(0, str.length() - 1);
				str += "...";
			}
		}
		displaySpotName = str;
	}

	/**
	 * 表示するスポット名を取得する.
	 * 
	 * @return 表示するスポット名
	 */
	String getDisplaySpotName() {
		return displaySpotName;
	}

	/**
	 * 引数から、テキストの幅を取得する.
	 * @param txt 　テキスト
	 * @param p ペイント
	 * @return テキストの幅
	 */
	private int getTextWidth(String txt, Paint p) {
		// Per-character widths are summed, with truncation to int after each addition. For
		// example, 5.6 + 5.6 gives 5, then 10, not 11.2.
		int txtwidth = 0;

		float[] strwidth = new float[txt.length()];
		p.getTextWidths(txt, strwidth);

		for (int i = 0; i < strwidth.length; i++) {
			//-- サイズを取得
			txtwidth = (int) (txtwidth + strwidth[i]);
		}
		return txtwidth;
	}
}
