/*
 * Drives the companies and persons screens through Robolectric, starting each test from a freshly
 * created diary and opening the screen through drawer entry 2. Tests act through menu items, the
 * source chooser, the edit dialog and list clicks, calling idle after each step so posted work
 * runs, then check the company table with SQL and the tab lists with ids. ids waits until a tab's
 * adapter shows as many rows as a fresh database query for the same category and search term, so
 * its result reflects the finished load. ContactsProvider serves the address book from an
 * in-memory SQLite table for the import test.
 */
package de.dortabex.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.activities.CompanyListActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.TabCompanyListFragment;
import de.dortabex.models.Company;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.custom.CompanySelectElementFragment;

import static de.dortabex.jobs.DiariesSupport.clickActionModeItem;
import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.SectionsSupport.dbRows;
import static de.dortabex.jobs.SectionsSupport.dbValue;
import static de.dortabex.jobs.SectionsSupport.enterText;
import static de.dortabex.jobs.SectionsSupport.findView;
import static de.dortabex.jobs.SectionsSupport.listOf;
import static de.dortabex.jobs.SectionsSupport.openNewReport;
import static de.dortabex.jobs.SectionsSupport.openSection;
import static de.dortabex.jobs.SectionsSupport.pressButton;
import static de.dortabex.jobs.SectionsSupport.rowAt;
import static de.dortabex.jobs.SectionsSupport.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Companies and persons (drawer → TabCompanyListFragment; tabs persons = category 1, companies = 2). */
public class CompaniesTest extends AppRobolectricBase {

    @Test
    public void listShowsPersonsAndCompaniesOnTheirTabs() {
        MainActivity main = startWithNewDiary("Site");
        // save returns the new row's id, which is compared with the adapter's item ids below.
        int person = save(1, "Anna", "Berg", "");
        TabCompanyListFragment companies = openCompanies(main);

        // Only the saved person is listed, since the persons tab reads category 1.
        assertEquals(Arrays.asList((long) person), ids(companies, R.string.header_persons));
        showTab(companies, 1);
        // the diary template holds three companies: owner, site management and architect
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(companies, R.string.header_company));
    }

    @Test
    public void searchFindsPartsOfNamesAndNothingForOtherTerms() {
        MainActivity main = startWithNewDiary("Site");
        // Two persons, so the search below must tell them apart: "erg" is part of Berg but not of
        // Maier.
        int berg = save(1, "Anna", "Berg", "");
        save(1, "Carl", "Maier", "");
        TabCompanyListFragment companies = openCompanies(main);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();

        // Without submitting, the typed text already filters; ids passes the same text to the
        // database count it waits for, so the list is checked against one row here.
        search.setQuery("erg", false);
        assertEquals(Arrays.asList((long) berg), ids(companies, R.string.header_persons));
        // A submitted term that matches no name leaves the persons list empty.
        search.setQuery("Zimmermann", true);
        assertEquals(Arrays.asList(), ids(companies, R.string.header_persons));
    }

    @Test
    @Config(qualifiers = "de")
    public void personAndCompanyAreAddedByHandAfterThePrivacyNoticeOnce() {
        MainActivity main = startWithNewDiary("Site");
        TabCompanyListFragment companies = openCompanies(main);

        // The new action on the fragment opens either the privacy notice or the source chooser.
        companies.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        idle();
        // in German, the privacy notice comes first
        pressButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEUTRAL);
        chooseSource(main, R.string.enter_manually);
        // Rows 2 and 3 of the edit dialog are first and last name, per fill.
        fill(main, 2, "Anna");
        fill(main, 3, "Berg");
        // Leaving the dialog with back stores the entry, as the SQL check below shows.
        dialogView(main, "EditCompanyDialogFragment").findViewById(R.id.button_back).performClick();
        idle();

        // The second new entry goes to the companies tab; no neutral press here, so the notice is
        // not shown again and the latest dialog is the chooser.
        showTab(companies, 1);
        companies.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        idle();
        chooseSource(main, R.string.enter_manually);
        fill(main, 4, "Stein GmbH");
        dialogView(main, "EditCompanyDialogFragment").findViewById(R.id.button_back).performClick();
        idle();

        // id > 3 skips the three template companies; dbRows returns every column as text, so
        // category is "1" and empty names are "".
        assertEquals(Arrays.asList(Arrays.asList("1", "Anna", "Berg", ""), Arrays.asList("2", "", "", "Stein GmbH")),
                dbRows("SELECT category, firstname, lastname, company FROM company WHERE id > 3 ORDER BY id"));
        // Three template companies plus Stein GmbH make 4.
        assertEquals(4, ids(companies, R.string.header_company).size());
    }

    @Test
    public void personIsImportedFromTheAddressBook() {
        MainActivity main = startWithNewDiary("Site");
        // Registers ContactsProvider under the contacts authority, so the app's contact queries
        // reach its in-memory table.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        // Contact 7 gets one data row per kind: name, mobile phone, work e-mail and organization.
        addContactData(main, 7, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Dora", StructuredName.FAMILY_NAME, "Stein");
        addContactData(main, 7, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0170 123", Phone.TYPE, Phone.TYPE_MOBILE);
        addContactData(main, 7, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "dora@stein.de", Email.TYPE, Email.TYPE_WORK);
        addContactData(main, 7, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Stein GmbH");
        TabCompanyListFragment companies = openCompanies(main);

        companies.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        idle();
        chooseSource(main, R.string.import_from_addressbook);
        // Choosing the address book starts a pick intent; receiveResult hands back contact 7's URI
        // as if the user had picked it.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        idle();

        // The imported row takes its names, company, mobile and e-mail from the four data rows.
        assertEquals(Arrays.asList(Arrays.asList("1", "Dora", "Stein", "Stein GmbH", "0170 123", "dora@stein.de")),
                dbRows("SELECT category, firstname, lastname, company, mobile, email FROM company WHERE id > 3"));
        assertEquals(1, ids(companies, R.string.header_persons).size());
    }

    @Test
    public void tappedPersonIsEdited() {
        MainActivity main = startWithNewDiary("Site");
        int person = save(1, "Anna", "Berg", "");
        TabCompanyListFragment companies = openCompanies(main);
        ListView persons = list(companies, R.string.header_persons);
        // The row must exist before it can be clicked, so the test waits for the adapter to hold
        // the one person.
        waitUntil("the persons", () -> persons.getAdapter() != null && persons.getAdapter().getCount() == 1);

        // The item id passed is the person's id, as the adapter would report it.
        persons.performItemClick(rowAt(persons, 0), 0, person);
        idle();
        // Row 3 is the last name, so Berg becomes Brandt.
        fill(main, 3, "Brandt");
        dialogView(main, "EditCompanyDialogFragment").findViewById(R.id.button_back).performClick();
        idle();

        assertEquals("Brandt", dbValue("SELECT lastname FROM company WHERE id = ?", String.valueOf(person)));
        // Editing updates the row in place; the list still holds one person.
        assertEquals(1, ids(companies, R.string.header_persons).size());
    }

    @Test
    public void twoCheckedCompaniesAreDeletedAtOnce() {
        MainActivity main = startWithNewDiary("Site");
        TabCompanyListFragment companies = openCompanies(main);
        showTab(companies, 1);
        // Waits for the companies tab to load before delete mode, so rows 0 and 2 exist.
        ids(companies, R.string.header_company);

        // Delete mode puts a check box on each row.
        companies.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        ListView trades = list(companies, R.string.header_company);
        ((CheckBox) rowAt(trades, 0).findViewById(R.id.checkbox)).setChecked(true);
        ((CheckBox) rowAt(trades, 2).findViewById(R.id.checkbox)).setChecked(true);
        clickActionModeItem(main, R.id.action_delete_actionmode);

        // Rows 0 and 2 are template ids 1 and 3; only id 2 remains, and no persons were saved, so
        // the whole table holds one row.
        assertEquals(Arrays.asList(Arrays.asList("2")), dbRows("SELECT id FROM company"));
        assertEquals(Arrays.asList(2L), ids(companies, R.string.header_company));
    }

    @Test
    public void companyCreatedFromADeficiencyIsSelected() {
        BuilderReportDetailActivity detail = openSection(openNewReport(), R.string.deficiencies_company);
        section(detail).onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        idle();
        // the deficiency row's children: check box, description, room, room book number, company, ...
        View row = rowAt(listOf(section(detail)), 0);
        ((ViewGroup) row).getChildAt(4).performClick();
        idle();
        // The new-company button leaves the report for CompanyListActivity.
        dialogView(detail, "CompanySelectElementFragment").findViewById(R.id.button_newcompany).performClick();
        idle();

        CompanyListActivity host = startNext(detail, CompanyListActivity.class);
        chooseSource(host, R.string.enter_manually);
        fill(host, 4, "Stein GmbH");
        dialogView(host, "EditCompanyDialogFragment").findViewById(R.id.button_back).performClick();
        idle();
        // Saving the new company finishes the host activity.
        assertTrue(host.isFinishing());
        // Delivers the host's result to the report under the new-company request code, which lets
        // the report take over the company.
        returnResult(detail, host, CompanySelectElementFragment.REQUEST_CODE_NEW_COMPANY_AND_RETURN);

        String created = dbValue("SELECT id FROM company WHERE company = 'Stein GmbH' AND category = 2");
        assertNotNull(created);
        // The new company's id is stored as the company of the deficiency entry (type 4), and the
        // selection dialog is closed.
        assertEquals(created, dbValue("SELECT company_id FROM entry_progress WHERE type = 4"));
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("CompanySelectElementFragment"));
    }

    /** Opens the companies screen through the drawer, as a user would; it starts on the persons tab. */
    private static TabCompanyListFragment openCompanies(MainActivity main) {
        // Position 2 of the drawer is the companies entry.
        clickDrawerEntry(main, 2);
        return DiariesSupport.shown(main, "TabCompanyListFragment");
    }

    private static int save(int category, String firstName, String lastName, String companyName) {
        // saveCompany returns the id of the stored row.
        return SqlManager.getInstance().saveCompany(new Company(-1, category, "", firstName, lastName, companyName,
                "", "", "", "", "", "", "", 1), null);
    }

    private static void showTab(TabCompanyListFragment companies, int page) {
        ((ViewPager) companies.getView().findViewById(R.id.pager)).setCurrentItem(page);
        idle();
    }

    /** The list on the tab whose page carries that title. */
    private static ListView list(TabCompanyListFragment companies, int title) {
        // Each page's view carries its title string as tag, so the list is found by title rather
        // than by page index.
        return companies.getView().findViewWithTag(companies.getString(title)).findViewById(R.id.list);
    }

    /** The company ids that the tab lists, once its loader has delivered the rows of the current search. */
    private static List<Long> ids(TabCompanyListFragment companies, int title) {
        ListView list = list(companies, title);
        // The expected count comes from the same query the app uses: the persons title maps to
        // category 1, any other to 2, with the search box text as term. After typing "erg" with
        // Berg and Maier saved, the query counts 1, so the wait ends once the list shows one row.
        waitUntil("the list", () -> list.getAdapter() != null
                && list.getAdapter().getCount() == rowCount(title == R.string.header_persons ? 1 : 2, query(companies)));
        Long[] ids = new Long[list.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) {
            // The adapter's item ids are the company ids.
            ids[i] = list.getAdapter().getItemId(i);
        }
        return Arrays.asList(ids);
    }

    private static int rowCount(int category, String term) {
        // The cursor is only counted and is closed by the try block.
        try (Cursor rows = SqlManager.getInstance().getCompanyListCursor(category, term)) {
            return rows.getCount();
        }
    }

    private static String query(TabCompanyListFragment companies) {
        // The search box lives in the activity's options menu, not in the fragment's view.
        SearchView search = (SearchView) shadowOf(companies.getActivity()).getOptionsMenu().findItem(R.id.action_search).getActionView();
        return search.getQuery().toString();
    }

    /** Picks an entry of the chooser that a new company starts with. */
    private static void chooseSource(FragmentActivity activity, int source) {
        // Takes the first ListView in the latest dialog, which is the chooser.
        ListView choices = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Matching on the resource text keeps the lookup right in any locale, as the German
            // test needs.
            if (activity.getString(source).equals(choices.getAdapter().getItem(i))) {
                choices.performItemClick(rowAt(choices, i), i, i);
                idle();
                return;
            }
        }
        // Fails the test when the chooser has no entry with that text.
        throw new AssertionError("no choice " + activity.getString(source));
    }

    /** Types into a row of the open company dialog (1 type, 2 first name, 3 last name, 4 company, ...). */
    private static void fill(FragmentActivity activity, int row, String text) {
        ListView rows = dialogView(activity, "EditCompanyDialogFragment").findViewById(android.R.id.list);
        // Clicking the row's layout opens its editor; enterText then types into that editor.
        rowAt(rows, row).findViewById(R.id.layout).performClick();
        idle();
        enterText(text);
    }

    private static void addContactData(Activity activity, long contactId, String mimeType, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Every row belongs to contactId and is typed by its MIME type, as the provider's queries
        // filter on both.
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        // Arguments come in column/value pairs; each value is stored as text, so numeric types
        // become their decimal string.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The insert goes through the resolver, so it reaches whichever provider holds the
        // contacts authority.
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The phone's address book for the test: one data table, read through the URIs that the
     * import asks (a contact, its data rows, its phones and its e-mails).
     */
    public static class ContactsProvider extends ContentProvider {

        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            // Columns mirror the generic data columns of the contacts data table, so the app's
            // projections by those names work.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1, data2,"
                    + " data3, data4, data5, data6, data7, data8, data9)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("contacts")) {
                // A contacts/<id> URI yields one row for that contact with has_phone_number 1 when
                // any phone row exists and 0 otherwise, since MAX takes the largest of the per-row
                // comparisons; an unknown contact yields no row.
                return db.rawQuery("SELECT contact_id AS _id, MAX(mimetype = ?) AS has_phone_number FROM data"
                        + " WHERE contact_id = ? GROUP BY contact_id", new String[]{Phone.CONTENT_ITEM_TYPE, path.get(1)});
            }
            String where = selection;
            // Paths such as data/phones or data/emails add a MIME type filter: "phones" means
            // phone rows, any other second segment e-mail rows; the plain data path keeps the
            // caller's selection as it is.
            if (path.size() > 1) {
                where = "mimetype = '" + (path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE)
                        + "' AND " + selection;
            }
            return db.query("data", projection, where, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI carries the new row id.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
