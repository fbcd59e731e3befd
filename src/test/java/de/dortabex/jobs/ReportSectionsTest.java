/*
 * Drives report 1 of a new diary named "Site" through its section menu and through each section's
 * screens, using the tap, entry and database helpers inherited from SectionsSupport. Most tests
 * follow one path: open the report, open a section, create or edit a row by tapping and typing,
 * query the SQL tables to check what was written, then call reopen and check that the section
 * shows the stored value again. Tests for list sections end by deleting the row and counting what
 * is left. The database is the state that the UI actions and the assertions share. The private
 * helpers at the end cover time pickers, duration spinners, opening a time record, and reaching a
 * row's children by position.
 */
package de.dortabex.jobs;

import android.app.Dialog;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.activities.BuilderReportTimeRecordsActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.BuilderReportDayDataFragment;
import de.dortabex.fragments.BuilderReportDelaysFragment;
import de.dortabex.models.Company;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAutoTextElement2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A report, its section menu and its sections. */
public class ReportSectionsTest extends SectionsSupport {

    /**
     * Checks the report's first screen. The title joins "Site: ", the report string and a
     * three-digit number, and the first twelve menu labels must come in exactly the listed order.
     * Entries after the twelfth are not compared, so sections appended later leave this test
     * unchanged. The test then checks that choosing the delays entry opens a detail activity
     * holding the delays fragment, with the section name in its title.
     */
    @Test
    public void openReportShowsSectionMenuAndSection() {
        BuilderReportActivity report = openNewReport();

        assertEquals("Site: " + report.getString(R.string.builderreport) + " 001", title(report));
        // The first text found in each menu row is taken as that row's label. A row layout that
        // put another text first would change what is compared.
        List<String> menu = new ArrayList<>();
        for (int i = 0; i < menu(report).getAdapter().getCount(); i++) {
            menu.add(texts(rowAt(menu(report), i)).get(0));
        }
        // The resource ids are resolved through the report activity, so the expected labels come
        // from the same resources as the menu and the test holds in any resolved locale.
        assertEquals(Arrays.asList(R.string.buildingstate, R.string.daydata, R.string.effortstate, R.string.acceptances,
                R.string.specialincidents, R.string.attendants, R.string.persons, R.string.jobsitemanning,
                R.string.disturbances, R.string.deficiencies_company, R.string.obstructions, R.string.delays).stream()
                .map(report::getString).collect(Collectors.toList()), menu.subList(0, 12));

        BuilderReportDetailActivity detail = openSection(report, R.string.delays);
        assertTrue(section(detail) instanceof BuilderReportDelaysFragment);
        assertEquals("Site: " + report.getString(R.string.delays), title(detail));
    }

    /**
     * Day data fields are written to the report's entry row as soon as each input is confirmed.
     * The database assertions run without any save action, so a change that delays writing until
     * the section closes would fail them.
     */
    @Test
    public void dayDataIsSavedAndShownAgain() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        BuilderReportDayDataFragment dayData = section(detail);

        // The time row is tapped as a whole and not on a child id. The picked 7:30 is stored as
        // text with seconds, "07:30:00", but the row shows only "07:30" after reopening.
        tap(row(dayData, R.string.time_from));
        enterTime(7, 30);
        // Each row type takes its tap on a different child: the temperature row on its layout and
        // the weather row on its text value. Tapping the wrong child would not open the input.
        tap(row(dayData, R.string.temperature), R.id.layout);
        enterText("21");
        tap(row(dayData, R.string.weather), R.id.text_value);
        enterText("sunny");

        assertEquals("07:30:00", dbValue("SELECT inspection_time_from FROM entry WHERE id = 1"));
        // Temperature is stored as a number. The entered "21" reads back as 21.0 in the database
        // and is shown as "21.0" after reopening.
        assertEquals(21.0, Double.parseDouble(dbValue("SELECT env_temperature FROM entry WHERE id = 1")), 0.0);
        assertEquals("sunny", dbValue("SELECT env_weather1 FROM entry WHERE id = 1"));

        // Reopening builds the section again from the database, so these checks prove the values
        // were stored and not only kept in the fragment.
        detail = reopen(report, detail, R.string.daydata);
        ListView rows = listOf(section(detail));
        assertTrue(texts(row(rows, detail.getString(R.string.time_from))).contains("07:30"));
        assertTrue(texts(row(rows, detail.getString(R.string.temperature))).contains("21.0"));
        assertTrue(texts(row(rows, detail.getString(R.string.weather))).contains("sunny"));
        // The button beside the weather label opens the list of earlier entries for that field.
        // With one value entered, the list holds only "sunny".
        tapBeside(row(rows, detail.getString(R.string.weather)), detail.getString(R.string.weather), R.id.button);
        assertEquals(Arrays.asList("sunny"), suggestions(detail));
    }

    /**
     * Finds the temperature row and the user id row by scanning each row's texts for their labels.
     * If either label were missing, its index would stay -1 and rowAt would fail. The two rows
     * share a view type, so the adapter must fill a view recycled from one row correctly for the
     * other.
     */
    @Test
    public void dayDataTemperatureAndUserIdRowsTakeEachOthersRecycledViews() {
        BuilderReportDetailActivity detail = openSection(openNewReport(), R.string.daydata);
        ListView rows = listOf(section(detail));
        String temperatureLabel = detail.getString(R.string.temperature);
        String userIdLabel = detail.getString(R.string.userIdHint);
        int temperature = -1;
        int userId = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            List<String> texts = texts(rowAt(rows, i));
            if (texts.contains(temperatureLabel)) temperature = i;
            if (texts.contains(userIdLabel)) userId = i;
        }

        // a row scrolled out of the list is handed to the one scrolled in, as both have the same view type
        assertTrue(texts(rows.getAdapter().getView(userId, rowAt(rows, temperature), rows)).contains(userIdLabel));
        // The reverse direction is checked too, because a view first set up as a temperature row
        // must also fill correctly as a user id row.
        assertTrue(texts(rows.getAdapter().getView(temperature, rowAt(rows, userId), rows)).contains(temperatureLabel));
    }

    /**
     * The lock flag is set in the database before the report opens, so the report reads it on
     * opening and shows its notice at once. The notice must be dismissed with its positive button
     * before the menu can be used. The weather entry afterwards must leave env_weather1 null,
     * which shows that a locked report makes no writes.
     */
    @Test
    public void lockedReportShowsNoticeAndTakesNoWrites() {
        MainActivity main = startWithNewDiary("Site");
        dbExec("UPDATE entry SET locked = 1 WHERE id = 1");
        BuilderReportActivity report = openReport(main, 1);

        AlertDialog notice = (AlertDialog) latestDialog();
        TextView message = notice.findViewById(android.R.id.message);
        assertEquals(report.getString(R.string.msg_report_locked), message.getText().toString());
        pressButton(notice, AlertDialog.BUTTON_POSITIVE);

        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        tap(row(section(detail), R.string.weather), R.id.text_value);
        enterText("sunny");
        assertNull(dbValue("SELECT env_weather1 FROM entry WHERE id = 1"));
    }

    /**
     * The effort state row is found by its element class, EDAutoTextElement2, rather than by a
     * label. Its text goes to the progress column of the entry.
     */
    @Test
    public void effortStateTextIsSavedAndShownAgain() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.effortstate);

        tap(rowOf(listOf(section(detail)), EDAutoTextElement2.class), R.id.text_value);
        enterText("Walls of the ground floor");

        assertEquals("Walls of the ground floor", dbValue("SELECT progress FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.effortstate);
        assertTrue(shows(rowOf(listOf(section(detail)), EDAutoTextElement2.class), "Walls of the ground floor"));
    }

    /**
     * Acceptances are stored in entry_progress with type 3, as the query expects. The query's
     * inner join on company means a row counts only once both a company and a description are set.
     */
    @Test
    public void acceptancesAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Roofing Ltd");
        BuilderReportDetailActivity detail = openSection(report, R.string.acceptances);

        menuAction(detail, R.id.action_new);
        View acceptance = rowAt(listOf(section(detail)), 0);
        tapText(acceptance, detail.getString(R.string.company));
        pickCompany(detail, "Roofing Ltd");
        // Row 0 is looked up again after the company pick, so the description tap reaches the row
        // as the list shows it now and not a view held from before the pick.
        acceptance = rowAt(listOf(section(detail)), 0);
        tapText(acceptance, detail.getString(R.string.description));
        enterText("Roof truss");

        assertEquals(Arrays.asList(Arrays.asList("Roof truss", "Roofing Ltd")), dbRows(
                "SELECT p.description, c.company FROM entry_progress p JOIN company c ON c.id = p.company_id WHERE p.entry_id = 1 AND p.type = 3"));
        detail = reopen(report, detail, R.string.acceptances);
        acceptance = rowAt(listOf(section(detail)), 0);
        assertTrue(shows(acceptance, "Roof truss") && shows(acceptance, "Roofing Ltd"));

        // Deleting row 0 must remove the only type 3 row. The count runs over all entries, so any
        // leftover acceptance would fail the test.
        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE type = 3"));
    }

    /**
     * Special incidents are a single text in the entry row, not list rows. After reopening, the
     * row's button lists the earlier entry as a suggestion.
     */
    @Test
    public void specialIncidentsAreSavedAndSuggested() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.specialincidents);

        tapText(rowAt(listOf(section(detail)), 0), detail.getString(R.string.specialincidents));
        enterText("Crane failure");

        assertEquals("Crane failure", dbValue("SELECT special_incidents FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.specialincidents);
        View incidents = rowAt(listOf(section(detail)), 0);
        assertTrue(shows(incidents, "Crane failure"));
        tap(incidents, R.id.button);
        assertEquals(Arrays.asList("Crane failure"), suggestions(detail));
    }

    /**
     * Attendees are edited in the dialog fragment tagged "ReportAttendeeElementFragment". Nothing
     * is checked in the database until its save button is pressed. The person is picked by last
     * name, "Berg", and the stored attendee joins to that company row.
     */
    @Test
    public void attendeesAreAddedWithPersonAndComment() {
        BuilderReportActivity report = openNewReport();
        addCompany(1, "Anna", "Berg", "");
        BuilderReportDetailActivity detail = openSection(report, R.string.persons);

        menuAction(detail, R.id.action_new);
        // The editor's rows are found by their label strings, so renaming a label in the resources
        // moves the tap as well.
        ListView editor = dialogList(detail, "ReportAttendeeElementFragment");
        tap(row(editor, detail.getString(R.string.attendee_person)), R.id.layout);
        pickCompany(detail, "Berg");
        tapText(row(editor, detail.getString(R.string.comment)), detail.getString(R.string.comment));
        enterText("Site manager");
        tap(dialogFragmentView(detail, "ReportAttendeeElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("Berg", "Site manager")), dbRows(
                "SELECT c.lastname, a.comment FROM entry_attendee a JOIN company c ON c.id = a.company_id WHERE a.entry_id = 1"));
        detail = reopen(report, detail, R.string.persons);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Berg"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_attendee"));
    }

    /**
     * Tapping the add-workforce row starts the time records activity, which opens the day work
     * dialog first. There the company and the day work text are set. A time record is then added
     * through the new action, in its own dialog.
     */
    @Test
    public void workforcesWithDayWorkAndTimeRecords() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Concrete Co");
        BuilderReportDetailActivity detail = openSection(report, R.string.jobsitemanning);

        tapText(row(listOf(section(detail)), detail.getString(R.string.button_add_workforce)), detail.getString(R.string.button_add_workforce));
        BuilderReportTimeRecordsActivity times = startNext(detail, BuilderReportTimeRecordsActivity.class);
        ListView dayWork = dialogList(times, "ReportDayWorkElementFragment");
        tap(row(dayWork, times.getString(R.string.company)), R.id.layout);
        pickCompany(times, "Concrete Co");
        tapText(row(dayWork, times.getString(R.string.daywork)), times.getString(R.string.daywork));
        enterText("Formwork");
        tap(dialogFragmentView(times, "ReportDayWorkElementFragment"), R.id.button_save);

        menuAction(times, R.id.action_new);
        ListView record = dialogList(times, "ReportTimeRecordElementFragment");
        tap(row(record, times.getString(R.string.person_count)), R.id.layout);
        enterText("3");
        tap(row(record, times.getString(R.string.time_from)));
        enterTime(7, 0);
        tap(row(record, times.getString(R.string.time_to)));
        enterTime(15, 30);
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("30");
        tap(dialogFragmentView(times, "ReportTimeRecordElementFragment"), R.id.button_save);

        // Three people from 7:00 to 15:30 is 8.5 hours each. Less the 30-minute pause that is 8
        // hours, and 3 × 8 = 24.0 hours. printf rounds the stored numbers to one decimal, so float
        // values compare as text.
        assertEquals(Arrays.asList(Arrays.asList("Concrete Co", "Formwork")), dbRows(
                "SELECT c.company, w.comment FROM entry_workforce w JOIN company c ON c.id = w.company_id WHERE w.entry_id = 1"));
        assertEquals(Arrays.asList(Arrays.asList("3", "30.0", "24.0")), dbRows(
                "SELECT person_count, printf('%.1f', breaks), printf('%.1f', hours) FROM entry_time_recording WHERE entry_id = 1"));
        // The time records activity is finished before reopening, so the detail activity is
        // rebuilt in front.
        times.finish();
        detail = reopen(report, detail, R.string.jobsitemanning);
        View workforce = rowAt(listOf(section(detail)), 0);
        // The workforce row shows the hours with a comma and two decimals, "24,00", unlike the
        // "24.0" in the query.
        assertTrue(shows(workforce, "Concrete Co") && shows(workforce, "Formwork") && shows(workforce, "24,00"));

        // Deleting the workforce must also remove its time records, so both counts are checked in
        // one query.
        deleteRows(detail, section(detail), 0);
        assertEquals(Arrays.asList(Arrays.asList("0", "0")), dbRows(
                "SELECT (SELECT COUNT(*) FROM entry_workforce), (SELECT COUNT(*) FROM entry_time_recording)"));
    }

    /**
     * From 22:00 to 6:00 is 8 hours, or 480 minutes, across midnight. A 600-minute pause is cut to
     * 480 and shown so. After the pause is set to 60, two people work 7 hours each, giving 14.0
     * hours.
     */
    @Test
    public void timeRecordOverMidnightCountsAndItsPauseIsCutToTheShift() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.jobsitemanning);
        menuAction(detail, R.id.action_new);
        BuilderReportTimeRecordsActivity times = startNext(detail, BuilderReportTimeRecordsActivity.class);
        // Closing the day work dialog with back leaves the workforce without a company or text.
        // Then the new action and the row at position 2 of the container's list open the time
        // record dialog that dialogList reads next.
        tap(dialogFragmentView(times, "ReportDayWorkElementFragment"), R.id.button_back);
        menuAction(times, R.id.action_new);
        tap(rowAt(listOf(times.getSupportFragmentManager().findFragmentById(R.id.fragment_container)), 2), R.id.layout);

        ListView record = dialogList(times, "ReportTimeRecordElementFragment");
        tap(row(record, times.getString(R.string.person_count)), R.id.layout);
        enterText("2");
        tap(row(record, times.getString(R.string.time_from)));
        enterTime(22, 0);
        tap(row(record, times.getString(R.string.time_to)));
        enterTime(6, 0);
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("600");
        // The cut happens when the pause is entered, before saving, as the row already shows 480.
        assertTrue(shows(row(record, times.getString(R.string.pause)), "480"));
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("60");
        tap(dialogFragmentView(times, "ReportTimeRecordElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("60.0", "14.0")), dbRows(
                "SELECT printf('%.1f', breaks), printf('%.1f', hours) FROM entry_time_recording"));
    }

    /**
     * A pause of only "-" holds no number and is stored as no pause, 0.0. The times are left unset
     * and the hours are not checked.
     */
    @Test
    public void pauseWithOnlyASignIsNoPause() {
        BuilderReportTimeRecordsActivity times = openNewTimeRecord();
        ListView record = dialogList(times, "ReportTimeRecordElementFragment");
        tap(row(record, times.getString(R.string.person_count)), R.id.layout);
        enterText("2");
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("-");
        tap(dialogFragmentView(times, "ReportTimeRecordElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("0.0")), dbRows(
                "SELECT printf('%.1f', breaks) FROM entry_time_recording"));
    }

    /**
     * The pause of 60 is entered while the shift runs from 7:00 to 15:00. Moving the end to 7:30
     * shrinks the shift to 30 minutes, so the pause is cut to 30 and the hours become (30 − 30)
     * minutes × 2 people = 0.0. This order shows that changing a time cuts the pause too, not only
     * entering the pause.
     */
    @Test
    public void movingTheEndEarlierCutsThePause() {
        BuilderReportTimeRecordsActivity times = openNewTimeRecord();
        ListView record = dialogList(times, "ReportTimeRecordElementFragment");
        tap(row(record, times.getString(R.string.person_count)), R.id.layout);
        enterText("2");
        tap(row(record, times.getString(R.string.time_from)));
        enterTime(7, 0);
        tap(row(record, times.getString(R.string.time_to)));
        enterTime(15, 0);
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("60");
        tap(row(record, times.getString(R.string.time_to)));
        enterTime(7, 30);
        tap(dialogFragmentView(times, "ReportTimeRecordElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("30.0", "0.0")), dbRows(
                "SELECT printf('%.1f', breaks), printf('%.1f', hours) FROM entry_time_recording"));
    }

    /** A new report's workforce with its day work dialog closed and a new time record opened. */
    private static BuilderReportTimeRecordsActivity openNewTimeRecord() {
        BuilderReportDetailActivity detail = openSection(openNewReport(), R.string.jobsitemanning);
        menuAction(detail, R.id.action_new);
        BuilderReportTimeRecordsActivity times = startNext(detail, BuilderReportTimeRecordsActivity.class);
        tap(dialogFragmentView(times, "ReportDayWorkElementFragment"), R.id.button_back);
        menuAction(times, R.id.action_new);
        // Position 2 of the container's list is tapped on its layout, which opens the time record
        // dialog that every caller reads with dialogList.
        tap(rowAt(listOf(times.getSupportFragmentManager().findFragmentById(R.id.fragment_container)), 2), R.id.layout);
        return times;
    }

    /**
     * Two new deficiency rows are created. The second gets "cracked tile ", which differs from the
     * first only in case and a trailing space, and is refused with the already-exists message. Its
     * row stays in entry_progress with an empty description and no company or date. The left join
     * keeps that row in the result, and ordering by pos keeps the comparison in list order.
     */
    @Test
    public void deficienciesAreAddedAndRepeatedDescriptionsRefused() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Tiles Inc");
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_company);
        Fragment deficiencies = section(detail);

        menuAction(detail, R.id.action_new);
        menuAction(detail, R.id.action_new);
        // The deficiencies fragment is looked up by the list_deficiencies id rather than as a
        // single list.
        ListView list = listOf(deficiencies, R.id.list_deficiencies);
        tapText(rowAt(list, 0), detail.getString(R.string.description));
        enterText("Cracked tile");
        tapText(rowAt(list, 0), detail.getString(R.string.company));
        pickCompany(detail, "Tiles Inc");
        tapText(rowAt(list, 0), detail.getString(R.string.abolition));
        // The date is given with calendar months counted from one: 2030, 5, 17 is stored as
        // "2030-05-17".
        enterDate(2030, 5, 17);
        tapText(rowAt(list, 1), detail.getString(R.string.description));
        enterText("cracked tile ");
        assertTrue(shows(detail.findViewById(android.R.id.content), detail.getString(R.string.deficiency_alreay_exists)));

        assertEquals(Arrays.asList(Arrays.asList("Cracked tile", "Tiles Inc", "2030-05-17"), Arrays.asList("", null, null)), dbRows(
                "SELECT p.description, c.company, substr(p.date, 1, 10) FROM entry_progress p LEFT JOIN company c ON c.id = p.company_id"
                        + " WHERE p.entry_id = 1 AND p.type = 4 ORDER BY p.pos"));
        detail = reopen(report, detail, R.string.deficiencies_company);
        list = listOf(section(detail), R.id.list_deficiencies);
        assertTrue(shows(rowAt(list, 0), "Cracked tile") && shows(rowAt(list, 0), "Tiles Inc"));

        // handed on in a Bundle (the photo dialog's deficiency selector), it keeps company and date
        Parcel parcel = Parcel.obtain();
        SqlManager.getInstance().getReportDeficiencies(1).get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ReportDeficiency restored = ReportDeficiency.CREATOR.createFromParcel(parcel);
        assertEquals("Tiles Inc", restored.getCompany().getCompanyName());
        // The date is formatted with Locale.US, so the digits compared do not depend on the device
        // locale.
        assertEquals("2030-05-17", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(restored.getDate()));

        deleteRows(detail, list, 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE description = 'Cracked tile'"));
    }

    /**
     * While entry_progress has an image_cnt column, the menu has no general deficiencies entry,
     * and menuPosition returns -1. Once the column is dropped, the reopened report offers that
     * section, and its text is saved to the entry's deficiencies column.
     */
    @Test
    public void generalDeficienciesOnlyForFilesWithoutDeficiencyPhotos() {
        MainActivity main = startWithNewDiary("Site");
        BuilderReportActivity report = openReport(main, 1);
        assertEquals(-1, menuPosition(report, report.getString(R.string.deficiencies_general)));
        // The report is finished so the next openReport builds its menu again against the changed
        // schema.
        report.finish();

        dbExec("ALTER TABLE entry_progress DROP COLUMN image_cnt");
        report = openReport(main, 1);
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_general);
        tapText(rowAt(listOf(section(detail)), 0), detail.getString(R.string.deficiencies_general));
        enterText("Paint missing in the hall");

        assertEquals("Paint missing in the hall", dbValue("SELECT deficiencies FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.deficiencies_general);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Paint missing in the hall"));
    }

    /**
     * Obstructions are entry_progress rows with type 2, listed under list_obstructions. The
     * query's inner join requires the company to be set.
     */
    @Test
    public void obstructionsAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Electric GmbH");
        BuilderReportDetailActivity detail = openSection(report, R.string.obstructions);

        menuAction(detail, R.id.action_new);
        ListView list = listOf(section(detail), R.id.list_obstructions);
        tapText(rowAt(list, 0), detail.getString(R.string.description));
        enterText("No power on site");
        tapText(rowAt(list, 0), detail.getString(R.string.company));
        pickCompany(detail, "Electric GmbH");

        assertEquals(Arrays.asList(Arrays.asList("No power on site", "Electric GmbH")), dbRows(
                "SELECT p.description, c.company FROM entry_progress p JOIN company c ON c.id = p.company_id WHERE p.entry_id = 1 AND p.type = 2"));
        detail = reopen(report, detail, R.string.obstructions);
        list = listOf(section(detail), R.id.list_obstructions);
        assertTrue(shows(rowAt(list, 0), "No power on site") && shows(rowAt(list, 0), "Electric GmbH"));

        deleteRows(detail, list, 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE type = 2"));
    }

    /**
     * Delays are entry_progress rows with type 1. The rework date is set through the reworking
     * field and stored at the start of the date column, read back with substr as "2030-06-02".
     */
    @Test
    public void delaysAreAddedWithReworkDateAndDeleted() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Windows AG");
        BuilderReportDetailActivity detail = openSection(report, R.string.delays);

        menuAction(detail, R.id.action_new);
        tapText(rowAt(listOf(section(detail)), 0), detail.getString(R.string.description));
        enterText("Windows delivered late");
        tapText(rowAt(listOf(section(detail)), 0), detail.getString(R.string.company));
        pickCompany(detail, "Windows AG");
        tapText(rowAt(listOf(section(detail)), 0), detail.getString(R.string.reworking));
        enterDate(2030, 6, 2);

        assertEquals(Arrays.asList(Arrays.asList("Windows delivered late", "Windows AG", "2030-06-02")), dbRows(
                "SELECT p.description, c.company, substr(p.date, 1, 10) FROM entry_progress p JOIN company c ON c.id = p.company_id"
                        + " WHERE p.entry_id = 1 AND p.type = 1"));
        detail = reopen(report, detail, R.string.delays);
        View delay = rowAt(listOf(section(detail)), 0);
        assertTrue(shows(delay, "Windows delivered late") && shows(delay, "Windows AG"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE type = 1"));
    }

    /**
     * Building measures are edited in their own dialog, opened from row 0 of
     * list_buildingmeasures, and written to entry_constructionmeasure on save. time_from holds a
     * date and time, so substr from position 12 for 5 characters gives "08:00".
     */
    @Test
    public void buildingMeasuresAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Scaffold Ltd");
        BuilderReportDetailActivity detail = openSection(report, R.string.buildingmeasures);

        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail), R.id.list_buildingmeasures), 0), R.id.layout);
        ListView editor = dialogList(detail, "ReportBuildingMeasureElementFragment");
        tapText(row(editor, detail.getString(R.string.description)), detail.getString(R.string.description));
        enterText("Scaffolding");
        tap(row(editor, detail.getString(R.string.buildingmeasure_timefrom)));
        enterTime(8, 0);
        tap(row(editor, detail.getString(R.string.company)), R.id.layout);
        pickCompany(detail, "Scaffold Ltd");
        tapText(row(editor, detail.getString(R.string.buildingmeasure_location)), detail.getString(R.string.buildingmeasure_location));
        enterText("North side");
        tap(dialogFragmentView(detail, "ReportBuildingMeasureElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("Scaffolding", "08:00", "Scaffold Ltd", "North side")), dbRows(
                "SELECT m.description, substr(m.time_from, 12, 5), c.company, m.location FROM entry_constructionmeasure m"
                        + " JOIN company c ON c.id = m.company_id WHERE m.entry_id = 1"));
        detail = reopen(report, detail, R.string.buildingmeasures);
        ListView list = listOf(section(detail), R.id.list_buildingmeasures);
        assertTrue(shows(rowAt(list, 0), "Scaffolding") && shows(rowAt(list, 0), "Scaffold Ltd"));

        deleteRows(detail, list, 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_constructionmeasure"));
    }

    // The later sections of a report, on report 1 of a new diary.

    @Test
    public void instructionsAreAddedEditedAndDeleted() {
        // Instructions are entry_task rows with type 1. The description is the third child of the
        // row, at index 2.
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.instructions);
        menuAction(detail, R.id.action_new);
        // the row's children: check box, company, description
        tap(part(detail, 0, 2), R.id.text_value);
        enterText("Close the gate");

        // The query filters on entry 1 and type 1, but the count after deletion covers the whole
        // entry_task table.
        assertEquals("Close the gate", dbValue("SELECT description FROM entry_task WHERE entry_id = 1 AND type = 1"));
        detail = reopen(report, detail, R.string.instructions);
        assertTrue(shows(part(detail, 0, 2), "Close the gate"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_task"));
    }

    /**
     * Intervention structures are one text stored in the entry's interventions column, with
     * earlier entries offered through the row's button.
     */
    @Test
    public void interventionStructuresAreSavedAndSuggestedAgain() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.interventionstructures);
        tap(rowAt(listOf(section(detail)), 0), R.id.text_value);
        enterText("Scaffold braced");

        assertEquals("Scaffold braced", dbValue("SELECT interventions FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.interventionstructures);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Scaffold braced"));
        // the list button beside the text offers what was entered before
        tap(rowAt(listOf(section(detail)), 0), R.id.button);
        assertEquals(Arrays.asList("Scaffold braced"), suggestions(detail));
    }

    /**
     * Extra orders are entry_task rows with type 2, and the company is the row's second child. The
     * stored company_id must equal the id of the company created here.
     */
    @Test
    public void extraOrdersGetACompanyAndAreDeleted() {
        BuilderReportActivity report = openNewReport();
        Company builder = addCompany(2, "", "", "Berg Bau");
        BuilderReportDetailActivity detail = openSection(report, R.string.extraorders);
        // the "add extra order" row below the list
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the row's children: check box, company, description
        tap(part(detail, 0, 1));
        pickCompany(detail, "Berg Bau");

        assertEquals(String.valueOf(builder.getId()), dbValue("SELECT company_id FROM entry_task WHERE entry_id = 1 AND type = 2"));
        detail = reopen(report, detail, R.string.extraorders);
        assertTrue(shows(part(detail, 0, 1), "Berg Bau"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_task"));
    }

    /**
     * Telephone notices keep a description at child index 2 and a time at index 3. The picked 9:05
     * is stored in the date column, which holds more than the time, so only a substring is
     * checked.
     */
    @Test
    public void telephoneNoticesKeepTextAndTime() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.telephonenotices);
        menuAction(detail, R.id.action_new);
        // the row's children: check box, company, description, time
        tap(part(detail, 0, 2), R.id.text_value);
        enterText("Crane arrives late");
        pickTime(part(detail, 0, 3), 9, 5);

        assertEquals("Crane arrives late", dbValue("SELECT description FROM entry_telephone_notice WHERE entry_id = 1"));
        assertTrue(dbValue("SELECT date FROM entry_telephone_notice").contains("09:05"));
        detail = reopen(report, detail, R.string.telephonenotices);
        assertTrue(shows(part(detail, 0, 3), "09:05"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_telephone_notice"));
    }

    /**
     * Concerns are rows of entry_concern, with the description at child index 2, as for
     * instructions.
     */
    @Test
    public void concernsAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.concerns);
        menuAction(detail, R.id.action_new);
        // the row's children: check box, company, description
        tap(part(detail, 0, 2), R.id.text_value);
        enterText("Wall too thin");

        assertEquals("Wall too thin", dbValue("SELECT description FROM entry_concern WHERE entry_id = 1"));
        detail = reopen(report, detail, R.string.concerns);
        assertTrue(shows(part(detail, 0, 2), "Wall too thin"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_concern"));
    }

    /**
     * Checkups are stored as one text in the entry's tests column.
     */
    @Test
    public void checkupsAreSaved() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.checkups);
        tap(rowAt(listOf(section(detail)), 0), R.id.text_value);
        enterText("Concrete tested");

        assertEquals("Concrete tested", dbValue("SELECT tests FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.checkups);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Concrete tested"));
    }

    /**
     * Other notes are stored as one text in the entry's notice column.
     */
    @Test
    public void otherNotesAreSaved() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.othernotes);
        tap(rowAt(listOf(section(detail)), 0), R.id.text_value);
        enterText("Visit by the owner");

        assertEquals("Visit by the owner", dbValue("SELECT notice FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.othernotes);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Visit by the owner"));
    }

    /**
     * Materials are edited in a dialog: row 0 takes the material text and row 1, tapped on its
     * layout, the quantity. The quantity 12.5 is read back as "12.5".
     */
    @Test
    public void materialsAreEditedInTheirDialog() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.materials);
        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the dialog's rows: material, quantity, unit, ...
        tap(rowAt(dialogList(detail, "ReportMaterialElementFragment"), 0), R.id.text_value);
        enterText("Concrete C25");
        tap(rowAt(dialogList(detail, "ReportMaterialElementFragment"), 1), R.id.layout);
        enterText("12.5");
        tap(dialogFragmentView(detail, "ReportMaterialElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList("Concrete C25", "12.5"), dbRows("SELECT material, quantity FROM entry_constructionmaterial WHERE entry_id = 1").get(0));
        detail = reopen(report, detail, R.string.materials);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Concrete C25"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_constructionmaterial"));
    }

    @Test
    public void testSpecimenToggleIsSaved() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.testspecimen_menu);
        // The toggle is clicked in code, and idle lets the resulting write finish before the query
        // runs.
        rowAt(listOf(section(detail)), 0).findViewById(R.id.button_toggle).performClick();
        idle();

        // The flag is stored as the text "true", not as 1.
        assertEquals("true", dbValue("SELECT construction_material_sample FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.testspecimen_menu);
        assertTrue(((ToggleButton) rowAt(listOf(section(detail)), 0).findViewById(R.id.button_toggle)).isChecked());
    }

    /**
     * In the plan dialog, row 0 holds the delivery number and row 4 the comment. Both are stored
     * in entry_scheduleddelivery on save.
     */
    @Test
    public void plansAreEditedInTheirDialog() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.plans);
        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the dialog's rows: delivery number, index, date, incoming, comment
        tap(rowAt(dialogList(detail, "ReportPlanElementFragment"), 0), R.id.text_value);
        enterText("DN-4711");
        tap(rowAt(dialogList(detail, "ReportPlanElementFragment"), 4), R.id.text_value);
        enterText("Floor plan");
        tap(dialogFragmentView(detail, "ReportPlanElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList("DN-4711", "Floor plan"), dbRows("SELECT delivery_number, comment FROM entry_scheduleddelivery WHERE entry_id = 1").get(0));
        detail = reopen(report, detail, R.string.plans);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "DN-4711"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_scheduleddelivery"));
    }

    /**
     * The machine's operating time is set through the duration dialog. Spinner positions 2 for
     * hours and 30 for minutes give 2 × 60 + 30 = 150 minutes stored, so here each spinner
     * position equals its value.
     */
    @Test
    public void machinesAreEditedInTheirDialog() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.machines);
        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the dialog's rows: machine, zone, company, access, leaving, operation time, ...
        tap(rowAt(dialogList(detail, "ReportMachineElementFragment"), 0), R.id.text_value);
        enterText("Excavator");
        tap(rowAt(dialogList(detail, "ReportMachineElementFragment"), 5));
        View duration = dialogFragmentView(detail, "EDDurationElementFragment");
        ((Spinner) duration.findViewById(R.id.spinner_hours)).setSelection(2);
        ((Spinner) duration.findViewById(R.id.spinner_minutes)).setSelection(30);
        // idle lets the spinner selections reach the dialog's listeners before save reads them.
        idle();
        tap(duration, R.id.button_save);
        tap(dialogFragmentView(detail, "ReportMachineElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList("Excavator", "150"), dbRows("SELECT equipment, operating_time FROM entry_equipment WHERE entry_id = 1").get(0));
        detail = reopen(report, detail, R.string.machines);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Excavator"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_equipment"));
    }

    /**
     * The access and leaving times, rows 3 and 4, run from 22:00 to 1:30 across midnight, which
     * sets the operating time to 210 minutes. A down time of 5 hours (300 minutes) in row 6 is
     * then cut to 210.
     */
    @Test
    public void machineTimesOverMidnightGiveTheOperatingTimeAndBoundTheDowntime() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.machines);
        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the dialog's rows: machine, zone, company, access, leaving, operation time, down time, ...
        pickTime(rowAt(dialogList(detail, "ReportMachineElementFragment"), 3), 22, 0);
        pickTime(rowAt(dialogList(detail, "ReportMachineElementFragment"), 4), 1, 30);
        tap(rowAt(dialogList(detail, "ReportMachineElementFragment"), 6));
        View duration = dialogFragmentView(detail, "EDDurationElementFragment");
        ((Spinner) duration.findViewById(R.id.spinner_hours)).setSelection(5);
        idle();
        tap(duration, R.id.button_save);
        tap(dialogFragmentView(detail, "ReportMachineElementFragment"), R.id.button_save);

        // 22:00 to 01:30 is three and a half hours; the down time can't be longer
        assertEquals(Arrays.asList("210", "210"), dbRows("SELECT operating_time, down_time FROM entry_equipment").get(0));
    }

    /**
     * Row 5 sets the operating time to 5 hours and row 6 the down time to 3 hours. Lowering the
     * operating time to 1 hour then cuts the down time from 180 to 60 minutes. The order matters:
     * the down time must already be set when the operating time drops.
     */
    @Test
    public void loweringTheOperatingTimeBoundsTheDowntime() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.machines);
        menuAction(detail, R.id.action_new);
        tap(rowAt(listOf(section(detail)), 0), R.id.layout);
        // the dialog's rows: machine, zone, company, access, leaving, operation time, down time, ...
        pickHours(detail, 5, 5);
        pickHours(detail, 6, 3);
        pickHours(detail, 5, 1);
        tap(dialogFragmentView(detail, "ReportMachineElementFragment"), R.id.button_save);

        // operating for one hour, the machine can't have been down for three
        assertEquals(Arrays.asList("60", "60"), dbRows("SELECT operating_time, down_time FROM entry_equipment").get(0));
    }

    /**
     * Taps the row, finds the TimePicker in the newest dialog's window, sets hour and minute, and
     * confirms with the positive button. setHour and setMinute need API level 23 or later.
     */
    private static void pickTime(View row, int hour, int minute) {
        tap(row);
        Dialog dialog = latestDialog();
        TimePicker picker = findView(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Sets the duration in machine dialog row {@code position} to whole {@code hours}. */
    private static void pickHours(BuilderReportDetailActivity detail, int position, int hours) {
        // The row opens the duration dialog. Only the hour spinner is set, so the minutes stay at
        // whatever the dialog starts with.
        tap(rowAt(dialogList(detail, "ReportMachineElementFragment"), position));
        View duration = dialogFragmentView(detail, "EDDurationElementFragment");
        ((Spinner) duration.findViewById(R.id.spinner_hours)).setSelection(hours);
        // idle lets the spinner selection take effect before the save button is tapped.
        idle();
        tap(duration, R.id.button_save);
    }

    /** Child {@code index} of list row {@code position}, for elements that read their parts by position. */
    private static View part(BuilderReportDetailActivity detail, int position, int index) {
        // The row is cast to ViewGroup, so a row view that is not a ViewGroup throws a
        // ClassCastException here.
        return ((ViewGroup) rowAt(listOf(section(detail)), position)).getChildAt(index);
    }
}
