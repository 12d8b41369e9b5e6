/*
 * Opens the app's SQLite database through Android's SQLiteOpenHelper and builds its schema. It
 * creates a shared server-list table, plus extra tables picked by the package name that
 * QCL_HelperUtil.getVlinkAppPackageName reports. onCreate and onOpen run the same CREATE TABLE IF
 * NOT EXISTS statements, so tables missing from an existing file are added on every open. Schema
 * creation, opening and closing are serialized on one static lock shared by every instance.
 * Upgrades are handed to QCL_GlobalValueDatabase, and getDefaultDatabaseName maps the package name
 * to one of the file-name constants.
 */
package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses reach the stored context through mContext and the shared lock through mDatabaseLock;
 * the table layout itself is fixed in onCreate and onOpen below.
 */
public class QCL_SQLiteDatabaseManager  extends SQLiteOpenHelper {
	
	/**
	 * Context passed to the constructor, kept for subclasses; this class itself only reads the
	 * package name from it during construction.
	 */
	protected Context mContext = null;
	
	// if Qmail's db version upgrade, please modify this. 
	public static final int DATABASEVERSION_QMAIL = 4;

	// if Qnap's db version upgrade, please modify this.
	public static final int DATABASEVERSION_QNAP = 4;
	
	/**
	 * Database file names; getDefaultDatabaseName returns one of a subset of these, and any of
	 * them can be passed as the name argument of the constructor.
	 */
	public static final String DATABASENAME_QFILE 	= "qfile_universal_db";
	public static final String DATABASENAME_QMUSIC 	= "qmusic_db";
	public static final String DATABASENAME_QPHOTO 	= "qhoto_db";
	public static final String DATABASENAME_QVIDEO 	= "qvideo_db";
	public static final String DATABASENAME_QPHOTOHD 	= "qhotohd_db";
	public static final String DATABASENAME_QMANAGER = "qmanager_universal_db";
	public static final String DATABASENAME_QMANAGERHD = "qmanagerhd_db";
	public static final String DATABASENAME_QSYNC 	= "qsync_db";
	public static final String DATABASENAME_SYNCED_VIEW = "synced_view_db";
	public static final String DATABASENAME_QFILEHD 	= "qfilehd_db";
	public static final String DATABASENAME_QGET = "QG_db";
	public static final String DATABASENAME_QFILE_FUJITSU 	= "fujitsunasexplorer_universal_db";
	public static final String DATABASENAME_QMANAGER_FUJITSU = "fujitsunasmanager_universal_db";
	public static final String DATABASENAME_QFILE_GENERIC 	= "nasfileexplorer_universal_db";
	public static final String DATABASENAME_QMANAGER_GENERIC = "nassystemmanager_universal_db";
	public static final String DATABASENAME_QMEDIA = "qmedia_db";
	public static final String DATABASENAME_QMEDIA_TV = "qmedia_tv_db";
	public static final String DATABASENAME_QNAP = "qnap_db";
	public static final String DATABASENAME_QMAIL = "qmail_db";
	public static final String DATABASENAME_QVR = "qvr_db";
	
	/**
	 * Package name read once in the constructor; onCreate and onOpen compare it case-insensitively
	 * to decide which extra tables to create, so an unmatched name gets only serverlist.
	 */
	private String mAppPackageName 	= "";
	
	/**
	 * Prefix for DebugLog messages written by the retry paths in the two database getters.
	 */
	private static final String TAG = "QCL_SQLiteDatabaseManager - ";
	
	/**
	 * The name, factory and version go straight to SQLiteOpenHelper, which does not open the file
	 * here; the file is opened and the schema built on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public QCL_SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		mAppPackageName = QCL_HelperUtil.getVlinkAppPackageName(context);
	}

	/**
	 * Static, so it is one monitor for the whole process, shared by every instance and subclass
	 * whatever file they open; schema work, close and both getters all hold it.
	 */
	protected volatile static Object mDatabaseLock = new Object(); 
	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs from inside super.getWritableDatabase or super.getReadableDatabase, whose
		// overrides already hold this lock on the same thread; Java monitors are reentrant, so
		// re-entering it here does not deadlock.
		synchronized(mDatabaseLock){
			// Every column marked not null, including all BOOLEAN and INTEGER port and status
			// flags except tv_remote_devices, must be supplied on insert, or SQLite rejects the
			// row.
			db.execSQL("CREATE TABLE if not exists serverlist "
						+ "(_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "
						+ "name text not null, "
						+ "hostip text not null, "
						+ "internetip text, "
						+ "localip text, "
						+ "mycloudnas text, "
						+ "ddns text, "
						+ "login_id text, "
						+ "login_password text, "
						+ "remember_password BOOLEAN not null," +
						"ssl_login BOOLEAN not null," +
						"port INTEGER not null," +
						"system_port INTEGER not null," +
						"system_ssl_port INTEGER not null," +
						"web_port INTEGER not null," +
						"web_ssl_port INTEGER not null," +
						"time_used DATETIME not null," +
						"webdav_port text, " +
						"login_refresh text, " +
						"song_cache_number text, " +
						"photo_auto_upload_path text, " +
						"nas_uid text, " +
						"fw_version text, " +
						"mac0 text, " +
						"mac_list text, " +
						"internal_http_port text, " +
						"internal_https_port text, " +
						"external_http_port text, " +
						"external_https_port text, " +
						"last_connect_address text, " +
						"last_connect_port text, " +
						"already_try_address_list text, " +
						"connect_list text, " +
						"last_connect_type text, " +
						"remember_login_first_priority text, " +
						"use_auto_port BOOLEAN not null," +
						"user_input_internal_port text, " +
						"user_input_external_port text, " +
						"user_input_port_mode INTEGER not null," +
						"model_name text, " +
						"internal_model_name text, " +
						"display_model_name text, " +
						"is_qgenie BOOLEAN not null," +
						"is_guest_login BOOLEAN not null," +
						"login_first_priority text, " +
						"unknown_domainip BOOLEAN not null, " +
						"system_cmd_process_failed BOOLEAN not null, " +
						"user_home BOOLEAN not null, " +
						"qsync BOOLEAN not null, " +
						"qsync_folder BOOLEAN not null, " +
						"qsync_ver text, "+
						"ssl_certificate_stored BOOLEAN not null, " +
						"pair_status INTEGER not null, " +
						"unpair_status INTEGER not null, " +
						"need_to_update_pair_at_next_login BOOLEAN not null, " +
						"qtoken text, " +
						"group_uid text," +
						"tv_remote_devices BOOLEAN, "+
						"is_openin_nas BOOLEAN not null, "+
						"openin_upload_path text, "+
						"has_ssl_login_pass BOOLEAN not null, "+
						"NasUserUid text, "+
						"is_newserver BOOLEAN not null, "+
						"is_support_sleep_mode BOOLEAN not null, " +
						"is_monitorfolder_nas BOOLEAN not null, " +
						"monitorfolder_upload_path text, " +
						"monitorfolder_upload_displaypath text, " +
						"photo_auto_upload_displaypath text, " +
						"openin_upload_displaypath text " +
					");");
			//Set different items for every product.
			if (mAppPackageName.equalsIgnoreCase("com.qnap.qfile")) {

				// The qfile build gets three tables: upload albums, Qsync server ids and the cache
				// list keyed by server_uniqueid; each has its own autoincrement _id.
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable " +
						"(_id INTEGER primary key autoincrement, " +
						"time_used DATETIME not null, " +
						"display_name text not null, " +
						"bucket_id text, " +
						"album_id text" +
						");");
				db.execSQL("CREATE TABLE if not exists QsyncServer " +
						"(_id INTEGER primary key autoincrement, " +
						"QsyncServerID text not null, " +
						"time_used DATETIME not null" +
						");");
				db.execSQL("CREATE TABLE if not exists cachefilelist " +
						"(_id INTEGER primary key autoincrement, " +
						"server_uniqueid text not null, " +
						"file_name text not null, " +
						"nas_file_time text not null, " +
						"cache_file_time text not null" +
						");");

			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qmusic")){
				// Track metadata such as Title, Artist, Year and Tracknumber is stored as text, so
				// sorting by these columns is textual, not numeric.
				db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, server_id text not null, "
						+ "FileName text not null, "
						+ "FileType text not null, "
						+ "Extension text not null, "
						+ "LinkID text, "
						+ "SongID text, "
						+ "ImagePath text, "
						+ "audio_playtime text, "
						+ "Title text, " 
						+ "Artist text, "
						+ "Album text, " 
						+ "Tracknumber text, " 
						+ "Genre text," 
						+ "Year text,"
						+ "favorite text,"
						+ "time_used DATETIME not null);");
			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qphoto") || mAppPackageName.equalsIgnoreCase("com.qnap.qphotohd")){
				// qphoto and qphotohd share the same bgmList layout, holding a display Name and a
				// file Path per row.
				db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
						+ "Name text not null, "
						+ "Path text not null );");
			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qsync")){
				// MonitorServer repeats the serverlist column list exactly, so a row can be copied
				// between the two tables column for column; a column added to one list should be
				// added to the other, here and in onOpen.
				db.execSQL("CREATE TABLE if not exists MonitorServer "
						+ "(_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "
						+ "name text not null, "
						+ "hostip text not null, "
						+ "internetip text, "
						+ "localip text, "
						+ "mycloudnas text, "
						+ "ddns text, "
						+ "login_id text, "
						+ "login_password text, "
						+ "remember_password BOOLEAN not null," +
						"ssl_login BOOLEAN not null," +
						"port INTEGER not null," +
						"system_port INTEGER not null," +
						"system_ssl_port INTEGER not null," +
						"web_port INTEGER not null," +
						"web_ssl_port INTEGER not null," +
						"time_used DATETIME not null," +
						"webdav_port text, " +
						"login_refresh text, " +
						"song_cache_number text, " +
						"photo_auto_upload_path text, " +
						"nas_uid text, " +
						"fw_version text, " +
						"mac0 text, " +
						"mac_list text, " +
						"internal_http_port text, " +
						"internal_https_port text, " +
						"external_http_port text, " +
						"external_https_port text, " +
						"last_connect_address text, " +
						"last_connect_port text, " +
						"already_try_address_list text, " +
						"connect_list text, " +
						"last_connect_type text, " +
						"remember_login_first_priority text, " +
						"use_auto_port BOOLEAN not null," +
						"user_input_internal_port text, " +
						"user_input_external_port text, " +
						"user_input_port_mode INTEGER not null," +
						"model_name text, " +
						"internal_model_name text, " +
						"display_model_name text, " +
						"is_qgenie BOOLEAN not null," +
						"is_guest_login BOOLEAN not null," +
						"login_first_priority text, " +
						"unknown_domainip BOOLEAN not null, " +
						"system_cmd_process_failed BOOLEAN not null, " +
						"user_home BOOLEAN not null, " +
						"qsync BOOLEAN not null, " +
						"qsync_folder BOOLEAN not null, " +
						"qsync_ver text, "+
						"ssl_certificate_stored BOOLEAN not null, " +
						"pair_status INTEGER not null, " +
						"unpair_status INTEGER not null, " +
						"need_to_update_pair_at_next_login BOOLEAN not null, " +
						"qtoken text, " +
						"group_uid text," +
						"tv_remote_devices BOOLEAN, "+
						"is_openin_nas BOOLEAN not null, "+
						"openin_upload_path text, "+
						"has_ssl_login_pass BOOLEAN not null, "+
						"NasUserUid text, "+
						"is_newserver BOOLEAN not null, "+
						"is_support_sleep_mode BOOLEAN not null, " +
						"is_monitorfolder_nas BOOLEAN not null, " +
						"monitorfolder_upload_path text, " +
						"monitorfolder_upload_displaypath text, " +
						"photo_auto_upload_displaypath text, " +
						"openin_upload_displaypath text " +
						");");
			}
		}
	}

	/**
	 * Runs after every successful open, including right after onCreate or onUpgrade. Because each
	 * statement uses IF NOT EXISTS, a file created without some of these tables gains them without
	 * a version bump. An existing table is never altered, though, so a column added to these
	 * strings reaches only newly created tables.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		synchronized(mDatabaseLock){
			// Calls the base onOpen before creating any tables.
			super.onOpen(db);
			// This statement must match the one in onCreate. A mismatch means a fresh install and
			// an existing file can end up with different serverlist columns, depending on which
			// method created the table first.
			db.execSQL("CREATE TABLE if not exists serverlist "
					+ "(_id INTEGER primary key autoincrement, "
					+ "unique_id text not null, "
					+ "pair_id text, "
					+ "name text not null, "
					+ "hostip text not null, "
					+ "internetip text, "
					+ "localip text, "
					+ "mycloudnas text, "
					+ "ddns text, "
					+ "login_id text, "
					+ "login_password text, "
					+ "remember_password BOOLEAN not null," +
					"ssl_login BOOLEAN not null," +
					"port INTEGER not null," +
					"system_port INTEGER not null," +
					"system_ssl_port INTEGER not null," +
					"web_port INTEGER not null," +
					"web_ssl_port INTEGER not null," +
					"time_used DATETIME not null," +
					"webdav_port text, " +
					"login_refresh text, " +
					"song_cache_number text, " +
					"photo_auto_upload_path text, " +
					"nas_uid text, " +
					"fw_version text, " +
					"mac0 text, " +
					"mac_list text, " +
					"internal_http_port text, " +
					"internal_https_port text, " +
					"external_http_port text, " +
					"external_https_port text, " +
					"last_connect_address text, " +
					"last_connect_port text, " +
					"already_try_address_list text, " +
					"connect_list text, " +
					"last_connect_type text, " +
					"remember_login_first_priority text, " +
					"use_auto_port BOOLEAN not null," +
					"user_input_internal_port text, " +
					"user_input_external_port text, " +
					"user_input_port_mode INTEGER not null," +
					"model_name text, " +
					"internal_model_name text, " +
					"display_model_name text, " +
					"is_qgenie BOOLEAN not null," +
					"is_guest_login BOOLEAN not null," +
					"login_first_priority text, " +
					"unknown_domainip BOOLEAN not null, " +
					"system_cmd_process_failed BOOLEAN not null, " +
					"user_home BOOLEAN not null, " +
					"qsync BOOLEAN not null, " +
					"qsync_folder BOOLEAN not null, " +
					"qsync_ver text, "+
					"ssl_certificate_stored BOOLEAN not null, " +
					"pair_status INTEGER not null, " +
					"unpair_status INTEGER not null, " +
					"need_to_update_pair_at_next_login BOOLEAN not null, " +
					"qtoken text, " +
					"group_uid text," +
					"tv_remote_devices BOOLEAN, "+
					"is_openin_nas BOOLEAN not null, "+
					"openin_upload_path text, "+
					"has_ssl_login_pass BOOLEAN not null, "+
					"NasUserUid text, "+
					"is_newserver BOOLEAN not null, "+
					"is_support_sleep_mode BOOLEAN not null, " +
					"is_monitorfolder_nas BOOLEAN not null, " +
					"monitorfolder_upload_path text, " +
					"monitorfolder_upload_displaypath text, " +
					"photo_auto_upload_displaypath text, " +
					"openin_upload_displaypath text " +
					");");

			// Same package branches as onCreate. If a branch is added there but not here, the new
			// tables appear only in freshly created files, not in files that already exist.
			if (mAppPackageName.equalsIgnoreCase("com.qnap.qfile")) {
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable " +
						"(_id INTEGER primary key autoincrement, " +
						"time_used DATETIME not null, " +
						"display_name text not null, " +
						"bucket_id text, " +
						"album_id text" +
						");");
				db.execSQL("CREATE TABLE if not exists QsyncServer " +
						"(_id INTEGER primary key autoincrement, " +
						"QsyncServerID text not null, " +
						"time_used DATETIME not null" +
						");");

				// The third qfile table, cachefilelist, is created here as well as in onCreate.
				db.execSQL("CREATE TABLE if not exists cachefilelist " +
						"(_id INTEGER primary key autoincrement, " +
						"server_uniqueid text not null, " +
						"file_name text not null, " +
						"nas_file_time text not null, " +
						"cache_file_time text not null" +
						");");
			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qmusic")){
				// The qmusic track table, created here as well as in onCreate.
				db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, server_id text not null, "
						+ "FileName text not null, "
						+ "FileType text not null, "
						+ "Extension text not null, "
						+ "LinkID text, "
						+ "SongID text, "
						+ "ImagePath text, "
						+ "audio_playtime text, "
						+ "Title text, " 
						+ "Artist text, "
						+ "Album text, " 
						+ "Tracknumber text, " 
						+ "Genre text," 
						+ "Year text,"
						+ "favorite text,"
						+ "time_used DATETIME not null);");
			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qphoto") || mAppPackageName.equalsIgnoreCase("com.qnap.qphotohd")){
				// The bgmList table shared by qphoto and qphotohd, created here as well as in
				// onCreate.
				db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
						+ "Name text not null, "
						+ "Path text not null );");
			}else if(mAppPackageName.equalsIgnoreCase("com.qnap.qsync")){
				// Identical to the MonitorServer statement in onCreate and to the serverlist
				// column list above.
				db.execSQL("CREATE TABLE if not exists MonitorServer "
					+ "(_id INTEGER primary key autoincrement, "
					+ "unique_id text not null, "
					+ "pair_id text, "
					+ "name text not null, "
					+ "hostip text not null, "
					+ "internetip text, "
					+ "localip text, "
					+ "mycloudnas text, "
					+ "ddns text, "
					+ "login_id text, "
					+ "login_password text, "
					+ "remember_password BOOLEAN not null," +
					"ssl_login BOOLEAN not null," +
					"port INTEGER not null," +
					"system_port INTEGER not null," +
					"system_ssl_port INTEGER not null," +
					"web_port INTEGER not null," +
					"web_ssl_port INTEGER not null," +
					"time_used DATETIME not null," +
					"webdav_port text, " +
					"login_refresh text, " +
					"song_cache_number text, " +
					"photo_auto_upload_path text, " +
					"nas_uid text, " +
					"fw_version text, " +
					"mac0 text, " +
					"mac_list text, " +
					"internal_http_port text, " +
					"internal_https_port text, " +
					"external_http_port text, " +
					"external_https_port text, " +
					"last_connect_address text, " +
					"last_connect_port text, " +
					"already_try_address_list text, " +
					"connect_list text, " +
					"last_connect_type text, " +
					"remember_login_first_priority text, " +
					"use_auto_port BOOLEAN not null," +
					"user_input_internal_port text, " +
					"user_input_external_port text, " +
					"user_input_port_mode INTEGER not null," +
					"model_name text, " +
					"internal_model_name text, " +
					"display_model_name text, " +
					"is_qgenie BOOLEAN not null," +
					"is_guest_login BOOLEAN not null," +
					"login_first_priority text, " +
					"unknown_domainip BOOLEAN not null, " +
					"system_cmd_process_failed BOOLEAN not null, " +
					"user_home BOOLEAN not null, " +
					"qsync BOOLEAN not null, " +
					"qsync_folder BOOLEAN not null, " +
					"qsync_ver text, "+
					"ssl_certificate_stored BOOLEAN not null, " +
					"pair_status INTEGER not null, " +
					"unpair_status INTEGER not null, " +
					"need_to_update_pair_at_next_login BOOLEAN not null, " +
					"qtoken text, " +
					"group_uid text," +
					"tv_remote_devices BOOLEAN, "+
					"is_openin_nas BOOLEAN not null, "+
					"openin_upload_path text, "+
					"has_ssl_login_pass BOOLEAN not null, "+
					"NasUserUid text, "+
					"is_newserver BOOLEAN not null, "+
					"is_support_sleep_mode BOOLEAN not null, " +
					"is_monitorfolder_nas BOOLEAN not null, " +
					"monitorfolder_upload_path text, " +
					"monitorfolder_upload_displaypath text, " +
					"photo_auto_upload_displaypath text, " +
					"openin_upload_displaypath text " +
					");");
			}
		}
	}
	
	/**
	 * Holds both this instance's monitor and the static lock. A close cannot interleave with a
	 * getter or with schema creation running on another thread.
	 */
	@Override
	public synchronized void close() {
		synchronized (mDatabaseLock) {
			// Closes any database object the helper holds open; a later getter call reopens it.
			super.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The helper calls this during an open when the stored version is lower than the
		// constructor's version, for example stored 3 and passed DATABASEVERSION_QNAP 4. The
		// comparison lets the body run only for a real upgrade.
		if(oldVersion < newVersion){
			// The same list object goes to both calls, so afterUpgradeVersion sees whatever
			// beforeUpgradeVersion left in it. afterUpgradeVersion runs only when
			// beforeUpgradeVersion returns true; on false, the upgrade ends with nothing restored.
			QCL_GlobalValueDatabase globalValueDatabase = new QCL_GlobalValueDatabase();
			ArrayList<HashMap<String, Object>> globalValueData = new ArrayList<HashMap<String, Object>>();
			
			if(globalValueDatabase.beforeUpgradeVersion(db, globalValueData)){
				globalValueDatabase.afterUpgradeVersion(db, globalValueData);
			}
		}
		
	}
	
	/**
	 * Makes at most two attempts under the lock. If the first throws, the exception is logged and
	 * the call is retried once. If the exception message contains
	 * DatabaseObjectNotClosedException, the helper is closed first so the retry starts from a
	 * fresh open. If the retry also throws, the method returns null, so callers must check for
	 * null.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		synchronized(mDatabaseLock) {
			SQLiteDatabase db = null;
			try {
				db = super.getReadableDatabase();
			}catch (Exception e) {
				DebugLog.log(e);
				String err = e.getMessage();
				DebugLog.log(TAG + "Exception handle - getReadableDatabase again");
				try {
					// getMessage can be null, hence the null check. For example, if the message is
					// "DatabaseObjectNotClosedException ..." the helper is closed and reopened;
					// with any other message the second attempt runs without closing.
					if (err != null && err.contains("DatabaseObjectNotClosedException")) {
						super.close();
					}
					db = super.getReadableDatabase();
				} catch (Exception e2) {
					DebugLog.log(e2);
				}
			}
			// Null only when both attempts threw; otherwise this is the database from the first or
			// second attempt.
			return db;
		}
	}
	
	/**
	 * Same two-attempt scheme as getReadableDatabase. This is the usual path on which onCreate,
	 * onUpgrade and onOpen run, all inside the lock held here.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		synchronized (mDatabaseLock) {
			SQLiteDatabase db = null;
			try {
				db = super.getWritableDatabase();
			}catch (Exception e) {
				DebugLog.log(e);
				String err = e.getMessage();
				DebugLog.log(TAG + "Exception handle - getWritableDatabase again");
				try {
					// Closing before the retry discards the helper's current database object, so
					// the second attempt performs a full open again.
					if (err != null && err.contains("DatabaseObjectNotClosedException")) {
						super.close();
					}
					db = super.getWritableDatabase();
				} catch (Exception e2) {
					DebugLog.log(e2);
				}
			}
			// Null only when both attempts threw; callers that write must check for it before use.
			return db;
		}
	}

	/**
	 * Static, so it works before any instance exists. It calls getVlinkAppPackageName again for
	 * each comparison and returns on the first case-insensitive match. For example,
	 * "com.qnap.qsync" gives "qsync_db", while "com.qnap.qfile" matches no branch and gives
	 * DATABASENAME_QNAP.
	 */
	public static String getDefaultDatabaseName(Context ctx) {
		String dbName = "";
		if (QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qmusic")) {
			dbName = DATABASENAME_QMUSIC;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qphoto")){
			dbName = DATABASENAME_QPHOTO;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qvideo")){
			dbName = DATABASENAME_QVIDEO;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qphotohd")){
			dbName = DATABASENAME_QPHOTOHD;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qmanager")){
			dbName = DATABASENAME_QMANAGER;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.fujitsu.fujitsumanager")){
			dbName = DATABASENAME_QMANAGER_FUJITSU;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.mynasapp.genericqmanager")){
			dbName = DATABASENAME_QMANAGER_GENERIC;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qmanagerhd")){
			dbName = DATABASENAME_QMANAGERHD;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qsync")){
			dbName = DATABASENAME_QSYNC;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qmail")){
			dbName = DATABASENAME_QMAIL;
		}else if(QCL_HelperUtil.getVlinkAppPackageName(ctx).equalsIgnoreCase("com.qnap.qvrproclient")){
			dbName = DATABASENAME_QVR;
		}
		else{
			// Any package not listed above falls back to the shared QNAP name, so several such
			// apps would use the same file name.
			dbName = DATABASENAME_QNAP;
		}
		return dbName;
	}
}
