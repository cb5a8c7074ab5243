/*
 * Stores sticker-group and filter records in resource.db through one lazily built helper that
 * opens a writable connection in its constructor and keeps it in database for every later call.
 * onCreate makes both tables, but the methods here read and write only the sticker table.
 * getStickerGroups rebuilds StickerGroup objects from the rows, newest _id first, taking the net,
 * free and hot flags from StickerManager's config groups rather than from the table. The insert
 * methods store the four persisted fields through toContentValues, and deleteStickerGroup removes
 * rows by zip name.
 */
package com.lantavel.colorcam.album.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;

import java.util.ArrayList;
import java.util.List;

public class ResourceDatabase extends SQLiteOpenHelper {
    private static ResourceDatabase instance;
    
    /**
     * Opened once in the constructor and kept open; the methods use it directly instead of calling
     * getWritableDatabase each time.
     */
    private SQLiteDatabase database;

    private ResourceDatabase() {
        super(AppContext.getContext(), "resource.db", null, 1);
        // getWritableDatabase runs onCreate on first use, so both tables exist before getInstance
        // returns.
        database = getWritableDatabase();
    }

    public static synchronized ResourceDatabase getInstance() {
        if (instance == null) {
            synchronized (ResourceDatabase.class) {
                if (instance == null) {
                    instance = new ResourceDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // The filter table is created here, but no method in this class reads or writes it.
            String createSql1 = "CREATE TABLE filter (_id INTEGER PRIMARY KEY, " +
                    "name TEXT, showName TEXT, description TEXT, className TEXT, category TEXT, type INTEGER)";
            db.execSQL(createSql1);

            // Only the fields that toContentValues writes are columns; net, free and hot are not
            // stored.
            String createSql2 = "CREATE TABLE sticker (_id INTEGER PRIMARY KEY, zipName TEXT, " +
                    "showName TEXT, showCount INTEGER, autoDownload INTEGER)";
            db.execSQL(createSql2);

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
     * Each row scans the config list, so the work grows with rows times config groups; a row whose
     * zipName matches no config group keeps net, free and hot false.
     */
    public ArrayList<StickerGroup> getStickerGroups() {
        ArrayList<StickerGroup> resultList = new ArrayList<>();
        List<StickerGroup> configStickerGroups = StickerManager.getInstance().getConfigGroups();
        Cursor cursor = database.query("sticker", null, null, null, null, null, "_id DESC");

        while(cursor.moveToNext()){
            String zipName = cursor.getString(cursor.getColumnIndex("zipName"));
            String showName = cursor.getString(cursor.getColumnIndex("showName"));
            int showCount = cursor.getInt(cursor.getColumnIndex("showCount"));
            // toContentValues stores autoDownload as 1 or 0, so only 1 reads as true.
            boolean autoDown = cursor.getInt(cursor.getColumnIndex("autoDownload")) == 1;

            boolean net = false;
            boolean free = false;
            boolean hot = false;
            // flags come from the config group with the same zip name
            for (StickerGroup configStickerGroup : configStickerGroups) {
                if(TextUtils.equals(zipName, configStickerGroup.getZipName())){
                    net = configStickerGroup.isNet();
                    free = configStickerGroup.isFree();
                    hot = configStickerGroup.isHot();
                    break;
                }
            }
            StickerGroup group = new StickerGroup(zipName);
            group.setShowName(showName);
            group.setAutoDownload(autoDown);
            group.setShowCount(showCount);
            group.setNet(net);

            group.setFree(free);
            group.setHot(hot);

            resultList.add(group);
        }
        cursor.close();
        return resultList;
    }

    /**
     * A row id above zero means the insert worked; a thrown exception is printed and gives false.
     * The table has no unique constraint on zipName, so inserting an existing group adds a second
     * row.
     */
    public boolean insertStickerGroup(StickerGroup stickerGroup){
        try {
            long row = database.insert("sticker", null, toContentValues(stickerGroup));
            return row > 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All groups go in under one transaction. insert reports a rejected row by returning -1 rather
     * than throwing, so such a row neither stops the batch nor changes the true result; only a
     * thrown exception rolls back and returns false.
     */
    public boolean insertStickerGroups(List<StickerGroup> stickerGroups){
        database.beginTransaction();
        try {
            for (StickerGroup stickerGroup : stickerGroups) {
                database.insert("sticker", null, toContentValues(stickerGroup));
            }
            database.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
            // finally still runs after this return, ending the transaction without marking it
            // successful.
            return false;
        }finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * _id is left out so SQLite assigns it in insertion order, which is the order getStickerGroups
     * sorts by, newest first.
     */
    private ContentValues toContentValues(StickerGroup stickerGroup) {
        ContentValues values = new ContentValues();
        values.put("zipName", stickerGroup.getZipName());
        values.put("showName", stickerGroup.getShowName());
        values.put("showCount", stickerGroup.getShowCount());
        values.put("autoDownload", stickerGroup.isAutoDownload() ? 1 : 0);
        return values;
    }

    /**
     * Removes every row with the group's zip name, so duplicates go together; returns true if at
     * least one row was deleted.
     */
    public boolean deleteStickerGroup(StickerGroup stickerGroup) {
        try {
            int row = database.delete("sticker", "zipName= ?", new String[]{stickerGroup.getZipName()});
            return row > 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
