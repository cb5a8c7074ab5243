/*
 * Moves photos and videos between their gallery paths and a private data folder, and loads locked
 * images back as bitmaps. Locking copies each file to a .cdata file in dataDir; images get
 * two-byte markers at the start, halfway through the content and at the end, while videos are
 * copied unchanged. Unlocking copies the file back to its original path, and stripMarkers removes
 * the markers from images. Both jobs run as AsyncTasks with a progress dialog, delete what they
 * wrote on failure, and update MediaController only after every file is copied. The static
 * initializer sets rootDir and dataDir once, and every path below is built from them.
 */
package com.lantavel.colorcam.album.media;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.ads.InterstitialAdHelper;
import com.tormerio.keyboardutils.dialog.ProgressAdDialog;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.model.MediaItem;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoLockUtils {
    /**
     * Folder holding the locked .cdata files, always rootDir plus "/.data". Set once by the static
     * initializer and read by getEncryptedPath, ensureNoMediaFile and callers outside this class.
     */
    public static String dataDir;
    /**
     * Parent of dataDir and of the .privateSecurity folder used for the mailbox account.
     */
    private static String rootDir;

    // Marker bytes written at the start, the middle and the end of a locked image file.
    private static final byte[] HEAD_MARKER = new byte[]{8, 8};
    /**
     * Each marker is two bytes long. stripMarkers subtracts all three lengths to get the content
     * length, so a change to any length no longer matches files locked earlier.
     */
    private static final byte[] MIDDLE_MARKER = new byte[]{7, 7};
    private static final byte[] TAIL_MARKER = new byte[]{6, 6};

    static {
        // The root is chosen in this order: the saved preference path, if that folder still
        // exists; then a folder named after the app label on mounted external storage; then the
        // app's internal files directory.
        boolean isPrivateStorageCreated = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        String privateAlbumRootDir = prefs.getString("private_album_root_dir_key", null);
        // A saved root that exists is kept even if .data cannot be created under it; that failure
        // is only logged.
        if (privateAlbumRootDir != null && new File(privateAlbumRootDir).exists()) {
            rootDir = privateAlbumRootDir;
            dataDir = rootDir + File.separator + ".data";
            File dataDirFile = new File(dataDir);
            if (!dataDirFile.exists()) {
                boolean dirCreated = dataDirFile.mkdirs();
                if (!dirCreated) {
                    Logger.e("PhotoLockUtils", "Cannot make dir:" + dataDir);
                }
            }
        } else {
            // When external storage is not mounted, isPrivateStorageCreated stays false and the
            // internal files directory is used.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppContext.getContext().getApplicationInfo().loadLabel(AppContext.getContext().getPackageManager());
                dataDir = rootDir + File.separator + ".data";
                File dataDirFile = new File(dataDir);

                // True if .data already exists or mkdirs created it. Only a false result here
                // falls through to internal storage.
                isPrivateStorageCreated = dataDirFile.exists() || dataDirFile.mkdirs();
            }
            if (!isPrivateStorageCreated) {
                rootDir = AppContext.getContext().getFilesDir().getAbsolutePath();
                dataDir = rootDir + File.separator + ".data";
                File dataDirFile = new File(dataDir);
                if (!dataDirFile.exists()) {
                    boolean dirCreated = dataDirFile.mkdirs();
                    if (!dirCreated) {
                        Logger.e("PhotoLockUtils", "Cannot make dir:" + dataDir);
                    }
                }
            }
        }

        // The chosen root is saved so that later launches reuse the same folder while it exists,
        // even if the storage state changes. apply() writes asynchronously.
        prefs.edit().putString("private_album_root_dir_key", rootDir).apply();

        Logger.debug("PhotoLockUtils", "Private dir is:" + dataDir);
    }

    /**
     * Writes the account to .privateSecurity/mailbox_account.txt under rootDir as Base64 text,
     * replacing any earlier contents. It first creates that folder and an empty .nomedia file in
     * it. I/O errors are printed and otherwise ignored.
     */
    public static void saveMailboxAccount(String account) {
        File settingsFile = new File(rootDir + File.separator + ".privateSecurity");
        if (!settingsFile.exists()) {
            settingsFile.mkdirs();
        }
        File noMediaFile = new File(settingsFile, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File file = new File(settingsFile, "mailbox_account.txt");
        PrintWriter writer;
        try {
            writer = new PrintWriter(file);

            // getBytes uses the platform default charset, which loadMailboxAccount also uses to
            // decode. Base64.DEFAULT wraps long output across several lines, and the reader joins
            // them again.
            writer.println(Base64.encodeToString(account.getBytes(), Base64.DEFAULT));
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the file is missing or empty or cannot be opened. Otherwise it joins all
     * lines with newlines, drops the final newline and decodes the text from Base64.
     */
    public static String loadMailboxAccount() {
        File file = new File(rootDir + File.separator + ".privateSecurity" + File.separator + "mailbox_account.txt");
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        String result = null;
        FileInputStream fis = null;
        BufferedReader bufferedReader = null;
        try {
            fis = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            // The check is > 0, not >= 0, so a newline at index 0 is kept. For example, "QUJD\n"
            // becomes "QUJD".
            if (stringBuilder.lastIndexOf("\n") > 0) {
                stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("\n"));
            }
            String text = stringBuilder.toString();
            result = new String(Base64.decode(text.getBytes(), Base64.DEFAULT));
            bufferedReader.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // These closes run only on an IOException; on success both streams are closed above.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes. If MD5 or UTF-8 is unavailable, it
     * returns the plain bytes in the default charset instead, so matchesMd5 then compares unhashed
     * bytes.
     */
    public static byte[] md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string.getBytes();
    }

    /**
     * True only when the digest and the pattern match byte for byte. A null pattern gives false
     * because md5 never returns null.
     */
    public static boolean matchesMd5(String string, byte[] encodedPattern) {
        return Arrays.equals(md5(string), encodedPattern);
    }

    /**
     * Removes the entries from the private album through MediaController first. Only if that
     * succeeds does it delete each item's .cdata file; failures to delete are ignored. The result
     * is the controller's result.
     */
    public static boolean deleteAlbumFiles(List<MediaItem> albumItems) {
        List<MediaController.MediaItem> itemsToRemove = new ArrayList<>();
        for (MediaItem albumItem : albumItems) {
            itemsToRemove.add(albumItem.getInfo());
        }
        if (MediaController.getInstance().removeFromPrivateAlbum(itemsToRemove)) {
            for (MediaItem albumItem : albumItems) {
                File dataFile = new File(getEncryptedPath(albumItem.getInfo().path));
                if (dataFile.exists()) {
                    dataFile.delete();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a LockTask on the thread-pool executor, so several batches can run at once. The call
     * must come from the main thread, because onPreExecute builds and shows a dialog there.
     */
    public static void lockPhotos(Activity activity, List<MediaItem> items, ProgressAdDialog.OnFinishListener callback) {
        LockTask lockTask = new LockTask(activity, items, callback);
        lockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as lockPhotos, but starts an UnlockTask to restore the files to their original paths.
     */
    public static void unlockPhotos(Activity activity, List<MediaItem> items, ProgressAdDialog.OnFinishListener callback) {
        UnlockTask unlockTask = new UnlockTask(activity, items, callback);
        unlockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Copies a locked image to the output stream, leaving out the head, middle and tail markers.
    private static void stripMarkers(File inputFile, FileInputStream is, FileOutputStream os, final int bufferSize) throws IOException {
        // The content length is the file length minus the three markers, and splitPos is half of
        // it. This matches the length / 2 that LockTask uses on the original file. For example, a
        // 10-byte image is locked as 16 bytes: contentLength 10, splitPos 5.
        long fileLength = inputFile.length();
        int blockSize = bufferSize;
        // Counts full blocks, plus one more only if the leftover holds more than the tail marker.
        // For example, 8198 bytes with 4096-byte blocks gives 2 + 1 = 3, because the leftover is
        // 6. A leftover of 1 or 2 bytes is tail marker only and is never read.
        long blockCount = fileLength / blockSize + ((fileLength % blockSize > TAIL_MARKER.length) ? 1 : 0);
        long contentLength = fileLength - HEAD_MARKER.length - MIDDLE_MARKER.length - TAIL_MARKER.length;
        int splitPos = (int) (contentLength / 2);
        // With at most two blocks, the whole file is read with a single read call. Head and middle
        // markers are skipped by offsets. For the 16-byte example, bytes 2..6 and then 9..13 are
        // written, and 14..15, the tail, are dropped.
        if (blockCount <= 2) {
            byte[] buffer = new byte[(int) fileLength];
            int size = is.read(buffer);
            if (size != -1) {
                os.write(buffer, HEAD_MARKER.length, splitPos);
                os.write(buffer, splitPos + HEAD_MARKER.length + MIDDLE_MARKER.length, size - HEAD_MARKER.length - MIDDLE_MARKER.length - TAIL_MARKER.length - splitPos);
            }
        } else {
            int size;
            byte[] buffer = new byte[blockSize];
            long writeCount = 0;
            int skip = 0;

            // The first block drops the head marker, and the last block writes only the content
            // still owed, which leaves out the tail. Middle blocks look for the split point. With
            // 4096-byte blocks and three or more of them, the file is at least 8195 bytes, so
            // splitPos is at least 4094, the content that the first block yields.
            for (int j = 0; j < blockCount; j++) {
                size = is.read(buffer);
                if (j == 0) {
                    os.write(buffer, HEAD_MARKER.length, size - HEAD_MARKER.length);
                    writeCount += size - HEAD_MARKER.length;
                } else if (j == blockCount - 1) {
                    // contentLength - writeCount is the content still missing. The bytes after it
                    // in this block, and any leftover that is never read, belong to the tail
                    // marker.
                    os.write(buffer, 0, (int) (contentLength - writeCount));
                } else {
                    if (skip > 0) {
                        os.write(buffer, skip, size - skip);
                        writeCount += (size - skip);
                        skip = 0;
                    } else if (writeCount <= splitPos && writeCount + size > splitPos) {
                        int before = (int) (splitPos - writeCount);
                        int marker = Math.min(MIDDLE_MARKER.length, size - before);
                        int after = size - before - marker;
                        os.write(buffer, 0, before);
                        os.write(buffer, before + marker, after);
                        writeCount += (before + after);
                        skip = MIDDLE_MARKER.length - marker;
                    } else {
                        os.write(buffer, 0, size);
                        writeCount += size;
                    }
                }
            }
        }
    }

    /**
     * Rewinds the stream if it supports reset and has a valid mark. Otherwise, for example when
     * BufferedInputStream throws because nothing was marked, it closes the stream and reopens the
     * file buffered. Returns null if the file can no longer be opened.
     */
    public static InputStream resetStream(InputStream inputStream, File inputFile) {
        if (inputStream.markSupported()) {
            try {
                inputStream.reset();
                return inputStream;
            } catch (IOException e) {
            }
        }
        IoUtils.closeSilently(inputStream);
        try {
            inputStream = new BufferedInputStream(new FileInputStream(inputFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            inputStream = null;
        }
        return inputStream;
    }

    /**
     * Keeps the file name up to its first dot and adds ".cdata" under dataDir. For example,
     * "/DCIM/IMG_1.jpg" maps to dataDir/IMG_1.cdata, and ".a.jpg" keeps its whole name because its
     * dot is at index 0. Both tasks and deleteAlbumFiles rely on this mapping to find an item's
     * locked file.
     */
    public static String getEncryptedPath(String srcPath) {
        File srcFile = new File(srcPath);
        String name = srcFile.getName();
        if (name.indexOf(".") > 0) {
            name = name.substring(0, name.indexOf("."));
        }
        return PhotoLockUtils.dataDir + File.separator + name + ".cdata";
    }

    /**
     * Creates an empty .nomedia file in dataDir if none exists. By Android convention, this keeps
     * the media scanner from indexing the folder. An IOException is only printed.
     */
    public static void ensureNoMediaFile() {
        File noMedia = new File(dataDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes one .cdata image off the main thread, sized for imageSize. The result is delivered
     * to a callback, or otherwise set on the ImageView. Results are cached in ImageLoader under a
     * key made of the path and the size.
     */
    public static class LoadImageTask extends AsyncTask<Void, Integer, Bitmap> {

        private ImageView imageView;
        private String path;
        private BitmapCallback callback;
        /**
         * The target size is used both in the cache key and to compute the sample size and the
         * final scale.
         */
        private ImageSize imageSize;

        public LoadImageTask(String path, ImageView imageView, ImageSize imageSize) {
            this(path, imageView, imageSize, null);
        }

        /**
         * If callback is null, onPostExecute puts the bitmap straight into imageView.
         */
        public LoadImageTask(String path, ImageView imageView, ImageSize imageSize, BitmapCallback callback) {
            this.path = path;
            this.imageView = imageView;
            this.imageSize = imageSize;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The key is the path followed by width_height. For example, "/d/a.cdata" at 200x300 gives
         * "/d/a.cdata200_300", so the same image at another size is cached separately.
         */
        private String buildCacheKey() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(path).append(imageSize.getWidth()).append("_").append(imageSize.getHeight());
            return stringBuilder.toString();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeBitmap(params);
        }

        /**
         * Returns a cached bitmap if there is one. Otherwise it strips the markers into a
         * temporary file, reads its bounds, decodes it with a sample size, scales it exactly,
         * caches the result and returns it. Any failure returns null, and the temporary file is
         * always deleted.
         */
        protected Bitmap decodeBitmap(Void... params) {
            File file = null;
            try {
                Bitmap bitmap = ImageLoader.getInstance().getCachedBitmap(buildCacheKey());
                if (bitmap != null) {
                    return bitmap;
                }
                File srcFile = new File(path);
                if (!(srcFile.exists() && srcFile.length() > 0)) {
                    return null;
                }
                FileInputStream fis = new FileInputStream(srcFile);
                // The temporary file sits next to the source with ".temp" in place of ".cdata".
                // The path must contain ".cdata": otherwise substring gets -1 and throws, the
                // generic catch handles it, and the method returns null.
                String cachedPath = path.substring(0, path.lastIndexOf(".cdata")) + ".temp";
                file = new File(cachedPath);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    // Reads the source as the marked image layout written by LockTask.
                    PhotoLockUtils.stripMarkers(srcFile, fis, fileOutputStream, 4096);
                    fileOutputStream.close();
                    fis.close();
                } finally {
                    IoUtils.closeSilently(fileOutputStream);
                    IoUtils.closeSilently(fis);
                }
                if (!(file.exists() && file.length() > 0)) {
                    return null;
                }
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                // The first pass reads only the width and height, so no pixels are allocated.
                bmpOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bis, null, bmpOptions);
                ViewScaleType scaleType = new ImageViewAware(imageView).getScaleType();
                ImageSize targetImageSize = new ImageSize(bmpOptions.outWidth, bmpOptions.outHeight);
                // The sample size comes from the image's real size, the requested size and the
                // view's scale type, so a large photo is decoded at reduced resolution.
                bmpOptions.inSampleSize = ImageSizeUtils.computeImageSampleSize(targetImageSize, imageSize, scaleType, false);
                bmpOptions.inJustDecodeBounds = false;
                // The bounds pass used up the stream, so it is rewound or reopened before the real
                // decode.
                InputStream decodeInput = resetStream(bis, file);
                bitmap = BitmapFactory.decodeStream(decodeInput, new Rect(-1, -1, -1, -1), bmpOptions);
                IoUtils.closeSilently(decodeInput);
                IoUtils.closeSilently(bis);
                Matrix m = new Matrix();
                ImageSize bitmapImageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight(), 0);
                // Sampling is coarse, so this computes the exact factor left to reach imageSize.
                // The matrix stays identity when the factor is exactly 1.
                float scale = ImageSizeUtils.computeImageScale(bitmapImageSize, imageSize, scaleType, false);
                if (Float.compare(scale, 1.0f) != 0) {
                    m.setScale(scale, scale);
                }
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can return the source itself when nothing changes. The original is
                // recycled only when a new bitmap was made.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                }
                ImageLoader.getInstance().cacheBitmap(buildCacheKey(), scaledBitmap);
                return scaledBitmap;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Deleting the temporary file here removes the unmarked copy on every path out of
                // the method.
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverBitmap(result);
        }

        /**
         * With a callback, the bitmap, possibly null, goes only to the callback. Otherwise a null
         * bitmap clears the ImageView.
         */
        protected void deliverBitmap(Bitmap bitmap) {
            if (this.callback == null) {
                if (this.imageView != null) {
                    this.imageView.setImageBitmap(bitmap);
                }
            } else {
                this.callback.onBitmapLoaded(bitmap);
            }
        }

    }

    /**
     * Moves items into the private album. It copies each file to its .cdata path, adding markers
     * to images, then registers the batch with MediaController. A progress dialog is shown from
     * onPreExecute.
     */
    private static class LockTask extends AsyncTask<Void, Integer, Boolean> {

        List<MediaItem> albumItems;
        private ProgressAdDialog progressDialog;
        private ProgressAdDialog.OnFinishListener callback;
        private Activity activity;

        public LockTask(Activity activity, List<MediaItem> items, ProgressAdDialog.OnFinishListener callback) {
            super();
            this.albumItems = items;
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            final Resources resources = AppContext.getContext().getResources();
            InterstitialAdHelper.preload("Defuse");
            progressDialog = new ProgressAdDialog(activity);
            progressDialog.setIconImageVisibility(View.GONE);
            progressDialog.setLoadingTextSize(15.0F);
            progressDialog.setShowProgress(true);
            // The plural title takes the item count as a format argument; the single-item title
            // takes none.
            int titleId = this.albumItems.size() > 1 ? R.string.move_photos_to_private_album : R.string.move_one_photo_to_private_album;
            String title = albumItems.size() > 1 ? resources.getString(titleId, albumItems.size()) : resources.getString(titleId);
            String successTitle = resources.getString(R.string.move_photo_to_private_album_successfully);
            // When the dialog finishes, the caller's listener runs first and then the interstitial
            // is shown.
            progressDialog.setup(null, null, title, successTitle, "FilterDownload", new ProgressAdDialog.OnFinishListener() {

                @Override
                public void onFinish(boolean completed, boolean dismissClicked) {
                    if (LockTask.this.callback != null) {
                        LockTask.this.callback.onFinish(completed, dismissClicked);
                    }
                    InterstitialAdHelper.show("Defuse", resources.getString(R.string.photo_lock_interstitial_ad_title), resources.getString(R.string.facebook_interstitial_ad_subtitle));
                }

            }, 4000, false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return moveItems(params);
        }

        /**
         * Processes items in order. A missing or empty source, or any exception, deletes every
         * .cdata file written so far and returns false. Only after all copies succeed are the
         * items added to the private album and removed from the media store.
         */
        protected Boolean moveItems(Void... params) {
            List<File> encryptedFiles = new ArrayList<>();
            List<File> sourceFiles = new ArrayList<>();
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                for (int i = 0; i < albumItems.size(); i++) {
                    MediaItem item = albumItems.get(i);
                    File source = new File(item.getInfo().path);
                    long length = source.length();
                    if (length > 0) {
                        File dst = new File(PhotoLockUtils.getEncryptedPath(item.getInfo().path));
                        // An old non-empty locked file with the same name is removed before this
                        // item is written.
                        if (dst.exists() && dst.length() > 0) {
                            dst.delete();
                        }
                        if (!dst.getParentFile().exists()) {
                            dst.getParentFile().mkdirs();
                        }
                        is = new FileInputStream(source);
                        os = new FileOutputStream(dst);
                        // Videos are copied byte for byte without markers. UnlockTask also copies
                        // videos back raw, which keeps the two sides matched.
                        if (item.getInfo().video) {
                            byte[] buffer = new byte[4096];
                            int size = is.read(buffer);
                            while (size != -1) {
                                os.write(buffer, 0, size);
                                size = is.read(buffer);
                            }
                        } else {
                            long curLength = 0;
                            // The middle marker goes after the first length / 2 bytes of the
                            // original. stripMarkers recovers the same point as (locked length -
                            // 6) / 2.
                            long splitPos = length / 2;
                            // A file of at most 4096 bytes fits one buffer. A 10-byte image
                            // becomes head, bytes 0..4, middle, bytes 5..9, tail: 16 bytes in all.
                            if (length <= 4096) {
                                byte[] buffer = new byte[4096];
                                int size = is.read(buffer);
                                if (size != -1) {
                                    os.write(HEAD_MARKER, 0, HEAD_MARKER.length);
                                    os.write(buffer, 0, (int) splitPos);
                                    os.write(MIDDLE_MARKER, 0, MIDDLE_MARKER.length);
                                    os.write(buffer, (int) splitPos, size - (int) splitPos);
                                    os.write(TAIL_MARKER, 0, TAIL_MARKER.length);
                                }
                            } else {
                                byte[] buffer = new byte[4096];
                                os.write(HEAD_MARKER);
                                int size = is.read(buffer);
                                while (size != -1) {
                                    // The marker goes into the block where curLength < splitPos <=
                                    // curLength + size. For example, with length 10000 and
                                    // splitPos 5000, the second block starts at curLength 4096, so
                                    // before is 904.
                                    if (curLength < splitPos && curLength + size >= splitPos) {
                                        int before = (int) (splitPos - curLength);
                                        os.write(buffer, 0, before);
                                        os.write(MIDDLE_MARKER);
                                        os.write(buffer, before, size - before);
                                    } else {
                                        os.write(buffer, 0, size);
                                    }
                                    curLength += size;
                                    size = is.read(buffer);
                                }
                                os.write(TAIL_MARKER);
                            }
                        }
                        os.close();
                        is.close();
                        encryptedFiles.add(dst);
                        sourceFiles.add(source);
                        // Progress is the percentage of items done, truncated. For example, the
                        // 2nd of 3 items gives 66.
                        publishProgress((int) ((i + 1) * 1.0 / albumItems.size() * 100));
                    } else {
                        if (encryptedFiles.size() > 0) {
                            for (File f : encryptedFiles) {
                                f.delete();
                            }
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Closes the streams of the item that failed; streams of earlier items were
                // already closed.
                IoUtils.closeSilently(os);
                IoUtils.closeSilently(is);
                if (encryptedFiles.size() > 0) {
                    for (File f : encryptedFiles) {
                        f.delete();
                    }
                }
                return false;
            }
            List<MediaController.MediaItem> itemsToMove = new ArrayList<>(this.albumItems.size());
            for (MediaItem item : this.albumItems) {
                itemsToMove.add(item.getInfo());
            }
            if (MediaController.getInstance().addToPrivateAlbum(itemsToMove)) {
                MediaController.getInstance().removePhotosFromStore(itemsToMove);
                return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * progress[0] is the percentage published by moveItems.
         */
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onMoveResult(result);
        }

        /**
         * Only failure is handled here: the dialog is dismissed and a toast is shown. On success
         * nothing is done here.
         */
        protected void onMoveResult(Boolean result) {
            if (!result) {
                progressDialog.dismissDialog();
                Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.move_photo_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves items back out of the private album. It rebuilds each original file from its .cdata
     * copy, then updates MediaController and removes the locked copies.
     */
    private static class UnlockTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressAdDialog progressDialog;
        List<MediaItem> albumItems;
        private ProgressAdDialog.OnFinishListener callback;
        private Activity activity;

        public UnlockTask(Activity activity, List<MediaItem> items, ProgressAdDialog.OnFinishListener callback) {
            super();
            this.albumItems = items;
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            final Resources resources = AppContext.getContext().getResources();
            InterstitialAdHelper.preload("Defuse");
            progressDialog = new ProgressAdDialog(activity);
            progressDialog.setIconImageVisibility(View.GONE);
            progressDialog.setLoadingTextSize(15.0F);
            progressDialog.setShowProgress(true);
            int titleId = this.albumItems.size() > 1 ? R.string.move_photos_to_my_album : R.string.move_one_photo_to_my_album;
            String title = albumItems.size() > 1 ? resources.getString(titleId, albumItems.size()) : resources.getString(titleId);
            String successTitle = resources.getString(R.string.move_photo_to_private_album_successfully);
            progressDialog.setup(null, null, title, successTitle, "FilterDownload", new ProgressAdDialog.OnFinishListener() {

                @Override
                public void onFinish(boolean completed, boolean dismissClicked) {
                    if (UnlockTask.this.callback != null) {
                        UnlockTask.this.callback.onFinish(completed, dismissClicked);
                    }
                    InterstitialAdHelper.show("Defuse", resources.getString(R.string.photo_unlock_interstitial_ad_title), resources.getString(R.string.facebook_interstitial_ad_subtitle));
                }

            }, 4000, false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return moveItems(params);
        }

        /**
         * A missing or empty .cdata file, or any exception, deletes the originals restored so far
         * and returns false, leaving every .cdata file in place. The .cdata files are deleted only
         * after removeFromPrivateAlbum succeeds, and the items are then inserted into the media
         * store again.
         */
        protected Boolean moveItems(Void... params) {
            List<File> encryptedFiles = new ArrayList<>();
            List<File> sourceFiles = new ArrayList<>();
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                for (int i = 0; i < albumItems.size(); i++) {
                    MediaItem item = albumItems.get(i);
                    File source = new File(item.getInfo().path);
                    File dst = new File(PhotoLockUtils.getEncryptedPath(item.getInfo().path));
                    if (dst.exists() && dst.length() > 0) {
                        // The original folder may have been removed while the item was locked, so
                        // it is recreated before the file is written back.
                        if (!source.getParentFile().exists()) {
                            source.getParentFile().mkdirs();
                        }
                        is = new FileInputStream(dst);
                        os = new FileOutputStream(source);
                        if (item.getInfo().video) {
                            byte[] buffer = new byte[4096];
                            int size = is.read(buffer);
                            while (size != -1) {
                                os.write(buffer, 0, size);
                                size = is.read(buffer);
                            }
                        } else {
                            // Images lose their three markers here, while videos were copied raw
                            // above.
                            PhotoLockUtils.stripMarkers(dst, is, os, 4096);
                        }
                        os.close();
                        is.close();
                        encryptedFiles.add(dst);
                        sourceFiles.add(source);
                        publishProgress((int) ((i + 1) * 1.0 / albumItems.size() * 100));
                    } else {
                        if (sourceFiles.size() > 0) {
                            for (File f : sourceFiles) {
                                f.delete();
                            }
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                IoUtils.closeSilently(os);
                IoUtils.closeSilently(is);
                if (sourceFiles.size() > 0) {
                    for (File f : sourceFiles) {
                        f.delete();
                    }
                }
                return false;
            }
            List<MediaController.MediaItem> itemsToMove = new ArrayList<>();
            for (MediaItem item : this.albumItems) {
                itemsToMove.add(item.getInfo());
            }
            // Only when MediaController accepts the removal are the locked copies deleted, so a
            // failure here keeps both the restored files and the .cdata files.
            if (MediaController.getInstance().removeFromPrivateAlbum(itemsToMove)) {
                if (encryptedFiles.size() > 0) {
                    for (File f : encryptedFiles) {
                        f.delete();
                    }
                }
                MediaController.getInstance().insertMediaItems(itemsToMove);
                return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... progress) {
            // progress[0] is the percentage of items restored.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onMoveResult(result);
        }

        /**
         * Same failure handling as LockTask: dismiss the dialog and show the failure toast.
         */
        protected void onMoveResult(Boolean result) {
            if (!result) {
                progressDialog.dismissDialog();
                Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.move_photo_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * LoadImageTask calls this from onPostExecute, on the main thread. The bitmap is null when
     * loading failed.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }


}
