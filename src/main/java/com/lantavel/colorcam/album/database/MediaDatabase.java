/*
 * Keeps a private media list and a passcode record in a SQLite file under PhotoLockUtils.dataDir,
 * reached through one lazily built helper from getInstance(). onCreate builds the media table,
 * whose columns mirror the MediaController.MediaItem fields, and the message table that holds the
 * passcode hash. Each public method is synchronized on the helper and opens a database through
 * getInstance(); all but getAllMedia close that database before returning. insertMedia and
 * deleteMedia run their whole batch in one transaction, and getAllMedia reads the rows back newest
 * dateTaken first, marking each item as private.
 */
package com.lantavel.colorcam.album.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaDatabase extends SQLiteOpenHelper {
    /**
     * Single shared helper, created on the first getInstance() call; nothing here resets it.
     */
    private static MediaDatabase instance;
    private MediaDatabase() {
        // The file lives under PhotoLockUtils.dataDir rather than the default databases folder;
        // the version is 1, so onUpgrade is not called until that number is raised.
        super(AppContext.getContext(), PhotoLockUtils.dataDir + File.separator + "media.db", null, 1);
    }
    /**
     * The method is synchronized and also checks inside the class lock, so at most one helper is
     * built even when several threads call it first.
     */
    public static synchronized MediaDatabase getInstance() {
        if (instance == null) {
            synchronized (MediaDatabase.class) {
                if (instance == null) {
                    instance = new MediaDatabase();
                }
            }
        }
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // These columns match those insertMedia writes and getAllMedia reads; _id is an
            // INTEGER PRIMARY KEY, so SQLite fills it.
            String createSql1 =
                    "CREATE TABLE media (_id INTEGER PRIMARY KEY, bucketId INTEGER, " +
                            "isVideo INTEGER, imageId TEXT, width INTEGER, height INTEGER, " +
                            "sizeInByte INTEGER, orientation INTEGER, dateTaken TEXT, title TEXT, " +
                            "displayName TEXT, path TEXT, extension TEXT, mimeType TEXT)";
            db.execSQL(createSql1);

            // savePasscode writes encryption and type as 1 and the hash into data; getPasscodeHash
            // reads data from the first row returned.
            String createSql2 = "CREATE TABLE message (_id INTEGER PRIMARY KEY, encryption INTEGER, " +
                    "data TEXT, type INTEGER )";
            db.execSQL(createSql2);

            // Success is marked only after both CREATE statements ran, so an exception in either
            // skips this line and endTransaction in finally discards the work.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores only the md5 of the passcode, never the passcode itself, with encryption and type both
     * 1. Returns true only when insert gave a positive row id.
     */
    public synchronized boolean savePasscode(String passcode) {
        SQLiteDatabase db = MediaDatabase.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("encryption", 1);
        values.put("data", PhotoLockUtils.md5(passcode));
        values.put("type", 1);
        // insert returns -1 when it fails, so the > 0 test turns a failed insert into false. Each
        // call adds another row; clearPasscode is what empties the table.
        long rowId = db.insert("message", null, values);
        db.close();
        return rowId > 0;
    }
    /**
     * The query has no filter or order, so this reads the data column of whichever row the cursor
     * gives first; on an empty table it returns null.
     */
    public synchronized byte[] getPasscodeHash() {
        SQLiteDatabase db = MediaDatabase.getInstance().getReadableDatabase();
        Cursor cursor = db.query("message", null, null, null, null, null, null);
        byte[] result = null;
        if (cursor.moveToNext()) {
            result = cursor.getBlob(cursor.getColumnIndex("data"));
        }
        cursor.close();
        db.close();
        return result;
    }
    /**
     * Deletes every row in message; returns false when the table was already empty.
     */
    public synchronized boolean clearPasscode() {
        SQLiteDatabase db = MediaDatabase.getInstance().getWritableDatabase();
        int rows = db.delete("message", null, null);
        db.close();
        return rows > 0;
    }
    public synchronized boolean insertMedia(List<MediaController.MediaItem> mediaItems) {
        SQLiteDatabase db = MediaDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            // video is stored as 1 or 0, matching the == 1 test in getAllMedia. An empty list
            // commits an empty transaction and returns true.
            for (MediaController.MediaItem mediaItem : mediaItems) {
                // bucketId,isVideo,imageId,width,height,sizeInByte,orientation,dateTaken,title,displayName,path,extension,mimeType
                db.execSQL(" insert into media (bucketId,isVideo,imageId,width,height,sizeInByte,orientation,dateTaken,title,displayName,path,extension,mimeType) " +
                                "values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{mediaItem.bucketId, mediaItem.video ? 1 : 0, mediaItem.id, mediaItem.width, mediaItem.height, mediaItem.size,
                                mediaItem.orientation, mediaItem.dateTaken, mediaItem.title, mediaItem.displayName, mediaItem.path,mediaItem.extension,
                                mediaItem.mimeType});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so the transaction is ended without
            // being marked successful and none of the batch is kept.
            return false;
        }finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }
    /**
     * Rows are matched by path, not by id, so one item removes every row with that path, and an
     * item with no stored row is not an error. All deletes share one transaction; an exception
     * discards them all and returns false.
     */
    public synchronized boolean deleteMedia(List<MediaController.MediaItem> mediaItems) {
        SQLiteDatabase db = MediaDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for(MediaController.MediaItem item : mediaItems) {
                db.delete("media","path = ?",new String[]{item.path});
            }
            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }
    /**
     * Returns every stored row as a MediaItem, newest dateTaken first; if reading throws, the
     * exception is printed and the items read so far are returned.
     */
    public synchronized List<MediaController.MediaItem> getAllMedia() {
        SQLiteDatabase db = MediaDatabase.getInstance().getReadableDatabase();
        Cursor cursor = db.query("media",null,null,null,null,null,"dateTaken DESC");
        List<MediaController.MediaItem> mediaItems = new ArrayList<>();
        // A null cursor gives an empty list, so callers get a list rather than null.
        if(cursor == null) {
            return mediaItems;
        }

        try {
            while (cursor.moveToNext()) {
                MediaController.MediaItem mediaItem = new MediaController.MediaItem();
                mediaItem.bucketId = cursor.getString(cursor.getColumnIndex("bucketId"));
                mediaItem.id = cursor.getInt(cursor.getColumnIndex("imageId"));
                mediaItem.video = (cursor.getInt(cursor.getColumnIndex("isVideo")) == 1);
                mediaItem.width = cursor.getInt(cursor.getColumnIndex("width"));
                mediaItem.height = cursor.getInt(cursor.getColumnIndex("height"));
                mediaItem.size = cursor.getInt(cursor.getColumnIndex("sizeInByte"));
                mediaItem.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                mediaItem.dateTaken = cursor.getLong(cursor.getColumnIndex("dateTaken"));
                mediaItem.title = cursor.getString(cursor.getColumnIndex("title"));
                mediaItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                mediaItem.path = cursor.getString(cursor.getColumnIndex("path"));
                mediaItem.extension = cursor.getString(cursor.getColumnIndex("extension"));
                mediaItem.mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
                // Every item from this table is tagged privateItem with album name "private";
                // neither value is stored in the row.
                mediaItem.privateItem = true;
                mediaItem.albumName = "private";

                mediaItems.add(mediaItem);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            cursor.close();
        }
        return mediaItems;
    }

}
