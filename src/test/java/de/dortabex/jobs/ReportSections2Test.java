package de.dortabex.jobs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.util.Arrays;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.models.Company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The later sections of a report, on report 1 of a new diary. */
public class ReportSections2Test extends SectionsSupport {

    @Test
    public void instructionsAreAddedEditedAndDeleted() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.instructions);
        menuAction(detail, R.id.action_new);
        // the row's children: check box, company, description
        tap(part(detail, 0, 2), R.id.text_value);
        enterText("Close the gate");

        assertEquals("Close the gate", dbValue("SELECT description FROM entry_task WHERE entry_id = 1 AND type = 1"));
        detail = reopen(report, detail, R.string.instructions);
        assertTrue(shows(part(detail, 0, 2), "Close the gate"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_task"));
    }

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
        rowAt(listOf(section(detail)), 0).findViewById(R.id.button_toggle).performClick();
        idle();

        assertEquals("true", dbValue("SELECT construction_material_sample FROM entry WHERE id = 1"));
        detail = reopen(report, detail, R.string.testspecimen_menu);
        assertTrue(((ToggleButton) rowAt(listOf(section(detail)), 0).findViewById(R.id.button_toggle)).isChecked());
    }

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
        idle();
        tap(duration, R.id.button_save);
        tap(dialogFragmentView(detail, "ReportMachineElementFragment"), R.id.button_save);

        assertEquals(Arrays.asList("Excavator", "150"), dbRows("SELECT equipment, operating_time FROM entry_equipment WHERE entry_id = 1").get(0));
        detail = reopen(report, detail, R.string.machines);
        assertTrue(shows(rowAt(listOf(section(detail)), 0), "Excavator"));

        deleteRows(detail, section(detail), 0);
        assertEquals("0", dbValue("SELECT COUNT(*) FROM entry_equipment"));
    }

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

    private static void pickTime(View row, int hour, int minute) {
        tap(row);
        Dialog dialog = latestDialog();
        TimePicker picker = findView(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Child {@code index} of list row {@code position}, for elements that read their parts by position. */
    private static View part(BuilderReportDetailActivity detail, int position, int index) {
        return ((ViewGroup) rowAt(listOf(section(detail)), position)).getChildAt(index);
    }
}
