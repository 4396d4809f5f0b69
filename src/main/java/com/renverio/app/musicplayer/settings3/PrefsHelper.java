/*
 * Static wrappers read and write typed values in one private preferences file named "HMEDIA", so
 * callers pass only a context and a key. Readers go through getPrefs. Each writer opens the same
 * file itself, edits one key and calls apply, which updates memory at once and writes to disk in
 * the background. Booleans use the int encoding, so a key written by putBoolean can also be read
 * with getInt.
 */
package com.renverio.app.musicplayer.settings3;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("HMEDIA",Context.MODE_PRIVATE);
    }
    // Booleans are stored as 0/1 ints
    public static boolean getBoolean(Context context,String key,boolean defValue){
        // Returns true only when the stored int is exactly 1, so any other number reads as false.
        // If the key holds a real boolean written elsewhere, getInt throws ClassCastException.
        int intVa = getPrefs(context).getInt(key, defValue?1:0);
        return intVa==1;
    }
    public static float getFloat(Context context,String key,float defValue) {
        return getPrefs(context).getFloat(key,defValue);
    }
    public static int getInt(Context context,String key,int defValue) {
        return getPrefs(context).getInt(key,defValue);
    }
    public static long getLong(Context context,String key,long defValue) {
        return getPrefs(context).getLong(key,defValue);
    }
    public static String getString(Context context,String key,String defValue) {
        return getPrefs(context).getString(key,defValue);
    }
    public static void putBoolean(Context context,String key,boolean booValue) {
        // This file name must match the one in getPrefs, or the readers would not see these
        // writes.
        SharedPreferences pref = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writes 1 or 0 to match the decoding in getBoolean.
        editor.putInt(key, booValue?1:0);
        editor.apply();
    }
    public static void putFloat(Context context,String key,float floatValue) {
        SharedPreferences pref = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, floatValue);
        editor.apply();
    }
    public static void putInt(Context context,String key,int intValue) {
        SharedPreferences pref = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, intValue);
        editor.apply();
    }
    public static void putLong(Context context,String key,long longValue) {
        SharedPreferences pref = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, longValue);
        editor.apply();
    }
    public static void putString(Context context,String key,String stringValue) {
        SharedPreferences pref = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, stringValue);
        editor.apply();
    }
}
