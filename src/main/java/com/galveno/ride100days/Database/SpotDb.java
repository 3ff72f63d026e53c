/*
 * Looks up points of interest in a resort table and a dealer table through the database handle
 * held by SpotDbManager, and returns them as SpotInfo records. An area search runs a coarse
 * latitude/longitude box query per table in getSelectSpotInArea, computes the exact distance for
 * each candidate row with Location.distanceBetween, and keeps those within the radius.
 * getSpotInArea then merges both kinds into one list, nearest first. Single-spot lookups fetch one
 * row by id from the table that getTableName picks for the kind. Every query reads getDb(), so
 * openDatabase must have been called first; otherwise each method returns null.
 */
package com.galveno.ride100days.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SpotDb extends SpotDbManager{

    /** LOG用TAG */
    private static final String TAG = "SpotDb";
    /** テーブル名 1：リゾート情報 */
    private static final String RESORT_TBL = "resort_tbl";
    /** テーブル名 2：ディーラー情報 */
    private static final String DEALER_TBL = "dealer_tbl";
    /** テーブルカラム名：ID */
    private static final String COL_ID = "id";
    /** テーブルカラム名：名称 */
    private static final String COL_NAME = "name";
    /** テーブルカラム名：住所 */
    private static final String COL_ADDRESS = "address";
    /** テーブルカラム名：詳細情報 */
    private static final String COL_INFO = "info";
    /** テーブルカラム名：有効フラグ */
    private static final String COL_VALID = "valid";
    /** テーブルカラム名：電話番号 */
    private static final String COL_TEL = "tel";
    /** テーブルカラム名：緯度 */
    private static final String COL_LAT = "latitude";
    /** テーブルカラム名：経度 */
    private static final String COL_LON = "longitude";
    /** テーブルカラム名：標高 */
    private static final String COL_ALT = "altitude";
    /** 緯度の１００ｍあたりの検索幅 */
    private static final double LAT100M = 0.000944;
    /** 経度の１００ｍあたりの検索幅 */
    private static final double LON100M = 0.001389;
    
    // コンストラクタ
    public SpotDb(Context context) {
        // Only stores the context; no database is opened here, so getDb() stays null until
        // openDatabase is called.
        super(context);
    }
    
    /**
     * ターゲット地点から距離を算出し、AREA内に入っているリゾート地点を取得します。
     * 
     * <p>
     * ターゲット地点から距離を算出し、AREA内に入っているリゾート地点を取得します。<br>
     * 取得方法として、まず単純緯度経度を比較し、該当する地点のみ距離を算出します。<br>
     * 距離が離れすぎているものを対象外とするための一次選出で、<br>
     * ２次で正確な距離によるデータを絞込みます。<br>
     * </p>
     * 
     * @param lat:緯度
     * @param lon:経度
     * @param distance 距離
     * @return スポット情報リスト
     */
    public ArrayList<SpotInfo> getSpotInArea(double lat, double lon, int distance) {
        // The list is empty only when both searches succeed with no hits; if either search fails,
        // the whole result is null rather than partial.
        ArrayList<SpotInfo> siList = new ArrayList<SpotInfo>();
        
        // リゾート情報
        ArrayList<SpotInfo> si1 = getSelectSpotInArea(SpotKind.resort, lat, lon, distance);
        // Null here means the resort search could not run (no open database, or the query threw
        // before its list was created), so the dealer search is skipped.
        if (si1 == null) {
            siList = null;
        }
        else {
            // ディーラー情報
            ArrayList<SpotInfo> si2 = getSelectSpotInArea(SpotKind.dealer, lat, lon, distance);
            if (si2 == null) {
                siList = null;
            }
            else {
                siList.addAll(si1);
                siList.addAll(si2);
                // Collections.sort is stable, so at equal distances a resort, appended first,
                // stays ahead of a dealer: resorts at 300 and 120 plus a dealer at 120 become
                // resort 120, dealer 120, resort 300.
                Collections.sort(siList, new SpotInfoComparator());
            }
        }
        return siList;
    }

    /**
     * スポットIDによるスポット情報を取得します。
     * 
     * <p>
     * スポットIDによるスポット情報を取得します。
     * </p>
     * 
     * @param spotKind:スポット情報種別
     * @param spotId:スポットID
     * @return スポット情報もしくは存在しないときはnull
     */
    public SpotInfo getSpotInfo(SpotKind spotKind, int spotId) {
        // Remains null when the database is not open, the kind has no table, no row matches, or
        // the query throws.
        SpotInfo si = null;
        
        // ＤＢオブジェクト取得
        SQLiteDatabase db = super.getDb();
        if (db != null) {
            // スポット情報種別でテーブルを選択
            String tbl_name = getTableName(spotKind);
            if (tbl_name == null) {
                LogUtil.e(TAG, "unknown spot kind.(" + spotKind + ")");
            }
            else {
                // SQL文作成
                String sql = "select ";
                sql += COL_ID;
                sql += "," + COL_NAME;
                sql += "," + COL_ADDRESS;
                sql += "," + COL_TEL;
                sql += "," + COL_LAT;
                sql += "," + COL_LON;
                sql += "," + COL_ALT;
                sql += " from " + tbl_name;
                sql += " where";
                sql += " " + COL_ID + " = " + spotId;

                // SELECT実行
                Cursor c = null;
                try {
                    c = db.rawQuery(sql, null);
                    // Only the first matching row is read; any further rows with the same id are
                    // ignored.
                    if (c.moveToFirst()) {
                        // スポット情報に設定
                        si = new SpotInfo();
                        si.kind = spotKind;
                        si.id = c.getInt(c.getColumnIndex(COL_ID));
                        si.name = c.getString(c.getColumnIndex(COL_NAME));
                        si.address = c.getString(c.getColumnIndex(COL_ADDRESS));
                        si.tel = c.getString(c.getColumnIndex(COL_TEL));
                        si.lat = c.getDouble(c.getColumnIndex(COL_LAT));
                        si.lon = c.getDouble(c.getColumnIndex(COL_LON));
                        // distance is not set here and keeps its default of 0, since no reference
                        // point is given.
                        si.alt = c.getInt(c.getColumnIndex(COL_ALT));
                    }
                }
                catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return si;
    }

    /**
     * スポットIDによるスポット情報詳細を取得します。
     * 
     * <p>
     * スポットIDによるスポット情報詳細を取得します。
     * </p>
     * 
     * @param spotKind:スポット情報種別
     * @param spotId:スポットID
     * @return スポット情報もしくは存在しないときはnull※正常だけどデータなしは空文字
     */
    public String getSpotDetailInfo(SpotKind spotKind, int spotId) {
        // Null means no row was found or the lookup could not run, as distinct from the empty
        // string used for a row whose info column is NULL.
        String si_info = null;

        // ＤＢオブジェクト取得
        SQLiteDatabase db = super.getDb();
        if (db != null) {
            // スポット情報種別でテーブルを選択
            String tbl_name = getTableName(spotKind);
            if (tbl_name == null) {
                LogUtil.e(TAG, "unknown spot kind.(" + spotKind + ")");
            }
            else {
                // SQL文作成
                String sql = "select ";
                sql += COL_INFO;
                sql += " from " + tbl_name;
                sql += " where";
                sql += " " + COL_ID + " = " + spotId;
                LogUtil.d(TAG, "getSpotDetailContent()[" + sql + "]");

                // SELECT実行
                Cursor c = null;
                try {
                    c = db.rawQuery(sql, null);
                    if (c.moveToFirst()) {
                        // 詳細情報を取得
                        si_info = c.getString(c.getColumnIndex(COL_INFO));
                        // An existing row with a NULL info column becomes "", so callers can tell
                        // a spot without details from a missing spot.
                        if(null == si_info){
                        	si_info = "";
                        }
                    }
                }
                catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return si_info;
    }
    
    /**
     * 該当する種別のデータを一次選択し、距離を算出後、AREA内に入っているリゾート地点を取得します。
     * 
     * <p>
     * 該当する種別のデータを一次選択し、距離を算出後、AREA内に入っているリゾート地点を取得します。<br>
     * 取得方法として、まず単純緯度経度を比較し、該当する地点のみ距離を算出します。<br>
     * 距離が離れすぎているものを対象外とするための一次選出で、<br>
     * ２次で正確な距離によるデータを絞込みます。<br>
     * </p>
     * 
     * @param spotKind:スポット情報種別
     * @param lat:緯度
     * @param lon:経度
     * @param distance 距離
     * @return スポット情報リスト
     */
    private ArrayList<SpotInfo> getSelectSpotInArea(SpotKind spotKind, double lat, double lon,
            int distance) {
        // Stays null if the database is closed, the kind is unknown, or the query throws before
        // the list below is created.
        ArrayList<SpotInfo> siList = null;
        
        // ＤＢオブジェクト取得
        SQLiteDatabase db = super.getDb();
        if (db != null) {
            // まず、緯度経度の範囲で該当する地点を取得する。
            // 必要以上に広く取得できるようにする。
            // １００ｍの場合、緯度：0.000944/経度：0.001389を間隔とする。
            double max_lat = lat + (LAT100M * (1 + (distance / 100)));
            double min_lat = lat - (LAT100M * (1 + (distance / 100)));
            double max_lon = lon + (LON100M * (1 + (distance / 100)));
            double min_lon = lon - (LON100M * (1 + (distance / 100)));

            // スポット情報種別でテーブルを選択
            String tbl_name = getTableName(spotKind);
            if (tbl_name == null) {
                LogUtil.e(TAG, "unknown spot kind.(" + spotKind + ")");
            }
            else {
                // SQL文作成
                String sql = "select ";
                sql += COL_ID;
                sql += "," + COL_NAME;
                sql += "," + COL_ADDRESS;
                sql += "," + COL_TEL;
                sql += "," + COL_LAT;
                sql += "," + COL_LON;
                sql += "," + COL_ALT;
                sql += " from " + tbl_name;
                sql += " where";
                // Rows whose valid column is not 1 are left out of area searches, although
                // getSpotInfo and getSpotDetailInfo still return them by id.
                sql += " (" + COL_VALID + " = 1)";
                // This box only narrows the candidates cheaply; the exact cut is the distance
                // check below.
                sql += " AND (" + COL_LAT + " >= " + min_lat + " AND " + COL_LAT + " <= "
                        + max_lat + ")";
                sql += " AND (" + COL_LON + " >= " + min_lon + " AND " + COL_LON + " <= "
                        + max_lon + ")";

                // SELECT実行
                Cursor c = null;
                try {
                    // For dealer_tbl, SQLite resolves the unqualified name across the main resort
                    // database and the dealer database attached in openDatabase.
                    c = db.rawQuery(sql, null);
                    LogUtil.d(TAG, "-----[" + tbl_name + "](" + c.getCount() + ")");
                    // 該当地点が0なら空のリストを返す
                    siList = new ArrayList<SpotInfo>();
                    if (c.moveToFirst()) {
                        // One-element array that Location.distanceBetween fills with the distance
                        // in metres at index 0; it is reused and overwritten for each row.
                        float[] loc_res = new float[1];
                        // The cursor is advanced at the end of each pass, so getCount iterations
                        // from moveToFirst visit each row once.
                        for (int i = 0; i < c.getCount(); i++) {
                            double si_lat = c.getDouble(c.getColumnIndex(COL_LAT));
                            double si_lon = c.getDouble(c.getColumnIndex(COL_LON));

                            // ターゲットから各ポイントが対象からどのくらい離れているかを取得
                            // loc_res[0]=距離
                            try {
                                // 距離計算
                                Location.distanceBetween(lat, lon, si_lat, si_lon, loc_res);
                                
                                // その距離がターゲット距離以内ならデータに追加
                                if ((int)loc_res[0] <= distance) {
                                    SpotInfo si = new SpotInfo();
                                    si.kind = spotKind;
                                    si.id = c.getInt(c.getColumnIndex(COL_ID));
                                    si.name = c.getString(c.getColumnIndex(COL_NAME));
                                    si.address = c.getString(c.getColumnIndex(COL_ADDRESS));
                                    si.tel = c.getString(c.getColumnIndex(COL_TEL));
                                    si.lat = si_lat;
                                    si.lon = si_lon;
                                    si.alt = c.getInt(c.getColumnIndex(COL_ALT));
                                    // The float distance is truncated, so 100.9 m is stored as 100
                                    // and passes the check above for distance 100; the comparator
                                    // sorts on this same truncated value.
                                    si.distance = (int)loc_res[0];
                                    siList.add(si);
                                }
                            }
                            catch (IllegalArgumentException e) {
                                // A failed distance calculation drops only this row; the loop
                                // still moves on to the next one.
                                LogUtil.e(TAG, e.getMessage());
                            }

                            // 次のデータへ移動
                            c.moveToNext();                            
                        }
                    }
                }
                catch (Exception e) {
                    // An error while reading rows returns the spots collected so far rather than
                    // null, because the list already exists.
                    e.printStackTrace();
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        // The list holds spots of one kind in cursor order; sorting by distance happens in
        // getSpotInArea.
        return siList;
    }

    /**
     * 種別でテーブル名を返す
     * 
     * <p>
     * 種別でテーブル名を返します。
     * </p>
     * 
     * @param spotKind:スポット情報種別
     * @return テーブル名
     */
    private String getTableName(SpotKind spotKind) {
        // Only resort and dealer map to a table; seasonrecord, localheroreport and null return
        // null, which each caller checks before building SQL.
        String tbl_name = null;
        
        if (spotKind == SpotKind.resort) {
            tbl_name = RESORT_TBL;
        }
        else if (spotKind == SpotKind.dealer) {
            tbl_name = DEALER_TBL;
        }
        else {
            LogUtil.e(TAG, "unknown spot kind.(" + spotKind + ")");
        }

        return tbl_name;
    }
    
    /**
     * 距離の昇順でソートするためのクラス
     * 
     */
    private static class SpotInfoComparator implements Comparator<SpotInfo> {
        @Override
        public int compare(SpotInfo s, SpotInfo t) {
            // Subtracting the distances gives a negative, zero or positive result for ascending
            // order: 120 − 300 = −180 puts the 120 m spot first.
            return s.distance - t.distance;
        }
    }
}
