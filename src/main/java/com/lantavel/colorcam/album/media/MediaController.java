/*
 * Keeps an in-memory, ordered list of media albums and pages their items in from the system
 * MediaStore image and video tables, plus a private album read from the app's MediaDatabase.
 * Queries and file or database writes run as tasks on one background HandlerThread. Their results
 * reach AlbumStore by posting to the main thread, where the album list is swapped or edited under
 * the store's lock and listeners get the changed album ids. Items are loaded in blocks of 64 on
 * demand. A ContentObserver on both media tables schedules a full re-query five seconds after the
 * last change. Several public write methods block their caller on a semaphore until the worker
 * task has finished.
 */
package com.lantavel.colorcam.album.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.album.database.MediaDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class MediaController {
    private static final String TAG = "MediaController";
    /**
     * Message code for the work handler: re-query every album and merge the result into the store,
     * reporting only the albums that differ.
     */
    private static final int WHAT_LOAD_ALL_ALBUMS = 1;
    /**
     * Album id reserved for the private album; findAlbum routes this id to AlbumStore.privateAlbum
     * instead of searching the album list.
     */
    private static final String PRIVATE_ALBUM_ID = "com.lantavel.colorcam.private.album";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-constructed controller.
     */
    private static volatile MediaController instance = null;

    /**
     * Holds the album list and private album. Its structural edits are posted to the main thread,
     * and its getters read under its monitor.
     */
    private final AlbumStore albumStore = new AlbumStore();
    /**
     * Registered change listeners. Being a set, adding the same listener twice registers it once;
     * it is iterated from main-thread runnables in notifyAlbumsChanged.
     */
    private final Set<MediaChangeListener> listeners = new HashSet<>();
    /**
     * Handler on a single background looper, so posted queries and mutations run one at a time in
     * the order they were posted.
     */
    private final Handler workHandler;
    private final Handler mainHandler;

    private MediaController() {
        HandlerThread thread = new HandlerThread("media-load-action");
        thread.start();
        workHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_LOAD_ALL_ALBUMS: {
                        // Drops any further load requests already queued, so a burst of requests
                        // collapses into a single album query.
                        removeMessages(WHAT_LOAD_ALL_ALBUMS);
                        List<Album> albums = queryAlbums();
                        // mergeAlbums compares against the current list on the main thread, so
                        // listeners hear only about albums that were added, changed or removed.
                        albumStore.mergeAlbums(albums);
                        break;
                    }
                }
            }
        };

        // Every store update and every listener call is funnelled through this main-thread
        // handler.
        mainHandler = new Handler(Looper.getMainLooper());

        // The observer is bound to mainHandler, so onChange runs on the main thread and only
        // reschedules work; the query itself runs on the worker.
        ContentObserver mediaObserver = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Logger.debug(TAG, "Content changed at " + uri.toString() + ":" + selfChange);
                // Removing before re-sending debounces changes: each change pushes the reload
                // back, so changes at 0 s, 2 s and 4 s produce one query at about 9 s.
                workHandler.removeMessages(WHAT_LOAD_ALL_ALBUMS);
                workHandler.sendEmptyMessageDelayed(WHAT_LOAD_ALL_ALBUMS, 5000);
            }
        };
        // Passing true as notifyForDescendants makes changes to individual item URIs under each
        // table fire the observer as well.
        AppContext.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        AppContext.getContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once into a local, and the
     * lock is taken only while no instance exists yet.
     */
    public static MediaController getInstance() {
        MediaController inst = instance;
        if (inst == null) {
            synchronized (MediaController.class) {
                inst = instance;
                if (inst == null) {
                    instance = inst = new MediaController();
                }
            }
        }
        return inst;
    }

    /**
     * notifyAlbumsChanged iterates this set on the main thread, so adding and removing from the
     * main thread keeps changes and iteration on one thread.
     */
    public void addListener(MediaChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MediaChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called only from runnables posted to mainHandler, so listeners always receive album ids on
     * the main thread after the store has been updated.
     */
    private void notifyAlbumsChanged(List<String> changedAlbums) {
        Logger.debug(TAG, "mediaChanged in albums:" + changedAlbums);
        for (MediaChangeListener listener : listeners) {
            listener.onAlbumsChanged(changedAlbums);
        }
    }

    /**
     * Wraps one album id in a one-element list for listeners that take a list.
     */
    private void notifyAlbumChanged(String changedAlbum) {
        List<String> changedAlbums = new ArrayList<>(1);
        changedAlbums.add(changedAlbum);
        notifyAlbumsChanged(changedAlbums);
    }

    /**
     * Returns 0 until the first album load has been posted to and applied on the main thread,
     * because AlbumStore.albums starts out null.
     */
    public int getAlbumCount() {
        return albumStore.getAlbumCount();
    }

    public String getAlbumIdAt(int index) {
        return albumStore.getAlbumIdAt(index);
    }

    /**
     * Returns the id of the album at index 0 only when it is flagged as the camera album;
     * otherwise null, which addPhoto treats as "albums not loaded yet".
     */
    public String getCameraAlbumId() {
        return albumStore.getCameraAlbumId();
    }

    /**
     * This is the total count reported by MediaStore for the album, not the number of items loaded
     * into memory so far.
     */
    public int getPhotoCount(String albumId) {
        return albumStore.getPhotoCount(albumId);
    }

    /**
     * Must not be called on the worker thread: a missing item makes loadPhotosBlocking wait for a
     * task queued on that same thread. The result can still be null if the album has fewer items
     * than index+1 or is unknown.
     */
    public MediaItem getPhotoAt(String albumId, int index) {
        MediaItem mediaItem = albumStore.getPhotoAt(albumId, index);
        // Read before branching so the prefetch decision below uses the number of items loaded at
        // the time of the lookup.
        int loadedPhotoCount = albumStore.getLoadedPhotoCount(albumId);
        if (mediaItem == null) {
            // Missing item: block until loading reaches the end of its 64-item block. For index
            // 100 the target is ((100/64)+1)*64 = 128.
            loadPhotosBlocking(albumId, ((index / 64) + 1) * 64);
            mediaItem = albumStore.getPhotoAt(albumId, index);
        } else if ((loadedPhotoCount - index) < 32) {
            // Item present but fewer than 32 loaded items remain after it: prefetch one more block
            // asynchronously. With index 100 and 128 loaded, 128-100 = 28 < 32, so the target
            // becomes ((100/64)+2)*64 = 192.
            loadMorePhotos(albumId, ((index / 64) + 2) * 64);
        }

        return mediaItem;
    }

    /**
     * photos[0] is the album's cover item from the album query, so this needs no paging load.
     */
    public MediaItem getFirstPhoto(String albumId) {
        return albumStore.getFirstPhoto(albumId);
    }

    public String getAlbumName(String albumId) {
        return albumStore.getAlbumName(albumId);
    }

    /**
     * Unlike the debounced merge, this replaces the whole list and reports every album id as
     * changed.
     */
    public void reloadAlbums() {
        workHandler.post(() -> {
            List<Album> albums = queryAlbums();
            albumStore.updateAlbums(albums);
        });
    }

    /**
     * The check runs on the caller's thread before posting, so it only stops further loads once
     * setPrivateAlbum's main-thread post has been applied.
     */
    public void ensurePrivateAlbumLoaded() {
        if (!albumStore.hasPrivateAlbum()) {
            workHandler.post(() -> {
                loadPrivateAlbum();
            });
        }
    }

    /**
     * One image or video row. The same object is shared between album lists, and its privateItem
     * flag is set or cleared as it enters or leaves the private album.
     */
    public static class MediaItem implements Serializable {
        public String bucketId;
        public String albumName;
        public int id;
        public int width;
        public int height;
        public int size;
        public int orientation;
        public long dateTaken;
        public String title;
        public String displayName;
        public String path;
        public String resolution;
        public String mimeType;
        public String extension;
        public boolean video;
        public boolean privateItem;
        public boolean checked;

        @Override
        public boolean equals(Object o) {
            // Equality uses the MediaStore _ID alone, so list removals in removePhotos and
            // removePrivatePhotos match items by id even when they are different instances.
            return (o instanceof MediaItem) && id == ((MediaItem) o).id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        /**
         * Items in the private album resolve their path through PhotoLockUtils.getEncryptedPath;
         * the path field itself keeps the MediaStore path.
         */
        public String getPath() {
            return privateItem ? PhotoLockUtils.getEncryptedPath(path) : path;
        }

        /**
         * The video flag chooses the table, so the id is appended to the images URI or the videos
         * URI.
         */
        public Uri getUri() {
            return !video
                    ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    : ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        }


        /**
         * Used by every cursor read in this class; build() also fills the fields that can be
         * derived from the others.
         */
        private static class MediaItemBuilder {
            private String bucketId;
            private String albumName;
            private int id;
            private int width;
            private int height;
            private int size;
            private int orientation;
            private long dateTaken;
            private String title;
            private String displayName;
            private String path;
            private String resolution;
            private String mimeType;
            private boolean video;

            MediaItemBuilder() {
            }

            MediaItemBuilder setBucketId(String bucketId) {
                this.bucketId = bucketId;
                return this;
            }

            MediaItemBuilder setAlbumName(String albumName) {
                this.albumName = albumName;
                return this;
            }

            MediaItemBuilder setId(int id) {
                this.id = id;
                return this;
            }

            MediaItemBuilder setWidth(int width) {
                this.width = width;
                return this;
            }

            MediaItemBuilder setHeight(int height) {
                this.height = height;
                return this;
            }

            MediaItemBuilder setSize(int size) {
                this.size = size;
                return this;
            }

            MediaItemBuilder setOrientation(int orientation) {
                this.orientation = orientation;
                return this;
            }

            MediaItemBuilder setDateTaken(long dateTaken) {
                this.dateTaken = dateTaken;
                return this;
            }

            MediaItemBuilder setTitle(String title) {
                this.title = title;
                return this;
            }

            MediaItemBuilder setDisplayName(String displayName) {
                this.displayName = displayName;
                return this;
            }

            MediaItemBuilder setPath(String path) {
                this.path = path;
                return this;
            }

            MediaItemBuilder setResolution(String resolution) {
                this.resolution = resolution;
                return this;
            }

            MediaItemBuilder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            MediaItemBuilder setVideo(boolean video) {
                this.video = video;
                return this;
            }

            /**
             * Extension keeps the dot: "/sdcard/DCIM/a.jpg" gives ".jpg", and a path without a dot
             * leaves extension null. Images never set a resolution, so width 4000 and height 3000
             * yield "4000 x 3000", while videos keep MediaStore's RESOLUTION unless it is empty.
             */
            MediaItem build() {
                MediaItem item = new MediaItem();
                item.bucketId = this.bucketId;
                item.albumName = this.albumName;
                item.id = this.id;
                item.width = this.width;
                item.height = this.height;
                item.size = this.size;
                item.orientation = this.orientation;
                item.dateTaken = this.dateTaken;
                item.title = this.title;
                item.displayName = this.displayName;
                item.path = this.path;
                item.resolution = this.resolution;
                item.mimeType = this.mimeType;
                item.video = this.video;

                if (path.lastIndexOf(".") > 0) {
                    item.extension = path.substring(path.lastIndexOf("."));
                }
                if (TextUtils.isEmpty(resolution)) {
                    if (width > 0 && height > 0) {
                        item.resolution = width + " x " + height;
                    }
                }

                return item;
            }
        }
    }

    /**
     * photoCount is the total number of items MediaStore reports for the bucket, while photos
     * holds only the items loaded so far, newest first. For every album built from a query,
     * photos[0] is the cover item.
     */
    private static class Album {
        private String albumId;
        private String albumName;
        private boolean cameraAlbum;
        private int photoCount;
        private List<MediaItem> photos = new ArrayList<>();

        /**
         * Only the private album is built with a null cover, so every album in the main list
         * starts with one item.
         */
        private Album(String albumId, String albumName, MediaItem cover) {
            this.albumId = albumId;
            this.albumName = albumName;
            if (cover != null) {
                this.photos.add(cover);
            }
        }
    }

    /**
     * Receives the ids of albums whose contents, count or position changed; always called on the
     * main thread.
     */
    public interface MediaChangeListener {
        void onAlbumsChanged(List<String> changedAlbumIds);
    }

    /**
     * If the database read fails, the album is still published with no items and count 0, so
     * hasPrivateAlbum turns true and ensurePrivateAlbumLoaded does not queue another load.
     */
    private void loadPrivateAlbum() {
        checkThread();
        Album privateAlbum = new Album(PRIVATE_ALBUM_ID, "private", null);
        try {
            List<MediaItem> privateMedias = MediaDatabase.getInstance().getAllMedia();
            privateAlbum.photos = privateMedias;
            privateAlbum.photoCount = privateMedias.size();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        albumStore.setPrivateAlbum(privateAlbum);
    }

    /**
     * A semaphore with zero permits makes acquire wait until the worker task releases it. An
     * interrupt ends the wait early, possibly before the items are loaded.
     */
    private void loadPhotosBlocking(final String albumId, final int minPhotoCount) {
        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            loadPhotosIntoAlbum(albumId, minPhotoCount);
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget; if several prefetches queue up, later ones find the target already reached
     * and query nothing.
     */
    private void loadMorePhotos(final String albumId, final int targetPhotoCount) {
        workHandler.post(() -> {
            loadPhotosIntoAlbum(albumId, targetPhotoCount);
        });
    }

    /**
     * Offsets come from the item types already loaded. With 64 loaded, 50 images and 14 videos,
     * and a target of 128, images are queried at OFFSET 50 and videos at OFFSET 14, each LIMIT 64,
     * and merged into 64 items that are appended.
     */
    private void loadPhotosIntoAlbum(final String albumId, final int targetPhotoCount) {
        checkThread();
        // isFullyLoaded is true for an unknown album id, so nothing is queried for albums missing
        // from the store.
        if (!albumStore.isFullyLoaded(albumId) && targetPhotoCount > albumStore.getLoadedPhotoCount(albumId)) {
            int[] photoTypeCount = new int[2];
            albumStore.countPhotoTypes(albumId, photoTypeCount);

            List<MediaItem> photoItems = queryPhotosInAlbum(albumId, photoTypeCount[0], photoTypeCount[1], targetPhotoCount - albumStore.getLoadedPhotoCount(albumId));
            albumStore.appendPhotos(albumId, photoItems);
        }
    }

    /**
     * Builds one Album per bucket with its newest item as cover and its total item count. Image
     * and video buckets are merged by id, the camera folder's album is placed first, and the rest
     * are ordered newest cover first.
     */
    private List<Album> queryAlbums() {
        checkThread();
        long start = SystemClock.elapsedRealtime();

        Cursor imageCursor = null;
        // Aggregate projection: COUNT(*) gives the bucket size, and for a query with a single MAX
        // aggregate SQLite takes the bare columns from the row holding that maximum, so each row
        // describes the bucket's newest image.
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_ID, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ")", "COUNT(*)", MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        // A file counts as a camera shot only when it sits directly in DCIM/Camera/ on external
        // storage.
        String cameraFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
        Album cameraAlbum = null;
        try {
            // The selection closes the WHERE clause so the rows are grouped by bucket
            imageCursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "1) GROUP BY (1", null, MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Because of the sort order, buckets arrive with the newest cover first, and the video
        // pass below relies on that order.
        List<Album> albums = new ArrayList<>();
        if (imageCursor != null) {
            try {
                while (imageCursor.moveToNext()) {
                    String bucketId = imageCursor.getString(0);
                    long date = imageCursor.getLong(1);
                    int photoCount = imageCursor.getInt(2);
                    String bucketName = imageCursor.getString(3);
                    int id = imageCursor.getInt(4);
                    String mimeType = imageCursor.getString(5);
                    String path = imageCursor.getString(6);
                    String title = imageCursor.getString(7);
                    String displayName = imageCursor.getString(8);
                    int dataSize = imageCursor.getInt(9);
                    int orientation = imageCursor.getInt(10);
                    int width = imageCursor.getInt(11);
                    int height = imageCursor.getInt(12);

                    MediaItem cover = new MediaItem.MediaItemBuilder().setBucketId(bucketId).setAlbumName(bucketName).setId(id).setDateTaken(date).setPath(path).setOrientation(orientation).setDisplayName(displayName).setHeight(height).setWidth(width).setMimeType(mimeType).setTitle(title).setSize(dataSize).build();
                    Album album = new Album(bucketId, bucketName, cover);
                    album.photoCount = photoCount;
                    // Subfolders are excluded: ".../DCIM/Camera/IMG_1.jpg" matches, but
                    // ".../DCIM/Camera/sub/x.jpg" has a further slash after the prefix and does
                    // not.
                    album.cameraAlbum = path.startsWith(cameraFolderPath) && path.indexOf('/', cameraFolderPath.length()) == -1;

                    // The camera album is kept aside and prepended at the end, so the loop only
                    // orders the others.
                    if (!album.cameraAlbum) {
                        albums.add(album);
                    } else {
                        cameraAlbum = album;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                imageCursor.close();
            }
        }

        Cursor videoCursor = null;
        // Same grouped query for videos, reading RESOLUTION where the image query reads
        // ORIENTATION.
        projection = new String[]{MediaStore.Video.Media.BUCKET_ID, "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ")", "COUNT(*)", MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
        try {
            videoCursor = AppContext.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "1) GROUP BY (1", null, MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media._ID + " ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (videoCursor != null) {
            try {
                while (videoCursor.moveToNext()) {
                    String bucketId = videoCursor.getString(0);
                    long date = videoCursor.getLong(1);
                    int photoCount = videoCursor.getInt(2);
                    String bucketName = videoCursor.getString(3);
                    int id = videoCursor.getInt(4);
                    String mimeType = videoCursor.getString(5);
                    String path = videoCursor.getString(6);
                    String title = videoCursor.getString(7);
                    String displayName = videoCursor.getString(8);
                    int dataSize = videoCursor.getInt(9);
                    String resolution = videoCursor.getString(10);
                    int width = videoCursor.getInt(11);
                    int height = videoCursor.getInt(12);

                    MediaItem cover = new MediaItem.MediaItemBuilder().setBucketId(bucketId).setAlbumName(bucketName).setId(id).setDateTaken(date).setPath(path).setResolution(resolution).setDisplayName(displayName).setHeight(height).setWidth(width).setMimeType(mimeType).setTitle(title).setSize(dataSize).setVideo(true).build();
                    Album album = new Album(bucketId, bucketName, cover);
                    album.cameraAlbum = path.startsWith(cameraFolderPath) && path.indexOf('/', cameraFolderPath.length()) == -1;
                    album.photoCount = photoCount;

                    // Merges a video bucket into the date-ordered image albums. It is inserted
                    // before the first album whose cover is older. A same-id image album found
                    // before that point has the newer cover and absorbs the video count; one found
                    // after the insertion is removed, and its count moves to the video album.
                    if (!album.cameraAlbum) {
                        boolean inserted = false;
                        for (int i = 0; i < albums.size(); i++) {
                            Album album1 = albums.get(i);
                            if (!inserted && album.photos.get(0).dateTaken > album1.photos.get(0).dateTaken) {
                                albums.add(i, album);
                                // The insert shifted album1 one place right; advancing i keeps i
                                // pointing at it. For [A(300), B(100)] plus video B(200): insert
                                // at 1, i becomes 2, ids match, remove(2) drops the old B, and the
                                // counts add.
                                i++;
                                inserted = true;
                            }
                            if (album.albumId.equals(album1.albumId)) {
                                if (inserted) {
                                    albums.remove(i);
                                    album.photoCount += album1.photoCount;
                                } else {
                                    album1.photoCount += album.photoCount;
                                    inserted = true;
                                }
                                break;
                            }
                        }
                        // No older album and no same-id album: the video album goes to the end.
                        if (!inserted) {
                            albums.add(album);
                        }
                    } else {
                        // Camera images and videos become one album with the summed count and the
                        // newer cover. Images with 40 items and cover at 100 plus videos with 5
                        // items and cover at 150 keep the video album with count 45.
                        int totalPhotoCount = (cameraAlbum == null) ? 0 : cameraAlbum.photoCount;
                        cameraAlbum = (cameraAlbum == null) ? album : cameraAlbum;
                        cameraAlbum = (album.photos.get(0).dateTaken > cameraAlbum.photos.get(0).dateTaken) ? album : cameraAlbum;
                        cameraAlbum.photoCount = totalPhotoCount + album.photoCount;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                videoCursor.close();
            }
        }

        // Putting the camera album at index 0 is what getCameraAlbumId and insertAlbumSorted rely
        // on.
        if (cameraAlbum != null) {
            albums.add(0, cameraAlbum);
        }
        long takeTime = SystemClock.elapsedRealtime() - start;
        Logger.debug(TAG, "loadAllAlbums:" + albums.size() + " time:" + takeTime + "ms");
        return albums;
    }

    /**
     * Queries up to loadCount images and loadCount videos of one bucket from their own offsets,
     * then merges the two date-sorted streams so the result stays newest first. LIMIT and OFFSET
     * are appended to the sort order so they land at the end of the generated SQL.
     */
    private List<MediaItem> queryPhotosInAlbum(String albumId, int imageOffset, int videoOffset, int loadCount) {
        checkThread();
        long start = SystemClock.elapsedRealtime();

        MediaItem image = null;
        MediaItem video = null;

        Cursor imageCursor = null;
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        imageCursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id = ?", new String[]{albumId}, MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " ASC" + " LIMIT " + loadCount + " OFFSET " + imageOffset);

        Cursor videoCursor = null;
        projection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
        videoCursor = AppContext.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id = ?", new String[]{albumId}, MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media._ID + " ASC" + " LIMIT " + loadCount + " OFFSET " + videoOffset);

        List<MediaItem> photoItems = new ArrayList<>();

        try {
            // Keeps at most one pending item from each cursor; each pass refills an empty slot and
            // emits the newer of the two.
            while (photoItems.size() < loadCount) {
                if (image == null && imageCursor != null && imageCursor.moveToNext()) {
                    String bucketId = imageCursor.getString(0);
                    long date = imageCursor.getLong(1);
                    String bucketName = imageCursor.getString(2);
                    int id = imageCursor.getInt(3);
                    String mimeType = imageCursor.getString(4);
                    String path = imageCursor.getString(5);
                    String title = imageCursor.getString(6);
                    String displayName = imageCursor.getString(7);
                    int dataSize = imageCursor.getInt(8);
                    int orientation = imageCursor.getInt(9);
                    int width = imageCursor.getInt(10);
                    int height = imageCursor.getInt(11);

                    image = new MediaItem.MediaItemBuilder().setBucketId(bucketId).setAlbumName(bucketName).setId(id).setDateTaken(date).setPath(path).setOrientation(orientation).setDisplayName(displayName).setHeight(height).setWidth(width).setMimeType(mimeType).setTitle(title).setSize(dataSize).build();
                }
                if (video == null && videoCursor != null && videoCursor.moveToNext()) {
                    String bucketId = videoCursor.getString(0);
                    long date = videoCursor.getLong(1);
                    String bucketName = videoCursor.getString(2);
                    int id = videoCursor.getInt(3);
                    String mimeType = videoCursor.getString(4);
                    String path = videoCursor.getString(5);
                    String title = videoCursor.getString(6);
                    String displayName = videoCursor.getString(7);
                    int dataSize = videoCursor.getInt(8);
                    String resolution = videoCursor.getString(9);
                    int width = videoCursor.getInt(10);
                    int height = videoCursor.getInt(11);

                    video = new MediaItem.MediaItemBuilder().setBucketId(bucketId).setAlbumName(bucketName).setId(id).setDateTaken(date).setPath(path).setResolution(resolution).setDisplayName(displayName).setHeight(height).setWidth(width).setMimeType(mimeType).setTitle(title).setSize(dataSize).setVideo(true).build();
                }

                // On equal dates the image is emitted first.
                if (image != null && video != null) {
                    if (image.dateTaken >= video.dateTaken) {
                        photoItems.add(image);
                        image = null;
                    } else {
                        photoItems.add(video);
                        video = null;
                    }
                } else if (image == null && video != null) {
                    photoItems.add(video);
                    video = null;
                } else if (image != null) {
                    photoItems.add(image);
                    image = null;
                } else {
                    // Both cursors are exhausted, so fewer than loadCount items may be returned.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

        // An empty result means the stored count promised more items than MediaStore returned for
        // these offsets.
        if (photoItems.size() == 0) {
            Crashlytics.logException(new Exception("Photo count of album may be not correct!"));
            Logger.debug(TAG, "Photo count of album may be not correct!");
        }

        long takeTime = SystemClock.elapsedRealtime() - start;
        Logger.debug(TAG, "loadPhotosInAlbum:" + albumId + " take time:" + takeTime + "ms");
        return photoItems;
    }

    /**
     * Sums the image and video rows in a bucket; a cursor that is null or has no row contributes
     * 0.
     */
    private int queryPhotoCount(String bucketId) {
        checkThread();
        int photoCount;
        String projection[] = new String[]{"COUNT(*)"};

        Cursor imageCursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id = ?", new String[]{bucketId}, null);
        Cursor videoCursor = AppContext.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id = ?", new String[]{bucketId}, null);

        int imageCount = 0;
        if (imageCursor != null) {
            try {
                if (imageCursor.moveToNext()) {
                    imageCount = imageCursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                imageCursor.close();
            }
        }

        int videoCount = 0;
        if (videoCursor != null) {
            try {
                if (videoCursor.moveToNext()) {
                    videoCount = videoCursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                videoCursor.close();
            }
        }

        photoCount = imageCount + videoCount;
        return photoCount;
    }

    // Hook for checking the calling thread; currently does nothing
    private void checkThread() {

    }


    /**
     * Runs on the caller's thread, not the worker. It reads the given URI directly and, if that
     * returns no cursor, looks for an image whose DATA column equals the URI's path. Returns null
     * when no row matches; the item is always built as an image.
     */
    public MediaItem getPhotoByUri(Uri uri) {
        MediaItem mediaItem = null;
        Cursor imageCursor = null;
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        try {
            imageCursor = AppContext.getContext().getContentResolver().query(uri, projection, null, null, null);
            if (imageCursor == null) {
                imageCursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "= ?", new String[]{uri.getPath()}, null);
            }
            if (imageCursor == null) {
                // Thrown only so that the catch below logs it together with the URI.
                throw new RuntimeException("Invalid URI!");
            }
        } catch (Exception e) {
            Crashlytics.log("URI:" + uri.toString());
            Crashlytics.logException(e);
        }

        if (imageCursor != null) {
            try {
                if (imageCursor.moveToNext()) {
                    String bucketId = imageCursor.getString(0);
                    long date = imageCursor.getLong(1);
                    String bucketName = imageCursor.getString(2);
                    int id = imageCursor.getInt(3);
                    String mimeType = imageCursor.getString(4);
                    String path = imageCursor.getString(5);
                    String title = imageCursor.getString(6);
                    String displayName = imageCursor.getString(7);
                    int dataSize = imageCursor.getInt(8);
                    int orientation = imageCursor.getInt(9);
                    int width = imageCursor.getInt(10);
                    int height = imageCursor.getInt(11);

                    mediaItem = new MediaItem.MediaItemBuilder().setBucketId(bucketId).setAlbumName(bucketName).setId(id).setDateTaken(date).setPath(path).setOrientation(orientation).setDisplayName(displayName).setHeight(height).setWidth(width).setMimeType(mimeType).setTitle(title).setSize(dataSize).build();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                imageCursor.close();
            }
        }

        return mediaItem;
    }

    /**
     * Blocks the caller. For each album, the remaining items are first loaded up to the full count
     * (300 total with 64 loaded queries 236 more), so removeAlbums can delete every item's file.
     */
    public void deleteAlbums(final List<String> bucketIds) {
        if (bucketIds == null || bucketIds.isEmpty())
            return;

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            for (String albumId : bucketIds) {
                int currentPhotoCount = albumStore.getPhotoCount(albumId);
                loadPhotosIntoAlbum(albumId, currentPhotoCount);
            }
            // Runs in the same worker task after loading, so the deletions see every item just
            // loaded.
            albumStore.removeAlbums(bucketIds);
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * All items are taken to belong to the first item's bucket. The caller waits until files and
     * rows are deleted; the store's own update is posted to the main thread and may land later.
     */
    public void removePhotosFromStore(List<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.isEmpty())
            return;

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            String albumId = mediaItems.get(0).bucketId;

            albumStore.removePhotos(albumId, mediaItems);
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as removePhotosFromStore without waiting for the worker.
     */
    public void removePhotosFromStoreAsync(List<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.isEmpty())
            return;

        workHandler.post(() -> {
            String albumId = mediaItems.get(0).bucketId;

            albumStore.removePhotos(albumId, mediaItems);
        });
    }


    /**
     * Deletes the file when it exists, then the MediaStore row whose DATA equals the path, in the
     * table chosen by the video flag.
     */
    private void deletePhotoFile(MediaItem mediaItem) {
        checkThread();
        File file = new File(mediaItem.path);
        if (file.exists() && !file.delete()) {
            Logger.error("Delete file failed");
        }
        ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        if (mediaItem.video) {
            contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{mediaItem.path});
        } else {
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{mediaItem.path});
        }
    }

    /**
     * The database delete comes first, and the store is updated only when it succeeds. Returns
     * that success, or false when the wait is interrupted; the store change itself reaches the
     * main thread afterwards.
     */
    public boolean removeFromPrivateAlbum(List<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.isEmpty()) {
            return false;
        }
        boolean[] result = new boolean[1];

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            boolean success = MediaDatabase.getInstance().deleteMedia(mediaItems);
            if (success) {
                albumStore.removePrivatePhotos(mediaItems);
                result[0] = true;
            }
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Mirror of removeFromPrivateAlbum: insert into MediaDatabase, then on success add the items
     * to the private album in date order and mark them private.
     */
    public boolean addToPrivateAlbum(List<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.isEmpty()) {
            return false;
        }
        boolean[] result = new boolean[1];

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            boolean success = MediaDatabase.getInstance().insertMedia(mediaItems);
            if (success) {
                albumStore.addPrivatePhotos(mediaItems);
                result[0] = true;
            }
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Registers a JPEG at path in MediaStore, stamped with the current time. If no camera album is
     * known yet, a full album reload is queued. Otherwise the camera album's first 64 items and
     * its total count are re-queried and replace what was loaded.
     */
    public void addPhoto(String path, int orientation) {
        if (path == null)
            return;

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, path);
                values.put(MediaStore.Images.Media.ORIENTATION, orientation);
                if (AppContext.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null) {
                    String cameraAlbumId = getCameraAlbumId();
                    if (cameraAlbumId == null) {
                        workHandler.sendEmptyMessage(WHAT_LOAD_ALL_ALBUMS);
                    } else {
                        // Offsets 0 and 0 restart from the newest items, so the new photo appears
                        // at the top of the replaced list.
                        List<MediaItem> photoItems = queryPhotosInAlbum(cameraAlbumId, 0, 0, 64);
                        int photoCount = queryPhotoCount(cameraAlbumId);
                        albumStore.replacePhotos(cameraAlbumId, photoItems, photoCount);
                    }
                }
            } catch (Exception e) {
                // The finally block still releases the semaphore, so the caller is never left
                // waiting after a failed insert.
                e.printStackTrace();
                return;
            } finally {
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same camera-album refresh as addPhoto without inserting anything; does nothing until the
     * albums have loaded with a camera album.
     */
    public void reloadCameraAlbum() {
        workHandler.post(() -> {
            String cameraAlbumId = getCameraAlbumId();
            if (cameraAlbumId != null) {
                List<MediaItem> photoItems = queryPhotosInAlbum(cameraAlbumId, 0, 0, 64);
                int photoCount = queryPhotoCount(cameraAlbumId);
                albumStore.replacePhotos(cameraAlbumId, photoItems, photoCount);
            }
        });
    }

    /**
     * Writes a MediaStore row for each item, in the video or image table by its flag, then queues
     * a full album merge. An exception stops at the failing item, but the semaphore is still
     * released.
     */
    public void insertMediaItems(List<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.size() == 0)
            return;

        Semaphore semaphore = new Semaphore(0);
        workHandler.post(() -> {
            try {
                for (MediaItem mediaItem : mediaItems) {
                    if (mediaItem.video) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.BUCKET_ID, mediaItem.bucketId);
                        values.put(MediaStore.Video.Media.DATA, mediaItem.path);
                        values.put(MediaStore.Video.Media.DATE_TAKEN, mediaItem.dateTaken);
                        values.put(MediaStore.Video.Media.MIME_TYPE, mediaItem.mimeType);
                        values.put(MediaStore.Video.Media.TITLE, mediaItem.title);
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, mediaItem.displayName);
                        values.put(MediaStore.Video.Media.SIZE, mediaItem.size);
                        values.put(MediaStore.Video.Media.MIME_TYPE, mediaItem.mimeType);
                        values.put(MediaStore.Video.Media.RESOLUTION, mediaItem.resolution);
                        AppContext.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.BUCKET_ID, mediaItem.bucketId);
                    values.put(MediaStore.Images.Media.DATA, mediaItem.path);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, mediaItem.dateTaken);
                    values.put(MediaStore.Images.Media.ORIENTATION, mediaItem.orientation);
                    values.put(MediaStore.Images.Media.SIZE, mediaItem.size);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mediaItem.mimeType);
                    values.put(MediaStore.Images.Media.TITLE, mediaItem.title);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, mediaItem.displayName);
                    AppContext.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // Queued on the same looper, so the merge runs only after this task ends; the
                // caller may return before it happens.
                workHandler.sendEmptyMessage(WHAT_LOAD_ALL_ALBUMS);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * albums is null until the first load is applied. Replacing the list and editing its structure
     * happen in main-thread runnables under this object's monitor, while paging appends happen
     * directly on the worker under the same monitor.
     */
    private class AlbumStore {
        private List<Album> albums;
        private Album privateAlbum;

        /**
         * Album ids are collected on the worker; the list swap and the notification run together
         * on the main thread.
         */
        public void updateAlbums(List<Album> albums) {
            checkThread();
            List<String> changedAlbums = new ArrayList<>();
            for (Album album : albums) {
                changedAlbums.add(album.albumId);
            }
            mainHandler.post(() -> {
                synchronized (AlbumStore.this) {
                    this.albums = albums;
                }
                notifyAlbumsChanged(changedAlbums);
            });
        }

        public void setPrivateAlbum(Album privateAlbum) {
            checkThread();
            mainHandler.post(() -> {
                synchronized (AlbumStore.this) {
                    this.privateAlbum = privateAlbum;
                }
                notifyAlbumChanged(PRIVATE_ALBUM_ID);
            });
        }

        /**
         * The snapshot map is built on the worker and the diff applied on the main thread. For
         * current {A,B} and new {B',C} where B' has a different count: B is replaced, C inserted,
         * A left in the map and removed, giving changed = [B, C, A].
         */
        public synchronized void mergeAlbums(List<Album> newAlbums) {
            checkThread();
            Map<String, Album> currentAlbumMap = new HashMap<>();
            for (int i = 0; albums != null && i < albums.size(); i++) {
                Album album = albums.get(i);
                currentAlbumMap.put(album.albumId, album);
            }

            mainHandler.post(() -> {
                List<String> changedAlbums = new ArrayList<>();
                synchronized (AlbumStore.this) {
                    if (albums == null) {
                        albums = new ArrayList<>();
                    }
                    for (int i = 0; newAlbums != null && i < newAlbums.size(); i++) {
                        Album album = newAlbums.get(i);
                        if (currentAlbumMap.get(album.albumId) == null) {
                            changedAlbums.add(album.albumId);
                            insertAlbumSorted(album);
                        } else {
                            Album currentAlbum = currentAlbumMap.get(album.albumId);
                            // An album counts as changed when its total count or its cover id
                            // differs.
                            if (album.photoCount != currentAlbum.photoCount || album.photos.get(0).id != currentAlbum.photos.get(0).id) {
                                changedAlbums.add(album.albumId);
                                // The replacing album carries only its cover, so previously loaded
                                // pages are dropped and reloaded on demand.
                                albums.remove(currentAlbum);
                                insertAlbumSorted(album);
                            }
                            currentAlbumMap.remove(album.albumId);
                        }
                    }
                    changedAlbums.addAll(currentAlbumMap.keySet());
                    albums.removeAll(currentAlbumMap.values());
                }
                if (!changedAlbums.isEmpty()) {
                    notifyAlbumsChanged(changedAlbums);
                } else {
                    Logger.debug(TAG, "Albums not changed.");
                }
            });
        }

        /**
         * Called on the worker and applied immediately rather than posted, and no listener is
         * notified, since the new items lie past the already loaded ones.
         */
        public synchronized void appendPhotos(String albumId, List<MediaItem> photoItems) {
            checkThread();
            if (photoItems != null && !photoItems.isEmpty()) {
                Album album = findAlbum(albumId);
                if (album != null) {
                    album.photos.addAll(photoItems);
                }
            }
        }

        /**
         * An empty query result leaves the album as it was. Otherwise the list and count are
         * swapped on the main thread and the album is re-sorted, because its cover may have
         * changed.
         */
        public synchronized void replacePhotos(String albumId, List<MediaItem> photoItems, int photoCount) {
            checkThread();
            if (photoItems != null && !photoItems.isEmpty()) {
                Album album = findAlbum(albumId);
                if (album != null) {
                    mainHandler.post(() -> {
                        synchronized (AlbumStore.this) {
                            album.photos = photoItems;
                            album.photoCount = photoCount;
                            insertAlbumSorted(album);
                        }
                        notifyAlbumChanged(album.albumId);
                    });
                }
            }
        }

        /**
         * Photos are copied under the lock and their files deleted outside it. Only loaded items
         * are deleted, which the log line below reports when fewer than photoCount were loaded.
         * Listeners receive every requested id, including ids that were not found.
         */
        public void removeAlbums(List<String> albumIds) {
            checkThread();
            List<Album> removedAlbums = new ArrayList<>();
            for (String albumId : albumIds) {
                Album album;
                List<MediaItem> photos = new ArrayList<>();
                synchronized (AlbumStore.this) {
                    album = findAlbum(albumId);
                    if (album != null) {
                        photos.addAll(album.photos);
                    }
                }
                if (album != null) {
                    removedAlbums.add(album);
                    if (photos.size() < album.photoCount) {
                        Logger.error(TAG, "Cannot delete album " + album.albumName + "completely as it has not loaded completely.");
                    }
                    for (MediaItem mediaItem : photos) {
                        deletePhotoFile(mediaItem);
                    }
                }
            }
            mainHandler.post(() -> {
                synchronized (AlbumStore.this) {
                    albums.removeAll(removedAlbums);
                }
                notifyAlbumsChanged(albumIds);
            });
        }

        /**
         * When the removal would leave no loaded items while more exist, the next block is loaded
         * first. For 64 loaded, 200 total and 64 removed, the target is ((64/64)+1)*64 = 128, so
         * 64 more items come in before removal.
         */
        public void removePhotos(String albumId, List<MediaItem> removedMediaItems) {
            checkThread();
            Album album;
            boolean loadMore;
            synchronized (AlbumStore.this) {
                album = findAlbum(albumId);
                loadMore = album != null && album.photos.size() <= removedMediaItems.size() && album.photos.size() < album.photoCount;
            }
            if (album != null) {
                if (loadMore) {
                    int loadPhotoCount = ((removedMediaItems.size() / 64) + 1) * 64;
                    MediaController.this.loadPhotosIntoAlbum(albumId, loadPhotoCount);
                }
                for (MediaItem mediaItem : removedMediaItems) {
                    deletePhotoFile(mediaItem);
                }
                mainHandler.post(() -> {
                    synchronized (AlbumStore.this) {
                        for (MediaItem mediaItem : removedMediaItems) {
                            // Matches by id through MediaItem.equals; the count drops only for
                            // items that were in the loaded list.
                            if (album.photos.remove(mediaItem)) {
                                album.photoCount--;
                            }
                        }
                        // An album that reaches zero leaves the list; otherwise it is re-sorted,
                        // because removing its cover changes photos[0].
                        if (album.photoCount == 0) {
                            albums.remove(album);
                        } else {
                            insertAlbumSorted(album);
                        }
                    }
                    notifyAlbumChanged(albumId);
                });
            }
        }

        /**
         * Does nothing if the private album has not been loaded. Removed items are flagged as no
         * longer private, so getPath returns their plain path again.
         */
        public synchronized void removePrivatePhotos(List<MediaItem> removedMediaItems) {
            checkThread();
            if (privateAlbum != null) {
                mainHandler.post(() -> {
                    synchronized (AlbumStore.this) {
                        for (MediaItem mediaItem : removedMediaItems) {
                            if (privateAlbum.photos.remove(mediaItem)) {
                                privateAlbum.photoCount--;
                                mediaItem.privateItem = false;
                            }
                        }
                    }
                    notifyAlbumChanged(PRIVATE_ALBUM_ID);
                });
            }
        }

        /**
         * Each item goes before the first existing item it is newer than. With dates [300, 200,
         * 100], a new 250 lands at index 1, and an item with an equal date goes after the existing
         * one.
         */
        public synchronized void addPrivatePhotos(List<MediaItem> newMediaItems) {
            checkThread();
            if (privateAlbum != null) {
                mainHandler.post(() -> {
                    synchronized (AlbumStore.this) {
                        for (MediaItem mediaItem : newMediaItems) {
                            int index = privateAlbum.photos.size();
                            for (int i = 0; i < privateAlbum.photos.size(); i++) {
                                if (mediaItem.dateTaken > privateAlbum.photos.get(i).dateTaken) {
                                    index = i;
                                    break;
                                }
                            }
                            privateAlbum.photos.add(index, mediaItem);
                            privateAlbum.photoCount++;
                            mediaItem.privateItem = true;
                        }
                    }
                    notifyAlbumChanged(PRIVATE_ALBUM_ID);
                });
            }
        }

        public synchronized boolean hasPrivateAlbum() {
            return privateAlbum != null;
        }

        /**
         * 0 before the first load has been applied.
         */
        public synchronized int getAlbumCount() {
            return albums == null ? 0 : albums.size();
        }

        public synchronized String getAlbumIdAt(int index) {
            Album album = getAlbumAt(index);
            return album == null ? null : album.albumId;
        }

        /**
         * Relies on queryAlbums and insertAlbumSorted keeping the camera album at index 0.
         */
        public synchronized String getCameraAlbumId() {
            Album album = getAlbumAt(0);
            return album != null && album.cameraAlbum ? album.albumId : null;
        }

        public synchronized int getPhotoCount(String albumId) {
            Album album = findAlbum(albumId);
            return album == null ? 0 : album.photoCount;
        }

        public synchronized MediaItem getFirstPhoto(String albumId) {
            Album album = findAlbum(albumId);
            return album == null || album.photos.isEmpty() ? null : album.photos.get(0);
        }

        public synchronized String getAlbumName(String albumId) {
            Album album = findAlbum(albumId);
            return album == null ? null : album.albumName;
        }

        /**
         * Returns null for a negative index or one beyond the loaded items, which is what makes
         * MediaController.getPhotoAt load more.
         */
        public synchronized MediaItem getPhotoAt(String albumId, int index) {
            if (index < 0) {
                return null;
            }
            Album album = findAlbum(albumId);
            return album == null || index >= album.photos.size() ? null : album.photos.get(index);
        }

        /**
         * Number of items in memory, as opposed to getPhotoCount's total.
         */
        public synchronized int getLoadedPhotoCount(String albumId) {
            Album album = findAlbum(albumId);
            return album == null ? 0 : album.photos.size();
        }

        /**
         * True for an unknown album, and true once the loaded items reach the total count.
         */
        public synchronized boolean isFullyLoaded(String albumId) {
            Album album = findAlbum(albumId);
            return album == null || album.photoCount <= album.photos.size();
        }

        /**
         * result[0] counts loaded images and result[1] loaded videos, the cover included;
         * loadPhotosIntoAlbum uses them as per-table query offsets.
         */
        public synchronized void countPhotoTypes(String albumId, int[] result) {
            Album album = findAlbum(albumId);
            result[0] = 0;
            result[1] = 0;
            if (album != null) {
                for (MediaItem item : album.photos) {
                    if (item.video) {
                        result[1]++;
                    } else {
                        result[0]++;
                    }
                }
            }
        }

        /**
         * Linear search; callers hold the monitor. The private id is checked first, so it works
         * even before any album list exists.
         */
        private Album findAlbum(String albumId) {
            if (PRIVATE_ALBUM_ID.equals(albumId)) {
                return privateAlbum;
            }
            if (albums == null || albumId == null)
                return null;

            for (Album album : albums) {
                if (album.albumId.equals(albumId)) {
                    return album;
                }
            }

            return null;
        }

        /**
         * Bounds-checked so that a negative index or one past the end returns null instead of
         * throwing.
         */
        private Album getAlbumAt(int index) {
            if (index < 0) {
                return null;
            }
            return albums == null || index >= albums.size() ? null : albums.get(index);
        }

        /**
         * Callers hold the monitor; albums must not be null and every album in the list needs a
         * cover in photos[0]. Removing first keeps a re-sort from creating a duplicate. For [Cam,
         * A(300), B(100)], C(200) is inserted at index 2, and the camera album always goes to the
         * front.
         */
        private void insertAlbumSorted(Album album) {
            albums.remove(album);
            if (!album.cameraAlbum) {
                int insertIndex = albums.size();
                for (int i = 0; i < albums.size(); i++) {
                    Album current = albums.get(i);
                    if (!current.cameraAlbum && current.photos.get(0).dateTaken < album.photos.get(0).dateTaken) {
                        insertIndex = i;
                        break;
                    }
                }
                albums.add(insertIndex, album);
            } else {
                albums.add(0, album);
            }
        }
    }

}
