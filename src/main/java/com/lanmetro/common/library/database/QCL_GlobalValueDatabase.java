/*
 * Defines the globalvalue table, which holds integer version numbers for several data areas, and
 * carries its rows across a schema change in two steps. beforeUpgradeVersion copies every row into
 * the caller's list of maps and then drops the table; afterUpgradeVersion recreates the table from
 * CREATE_TABLE_SQL and inserts one row per map. The same list must be passed to both calls, in
 * that order, or the old rows are lost. Columns missing from the old table are filled with 0 when
 * the rows go back in.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_GlobalValueDatabase implements QCL_IDatabaseInterface {

	/**
	 * Each column is copied only when getColumnIndex finds it, so a table from an older schema
	 * still migrates; _id is never copied, so reinserted rows get new ids. Returns true only when
	 * both the read and the drop succeed.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> Values) {
		boolean bReturn = false;
		if (database != null && Values != null) {
			Cursor cursor = null;
			try {
				cursor = database.query(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, null, null, null, null, null, null);
				// An empty table skips the loop but is still dropped, and the call returns true
				// with nothing added to Values.
				if (cursor != null && cursor.moveToFirst()) {
					do {
						HashMap<String, Object> data = new HashMap<String, Object>();
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION)));
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION)));
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION)));
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION)));
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION)));
						if(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION)!=-1)
							data.put(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION, cursor.getInt(cursor.getColumnIndex(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION)));
						Values.add(data);
						// Advancing before the isAfterLast test ends the loop right after the last
						// row.
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
				// The drop runs only after all rows are read; an exception before it leaves the
				// table in place and the result false.
				String sql = "DROP TABLE IF EXISTS " + QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE;
				database.execSQL(sql);
				bReturn = true;
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return bReturn;
	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> Values) {
		boolean bReturn = false;
		if (database != null && Values != null) {
			// Runs outside the try, so a failure to create the table is thrown to the caller
			// rather than logged; if not exists makes the statement harmless when the table is
			// still there.
			database.execSQL(QCL_GlobalValueDatabase.CREATE_TABLE_SQL);
			try {
				if(Values!=null&&Values.size()>0){
					for(int i = 0; i < Values.size(); ++i){
						HashMap<String, Object> data = Values.get(i);
						ContentValues values = new ContentValues();
						// Each column defaults to 0 when its key is absent, which the NOT NULL
						// columns need for the insert to succeed; for example, a map read from a
						// table without monitor_server_version yields a row with 0 in that column.
						int global_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION) != null)
							global_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION);		
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_GLOBAL_VERSION, global_version);
						int security_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION) != null)
							security_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION);		
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_SECURITY_VERSION, security_version);
						int serverlist_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION) != null)
							serverlist_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION);
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_DATABASE_VERSION, serverlist_version);
						int transfer_status_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION) != null)
							transfer_status_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION);
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_TRANSFER_STATUS_VERSION, transfer_status_version);
						int offline_file_info_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION) != null)
							offline_file_info_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION);
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION, offline_file_info_version);
						int monitor_server_version = 0;
						if(data.get(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION) != null)
							monitor_server_version = (Integer)data.get(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION);
						values.put(QCL_GlobalValueDatabase.COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION, monitor_server_version);
						// The row id returned by insert is not used; bReturn becomes false only
						// when an exception is thrown.
						database.insert(QCL_GlobalValueDatabase.TABLENAME_GLOBALVALUETABLE, null, values);
					}
				}
				bReturn = true;
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		return bReturn;
	}
	
	public static final String TABLENAME_GLOBALVALUETABLE = "globalvalue";

	/**
	 * Autoincrement key; the manager's setters locate their target row through this id.
	 */
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_GLOBAL_VERSION = "global_version";
	public static final String COLUMNNAME_SECURITY_VERSION = "security_version";
	public static final String COLUMNNAME_DATABASE_VERSION = "database_version";
	public static final String COLUMNNAME_TRANSFER_STATUS_VERSION = "transfer_status_version";
	public static final String COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION = "offline_file_info_database_version";
	public static final String COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION = "monitor_server_version";

	/**
	 * The security, database, transfer-status and offline-file-info columns are NOT NULL with no
	 * default, so every insert must supply them; global_version and monitor_server_version default
	 * to 0.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_GLOBALVALUETABLE + " ("
			+ COLUMNNAME_ID	+ " INTEGER" + " primary key autoincrement, "
			+ COLUMNNAME_GLOBAL_VERSION	+ " INTEGER" + " default 0, "
			+ COLUMNNAME_SECURITY_VERSION + " INTEGER" + " not null, "
			+ COLUMNNAME_DATABASE_VERSION	+ " INTEGER" + " not null, "
			+ COLUMNNAME_TRANSFER_STATUS_VERSION + " INTEGER" + " not null, "
			+ COLUMNNAME_OFFLINE_FILE_INFO_DATABASE_VERSION + " INTEGER" + " not null, "
			+ COLUMNNAME_MONITOR_SERVER_DATABASE_VERSION	+ " INTEGER" + " default 0" + ");";
}
