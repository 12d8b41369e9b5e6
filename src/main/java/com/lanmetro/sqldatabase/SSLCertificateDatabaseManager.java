package com.lanmetro.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of accepted server certificates, one row per accepted certificate:
 * _id, server_uid, issuer_dn, not_after, not_before, subject_dn, public_key.
 */
public class SSLCertificateDatabaseManager extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "sslcertificate";

	public SSLCertificateDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "server_uid TEXT, issuer_dn TEXT, not_after TEXT, not_before TEXT, "
				+ "subject_dn TEXT, public_key TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public Cursor query() {
		return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "_id");
	}

	public Cursor query(String serverUid) {
		return getReadableDatabase().query(TABLE_NAME, null, "server_uid = ?",
				new String[] { serverUid }, null, null, "_id");
	}

	public void insert(ContentValues values) {
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Writes the values over row oldId; with deleteOldCert the old row is dropped and the values
	 * go into a new row.
	 */
	public void update(ContentValues values, String oldId, boolean deleteOldCert) {
		if (deleteOldCert) {
			delete(oldId);
			insert(values);
		} else {
			getWritableDatabase().update(TABLE_NAME, values, "_id = ?", new String[] { oldId });
		}
	}

	public void delete(String id) {
		getWritableDatabase().delete(TABLE_NAME, "_id = ?", new String[] { id });
	}
}
