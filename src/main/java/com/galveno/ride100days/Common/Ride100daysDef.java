package com.galveno.ride100days.Common;

/**
 * Ride100days共通定義<br>
 * 各画面・各処理クラスが実装する目印のインターフェース。
 * Activity/Contextの定数(RESULT_OK等)と名前が衝突するため定数は持たない。
 */
public interface Ride100daysDef {
}
