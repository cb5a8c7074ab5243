package com.lantavel.colorcam.utils;

import java.io.File;

/**
 * File helpers shared by the app.
 */
public class FileUtils {

    /**
     * Deletes the directory and everything under it. A null path or a missing directory does
     * nothing.
     */
    public static void deleteDirectory(String path) {
        if (path != null) {
            deleteTree(new File(path));
        }
    }

    private static final java.util.List<File> tempFiles = new java.util.ArrayList<>();

    /**
     * Remembers a temporary file (e.g. the save screen's thumbnail); the files remembered before
     * it are deleted, so at most the latest one stays on disk.
     */
    public static synchronized void trackTempFile(File file) {
        for (File old : tempFiles) {
            if (!old.equals(file)) {
                old.delete();
            }
        }
        tempFiles.clear();
        tempFiles.add(file);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the bytes to a content or file URI, replacing what was there. False when the URI
     * cannot be opened or written.
     */
    public static boolean writeBytesToUri(android.app.Activity activity, byte[] bytes, android.net.Uri uri) {
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) {
                return false;
            }
            out.write(bytes);
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Deletes the file or the directory with everything under it; true when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        deleteTree(file);
        return !file.exists();
    }

    /**
     * Moves the file or directory into destDirectory, keeping its name.
     */
    public static void moveToDirectory(File src, File destDirectory, boolean createDestDirectory) throws java.io.IOException {
        if (createDestDirectory) {
            destDirectory.mkdirs();
        }
        File dest = new File(destDirectory, src.getName());
        if (!src.renameTo(dest)) {
            throw new java.io.IOException("Cannot move " + src + " to " + destDirectory);
        }
    }
}
