/*
 * Names a track's .info index and .chk data files in the app cache directory after the URI's hash
 * code; a URI counts as cached only when both files exist.
 */
package com.renverio.app.musicplayer.audio.cache;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class CacheFiles {
    public static boolean isCached(Context context, Uri uri) {
        File infoFile = getInfoFile(context, uri);
        File checkFile = getCheckFile(context, uri);

        return infoFile.exists() && checkFile.exists();
    }

    public static File getCheckFile(Context context, Uri uri) {
        return new File(context.getCacheDir(), uri.hashCode() + ".chk");
    }

    public static File getInfoFile(Context context, Uri uri) {
        return new File(context.getCacheDir(), uri.hashCode() + ".info");
    }
}
