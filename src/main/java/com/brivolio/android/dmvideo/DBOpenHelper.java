/*
 * Stores favourite apps, cached video entries and per-thread download progress in one SQLite
 * database, reached through a single process-wide helper. getInstance builds that helper once, and
 * the favor and video-cache methods that read the static instance field need it to have run first.
 * A video_cache row carries a status, a total size (fsize) and a downloaded size (csize). down_log
 * holds one downloaded length per thread of a vid: saveLog inserts these rows, updateLog
 * overwrites them, getLogData reads them back and deleteLog clears them. A version change drops
 * and recreates every table, so all stored rows are lost.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBOpenHelper extends SQLiteOpenHelper {
    final static String DBNAME = "vdb.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops all three tables.
     */
    private final static int VERSION = 2;
    /**
     * Set only by getInstance; while it is still null, the methods that read it fail with a
     * NullPointerException.
     */
    private static DBOpenHelper instance = null;

    private DBOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two helpers; only the
     * context from the first call is used.
     */
    public static synchronized DBOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBOpenHelper(context);
        }
        return instance;
    }

    /**
     * In video_cache, csize defaults to 0 so a new row starts with nothing downloaded; down_log
     * has no unique constraint on (vid, threadid).
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //favor table.
        db.execSQL("CREATE TABLE IF NOT EXISTS favor(app_name varchar(255) primary key, img varchar(255),  title varchar(255))");
        //video cache table
        db.execSQL("CREATE TABLE IF NOT EXISTS video_cache(vid BIGINT NOT NULL primary key, " +
                "title VARCHAR(255), addr VARCHAR(255), sid integer, season_name VARCHAR(255), status TINYINT NOT NULL, " +
                "type TINYINT, fsize BIGINT, csize BIGINT DEFAULT 0," +
                "app_title VARCHAR(255) not null, app_name VARCHAR(255) not null)");
        //video download task log table
        db.execSQL("CREATE TABLE IF NOT EXISTS down_log (id integer primary key autoincrement, vid integer, threadid INTEGER, downlength INTEGER)");
    }

    /**
     * oldVersion and newVersion are ignored, so every upgrade drops all data whatever versions are
     * involved.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists favor");
        db.execSQL("drop table if exists video_cache");
        db.execSQL("drop table if exists down_log");
        // Reusing onCreate gives an upgraded database the same schema as a fresh install.
        onCreate(db);
    }

    //favor table
    public void insertFavorData(String[] fields) {
        // The insert names no columns, so fields must hold app_name, img and title in that order;
        // a duplicate app_name breaks the primary key, and the exception is printed while the
        // existing row stays.
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            db.execSQL("insert into favor values(?,?,?)", fields);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delFavorData(String str) {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from favor where app_name=?", new String[]{str});
    }

    /**
     * Since app_name is the primary key, at most one row matches.
     */
    public boolean checkFavor(String appName) {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from favor where app_name=?", new String[]{appName});
        boolean flag = false;
        if (cursor.getCount() > 0) {
            flag = true;
        }
        cursor.close();
        return flag;
    }

    /**
     * An empty table yields an empty list.
     */
    public ArrayList<HashMap<String, Object>> getFavor() {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from favor", null);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("app_name", cursor.getString(cursor.getColumnIndexOrThrow("app_name")));
                map.put("img", cursor.getString(cursor.getColumnIndexOrThrow("img")));
                map.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
                // up_status has no column behind it; each entry starts with an empty string under
                // this key.
                map.put("up_status", "");
                list.add(map);
            }
        }
        cursor.close();
        return list;
    }

    //video cache table
    public int getVideoCacheStatus(int vid) {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select status from video_cache where vid = ?", new String[]{vid + ""});
        // 0 is also returned when no row exists for vid, so a missing video cannot be told from
        // status 0.
        int status = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
        cursor.close();
        return status;
    }

    /**
     * obs must hold 10 values in the column order below, with fsize before status; csize is left
     * at its default of 0, and a duplicate vid is printed rather than thrown.
     */
    public void setVideoCache(Object[] obs) {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            db.execSQL("insert into video_cache (vid,title,addr,sid,season_name,fsize," +
                    "status,type,app_title,app_name) values(?,?,?,?,?,?,?,?,?,?)", obs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteVideoCacheById(int vid) {
        DBOpenHelper dbHelper = DBOpenHelper.instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the cache row goes; down_log rows for this vid stay until deleteLog.
        db.execSQL("delete from video_cache where vid = ?", new Object[]{vid});
    }

    /**
     * whereStr is appended after a space, so it must be empty (every row) or a clause such as
     * "where status = 1".
     */
    public ArrayList<Map<String, Object>> getCacheItem(String whereStr) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from video_cache " + whereStr, null);
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("vid", cursor.getInt(cursor.getColumnIndexOrThrow("vid")));
            map.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            map.put("season_name", cursor.getString(cursor.getColumnIndexOrThrow("season_name")));
            map.put("fsize", cursor.getInt(cursor.getColumnIndexOrThrow("fsize")));
            map.put("csize", cursor.getInt(cursor.getColumnIndexOrThrow("csize")));
            map.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            map.put("addr", cursor.getString(cursor.getColumnIndexOrThrow("addr")));
            map.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            map.put("sid", cursor.getInt(cursor.getColumnIndexOrThrow("sid")));
            map.put("app_title", cursor.getString(cursor.getColumnIndexOrThrow("app_title")));
            map.put("app_name", cursor.getString(cursor.getColumnIndexOrThrow("app_name")));
            list.add(map);
        }

        cursor.close();

        return list;
    }

    /**
     * Takes whereStr in the same form as getCacheItem and returns the number of matching rows.
     */
    public int getCacheItemCount(String whereStr) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from video_cache " + whereStr, null);
        int cout = 0;
        if (cursor != null) {
            cout = cursor.getCount();
        }
        cursor.close();
        return cout;
    }

    public ArrayList<Map<String, Object>> getCachedGroup() {
        SQLiteDatabase db = getReadableDatabase();
        // For example, three rows with status 1 and app_title "A" give one map holding app_title
        // "A" and count 3.
        Cursor cursor = db.rawQuery("select app_title, count(vid) count from video_cache where status = 1 group by app_title", null);
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("count", cursor.getInt(cursor.getColumnIndexOrThrow("count")));
            map.put("app_title", cursor.getString(cursor.getColumnIndexOrThrow("app_title")));
            list.add(map);
        }
        cursor.close();
        return list;
    }

    public ArrayList<Map<String, Integer>> getCachedInfo(String app_title) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns vid and type for the status-1 rows of one app_title only.
        Cursor cursor = db.rawQuery("select vid, type from video_cache where status = 1 and app_title=?", new String[]{app_title});
        ArrayList<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
        while (cursor.moveToNext()) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("vid", cursor.getInt(cursor.getColumnIndexOrThrow("vid")));
            map.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            list.add(map);
        }
        cursor.close();
        return list;
    }

    public void updateStatus(int vid, int status) {
        SQLiteDatabase db = getReadableDatabase();
        // If no row has this vid, nothing changes and no error is raised.
        db.execSQL("update video_cache set status = ? where vid = ?", new Object[]{status, vid});
    }

    /**
     * Writes the total size into fsize; exceptions are printed, not thrown.
     */
    public void updateM3u8Size(int vid, int m3u8size) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("update video_cache set fsize = ? where vid = ?", new Object[]{m3u8size, vid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the downloaded size in csize.
     */
    public void update(int vid, int downloadsize) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update video_cache set csize=? where vid=?", new Object[]{downloadsize, vid});
    }

    public void deleteLog(int vid) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from down_log where vid=?", new Object[]{vid});
    }

    /**
     * Builds a map from threadid to downlength, reading by position in the order of the select
     * list; if a thread has two rows, the later row read wins.
     */
    public Map<Integer, Integer> getLogData(int vid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select threadid, downlength from down_log where vid=?", new String[]{vid + ""});
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        while (cursor.moveToNext()) {
            map.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return map;
    }

    /**
     * One row is inserted per entry, and calling this twice for the same vid duplicates rows, so
     * existing threads go through updateLog.
     */
    public void saveLog(int vid, Map<Integer, Integer> map) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                db.execSQL("insert into down_log(vid, threadid, downlength) values(?,?,?)",
                        new Object[]{vid + "", entry.getKey(), entry.getValue()});
            }
            // Reached only if every insert succeeded; endTransaction in finally commits then and
            // otherwise rolls back all the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An entry with no matching row updates nothing and is skipped without error, so saveLog must
     * have inserted it first.
     */
    public void updateLog(int vid, Map<Integer, Integer> map) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                db.execSQL("update down_log set downlength=? where vid=? and threadid=?",
                        new Object[]{entry.getValue(), vid + "", entry.getKey()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
