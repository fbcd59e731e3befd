/*
 * Robolectric tests of MainActivity's builder report list: adding, sorting and date filtering,
 * duplicating, renumbering, deleting, and how locked reports are shown. Each test starts from a
 * new diary "Site", which the list shows as report "001 (Draft)". Most tests write rows straight
 * through SqlManager and then call reopenList, so that the list fragment loads again and shows
 * them. The list is read through rows, a row's options dialog is driven through chooseOption, and
 * confirm presses the positive button of whatever dialog came last.
 */
package de.dortabex.jobs;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.layout;
import static de.dortabex.jobs.DiariesSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The builder reports of the current diary. */
public class ReportsTest extends AppRobolectricBase {

    @Test
    public void addingAReportCreatesTheNextDraftAndOpensIt() {
        MainActivity main = startWithNewDiary("Site");
        shown(main, "BuilderReportsListFragment");

        shadowOf(main).clickMenuItem(R.id.action_new);
        idle();

        // The new report is opened by an Intent carrying its id under "buildersEntryId"; the -1
        // default makes a missing extra show up as an empty number below.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull("no report opened", opened);
        assertEquals(BuilderReportActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNewCreation", false));
        int id = opened.getIntExtra("buildersEntryId", -1);
        assertEquals("002 (Draft)", SqlManager.getInstance().getBuildersEntryNumber(id));
        // The list shown before the click was loaded with only report 1, so it is loaded again
        // before both rows are expected.
        reopenList(main);
        assertEquals(Arrays.asList("001 (Draft)", "002 (Draft)"), rows(main));
    }

    @Test
    public void reportsAreFilteredByDateFromFiveOnAndSorted() {
        MainActivity main = startWithNewDiary("Site");
        View filter = shown(main, "BuilderReportsListFragment").getView().findViewById(R.id.layout_date_fields);
        // The new diary holds one report at this point, and the date filter is hidden; with five
        // reports it is visible.
        waitUntil("the list", () -> rows(main).size() == 1);
        assertEquals(View.GONE, filter.getVisibility());

        String[] dates = {"2024-03-05", "2024-03-01", "2024-03-04", "2024-03-02", "2024-03-03"};
        // The loop starts at 1 because report 1 already exists, so four more are created, five in
        // all.
        for (int more = 1; more < dates.length; more++) {
            SqlManager.getInstance().createBuilderReport(main);
        }
        // Ids are taken as 1 to 5 in creation order, so report id gets dates[id - 1], e.g. 001 on
        // the 5th, 002 on the 1st and 004 on the 2nd.
        for (int id = 1; id <= dates.length; id++) {
            ContentValues day = new ContentValues();
            day.put("inspection_date", dates[id - 1]);
            SqlManager.getInstance().executeUpdate("entry", day, "id = " + id);
        }
        BuilderReportsListFragment list = reopenList(main);
        View view = list.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_date_fields).getVisibility());
        assertEquals(Arrays.asList("001 (Draft)", "002 (Draft)", "003 (Draft)", "004 (Draft)", "005 (Draft)"), rows(main));

        // by date, then the other way round
        Spinner sort = view.findViewById(R.id.spinner_sort);
        // AdapterView tells its listener about a changed selection during layout, so the decor
        // view is laid out before and after setSelection to deliver the choice.
        layout(main.getWindow().getDecorView());
        sort.setSelection(1);
        layout(main.getWindow().getDecorView());
        waitUntil("sorted by date", () -> rows(main).get(0).equals("002 (Draft)"));
        // Ascending by date: 002 (1st), 004 (2nd), 005 (3rd), 003 (4th), 001 (5th).
        assertEquals(Arrays.asList("002 (Draft)", "004 (Draft)", "005 (Draft)", "003 (Draft)", "001 (Draft)"), rows(main));
        view.findViewById(R.id.image_sort).performClick();
        waitUntil("descending", () -> rows(main).get(0).equals("001 (Draft)"));
        assertEquals(Arrays.asList("001 (Draft)", "003 (Draft)", "005 (Draft)", "004 (Draft)", "002 (Draft)"), rows(main));
        // Both the sort choice and the direction are kept in the shared preferences, so they
        // outlast this list.
        assertEquals(1, SharedPreference.getInstance().getPreference("sort_by"));
        assertEquals("desc", SharedPreference.getInstance().getStringPreference("sort_direction"));

        // from 2 to 4 March
        pickDate(view.findViewById(R.id.edit_datefrom), 2);
        // Listed from the 2nd on, 002 (1st) drops out, leaving four rows.
        waitUntil("from", () -> rows(main).size() == 4);
        pickDate(view.findViewById(R.id.edit_dateto), 4);
        // Listed up to the 4th, 001 (5th) also drops out; the rest stay in descending date order.
        waitUntil("to", () -> rows(main).size() == 3);
        assertEquals(Arrays.asList("003 (Draft)", "005 (Draft)", "004 (Draft)"), rows(main));
        // The picked date appears as day.month.two-digit year.
        assertEquals("02.03.24", ((TextView) view.findViewById(R.id.edit_datefrom)).getText().toString());
    }

    @Test
    public void duplicatingAReportCopiesItsContentIntoANewDraft() {
        MainActivity main = startWithNewDiary("Site");
        ContentValues progress = new ContentValues();
        progress.put("progress", "Walls up");
        SqlManager.getInstance().executeUpdate("entry", progress, "id = 1");
        SqlManager.getInstance().executeUpdateOrInsert("entry_attendee", attendee(1, "Foreman"));

        // On row 0, option 0 asks for a duplicate, which needs the confirmation below.
        chooseOption(main, 0, 0);
        confirm();
        waitUntil("the duplicate", () -> rows(main).size() == 2);

        assertEquals("002 (Draft)", SqlManager.getInstance().getBuildersEntryNumber(2));
        assertEquals("Walls up", SqlManager.getInstance().selectSingleValue("entry", "progress", "id = 2"));
        assertEquals("Foreman", SqlManager.getInstance().selectSingleValue("entry_attendee", "comment", "entry_id = 2"));
        assertEquals("Foreman", SqlManager.getInstance().selectSingleValue("entry_attendee", "comment", "entry_id = 1"));
    }

    @Test
    public void renumberingRefusesANumberTakenAndKeepsTheDraftMark() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        reopenList(main);

        // Option 1 on row 1, report 002, opens the number dialog, found by its fragment tag.
        chooseOption(main, 1, 1);
        DialogFragment numbers = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EditBuilderReportNumberDialogFragment");
        View dialog = dialogView(main, "EditBuilderReportNumberDialogFragment");

        // Position 0 of the number spinner gives a number that is already taken, so saving is
        // refused with a message.
        selectNumber(dialog, R.id.spinner_number, 0);
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.msg_buildersentrynumber_already_exists), info.getText().toString());
        assertEquals("002 (Draft)", SqlManager.getInstance().getBuildersEntryNumber(2));
        // After the refusal the dialog stays open and report 2 keeps its number, so the same
        // dialog view is used again below.
        assertTrue(numbers.isAdded());

        // Going by the expected result, number position 6 and index position 2 give "007b", and
        // the draft mark is kept.
        selectNumber(dialog, R.id.spinner_number, 6);
        selectNumber(dialog, R.id.spinner_index, 2);
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("007b (Draft)", SqlManager.getInstance().getBuildersEntryNumber(2));
        waitUntil("the new number", () -> rows(main).contains("007b (Draft)"));
    }

    @Test
    public void deletingAReportRemovesItsRows() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        SqlManager.getInstance().executeUpdateOrInsert("entry_attendee", attendee(1, "Stays"));
        SqlManager.getInstance().executeUpdateOrInsert("entry_attendee", attendee(2, "Goes"));
        reopenList(main);

        // On row 1, option 2 deletes report 002 once it is confirmed.
        chooseOption(main, 1, 2);
        confirm();
        waitUntil("the deletion", () -> rows(main).size() == 1);

        // After the deletion, both lookups give an empty string rather than a value from the
        // removed rows.
        assertEquals("", SqlManager.getInstance().getBuildersEntryNumber(2));
        assertEquals("", SqlManager.getInstance().selectSingleValue("entry_attendee", "comment", "entry_id = 2"));
        assertEquals("Stays", SqlManager.getInstance().selectSingleValue("entry_attendee", "comment", "entry_id = 1"));
        // Report 1 and its attendee "Stays" are left as they were.
        assertEquals(Arrays.asList("001 (Draft)"), rows(main));
    }

    @Test
    public void aLockedReportShowsNoDraftMarkAndOffersOnlyDuplicate() {
        MainActivity main = startWithNewDiary("Site");
        SqlManager.getInstance().createBuilderReport(main);
        ContentValues locked = new ContentValues();
        // A locked report shows its number with the user id, "001-AB", and no draft mark.
        locked.put("locked", 1);
        locked.put("user_id", "AB");
        SqlManager.getInstance().executeUpdate("entry", locked, "id = 1");
        reopenList(main);

        assertEquals(Arrays.asList("001-AB", "002 (Draft)"), rows(main));
        ListView rows = shown(main, "BuilderReportsListFragment").getView().findViewById(android.R.id.list);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.button_edit).performClick();
        idle();
        ListView options = dialogView(main, "AlertDialogFragment").findViewById(android.R.id.list);
        // A locked report offers a single option, to duplicate it.
        assertEquals(1, options.getAdapter().getCount());
        assertEquals(main.getString(R.string.duplicate), options.getAdapter().getItem(0));
    }

    /**
     * Builds one attendee row for the given entry, as written by executeUpdateOrInsert.
     */
    private static ContentValues attendee(int entryId, String comment) {
        ContentValues values = new ContentValues();
        values.put("entry_id", entryId);
        values.put("comment", comment);
        values.put("pos", 1);
        return values;
    }

    /** Leaves the report list for the diaries and comes back, which loads it anew. */
    private static BuilderReportsListFragment reopenList(MainActivity main) {
        // Drawer entry 0 leaves for the diaries and entry 1 comes back, so the list fragment reads
        // the database again.
        clickDrawerEntry(main, 0);
        clickDrawerEntry(main, 1);
        BuilderReportsListFragment list = shown(main, "BuilderReportsListFragment");
        // The wait for at least one row means this is meant only for a diary that has reports.
        waitUntil("the list", () -> !rows(main).isEmpty());
        return list;
    }

    /** The numbers of the rows as the list shows them. */
    private static List<String> rows(MainActivity main) {
        // The fragment is looked up by tag on every call, so after reopenList it is the new
        // instance.
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        List<String> numbers = new ArrayList<>();
        // With no adapter yet the result is empty, so waitUntil can poll before the list has
        // loaded.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            // Each row is bound afresh with getView, so rows that would not fit on screen are read
            // too.
            View row = rows.getAdapter().getView(i, null, rows);
            numbers.add(((TextView) row.findViewById(R.id.text_number)).getText().toString());
        }
        return numbers;
    }

    /** The edit icon of the row, then an option of the list dialog. */
    private static void chooseOption(MainActivity main, int row, int option) {
        // Waits until the list has a row at that position before tapping its edit button.
        waitUntil("the list", () -> rows(main).size() > row);
        ListView rows = shown(main, "BuilderReportsListFragment").getView().findViewById(android.R.id.list);
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.button_edit).performClick();
        idle();
        ListView options = dialogView(main, "AlertDialogFragment").findViewById(android.R.id.list);
        // The option's position doubles as its item id in the click.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    /**
     * Presses the positive button of the most recent dialog, the confirmation that duplicating and
     * deleting ask for.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Tapping the field opens a DatePickerDialog, taken to be the most recent dialog.
     */
    private static void pickDate(View field, int dayOfMarch) {
        field.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March.
        picker.updateDate(2024, 2, dayOfMarch);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Picks a spinner position in the number dialog; laying out the dialog lets the spinner report
     * the choice.
     */
    private static void selectNumber(View dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        layout(dialog);
        idle();
    }
}
