/*
 * Manages the MonitorServer table, a wide record of saved server connection settings (addresses,
 * ports, login, pairing and upload paths) keyed by unique_id. It overrides the parent server-list
 * manager's delete, insert, update and query so they act on MonitorServer. It also adds deleteAll,
 * a row count, and an update keyed by nas_uid and NasUserUid. insert and the four-argument update
 * drop keys that are not table columns by checking them against the comma-separated list in
 * getValidFieldList, which has to match the CREATE TABLE text. Writes either stamp or keep
 * time_used, and query sorts on it newest first.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class QCL_MonitorServerDatabaseManager extends QCL_ServerListDatabaseManager {



  public QCL_MonitorServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public QCL_MonitorServerDatabaseManager(Context context){
    // Uses the default database name and version 4, the same pair the history manager passes.
    super(context,QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,4);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    synchronized (mDatabaseLock) {
      // Many columns are NOT NULL without defaults (remember_password, ssl_login, the port
      // columns, the status flags and more). An insert whose ContentValues lacks any of them is
      // rejected by SQLite, and the filter in insert only drops extra keys; it never adds missing
      // ones.
      db.execSQL("CREATE TABLE if not exists MonitorServer (_id INTEGER primary key autoincrement,"+
              " unique_id text not null," +
              " pair_id text," +
              " name text not null," +
              " hostip text not null," +
              " internetip text," +
              " localip text," +
              " mycloudnas text," +
              " ddns text," +
              " login_id text," +
              " login_password text," +
              " remember_password BOOLEAN not null," +
              "ssl_login BOOLEAN not null," +
              "port INTEGER not null," +
              "system_port INTEGER not null," +
              "system_ssl_port INTEGER not null," +
              "web_port INTEGER not null," +
              "web_ssl_port INTEGER not null," +
              "time_used DATETIME not null," +
              "webdav_port text," +
              " login_refresh text," +
              " song_cache_number text," +
              " photo_auto_upload_path text," +
              " nas_uid text," +
              " fw_version text," +
              " mac0 text," +
              " mac_list text," +
              " internal_http_port text," +
              " internal_https_port text," +
              " external_http_port text," +
              " external_https_port text," +
              " last_connect_address text," +
              " last_connect_port text," +
              " already_try_address_list text," +
              " connect_list text," +
              " last_connect_type text," +
              " remember_login_first_priority text," +
              " use_auto_port BOOLEAN not null," +
              "user_input_internal_port text," +
              " user_input_external_port text," +
              " user_input_port_mode INTEGER not null," +
              "model_name text," +
              " internal_model_name text," +
              " display_model_name text," +
              " is_qgenie BOOLEAN not null," +
              "is_guest_login BOOLEAN not null," +
              "login_first_priority text," +
              " unknown_domainip BOOLEAN not null," +
              " system_cmd_process_failed BOOLEAN not null," +
              " user_home BOOLEAN not null," +
              " qsync BOOLEAN not null," +
              " qsync_folder BOOLEAN not null," +
              " qsync_ver text," +
              " ssl_certificate_stored BOOLEAN not null," +
              " pair_status INTEGER not null," +
              " unpair_status INTEGER not null," +
              " need_to_update_pair_at_next_login BOOLEAN not null," +
              " qtoken text," +
              " group_uid text," +
              "tv_remote_devices BOOLEAN," +
              " is_openin_nas BOOLEAN not null," +
              " openin_upload_path text," +
              " has_ssl_login_pass BOOLEAN not null," +
              " NasUserUid text," +
              " is_newserver BOOLEAN not null," +
              " is_support_sleep_mode BOOLEAN not null," +
              " is_monitorfolder_nas BOOLEAN not null," +
              " monitorfolder_upload_path text," +
              " monitorfolder_upload_displaypath text," +
              " photo_auto_upload_displaypath text," +
              " openin_upload_displaypath text" +
              " );");
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    synchronized (mDatabaseLock) {
      // Repeats the create on every open so the table exists even if the database file was made
      // without it. This text, the onCreate text and getValidFieldList must change together.
      db.execSQL("CREATE TABLE if not exists MonitorServer (_id INTEGER primary key autoincrement,"+
              " unique_id text not null," +
              " pair_id text," +
              " name text not null," +
              " hostip text not null," +
              " internetip text," +
              " localip text," +
              " mycloudnas text," +
              " ddns text," +
              " login_id text," +
              " login_password text," +
              " remember_password BOOLEAN not null," +
              "ssl_login BOOLEAN not null," +
              "port INTEGER not null," +
              "system_port INTEGER not null," +
              "system_ssl_port INTEGER not null," +
              "web_port INTEGER not null," +
              "web_ssl_port INTEGER not null," +
              "time_used DATETIME not null," +
              "webdav_port text," +
              " login_refresh text," +
              " song_cache_number text," +
              " photo_auto_upload_path text," +
              " nas_uid text," +
              " fw_version text," +
              " mac0 text," +
              " mac_list text," +
              " internal_http_port text," +
              " internal_https_port text," +
              " external_http_port text," +
              " external_https_port text," +
              " last_connect_address text," +
              " last_connect_port text," +
              " already_try_address_list text," +
              " connect_list text," +
              " last_connect_type text," +
              " remember_login_first_priority text," +
              " use_auto_port BOOLEAN not null," +
              "user_input_internal_port text," +
              " user_input_external_port text," +
              " user_input_port_mode INTEGER not null," +
              "model_name text," +
              " internal_model_name text," +
              " display_model_name text," +
              " is_qgenie BOOLEAN not null," +
              "is_guest_login BOOLEAN not null," +
              "login_first_priority text," +
              " unknown_domainip BOOLEAN not null," +
              " system_cmd_process_failed BOOLEAN not null," +
              " user_home BOOLEAN not null," +
              " qsync BOOLEAN not null," +
              " qsync_folder BOOLEAN not null," +
              " qsync_ver text," +
              " ssl_certificate_stored BOOLEAN not null," +
              " pair_status INTEGER not null," +
              " unpair_status INTEGER not null," +
              " need_to_update_pair_at_next_login BOOLEAN not null," +
              " qtoken text," +
              " group_uid text," +
              "tv_remote_devices BOOLEAN," +
              " is_openin_nas BOOLEAN not null," +
              " openin_upload_path text," +
              " has_ssl_login_pass BOOLEAN not null," +
              " NasUserUid text," +
              " is_newserver BOOLEAN not null," +
              " is_support_sleep_mode BOOLEAN not null," +
              " is_monitorfolder_nas BOOLEAN not null," +
              " monitorfolder_upload_path text," +
              " monitorfolder_upload_displaypath text," +
              " photo_auto_upload_displaypath text," +
              " openin_upload_displaypath text" +
              " );");
    }
  }

  public void deleteAll() {
    SQLiteDatabase db = getWritableDatabase();
    // A null where-clause deletes every saved server row.
    db.delete("MonitorServer", null, null);
    db.close();
  }

  @Override
  public void delete(String server_id) {
    SQLiteDatabase db = getWritableDatabase();
    // The server_id argument is compared with the unique_id column.
    db.delete("MonitorServer", "unique_id=?", new String[]{server_id});
    db.close();
  }

  @Override
  public void insert(ContentValues cv) {
    // Stamped before filtering; time_used is in the valid list, so it survives.
    cv.put("time_used", getDateTimeNow());
    // Drop keys that are not columns of the MonitorServer table
    Set<String> temp = new HashSet<String>();
    // Keys are collected first and removed after the loop, because removing from cv while
    // iterating its keySet can throw ConcurrentModificationException.
    String validation = getValidFieldList();
    for(String fieldName : cv.keySet()){
      // Wrapping both sides in commas forces whole-name matches. Key port finds ",port," and
      // stays, while a key ssl is not found inside ",ssl_login," and is dropped.
      if(!("," + validation + ",").contains("," + fieldName + ",")){
        temp.add(fieldName);
      }
    }
    for(String fieldName : temp){
      cv.remove(fieldName);
    }
    SQLiteDatabase db = getWritableDatabase();
    db.insert("MonitorServer", null, cv);
    db.close();
  }

  private String getValidFieldList(){
    // Must name exactly the MonitorServer columns, comma-separated with no spaces. A column added
    // to CREATE TABLE but not here would be silently stripped by insert and the four-argument
    // update.
    String FieldList = "_id,unique_id,pair_id,name,hostip,internetip,localip,mycloudnas,ddns,login_id,login_password,remember_password,ssl_login,port,system_port,system_ssl_port,web_port,web_ssl_port,time_used,webdav_port,login_refresh,song_cache_number,photo_auto_upload_path,nas_uid,fw_version,mac0,mac_list,internal_http_port,internal_https_port,external_http_port,external_https_port,last_connect_address,last_connect_port,already_try_address_list,connect_list,last_connect_type,remember_login_first_priority,use_auto_port,user_input_internal_port,user_input_external_port,user_input_port_mode,model_name,internal_model_name,display_model_name,is_qgenie,is_guest_login,login_first_priority,unknown_domainip,system_cmd_process_failed,user_home,qsync,qsync_folder,qsync_ver,ssl_certificate_stored,pair_status,unpair_status,need_to_update_pair_at_next_login,qtoken,group_uid,tv_remote_devices,is_openin_nas,openin_upload_path,has_ssl_login_pass,NasUserUid,is_newserver,is_support_sleep_mode,is_monitorfolder_nas,monitorfolder_upload_path,monitorfolder_upload_displaypath,photo_auto_upload_displaypath,openin_upload_displaypath";
    return FieldList;

  }

  @Override
  public void update(ContentValues cv, String server_id) {
    // Overwrites time_used in the caller's ContentValues, so the row moves to the front of
    // query().
    cv.put("time_used", getDateTimeNow());
    SQLiteDatabase db = getWritableDatabase();
    // No column filtering happens here, so every key in cv must be a real column of MonitorServer
    // or the statement fails.
    db.update("MonitorServer", cv, "unique_id=?", new String[]{server_id});
    db.close();
  }

  @Override
  public void update(ContentValues cv, String server_id, boolean use_time_used) {
    // When false, time_used keeps its stored value and the row keeps its position in the
    // newest-first order.
    if (use_time_used) {
      cv.put("time_used", getDateTimeNow());
    }
    SQLiteDatabase db = getWritableDatabase();
    db.update("MonitorServer", cv, "unique_id=?", new String[]{server_id});
    db.close();
  }

  /**
   * Updates the rows whose nas_uid and NasUserUid match the given values, but only after checking
   * that the login_id stored for server_id equals the login_id in cv. A null cv does nothing.
   */
  public void update(ContentValues cv, String server_id, String nas_uid, String nas_user_uid) {
    if (cv != null) {
      String old_login_id = null;
      // login_id is read and then removed, so it serves only for the check and is never written.
      // nas_uid and NasUserUid are removed too, so the columns that select the rows cannot be
      // changed by this call.
      String new_login_id = cv.getAsString("login_id");
      cv.remove("login_id");

      cv.remove("nas_uid");
      cv.remove("NasUserUid");
      Set<String> temp = new HashSet<String>();
      // Uses the same whole-name column filter as insert, with removal after the loop for the same
      // reason.
      String validation = getValidFieldList();
      for(String fieldName : cv.keySet()){
        if(!("," + validation + ",").contains("," + fieldName + ",")){
          temp.add(fieldName);
        }
      }
      for(String fieldName : temp){
        cv.remove(fieldName);
      }

      Cursor cursor = null;
      try {
        // Looks up the row by unique_id and takes the first row's login_id. A missing row or a
        // failed query leaves old_login_id null, which blocks the update.
        cursor = query(server_id);
        if (null != cursor && cursor.moveToFirst()) {
          old_login_id = cursor.getString(cursor.getColumnIndex("login_id"));
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (null != cursor) {
          cursor.close();
        }
      }

      // Only update when the stored login id matches the new one
      if (old_login_id != null && old_login_id.equals(new_login_id)) {
        // Example: stored login admin and cv login admin pass the check. A cv without login_id
        // gives null, which never equals, so nothing is written. The write can change several rows
        // that share the nas_uid and NasUserUid, not only the server_id row, and stamps no
        // time_used.
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = String.format("%s=? and %s=?", "nas_uid",
                "NasUserUid");
        db.update("MonitorServer", cv, whereClause, new String[]{nas_uid, nas_user_uid});
        db.close();
      }
    }
  }

  @Override
  public Cursor query() {
    return query(null);
  }

  @Override
  public Cursor query(String server_id) {
    // Opening the database is outside the try, so a failure there reaches the caller. A failure in
    // the query itself is printed and gives null. The caller owns a returned Cursor and must close
    // it.
    SQLiteDatabase db = getReadableDatabase();
    try {
      if (server_id == null) {
        return db.query("MonitorServer", null, null, null, null, null, "time_used DESC");
      } else {
        return db.query("MonitorServer", null, "unique_id=?", new String[]{server_id}, null, null, "time_used DESC");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public int getDataCount() {
    Cursor cursor = null;
    int count = 0;
    try {
      cursor = query(null);
      // moveToFirst is false on an empty cursor, leaving the count at 0. A null cursor from query
      // also gives 0, and the finally block closes any cursor obtained.
      if (null != cursor && cursor.moveToFirst()) {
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
    // The zero-padded fixed-width format makes text order match time order, which the time_used
    // DESC sort in query relies on. The device's default time zone applies.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    return dateFormat.format(date);
  }
}
