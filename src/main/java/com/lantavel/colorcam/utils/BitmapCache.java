/*
 * Keeps a numbered history of edited bitmaps in a memory-bounded LRU cache and walks it with a
 * cursor for undo and redo. addBitmap stores each new bitmap under the next cursor key. undo and
 * redo move the cursor and return the neighbouring bitmap. Separate undo and redo counters, each
 * capped at 5, drive canUndo and canRedo, so callers must call recordAction for each edit before
 * canUndo turns true.
 */
package com.lantavel.colorcam.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private LruCache<Integer, Bitmap> bitmapCache;
    private int undoCount = 0;
    private int redoCount = 0;
    private int cursor = 0;

    public BitmapCache(int maxSize) {
        // Capacity is counted in kilobytes, so maxSize is a KB budget rather than an item count.
        bitmapCache = new LruCache<Integer, Bitmap>(maxSize) {
            /**
             * Measure item size in kilobytes rather than units which is more practical for a bitmap cache
             */
            @Override
            protected int sizeOf(final Integer key, final Bitmap bitmap) {

                return bitmapSizeInKb(key, bitmap);
            }


            protected int bitmapSizeInKb(final Integer key, final Bitmap bitmap) {
                final int bitmapSize = bitmap.getByteCount() / 1024;
                return bitmapSize;
            }
        };
    }

    public BitmapCache() {
        // Uses an eighth of the heap limit in KB. For example, a 268435456-byte limit gives 262144
        // / 8 = 32768 KB.
        this((int) Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    public void addBitmap(Bitmap bitmap) {
        int key = cursor++;
        putBitmap(key, bitmap);
    }

    public Bitmap putBitmap(Integer key, Bitmap bitmap) {
        if (bitmapCache != null && bitmap != null) {
            return bitmapCache.put(key, bitmap);
        }

        return null;
    }

    public Bitmap getBitmap(Integer key) {
        if (bitmapCache != null) {
            return bitmapCache.get(key);
        }

        return null;
    }

    public Bitmap undo() {
        // With keys 0, 1 and 2 stored, the cursor is 3. undo returns key 1 (the state before the
        // latest) and moves the cursor to 2, and a following redo returns key 2 and moves the
        // cursor back to 3. An evicted or missing key gives null and zeroes the undo counter.
        int key = cursor - 2;
        Bitmap undoBitmap = getBitmap(key);
        if (undoBitmap == null) {
            resetUndoCount();
        } else {
            incrementRedoCount();
            undoCount -= 1;
            cursor -= 1;
        }
        return undoBitmap;
    }

    public Bitmap redo() {
        Bitmap redoBitmap = getBitmap(cursor);
        if (redoBitmap == null) {
            resetRedoCount();
        } else {
            incrementUndoCount();
            redoCount -= 1;
            cursor += 1;
        }
        return redoBitmap;
    }

    public boolean canUndo() {
        return undoCount > 0;
    }

    public boolean canRedo() {
        return redoCount > 0;
    }

    private void resetRedoCount() {
        redoCount = 0;
    }

    private void resetUndoCount() {
        undoCount = 0;
    }

    private void incrementUndoCount() {
        if (undoCount < 5) {
            undoCount += 1;
        }
    }

    private void incrementRedoCount() {
        if (redoCount < 5) {
            redoCount += 1;
        }
    }

    public void recordAction() {
        incrementUndoCount();
        resetRedoCount();
    }
}
