/*
 * Wipes the app's private storage: every entry under the internal files directory, removed
 * depth-first, and every database the context lists. Nothing outside those two places is touched.
 */
package io.dcloud.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's own data: its files and its databases.
 */
public class DataCleanManager {

    public void cleanFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    public void cleanDatabases(Context context) {
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    /**
     * Children are removed before their parent because File.delete fails on a non-empty directory;
     * the boolean results are ignored, so a failure is silent.
     */
    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
