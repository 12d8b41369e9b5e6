/*
 * Keeps per-file records in the fileinfolist table, identified by server_id and FileName, and
 * stamps a time_used text on writes so reads can list the most recently used rows first. Each
 * write method opens the writable database, runs one delete, insert or update, and closes it
 * again. Every query goes through query(serverId, fileName), which returns an open Cursor that the
 * caller must close; the two count helpers close theirs themselves.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_FileInfoListDatabaseManager extends QCL_SQLiteDatabaseManager {

	public QCL_FileInfoListDatabaseManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public QCL_FileInfoListDatabaseManager(Context context) {
		// Passes the superclass default database name, no cursor factory and schema version 4.
		super(context, getDefaultDatabaseName(context), null, 4);
	}

	//刪除資料
	public void deleteByFileName(String fileName){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("fileinfolist", "FileName=?", new String[]{fileName});
		db.close();
	}
	
	public void deleteByServerID(String serverID){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("fileinfolist", "server_id=?", new String[]{serverID});
		db.close();
	}
	
	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("fileinfolist", null, null);
		db.close();
	}
	
	public void delete(String serverID, String fileName){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("fileinfolist", "server_id=? and FileName=?", new String[]{serverID, fileName});
		db.close();
	}
	
	/**
	 * Writes time_used into the caller's ContentValues before inserting, replacing any value the
	 * caller put there.
	 */
	public void insert(ContentValues values){
		values.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.insert("fileinfolist", null, values);
		db.close();		
	}
	
	public void update(ContentValues values, String FileName){
		values.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();		
		db.update("fileinfolist", values, "FileName=?", new String[]{FileName});
		db.close();
	}
	
	public void update(ContentValues values, String serverID, String FileName){
		values.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();		
		db.update("fileinfolist", values, "server_id=? and FileName=?", new String[]{serverID, FileName});
		db.close();
	}
	
	/**
	 * With Updatetime false the row keeps its old time_used unless values itself carries one.
	 */
	public void update(ContentValues values, String FileName, boolean Updatetime){
		if(Updatetime)
			values.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();		
		db.update("fileinfolist", values, "FileName=?", new String[]{FileName});
		db.close();
	}
	
	public void update(ContentValues values, String serverID, String FileName, boolean Updatetime){
		if(Updatetime)
			values.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();		
		db.update("fileinfolist", values, "server_id=? and FileName=?", new String[]{serverID, FileName});
		db.close();
	}

	//撈出資料庫資料
	public Cursor queryAll(){
		return query(null, null);
	}
	
	public Cursor query(String serverId){
		return query(serverId, null);
	}
	
	public Cursor queryByFileName(String fileName){
		return query(null, fileName);
	}
	
	/**
	 * A null argument means no filter on that column, and the null pattern picks one of four where
	 * clauses; both null returns every row. Ordering by time_used DESC works on text because the
	 * yyyy-MM-dd HH:mm:ss format is zero-padded with the largest unit first, so string order
	 * matches time order.
	 */
	public Cursor query(String serverId, String fileName){
		SQLiteDatabase db = getReadableDatabase();		
		if(serverId == null && fileName == null)
			return db.query("fileinfolist", null, null, null, null, null, "time_used DESC");
		else if(serverId != null && fileName == null)
			return db.query("fileinfolist", null, "server_id=?", new String[]{serverId}, null, null, "time_used DESC");
		else if(serverId == null && fileName != null)
			return db.query("fileinfolist", null, "FileName=?", new String[]{fileName}, null, null, "time_used DESC");
		else
			return db.query("fileinfolist", null, "server_id=? and FileName=?", new String[]{serverId, fileName}, null, null, "time_used DESC");
	}
	
	/**
	 * Counts rows by opening a full query cursor; any exception is printed and the count stays 0.
	 */
	public int getAllFileInfoListDataCount(){
		int count=0;
		Cursor cursor = null;
		try {
			cursor = query(null, null);
			if(cursor!=null)
				count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	
	public int getFileInfoListDataCountByServerID(String serverID){
		int count=0;
		Cursor cursor = null;
		try {
			cursor = query(serverID, null);
			if(cursor!=null)
				count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call because that class is not thread-safe; the result
	 * uses the default time zone and is precise to the second.
	 */
	private String getDateTimeNow(){
		SimpleDateFormat sdfNowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowtime = new Date();			
		return sdfNowTime.format(nowtime);
	}

}
