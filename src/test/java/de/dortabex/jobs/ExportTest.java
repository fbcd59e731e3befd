/*
 * Robolectric tests of exporting, by two routes. Reports ticked in the report list's export mode
 * are either previewed as HTML in a WebView or sent through a chooser with the HTML file and the
 * photos. The local diary row on the sync screen either mails a copy of the diary file or saves it
 * into a folder picked as a document tree. selectForExport reloads and ticks the list, the tests
 * press a button in the action mode, and chosen and read unpack the started chooser and the
 * FileProvider files. FolderProvider answers document-tree calls from a plain folder that the save
 * test sets in a static field before registering it.
 */
package de.dortabex.jobs;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.activities.ExportBuilderReportPreviewActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.SynchronizationAdapter;
import de.dortabex.controller.SyncModusController;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.Company;
import de.dortabex.models.Event;
import de.dortabex.models.ReportInstruction;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.greenrobot.event.EventBus;

import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.shown;
import static de.dortabex.jobs.SectionsSupport.addCompany;
import static de.dortabex.jobs.SectionsSupport.pressButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports exported as HTML (preview, e-mail) and diaries shared (e-mail, a chosen folder). */
public class ExportTest extends AppRobolectricBase {

    /** The report list in export mode with the reports of these ids ticked. */
    static BuilderReportsListFragment selectForExport(MainActivity main, int... entryIds) {
        // Found by the tag the drawer tests expect for the report screen, so the caller must be on
        // that screen or the cast fails.
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        // Posting ReloadDataEvent makes the list query again, so reports created after startup are
        // also listed.
        EventBus.getDefault().post(new Event.ReloadDataEvent());
        int count = SqlManager.getInstance().getAllBuilderReportIdsForDiary(SqlManager.getInstance().getDatabaseName()).length;
        // The wait compares the adapter's count with the report ids stored for the current diary;
        // after the preview test's extra createBuilderReport that is 2, and ticking starts only
        // once both rows are there.
        waitUntil("the report list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        // Selecting the share item switches the list into export mode; idle lets the action mode
        // start before any row is ticked.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        idle();
        // Each requested id is matched against the _id column of every row's cursor, so callers
        // pass database ids, not positions; an id with no row fails the test instead of being
        // skipped.
        for (int id : entryIds) {
            boolean found = false;
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Cursor cursor = (Cursor) rows.getAdapter().getItem(i);
                if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                    // getView with a null convertView builds a new row for position i, and
                    // clicking its checkbox is what ticks that report.
                    CheckBox box = rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkbox);
                    box.performClick();
                    found = true;
                }
            }
            assertTrue("no report " + id + " in the list", found);
        }
        return list;
    }

    /** Ticks the reports, taps "preview" in the export mode and returns the HTML that the preview shows. */
    static String preview(MainActivity main, int... entryIds) {
        selectForExport(main, entryIds);
        // The preview button sits in the action mode's bar, so it is searched from the window's
        // decor view rather than the fragment's view.
        View action = main.getWindow().getDecorView().findViewById(R.id.action_preview_actionmode);
        assertNotNull("no preview action", action);
        action.performClick();
        // The preview activity is started asynchronously, so the test polls; peek leaves the
        // intent for startNext to consume.
        waitUntil("the preview", () -> shadowOf(main).peekNextStartedActivity() != null);
        ExportBuilderReportPreviewActivity preview = startNext(main, ExportBuilderReportPreviewActivity.class);
        WebView web = preview.findViewById(R.id.webview);
        // The shadow keeps the last data passed to loadDataWithBaseURL, which is the whole HTML
        // the preview displays.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void previewShowsTheEnteredValuesOfSeveralReports() {
        MainActivity main = startWithNewDiary("Site");
        // createBuilderReport returns the new report's id; the tests treat id 1 as the report the
        // new diary already has, so the preview covers two reports.
        int second = SqlManager.getInstance().createBuilderReport(main);
        Company person = addCompany(1, "Max", "Mustermann", "Musterbau GmbH");
        SqlManager.getInstance().saveSpecialIncidents("Crane fell over", 1);
        SqlManager.getInstance().saveReportInstruction(new ReportInstruction(-1, second, person, "Close the gate", 0));

        String html = preview(main, 1, second);

        assertTrue(html, html.contains("Crane fell over"));
        assertTrue(html, html.contains("Close the gate"));
        assertTrue(html, html.contains("Max Mustermann (Musterbau GmbH)"));
        // Each report ends its own body, so two reports must give two closing tags: three pieces
        // from split, minus one.
        assertEquals(2, html.split("</body>").length - 1);
        // No concerns were entered, so their heading must be left out.
        assertFalse(html.contains(main.getString(R.string.export_html_concerns_title)));
        // (?s) lets the dot cross line breaks, so any %UPPER_CASE% token left unreplaced anywhere
        // in the HTML fails the test.
        assertFalse(html, html.matches("(?s).*%[A-Z0-9_]+%.*"));
    }

    /** The file behind a URI of the app's FileProvider (provider_paths: "external_files" is the app's external folder). */
    private static byte[] read(Uri uri) throws IOException {
        // The authority and first path segment pin down the FileProvider entry; dropping the
        // /external_files/ prefix leaves a path relative to BaseActivity.getExternalStorage(),
        // e.g. /external_files/bauskripttemp/Site.bb2 becomes bauskripttemp/Site.bb2 there.
        assertEquals("de.dortabex.de.dortabex.provider", uri.getAuthority());
        assertEquals("external_files", uri.getPathSegments().get(0));
        return Files.readAllBytes(new File(BaseActivity.getExternalStorage(), uri.getPath().substring("/external_files/".length())).toPath());
    }

    /** The intent inside the chooser that the app started last. */
    private static Intent chosen(MainActivity main) {
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at
        // during the caller's wait.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull("no chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendReportsMailsTheHtmlFileAndThePhotos() throws Exception {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().saveSpecialIncidents("Crane fell over", 1);
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        SqlManager.getInstance().saveReportPhoto(new ReportPhoto(-1, 1, 0, 1, "", "", null, new Date(), -1, photo, "image/jpeg",
                80, 60, photo, "image/jpeg", 80, 60, -1));
        selectForExport(main, 1);

        // The send button also lives in the action mode's bar, like the preview button.
        main.getWindow().getDecorView().findViewById(R.id.action_send_actionmode).performClick();
        waitUntil("the mail", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Reports Site", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached are the reports 001 of the builder's diary Site.", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The photo comes before the HTML file in the stream list; both names carry the report
        // number padded to three digits, report 1 becoming 001.
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath(), files.get(0).getPath().endsWith("/bauskripttemp/Report_001_Progress_1.jpg"));
        assertTrue(read(files.get(0)).length > 0);
        assertTrue(files.get(1).getPath(), files.get(1).getPath().endsWith("/bauskripttemp/Site-Report-001.html"));
        assertTrue(new String(read(files.get(1)), StandardCharsets.UTF_8).contains("Crane fell over"));
    }

    /** The sync screen's row of the diary on this device. */
    private static View localRow(MainActivity main) {
        // Drawer position 3 is the synchronization screen, as the drawer test checks.
        clickDrawerEntry(main, 3);
        View sync = shown(main, "TabSynchronizationFragment").getView();
        // The list has no id to look up, so it is searched in the view tree by its adapter's type.
        ListView local = findList(sync);
        assertNotNull("no list of local diaries", local);
        waitUntil("the local diaries", () -> local.getAdapter() != null && local.getAdapter().getCount() > 0);
        // The first row is taken to be the diary the test created; a fresh view is built for it so
        // its buttons can be clicked.
        return local.getAdapter().getView(0, null, local);
    }

    /**
     * Depth-first search returning the first ListView whose adapter is a SynchronizationAdapter,
     * or null if there is none; a ListView with another adapter is still descended into because it
     * is a ViewGroup.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof SynchronizationAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A diary that is exchanged whole (import/export sync mode) rather than report by report. */
    private static void exchangeWhole(MainActivity main) {
        // Sync modes are keyed by the diary's file name, so Site.bb2 must be the file that
        // startWithNewDiary("Site") put in the diaries directory, which the tests below read.
        SyncModusController.getInstance(main).setSyncModiKey("Site.bb2", SyncModusController.SYNC_MODI_IMPORT_EXPORT, true);
    }

    @Test
    public void sendDiaryMailsACopyOfItsFile() throws Exception {
        MainActivity main = startWithNewDiary("Site");
        exchangeWhole(main);

        localRow(main).findViewById(R.id.button_action_email).performClick();
        waitUntil("the mail", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Builder's diary Site", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath(), files.get(0).getPath().endsWith("/bauskripttemp/Site.bb2"));
        // The mailed copy must equal the diary file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(DeviceHelper.getDiariesDirectoryPath(), "Site.bb2").toPath()), read(files.get(0)));
    }

    /**
     * The folder picker's side of a document tree: the documents of one plain folder ("root" and
     * "root/<name>"), answered as Android's documents providers answer DocumentsContract.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Authority under which the save test registers the provider and builds the tree URI.
         */
        static final String AUTHORITY = "test.folders";
        /**
         * Static and shared: the test sets it before the provider is created, and every document
         * id resolves inside it.
         */
        static File folder;

        private static File file(String documentId) {
            // Ids are root for the folder itself and root/<name> for a direct child, so
            // root/Site.bb2 maps to Site.bb2 in the folder; deeper nesting is not modeled.
            return documentId.equals("root") ? folder : new File(folder, documentId.substring("root/".length()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns follow the caller's projection; RowBuilder.add by column name fills only
            // columns that projection contains.
            MatrixCursor cursor = new MatrixCursor(projection);
            String documentId = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            // A URI ending in children lists one row per entry of the folder; any other URI
            // describes just the document it names.
            if (uri.getLastPathSegment().equals("children")) {
                for (String name : folder.list()) {
                    ids.add("root/" + name);
                }
            } else {
                ids.add(documentId);
            }
            for (String id : ids) {
                cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id)
                        .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file(id).getName())
                        .add(DocumentsContract.Document.COLUMN_MIME_TYPE, file(id).isDirectory()
                                ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The target URI arrives in the extras under uri, and the reply carries the created
            // document's URI under the same key.
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    // createNewFile leaves an existing file as it is, so creating an existing name
                    // hands back a URI to that file.
                    new File(folder, name).createNewFile();
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + name));
                } else if (method.equals("android:deleteDocument")) {
                    file(DocumentsContract.getDocumentId(uri)).delete();
                }
            } catch (IOException e) {
                // call cannot throw IOException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id resolves to its file, opened with the requested mode string such as
            // w for the copy being written.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The open dialog that shows the message (a progress dialog may be open above it). */
    private static Dialog dialogSaying(String message) {
        // Dialogs stay in this list after they close, so only those still showing count, and the
        // message must match exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    @Test
    public void saveDiaryToAFolderAsksBeforeItOverwrites() throws Exception {
        MainActivity main = startWithNewDiary("Site");
        // The folder is set before the provider exists, since its query, call and openFile all
        // read it.
        FolderProvider.folder = new File(main.getCacheDir(), "picked folder");
        FolderProvider.folder.mkdirs();
        // Registers the provider under the test authority so the tree URI built below resolves to
        // it.
        Robolectric.buildContentProvider(FolderProvider.class).create(FolderProvider.AUTHORITY);
        // The picker's result carries the tree URI of the folder's root document.
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root"));
        File copy = new File(FolderProvider.folder, "Site.bb2");
        byte[] diary = Files.readAllBytes(new File(DeviceHelper.getDiariesDirectoryPath(), "Site.bb2").toPath());

        exchangeWhole(main);
        View row = localRow(main);
        // The alternate action asks for a folder; idle lets that request be started.
        row.findViewById(R.id.button_action_alt).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Returning the tree URI as the picker's result makes the app copy the diary into the
        // folder.
        shadowOf(main).receiveResult(request, MainActivity.RESULT_OK, picked);
        idle();
        // The first save finds no file there, so the copy is written without a question.
        assertArrayEquals(diary, Files.readAllBytes(copy.toPath()));

        // Marking the copy with other bytes makes an overwrite detectable.
        Files.write(copy.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        row.findViewById(R.id.button_action_alt).performClick();
        idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, picked);
        idle();
        // The second save finds Site.bb2 already there and must ask; until the question is
        // answered the file keeps the marker.
        Dialog ask = dialogSaying("The file Site.bb2 already exists. Overwrite it?");
        assertEquals("old", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        pressButton(ask, DialogInterface.BUTTON_POSITIVE);
        // Only the positive answer replaces the marker with the diary's bytes.
        assertArrayEquals(diary, Files.readAllBytes(copy.toPath()));
    }
}
