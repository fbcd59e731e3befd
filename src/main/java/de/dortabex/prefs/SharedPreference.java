package de.dortabex.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import de.dortabex.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, kept in the SharedPreferences file "de.dortabex.". Unset values read as -1
 * (int, except the company output format below), "" (String), true (boolean) or 0 (double).
 */
public class SharedPreference {

    private static final String PREFS_NAME = "de.dortabex.";
    private static SharedPreference instance;

    /**
     * The company output format until one is chosen (CompanyOutputFormat values): persons print
     * as "first name last name (company)", companies by their name.
     */
    private static final Map<String, Integer> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("person.text0", 2);
        DEFAULTS.put("person.text1", 3);
        DEFAULTS.put("person.text2", 4);
        DEFAULTS.put("person.text2.showbrackets", 1);
        DEFAULTS.put("company.text0", 4);
    }

    public static synchronized SharedPreference getInstance() {
        if (instance == null) {
            instance = new SharedPreference();
        }
        return instance;
    }

    /**
     * Looked up on every call, so it always belongs to the current application context.
     */
    private SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getPreference(String key) {
        Integer defaultValue = DEFAULTS.get(key);
        return getPreferences().getInt(key, defaultValue != null ? defaultValue : -1);
    }

    public String getStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    public boolean getBooleanPreference(String key) {
        return getBooleanPreference(key, true);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public double getDoublePreference(String key) {
        return Double.longBitsToDouble(getPreferences().getLong(key, Double.doubleToLongBits(0)));
    }

    /**
     * A null value removes the key.
     */
    public void savePreference(String key, String value) {
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }

    public void savePreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void savePreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void savePreference(String key, double value) {
        getPreferences().edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
