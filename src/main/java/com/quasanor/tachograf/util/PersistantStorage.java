/*
 * Wraps one private SharedPreferences file in static methods for string properties and for the
 * license, first-start and language settings. init must run first, because it stores the
 * preferences and the one shared editor that most setters use. Each setter commits synchronously.
 * Some getters return defaults before init; the others, and the setters, need init to have run.
 */
package com.quasanor.tachograf.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quasanor.tachograf.App;

import java.util.Set;

public class PersistantStorage {

	public static final String STORAGE_NAME = "TTahograf"; // Name for Preference Manager
	private static final String PREFERENCE_LICENSE = "PREFERENCE_LICENSE";
    private static final String LICENSE_WARNING_TIME = "LICENSE_WARNING_TIME";
    private static final String LICENSE_START_TIME = "LICENSE_START_TIME";
    private static final String LICENSE_END_TIME = "LICENSE_END_TIME";
    private static final String KEY_FIRST_START = "KEY_FIRST_START";
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private static Context _context;

    private static PersistantStorage instance;

    /**
     * Default end time: 24*28*3600 = 2,419,200 in release builds (28 days if read as seconds), and
     * 28*1000 = 28,000 in debug builds.
     */
    private static long time28 = App.isDebug()? 28*1000: 24*28*3600;
    /**
     * Default warning time: 72*3600 = 259,200 in release builds, and 6*1000 = 6,000 in debug
     * builds.
     */
    private static long timeWarning = App.isDebug()? 6*1000: 72*3600;

    public static void init(Context context){
		_context = context;
		settings = _context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	public static void addProperty(String paramName, String paramValue) {
		// Before init the value is dropped without any error.
		if (settings==null) return;
		editor.putString(paramName, paramValue);
		editor.commit();
	}
	
	public static String getProperty(String paramName) {
		if (settings==null) return null;
		return settings.getString(paramName, null);
	}

    public static Set<String> getAll(){
	    return settings.getAll().keySet();
    }
	
	public static void removeProperty(String paramsName) {
		editor.remove(paramsName);
		editor.commit();
	}

	public static void clear() {
		// Uses a fresh editor rather than the shared one; clearing removes every key, including
		// license, first-start and language, so their getters fall back to their defaults.
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	public static int size() {
		return settings.getAll().size();
	}
	
    /**
     * Joins the parts with underscores to build a key: ("a", "b", "c") gives "a_b_c", and a single
     * part comes back unchanged.
     */
    public static String getPropertyName(String ... names) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<names.length; i++) {
            sb.append(names[i]);
            if (i<names.length-1) sb.append("_");
        }
        return sb.toString();
    }


    public static Long getStartTime(){
        // With no stored start time, this returns the current time in whole seconds without saving
        // it, so repeated calls can return later values.
        return settings.getLong(LICENSE_START_TIME, System.currentTimeMillis()/1000);
    }

    public static void setStartTime(Long time){
        editor.putLong(LICENSE_START_TIME, time);
        editor.commit();
    }

    public static void setWarningTime(Long time){
        editor.putLong(LICENSE_WARNING_TIME, time);
        editor.commit();
    }

    public static Long getWarningTime(){
        return settings == null? timeWarning : settings.getLong(LICENSE_WARNING_TIME, timeWarning);
    }

    public static void setEndTime(Long time){
        editor.putLong(LICENSE_END_TIME, time);
        editor.commit();
    }

    public static Long getEndTime(){
        return settings == null? time28 : settings.getLong(LICENSE_END_TIME, time28);
    }

    public static boolean isFirstStart(){
        return (settings == null)? true : settings.getBoolean(KEY_FIRST_START, true);
    }

    public static void setFirstStart(){
        editor.putBoolean(KEY_FIRST_START, false);
        editor.commit();
    }

    public static boolean isLicense(){
        // Before init this reports a license; after init, an unset key means no license.
        return (settings == null)? true : settings.getBoolean(PREFERENCE_LICENSE, false);
    }

    public static void setLicense(){
        editor.putBoolean(PREFERENCE_LICENSE, true);
        editor.commit();
    }

    public static void setLanguage(String lang){
        editor.putString(KEY_LANGUAGE, lang);
        editor.commit();
    }

    public static String getLanguage(){
        return (settings == null)? "en" : settings.getString(KEY_LANGUAGE, "en");
    }
	
}
