/*
 * Keeps a list of monitor-folder server ids in a MonitorFolderServer table, each stamped with the
 * time it was last written, and reads them back newest first. Each write opens a writable
 * database, runs one statement and closes it. Unlike the history manager, these methods catch no
 * exceptions, so failures reach the caller. Only getMonitorFolderServerDataCount handles errors
 * itself, returning 0.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_MonitorFolderServerDatabaseManager extends QCL_SQLiteDatabaseManager {



  public QCL_MonitorFolderServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    synchronized (mDatabaseLock) {
      db.execSQL("CREATE TABLE if not exists MonitorFolderServer (_id INTEGER primary key autoincrement," +
              " MonitorFolderServerID text not null," +
              " time_used DATETIME not null" +
              ");");
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    synchronized (mDatabaseLock) {
      // Runs on every open as well as on creation, so the table exists even when the database file
      // already did. IF NOT EXISTS makes the repeat a no-op.
      db.execSQL("CREATE TABLE if not exists MonitorFolderServer (_id INTEGER primary key autoincrement," +
              " MonitorFolderServerID text not null," +
              " time_used DATETIME not null" +
              ");");
    }
  }

  public void deleteAll() {
    SQLiteDatabase db = getWritableDatabase();
    // A null where-clause and null arguments delete every row.
    db.delete("MonitorFolderServer", null, null);
    db.close();
  }

  public void delete(String server_id) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete("MonitorFolderServer", "MonitorFolderServerID=?", new String[]{server_id});
    db.close();
  }

  public void insert(ContentValues cv) {
    // Overwrites any time_used in the caller's ContentValues with the current time, moving the row
    // to the front of query().
    cv.put("time_used", getDateTimeNow());
    SQLiteDatabase db = getWritableDatabase();
    db.insert("MonitorFolderServer", null, cv);
    db.close();
  }

  public void update(ContentValues cv, String server_id) {
    cv.put("time_used", getDateTimeNow());
    SQLiteDatabase db = getWritableDatabase();
    db.update("MonitorFolderServer", cv, "MonitorFolderServerID=?", new String[]{server_id});
    db.close();
  }

  public void update(ContentValues cv, String uniqueId, boolean use_time_used) {
    // When false, time_used is left alone, so the row keeps its place in query()'s newest-first
    // order.
    if (use_time_used) {
      cv.put("time_used", getDateTimeNow());
    }
    SQLiteDatabase db = getWritableDatabase();
    db.update("MonitorFolderServer", cv, "MonitorFolderServerID=?", new String[]{uniqueId});
    db.close();
  }


  public Cursor query() {
    return query(null);
  }

  public Cursor query(String server_id) {
    // The caller owns the returned Cursor and must close it.
    SQLiteDatabase db = getReadableDatabase();

    if (server_id == null) {
      return db.query("MonitorFolderServer", null, null, null, null, null, "time_used DESC");
    } else {
      return db.query("MonitorFolderServer", null, "MonitorFolderServerID=?", new String[]{server_id}, null, null, "time_used DESC");
    }
  }

  public int getMonitorFolderServerDataCount() {
    Cursor cursor = null;
    int count = 0;
    try {
      // Counts every row. Any exception gives 0, and the finally block closes the cursor either
      // way.
      cursor = query(null);
      if (null != cursor) {
        count = cursor.getCount();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }
    return count;
  }

  private String getDateTimeNow() {
    // The fixed-width, zero-padded format makes text order match time order, which the time_used
    // DESC sort depends on.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    return dateFormat.format(date);
  }
}
