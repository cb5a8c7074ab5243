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

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
