/*
 * Stores the local folders picked for auto-upload monitoring in autouploadmonitorfolder_db. It
 * reuses QCL_DeviceAlbumItem as the row type, keeping the folder name in its album name and the
 * folder path in its full path. Each method opens a new
 * QCL_AutoUploadMonitorFolderSelectDatabaseManager, performs one operation and closes it, and
 * every method is synchronized on the controller instance. Folders can be listed, added one at a
 * time or cleared all together, but none of these methods removes or changes a single folder.
 */
package com.lanmetro.common.library.dbcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_AutoUploadMonitorFolderSelectDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QCL_AutoUploadMonitorFolderSelectController {


    /**
     * There is no device kind here, so every instance of this controller opens the same database
     * at version 1.
     */
    public static final String DATABASENAME_SERVER_AUTOUPLOAD_MONITERFOLDER = "autouploadmonitorfolder_db";
    public static final int DATABASEVERSION_SERVER_AUTOUPLOAD_MONITERFOLDER = 1;

    private Context context;
    private int databaseVersion = DATABASEVERSION_SERVER_AUTOUPLOAD_MONITERFOLDER;
    private String databaseName = "";

    //*****************************************************************************************
    // Constructor
    public QCL_AutoUploadMonitorFolderSelectController(Context context) {
        this.context = context;
        databaseName = DATABASENAME_SERVER_AUTOUPLOAD_MONITERFOLDER;
        databaseVersion = DATABASEVERSION_SERVER_AUTOUPLOAD_MONITERFOLDER;

    }

    /**
     * Returns all monitored folders in cursor order. The result is null if the manager's query
     * gives no cursor and an empty list if there are no rows. A failure while reading rows is
     * logged, and the items read so far are returned.
     */
    public synchronized ArrayList<QCL_DeviceAlbumItem> getAlbumItemListFromDB() {
        Cursor cursor = null;
        ArrayList<QCL_DeviceAlbumItem> itemList = null;
        QCL_AutoUploadMonitorFolderSelectDatabaseManager autouploadMonitorDBManager = new QCL_AutoUploadMonitorFolderSelectDatabaseManager(context, databaseName, null, databaseVersion);
        cursor = null != autouploadMonitorDBManager ? autouploadMonitorDBManager.query() : null;
        try {
            if (null != cursor) {
                itemList = new ArrayList<>();
                if (cursor.moveToFirst()) {

                    do {
                        String DbId = "";
                        String folderFullPath = "";
                        String folderName = "";

                        // Missing columns leave empty strings. _id is read as an int and stored as
                        // text in the item's db id.
                        if (cursor.getColumnIndex("_id") != -1) {
                            DbId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                        if (cursor.getColumnIndex("folder_fullpath") != -1) {
                            folderFullPath = cursor.getString(cursor.getColumnIndex("folder_fullpath"));
                        }
                        if (cursor.getColumnIndex("folder_name") != -1) {
                            folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                        }


                        QCL_DeviceAlbumItem item = new QCL_DeviceAlbumItem();
                        item.setDbId(DbId);
                        item.setFullPath(folderFullPath);
                        // The folder name goes into the album name, the same field
                        // newMonitorFolderToDB reads it from.
                        item.setAlbumName(folderName);
                        itemList.add(item);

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
        autouploadMonitorDBManager.close();
        return itemList;
    }

    /**
     * Empties the table and returns true when deleteAll returns without throwing. The finally
     * closes the manager even when deleteAll throws.
     */
    public synchronized boolean deleteAllMonitorFolderFromDB() {
        boolean result = false;
        try {
            QCL_AutoUploadMonitorFolderSelectDatabaseManager autouploadMonitorFolderDBManager = new QCL_AutoUploadMonitorFolderSelectDatabaseManager(context, databaseName, null, databaseVersion);
            try {
                autouploadMonitorFolderDBManager.deleteAll();
            } finally {
                autouploadMonitorFolderDBManager.close();
            }
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }


    /**
     * Adds one folder row from the item's album name and full path without writing _id. A null
     * item returns false.
     */
    public synchronized boolean newMonitorFolderToDB(QCL_DeviceAlbumItem item) {
        boolean result = false;
        if (item == null) {
            return result;
        }

        try {
            ContentValues values = new ContentValues();
            String displayName = item.getAlbumName();
            values.put("folder_name", displayName);

            String fullPath = item.getFullPath();
            values.put("folder_fullpath", fullPath);


            QCL_AutoUploadMonitorFolderSelectDatabaseManager autouploadalbumDBManager = new QCL_AutoUploadMonitorFolderSelectDatabaseManager(context, databaseName, null, databaseVersion);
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
