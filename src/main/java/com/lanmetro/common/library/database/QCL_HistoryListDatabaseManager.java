/*
 * Keeps a per-server history of text items in a historylist table and returns it newest first.
 * Each write stamps time_used with the current local time as fixed-width text, and reads sort on
 * that column descending, so the stamp sets the order. Each write opens a writable database, runs
 * one statement and closes it. On an exception it logs it and calls super.close() instead of
 * rethrowing. Readers get an open Cursor that they must close.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_HistoryListDatabaseManager extends QCL_SQLiteDatabaseManager {



  public QCL_HistoryListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public QCL_HistoryListDatabaseManager(Context context){
    // Passes the default database name and version 4, the same pair the MonitorServer manager
    // passes.
    super(context,QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,4);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    DebugLog.log("onCreate() called");
    DebugLog.log("mDatabaseLock: " + mDatabaseLock);
    // The DDL runs under the inherited mDatabaseLock, and IF NOT EXISTS makes it harmless when the
    // table is already there.
    synchronized (mDatabaseLock) {
      db.execSQL("CREATE TABLE if not exists historylist (_id INTEGER primary key autoincrement," +
              " server_id text not null," +
              " historyItem text not null," +
              " time_used DATETIME not null" +
              ");");
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    DebugLog.log("onOpen() called");
    DebugLog.log("mDatabaseLock: " + mDatabaseLock);
    // Repeats the create on every open, so the table exists even when the database file was first
    // created without it. IF NOT EXISTS makes the repeat a no-op.
    synchronized (mDatabaseLock) {
      db.execSQL("CREATE TABLE if not exists historylist (_id INTEGER primary key autoincrement," +
              " server_id text not null," +
              " historyItem text not null," +
              " time_used DATETIME not null" +
              ");");
    }
  }

  public void delete(String server_id){
    try {
      SQLiteDatabase db = getWritableDatabase();
      // Removes every row for that server id; matching zero rows is not an error.
      db.delete("historylist", "server_id=?", new String[]{server_id});
      db.close();
    }catch (Exception e){
      DebugLog.log(e);
      super.close();
    }
  }

  public void insert(ContentValues cv){
    try {
      // Changes the caller's ContentValues: any time_used it held is replaced by the current time,
      // so this row comes first in query().
      cv.put("time_used", getDateTimeNow());
      SQLiteDatabase db = getWritableDatabase();
      db.insert("historylist", null, cv);
      db.close();
    }catch (Exception e){
      DebugLog.log(e);
      super.close();
    }
  }

  public void update(ContentValues cv, String server_id){
    try {
      cv.put("time_used", getDateTimeNow());
      SQLiteDatabase db = getWritableDatabase();
      db.update("historylist", cv, "server_id=?", new String[]{server_id});
      db.close();
    }catch (Exception e){
      DebugLog.log(e);
      super.close();
    }
  }

  public void update(ContentValues cv, String server_id, boolean use_time_used){
    try {
      // With false, the stored time_used is kept, so the row keeps its place in the newest-first
      // order.
      if (use_time_used) {
        cv.put("time_used", getDateTimeNow());
      }
      SQLiteDatabase db = getWritableDatabase();
      db.update("historylist", cv, "server_id=?", new String[]{server_id});
      db.close();
    }catch (Exception e){
      DebugLog.log(e);
      super.close();
    }
  }

  public Cursor query(){
    // A null id means no where-clause, so every row is returned.
    return query(null);
  }

  public Cursor query(String server_id){
    Cursor cursor = null;
    try {
      SQLiteDatabase db = getReadableDatabase();
      if (server_id == null) {
        cursor = db.query("historylist", null, null, null, null, null, "time_used DESC");
      } else {
        cursor = db.query("historylist", null, "server_id=?", new String[]{server_id}, null, null, "time_used DESC");
      }
    }catch (Exception e){
      DebugLog.log(e);
      super.close();
    }
    // Null when opening or querying failed; otherwise the caller owns the Cursor and must close
    // it.
    return cursor;
  }


  private String getDateTimeNow() {
    // Zero-padded fields from year to second make the text sort in the same order as the times,
    // which the time_used DESC ordering relies on. The device's default time zone and locale
    // apply.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    return dateFormat.format(date);
  }
}
