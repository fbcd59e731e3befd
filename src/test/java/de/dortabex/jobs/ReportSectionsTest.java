package de.dortabex.jobs;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.activities.BuilderReportTimeRecordsActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.BuilderReportDayDataFragment;
import de.dortabex.fragments.BuilderReportDelaysFragment;
import de.dortabex.ui.easydialog.EDAutoTextElement2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A report, its section menu and its first sections. */
public class ReportSectionsTest extends SectionsSupport {

    @Test
    public void openReportShowsSectionMenuAndSection() {
        BuilderReportActivity report = openNewReport();

        assertEquals("Site: " + report.getString(R.string.builderreport) + " 001", title(report));
        List<String> menu = new ArrayList<>();
        for (int i = 0; i < menu(report).getAdapter().getCount(); i++) {
            menu.add(texts(rowAt(menu(report), i)).get(0));
        }
        assertEquals(Arrays.asList(R.string.buildingstate, R.string.daydata, R.string.effortstate, R.string.acceptances,
                R.string.specialincidents, R.string.attendants, R.string.persons, R.string.jobsitemanning,
                R.string.disturbances, R.string.deficiencies_company, R.string.obstructions, R.string.delays).stream()
                .map(report::getString).collect(Collectors.toList()), menu.subList(0, 12));

        BuilderReportDetailActivity detail = openSection(report, R.string.delays);
        assertTrue(section(detail) instanceof BuilderReportDelaysFragment);
        assertEquals("Site: " + report.getString(R.string.delays), title(detail));
    }

    @Test
    public void dayDataIsSavedAndShownAgain() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        BuilderReportDayDataFragment dayData = section(detail);

        tap(row(dayData, R.string.time_from));
        enterTime(7, 30);
        tap(row(dayData, R.string.temperature), R.id.layout);
        enterText("21");
        tap(row(dayData, R.string.weather), R.id.text_value);
        enterText("sunny");

        assertEquals("07:30:00", dbValue("SELECT inspection_time_from FROM entry WHERE id = 1"));
        assertEquals(21.0, Double.parseDouble(dbValue("SELECT env_temperature FROM entry WHERE id = 1")), 0.0);
        assertEquals("sunny", dbValue("SELECT env_weather1 FROM entry WHERE id = 1"));

        detail = reopen(report, detail, R.string.daydata);
        ListView rows = listOf(section(detail));
        assertTrue(texts(row(rows, detail.getString(R.string.time_from))).contains("07:30"));
        assertTrue(texts(row(rows, detail.getString(R.string.temperature))).contains("21.0"));
        assertTrue(texts(row(rows, detail.getString(R.string.weather))).contains("sunny"));
        tapBeside(row(rows, detail.getString(R.string.weather)), detail.getString(R.string.weather), R.id.button);
        assertEquals(Arrays.asList("sunny"), suggestions(detail));
    }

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

    @Test
    public void acceptancesAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Roofing Ltd");
        BuilderReportDetailActivity detail = openSection(report, R.string.acceptances);

        menuAction(detail, R.id.action_new);
        View acceptance = rowAt(listOf(section(detail)), 0);
        tapText(acceptance, detail.getString(R.string.company));
        pickCompany(detail, "Roofing Ltd");
        acceptance = rowAt(listOf(section(detail)), 0);
        tapText(acceptance, detail.getString(R.string.description));
        enterText("Roof truss");

        assertEquals(Arrays.asList(Arrays.asList("Roof truss", "Roofing Ltd")), dbRows(
                "SELECT p.description, c.company FROM entry_progress p JOIN company c ON c.id = p.company_id WHERE p.entry_id = 1 AND p.type = 3"));
        detail = reopen(report, detail, R.string.acceptances);
        acceptance = rowAt(listOf(section(detail)), 0);
        assertTrue(shows(acceptance, "Roof truss") && shows(acceptance, "Roofing Ltd"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE type = 3"));
    }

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

    @Test
    public void attendeesAreAddedWithPersonAndComment() {
        BuilderReportActivity report = openNewReport();
        addCompany(1, "Anna", "Berg", "");
        BuilderReportDetailActivity detail = openSection(report, R.string.persons);

        menuAction(detail, R.id.action_new);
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

        assertEquals(Arrays.asList(Arrays.asList("Concrete Co", "Formwork")), dbRows(
                "SELECT c.company, w.comment FROM entry_workforce w JOIN company c ON c.id = w.company_id WHERE w.entry_id = 1"));
        assertEquals(Arrays.asList(Arrays.asList("3", "30.0", "24.0")), dbRows(
                "SELECT person_count, printf('%.1f', breaks), printf('%.1f', hours) FROM entry_time_recording WHERE entry_id = 1"));
        times.finish();
        detail = reopen(report, detail, R.string.jobsitemanning);
        View workforce = rowAt(listOf(section(detail)), 0);
        assertTrue(shows(workforce, "Concrete Co") && shows(workforce, "Formwork") && shows(workforce, "24,00"));

        deleteRows(detail, section(detail), 0);
        assertEquals(Arrays.asList(Arrays.asList("0", "0")), dbRows(
                "SELECT (SELECT COUNT(*) FROM entry_workforce), (SELECT COUNT(*) FROM entry_time_recording)"));
    }

    @Test
    public void timeRecordOverMidnightCountsAndItsPauseIsCutToTheShift() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.jobsitemanning);
        menuAction(detail, R.id.action_new);
        BuilderReportTimeRecordsActivity times = startNext(detail, BuilderReportTimeRecordsActivity.class);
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
        assertTrue(shows(row(record, times.getString(R.string.pause)), "480"));
        tap(row(record, times.getString(R.string.pause)), R.id.layout);
        enterText("60");
        tap(dialogFragmentView(times, "ReportTimeRecordElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList(Arrays.asList("60.0", "14.0")), dbRows(
                "SELECT printf('%.1f', breaks), printf('%.1f', hours) FROM entry_time_recording"));
    }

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
        tap(rowAt(listOf(times.getSupportFragmentManager().findFragmentById(R.id.fragment_container)), 2), R.id.layout);
        return times;
    }

    @Test
    public void deficienciesAreAddedAndRepeatedDescriptionsRefused() {
        BuilderReportActivity report = openNewReport();
        addCompany(2, "", "", "Tiles Inc");
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_company);
        Fragment deficiencies = section(detail);

        menuAction(detail, R.id.action_new);
        menuAction(detail, R.id.action_new);
        ListView list = listOf(deficiencies, R.id.list_deficiencies);
        tapText(rowAt(list, 0), detail.getString(R.string.description));
        enterText("Cracked tile");
        tapText(rowAt(list, 0), detail.getString(R.string.company));
        pickCompany(detail, "Tiles Inc");
        tapText(rowAt(list, 0), detail.getString(R.string.abolition));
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

        deleteRows(detail, list, 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_progress WHERE description = 'Cracked tile'"));
    }

    @Test
    public void generalDeficienciesOnlyForFilesWithoutDeficiencyPhotos() {
        MainActivity main = startWithNewDiary("Site");
        BuilderReportActivity report = openReport(main, 1);
        assertEquals(-1, menuPosition(report, report.getString(R.string.deficiencies_general)));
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
}
