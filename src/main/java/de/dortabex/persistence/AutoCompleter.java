package de.dortabex.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.Loader;

import de.dortabex.AppContext;
import de.dortabex.adapters.AbstractCursorLoader;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.xml.XmlObject;
import de.dortabex.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Text suggestions, kept apart from the diaries in the app database autocompleter.db. Each value
 * belongs to a language ("de", from "de" or "de_DE") and a field, named by a table and a column
 * code (e.g. "14"/"1" for the weather), and counts how often it was entered; the most frequent
 * come first.
 */
public class AutoCompleter {

    private static final String DATABASE_NAME = "autocompleter.db";
    private static AutoCompleter instance;

    private final SQLiteOpenHelper helper;

    private AutoCompleter(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE completer (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " language TEXT NOT NULL, tablename TEXT NOT NULL, columnname TEXT NOT NULL,"
                        + " value TEXT NOT NULL, count INTEGER NOT NULL DEFAULT 0,"
                        + " UNIQUE (language, tablename, columnname, value))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized AutoCompleter getInstance() {
        if (instance == null) {
            instance = new AutoCompleter(AppContext.getContext());
        }
        return instance;
    }

    /**
     * Adds the value to the suggestions of the field, or counts it once more. Empty values are
     * not kept.
     */
    public synchronized boolean saveEntry(String language, String value, String table, String column) {
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        Object[] args = {language(language), table, column, value.trim()};
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL("INSERT OR IGNORE INTO completer (language, tablename, columnname, value) VALUES (?, ?, ?, ?)", args);
            db.execSQL("UPDATE completer SET count = count + 1 WHERE language = ? AND tablename = ? AND columnname = ? AND value = ?", args);
            return true;
        } catch (SQLException e) {
            L.e(e, "Could not save suggestion");
            return false;
        }
    }

    /**
     * Loads the suggestions of the field as a cursor with the columns _id and value.
     */
    public Loader<Cursor> getEntryLoader(final String language, final String table, final String column) {
        return new AbstractCursorLoader(AppContext.getContext()) {
            @Override
            protected Cursor buildCursor() {
                return getEntries(language, table, column);
            }
        };
    }

    private synchronized Cursor getEntries(String language, String table, String column) {
        try {
            return helper.getReadableDatabase().rawQuery("SELECT _id, value FROM completer"
                    + " WHERE language = ? AND tablename = ? AND columnname = ?"
                    + " ORDER BY count DESC, value COLLATE NOCASE", new String[]{language(language), table, column});
        } catch (SQLException e) {
            L.e(e, "Could not read suggestions");
            return null;
        }
    }

    /**
     * Adds the suggestions of a Completer.xml: every element with the attributes table and column
     * (and optionally language; the device language otherwise) adds its text, e.g.
     * {@code <completer><entry language="de" table="14" column="1">sonnig</entry></completer>}.
     */
    public boolean saveValuesFromXml(String xml) {
        try {
            XmlObject root = XmlParser.parseXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            synchronized (this) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    saveValues(root);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            return true;
        } catch (Exception e) {
            L.e(e, "Could not read Completer.xml");
            return false;
        }
    }

    private void saveValues(XmlObject xmlObject) {
        if (xmlObject == null) {
            return;
        }
        HashMap<String, String> params = xmlObject.getParams();
        if (params != null && params.containsKey("table") && params.containsKey("column")) {
            String language = params.containsKey("language") ? params.get("language") : DeviceHelper.getDeviceLanguage();
            saveEntry(language, xmlObject.getValue(), params.get("table"), params.get("column"));
        }
        if (xmlObject.getChilds() != null) {
            for (XmlObject child : xmlObject.getChilds()) {
                saveValues(child);
            }
        }
    }

    /**
     * Removes every suggestion.
     */
    public synchronized boolean reset() {
        try {
            helper.getWritableDatabase().delete("completer", null, null);
            return true;
        } catch (SQLException e) {
            L.e(e, "Could not reset suggestions");
            return false;
        }
    }

    /**
     * "de_DE" and "de-DE" become "de", so values saved with the device language are found with
     * the language alone.
     */
    private static String language(String language) {
        if (language == null) {
            return "";
        }
        String[] parts = language.split("[_-]");
        return parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ENGLISH);
    }

}
