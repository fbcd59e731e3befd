/*
 * Maps the tables of the open diary file to the report model classes and back. Each section has a
 * get method that turns rows ordered by pos and id into model objects, and a save method that
 * inserts for id -1 and updates otherwise, both built on the private helpers at the end. The
 * single db handle is shared state that setDatabaseName and entryIds replace, so every helper
 * checks it for null. Columns that an older file lacks are probed with hasColumns and dropped with
 * retainColumns before writing, and dates travel as text through format and getDate.
 */
package de.dortabex.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.controller.SyncModusController;
import de.dortabex.controller.WeatherController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReport;
import de.dortabex.models.Company;
import de.dortabex.models.ReportAcceptance;
import de.dortabex.models.ReportAttendee;
import de.dortabex.models.ReportAudio;
import de.dortabex.models.ReportBuildingMeasure;
import de.dortabex.models.ReportConcern;
import de.dortabex.models.ReportDayData;
import de.dortabex.models.ReportDayWork;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.models.ReportDelay;
import de.dortabex.models.ReportEffortState;
import de.dortabex.models.ReportExtraOrder;
import de.dortabex.models.ReportInstruction;
import de.dortabex.models.ReportMachine;
import de.dortabex.models.ReportMaterial;
import de.dortabex.models.ReportObstruction;
import de.dortabex.models.ReportPhoto;
import de.dortabex.models.ReportPlan;
import de.dortabex.models.ReportTelephoneNotice;
import de.dortabex.models.ReportTimeRecord;
import de.dortabex.models.ReportWorkforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The builders diary database. Each diary is one SQLite file in the diaries folder (.bb2 diary,
 * .mdd master data, .bed exchange file); setDatabaseName switches between them. All access is
 * synchronized, because background tasks use the same connection as the UI. The schema is
 * src/main/sql/schema.sql.
 */
public class SqlManager {

    /**
     * Form of inspection_date in entry and of the report list bounds; being fixed-width text,
     * dates compare correctly with >= and <=.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Form of the inspection and measure times of an entry.
     */
    private static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Date values of the sub tables and timestamps are stored in this form.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * getDate tries these in order; the first pattern that consumes the whole value wins, so full
     * timestamps, dates alone and times with or without seconds all read back.
     */
    private static final String[] READ_FORMATS = {DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm:ss",
            DATE_FORMAT, TIME_FORMAT, "HH:mm"};
    /**
     * The day data fragment writes this time when a time is cleared.
     */
    private static final String TIME_CLEARED = "00:00:10";
    /**
     * Blobs are read in parts, so a recording or photo larger than a cursor window still loads.
     */
    private static final int BLOB_CHUNK = 512 * 1024;

    /**
     * Values of entry_progress.type that separate the four progress sections stored in one table.
     */
    private static final int PROGRESS_DELAY = 1;
    private static final int PROGRESS_OBSTRUCTION = 2;
    private static final int PROGRESS_ACCEPTANCE = 3;
    private static final int PROGRESS_DEFICIENCY = 4;
    /**
     * Values of entry_task.type that separate instructions from extra orders.
     */
    private static final int TASK_INSTRUCTION = 1;
    private static final int TASK_EXTRA_ORDER = 2;

    /**
     * The tables whose rows belong to one entry through entry_id.
     */
    private static final String[] ENTRY_TABLES = {"entry_attendee", "entry_concern",
            "entry_constructionmaterial", "entry_constructionmeasure", "entry_equipment",
            "entry_progress", "entry_scheduleddelivery", "entry_task", "entry_telephone_notice",
            "entry_workforce", "entry_time_recording", "entry_photo"};

    /**
     * Created when the class loads; the diary itself is opened by getInstance, which first checks
     * that AppContext has an instance.
     */
    private static final SqlManager instance = new SqlManager();

    /**
     * The open file, or null when no name is set, the file is missing or opening failed; every
     * method checks it before use.
     */
    private SQLiteDatabase db;
    /**
     * File name inside the diaries folder; entryIds compares against it to decide whether it has
     * to open another file.
     */
    private String databaseName = "";
    /**
     * Set once AppContext could be asked or setDatabaseName ran, so the current diary is opened
     * automatically at most once.
     */
    private boolean initialized = false;

    private SqlManager() {
    }

    /**
     * On first use the current diary of AppContext is opened; afterwards AppContext switches the
     * database itself when its diary changes.
     */
    public static SqlManager getInstance() {
        // Runs on every call, but does work only until initialized is set.
        instance.openCurrentDiaryOnFirstUse();
        return instance;
    }

    private synchronized void openCurrentDiaryOnFirstUse() {
        // While AppContext has no instance, initialized stays false, so a later call tries again.
        if (initialized || AppContext.getInstance() == null) {
            return;
        }
        // Set before the name check, so an empty diary name is not looked up again on every call.
        initialized = true;
        String name = AppContext.getInstance().getCurrentBuildersDiaryFileName();
        if (name != null && name.length() > 0) {
            setDatabaseName(name);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Selecting the file, meta and generic SQL
    // ---------------------------------------------------------------------------------------

    /**
     * Closes the open file and opens fileName from the diaries folder, even when it is the same
     * name, because files are replaced on disk while open. "" closes without opening; a missing
     * file leaves no database open.
     */
    public synchronized void setDatabaseName(String fileName) {
        // Set here as well, so an explicit switch is not overridden later by the first-use opening
        // of the AppContext diary.
        initialized = true;
        // Closing first means a failed open below leaves db null instead of still pointing at the
        // previous file.
        if (db != null) {
            db.close();
            db = null;
        }
        // Null is treated like "" and closes without opening.
        databaseName = fileName == null ? "" : fileName;
        if (databaseName.length() == 0) {
            return;
        }
        File file = new File(DeviceHelper.getDiariesDirectoryPath(), databaseName);
        if (!file.exists()) {
            L.e("Database file does not exist: " + file.getPath());
            return;
        }
        try {
            // The flags open read-write without creating the file, which matches the exists check
            // above.
            db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The files are copied, mailed and uploaded as they are, so every write has to be in
            // the file itself and not in a write-ahead log beside it.
            db.disableWriteAheadLogging();
        } catch (SQLException e) {
            L.e(e, "Could not open database " + databaseName);
            db = null;
        }
    }

    public synchronized String getDatabaseName() {
        return databaseName;
    }

    public synchronized String getBuildersDiaryTitle() {
        // Name of the dcr row with the lowest id, or null when the table is empty or no file is
        // open.
        return queryString("SELECT name FROM dcr ORDER BY id LIMIT 1");
    }

    public synchronized String getCurrentFileVersion() {
        // Null when meta has no fileversion row or no file is open.
        return queryString("SELECT value FROM meta WHERE key = ?", "fileversion");
    }

    /**
     * All rows and columns of the table, or null. The caller closes the cursor.
     */
    public synchronized Cursor getRawQueryAsCursor(String table) {
        if (db == null) {
            return null;
        }
        try {
            return filled(db.rawQuery("SELECT * FROM " + table, null));
        } catch (SQLException e) {
            L.e(e, "Could not read table " + table);
            return null;
        }
    }

    /**
     * The column of the first row matching where, or "" when there is none.
     */
    public synchronized String selectSingleValue(String table, String column, String where) {
        // where is pasted into the SQL with no bound arguments, so callers pass a complete
        // condition such as "id = 3"; a NULL value also gives "".
        String value = queryString("SELECT " + column + " FROM " + table + " WHERE " + where + " LIMIT 1");
        return value == null ? "" : value;
    }

    public synchronized boolean executeUpdate(String table, ContentValues values, String where) {
        if (db == null) {
            return false;
        }
        try {
            // Returns true even when no row matched; only a closed file or an SQLException gives
            // false.
            db.update(table, values, where, null);
            return true;
        } catch (SQLException e) {
            L.e(e, "Could not update table " + table);
            return false;
        }
    }

    public synchronized int executeDelete(String table, String where, String[] whereArgs) {
        if (db == null) {
            return -1;
        }
        try {
            // Number of deleted rows; -1 separates a failure from a delete that matched nothing,
            // which returns 0.
            return db.delete(table, where, whereArgs);
        } catch (SQLException e) {
            L.e(e, "Could not delete from table " + table);
            return -1;
        }
    }

    /**
     * Inserts the row, replacing a row with the same key (id, or key for meta). Values for columns
     * the table lacks are left out, since the rows come from other files.
     */
    public synchronized boolean executeUpdateOrInsert(String table, ContentValues values) {
        if (db == null) {
            return false;
        }
        // A copy, so dropping unknown columns leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        retainColumns(table, row);
        try {
            // CONFLICT_REPLACE removes the row holding the same unique key and inserts the new
            // one; insertWithOnConflict returns -1 on failure.
            return db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (SQLException e) {
            L.e(e, "Could not write table " + table);
            return false;
        }
    }

    /**
     * Copies the rows of table that the entry needs from the open diary (srcFile) into the
     * exchange file dstFile, keeping their ids: the entry itself, its rows in the entry_* tables,
     * all dcr and company rows, the images of its photos and its audio. Rows already there are
     * replaced, because several entries go into one exchange file. The open diary stays open.
     */
    public synchronized void copyValuesOfTableForBuildersEntry(String table, int entryId, String srcFile, String dstFile, Context context) {
        if (db == null) {
            return;
        }
        String where;
        // dcr and company are copied whole, entry by its id, image through the photo rows of the
        // entry, audio through the entry's progress_audio_id, and every other table by entry_id.
        if (table.equals("dcr") || table.equals("company")) {
            where = "";
        } else if (table.equals("entry")) {
            where = " WHERE id = ?";
        } else if (table.equals("image")) {
            where = " WHERE id IN (SELECT image_id FROM main.entry_photo WHERE entry_id = ?)";
        } else if (table.equals("audio")) {
            where = " WHERE id IN (SELECT progress_audio_id FROM main.entry WHERE id = ?)";
        } else {
            where = " WHERE entry_id = ?";
        }
        // Only the filtered forms contain a placeholder, so the empty where is run without
        // arguments.
        Object[] args = where.length() == 0 ? new Object[0] : new Object[]{entryId};
        // The exchange file is taken from the same diaries folder as the open diary.
        File dst = new File(DeviceHelper.getDiariesDirectoryPath(), dstFile);
        try {
            // Attaching lets one INSERT ... SELECT copy between the two files; the subqueries name
            // main. because both schemas hold tables of the same names.
            db.execSQL("ATTACH DATABASE ? AS exchange", new Object[]{dst.getPath()});
            try {
                // Only the columns both files have are copied, so an exchange file with fewer
                // columns still takes the rows; when it lacks the table the list is empty and
                // nothing is copied.
                List<String> columns = columns("main", table);
                columns.retainAll(columns("exchange", table));
                if (!columns.isEmpty()) {
                    String list = join(columns);
                    // INSERT OR REPLACE keeps the source ids, so dcr and company rows copied for
                    // an earlier entry are overwritten instead of doubled.
                    db.execSQL("INSERT OR REPLACE INTO exchange." + table + " (" + list + ") SELECT "
                            + list + " FROM main." + table + where, args);
                }
            } finally {
                // Detached in finally, so the name exchange is free for the next table even after
                // a failed copy.
                db.execSQL("DETACH DATABASE exchange");
            }
        } catch (SQLException e) {
            L.e(e, "Could not copy table " + table + " to " + dstFile);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Probes of the file version of the open file
    // ---------------------------------------------------------------------------------------

    /**
     * True for the new file version, whose entries carry user id, creation date and export flag.
     */
    public static boolean hasUserId() {
        // Reads the schema of the open file on each call; with no file open the column list is
        // empty and the answer is false.
        return getInstance().hasColumns("entry", "user_id");
    }

    /**
     * True when photos can be linked to deficiencies.
     */
    public static boolean hasNewDefiencyHandle() {
        SqlManager sqlManager = getInstance();
        return sqlManager.hasColumns("entry_photo", "relation_id")
                && sqlManager.hasColumns("entry_progress", "image_cnt");
    }

    /**
     * True for files whose deficiencies have no room name and room book number.
     */
    public static boolean hasOldDatabase() {
        SqlManager sqlManager = getInstance();
        // entry_progress must exist (it has an id column) and lack at least one of the two room
        // columns; a file without the table does not count as old.
        return sqlManager.hasColumns("entry_progress", "id")
                && !sqlManager.hasColumns("entry_progress", "roomname", "roombook_number");
    }

    public static boolean hasAudioRecord() {
        // The audio table counts as present when it has an id column.
        return getInstance().hasColumns("audio", "id");
    }

    /**
     * The pos for a new row of the table (of the given type, -1 for any), one after the highest.
     */
    public static int getHighestPosForTable(String table, int type) {
        SqlManager sqlManager = getInstance();
        // A static method, so it takes the instance lock itself before using the instance helpers.
        synchronized (sqlManager) {
            // Example: pos values 1, 2 and 5 give 6; an empty table or type gives IFNULL(NULL, 0)
            // + 1 = 1. table is pasted into the SQL as given.
            String value = type == -1
                    ? sqlManager.queryString("SELECT IFNULL(MAX(pos), 0) + 1 FROM " + table)
                    : sqlManager.queryString("SELECT IFNULL(MAX(pos), 0) + 1 FROM " + table + " WHERE type = ?", String.valueOf(type));
            // Null only when no file is open or the query failed; then the first position 1 is
            // used.
            return value == null ? 1 : Integer.parseInt(value);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Builders entries
    // ---------------------------------------------------------------------------------------

    /**
     * Inserts a draft entry for today with the next free number and asks for the current weather.
     * Returns the new id, or -1.
     */
    public int createBuilderReport(Context context) {
        // The draft text and the user id are fetched before the lock is taken.
        String draft = context.getString(R.string.draft);
        String userId = SyncModusController.getInstance(context).getUserId();
        int id;
        synchronized (this) {
            if (db == null) {
                return -1;
            }
            Date now = new Date();
            ContentValues values = new ContentValues();
            // nextEntryNumber 13 with %03d gives "013", then a space and the draft marker;
            // buildersEntryNumberExists compares only the part before that space.
            values.put("number", String.format(Locale.US, "%03d", nextEntryNumber()) + " " + draft);
            values.put("locked", 0);
            // Date, both inspection times and the measure time all start at the same moment.
            values.put("inspection_date", format(now, DATE_FORMAT));
            values.put("inspection_time_from", format(now, TIME_FORMAT));
            values.put("inspection_time_to", format(now, TIME_FORMAT));
            values.put("env_time", format(now, TIME_FORMAT));
            // The sync columns are written only when the file has user_id; insert would drop them
            // anyway through retainColumns.
            if (hasColumns("entry", "user_id")) {
                values.put("creation_date", format(now, DATE_TIME_FORMAT));
                values.put("user_id", userId);
                values.put("exported_by_app", 0);
            }
            // insert returns the new row id, or -1 when the insert failed.
            id = insert("entry", values);
        }
        // The weather request runs outside the lock and only for a stored entry; it receives the
        // new id.
        if (id != -1) {
            WeatherController.getInstance(context).getCurrentWeatherForLocation(id);
        }
        return id;
    }

    public synchronized BuilderReport getBuilderReport(int id) {
        // The id is read by position, the rest by name; null for an unknown id or with no file
        // open.
        Cursor c = query("SELECT id, number, locked FROM entry WHERE id = ?", id);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new BuilderReport(c.getInt(0), text(c, "number"), getInt(c, "locked"));
        } finally {
            close(c);
        }
    }

    public synchronized ReportDayData getReportDayData(int id) {
        // SELECT * lets columns missing in older files read as "" or 0 through text, getInt and
        // getDouble, and as null through getString.
        Cursor c = query("SELECT * FROM entry WHERE id = ?", id);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            // The times go through getTime so the cleared marker becomes null; env_weather1 to
            // env_weather3 become weather, rain and wind in that order.
            return new ReportDayData(getDate(c, "inspection_date"), getTime(c, "inspection_time_from"),
                    getTime(c, "inspection_time_to"), getTime(c, "env_time"),
                    text(c, "env_weather1"), text(c, "env_weather2"), text(c, "env_weather3"),
                    getDouble(c, "env_temperature"), getDouble(c, "env_humidity"),
                    text(c, "user_id"), getString(c, "creation_date"), getInt(c, "exported_by_app"));
        } finally {
            close(c);
        }
    }

    /**
     * The report list: _id, locked, number, inspection_date (and user_id in the new version),
     * limited to the inspection days from and to (each may be null), ordered by number (sortBy 0)
     * or by date (sortBy 1) in the direction "asc" or "desc".
     */
    public synchronized Cursor getBuilderReportListCursor(int sortBy, Date from, Date to, String dir) {
        if (db == null) {
            return null;
        }
        // user_id is selected only when the column exists, so the cursor columns differ between
        // file versions.
        String sql = "SELECT id AS _id, locked, number, inspection_date"
                + (hasColumns("entry", "user_id") ? ", user_id" : "") + " FROM entry";
        List<String> args = new ArrayList<>();
        // The bounds become text comparisons on yyyy-MM-dd strings, both inclusive; with neither
        // bound there is no WHERE.
        if (from != null) {
            sql += " WHERE inspection_date >= ?";
            args.add(format(from, DATE_FORMAT));
        }
        if (to != null) {
            // AND when a from bound has already opened the WHERE.
            sql += (from != null ? " AND" : " WHERE") + " inspection_date <= ?";
            args.add(format(to, DATE_FORMAT));
        }
        // Anything other than "desc" in any case, including null, sorts ascending.
        String direction = "desc".equalsIgnoreCase(dir) ? " DESC" : " ASC";
        // id breaks ties in the same direction. Numbers sort as text, so "012 Draft" comes before
        // "12".
        sql += " ORDER BY " + (sortBy == 1 ? "inspection_date" : "number") + direction + ", id" + direction;
        try {
            return filled(db.rawQuery(sql, args.toArray(new String[0])));
        } catch (SQLException e) {
            L.e(e, "Could not read the report list");
            return null;
        }
    }

    /**
     * Every entry id (as Integer) of the given diary file.
     */
    public synchronized Object[] getAllBuilderReportIdsForDiary(String dbFile) {
        // Reads another file than the open one through entryIds without changing the selected
        // diary.
        return entryIds(dbFile, "SELECT id FROM entry ORDER BY id");
    }

    /**
     * The id of the newest entry of the given diary file, or an empty array.
     */
    public synchronized Object[] getLastBuilderResportIdForDiary(String dbFile) {
        return entryIds(dbFile, "SELECT id FROM entry ORDER BY id DESC LIMIT 1");
    }

    public synchronized boolean isLocked(int entryId) {
        // locked is read as text, so only a stored 1 counts; a missing entry or NULL reads as
        // unlocked.
        String locked = queryString("SELECT locked FROM entry WHERE id = ?", String.valueOf(entryId));
        return "1".equals(locked);
    }

    /**
     * The number including the draft marker, or "" for an unknown entry.
     */
    public synchronized String getBuildersEntryNumber(int id) {
        String number = queryString("SELECT number FROM entry WHERE id = ?", String.valueOf(id));
        return number == null ? "" : number;
    }

    /**
     * Whether another entry has this number. Stored numbers carry the draft marker after a space,
     * so only their first word is compared.
     */
    public synchronized boolean buildersEntryNumberExists(String number, int excludeId) {
        // Every other entry is scanned, and the comparison on the first word is done in Java.
        Cursor c = query("SELECT number FROM entry WHERE id <> ?", excludeId);
        try {
            while (c != null && c.moveToNext()) {
                // A NULL number counts as "", which matches only a blank search number.
                String stored = c.isNull(0) ? "" : c.getString(0).trim();
                int space = stored.indexOf(' ');
                // Example: stored "012 (Draft)" gives "012", which matches "012" or " 012 " but
                // not "12"; case is ignored.
                if ((space == -1 ? stored : stored.substring(0, space)).equalsIgnoreCase(number.trim())) {
                    return true;
                }
            }
            return false;
        } finally {
            close(c);
        }
    }

    public synchronized boolean saveBuildersEntryNumber(String number, int id) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // Writes the number as given, without adding a draft marker; false when no row has the id.
        return update("entry", values, id);
    }

    /**
     * Copies the entry with all its rows, photos (and their images) and audio into a new unlocked
     * draft entry with the next free number. Called by name from ExecuteDatabaseOperationTask.
     */
    public void duplicateReportBuildersEntry(int id) {
        // Context, draft text and user id are fetched before the lock, as in createBuilderReport.
        Context context = AppContext.getContext();
        String draft = context.getString(R.string.draft);
        String userId = SyncModusController.getInstance(context).getUserId();
        synchronized (this) {
            if (db == null) {
                return;
            }
            // One transaction for all copies: an early return or an SQLException ends it without
            // setTransactionSuccessful, which rolls back every row copied so far.
            db.beginTransaction();
            try {
                ContentValues entry = new ContentValues();
                entry.put("number", String.format(Locale.US, "%03d", nextEntryNumber()) + " " + draft);
                entry.put("locked", 0);
                if (hasColumns("entry", "user_id")) {
                    entry.put("creation_date", format(new Date(), DATE_TIME_FORMAT));
                    entry.put("user_id", userId);
                    entry.put("exported_by_app", 0);
                }
                // Null when the file has no audio table or the entry no linked recording.
                Long audioId = hasColumns("audio", "id") ? longValue("entry", "progress_audio_id", id) : null;
                if (audioId != null) {
                    // A failed audio copy stores NULL rather than -1.
                    entry.put("progress_audio_id", nullIfMissing(copyRow("audio", audioId, null)));
                }
                // copyRow inserts the copy and then applies these values in an UPDATE; -1 means
                // the source entry does not exist.
                long newId = copyRow("entry", id, entry);
                if (newId == -1) {
                    // Returning inside the try still runs finally, which ends the transaction
                    // without success and so rolls back the audio copy.
                    return;
                }

                // Old to new ids of progress and workforce rows, used to relink the photos and
                // time records copied later; this works because ENTRY_TABLES lists entry_progress
                // before entry_photo and entry_workforce before entry_time_recording.
                Map<Long, Long> progressIds = new HashMap<>();
                Map<Long, Long> workforceIds = new HashMap<>();
                for (String table : ENTRY_TABLES) {
                    // rowIds returns nothing for tables without entry_id, so tables missing in
                    // older files are skipped.
                    for (long rowId : rowIds(table, id)) {
                        ContentValues row = new ContentValues();
                        row.put("entry_id", newId);
                        if (table.equals("entry_time_recording")) {
                            // A record whose workforce id is not in the map gets NULL, since get
                            // on a missing key returns null.
                            Long workforceId = workforceIds.get(longValue(table, "workforce_id", rowId));
                            row.put("workforce_id", workforceId);
                        } else if (table.equals("entry_photo")) {
                            Long imageId = longValue(table, "image_id", rowId);
                            if (imageId != null) {
                                // Each photo gets its own copy of the image, so deleting a photo
                                // of one entry leaves the other entry's image in place.
                                row.put("image_id", nullIfMissing(copyRow("image", imageId, null)));
                            }
                            // Only photos linked to a copied progress row are relinked; any other
                            // relation_id keeps the copied value.
                            Long relationId = progressIds.get(longValue(table, "relation_id", rowId));
                            if (relationId != null) {
                                row.put("relation_id", relationId);
                            }
                        }
                        // The ids are recorded for the two tables whose rows later tables point
                        // at.
                        long newRowId = copyRow(table, rowId, row);
                        if (table.equals("entry_progress")) {
                            progressIds.put(rowId, newRowId);
                        } else if (table.equals("entry_workforce")) {
                            workforceIds.put(rowId, newRowId);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                L.e(e, "Could not duplicate entry " + id);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the entry with all its rows, the images of its photos and its audio. Called by name
     * from ExecuteDatabaseOperationTask.
     */
    public synchronized void deleteReportBuildersEntry(int id) {
        if (db == null) {
            return;
        }
        String[] args = {String.valueOf(id)};
        db.beginTransaction();
        try {
            // Images and audio go first, because their subqueries read entry_photo and entry rows
            // that are deleted below.
            db.delete("image", "id IN (SELECT image_id FROM entry_photo WHERE entry_id = ?)", args);
            if (hasColumns("audio", "id")) {
                db.delete("audio", "id IN (SELECT progress_audio_id FROM entry WHERE id = ?)", args);
            }
            // Then the entry_* rows and the entry itself; all in one transaction, so a failure
            // removes nothing.
            for (String table : ENTRY_TABLES) {
                db.delete(table, "entry_id = ?", args);
            }
            db.delete("entry", "id = ?", args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            L.e(e, "Could not delete entry " + id);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized String getSpecialIncidents(int entryId) {
        return queryString("SELECT special_incidents FROM entry WHERE id = ?", String.valueOf(entryId));
    }

    /**
     * Its caller does not check the lock, so a locked entry is left as it is here.
     */
    public synchronized void saveSpecialIncidents(String text, int entryId) {
        if (isLocked(entryId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("special_incidents", text);
        update("entry", values, entryId);
    }

    // ---------------------------------------------------------------------------------------
    // Report sections
    // ---------------------------------------------------------------------------------------

    public synchronized ArrayList<ReportAttendee> getReportAttendees(int entryId) {
        ArrayList<ReportAttendee> list = new ArrayList<>();
        // Ordered by pos, ties by id; company(c) runs a nested getCompany query per row, which the
        // reentrant lock allows.
        Cursor c = query("SELECT * FROM entry_attendee WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportAttendee(getInt(c, "id"), entryId, company(c), text(c, "comment"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportAttendee(ReportAttendee attendee) {
        // entryRow fills entry_id, company_id (NULL without a company) and pos.
        ContentValues values = entryRow(attendee.getBuildersEntryId(), attendee.getCompany(), attendee.getPos());
        values.put("comment", attendee.getComment());
        int id = save("entry_attendee", attendee.getId(), values);
        if (id != -1) {
            // The id of a new row is written back, so saving the same object again updates instead
            // of inserting.
            attendee.setId(id);
        }
        return id;
    }

    public synchronized void deleteReportAttendee(ReportAttendee attendee) {
        delete("entry_attendee", attendee.getId());
    }

    /**
     * Person count and man hours are the sums over the time records of each workforce.
     */
    public synchronized ArrayList<ReportWorkforce> getReportWorkforces(int entryId) {
        ArrayList<ReportWorkforce> list = new ArrayList<>();
        // Each workforce row gets the sums of its time records; IFNULL turns a workforce without
        // records into 0 persons and 0 hours.
        Cursor c = query("SELECT w.*,"
                + " (SELECT IFNULL(SUM(person_count), 0) FROM entry_time_recording WHERE workforce_id = w.id) AS persons,"
                + " (SELECT IFNULL(SUM(hours), 0) FROM entry_time_recording WHERE workforce_id = w.id) AS man_hours"
                + " FROM entry_workforce w WHERE w.entry_id = ? ORDER BY w.pos, w.id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                // man_hours is read through getDouble, so a value stored as text with a comma
                // still counts.
                list.add(new ReportWorkforce(getInt(c, "id"), entryId, company(c), text(c, "comment"),
                        getInt(c, "persons"), "", getDouble(c, "man_hours"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportWorkforce(ReportWorkforce workforce) {
        ContentValues values = entryRow(workforce.getBuildersEntryId(), workforce.getCompany(), workforce.getPos());
        values.put("comment", workforce.getComment());
        int id = save("entry_workforce", workforce.getId(), values);
        if (id != -1) {
            workforce.setId(id);
        }
        return id;
    }

    /**
     * Also deletes the time records of the workforce.
     */
    public synchronized void deleteReportWorkforce(ReportWorkforce workforce) {
        if (db == null) {
            return;
        }
        try {
            // The records are deleted first, on their own; a failure there is reported but the
            // workforce is still deleted.
            db.delete("entry_time_recording", "workforce_id = ?", new String[]{String.valueOf(workforce.getId())});
        } catch (SQLException e) {
            L.e(e, "Could not delete the time records of workforce " + workforce.getId());
        }
        delete("entry_workforce", workforce.getId());
    }

    /**
     * The company and comment of the workforce row, or null for an unknown workforce.
     */
    public synchronized ReportDayWork getReportDayWork(int workforceId) {
        Cursor c = query("SELECT * FROM entry_workforce WHERE id = ?", workforceId);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new ReportDayWork(workforceId, company(c), text(c, "comment"));
        } finally {
            close(c);
        }
    }

    public synchronized boolean saveReportDayWork(ReportDayWork dayWork) {
        ContentValues values = new ContentValues();
        // Only company and comment change; entry_id and pos stay as stored.
        values.put("company_id", companyId(dayWork.getCompany()));
        values.put("comment", dayWork.getComment());
        // False when the workforce row no longer exists.
        return update("entry_workforce", values, dayWork.getWorkforceId());
    }

    public synchronized ArrayList<ReportTimeRecord> getReportTimeRecords(int workforceId) {
        ArrayList<ReportTimeRecord> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_time_recording WHERE workforce_id = ? ORDER BY pos, id", workforceId);
        try {
            while (c != null && c.moveToNext()) {
                // time_from and time_to are full timestamps read through getDate, so the cleared
                // marker of getTime does not apply.
                list.add(new ReportTimeRecord(getInt(c, "id"), getInt(c, "entry_id"), workforceId,
                        getInt(c, "person_count"), text(c, "person_type"), getDate(c, "time_from"),
                        getDate(c, "time_to"), getDouble(c, "breaks"), getDouble(c, "hours"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    /**
     * A new record with pos -1 is placed after the other records of its workforce.
     */
    public synchronized int saveReportTimeRecord(ReportTimeRecord record) {
        ContentValues values = new ContentValues();
        values.put("entry_id", record.getBuildersEntryId());
        values.put("workforce_id", record.getWorkforceId());
        values.put("person_count", record.getPersonCount());
        values.put("person_type", record.getPersonType());
        // Stored as yyyy-MM-dd'T'HH:mm:ss; a null time becomes NULL.
        values.put("time_from", format(record.getTimeFrom(), DATE_TIME_FORMAT));
        values.put("time_to", format(record.getTimeTo(), DATE_TIME_FORMAT));
        values.put("breaks", record.getBreaks());
        values.put("hours", record.getHours());
        int pos = record.getPos();
        if (pos == -1) {
            // Example: records at pos 1 and 2 give 3, and the first record of a workforce gets 1;
            // positions count per workforce, not per entry.
            String next = queryString("SELECT IFNULL(MAX(pos), 0) + 1 FROM entry_time_recording WHERE workforce_id = ?",
                    String.valueOf(record.getWorkforceId()));
            pos = next == null ? 1 : Integer.parseInt(next);
        }
        values.put("pos", pos);
        int id = save("entry_time_recording", record.getId(), values);
        if (id != -1) {
            // Id and computed pos are written back only after a successful save.
            record.setId(id);
            record.setPos(pos);
        }
        return id;
    }

    public synchronized void deleteReportTimeRecord(ReportTimeRecord record) {
        delete("entry_time_recording", record.getId());
    }

    /**
     * The effort text (never null), the effort photos and the audio of the entry.
     */
    public synchronized ReportEffortState getReportEffortState(int entryId) {
        // NULL progress text becomes ""; the effort photos are the photos of type 1.
        String text = queryString("SELECT progress FROM entry WHERE id = ?", String.valueOf(entryId));
        return new ReportEffortState(entryId, text == null ? "" : text, getReportPhotos(entryId, 1),
                getReportAudioForEntry(entryId));
    }

    public synchronized ArrayList<ReportAcceptance> getReportAcceptances(int entryId) {
        ArrayList<ReportAcceptance> list = new ArrayList<>();
        // progressRows filters entry_progress by entry and type 3, ordered by pos and id.
        Cursor c = progressRows(entryId, PROGRESS_ACCEPTANCE);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportAcceptance(getInt(c, "id"), entryId, company(c), text(c, "description"),
                        text(c, "roomname"), text(c, "roombook_number"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportAcceptance(ReportAcceptance acceptance) {
        // Acceptances have no date, so NULL is written; true when the row was saved.
        return saveProgress(acceptance.getId(), acceptance.getBuildersEntryId(), PROGRESS_ACCEPTANCE,
                acceptance.getCompany(), acceptance.getDescription(), null, acceptance.getRoomname(),
                acceptance.getRoombookNumber(), acceptance.getPos()) != -1;
    }

    public synchronized void deleteReportAcceptance(ReportAcceptance acceptance) {
        delete("entry_progress", acceptance.getId());
    }

    public synchronized ArrayList<ReportDelay> getReportDelays(int entryId) {
        ArrayList<ReportDelay> list = new ArrayList<>();
        Cursor c = progressRows(entryId, PROGRESS_DELAY);
        try {
            while (c != null && c.moveToNext()) {
                // The date is read through getDate, so any form in READ_FORMATS is accepted.
                list.add(new ReportDelay(getInt(c, "id"), entryId, company(c), text(c, "description"),
                        getDate(c, "date"), text(c, "roomname"), text(c, "roombook_number"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportDelay(ReportDelay delay) {
        // saveProgress inserts for id -1 and updates otherwise; the new id is not written back
        // into the delay.
        return saveProgress(delay.getId(), delay.getBuildersEntryId(), PROGRESS_DELAY, delay.getCompany(),
                delay.getDescription(), delay.getDate(), delay.getRoomname(), delay.getRoombookNumber(),
                delay.getPos()) != -1;
    }

    public synchronized void deleteReportDelay(ReportDelay delay) {
        delete("entry_progress", delay.getId());
    }

    public synchronized ArrayList<ReportObstruction> getReportObstructions(int entryId) {
        ArrayList<ReportObstruction> list = new ArrayList<>();
        Cursor c = progressRows(entryId, PROGRESS_OBSTRUCTION);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportObstruction(getInt(c, "id"), entryId, company(c), text(c, "description"),
                        getDate(c, "date"), text(c, "roomname"), text(c, "roombook_number"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportObstruction(ReportObstruction obstruction) {
        return saveProgress(obstruction.getId(), obstruction.getBuildersEntryId(), PROGRESS_OBSTRUCTION,
                obstruction.getCompany(), obstruction.getDescription(), obstruction.getDate(),
                obstruction.getRoomname(), obstruction.getRoombookNumber(), obstruction.getPos()) != -1;
    }

    public synchronized void deleteReportObstruction(ReportObstruction obstruction) {
        delete("entry_progress", obstruction.getId());
    }

    public synchronized ArrayList<ReportDeficiency> getReportDeficiencies(int entryId) {
        ArrayList<ReportDeficiency> list = new ArrayList<>();
        Cursor c = progressRows(entryId, PROGRESS_DEFICIENCY);
        try {
            while (c != null && c.moveToNext()) {
                // image_cnt reads as 0 when an older file lacks the column.
                list.add(new ReportDeficiency(getInt(c, "id"), entryId, company(c), text(c, "description"),
                        getDate(c, "date"), text(c, "roomname"), text(c, "roombook_number"), getInt(c, "pos"),
                        getInt(c, "image_cnt")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportDeficiency(ReportDeficiency deficiency) {
        // Built like the other progress rows plus image_cnt; retainColumns drops image_cnt in
        // files without it.
        ContentValues values = progressRow(deficiency.getBuildersEntryId(), PROGRESS_DEFICIENCY,
                deficiency.getCompany(), deficiency.getDescription(), deficiency.getDate(),
                deficiency.getRoomname(), deficiency.getRoombook_number(), deficiency.getPos());
        values.put("image_cnt", deficiency.getImage_cnt());
        return save("entry_progress", deficiency.getId(), values) != -1;
    }

    public synchronized void deleteReportDeficiency(ReportDeficiency deficiency) {
        delete("entry_progress", deficiency.getId());
    }

    public synchronized ArrayList<ReportInstruction> getReportInstructions(int entryId) {
        ArrayList<ReportInstruction> list = new ArrayList<>();
        // Instructions and extra orders share entry_task and differ only in type.
        Cursor c = query("SELECT * FROM entry_task WHERE entry_id = ? AND type = ? ORDER BY pos, id", entryId, TASK_INSTRUCTION);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportInstruction(getInt(c, "id"), entryId, company(c), text(c, "description"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportInstruction(ReportInstruction instruction) {
        return saveTask(instruction.getId(), instruction.getBuildersEntryId(), TASK_INSTRUCTION,
                instruction.getCompany(), instruction.getDescription(), instruction.getPos());
    }

    public synchronized void deleteReportInstruction(ReportInstruction instruction) {
        delete("entry_task", instruction.getId());
    }

    public synchronized ArrayList<ReportExtraOrder> getReportExtraOrders(int entryId) {
        ArrayList<ReportExtraOrder> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_task WHERE entry_id = ? AND type = ? ORDER BY pos, id", entryId, TASK_EXTRA_ORDER);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportExtraOrder(getInt(c, "id"), entryId, company(c), text(c, "description"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportExtraOrder(ReportExtraOrder extraOrder) {
        return saveTask(extraOrder.getId(), extraOrder.getBuildersEntryId(), TASK_EXTRA_ORDER,
                extraOrder.getCompany(), extraOrder.getDescription(), extraOrder.getPos());
    }

    public synchronized void deleteReportExtraOrder(ReportExtraOrder extraOrder) {
        delete("entry_task", extraOrder.getId());
    }

    public synchronized ArrayList<ReportConcern> getReportConcerns(int entryId) {
        ArrayList<ReportConcern> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_concern WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportConcern(getInt(c, "id"), entryId, company(c), text(c, "description"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportConcern(ReportConcern concern) {
        ContentValues values = entryRow(concern.getBuildersEntryId(), concern.getCompany(), concern.getPos());
        values.put("description", concern.getDescription());
        return save("entry_concern", concern.getId(), values) != -1;
    }

    public synchronized void deleteReportConcern(ReportConcern concern) {
        delete("entry_concern", concern.getId());
    }

    public synchronized ArrayList<ReportTelephoneNotice> getReportTelephoneNotices(int entryId) {
        ArrayList<ReportTelephoneNotice> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_telephone_notice WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportTelephoneNotice(getInt(c, "id"), entryId, text(c, "description"), company(c),
                        getDate(c, "date"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized boolean saveReportTelephoneNotice(ReportTelephoneNotice notice) {
        ContentValues values = entryRow(notice.getBuildersEntryId(), notice.getCompany(), notice.getPos());
        values.put("description", notice.getDescription());
        // The date part is stored too, as yyyy-MM-dd'T'HH:mm:ss.
        values.put("date", format(notice.getDate(), DATE_TIME_FORMAT));
        return save("entry_telephone_notice", notice.getId(), values) != -1;
    }

    public synchronized void deleteReportTelephoneNotice(ReportTelephoneNotice notice) {
        delete("entry_telephone_notice", notice.getId());
    }

    public synchronized ArrayList<ReportBuildingMeasure> getReportBuildingMeasures(int entryId) {
        ArrayList<ReportBuildingMeasure> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_constructionmeasure WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportBuildingMeasure(getInt(c, "id"), entryId, text(c, "description"),
                        getDate(c, "time_from"), getDate(c, "time_to"), company(c), text(c, "location"),
                        text(c, "notices"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportBuildingMeasure(ReportBuildingMeasure measure) {
        ContentValues values = entryRow(measure.getBuildersEntryId(), measure.getCompany(), measure.getPos());
        values.put("description", measure.getDescription());
        // Null times are stored as NULL through format.
        values.put("time_from", format(measure.getTimeFrom(), DATE_TIME_FORMAT));
        values.put("time_to", format(measure.getTimeTo(), DATE_TIME_FORMAT));
        values.put("location", measure.getLocation());
        values.put("notices", measure.getNotices());
        int id = save("entry_constructionmeasure", measure.getId(), values);
        if (id != -1) {
            measure.setId(id);
        }
        return id;
    }

    public synchronized void deleteReportBuildingMeasure(ReportBuildingMeasure measure) {
        delete("entry_constructionmeasure", measure.getId());
    }

    public synchronized ArrayList<ReportMaterial> getReportMaterials(int entryId) {
        ArrayList<ReportMaterial> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_constructionmaterial WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                // quantity and temperature go through getDouble, so "2,5" reads as 2.5 and empty
                // text as 0.
                list.add(new ReportMaterial(getInt(c, "id"), entryId, text(c, "material"), getDouble(c, "quantity"),
                        text(c, "unit"), text(c, "process"), company(c), getDouble(c, "temperature"),
                        text(c, "conditions"), text(c, "workflow"), text(c, "note"), text(c, "document"),
                        getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportMaterial(ReportMaterial material) {
        ContentValues values = entryRow(material.getBuildersEntryId(), material.getCompany(), material.getPos());
        values.put("material", material.getMaterial());
        values.put("quantity", material.getQuantity());
        values.put("unit", material.getUnit());
        values.put("process", material.getProcess());
        values.put("temperature", material.getTemperature());
        values.put("conditions", material.getConditions());
        values.put("workflow", material.getWorkflow());
        values.put("note", material.getNote());
        values.put("document", material.getDocument());
        int id = save("entry_constructionmaterial", material.getId(), values);
        if (id != -1) {
            material.setId(id);
        }
        return id;
    }

    public synchronized void deleteReportMaterial(ReportMaterial material) {
        delete("entry_constructionmaterial", material.getId());
    }

    public synchronized ArrayList<ReportPlan> getReportPlans(int entryId) {
        ArrayList<ReportPlan> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_scheduleddelivery WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                list.add(new ReportPlan(getInt(c, "id"), entryId, text(c, "delivery_number"),
                        text(c, "delivery_index"), getDate(c, "delivery_date"), company(c),
                        text(c, "comment"), text(c, "document"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportPlan(ReportPlan plan) {
        ContentValues values = entryRow(plan.getBuildersEntryId(), plan.getCompany(), plan.getPos());
        values.put("delivery_number", plan.getDeliveryNumber());
        values.put("delivery_index", plan.getDeliveryIndex());
        values.put("delivery_date", format(plan.getDeliveryDate(), DATE_TIME_FORMAT));
        values.put("comment", plan.getComment());
        values.put("document", plan.getDocument());
        int id = save("entry_scheduleddelivery", plan.getId(), values);
        if (id != -1) {
            plan.setId(id);
        }
        return id;
    }

    public synchronized void deleteReportPlan(ReportPlan plan) {
        delete("entry_scheduleddelivery", plan.getId());
    }

    public synchronized ArrayList<ReportMachine> getReportMachines(int entryId) {
        ArrayList<ReportMachine> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM entry_equipment WHERE entry_id = ? ORDER BY pos, id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                // operating_time and down_time are whole numbers; NULL reads as 0.
                list.add(new ReportMachine(getInt(c, "id"), entryId, text(c, "equipment"),
                        text(c, "operating_zone"), company(c), getDate(c, "entry_time"),
                        getDate(c, "exit_time"), getInt(c, "operating_time"), getInt(c, "down_time"),
                        text(c, "down_time_reasons"), text(c, "comment"), getInt(c, "pos")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized int saveReportMachine(ReportMachine machine) {
        ContentValues values = entryRow(machine.getBuildersEntryId(), machine.getCompany(), machine.getPos());
        values.put("equipment", machine.getEquipment());
        values.put("operating_zone", machine.getOperatingZone());
        values.put("entry_time", format(machine.getEntryTime(), DATE_TIME_FORMAT));
        values.put("exit_time", format(machine.getExitTime(), DATE_TIME_FORMAT));
        values.put("operating_time", machine.getOperatingTime());
        values.put("down_time", machine.getDownTime());
        values.put("down_time_reasons", machine.getDownTimeReasons());
        values.put("comment", machine.getComment());
        int id = save("entry_equipment", machine.getId(), values);
        if (id != -1) {
            machine.setId(id);
        }
        return id;
    }

    public synchronized void deleteReportMachine(ReportMachine machine) {
        delete("entry_equipment", machine.getId());
    }

    // ---------------------------------------------------------------------------------------
    // Photos and audio
    // ---------------------------------------------------------------------------------------

    /**
     * The photos of one type with image and thumbnail, in list order.
     */
    public synchronized ArrayList<ReportPhoto> getReportPhotos(int entryId, int type) {
        // Full images are loaded here, unlike getAllReportPhotos, which loads them only on
        // request.
        return photos(query("SELECT * FROM entry_photo WHERE entry_id = ? AND type = ? ORDER BY pos, id", entryId, type), true);
    }

    /**
     * The photos of every type. The full images are loaded only when selectedPicturesOnly is set
     * (the picture attachments of the export); the HTML export reads the rest alone.
     */
    public synchronized ArrayList<ReportPhoto> getAllReportPhotos(int entryId, boolean selectedPicturesOnly) {
        // Sorted by type first, so the photos of one section stay together.
        return photos(query("SELECT * FROM entry_photo WHERE entry_id = ? ORDER BY type, pos, id", entryId), selectedPicturesOnly);
    }

    /**
     * A new photo (id -1) is stored with its image and thumbnail as JPEG; for a stored photo only
     * its details change. Returns the photo id, or -1.
     */
    public synchronized int saveReportPhoto(ReportPhoto photo) {
        if (db == null) {
            return -1;
        }
        // The photo row values are built for both paths; only a new photo also gets an image row.
        ContentValues values = entryRow(photo.getBuildersEntryId(), photo.getCompany(), photo.getPos());
        values.put("type", photo.getType());
        values.put("title", photo.getTitle());
        values.put("comment", photo.getComment());
        values.put("date", format(photo.getDate(), DATE_TIME_FORMAT));
        values.put("relation_id", photo.getRelation_id());
        // A stored photo keeps its image; save updates only the entry_photo row.
        if (photo.getId() != -1) {
            return save("entry_photo", photo.getId(), values);
        }
        // Image and photo are inserted in one transaction; a -1 return skips
        // setTransactionSuccessful, so the image row is rolled back when the photo insert fails.
        db.beginTransaction();
        try {
            ContentValues image = new ContentValues();
            // Image and thumbnail are encoded as JPEG at quality 90 whatever the content type
            // field says; a null bitmap stores NULL.
            image.put("image", jpeg(photo.getImage()));
            image.put("image_content_type", photo.getImageContentType());
            image.put("image_width", photo.getImageWidth());
            image.put("image_height", photo.getImageHeight());
            image.put("thumbnail", jpeg(photo.getThumbnail()));
            image.put("thumbnail_content_type", photo.getThumbnailContentType());
            image.put("thumbnail_width", photo.getThumbnailWidth());
            image.put("thumbnail_height", photo.getThumbnailHeight());
            int imageId = insert("image", image);
            if (imageId == -1) {
                return -1;
            }
            // The photo row points at the image row inserted just before.
            values.put("image_id", imageId);
            int id = insert("entry_photo", values);
            if (id == -1) {
                return -1;
            }
            db.setTransactionSuccessful();
            // The ids are written back only after the transaction is marked successful.
            photo.setPhotoImageId(imageId);
            photo.setId(id);
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the photo and its image.
     */
    public synchronized void deleteReportPhoto(ReportPhoto photo) {
        if (db == null) {
            return;
        }
        try {
            // The image goes first, because its subquery reads the photo row deleted next; a
            // failure there still lets the photo be deleted.
            db.delete("image", "id IN (SELECT image_id FROM entry_photo WHERE id = ?)", new String[]{String.valueOf(photo.getId())});
        } catch (SQLException e) {
            L.e(e, "Could not delete the image of photo " + photo.getId());
        }
        delete("entry_photo", photo.getId());
    }

    /**
     * The recording linked to the entry through progress_audio_id, or null.
     */
    public synchronized ReportAudio getReportAudioForEntry(int entryId) {
        // Files without an audio table have no recordings.
        if (!hasColumns("audio", "id")) {
            return null;
        }
        // Only the details come from this query; the recording itself is read apart through blob
        // in parts of BLOB_CHUNK bytes.
        Cursor c = query("SELECT a.id, a.recording_date, a.recording_state, a.recording_time FROM audio a"
                + " JOIN entry e ON e.progress_audio_id = a.id WHERE e.id = ?", entryId);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            int id = c.getInt(0);
            return new ReportAudio(entryId, id, blob("audio", "recording", id), getDate(c, "recording_date"),
                    getInt(c, "recording_state"), getDate(c, "recording_time"));
        } finally {
            close(c);
        }
    }

    /**
     * Inserts (id -1) or updates the recording and writes the id into it. Returns the id, or -1.
     */
    public synchronized int saveReportAudio(ReportAudio audio) {
        ContentValues values = new ContentValues();
        // The recording is written as a blob in one piece.
        values.put("recording", audio.getRecording());
        values.put("recording_date", format(audio.getRecording_date(), DATE_TIME_FORMAT));
        values.put("recording_state", audio.getRecording_state());
        values.put("recording_time", format(audio.getRecording_time(), DATE_TIME_FORMAT));
        int id = save("audio", audio.getId(), values);
        if (id != -1) {
            audio.setId(id);
        }
        return id;
    }

    /**
     * Deletes the recording and unlinks it from its entry.
     */
    public synchronized void deleteReportAudio(ReportAudio audio) {
        if (db == null) {
            return;
        }
        int id = audio.getId();
        try {
            ContentValues values = new ContentValues();
            values.putNull("progress_audio_id");
            // Every entry pointing at the recording is unlinked before the audio row is deleted,
            // so no entry keeps the removed id.
            db.update("entry", values, "progress_audio_id = ?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            L.e(e, "Could not unlink audio " + id);
        }
        delete("audio", id);
    }

    // ---------------------------------------------------------------------------------------
    // Companies
    // ---------------------------------------------------------------------------------------

    /**
     * The companies of a category (1 persons, 2 companies, -1 all) whose texts contain the search
     * term, with the id as _id.
     */
    public synchronized Cursor getCompanyListCursor(int category, String searchTerm) {
        if (db == null) {
            return null;
        }
        // id >= 0 leaves out rows with negative ids; the id is selected again as _id, the column
        // Android cursor adapters need.
        String sql = "SELECT id AS _id, * FROM company WHERE id >= 0";
        List<String> args = new ArrayList<>();
        if (category != -1) {
            sql += " AND category = ?";
            args.add(String.valueOf(category));
        }
        if (searchTerm != null && searchTerm.trim().length() > 0) {
            // Eight columns, each with its own placeholder and the pattern %term%; SQLite's LIKE
            // ignores ASCII case, so "bau" finds "Musterbau GmbH".
            sql += " AND (type LIKE ? OR firstname LIKE ? OR lastname LIKE ? OR company LIKE ?"
                    + " OR street LIKE ? OR plz LIKE ? OR city LIKE ? OR email LIKE ?)";
            for (int i = 0; i < 8; i++) {
                args.add("%" + searchTerm.trim() + "%");
            }
        }
        // Sorted by company name, then last and first name, ignoring case, with id last for ties.
        sql += " ORDER BY company COLLATE NOCASE, lastname COLLATE NOCASE, firstname COLLATE NOCASE, id";
        try {
            return filled(db.rawQuery(sql, args.toArray(new String[0])));
        } catch (SQLException e) {
            L.e(e, "Could not read the company list");
            return null;
        }
    }

    public synchronized Company getCompany(int id) {
        Cursor c = query("SELECT * FROM company WHERE id = ?", id);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            // plz holds the zip code and company the company name; pos falls back to 1 for tables
            // without it.
            return new Company(id, getInt(c, "category"), text(c, "type"), text(c, "firstname"),
                    text(c, "lastname"), text(c, "company"), text(c, "street"), text(c, "plz"),
                    text(c, "city"), text(c, "telephone"), text(c, "telefax"), text(c, "mobile"),
                    text(c, "email"), c.getColumnIndex("pos") == -1 ? 1 : getInt(c, "pos"));
        } finally {
            close(c);
        }
    }

    /**
     * Inserts (id -1) or updates the company and marks the companies of this diary as changed for
     * the next export. Returns the id, or -1.
     */
    public int saveCompany(Company company, Context context) {
        int id;
        // The lock covers only the write; the change flag is set outside it.
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("category", company.getCategory());
            values.put("type", company.getType());
            values.put("firstname", company.getFirstName());
            values.put("lastname", company.getLastName());
            values.put("company", company.getCompanyName());
            values.put("street", company.getStreet());
            values.put("plz", company.getZipCode());
            values.put("city", company.getCity());
            values.put("telephone", company.getTelephone());
            values.put("telefax", company.getTelefax());
            values.put("mobile", company.getMobile());
            values.put("email", company.getEmail());
            values.put("pos", company.getPos());
            id = save("company", company.getId(), values);
        }
        // The flag is set only for a stored company; a null context skips it.
        if (id != -1 && context != null) {
            SyncModusController.getInstance(context).setCompanyValuesChanged(true);
        }
        return id;
    }

    public boolean deleteCompany(int id, Context context) {
        boolean deleted;
        synchronized (this) {
            deleted = delete("company", id);
        }
        if (deleted && context != null) {
            SyncModusController.getInstance(context).setCompanyValuesChanged(true);
        }
        return deleted;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers; callers hold the lock
    // ---------------------------------------------------------------------------------------

    private Cursor query(String sql, Object... args) {
        // Any helper may find no file open; a null cursor ends the callers' loops, since they test
        // c != null.
        if (db == null) {
            return null;
        }
        // Arguments are bound as text; SQLite applies the column affinity when comparing, so "3"
        // still matches an integer id of 3.
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        try {
            return db.rawQuery(sql, strings);
        } catch (SQLException e) {
            L.e(e, "Query failed: " + sql);
            return null;
        }
    }

    /**
     * The first column of the first row, or null.
     */
    private String queryString(String sql, String... args) {
        Cursor c = query(sql, (Object[]) args);
        try {
            // NULL in the first column gives null, just like no row at all.
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } finally {
            close(c);
        }
    }

    /**
     * Reads the rows into the cursor window while the file is surely open; a later switch closes
     * it.
     */
    private static Cursor filled(Cursor c) {
        c.getCount();
        return c;
    }

    private static void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    private List<String> columns(String schema, String table) {
        List<String> columns = new ArrayList<>();
        Cursor c = query("PRAGMA " + schema + ".table_info(" + table + ")");
        try {
            while (c != null && c.moveToNext()) {
                columns.add(c.getString(1));
            }
        } finally {
            close(c);
        }
        return columns;
    }

    /**
     * False when the table is missing, since its column list is then empty.
     */
    private synchronized boolean hasColumns(String table, String... names) {
        List<String> columns = columns("main", table);
        for (String name : names) {
            if (!columns.contains(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the values of columns the table of an older file does not have.
     */
    private void retainColumns(String table, ContentValues values) {
        List<String> columns = columns("main", table);
        // Iterates over a copy of the keys, since removing from the key set while iterating it
        // would throw.
        for (String key : new ArrayList<>(values.keySet())) {
            if (!columns.contains(key)) {
                values.remove(key);
            }
        }
    }

    private static String join(List<String> columns) {
        StringBuilder list = new StringBuilder();
        for (String column : columns) {
            // Example: [a, b, c] becomes "a, b, c"; an empty list gives "".
            list.append(list.length() == 0 ? "" : ", ").append(column);
        }
        return list.toString();
    }

    private int insert(String table, ContentValues values) {
        // retainColumns changes the caller's values in place.
        retainColumns(table, values);
        try {
            // insertOrThrow turns a failure into an SQLException, which becomes -1; the row id is
            // cast to int.
            return (int) db.insertOrThrow(table, null, values);
        } catch (SQLException e) {
            L.e(e, "Could not insert into " + table);
            return -1;
        }
    }

    private boolean update(String table, ContentValues values, int id) {
        if (db == null) {
            return false;
        }
        retainColumns(table, values);
        try {
            // True only when a row matched, so save returns -1 for an id that is not stored.
            return db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (SQLException e) {
            L.e(e, "Could not update " + table);
            return false;
        }
    }

    /**
     * Inserts for id -1, updates otherwise. Returns the row id, or -1.
     */
    private int save(String table, int id, ContentValues values) {
        if (db == null) {
            return -1;
        }
        if (id == -1) {
            return insert(table, values);
        }
        return update(table, values, id) ? id : -1;
    }

    private boolean delete(String table, int id) {
        if (db == null) {
            return false;
        }
        try {
            return db.delete(table, "id = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (SQLException e) {
            L.e(e, "Could not delete from " + table);
            return false;
        }
    }

    private static ContentValues entryRow(int entryId, Company company, int pos) {
        ContentValues values = new ContentValues();
        values.put("entry_id", entryId);
        // companyId gives null without a company, which is stored as NULL.
        values.put("company_id", companyId(company));
        values.put("pos", pos);
        return values;
    }

    private static Integer companyId(Company company) {
        return company == null ? null : company.getId();
    }

    private Company company(Cursor c) {
        int index = c.getColumnIndex("company_id");
        // Null when the cursor has no company_id column, the value is NULL or the company no
        // longer exists.
        return index == -1 || c.isNull(index) ? null : getCompany(c.getInt(index));
    }

    private Cursor progressRows(int entryId, int type) {
        return query("SELECT * FROM entry_progress WHERE entry_id = ? AND type = ? ORDER BY pos, id", entryId, type);
    }

    private static ContentValues progressRow(int entryId, int type, Company company, String description,
                                             Date date, String roomname, String roombookNumber, int pos) {
        ContentValues values = entryRow(entryId, company, pos);
        values.put("type", type);
        values.put("description", description);
        // A null date is stored as NULL.
        values.put("date", format(date, DATE_TIME_FORMAT));
        values.put("roomname", roomname);
        values.put("roombook_number", roombookNumber);
        return values;
    }

    private int saveProgress(int id, int entryId, int type, Company company, String description, Date date,
                             String roomname, String roombookNumber, int pos) {
        return save("entry_progress", id, progressRow(entryId, type, company, description, date, roomname, roombookNumber, pos));
    }

    private boolean saveTask(int id, int entryId, int type, Company company, String description, int pos) {
        ContentValues values = entryRow(entryId, company, pos);
        values.put("type", type);
        values.put("description", description);
        return save("entry_task", id, values) != -1;
    }

    /**
     * One higher than the highest leading number of all entries ("012b (Draft)" counts as 12).
     */
    private int nextEntryNumber() {
        int highest = 0;
        Cursor c = query("SELECT number FROM entry");
        try {
            while (c != null && c.moveToNext()) {
                String number = c.isNull(0) ? "" : c.getString(0).trim();
                int end = 0;
                // Leading digits are counted, at most nine, so parseInt cannot overflow. Example:
                // "012b (Draft)" stops at b and gives 12; a number without leading digits is
                // skipped.
                while (end < number.length() && end < 9 && Character.isDigit(number.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    highest = Math.max(highest, Integer.parseInt(number.substring(0, end)));
                }
            }
        } finally {
            close(c);
        }
        // No entries, or none with a leading number, give 1.
        return highest + 1;
    }

    private Object[] entryIds(String dbFile, String sql) {
        // The open handle is kept aside and put back in finally, so the selected diary stays open.
        SQLiteDatabase current = db;
        // A null name or the open file's own name uses the open handle.
        boolean other = dbFile != null && !dbFile.equals(databaseName);
        List<Object> ids = new ArrayList<>();
        try {
            if (other) {
                // Cleared before opening, so a failed open leaves db null and finally has nothing
                // to close.
                db = null;
                db = SQLiteDatabase.openDatabase(new File(DeviceHelper.getDiariesDirectoryPath(), dbFile).getPath(),
                        null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            Cursor c = query(sql);
            try {
                while (c != null && c.moveToNext()) {
                    ids.add(c.getInt(0));
                }
            } finally {
                close(c);
            }
        } catch (SQLException e) {
            L.e(e, "Could not read the entries of " + dbFile);
        } finally {
            if (other) {
                if (db != null) {
                    db.close();
                }
                db = current;
            }
        }
        return ids.toArray();
    }

    private List<Long> rowIds(String table, int entryId) {
        List<Long> ids = new ArrayList<>();
        // Tables without entry_id, including tables the file lacks, yield no ids.
        if (!hasColumns(table, "entry_id")) {
            return ids;
        }
        Cursor c = query("SELECT id FROM " + table + " WHERE entry_id = ? ORDER BY id", entryId);
        try {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            close(c);
        }
        return ids;
    }

    private Long longValue(String table, String column, long id) {
        String value = queryString("SELECT " + column + " FROM " + table + " WHERE id = ?", String.valueOf(id));
        // NULL reads as null; a stored id is parsed as a long.
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * Inserts a copy of the row under a new id, with the given columns changed. Returns the new
     * id, or -1 when there is no such row.
     */
    private long copyRow(String table, long id, ContentValues changes) {
        List<String> columns = columns("main", table);
        // id is left out so SQLite assigns a new one.
        columns.remove("id");
        String list = join(columns);
        // Table and column names come from the schema; only the source id is bound.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + table + " (" + list + ") SELECT "
                + list + " FROM " + table + " WHERE id = ?");
        long newId;
        try {
            statement.bindLong(1, id);
            // executeInsert gives the new row id, or -1 when no row was inserted.
            newId = statement.executeInsert();
        } finally {
            statement.close();
        }
        // The changes go through a second statement; unknown columns are dropped first.
        if (newId != -1 && changes != null && changes.size() > 0) {
            retainColumns(table, changes);
            db.update(table, changes, "id = ?", new String[]{String.valueOf(newId)});
        }
        return newId;
    }

    private static Long nullIfMissing(long id) {
        return id == -1 ? null : id;
    }

    private ArrayList<ReportPhoto> photos(Cursor c, boolean withImages) {
        ArrayList<ReportPhoto> list = new ArrayList<>();
        try {
            while (c != null && c.moveToNext()) {
                // A NULL image_id reads as 0; a missing image row leaves the default values below.
                int imageId = getInt(c, "image_id");
                Bitmap image = null;
                Bitmap thumbnail = null;
                String imageContentType = "";
                String thumbnailContentType = "";
                int imageWidth = 0;
                int imageHeight = 0;
                int thumbnailWidth = 0;
                int thumbnailHeight = 0;
                // The details come first; the blobs are read in parts by blob.
                Cursor i = query("SELECT image_content_type, image_width, image_height, thumbnail_content_type,"
                        + " thumbnail_width, thumbnail_height FROM image WHERE id = ?", imageId);
                try {
                    if (i != null && i.moveToFirst()) {
                        imageContentType = text(i, "image_content_type");
                        imageWidth = getInt(i, "image_width");
                        imageHeight = getInt(i, "image_height");
                        thumbnailContentType = text(i, "thumbnail_content_type");
                        thumbnailWidth = getInt(i, "thumbnail_width");
                        thumbnailHeight = getInt(i, "thumbnail_height");
                        // The thumbnail is always loaded, the full image only with withImages.
                        thumbnail = bitmap(blob("image", "thumbnail", imageId));
                        if (withImages) {
                            image = bitmap(blob("image", "image", imageId));
                        }
                    }
                } finally {
                    close(i);
                }
                list.add(new ReportPhoto(getInt(c, "id"), getInt(c, "entry_id"), getInt(c, "pos"), getInt(c, "type"),
                        text(c, "title"), text(c, "comment"), company(c), getDate(c, "date"), imageId, image,
                        imageContentType, imageWidth, imageHeight, thumbnail, thumbnailContentType,
                        thumbnailWidth, thumbnailHeight, getInt(c, "relation_id")));
            }
        } finally {
            close(c);
        }
        return list;
    }

    /**
     * Reads a blob in parts, or null.
     */
    private byte[] blob(String table, String column, int id) {
        // length() of the column gives the byte count; NULL or no row gives null.
        String length = queryString("SELECT length(" + column + ") FROM " + table + " WHERE id = ?", String.valueOf(id));
        if (length == null) {
            return null;
        }
        byte[] bytes = new byte[Integer.parseInt(length)];
        // Example: 1,200,000 bytes are read at offsets 0, 524288 and 1048576, the last part
        // 151,424 bytes long; substr counts from 1, hence offset + 1.
        for (int offset = 0; offset < bytes.length; offset += BLOB_CHUNK) {
            Cursor c = query("SELECT substr(" + column + ", ?, ?) FROM " + table + " WHERE id = ?",
                    offset + 1, BLOB_CHUNK, id);
            try {
                if (c == null || !c.moveToFirst()) {
                    return null;
                }
                byte[] part = c.getBlob(0);
                // Each part is copied at its offset; only the last part can be shorter than
                // BLOB_CHUNK.
                System.arraycopy(part, 0, bytes, offset, part.length);
            } finally {
                close(c);
            }
        }
        return bytes;
    }

    private static Bitmap bitmap(byte[] bytes) {
        // decodeByteArray returns null for bytes it cannot decode.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Null for a missing column as well as for NULL, so older file versions read like empty
        // values.
        return index == -1 || c.isNull(index) ? null : c.getString(index);
    }

    /**
     * A text column, "" for NULL or a missing column.
     */
    private static String text(Cursor c, String column) {
        String value = getString(c, column);
        return value == null ? "" : value;
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // 0 for a missing column or NULL.
        return index == -1 || c.isNull(index) ? 0 : c.getInt(index);
    }

    /**
     * Numbers may be stored as text; "" and unreadable text count as 0.
     */
    private static double getDouble(Cursor c, String column) {
        try {
            // Example: "21,5" becomes "21.5" and so 21.5; a missing column gives "" and so 0.0.
            return Double.parseDouble(text(c, column).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static Date getDate(Cursor c, String column) {
        String value = getString(c, column);
        if (value == null) {
            return null;
        }
        for (String pattern : READ_FORMATS) {
            // A new formatter per attempt, as SimpleDateFormat keeps state; non-lenient parsing
            // rejects values such as month 13.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole value must be consumed, so a pattern that reads only a prefix is rejected
            // and the next one tried. Example: "08:30" fails the first four patterns and parses
            // with HH:mm.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        // Null when no pattern reads the whole value.
        return null;
    }

    /**
     * A time of the entry; the cleared marker reads as null.
     */
    private static Date getTime(Cursor c, String column) {
        // Example: "00:00:10" gives null, "08:30:00" a time read with HH:mm:ss.
        return TIME_CLEARED.equals(getString(c, column)) ? null : getDate(c, column);
    }

    private static String format(Date date, String pattern) {
        // A null date stays null, so ContentValues stores NULL; Locale.US keeps the digits ASCII.
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

}
