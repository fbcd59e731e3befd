/*
 * Robolectric tests that drive the settings list and the about screen through the real UI and then
 * check the effect in the database, the shared preferences, the sync page, the export or the
 * intents that were started. Each test starts from a fresh diary named Site and opens the settings
 * page through drawer entry 4. Rows are chosen by fixed position, so the tests depend on the order
 * of the settings rows. After each click the helpers call idle(), so that queued UI work is done
 * before anything is asserted.
 */
package de.dortabex.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;


import de.dortabex.AppContext;
import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.controller.SyncModusController;
import de.dortabex.fragments.BuilderReportDeficienciesFragment;
import de.dortabex.fragments.SettingsFragment;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.models.Company;
import de.dortabex.models.ReportInstruction;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import nl.solmerel.polypicker.ImagePickerActivity;

import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.shown;
import static de.dortabex.jobs.SectionsSupport.dbValue;
import static de.dortabex.jobs.SectionsSupport.dialogFragmentView;
import static de.dortabex.jobs.SectionsSupport.latestDialog;
import static de.dortabex.jobs.SectionsSupport.openReport;
import static de.dortabex.jobs.SectionsSupport.openSection;
import static de.dortabex.jobs.SectionsSupport.pressButton;
import static de.dortabex.jobs.SectionsSupport.rowAt;
import static de.dortabex.jobs.SectionsSupport.section;
import static de.dortabex.jobs.SectionsSupport.tap;
import static de.dortabex.jobs.SectionsSupport.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows (by position, as SettingsFragment lays them out) and the about screen. */
public class SettingsTest extends AppRobolectricBase {

    /**
     * Returns the settings fragment once the drawer has shown it; the other helpers read its list
     * view.
     */
    private static SettingsFragment openSettings(MainActivity main) {
        clickDrawerEntry(main, 4);
        return shown(main, "SettingsFragment");
    }

    private static void clickRow(SettingsFragment settings, int position) {
        ListView rows = settings.getListView();
        // Builds a fresh row view (no recycled view) and clicks it, passing the position as both
        // position and id, as the list would on a real tap.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
    }

    /**
     * Joins every text of the row at that position with single spaces, for example the current
     * cloud name in row 16.
     */
    private static String rowText(SettingsFragment settings, int position) {
        ListView rows = settings.getListView();
        return String.join(" ", texts(rows.getAdapter().getView(position, null, rows)));
    }

    /**
     * Row 1 resets the database. Before the reset the diary holds 2 entries, the one made with it
     * and the report created here; afterwards it holds 1, and the title Site and the file name
     * Site.bb2 survive.
     */
    @Test
    public void resetDatabaseLeavesAFreshDiaryWithItsTitle() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        SqlManager.getInstance().saveSpecialIncidents("Crane fell over", 1);
        assertEquals("2", dbValue("SELECT COUNT(*) FROM entry"));
        SettingsFragment settings = openSettings(main);

        clickRow(settings, 1);
        pressButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // the task first copies the template (an empty title), then opens it and writes the title into it;
        // while the copy runs, the file may not hold the tables yet
        waitUntil("the reset", () -> {
            // The condition is retried until it holds, so an exception that is thrown while the
            // file is being replaced only means "not yet".
            try {
                return "1".equals(dbValue("SELECT COUNT(*) FROM entry"))
                        && "Site".equals(dbValue("SELECT name FROM dcr WHERE id = 1"));
            } catch (SQLiteException e) {
                return false;
            }
        });
        assertEquals("Site", SqlManager.getInstance().getBuildersDiaryTitle());
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        // The special incident saved for entry 1 is gone, which shows the data did not survive the
        // reset.
        assertNull(SqlManager.getInstance().getSpecialIncidents(1));
    }

    /**
     * Row 4 resets the text suggestions, which are stored in their own database, autocompleter.db,
     * apart from the diary file.
     */
    @Test
    public void resetTextSuggestionsEmptiesTheSuggestions() {
        MainActivity main = startWithNewDiary("Site");
        AutoCompleter.getInstance().saveEntry("de", "sonnig", "14", "1");
        // The connection is opened read-only before the reset and stays open for the later
        // polling, so it is closed only at the end.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("autocompleter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM completer", null));

        clickRow(openSettings(main), 4);
        pressButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        waitUntil("the reset", () -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM completer", null) == 0);
        db.close();
    }

    /**
     * Row 10 asks for the user ID: three characters are refused with a toast and leave the ID
     * empty, and two are kept in upper case ("ab" becomes "AB").
     */
    @Test
    public void userIdOfTwoCharactersIsKeptOthersAreRefused() {
        MainActivity main = startWithNewDiary("Site");
        SettingsFragment settings = openSettings(main);

        clickRow(settings, 10);
        Dialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.user_id_edittext)).setText("abc");
        pressButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.error_user_id), ShadowToast.getTextOfLatestToast());
        assertEquals("", SyncModusController.getInstance(main).getUserId());

        // The same row is clicked again because the refused attempt closed the dialog.
        clickRow(settings, 10);
        dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.user_id_edittext)).setText("ab");
        pressButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("AB", SyncModusController.getInstance(main).getUserId());
    }

    /**
     * Row 12 unlinks Dropbox at once, with no confirmation dialog, by removing the token from the
     * Dropbox preference file.
     */
    @Test
    public void unlinkDropboxDropsTheStoredToken() {
        MainActivity main = startWithNewDiary("Site");
        main.getSharedPreferences("dropbox-v2-dortabex", 0).edit().putString("access-token", "token").commit();

        clickRow(openSettings(main), 12);

        assertNull(main.getSharedPreferences("dropbox-v2-dortabex", 0).getString("access-token", null));
    }

    /**
     * Row 16 switches the sync cloud from Dropbox to Google Drive after a confirmation. The sync
     * page then tags the Dropbox button "disabled" and leaves the Google Drive button untagged.
     */
    @Test
    public void chosenCloudDisablesTheOtherCloudsButtons() {
        MainActivity main = startWithNewDiary("Site");
        SettingsFragment settings = openSettings(main);
        assertEquals("Dropbox", rowText(settings, 16));

        clickRow(settings, 16);
        pressButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("google drive", SharedPreference.getInstance().getStringPreference("syncCloud"));
        assertEquals("Google Drive", rowText(settings, 16));
        clickDrawerEntry(main, 3);
        View sync = shown(main, "TabSynchronizationFragment").getView();
        assertEquals("disabled", sync.findViewById(R.id.btnDropbox).getTag());
        assertNull(sync.findViewById(R.id.btnGdrive).getTag());
        // Tapping the disabled button does not sync; it opens a dialog that points the user to the
        // settings.
        sync.findViewById(R.id.btnDropbox).performClick();
        idle();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.changeActiveCloudInSettingsGDrive), message.getText().toString());
    }

    /**
     * The about screen is drawer entry 5; its labels put three spaces between the name and the
     * value.
     */
    @Test
    public void aboutShowsVersionAndBuild() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 5);
        View about = shown(main, "AboutFragment").getView();

        assertEquals("Version   1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        assertEquals("Build   1", ((TextView) about.findViewById(R.id.text_build)).getText().toString());
    }

    /**
     * Both buttons start an ACTION_SEND mail. A recommendation has an empty recipient (an array
     * with one empty string), and feedback goes to the app's address with the version in its
     * subject and no body.
     */
    @Test
    public void recommendAndFeedbackAreMails() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 5);
        View about = shown(main, "AboutFragment").getView();

        about.findViewById(R.id.button_recommend_app).performClick();
        Intent recommend = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        assertEquals(main.getString(R.string.recommend_app_email_subject), recommend.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.recommend_app_email_body), recommend.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{""}, recommend.getStringArrayExtra(Intent.EXTRA_EMAIL));

        about.findViewById(R.id.button_send_feedback).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("Feedback on version 1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{main.getString(R.string.send_feedback_email_address)}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("", feedback.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Row 6 edits the format in which a company is written out. The preview row shows example
     * values, while the export shows the values saved with the company; here the city chosen as
     * the bracketed field changes both.
     */
    @Test
    public void companyOutputFormatChangesHowACompanyIsExported() {
        MainActivity main = startWithNewDiary("Site");
        Company person = new Company(-1, 1, "", "Max", "Mustermann", "Musterbau GmbH", "", "", "Essen", "", "", "", "", 1);
        // saveCompany returns the new id, and reading the company back gives the stored object
        // that the instruction then refers to.
        person = SqlManager.getInstance().getCompany(SqlManager.getInstance().saveCompany(person, main));
        SqlManager.getInstance().saveReportInstruction(new ReportInstruction(-1, 1, person, "Close the gate", 0));
        clickRow(openSettings(main), 6);
        ListView format = dialogFragmentView(main, "CompanyOutputFormatDialogFragment").findViewById(android.R.id.list);
        // Row 5 of the format dialog is the preview; at first it brackets the company name.
        assertEquals("Max Mustermann (Musterbau GmbH)", texts(rowAt(format, 5)).get(0));

        // Row 3 opens a field picker; picking entry 7 and ticking the checkbox makes the preview
        // bracket the city instead.
        tap(rowAt(format, 3), R.id.layout);
        View choice = dialogFragmentView(main, "SelectFragment");
        ListView fields = choice.findViewById(android.R.id.list);
        fields.performItemClick(rowAt(fields, 7), 7, 7);
        ((CheckBox) choice.findViewById(R.id.checkbox)).setChecked(true);
        choice.findViewById(R.id.button_close).performClick();
        idle();

        assertEquals("Max Mustermann (Musterstadt)", texts(rowAt(format, 5)).get(0));
        dialogFragmentView(main, "CompanyOutputFormatDialogFragment").findViewById(R.id.button_close).performClick();
        clickDrawerEntry(main, 1);
        // The export preview of report 1 must carry the saved city, written out in the new format.
        String html = ExportTest.preview(main, 1);
        assertTrue(html, html.contains(">Max Mustermann (Essen)<"));
    }

    /**
     * Row 8 sets the photo resolution: picking 450 limits the width of a stored photo. A 640 x 480
     * photo keeps its aspect ratio, 480 * 450 / 640 = 337.5, which is stored as 338.
     */
    @Test
    public void photoResolutionLimitsTheWidthOfTheNextStoredPhoto() throws Exception {
        MainActivity main = startWithNewDiary("Site");
        clickRow(openSettings(main), 8);
        ListView rows = dialogFragmentView(main, "PhotoResolutionDialogFragment").findViewById(android.R.id.list);
        tap(rowAt(rows, 1), R.id.layout);
        ListView sizes = dialogFragmentView(main, "EDSelectElementFragment").findViewById(android.R.id.list);
        assertEquals("450", texts(rowAt(sizes, 0)).get(0));
        sizes.performItemClick(rowAt(sizes, 0), 0, 0);
        dialogFragmentView(main, "EDSelectElementFragment").findViewById(R.id.button_close).performClick();
        idle();
        // Row 1 of the resolution dialog now shows the chosen width as its second text.
        assertEquals("450", texts(rowAt(rows, 1)).get(1));
        clickDrawerEntry(main, 1);
        BuilderReportDetailActivity detail = openSection(openReport(main, 1), R.string.deficiencies_company);
        // a photo of 640 x 480 pixels in the device's gallery
        Uri picture = Uri.parse("content://media/external/images/media/1");
        // Robolectric's bitmap decoding reports this size for the URI, so the app scales from 640
        // x 480.
        ShadowBitmapFactory.provideWidthAndHeightHints(picture, 640, 480);

        ((BuilderReportDeficienciesFragment) section(detail)).onOptionsItemSelected(new RoboMenuItem(R.id.action_new_photo));
        // the image picker (a library) hands back the photo that was picked
        Intent pick = shadowOf(detail).getNextStartedActivity();
        // The result carries the picked URI in the picker library's extra, as the deficiencies
        // section expects.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[]{picture}));

        String sql = "SELECT i.image_width || 'x' || i.image_height FROM entry_photo p JOIN image i ON i.id = p.image_id";
        // The photo is stored in the background, so the test waits until an image row joined to an
        // entry photo exists.
        waitUntil("the photo", () -> dbValue(sql) != null);
        assertEquals("450x338", dbValue(sql));
    }

    /**
     * Row 14 links Google Drive after a confirmation and a Google sign-in, then unlinks it on a
     * plain click. Its label switches between the link and unlink texts each time.
     */
    @Test
    public void linkAndUnlinkGoogleDrive() {
        MainActivity main = startWithNewDiary("Site");
        SettingsFragment settings = openSettings(main);
        assertEquals(main.getString(R.string.settings_googleDrive_link), rowText(settings, 14));

        clickRow(settings, 14);
        pressButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        signInToGoogle(main, "site@example.com");

        assertTrue(GoogleDriveHelper.getInstance().isLoggedIn());
        assertEquals(main.getString(R.string.settings_googleDrive_unlink), rowText(settings, 14));
        clickRow(settings, 14);
        assertFalse(GoogleDriveHelper.getInstance().isLoggedIn());
        assertEquals(main.getString(R.string.settings_googleDrive_link), rowText(settings, 14));
    }
}
