/*
 * Prepares and holds the read-only SQLite handle that SpotDb queries. createDatabase runs first.
 * For each of the resort and dealer databases, it checks that the file under the app's database
 * path opens and that the version saved in preferences matches the bundled one; if either check
 * fails, it unzips the bundled asset over the file. It then opens the databases and records the
 * versions read from their version tables. openDatabase opens the resort file as the main
 * database, attaches the dealer file, and keeps the handle in m_db, which getDb hands out until
 * closeDatabase clears it.
 */
package com.galveno.ride100days.Database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * データベースファイルで作成されたＤＢを扱うためのクラスです。
 */
public class SpotDbManager {
    /** LOG用TAG */
    private static final String TAG = "SpotDbManager";
    /** リゾート情報DBファイル名 */
    private static final String SRC_RESORT_DB_NAME = "databases/resort.db.zip";
    /** ディーラー情報DBファイル名 */
    private static final String SRC_DEALER_DB_NAME = "databases/dealer.db.zip";
    /** リゾート情報DB名 */
    private static final String RESORT_DB_NAME = "resort";
    /** ディーラー情報DB名 */
    private static final String DEALER_DB_NAME = "dealer";

    /** DB情報管理用テーブル名 1：リゾート情報 */
    private static final String RESORT_VERSION_TBL = "resort_version";
    /** DB情報管理用テーブル名 2：ディーラー情報 */
    private static final String DEALER_VERSION_TBL = "dealer_version";
    /** DB情報管理用テーブルカラム名：バージョン */
    private static final String COL_VER = "ver";

    /** ZIP解凍時に使用するバッファサイズ */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /** データベースオブジェクト */
    private SQLiteDatabase m_db = null;
    /** コンテキストオブジェクト */
    private final Context m_context;

    /**
     * コンストラクタです。
     * 
     * @param context:Activity
     */
    public SpotDbManager(Context context) {
        // The context is used for the database paths and for asset access in every later call.
        m_context = context;
    }

    /**
     * APKに同梱しているＤＢを使う準備をします。
     * 
     * <p>
     * 初回のみ、APKに同梱しているＤＢをアプリ内のDBエリアにコピーします。<br>
     * その後は、通常ＤＢとして使用できる状態にします。<br>
     * 同梱ＤＢとバージョンが異なる場合は、上書きコピーし、更新後のＤＢとして使用できる状態にします。<br>
     * </p>
     * 
     * @exception Exception DBコピーに失敗しました。
     */
    public void createDatabase() throws Exception {
        /* リゾート情報DBのチェック */
        boolean resort_exist = checkDatabase(RESORT_DB_NAME);
        // An existing file is reused only when the saved version equals the bundled one, so a
        // changed bundled version forces a fresh extraction.
        if (resort_exist == true) {
            String resort_version = Ride100daysPref.getResortDbVersion();
            if (resort_version.equals(AppConfig.getDefaultResortDbVersion())) {
                LogUtil.d(TAG, "DB(resort) version match.[" + resort_version + "]");
            }
            else {
                LogUtil.d(TAG, "DB(resort) version unmatch.[cur:" + resort_version + "]"
                        + "[bundle:" + AppConfig.getDefaultResortDbVersion() + "]");
                // A version mismatch is treated as a missing file, which sends it through the copy
                // branch below and the version update at the end.
                resort_exist = false;
            }
        }

        if (resort_exist == true) {
            LogUtil.d(TAG, "DB(resort) Exist");
        }
        else {
            // The saved version is cleared before extraction, so an extraction that throws does
            // not leave the old version recorded against a replaced or partly written file.
            try {
                // バージョン情報をクリア
                Ride100daysPref.setResortDbVersion("");
                // ＤＢ解凍
                copyDatabase(SRC_RESORT_DB_NAME, RESORT_DB_NAME);
            }
            catch (Exception e) {
                // Rethrowing ends createDatabase here, so the dealer check and the version update
                // are skipped when the resort copy fails.
                throw e;
            }
        }

        /* ディーラー情報DBのチェック */
        boolean dealer_exist = checkDatabase(DEALER_DB_NAME);
        if (dealer_exist == true) {
            String dealer_version = Ride100daysPref.getDealerDbVersion();
            if (dealer_version.equals(AppConfig.getDefaultDealerDbVersion())) {
                LogUtil.d(TAG, "DB(dealer) version match.[" + dealer_version + "]");
            }
            else {
                LogUtil.d(TAG, "DB(dealer) version unmatch.[cur:" + dealer_version + "]"
                        + "[bundle:" + AppConfig.getDefaultDealerDbVersion() + "]");
                dealer_exist = false;
            }
        }
        
        if (dealer_exist == true) {
            LogUtil.d(TAG, "DB(dealer) Exist");
        }
        else {
            try {
                // バージョン情報をクリア
                Ride100daysPref.setDealerDbVersion("");
                // ＤＢ解凍
                copyDatabase(SRC_DEALER_DB_NAME, DEALER_DB_NAME);
            }
            catch (Exception e) {
                throw e;
            }
        }
        
        /* ＤＢのバージョン情報を更新 */
        if ((resort_exist == false) || (dealer_exist == false)) {
            try {
                openDatabase();
                if (resort_exist == false) {
                    // 解凍したデータのバージョンを登録
                    Ride100daysPref.setResortDbVersion(getDbVersion(SpotKind.resort));
                }
                if (dealer_exist == false) {
                    // 解凍したデータのバージョンを登録
                    Ride100daysPref.setDealerDbVersion(getDbVersion(SpotKind.dealer));
                }
                closeDatabase();
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * 同梱しているＤＢがコピーされているかを判定します。
     * 
     * <p>
     * 同梱しているＤＢがコピーされているかの判定を行います。
     * </p>
     * 
     * @return 有無：true＝あり、false＝なし
     */
    private boolean checkDatabase(String dbName) {
        SQLiteDatabase checkDB = null;
        // getDatabasePath gives the file in the app's database directory, the same location
        // copyDatabase writes to and openDatabase opens.
        String myPath = m_context.getDatabasePath(dbName).getPath();

        try {
            // A missing or unreadable file makes openDatabase throw SQLiteException, which leaves
            // checkDB null and so reports the database as absent.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e) {
            // データベースはまだ存在していません。
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * テンプレート用DBを指定の場所へコピーします。
     * 
     * <p>
     * アプリインストールディレクトリのassetsからＤＢ保存先のフォルダへzipしたデータベースをコピーします。
     * </p>
     * 
     * @exception Exception ストリームの読み書きに失敗しました。
     */
    private void copyDatabase(String assetsSrcPath, String dbName) throws Exception {
        // The database directory is created first, since it may not exist yet. The zip is
        // extracted into it, and the file name comes from the zip entry rather than dbName: an
        // entry named resort.db is written as resort, the name getDatabasePath(RESORT_DB_NAME)
        // looks up.
        try {
            // ＤＢ保存先のファイル
            File outDir = new File(m_context.getDatabasePath(dbName).toString());
            // フォルダの作成（すでに存在していれば無視される）
            outDir.getParentFile().mkdirs();
            // アセットファイルを解凍
            extractZipFiles(outDir.getParent(), assetsSrcPath);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * ＤＢを読み取り専用で開きます。
     * 
     */
    public void openDatabase() throws Exception {
        // Calling this while a handle is open does nothing, so repeated calls share one
        // connection.
        if (m_db == null) {
            // リゾート情報DBをオープン
            String path = m_context.getDatabasePath(RESORT_DB_NAME).getPath();
            m_db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY);
    
            // ディーラー情報DBをアタッチ
            path = m_context.getDatabasePath(DEALER_DB_NAME).getPath();
            try {
                // Attaching under the schema name dealer lets one read-only connection query both
                // files.
                m_db.execSQL("attach database '" + path + "' as " + DEALER_DB_NAME);
            }
            catch (Exception e) {
                // On attach failure, the half-opened handle is closed and m_db reset, so getDb
                // keeps returning null and a later call can retry from the start.
                m_db.close();
                m_db = null;
                throw e;
            }
        }
    }

    /**
     * ＤＢを閉じます。
     * 
     */
    public void closeDatabase() throws SQLException {
        // Resetting m_db lets openDatabase open again and makes getDb return null, so SpotDb
        // queries return null instead of using a closed handle.
        if (m_db != null) {
            m_db.close();
            m_db = null;
        }
    }

    /**
     * ＤＢを取得します。
     * 
     * @return DBオブジェクト
     */
    public SQLiteDatabase getDb() {
        return m_db;
    }

    /**
     * バージョンを取得します。
     * 
     * @return バージョン
     */
    public String getDbVersion(SpotKind spotKind) {
        // Null is returned when the database is not open, the kind has no version table, the table
        // has no row, or the query throws.
        String dbVersion = null;

        // ＤＢオブジェクト取得
        SQLiteDatabase db = getDb();
        if (db != null) {
            // DBのバージョンテーブルを選択
            String tbl_name = null;
            if (spotKind == SpotKind.resort) {
                tbl_name = RESORT_VERSION_TBL;
            }
            else if (spotKind == SpotKind.dealer) {
                tbl_name = DEALER_VERSION_TBL;
            }
            else {
                return dbVersion;
            }

            // SQL文作成
            String sql = "select ";
            sql += COL_VER;
            sql += " from " + tbl_name;

            // SELECT実行
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    dbVersion = c.getString(c.getColumnIndex(COL_VER));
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
            LogUtil.d(TAG, "DB version:" + tbl_name + "[" + dbVersion + "]");
        }
        return dbVersion;
    }

    /**
     * アセットファイルを外部ディレクトリに解凍します。
     * 
     * @param dest 外部ディレクトリ
     * @param zipName ＺＩＰアセットファイル名
     * @exception Exception ファイル読み込み失敗時に発生
     */
    private void extractZipFiles(String dest, String zipName) throws Exception {
        InputStream is = null;
        FileOutputStream fileOut = null;
        try {
            // assetsのデータを読み込む
            AssetManager am = m_context.getAssets();
            is = am.open(zipName, AssetManager.ACCESS_STREAMING);
            ZipInputStream zipInputStream = new ZipInputStream(is);
            // Only the first entry of the archive is extracted; any later entries are ignored.
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            String name = zipEntry.getName();
            // エントリ名の最初の"."より前の部分を出力ファイル名とする。
            String[] zipFiles = name.split("\\.");
            LogUtil.d(TAG, "extractZipFiles:-->[" + name + "]->[" + zipFiles[0] + "]");

            // 外部ディレクトリへファイルを書き出す
            fileOut = new FileOutputStream(dest + "/" + zipFiles[0]);
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            int len;
            // read returns -1 at the end of the current entry and may return fewer bytes than the
            // buffer holds, so only len bytes are written on each pass.
            while ((len = zipInputStream.read(buf, 0, DEFAULT_BUFFER_SIZE)) > -1) {
                fileOut.write(buf, 0, len);
            }
            fileOut.close();
            zipInputStream.closeEntry();
            zipInputStream.close();
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // 失敗時も閉じる(閉じ済みなら何もしない)
            if (fileOut != null) {
                // Closing a stream that was already closed above has no effect, so this close
                // matters only when an exception skipped the earlier one.
                fileOut.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }
}
