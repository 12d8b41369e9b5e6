/*
 * Manages the globalvalue table as a record of version numbers and works on its first row.
 * onCreate creates that table, and onOpen makes sure an uploadinfotable exists each time the
 * database opens. initGlobalTableValue seeds a row of zeros when the table is empty, or adds a
 * missing global_version column. After that, each update method finds the first row's _id through
 * getGlobalValueId and rewrites one column of that row, and each get method reads one column from
 * the first row. Write failures are logged and the helper is closed, so errors are not thrown to
 * the caller.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

public class QCL_GlobalValueDatabaseManager extends QCL_SQLiteDatabaseManager {

	public QCL_GlobalValueDatabaseManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public QCL_GlobalValueDatabaseManager(Context context) {
		// Passes the superclass default database name and schema version 4.
		super(context, getDefaultDatabaseName(context), null, 4);
	}
	
	/**
	 * Create table 首次產生Table
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// mDatabaseLock comes from the superclass, so table creation here is serialized with any
		// other code that holds that lock.
		synchronized (mDatabaseLock) {
			db.execSQL(QCL_GlobalValueDatabase.CREATE_TABLE_SQL);
		}
	}
	
	/**
	 * Make sure the upload info table exists
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// onOpen runs on every open, not only the first, so uploadinfotable is added even to an
		// existing database that lacks it; if not exists turns repeat runs into no-ops.
		synchronized (mDatabaseLock) {
			db.execSQL("CREATE TABLE if not exists uploadinfotable (_id INTEGER primary key autoincrement, server_id text, server_name text, server_host text, server_local_ip text, server_mycloudnas_name text, server_ddns text, server_external_ip text, server_port text, ssl_login text, user_name text, password text, file_size text, source_file_name text, destination_file_name text, from_path text, to_path text, task_status text, task_action text, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, network_policy text, overwrite_policy text, link_id text, image_url text, imageloader_filename text, album_id text, album_name text, file_id text, type text, user_policy text, display_target_path text);");
		}
	}
	
	/**
	 * Version numbers held in code; this class stores only what the update methods are given and
	 * does not read these constants itself.
	 */
	public static final int DATABASE_VERSION = 11;
	public static final int GLOBAL_VALUE_DATABASE_VERSION = 4;
	public static final int SECURITY_VERSION = 1;
	public static final int TRANSFER_STATUS_VERSION = 1;
	public static final int OFFLINE_FILE_INFO_DATABASE_VERSION = 3;
	public static final int MONITOR_SERVER_DATABASE_VERSION = 2;
	
	/**
	 * Call this before the update methods, because they change only an existing row. A null
	 * cursor, which query returns after a failure, is treated like an empty table, so a row with
	 * all six columns set to 0 is inserted; supplying every column satisfies the NOT NULL ones.
	 */
	public void initGlobalTableValue(){
		DebugLog.log("initGlobalTableValue");
		Cursor cursor = null;
		try {
			cursor = query(null);
			if(cursor ==null||cursor.getCount()==0){
				ContentValues values = new ContentValues();
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION, 0);
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION, 0);
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION, 0);
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION, 0);
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION, 0);
				values.put(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION, 0);
				insert(values);
			} else {
				//檢查global_version field
				int columnIndex = cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION);
				if(columnIndex == -1){
					// The added column has no default, so existing rows hold NULL there until the
					// update below writes 0 into every row.
					insertFieldToGlobalValueDatabase(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION);				
					ContentValues values = new ContentValues();
					values.put(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION, 0);
					update(values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Reads the target _id through a second query before updating; with a row whose _id is 1, the
	 * update binds _id=? to "1" and changes only that row. If the table has no row,
	 * getGlobalValueId finds no id and the update matches nothing.
	 */
	public void updateGlobalVersion(int global_version){
		DebugLog.log("updateGlobalVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION, global_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			// Closes the helper's open database after a failure, so the next call opens it again.
			super.close();
		}
	}
	
	public void updateSecurityVersion(int security_version){
		DebugLog.log("updateSecurityVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION, security_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	public void updateDatabaseVersion(int database_version){
		DebugLog.log("updateDatabaseVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION, database_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	public void updateTransferStatusVersion(int transfer_status_version){
		DebugLog.log("updateTransferStatusVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION, transfer_status_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	public void updateOfflineFileInfoDatabaseVersion(int offline_file_info_database_version){
		DebugLog.log("updateOfflineFileInfoDatabaseVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION, offline_file_info_database_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	public void updateMonitorServerDatabaseVersion(int monitor_server_database_version){
		DebugLog.log("updateMonitorServerDatabaseVersion");
		try {
			SQLiteDatabase db = getWritableDatabase();
			String globalId = getGlobalValueId();
			ContentValues values = new ContentValues();
			values.put(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION, monitor_server_database_version);
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalId});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	/**
	 * Returns the _id of the first row the unfiltered query yields, as a String for use as a where
	 * argument; when there is no row or the query fails, no id is found and the setters update
	 * nothing.
	 */
	private String getGlobalValueId(){
		String globalID = "";
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					globalID = String.valueOf(cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_ID)));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return globalID;
	}	
	
	/**
	 * Removes the row whose _id equals globalID; afterwards the getters and setters work on
	 * whichever row the query then returns first, and the getters return 0 if none is left.
	 */
	public void delete(String globalID){
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalID});
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	/**
	 * Inserts values as given; if any NOT NULL column is absent, the row is not added.
	 */
	public void insert(ContentValues values){
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.insert(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, null, values);
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}
	
	/**
	 * Has no where clause, so every row of the table receives values; it is private and used only
	 * by initGlobalTableValue.
	 */
	private void update(ContentValues values){
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.update(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, values, null, null);
			db.close();
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
	}

	public Cursor query(){
		return query(null);
	}
	
	/**
	 * A null globalID returns every row in no set order; otherwise it returns only the row with
	 * the matching _id. Returns null when opening or querying fails, so callers must check for
	 * null, and the caller closes any returned cursor.
	 */
	public Cursor query(String globalID){		
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();	
			if(globalID == null)
				cursor = db.query(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, null, null, null, null, null, null);		
			else
				cursor = db.query(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, null, QCL_GlobalValueDatabase.COLUMNNAME_ID + "=?", new String[]{globalID}, null, null, null);
		} catch (Exception e) {
			DebugLog.log(e);
			super.close();
		}
		return cursor;
	}
	
	/**
	 * Throws on failure, and initGlobalTableValue catches and prints that exception.
	 */
	private void insertFieldToGlobalValueDatabase(String fieldName){
		SQLiteDatabase db = getReadableDatabase();
		String sql = "alter table %s add %s %s";		
		sql = String.format(sql, QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, fieldName, "INTEGER");
		db.execSQL(sql);
	}
	
	/**
	 * Reads global_version from the first row; returns 0 when the table is empty, when the query
	 * returned null, or when reading the column throws.
	 */
	public int getGlobalVersion(){
		int global_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					global_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return global_version;
	}
	
	/**
	 * Same pattern for security_version: the first row's value, or 0 when there is no row.
	 */
	public int getSecurityVersion(){
		int security_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					security_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return security_version;
	}
	
	public int getDatabaseVersion(){
		int database_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					database_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return database_version;
	}
	
	public int getTransferStatusVersion(){
		int transfer_status_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					transfer_status_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return transfer_status_version;
	}
	
	public int getOfflineFileInfoDatabaseVersion(){
		int offline_file_info_database_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					offline_file_info_database_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return offline_file_info_database_version;
	}
	
	/**
	 * Same pattern for monitor_server_version, which a seeded or migrated row holds as 0 until
	 * updateMonitorServerDatabaseVersion writes it.
	 */
	public int getMonitorServerDatabaseVersion(){
		int monitor_server_database_version = 0;
		Cursor cursor = query(null);
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){
					monitor_server_database_version =  cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				cursor.close();
			}
		}		
		return monitor_server_database_version;
	}
}
