package com.lanmetro.common.library.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Upgrade hooks of one table: before the schema changes, the rows are copied out into Values; after
 * it, the table is recreated and the rows are put back. Each returns true on success.
 */
public interface QCL_IDatabaseInterface {

	public boolean beforeUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> Values);

	public boolean afterUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> Values);
}
