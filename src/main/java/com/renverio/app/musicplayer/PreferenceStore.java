/*
 * Process-wide store for a few UI and equalizer settings kept in the private HMEDIA shared
 * preferences file. A lazily created singleton holds the application context, and each getter or
 * setter reopens the preferences and goes through a nested helper that reads values with defaults
 * and writes them with apply, so writes are asynchronous. Arrays are stored as one int key per
 * index.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static PreferenceStore instance = null;
    private Context context;
    
    
    private PreferenceStore(Context context) {
    	// Keeps the application context so the singleton doesn't hold on to the activity or
    	// service that first asked for it.
    	this.context = context.getApplicationContext();
        context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }
    
    private static class PreferenceAccess {
        public static SharedPreferences getPrefs(Context context){
        	return context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        }
        
        public static boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }               
                
        public static int getInt(SharedPreferences prefs, String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        /**
         * Reads count keys named prefix plus index, e.g. EQ_LEVELS_0 through EQ_LEVELS_19 for 20
         * bands, with defValue for any absent key.
         */
        public static int[] getIntArray(SharedPreferences prefs, String prefix, int count, int defValue) {
        	int[] array = new int[count];
        	for(int i = 0;i < count; i++) {
        		array[i] = prefs.getInt(prefix + Integer.toString(i), defValue);
        	}
        	return array;
        }

        public static void putBoolean(Context context, String key, boolean value) {
            SharedPreferences prefs = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
        
        public static void putInt(Context context, String key, int value) {
        	SharedPreferences prefs = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.putInt(key, value);
        	edit.apply();
        }
        
        /**
         * If array holds fewer than count entries, the index error is caught and logged, and the
         * entries written so far are still applied.
         */
        public static void putIntArray(Context context, String key, int[] array, int count) {
        	SharedPreferences prefs = context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	try {
	        	for(int i = 0; i < count; i++) {        		
	        		edit.putInt(key + Integer.toString(i), array[i]);
				}	
        	} catch(Throwable t) {
        		t.printStackTrace();
        	}
        	edit.apply();
        }
    }
    
    public boolean isLeftMenuExpanded() {
        // The left top menu defaults to expanded when nothing has been saved.
        return PreferenceAccess.getBoolean(context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE), "LEFT_TOP_MENU_EXPAND", true);
    }

    public short[] getEqualizerLevels() {
    	// Missing band keys read as 0, so with nothing saved this returns twenty zero levels.
    	int[] levels = PreferenceAccess.getIntArray(context.getSharedPreferences("HMEDIA", Context.MODE_PRIVATE), "EQ_LEVELS_", 20, 0);        
        short[] result = new short[20];
        for(int i = 0; i < 20; i++) {
        	// Values were stored from shorts, so the narrowing cast returns them unchanged.
        	result[i] = (short)levels[i];
        }
        return result;
    }
    
    public short getEqualizerPreset() {
    	// Defaults to preset 0 when none has been saved.
    	return (short)PreferenceAccess.getInt(PreferenceAccess.getPrefs(context), "EQ_PRESET_SEL", 0);
    }
    
    /**
     * Bands beyond levels.length are stored as 0, so a 5-band array still writes all 20 keys with
     * the last 15 zeroed.
     */
    public void setEqualizerLevels(short[] levels) {
    	int[] value = new int[20];
    	for(int i = 0; i < 20; i++) {
    		value[i] = 0;
    	}
    	for(int i = 0; i < levels.length; i++) {
    		value[i] = levels[i];
    	}
    	PreferenceAccess.putIntArray(context, "EQ_LEVELS_", value, 20);
    }
    
    public void setLeftMenuExpanded(boolean value) {
    	PreferenceAccess.putBoolean(context, "LEFT_TOP_MENU_EXPAND", value);
    }    
    
    public void setEqualizerPreset(short value) {
    	PreferenceAccess.putInt(context, "EQ_PRESET_SEL", value);
    }
}
