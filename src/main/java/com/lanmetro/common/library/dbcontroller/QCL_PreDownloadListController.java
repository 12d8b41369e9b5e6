/*
 * Stores, for each server id and file name, a NAS file time and a cache file time in cachefile_db.
 * getInstance hands out a single shared instance. Each method opens a new
 * QCL_PreDownloadListDatabaseManager, runs one operation and closes it in a finally block. insert,
 * update, delete and query pass the server unique id and file name to the manager beside any
 * column values, while deleteByServer uses the server id alone. Apart from getInstance, no method
 * is synchronized, so this class does not serialize calls made from several threads.
 */
package com.lanmetro.common.library.dbcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_PreDownloadListDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_PreDownloadInfo;
import com.lanmetro.debugtools.DebugLog;

//store list for tracking file lastmodify in cache
public class QCL_PreDownloadListController {

    public static final String DATABASENAME_CACHEFILE = "cachefile_db";
    public static final int DATABASEVERSION_CACHEFILE = 1;

    private static final String TAG = "[QCL_PreDownloadListController]---";

    //****************************************
    //share instance
    private static QCL_PreDownloadListController sInstance = null;

    private Context context;
    private int databaseVersion = DATABASEVERSION_CACHEFILE;
    private String databaseName = "";

    //*****************************************************************************************
    // Constructor
    private QCL_PreDownloadListController(Context context) {
        this.context = context;
        databaseName = DATABASENAME_CACHEFILE;
        databaseVersion = DATABASEVERSION_CACHEFILE;
    }

    /**
     * Creates the instance on the first call only. A context passed on later calls is ignored, so
     * every caller works with the first call's context. The method is synchronized, so two first
     * calls cannot both create an instance.
     */
    public static synchronized QCL_PreDownloadListController getInstance(Context context) {
        if (sInstance == null) {
            DebugLog.log(TAG + "New instance of QCL_PreDownloadListController is created");
            sInstance = new QCL_PreDownloadListController(context);
        }
        return sInstance;
    }

    /**
     * Writes a record. The server id and file name go both into the values and, as separate
     * arguments, to the manager's insert. Null input returns false, and true means the manager
     * returned without throwing.
     */
    public boolean insert(QCL_PreDownloadInfo cacheInfo) {
        boolean result = false;
        if (null == cacheInfo) {
            return result;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("server_uniqueid", cacheInfo.getmServeruniqueId());
            values.put("file_name", cacheInfo.getFileName());
            values.put("nas_file_time", cacheInfo.getmLastNASFileTime());
            values.put("cache_file_time", cacheInfo.getmLastCacheFileTime());

            QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                cacheFileListDatabaseManager.insert(values, cacheInfo.getmServeruniqueId(), cacheInfo.getFileName());
            } finally {
                cacheFileListDatabaseManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }

    /**
     * Uses the same values and separate key arguments as insert, sent to the manager's update.
     * Null input returns false.
     */
    public boolean update(QCL_PreDownloadInfo cacheInfo) {
        boolean result = false;
        if (null == cacheInfo) {
            return result;
        }
        try {
            ContentValues values = new ContentValues();

            values.put("server_uniqueid", cacheInfo.getmServeruniqueId());
            values.put("file_name", cacheInfo.getFileName());
            values.put("nas_file_time", cacheInfo.getmLastNASFileTime());
            values.put("cache_file_time", cacheInfo.getmLastCacheFileTime());

            QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                cacheFileListDatabaseManager.update(values, cacheInfo.getmServeruniqueId(), cacheInfo.getFileName());
            } finally {
                cacheFileListDatabaseManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }

    /**
     * Wraps the key pair in a bare info object so deletion goes through delete. Null or empty
     * arguments are passed on as they are.
     */
    public boolean deleteByFile(String severUniqueId, String fileName) {
        QCL_PreDownloadInfo info = new QCL_PreDownloadInfo();
        info.setFileName(fileName);
        info.setmServeruniqueId(severUniqueId);
        return delete(info);
    }

    /**
     * Unlike query, this does not reject an empty server id or file name. Only a null info returns
     * false.
     */
    public boolean delete(QCL_PreDownloadInfo info) {
        boolean result = false;
        if (null != info) {
            try {
                QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
                try {
                    cacheFileListDatabaseManager.delete(info.getmServeruniqueId(), info.getFileName());
                } finally {
                    cacheFileListDatabaseManager.close();
                }
                result = true;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return result;
    }

    /**
     * A null or empty server id returns false without opening the database.
     */
    public boolean deleteByServer(String severUniqueId) {
        boolean result = false;
        if (null != severUniqueId && !severUniqueId.isEmpty()) {
            try {
                QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
                try {
                    cacheFileListDatabaseManager.deleteByServer(severUniqueId);
                } finally {
                    cacheFileListDatabaseManager.close();
                }
                result = true;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return result;
    }

    /**
     * Clears the records of every server. It returns true when deleteAll returns without throwing.
     */
    public boolean deleteAll() {
        boolean result = false;

        try {
            QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                cacheFileListDatabaseManager.deleteAll();
            } finally {
                cacheFileListDatabaseManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Returns null only when either key is null or empty. Otherwise the result is never null: a
     * key with no stored row yields a fresh QCL_PreDownloadInfo with no setter called, so callers
     * must check its fields rather than test for null.
     */
    public QCL_PreDownloadInfo query(String serverUniqueId, String fileName) {
        Cursor cursor = null;
        QCL_PreDownloadListDatabaseManager cacheFileListDatabaseManager = null;
        QCL_PreDownloadInfo info = null;
        if (null == serverUniqueId || serverUniqueId.isEmpty() || null == fileName || fileName.isEmpty()) {
            return info;
        }
        info = new QCL_PreDownloadInfo();
        try {
            cacheFileListDatabaseManager = new QCL_PreDownloadListDatabaseManager(context, databaseName, null, databaseVersion);
            cursor = cacheFileListDatabaseManager.query(serverUniqueId, fileName);
            // Only the first matching row is read. Absent columns become empty strings, and both
            // times are read as text.
            if (null != cursor && cursor.moveToFirst()) {
                String severid = "";
                if (cursor.getColumnIndex("server_uniqueid") != -1) {
                    severid = cursor.getString(cursor.getColumnIndex("server_uniqueid"));
                }
                info.setmServeruniqueId(severid);
                String name = "";
                if (cursor.getColumnIndex("file_name") != -1) {
                    name = cursor.getString(cursor.getColumnIndex("file_name"));
                }
                info.setFileName(name);
                String lastNASFileTime = "";
                if (cursor.getColumnIndex("nas_file_time") != -1) {
                    lastNASFileTime = cursor.getString(cursor.getColumnIndex("nas_file_time"));
                }
                info.setmLastNASFileTime(lastNASFileTime);

                String lastCacheFileTime = "";
                if (cursor.getColumnIndex("cache_file_time") != -1) {
                    lastCacheFileTime = cursor.getString(cursor.getColumnIndex("cache_file_time"));
                }
                info.setmLastCacheFileTime(lastCacheFileTime);

            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // The cursor is closed before the manager. Because the manager was created inside the
            // try, it is closed here even if the query throws.
            if (null != cursor) {
                cursor.close();
            }
            if (null != cacheFileListDatabaseManager) {
                cacheFileListDatabaseManager.close();
            }
        }
        return info;
    }

}
