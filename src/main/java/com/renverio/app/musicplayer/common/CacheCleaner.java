/*
 * Deletes selected files from the app cache and reports whether every attempted delete succeeded.
 */
package com.renverio.app.musicplayer.common;

import android.content.Context;

import java.io.File;

/**
 * Class used to clean the cache of our application.
 */
public class CacheCleaner {

    /**
     * Deletes only top-level cache files ending in .chk or .info, keeping subfolders and other
     * files. Returns true when the folder can't be listed or holds no match. Returns false if any
     * single delete failed, though it still tries the rest.
     */
    public static boolean clearCacheFiles(Context applicationContext) {
        boolean result;
        boolean clearAll = true;
        File dir = new File(applicationContext.getCacheDir(), "/");
        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String filePath = f.getAbsolutePath();
                if (filePath.endsWith(".chk") || filePath.endsWith(".info")) {
                    result = f.delete();
                    if (!result) {
                        clearAll = false;
                    }
                }
            }
        }
        return clearAll;
    }

    /**
     * Deletes every entry in cacheDir/wave_data. A non-empty subfolder fails to delete and makes
     * the result false.
     */
    public static boolean clearWaveData(Context applicationContext) {
        boolean result;
        boolean clearAll = true;
        File dir = new File(applicationContext.getCacheDir(), "/wave_data");
        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                result = f.delete();
                if (!result) {
                    clearAll = false;
                }
            }
        }
        return clearAll;
    }
}
