/*
 * Keeps a list of friends in a local SQLite table and reads it back as FriendsInfo objects; each
 * row holds an id, a screen name, an icon URL and the icon as PNG bytes. setFriendsList replaces
 * the whole table in one transaction. The getters read the full list, one row by id, a count, a
 * name or an icon. Each public method opens its own handle through the shared DBHelper and closes
 * it before returning. When the debug dummy preferences are on at construction, the getters answer
 * from five fixed in-memory riders, while setFriendsList still writes to the table.
 */
package com.galveno.ride100days.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.ImageUtil;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;

public class FriendsDb {
	
	private static final String TAG = "FriendsDb";

	private static final String DB_NAME = "friends";				// DB名
	private static final String DB_TABLE = "friends_tbl";			// テーブル
	private static final String COL_ID = "user_id";					// ユーザID
	private static final String COL_SCREEN_NAME = "screen_name";	// 名前
	private static final String COL_IMAGE_URL = "image_url";		// アイコンURL
	/**
	 * Holds PNG bytes made by ImageUtil.cnvBitmapToPng, or SQL null when the friend had no bitmap.
	 */
	private static final String COL_IMAGE_DATA = "image_data";		// アイコン実体
	
	/**
	 * Raising this value makes onUpgrade drop and recreate the table, so stored friends are lost
	 * until the next setFriendsList.
	 */
	private static final int DB_VERSION = 1;	// DBバージョン
	
	/** コンテキスト */
	private final Context m_context;
	/** DBヘルパー */
	DBHelper m_dbHelper;
	
	/**
	 * Read once in the constructor, so changing the preference later does not affect an instance
	 * that already exists.
	 */
	private boolean m_debugDummyMode = false;			// デバッグダミーモードかどうか
	private ArrayList<FriendsInfo> fiListDummy = null;	// デバッグダミーリスト
	
	/**
	 * コンストラクタ
	 */
	public FriendsDb(Context context) {
		m_context = context;
		
		m_dbHelper = new DBHelper(m_context);
		
		//デバッグ・ダミーモードチェック
		if(Ride100daysPref.isDebugMode()){
			m_debugDummyMode = Ride100daysPref.isDebugDummyDataMode();
			
			if(m_debugDummyMode){	//デバッグダミーモード
				// Five riders with ids 1 to 5; the fifth has a null bitmap, so callers also get
				// the no-icon case in dummy mode.
				fiListDummy = new ArrayList<FriendsInfo>();
				FriendsInfo fi;
				
				fi = new FriendsInfo();
				fi.user_id = 1;
				fi.screen_name = "DummyRider1";
				fi.bitmap = BitmapFactory.decodeResource(m_context.getResources(),
						  								 R.drawable.dummy_friends_photo_1);
				fiListDummy.add(fi);
				
				fi = new FriendsInfo();
				fi.user_id = 2;
				fi.screen_name = "DummyRider2";
				fi.bitmap = BitmapFactory.decodeResource(m_context.getResources(),
						  								 R.drawable.dummy_friends_photo_2);
				fiListDummy.add(fi);
				
				fi = new FriendsInfo();
				fi.user_id = 3;
				fi.screen_name = "DummyRider3";
				fi.bitmap = BitmapFactory.decodeResource(m_context.getResources(),
						  								 R.drawable.dummy_friends_photo_3);
				fiListDummy.add(fi);
				
				fi = new FriendsInfo();
				fi.user_id = 4;
				fi.screen_name = "DummyRider4";
				fi.bitmap = BitmapFactory.decodeResource(m_context.getResources(),
						  								 R.drawable.dummy_friends_photo_4);
				fiListDummy.add(fi);
				
				fi = new FriendsInfo();
				fi.user_id = 5;
				fi.screen_name = "DummyRider5";
				fi.bitmap = null;
				fiListDummy.add(fi);
			}
		}
	}

	/**
	 * 友達リストを設定する
	 */
	public boolean setFriendsList(ArrayList<FriendsInfo> listFriends) {
		boolean bRes = false;
		int i;
		
		//新規データ保存前に全データを削除する。
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			// The delete runs before the null and empty checks, so passing null or an empty list
			// clears the table and returns true.
			db.delete(DB_TABLE, null, null);
			
			if(listFriends == null){
				db.setTransactionSuccessful();
				return true;
			}
			
			if(listFriends.size() <= 0){
				db.setTransactionSuccessful();
				return true;
			}
			
			//リストを設定
			for(i = 0; i < listFriends.size(); i++){
				ContentValues values = new ContentValues();
				values.put(COL_ID,
						   listFriends.get(i).user_id);
				values.put(COL_SCREEN_NAME,
						   listFriends.get(i).screen_name);
				values.put(COL_IMAGE_URL,
						   listFriends.get(i).img_url);
				byte[] bitmapData = null;
				if(listFriends.get(i).bitmap != null){
					// Only non-null bitmaps are encoded; the others store null in the blob column.
					bitmapData = ImageUtil.cnvBitmapToPng(listFriends.get(i).bitmap);
				}
				values.put(COL_IMAGE_DATA,
						   bitmapData);
				db.insert(DB_TABLE, null, values);
			}
			
			db.setTransactionSuccessful();
			LogUtil.d(TAG, "setFriendsList success." + "(" + listFriends.size() + ")");
			bRes = true;
		}catch(Exception e){
			LogUtil.e(TAG, "setFriendsList failed.");
		}finally{
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		
		return bRes;
	}
	
	/**
	 * 友達リストを取得する
	 */
	public ArrayList<FriendsInfo> getFriendsList() {
		// Returns the shared dummy list itself, so changes a caller makes to it show up in later
		// calls on this instance.
		if(m_debugDummyMode) {	//デバッグダミーモード
			return fiListDummy;
		}else{
			// Without sync the caller gets an empty list, not null; null is returned only when the
			// read throws.
			if(!Ride100daysPref.isTwitterSync()){
				LogUtil.w(TAG, "twitter sync failed status.");
				return new ArrayList<FriendsInfo>();
			}else{
				Cursor cursor = null;
				SQLiteDatabase db = null;
				ArrayList<FriendsInfo> listFriendsInfo;
				
				try {
					db = m_dbHelper.getReadableDatabase();
					String sql = String.format("select %s,%s,%s,%s from %s",
											   COL_ID,
											   COL_SCREEN_NAME,
											   COL_IMAGE_URL,
											   COL_IMAGE_DATA,
											   DB_TABLE
											   );
					cursor = db.rawQuery(sql, null);
					listFriendsInfo = new ArrayList<FriendsInfo>();
					
					//リスト作成
					if(cursor.moveToFirst()){
						do{
							FriendsInfo fi = new FriendsInfo();
							fi.user_id = cursor.getLong(cursor.getColumnIndex(COL_ID));
							fi.screen_name = cursor.getString(cursor.getColumnIndex(COL_SCREEN_NAME));
							fi.img_url = cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL));
							fi.bitmap = ImageUtil.cnvPngToBitmap(cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_DATA)));
							listFriendsInfo.add(fi);
						}while(cursor.moveToNext());
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "getFriendsList failed.");
					return null;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
				
				return listFriendsInfo;
			}
		}
	}
	
	/**
	 * 指定ユーザ情報を取得する
	 * @param user_id 対象ユーザID
	 * @return ユーザ情報
	 */
	public FriendsInfo getFriendsInfo(long user_id) {
		// Dummy lookups scan the list in order; an unknown id returns null.
		if(m_debugDummyMode) {	//デバッグダミーモード
			for(FriendsInfo fi : fiListDummy){
				if(fi.user_id == user_id){
					return fi;
				}
			}
			
			return null;
		}else{
			// Without sync this branch logs and falls through to the null return at the end.
			if(!Ride100daysPref.isTwitterSync()){
				LogUtil.w(TAG, "twitter sync failed status.");
			}else{
				Cursor cursor = null;
				SQLiteDatabase db = null;
				
				try {
					db = m_dbHelper.getReadableDatabase();
					String sql = String.format("select %s,%s,%s from %s where %s = ?",
											   COL_SCREEN_NAME,
											   COL_IMAGE_URL,
											   COL_IMAGE_DATA,
											   DB_TABLE,
											   COL_ID
											   );
					String[] params = new String[1];
					params[0] = String.valueOf(user_id);
					
					cursor = db.rawQuery(sql, params);
					
					// Only the first row is read; the primary key allows at most one match for an
					// id.
					if(cursor.moveToFirst()){
						FriendsInfo fi = new FriendsInfo();
						fi.user_id = user_id;
						fi.screen_name = cursor.getString(cursor.getColumnIndex(COL_SCREEN_NAME));
						fi.img_url = cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL));
						fi.bitmap = ImageUtil.cnvPngToBitmap(cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_DATA)));
						return fi;
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "getFriendsInfo failed.");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
			
			return null;
		}
	}

	/**
	 * 友達の数を取得する
	 * @return 友達の数
	 */
	public int getFriendsNum() {
		// Results are the dummy size (5) in dummy mode, 0 when not synced, the row count on
		// success, and -1 if the query throws or returns no row.
		int iRes = 0;
		
		if(m_debugDummyMode) {	//デバッグダミーモード
			iRes = fiListDummy.size();
		}else{
			if(!Ride100daysPref.isTwitterSync()){
				LogUtil.w(TAG, "twitter sync failed status.");
			}else{
				Cursor cursor = null;
				SQLiteDatabase db = null;
				
				// Set to -1 before querying so that a failed read can be told apart from an empty
				// table, which yields 0.
				iRes = -1;
				try {
					db = m_dbHelper.getReadableDatabase();
					String sql = String.format("select count(*) from %s",
											   DB_TABLE
											   );
					cursor = db.rawQuery(sql, null);
					if(cursor.moveToFirst()){
						iRes = cursor.getInt(0);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "getFriendsList failed.");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
		}
		
		return iRes;
	}

	/**
	 * スクリーンネームを取得する
	 * @param user_id ユーザID
	 * @return スクリーンネーム
	 */
	public String getScreenName(long user_id) {
		// Stays null for an unknown id, without sync, on failure, or when the stored name itself
		// is null.
		String screenName = null;
		
		if(m_debugDummyMode) {	//デバッグダミーモード
			for(FriendsInfo fi : fiListDummy){
				if(fi.user_id == user_id){
					return fi.screen_name;
				}
			}
		}else{
			if(!Ride100daysPref.isTwitterSync()){
				LogUtil.w(TAG, "twitter sync failed status.");
			}else{
				Cursor cursor = null;
				SQLiteDatabase db = null;
				
				try {
					db = m_dbHelper.getReadableDatabase();
					String sql = String.format("select %s from %s where %s = ?",
											   COL_SCREEN_NAME,
											   DB_TABLE,
											   COL_ID
											   );
					String[] params = new String[1];
					params[0] = String.valueOf(user_id);
					
					cursor = db.rawQuery(sql, params);
					
					if(cursor.moveToFirst()){
						screenName = cursor.getString(0);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "getScreenName failed.");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
		}
		
		return screenName;
	}

	/**
	 * 画像を取得する
	 * @param user_id ユーザID
	 * @return 画像
	 */
	public Bitmap getBitmap(long user_id) {
		// Stays null for an unknown id, without sync, on failure, or for a dummy rider with no
		// icon.
		Bitmap bitmap = null;
		
		if(m_debugDummyMode) {	//デバッグダミーモード
			for(FriendsInfo fi : fiListDummy){
				if(fi.user_id == user_id){
					return fi.bitmap;
				}
			}
		}else{
			if(!Ride100daysPref.isTwitterSync()){
				LogUtil.w(TAG, "twitter sync failed status.");
			}else{
				Cursor cursor = null;
				SQLiteDatabase db = null;
				
				try {
					db = m_dbHelper.getReadableDatabase();
					String sql = String.format("select %s from %s where %s = ?",
											   COL_IMAGE_DATA,
											   DB_TABLE,
											   COL_ID
											   );
					String[] params = new String[1];
					params[0] = String.valueOf(user_id);
					
					cursor = db.rawQuery(sql, params);
					
					if(cursor.moveToFirst()){
						// Column 0 is the image data because it is the only column selected.
						bitmap = ImageUtil.cnvPngToBitmap(cursor.getBlob(0));
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "getBitmap failed.");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * 友達リストDB class
	 */
	private class DBHelper extends SQLiteOpenHelper {

		/**
		 * コンストラクタ
		 */
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

        /**
         * テーブル作成
         */
        @Override
		public void onCreate(SQLiteDatabase db) {
			LogUtil.d(TAG, "create table.(" + DB_TABLE + ")");
			// "if not exists" matters because onUpgrade also calls this method, right after
			// dropping the table.
			String sql = "create table if not exists " + DB_TABLE;
			sql += "(" + COL_ID + " integer primary key";
			sql += "," + COL_SCREEN_NAME + " text";
			sql += "," + COL_IMAGE_URL + " text";
			sql += "," + COL_IMAGE_DATA + " blob)";
			db.execSQL(sql);
		}

        /**
         * テーブル更新
         */
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all stored friends rather than migrating them; the list is
			// filled again only by the next setFriendsList.
			String sql = "drop table if exists " + DB_TABLE;
			db.execSQL(sql);
			onCreate(db);
		}
	}
}
