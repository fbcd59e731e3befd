/*
 * Robolectric tests for moving diaries between the device and the clouds: uploads, downloads,
 * exports of chosen reports to a .bed exchange file, imports of diaries and .mdd master data, and
 * the syncs that start on resume or when a diary is chosen. Dropbox and Google Drive are served by
 * local HTTP services whose base URLs are written to the preferences that the app reads for its
 * API host. Static helpers write template-based files, drive the sync page, the report list and
 * the dialogs, and read the results back from the SQLite files. Each test starts its service
 * before the diary opens, and the services are stopped after each test.
 */
package de.dortabex.jobs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.dortabex.AppContext;
import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.AbstractCursorLoader;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.fragments.BuildersDiaryListFragment;
import de.dortabex.fragments.TabSynchronizationFragment;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DropboxClientFactory;
import de.dortabex.models.Event;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.greenrobot.event.EventBus;
import standin.drive.DriveService;
import standin.dropbox.DropboxService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.shown;
import static org.robolectric.Shadows.shadowOf;

/** Synchronisation with Dropbox and Google Drive, exchange files and imports. */
public class SyncTest extends AppRobolectricBase {

    /**
     * Started only by the tests that use Dropbox; null otherwise, which stopServices checks for.
     */
    private DropboxService dropbox;
    /**
     * Started only by chooseDrive; null in the other tests.
     */
    private DriveService drive;

    /**
     * Google's token service, reached by GoogleAuthUtil through Play services, stands in here: a signed-in
     * account gets a token for the asked scope.
     */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "standin-token-" + accountName;
        }
    }

    /**
     * Stops whichever services the test started so that their servers do not outlive the test.
     */
    @After
    public void stopServices() {
        if (dropbox != null) {
            dropbox.stop();
        }
        if (drive != null) {
            drive.stop();
        }
    }

    /** Dropbox as linked earlier: the app finds the token that its sign-in stored, and talks to the stand-in. */
    private void linkDropbox() throws Exception {
        dropbox = DropboxService.start();
        // Must run before the activity starts, so that the Dropbox client is built against the
        // local service's URL.
        SharedPreference.getInstance().savePreference(DropboxClientFactory.PREF_API_HOST, dropbox.getBaseUrl());
        // The same preference file and key are where the sign-in in
        // connectDropboxAndDownloadDiaryWithSuggestions stores the token, so the app sees a linked
        // account.
        RuntimeEnvironment.getApplication().getSharedPreferences("dropbox-v2-dortabex", Context.MODE_PRIVATE)
                .edit().putString("access-token", "standin-token").commit();
    }

    /** Google Drive chosen as the sync cloud, served by the stand-in. */
    private void chooseDrive() throws Exception {
        drive = DriveService.start();
        SharedPreference.getInstance().savePreference(DriveConnector.PREF_API_HOST, drive.getBaseUrl());
        // The cloud value "google drive" matches what the settings cloud switch stores.
        SharedPreference.getInstance().savePreference("syncCloud", "google drive");
    }

    /** A diary file of that title, made elsewhere and copied into the diaries folder. */
    private static File writeDiary(File file, String title) throws Exception {
        // Copies the app's own diary template asset, so the file has the real schema.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("db_template.bb2");
             OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The title is the name of dcr row 1, which is where the app reads a diary title from.
            db.execSQL("UPDATE dcr SET name = ? WHERE id = 1", new Object[]{title});
        }
        return file;
    }

    /** Master data as the office sends it, for the diary of the file's name (Site.mdd: Site.bb2): meta, and these companies. */
    private static File writeMasterData(File file, String... companies) throws Exception {
        // Copies the exchange-file template asset that holds the meta and company tables.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("exchangedb.bed");
             OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The meta row 'database' names the target diary by swapping the extension, for
            // example Site.mdd becomes Site.bb2; fileversion is 0.2, as in exported .bed files.
            db.execSQL("INSERT INTO meta (key, value) VALUES ('database', ?), ('fileversion', '0.2')",
                    new Object[]{file.getName().replace(".mdd", ".bb2")});
            for (int i = 0; i < companies.length; i++) {
                // Companies get ids from 10 upwards in argument order, all in category 2; for
                // example "Alpha Bau", "Beta Statik" get 10 and 11.
                db.execSQL("INSERT INTO company (id, category, company) VALUES (?, 2, ?)", new Object[]{10 + i, companies[i]});
            }
        }
        return file;
    }

    /** The names of the companies in that diary, by id. */
    private static String companies(String diary) {
        StringBuilder names = new StringBuilder();
        // Reads the diary file straight from the diaries folder, independent of which diary the
        // app has open.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DeviceHelper.getDiariesDirectoryPath(), diary).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT company FROM company ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // Comma-joined in id order, so two companies read as "Alpha Bau, Beta Statik" and
                // an empty table as "".
                names.append(names.length() > 0 ? ", " : "").append(cursor.getString(0));
            }
        }
        return names.toString();
    }

    /** A file in the Download folder of the phone's storage, which is mounted. */
    private static File inDownloads(String name) {
        // The storage is reported as mounted first; the Download folder is created if needed, and
        // the file itself is left to the caller.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        return new File(downloads, name);
    }

    /** The import page's SD button, and the file picked in the system's document picker. */
    private static void importFromStorage(MainActivity main, File picked) {
        TabSynchronizationFragment sync = openSync(main);
        // The import page is found by the tag that holds its label text; its SD button starts the
        // document picker.
        sync.getView().findViewWithTag(sync.getString(R.string.label_import)).findViewById(R.id.btnSD).performClick();
        idle();
        // The picker must have been started for a result with the storage request code, or the
        // answer would not reach the import.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no document picker", picker);
        assertEquals(MainActivity.REQUEST_CODES_STORAGE_FILE, picker.requestCode);
        // A content URI through the app's FileProvider authority is what a document picker hands
        // back, rather than a file path.
        Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".de.dortabex.provider", picked);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Switches straight to the sync fragment, without the drawer, and returns it once the switch
     * has run.
     */
    private static TabSynchronizationFragment openSync(MainActivity main) {
        main.switchFragment("TabSynchronizationFragment", null);
        idle();
        return (TabSynchronizationFragment) main.getSupportFragmentManager().findFragmentByTag("TabSynchronizationFragment");
    }

    /** Taps a button of the row of that file on the local page. */
    private static void tapLocalRow(TabSynchronizationFragment sync, String fileName, int buttonId) {
        // The local page is the tab tagged with the "local" text; each row is built fresh from the
        // adapter and matched by its file name.
        ListView list = sync.getView().findViewWithTag(sync.getString(R.string.local)).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_filename)).getText().toString().equals(fileName)) {
                row.findViewById(buttonId).performClick();
                idle();
                return;
            }
        }
        // No row with that file name fails the test instead of doing nothing.
        throw new AssertionError("no row " + fileName);
    }

    /**
     * Casts the latest dialog to the AndroidX AlertDialog and fails the test when none has been
     * shown.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Answers the sync-mode dialog with "import/export" and the user-ID dialog with that ID. */
    private static void chooseImportExport(String userId) {
        AlertDialog mode = latestDialog();
        ((RadioButton) mode.findViewById(R.id.sync_settings_radiobtn2)).setChecked(true);
        // The mode dialog is confirmed by its neutral button; the user-ID dialog then follows.
        mode.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        enterUserId(userId);
    }

    /** Ticks these reports in the report list's sync mode and taps its sync action. */
    private static void syncReports(MainActivity main, int... entryIds) {
        // Expects the report list to be the fragment on screen, as it is after a new diary starts.
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        // Reloads the list and waits until it shows every report of Site.bb2, so that the rows to
        // tick exist.
        EventBus.getDefault().post(new Event.ReloadDataEvent());
        int count = SqlManager.getInstance().getAllBuilderReportIdsForDiary("Site.bb2").length;
        waitUntil("the report list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        // The sync menu action puts the list into sync mode, where each row shows a checkbox.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        idle();
        for (int id : entryIds) {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Column 0 of the row's cursor is the entry id, so reports are ticked by id and
                // not by position; ids that are not present are skipped.
                if (((Cursor) rows.getAdapter().getItem(i)).getInt(0) == id) {
                    ((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkbox)).performClick();
                }
            }
        }
        // The action mode's sync button sits in the window's decor, outside the fragment's view.
        main.getWindow().getDecorView().findViewById(R.id.action_sync_actionmode).performClick();
        idle();
    }

    private static void enterUserId(String userId) {
        AlertDialog user = latestDialog();
        ((EditText) user.findViewById(R.id.user_id_edittext)).setText(userId);
        // Confirms with the positive button; a two-character ID is accepted and an ID of any other
        // length is refused.
        user.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File exchangeFile() {
        // Returns the first .bed file in the diaries folder, or null when none was written.
        File[] found = new File(DeviceHelper.getDiariesDirectoryPath()).listFiles((dir, name) -> name.endsWith(".bed"));
        return found.length == 0 ? null : found[0];
    }

    /**
     * A diary that is not open is uploaded from the local page with the import/export mode and
     * user ID "ab", and the cloud copy must be byte for byte the local file.
     */
    @Test
    public void uploadDiaryToDropbox() throws Exception {
        linkDropbox();
        MainActivity main = startWithNewDiary("Site");
        File other = writeDiary(new File(DeviceHelper.getDiariesDirectoryPath(), "Other.bb2"), "Other");

        tapLocalRow(openSync(main), "Other.bb2", R.id.button_action);
        chooseImportExport("ab");

        waitUntil("the upload", () -> dropbox.get("/Other.bb2") != null);
        assertArrayEquals(Files.readAllBytes(other.toPath()), dropbox.get("/Other.bb2"));
    }

    /**
     * The Google Drive variant needs the token shadow; the sign-in happens after the mode and ID
     * are chosen, and the file lands in the app folder.
     */
    @Test
    @Config(shadows = ShadowGoogleAuthUtil.class, instrumentedPackages = "com.google.android.gms.auth")
    public void uploadDiaryToGoogleDriveAfterSigningIn() throws Exception {
        chooseDrive();
        MainActivity main = startWithNewDiary("Site");
        File other = writeDiary(new File(DeviceHelper.getDiariesDirectoryPath(), "Other.bb2"), "Other");

        tapLocalRow(openSync(main), "Other.bb2", R.id.button_action_gdrive);
        chooseImportExport("ab");
        signInToGoogle(main, "site@example.com");

        // The upload may first create an empty file, so the test waits for content and not only
        // for its name.
        waitUntil("the upload", () -> drive.content("Other.bb2") != null && drive.content("Other.bb2").length > 0);
        assertEquals("/Apps/Dortabex/Other.bb2", drive.path("Other.bb2"));
        assertArrayEquals(Files.readAllBytes(other.toPath()), drive.content("Other.bb2"));
    }

    /**
     * Reports 1 and 3 of three are exported. Their entries carry the user ID in upper case and the
     * exported-by-app flag, and the file records its diary and format version in meta.
     */
    @Test
    public void exportTwoChosenReportsToAnExchangeFile() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        SqlManager.getInstance().createBuilderReport(main);

        syncReports(main, 1, 3);
        // The report list asks for the user ID before writing the file.
        enterUserId("ab");

        File bed = exchangeFile();
        assertNotNull("no exchange file", bed);
        // The file name is the diary name, then a timestamp with dashes in place of colons, then
        // .bed.
        assertTrue(bed.getName(), bed.getName().matches("Site\\.\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.bed"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(bed.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor entries = db.rawQuery("SELECT id, user_id, exported_by_app FROM entry ORDER BY id", null);
             Cursor meta = db.rawQuery("SELECT value FROM meta WHERE key IN ('database', 'fileversion') ORDER BY key", null)) {
            assertEquals(2, entries.getCount());
            entries.moveToFirst();
            assertEquals("1 AB 1", entries.getInt(0) + " " + entries.getString(1) + " " + entries.getInt(2));
            entries.moveToNext();
            assertEquals("3 AB 1", entries.getInt(0) + " " + entries.getString(1) + " " + entries.getInt(2));
            meta.moveToFirst();
            assertEquals("Site.bb2", meta.getString(0));
            meta.moveToNext();
            assertEquals("0.2", meta.getString(0));
        }
        // then the app asks where the exchange file goes
        assertNotNull(latestDialog().findViewById(R.id.btnDropbox));

        // exported again from the exchange file itself, the file keeps both entries
        SqlManager.getInstance().setDatabaseName(bed.getName());
        // The app is pointed at the exchange file as its current diary before exporting from it.
        AppContext.getInstance().setCurrentBuildersDiaryFileName(bed.getName());
        // Entry 1 is exported again into the exchange file it came from; the listener does nothing
        // because no answer is needed.
        DeviceHelper.createEntrySyncFile(main, bed.getName(), new Object[]{1}, new DortabexDialogInterface() {
            @Override
            public void positiveClicked(Object param) {
            }

            @Override
            public void negativeClicked(Object param) {
            }

            @Override
            public void neutralClicked(Object param) {
            }
        });
        idle();
        // Still two entries: exporting entry 1 again does not add a second copy of it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(bed.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor entries = db.rawQuery("SELECT id FROM entry", null)) {
            assertEquals(2, entries.getCount());
        }
    }

    /**
     * Exporting with a three-character ID shows the error toast, writes no exchange file and
     * stores no ID.
     */
    @Test
    public void exportStopsAtAUserIdOtherThanTwoCharacters() {
        MainActivity main = startWithNewDiary("Site");

        syncReports(main, 1);
        enterUserId("abc");

        assertEquals(main.getString(R.string.error_user_id), ShadowToast.getTextOfLatestToast());
        assertNull(exchangeFile());
        assertEquals("", SharedPreference.getInstance().getStringPreference("SyncUserId"));
    }

    /**
     * All three entries belong to user XY (a null condition updates every row), so each chosen
     * report raises a user-ID warning. Three are chosen and the third is declined; "yes" with
     * "don't ask again" on the second also answers the first, so 2 entries are exported.
     */
    @Test
    public void dontAskAgainOnAUserIdWarningFinishesTheExport() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        SqlManager.getInstance().createBuilderReport(main);
        ContentValues otherUser = new ContentValues();
        otherUser.put("user_id", "XY");
        SqlManager.getInstance().executeUpdate("entry", otherUser, null);

        syncReports(main, 1, 2, 3);
        enterUserId("ab");
        // a warning for each report, the third on top: "no" for it, then "yes, don't ask again" for the second
        AlertDialog second = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        // The top dialog is the third report's warning, and it is answered first.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ((CheckBox) second.findViewById(R.id.userid_warning_checkbox)).setChecked(true);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The finished export ends with the dialog asking where the file goes, whose Dropbox
        // button shows it was reached.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(exchangeFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor entries = db.rawQuery("SELECT id FROM entry", null)) {
            assertEquals(2, entries.getCount());
        }
        assertNotNull("the export did not finish", latestDialog().findViewById(R.id.btnDropbox));
    }

    /**
     * Only reports 2 and 3 belong to user XY, so report 1 passes without a warning. "No" with
     * "don't ask again" on the top warning declines both of the others, leaving 1 entry.
     */
    @Test
    public void dontAskAgainOnNoForAUserIdWarningFinishesTheExport() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        SqlManager.getInstance().createBuilderReport(main);
        ContentValues otherUser = new ContentValues();
        otherUser.put("user_id", "XY");
        SqlManager.getInstance().executeUpdate("entry", otherUser, "id > 1");

        syncReports(main, 1, 2, 3);
        enterUserId("ab");
        // report 1 is ours; "no, don't ask again" on the warning on top declines reports 2 and 3
        AlertDialog warning = latestDialog();
        ((CheckBox) warning.findViewById(R.id.userid_warning_checkbox)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(exchangeFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor entries = db.rawQuery("SELECT id FROM entry", null)) {
            assertEquals(1, entries.getCount());
        }
        assertNotNull("the export did not finish", latestDialog().findViewById(R.id.btnDropbox));
    }

    /**
     * A diary picked from storage under the name of the open diary asks to overwrite it;
     * afterwards the app has Site.bb2 open with the imported title. A .mdd picked next is merged
     * into the diary that its meta names, and the report list is shown.
     */
    @Test
    public void importDiaryAndMasterDataFromStorage() throws Exception {
        MainActivity main = startWithNewDiary("Site");

        importFromStorage(main, writeDiary(inDownloads("Site.bb2"), "Imported"));
        AlertDialog overwrite = latestDialog();
        // The overwrite question names the file that will be replaced.
        assertTrue(((TextView) overwrite.findViewById(android.R.id.message)).getText().toString().contains("Site.bb2"));
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertEquals("Imported", SqlManager.getInstance().getBuildersDiaryTitle());

        importFromStorage(main, writeMasterData(inDownloads("Site.mdd"), "Alpha Bau", "Beta Statik"));
        // Companies from the master data replace the empty company table, in id order.
        assertEquals("Alpha Bau, Beta Statik", companies("Site.bb2"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment"));
    }

    /**
     * Dropbox's sign-in in the browser, answered as the service does: it sends the app back to its AuthActivity
     * with the token and uid for the state of the request.
     */
    private static void signInToDropbox(MainActivity main, String token, String uid) {
        // The app's request has already queued Dropbox's AuthActivity; it opens the browser with a
        // state parameter that the answer must echo.
        AuthActivity auth = startNext(main, AuthActivity.class);
        Intent browser = shadowOf(auth).getNextStartedActivity();
        assertNotNull("no Dropbox sign-in page", browser);
        // The token travels in oauth_token_secret with "oauth2:" as oauth_token, and the state is
        // copied from the request the browser was given.
        Uri redirect = Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("state", browser.getData().getQueryParameter("state")).build();
        // The answer arrives as a new intent to the running activity, which finishes after taking
        // the token.
        controllerOf(auth).newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        assertTrue(auth.isFinishing());
        // Returns to the main activity once the auth activity is gone.
        backTo(main, auth, () -> { });
    }

    /**
     * Dropbox is not linked yet: the import's Dropbox button asks to link and then signs in. The
     * folder lists only the one diary, and downloading it opens it and brings in the suggestions
     * from Completer.xml.
     */
    @Test
    public void connectDropboxAndDownloadDiaryWithSuggestions() throws Exception {
        dropbox = DropboxService.start();
        SharedPreference.getInstance().savePreference(DropboxClientFactory.PREF_API_HOST, dropbox.getBaseUrl());
        byte[] diary = Files.readAllBytes(writeDiary(inDownloads("Other.bb2"), "Other").toPath());
        dropbox.put("/Other.bb2", diary);
        // One suggestion, "sonnig", for language de, table 14, column 1, matching the loader query
        // further down.
        dropbox.put("/Completer.xml", "<completer><entry language=\"de\" table=\"14\" column=\"1\">sonnig</entry></completer>"
                .getBytes(StandardCharsets.UTF_8));
        MainActivity main = startWithNewDiary("Site");

        TabSynchronizationFragment sync = openSync(main);
        sync.getView().findViewWithTag(sync.getString(R.string.label_import)).findViewById(R.id.btnDropbox).performClick();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        signInToDropbox(main, "token-of-site", "4711");

        // The sign-in stores its token under the same preference that linkDropbox writes directly.
        assertEquals("token-of-site", main.getSharedPreferences("dropbox-v2-dortabex", Context.MODE_PRIVATE).getString("access-token", null));
        ListView list = sync.getView().findViewWithTag(sync.getString(R.string.dropbox)).findViewById(R.id.list);
        // The folder listing loads in the background; Completer.xml is not counted among the rows.
        waitUntil("the Dropbox folder", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_action).performClick();

        // The download ends with the report list of the new diary visible.
        waitUntil("the download", () -> main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment").isVisible());
        assertEquals("Other.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertArrayEquals(diary, Files.readAllBytes(new File(DeviceHelper.getDiariesDirectoryPath(), "Other.bb2").toPath()));
        // Column 1 of the loader's cursor is the suggestion text.
        try (Cursor suggestions = ((AbstractCursorLoader) AutoCompleter.getInstance().getEntryLoader("de", "14", "1")).loadInBackground()) {
            assertTrue(suggestions.moveToFirst());
            assertEquals("sonnig", suggestions.getString(1));
        }
    }

    /**
     * Master data for the open diary is put on Dropbox after start; pausing and resuming the
     * activity starts the automatic sync, which writes its companies into Site.bb2.
     */
    @Test
    public void automaticSyncTakesChangedMasterDataFromDropbox() throws Exception {
        linkDropbox();
        MainActivity main = startWithNewDiary("Site");
        dropbox.put("/Site.mdd", Files.readAllBytes(writeMasterData(inDownloads("Site.mdd"), "Alpha Bau").toPath()));

        // the app comes back to the foreground
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The resume that follows the pause is the return to the foreground that starts the sync.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        waitUntil("the master data", () -> companies("Site.bb2").equals("Alpha Bau"));
    }

    /**
     * The signed-in Google account is kept before the app starts, so choosing Other.bb2 in the
     * diaries list fetches Other.mdd from Drive without a sign-in and merges its company into that
     * diary.
     */
    @Test
    @Config(shadows = ShadowGoogleAuthUtil.class, instrumentedPackages = "com.google.android.gms.auth")
    public void choosingADiaryTakesChangedMasterDataFromGoogleDrive() throws Exception {
        chooseDrive();
        keepGoogleAccount(RuntimeEnvironment.getApplication(), "site@example.com");
        MainActivity main = startWithNewDiary("Site");
        writeDiary(new File(DeviceHelper.getDiariesDirectoryPath(), "Other.bb2"), "Other");
        drive.put("Other.mdd", Files.readAllBytes(writeMasterData(inDownloads("Other.mdd"), "Alpha Bau").toPath()));

        clickDrawerEntry(main, 0);
        ListView diaries = ((BuildersDiaryListFragment) shown(main, "BuildersDiaryListFragment")).getListView();
        // Diary rows carry their file name as tag; only the Other.bb2 row is clicked.
        for (int row = 0; row < diaries.getAdapter().getCount(); row++) {
            View view = diaries.getAdapter().getView(row, null, diaries);
            if ("Other.bb2".equals(view.getTag())) {
                diaries.performItemClick(view, row, row);
            }
        }
        idle();

        // The master data arrives in the background after the diary is opened, so the test waits
        // for it before checking the open diary.
        waitUntil("the master data", () -> companies("Other.bb2").equals("Alpha Bau"));
        assertEquals("Other.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
    }
}
