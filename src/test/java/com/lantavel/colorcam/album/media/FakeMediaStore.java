package com.lantavel.colorcam.album.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lantavel.colorcam.album.database.MediaDatabase;
import com.tormerio.app.framework.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for the system media provider (Robolectric has none): images and videos in an
 * in-memory SQLite database under the "media" authority. Like the platform provider, it wraps the
 * selection in parentheses and appends the sort order as given, so the grouped and paged queries
 * of MediaController run as they would on a device.
 */
public class FakeMediaStore extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, "
            + "mime_type TEXT, _data TEXT, title TEXT, _display_name TEXT, _size INTEGER, orientation INTEGER, width INTEGER, "
            + "height INTEGER, resolution TEXT)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            selection = "_id = " + ContentUris.parseId(uri);
            selectionArgs = null;
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table(uri)
                + (selection == null ? "" : " WHERE (" + selection + ")")
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Registers a fresh provider and clears what earlier tests left in the gallery's singletons and
     * directories (their context and files are gone).
     */
    public static void install(Context context) throws Exception {
        AppContext.context = context;
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(FakeMediaStore.class).create(info);
        Field instance = MediaController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object previous = instance.get(null);
        if (previous != null) {
            // The previous test's worker would otherwise go on reading and deleting through the
            // new context.
            Field worker = MediaController.class.getDeclaredField("workHandler");
            worker.setAccessible(true);
            ((android.os.Handler) worker.get(previous)).getLooper().quit();
        }
        instance.set(null, null);
        setStatic(MediaDatabase.class, "instance", null);
        File root = new File(context.getFilesDir(), "gallery");
        setStatic(PhotoLockUtils.class, "rootDir", root.getPath());
        PhotoLockUtils.dataDir = new File(root, ".data").getPath();
        new File(PhotoLockUtils.dataDir).mkdirs();
        // The Application configures Universal Image Loader; the gallery screens clear its cache
        // when they are destroyed.
        if (!com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
                    com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(context));
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Writes the bytes to a file in the folder and adds an image row for it, as the media scanner
     * would.
     */
    public static MediaStoreEntry addImage(Context context, File folder, String name, byte[] bytes, long dateTaken) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getPath().hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.TITLE, name.substring(0, name.indexOf('.')));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.SIZE, bytes.length);
        values.put(MediaStore.Images.Media.WIDTH, 40);
        values.put(MediaStore.Images.Media.HEIGHT, 30);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return new MediaStoreEntry(uri, file);
    }

    public static File cameraFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /**
     * Lets the main looper and the gallery's worker threads run until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public static class MediaStoreEntry {
        public final Uri uri;
        public final File file;

        MediaStoreEntry(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }
}
