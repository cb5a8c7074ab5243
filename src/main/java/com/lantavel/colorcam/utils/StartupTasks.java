package com.lantavel.colorcam.utils;

import com.tormerio.app.framework.AppContext;

import java.io.File;

/**
 * Housekeeping at the main process's start: the temporary thumbnails of the save screen
 * ("<millis>saveTemp.jpg" in the files dir) that a previous process left behind are deleted, since
 * FileUtils only tracks the ones of the running process.
 */
public class StartupTasks {

    public static void run() {
        File[] leftovers = AppContext.getContext().getFilesDir().listFiles((dir, name) -> name.endsWith("saveTemp.jpg"));
        if (leftovers != null) {
            for (File file : leftovers) {
                file.delete();
            }
        }
    }
}
