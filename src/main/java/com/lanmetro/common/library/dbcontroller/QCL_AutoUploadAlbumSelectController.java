/*
 * Persists the set of device albums chosen for auto-upload in a local database, using one database
 * per device kind chosen at construction. Every read, insert, update and delete builds a fresh
 * QCL_AutoUploadAlbumSelectDatabaseManager, runs a single operation on it and closes it, so no
 * connection is held between calls. Rows map to QCL_DeviceAlbumItem through the columns _id,
 * display_name, bucket_id and album_id. Single-row reads, updates and deletes are keyed by bucket
 * id. All public methods are synchronized on the controller instance, so threads sharing one
 * controller run one operation at a time, but separate controllers on the same database do not
 * block each other.
 */
package com.lanmetro.common.library.dbcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_AutoUploadAlbumSelectDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QCL_AutoUploadAlbumSelectController {

    public static final String DATABASENAME_SERVER_AUTOUPLOAD_SELECTALBUM = "serverautouploadalbum_db";
    public static final int DATABASEVERSION_SERVER_AUTOUPLOAD_SELECTALBUM = 1;

    public static final String DATABASENAME_QGENIE_AUTOUPLOAD_SELECTALBUM = "genieautouploadalbum_db";
    public static final int DATABASEVERSION_QGEINE_AUTOUPLOAD_SELECTALBUM = 1;

    /**
     * Device kinds for the constructor. Only DEVICE_NAS is tested for, so any other value,
     * including DEVICE_QGENIE, selects the QGenie database.
     */
    public static final int DEVICE_NAS = 1;
    public static final int DEVICE_QGENIE = 2;

    private Context context;
    /**
     * Name and version are set once in the constructor and passed to each manager this controller
     * builds. Both version constants are 1, so either device kind opens version 1.
     */
    private int databaseVersion = DATABASEVERSION_SERVER_AUTOUPLOAD_SELECTALBUM;
    private String databaseName = "";

    //*****************************************************************************************
    // Constructor
    public QCL_AutoUploadAlbumSelectController(Context context, int deviceType) {
        this.context = context;
        // Example: deviceType 1 opens serverautouploadalbum_db, while 2, 0 or any other value
        // falls into the else branch and opens genieautouploadalbum_db.
        if (deviceType == DEVICE_NAS) {
            databaseName = DATABASENAME_SERVER_AUTOUPLOAD_SELECTALBUM;
            databaseVersion = DATABASEVERSION_SERVER_AUTOUPLOAD_SELECTALBUM;
        } else {
            //DEVICE_QGENIE
            databaseName = DATABASENAME_QGENIE_AUTOUPLOAD_SELECTALBUM;
            databaseVersion = DATABASEVERSION_QGEINE_AUTOUPLOAD_SELECTALBUM;
        }

    }

    /**
     * Returns every stored album in cursor order. The result is null when the manager's query
     * yields no cursor, and an empty list when the table has no rows.
     */
    public synchronized ArrayList<QCL_DeviceAlbumItem> getAlbumItemListFromDB() {
        Cursor cursor = null;
        ArrayList<QCL_DeviceAlbumItem> itemList = null;
        QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);
        cursor = null != autouploadalbumDBManager ? autouploadalbumDBManager.query() : null;
        try {
            if (null != cursor) {
                // The list exists before any row is read. If a row throws, the error is logged and
                // the items already added are still returned.
                itemList = new ArrayList<>();
                if (cursor.moveToFirst()) {

                    do {
                        String DbId = "";
                        String DisplayName = "";
                        String bucketid = "";
                        String albumId = "";
                        // Each column is looked up by name and stays an empty string when absent.
                        // _id is read as an int and turned into text.
                        if (cursor.getColumnIndex("_id") != -1) {
                            DbId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                        if (cursor.getColumnIndex("display_name") != -1) {
                            DisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
                        }
                        if (cursor.getColumnIndex("bucket_id") != -1) {
                            bucketid = cursor.getString(cursor.getColumnIndex("bucket_id"));
                        }
                        if (cursor.getColumnIndex("album_id") != -1) {
                            albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                        }

                        QCL_DeviceAlbumItem item = new QCL_DeviceAlbumItem();
                        item.setDbId(DbId);
                        item.setAlbumName(DisplayName);
                        item.setBucketId(bucketid);
                        item.setAlbumId(albumId);
                        itemList.add(item);

                        // Advancing before the isAfterLast check visits each row once. Because
                        // moveToFirst succeeded, the body runs at least one time.
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        autouploadalbumDBManager.close();
        return itemList;
    }

    /**
     * Looks up one album by bucket id. Null or empty input returns null without opening the
     * database.
     */
    public synchronized QCL_DeviceAlbumItem getAlbumSelectFromDB(String bucketId) {
        if (bucketId == null || bucketId.equals("")) {
            return null;
        }
        QCL_DeviceAlbumItem item = null;
        Cursor cursor = null;
        QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);
        cursor = null != autouploadalbumDBManager ? autouploadalbumDBManager.query(bucketId) : null;
        try {
            if (null != cursor) {
                // Only the first row of the cursor is examined, so further rows for the same
                // bucket are ignored.
                if (cursor.moveToFirst()) {
                    String bucket_id = "";
                    if (cursor.getColumnIndex("bucket_id") != -1) {
                        // bucket_id is read as an int and converted back to text before the
                        // comparison. A stored 12345 matches a request of "12345", but a request
                        // of "012345" never matches and yields null. If the column is missing, the
                        // value stays empty and cannot equal the non-empty request.
                        bucket_id = String.valueOf(cursor.getInt(cursor.getColumnIndex("bucket_id")));
                    }
                    // only the row matching the requested bucket is returned
                    if (bucket_id.equals(bucketId)) {
                        String ID = "";
                        String albumName = "";
                        String albumId = "";

                        if (cursor.getColumnIndex("_id") != -1) {
                            ID = cursor.getString(cursor.getColumnIndex("_id"));
                        }
                        if (cursor.getColumnIndex("display_name") != -1) {
                            albumName = cursor.getString(cursor.getColumnIndex("display_name"));
                        }
                        if (cursor.getColumnIndex("album_id") != -1) {
                            albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                        }

                        item = new QCL_DeviceAlbumItem();
                        item.setBucketId(bucket_id);
                        item.setAlbumName(albumName);
                        item.setDbId(ID);
                        item.setAlbumId(albumId);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        autouploadalbumDBManager.close();
        return item;
    }

    /**
     * Returns true when the manager's delete returns without throwing. Its outcome is not
     * inspected, so true does not show that a row existed.
     */
    public synchronized boolean deleteAlbumItemFromDB(String bucketID) {
        boolean result = false;
        try {
            QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);

            try {
                autouploadalbumDBManager.delete(bucketID);
            } finally {
                autouploadalbumDBManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }
        return result;
    }

    /**
     * Clears the whole table of the selected database, using the same true/false rule as the
     * single delete.
     */
    public synchronized boolean deleteAllAlbumItemFromDB() {
        boolean result = false;
        try {
            QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                autouploadalbumDBManager.deleteAll();
            } finally {
                autouploadalbumDBManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }
        return result;
    }

    /**
     * bucketID selects the row and is passed apart from the values, while the written bucket_id
     * comes from the item, so the two may differ. isUpDatetime is forwarded unchanged to the
     * manager.
     */
    public synchronized boolean updateAlbumItemToDB(String bucketID, QCL_DeviceAlbumItem item, boolean isUpDatetime) {
        boolean result = false;
        // A null or empty key, or a null item, returns false without opening the database.
        if (bucketID == null || bucketID.equals("") || item == null) {
            return result;
        }

        try {
            // Only display_name, bucket_id and album_id are written. The item's db id is never
            // put.
            ContentValues values = new ContentValues();
            String displayName = item.getAlbumName();
            values.put("display_name", displayName);

            String bucketId = item.getBucketId();
            values.put("bucket_id", bucketId);

            String albumId = item.getAlbumId();
            values.put("album_id", albumId);


            QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                autouploadalbumDBManager.update(values, bucketID, isUpDatetime);
            } finally {
                autouploadalbumDBManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Inserts the item as a new row with the same three columns as an update. A null item returns
     * false, and null fields of the item are put as null values.
     */
    public synchronized boolean newAlbumItemToDB(QCL_DeviceAlbumItem item) {
        boolean result = false;
        if (item == null) {
            return result;
        }

        try {
            ContentValues values = new ContentValues();
            String displayName = item.getAlbumName();
            values.put("display_name", displayName);

            String bucketId = item.getBucketId();
            values.put("bucket_id", bucketId);

            String albumId = item.getAlbumId();
            values.put("album_id", albumId);


            QCL_AutoUploadAlbumSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadAlbumSelectDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                autouploadalbumDBManager.insert(values);
            } finally {
                autouploadalbumDBManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

}
