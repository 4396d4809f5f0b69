/*
 * Static helpers shared across the player: preference counters, locale-aware string comparison,
 * theme and locale lookups, keyboard and dialog handling, and MP3 tag access. Tag reads and writes
 * go through the app cache. Content is copied from a content Uri into cacheDir/temp and opened
 * with mp3agic's Mp3File. For edits it is saved to a second temp file, copied back over the first,
 * and then streamed back to the Uri. The temp names edit.mp3, temp.mp3 and read.mp3 are shared by
 * these methods, so they rely on one read or edit running at a time.
 */
package com.renverio.app.musicplayer.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.Locale;

public class AppUtils {

    /**
     * Counts calls under a preference key. On every interval-th call it resets the count to 0 and
     * starts loading an interstitial ad whose callback does nothing. With interval 3 the stored
     * value goes 1, 2, and then 3 % 3 == 0, so 0 is stored and the ad load fires. interval must be
     * non-zero, since the modulo throws ArithmeticException for 0.
     */
    public static void bumpCounterAndPrompt(Context context, String key, int interval) {
        int count = PrefsHelper.getInt(context, key, 0);
        count++;
        boolean showAd = false;
        if (count % interval == 0) {
            count = 0;
            showAd = true;
        }
        // The new count is saved before the ad call runs, so the reset is kept whatever happens in
        // the ad call.
        PrefsHelper.putInt(context, key, count);
        if (showAd) {
            AdManager.loadInterstitialAd(context, 2, (success) -> {
            });
        }
    }

    /**
     * Compares trimmed strings with the default-locale Collator, so " Abc" and "abc " compare by
     * their trimmed forms. If either side is null the two are reported equal (0).
     */
    public static int compareCollated(String a, String b) {
        if (a == null || b == null) return 0;
        a = a.trim();
        b = b.trim();
        Collator col = Collator.getInstance();
        return col.compare(a, b);
    }

    /**
     * Scales dp by densityDpi / 160, the baseline density. At 480 dpi the factor is 3, so 8 dp
     * becomes 24 px.
     */
    public static float dpToPixels(float dp, Context applicationContext) {
        float pixels = 0;
        int densityDpi = applicationContext.getResources().getDisplayMetrics().densityDpi;
        pixels = dp * (densityDpi / 160f);
        return pixels;
    }

    /**
     * Copies the contents of one file to another file.
     *
     * @param src  the source file
     * @param dest the destination file
     * @throws IOException if something bad happen
     */
    public static void copyFile(File src, File dest) throws IOException {
        // Nested try-with-resources closes the output first and then the input, even if a read or
        // write throws.
        try(InputStream in = new FileInputStream(src)) {
            try(OutputStream out = new FileOutputStream(dest)){
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. Each pass writes only the
                // len bytes actually read into the 1 KB buffer.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Copies with a 1 KB buffer until end of stream and leaves both streams open, so the caller
     * owns and closes them.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Copies the content behind uri into cacheDir/temp/tempFileName, creating the folder and
     * overwriting any file of that name. Returns true only when the whole copy finished. The outer
     * catch handles failures opening or closing the input stream; the inner one handles anything
     * thrown while creating or writing the cache file.
     */
    private static boolean copyUriToCache(Context context, Uri uri, String tempFileName) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            try {
                File tempFolder = new File(context.getCacheDir() + "/temp");
                if (!tempFolder.exists()) {
                    tempFolder.mkdirs();
                }
                File tempFile = new File(context.getCacheDir() + "/temp", tempFileName);
                try (OutputStream os = new FileOutputStream(tempFile)) {
                    // API 29 and later use the platform FileUtils.copy; older versions fall back
                    // to copyStream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils.copy(is, os);
                    } else {
                        copyStream(is, os);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reverse of copyUriToCache: streams cacheDir/temp/tempFileName into the output stream opened
     * for uri. Returns false if opening, copying or closing fails.
     */
    private static boolean copyCacheToUri(Context context, Uri uri, String tempFileName) {
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            try {
                File tempFile = new File(context.getCacheDir() + "/temp", tempFileName);
                try (InputStream is = new FileInputStream(tempFile)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils.copy(is, os);
                    } else {
                        copyStream(is, os);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * folderName is concatenated straight onto the cache path, so it must start with a separator,
     * as in "/temp". The folder is created if missing, but the file itself is not.
     */
    public static File getCacheFile(Context context, String folderName, String editAudioFileName) {
        File tempFolder = new File(context.getCacheDir() + folderName);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return new File(context.getCacheDir() + folderName, editAudioFileName);
    }

    /**
     * Removes the two cache files that editAudioFile and writeEditedAudio create. read.mp3 from
     * getAlbumArt is deleted by that method itself.
     */
    private static void deleteTempFiles(Context context) {
        File tempFile = new File(context.getCacheDir() + "/temp", "edit.mp3");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        tempFile = new File(context.getCacheDir() + "/temp", "temp.mp3");
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Returns the primary locale: the first entry of the configuration's locale list on API 24 and
     * later, or configuration.locale before that.
     */
    public static Locale getCurrentLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        //noinspection deprecation
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
    }

    /**
     * Resolves a theme attribute, following references. With resId true it returns the referenced
     * resource id; otherwise it returns the raw data, such as a colour int.
     */
    public static int resolveThemeAttr(Context context, int attrId, boolean resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        return resId ? typedValue.resourceId : typedValue.data;

    }

    /**
     * Returns this package's installed versionCode, or -1 if the package manager cannot find the
     * package.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The view supplies the window token, so it must be attached to the window whose keyboard
     * should close.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok_upper), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Reads the ID3v2 lyrics text of an MP3 into AlbumArt.path. Returns null when the file can't
     * be read or parsed, or when it has only an ID3v1 tag. A file with no tag at all yields an
     * AlbumArt whose path stays null. From API 26 the Uri content is first copied to read.mp3 in
     * the cache; before that the Uri string is used directly as a file path.
     */
    public static AlbumArt getAlbumArt(Context context, Uri audioFileUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Mp3File audioFile;
            try {
                // The finally block deletes read.mp3 on every exit from this try, including this
                // early return after a failed copy. It runs after Mp3File has been built from that
                // file.
                if (!copyUriToCache(context, audioFileUri, "read.mp3")) return null;
                audioFile = new Mp3File(getCacheFile(context, "/temp", "read.mp3"));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            } finally {
                getCacheFile(context, "/temp", "read.mp3").delete();
            }
            AlbumArt albumArt = new AlbumArt();
            // ID3v2 is checked first, so a file carrying both tag versions uses the ID3v2 value.
            if (audioFile.hasId3v2Tag()) {
                albumArt.path = audioFile.getId3v2Tag().getLyrics();
            } else if (audioFile.hasId3v1Tag()) {
                return null;
            }
            return albumArt;
        } else {
            Mp3File audioFile;
            try {
                // Failures on this branch are also recorded in Crashlytics, which the API 26+
                // branch does not do.
                audioFile = new Mp3File(new File(audioFileUri.toString()).getAbsolutePath());
            } catch (Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
            AlbumArt albumArt = new AlbumArt();
            if (audioFile.hasId3v2Tag()) {
                albumArt.path = audioFile.getId3v2Tag().getLyrics();
            } else if (audioFile.hasId3v1Tag()) {
                return null;
            }
            return albumArt;
        }
    }

    /**
     * Result of getAlbumArt. path holds the ID3v2 lyrics text, or null when the file has no tag.
     */
    public static class AlbumArt {
        public String path = null;
    }

    /**
     * Drops every space and apostrophe and keeps all other characters in order, so "It's a song"
     * becomes "Itsasong". filename must not be null.
     */
    public static String removeSpacesAndQuotes(String filename) {
        StringBuilder withoutSpaces = new StringBuilder();
        for (int i = 0, len = filename.length(); i < len; i++) {
            char c = filename.charAt(i);
            if (c != ' ' && c != '\'')
                withoutSpaces.append(c);
        }
        return withoutSpaces.toString();
    }

    /**
     * Sets FLAG_FULLSCREEN on the activity's window; a null activity is ignored.
     */
    public static void keepScreenOn(Activity activity) {
        if (activity != null) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Opens the system share chooser with plain text pointing at this app's store page, built from
     * the package name.
     */
    public static void shareApp(Activity activity) {
        ShareCompat.IntentBuilder intentBuilder =
                ShareCompat.IntentBuilder.from(activity);
        intentBuilder.setType("text/plain");
        intentBuilder.setChooserTitle("Music Player(AB Repeater)");
        intentBuilder.setText("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        intentBuilder.startChooser();
    }

    /**
     * Posts to the main looper, so the selection, focus request and keyboard call run on the UI
     * thread as a later message, even when called from another thread.
     */
    public static void focusAndShowKeyboard(Context context, final EditText editText) {
        android.os.Handler handler = new android.os.Handler( Looper.getMainLooper() );
        Runnable r = new Runnable()
        {
            public void run(){
                editText.selectAll();
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // toggleSoftInput flips the keyboard state rather than only showing it, so it
                    // relies on the keyboard being hidden beforehand.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        };
        handler.post( r );

    }

    /**
     * Writes name into the MP3 at uri in three steps: copy the content to edit.mp3, set the tag in
     * writeEditedAudio, then copy edit.mp3 back to the uri. Temp files are removed on each exit
     * path, and false is returned if any stage fails.
     */
    public static boolean editAudioFile(Context context, Uri uri, String name) {
        if (!copyUriToCache(context, uri, "edit.mp3")) {
            deleteTempFiles(context);
            return false;
        }


        // Must match the folder and name copyUriToCache used above, since writeEditedAudio edits
        // this path in place.
        String tempFilePath = new File(context.getCacheDir() + "/temp", "edit.mp3").getAbsolutePath();
        if (!writeEditedAudio(context, tempFilePath, name)) {
            deleteTempFiles(context);
            return false;
        }
        // Cleanup runs after the copy back whatever its result, and that result becomes the return
        // value.
        boolean copyResult = copyCacheToUri(context, uri, "edit.mp3");
        deleteTempFiles(context);
        return copyResult;
    }

    /**
     * Stores filename in the lyrics field of the ID3v2 tag, adding an ID3v2.4 tag if none exists.
     * The edited file is saved to temp.mp3 rather than over the file Mp3File was read from. It is
     * then copied back onto tempFilePath so the caller finds the result there, and temp.mp3 is
     * left for deleteTempFiles.
     */
    private static boolean writeEditedAudio(Context context, String tempFilePath, String filename) {
        Mp3File audioFile;
        try {
            audioFile = new Mp3File(tempFilePath);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        try {
            File tempFolder = new File(context.getCacheDir() + "/temp");
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            File tempFile = new File(context.getCacheDir() + "/temp", "temp.mp3");
            ID3v2 tag;
            // Reusing an existing ID3v2 tag keeps its other frames; only the lyrics are replaced.
            if (audioFile.hasId3v2Tag()) {
                tag = audioFile.getId3v2Tag();
            } else {
                tag = new ID3v24Tag();
                audioFile.setId3v2Tag(tag);
            }
            tag.setLyrics(filename);
            audioFile.save(tempFile.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (InputStream fis = new FileInputStream(tempFile);
                     OutputStream fos = new FileOutputStream(tempFilePath)) {
                    FileUtils.copy(fis, fos);
                }
            } else {
                copyFile(tempFile, new File(tempFilePath));
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mutable box: a final Holder can be captured by a lambda or inner class and still have its
     * value changed. The no-arg constructor starts with null.
     */
    public static class Holder<T> {
        private T value;
        public Holder() {}
        public Holder(T value) {
            this.value = value;
        }
        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }
}
