/*
 * Builds one HTML string from stored construction report entries by filling %TOKEN% placeholders
 * in HTML template files read from the app's assets. getHtml loads the selected reports, sorts
 * them by report number and appends one block per report; getBuilderReportHtml builds that block
 * in a fixed section order, querying SqlManager for each section and handing the rows to a section
 * builder. Most list sections follow one pattern: a container template, a "1" template for the
 * first row that carries the section label, a "2" template for the following rows, and an empty
 * string when there are no rows. Shared state is limited to the Context used for localized strings
 * and the list of entry ids given at construction.
 */
package de.dortabex.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.persistence.SqlManager;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 *
 * Exports data from DB tables to a HTML-string.
 *
 */
public class HtmlExporter {

    /**
     * Used for every localized label through getString and for the formatted photo-count
     * resources. Templates are not read through this field but through AppContext.getContext().
     */
    private Context context;
    /**
     * Ids of the entries to export. Each id is loaded and rendered separately, so an id listed
     * twice produces two identical report blocks in the output.
     */
    private ArrayList<Integer> selectedBuilderReportEntryIds;

    /**
     * Both arguments are stored as given. The list is not copied, so changes the caller makes to
     * it before getHtml runs are seen by the export.
     */
    public HtmlExporter(Context pContext, ArrayList<Integer> pSelectedBuilderReportEntryIds) {
        context = pContext;
        selectedBuilderReportEntryIds = pSelectedBuilderReportEntryIds;
    }

    /**
     * Returns the concatenated HTML of all selected reports, or an empty string when the id list
     * is empty. Each report block starts with the bodystart template and ends with the bodyend
     * template, so several reports give several such pairs in one string. The flag is passed down
     * to the photo query and limits the image section to selected pictures when true.
     */
    public String getHtml(boolean pSelectedPicturesOnly) {
        //entries to Arraylist
        ArrayList<BuilderReport> builderReportArrayList = new ArrayList<>();

        for (Integer entryID : selectedBuilderReportEntryIds) {
            // The objects loaded here serve only for sorting; getBuilderReportHtml loads each
            // report again by its id, so every report is read from the database twice.
            builderReportArrayList.add(SqlManager.getInstance().getBuilderReport(entryID));
        }

        //sort ArrayList
        Collections.sort(builderReportArrayList, new BuilderReportComparator());

        //html
        String html = "";
        // After sorting, reports are in case-insensitive text order of their numbers, not numeric
        // order: numbers "9" and "10" come out as "10" then "9", and "b-2" and "A-1" come out as
        // "A-1" then "b-2".
        for (BuilderReport builderReport : builderReportArrayList) {
            // Each block is rendered from its id alone; the flag decides whether all photos or
            // only selected ones are listed at the end of the block.
            html += getBuilderReportHtml(builderReport.getId(), pSelectedPicturesOnly);
        }

        // An empty id list leaves html empty, so the caller receives "" rather than a document
        // with an empty body.
        return html;
    }

    /**
     * Builds the complete block for one report in a fixed order: body start, header line, weather
     * and attendees, workforces, then the remaining sections, images and body end. Every section
     * builder returns an empty string when it has no data, so absent sections disappear without
     * leaving headings. The building title and creator come from the first "dcr" row matching "id
     * > 0", so they are the same for every report in one export.
     */
    private String getBuilderReportHtml(int reportId, boolean pSelectedPicturesOnly) {
        //Building title
        String dcrName = SqlManager.getInstance().selectSingleValue("dcr", "name", "id > 0");

        //Creator
        String creator = SqlManager.getInstance().selectSingleValue("dcr", "headline_left", "id > 0");

        //General data
        BuilderReport builderReport = SqlManager.getInstance().getBuilderReport(reportId);

        //Entry number and entry time
        ReportDayData reportDayData = SqlManager.getInstance().getReportDayData(reportId);

        //User id
        String userId = reportDayData.getUserID();
        // A missing user id is turned into an empty string so the entry number is not suffixed and
        // the text "null" cannot be appended.
        if (userId == null) {
            userId = "";
        }

        // Output is assembled by appending each section's HTML in the order the report should
        // read; moving a call moves that section in the document.
        String html = "";
        html += bodyStart(dcrName);

        //Time of building inspection
        String inspectionDateAndInspectionTimeStr = DateHelper.getDateString(reportDayData.getInspectionDate(), "dd.MM.yyyy") + " ";

        // The time range is added only when both ends are set. With from 07:30 and to 16:00 the
        // text becomes "<date> 07:30-16:00 " followed by the o'clock string; with either end
        // missing it stays "<date> " with a trailing space.
        if (reportDayData.getInspectionTimeFrom() != null && reportDayData.getInspectionTimeTo() != null) {
            String inspectionTimeFromStr = DateHelper.getDateString(reportDayData.getInspectionTimeFrom(), "HH:mm") + "-";
            String inspectionTimeToStr = DateHelper.getDateString(reportDayData.getInspectionTimeTo(), "HH:mm") + " ";

            inspectionDateAndInspectionTimeStr += inspectionTimeFromStr + inspectionTimeToStr + getString(R.string.export_html_oclock);
        }

        //entry number
        String entryNumber = builderReport.getNumber().trim();
        // The user id, when present, is joined with a hyphen after the trimmed report number:
        // number " 12 " and user id "7" give "12-7"; an empty user id leaves "12".
        if (userId != null && userId.length() > 0) {
            entryNumber = entryNumber + "-" + userId;
        }

        // Center and right header fields are passed as empty strings. The report counts as locked
        // only when getLocked() returns exactly 1; any other value is treated as unlocked and adds
        // the extra header text.
        html += headerLine(creator, "", "", entryNumber, inspectionDateAndInspectionTimeStr, builderReport.getLocked() == 1);

        //npc = no photo comment
        String weatherStringNPC = "";

        //part 1 - weather
        if (reportDayData.getWeather() != null && !reportDayData.getWeather().equals("")) {
            // Weather parts are joined with ", " only between non-empty parts, so no leading or
            // doubled separators appear. Weather "sunny", empty rain, wind "light" and temperature
            // 18 give "sunny, light, <temperature label>: 18<suffix>".
            weatherStringNPC += reportDayData.getWeather();
        }

        //part 2 - rain
        if (reportDayData.getRain() != null && !reportDayData.getRain().equals("")) {
            // The separator check is repeated before each part because any earlier part may have
            // been empty.
            if (!weatherStringNPC.equals(""))
                weatherStringNPC += ", ";
            weatherStringNPC += (reportDayData.getRain());
        }

        //part 3 - wind
        if (reportDayData.getWind() != null && !reportDayData.getWind().equals("")) {
            if (!weatherStringNPC.equals(""))
                weatherStringNPC += ", ";
            weatherStringNPC += reportDayData.getWind();
        }

        //part 4 - temperature
        if (reportDayData.getTemperature() != 0) {
            // A temperature of exactly 0 is treated as not entered and is left out of the weather
            // text.
            if (!weatherStringNPC.equals(""))
                weatherStringNPC += ", ";
            // Label, colon, value and unit suffix are appended separately; 21 becomes
            // "<temperature label>: 21<temperature suffix>".
            weatherStringNPC += getString(R.string.export_html_temperature);
            weatherStringNPC += ": ";
            weatherStringNPC += String.valueOf(reportDayData.getTemperature());
            weatherStringNPC += getString(R.string.temperature_suffix);
        }

        //part 5 - air humidity
        if (reportDayData.getHumidity() != 0) {
            // A humidity of exactly 0 is treated as not entered; 65 becomes "<humidity label>:
            // 65%".
            if (!weatherStringNPC.equals(""))
                weatherStringNPC += ", ";
            weatherStringNPC += getString(R.string.export_html_air_humidity);
            weatherStringNPC += ": ";
            weatherStringNPC += String.valueOf(reportDayData.getHumidity());
            weatherStringNPC += "%";
        }

        //part 6 - measure time
        String timeString = "";
        // The measure time is kept apart from the weather text and goes into its own placeholder;
        // with 09:15 it reads "<at> 09:15 <o'clock>", and it stays empty when no time is stored.
        if (reportDayData.getMeasureTime() != null) {
            timeString += (getString(R.string.export_html_at) + " " + DateHelper.getDateString(reportDayData.getMeasureTime(), "HH:mm") + " " + getString(R.string.export_html_oclock));
        }

        //weather and attendee
        html += weatherAndAttendee(weatherStringNPC, timeString,
                SqlManager.getInstance().getReportAttendees(reportId));

        //workforces and timeRecords
        html += workforces(SqlManager.getInstance().getReportWorkforces(reportId));

        //effort state
        html += progress(SqlManager.getInstance().getReportEffortState(reportId));

        //acceptances
        html += acceptances(SqlManager.getInstance().getReportAcceptances(reportId));

        //special incidents
        html += specialIncidents(SqlManager.getInstance().getSpecialIncidents(reportId));

        //building measures
        html += buildingMeasures(SqlManager.getInstance().getReportBuildingMeasures(reportId));

        //instructions
        html += instructions(SqlManager.getInstance().getReportInstructions(reportId));

        //interventions
        html += interventions(SqlManager.getInstance().selectSingleValue("entry", "interventions", "id = " + String.valueOf(reportId)));

        //deficiencies
        html += deficiencies(SqlManager.getInstance().getReportDeficiencies(reportId));

        //general deficiencies
        html += generalDeficiencies(SqlManager.getInstance().selectSingleValue("entry", "deficiencies", "id = " + String.valueOf(reportId)));

        //delays
        html += delays(SqlManager.getInstance().getReportDelays(reportId));

        //obstructions
        html += obstructions(SqlManager.getInstance().getReportObstructions(reportId));

        //concerns
        html += concerns(SqlManager.getInstance().getReportConcerns(reportId));

        //extraOrders
        html += extraOrders(SqlManager.getInstance().getReportExtraOrders(reportId));

        //checkups
        html += checkups(SqlManager.getInstance().selectSingleValue("entry", "tests", "id = " + String.valueOf(reportId)));

        //phone notices
        html += phoneNotices(SqlManager.getInstance().getReportTelephoneNotices(reportId));

        //other notices
        html += otherNotices(SqlManager.getInstance().selectSingleValue("entry", "notice", "id = " + String.valueOf(reportId)));

        //materials
        html += materials(SqlManager.getInstance().getReportMaterials(reportId));

        //constructionMaterialSamples
        boolean constructionMaterialSamplesCreated = Boolean.parseBoolean(SqlManager.getInstance().selectSingleValue("entry", "construction_material_sample", "id = " + String.valueOf(reportId)));
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // stored value, including null or "1", yields false and the section is omitted.
        html += testSpecimen(constructionMaterialSamplesCreated);

        //scheduled deliveries
        html += plans(SqlManager.getInstance().getReportPlans(reportId));

        //equipments
        html += machines(SqlManager.getInstance().getReportMachines(reportId));

        //images
        html += images(SqlManager.getInstance().getAllReportPhotos(reportId, pSelectedPicturesOnly), escapeHtml(builderReport.getNumber()));

        //body end
        html += bodyEnd();

        // The block ends with the body end template, so each report is closed before the next
        // one's body start is appended by getHtml.
        return html;
    }

    /**
     * Builds the photo list for one report, one image1 template per photo, with a caption of up to
     * five lines: a file-style name, the comment or linked deficiency description, the title, the
     * weekday date and the company. Counters run separately per photo type, so photos of types 2,
     * 1, 2 are numbered deficiency 1, effort state 1, deficiency 2. An empty list gives an empty
     * string, so the section heading disappears too.
     */
    private String images(ArrayList<ReportPhoto> reportPhotos, String builderReportNumber) {
        if (reportPhotos.size() == 0)
            return "";

        //Initialize html
        String imagesHtml = getTemplateHtml("images.htm");

        //Replace container tags and create containers/image1s
        String image1sStr = "";
        // The heading is replaced once on the container; the per-photo captions are collected in
        // image1sStr and inserted into %IMAGES% at the end.
        imagesHtml = imagesHtml.replace("%IMAGES_HEADER%", getString(R.string.export_html_photos_title));

        //Replace image tags and create pictures/headlines

        String title = "";

        // One running counter per photo type 1 to 5; each is increased only when a photo of its
        // type is met, so numbering follows list order within each type.
        int photoNumberOfEffortState = 0;
        int photoNumberOFDeficiency = 0;
        int photoNumberOfObstruction = 0;
        int photoNumberOfConstructionMeasure = 0;
        int photoNumberOfMaterial = 0;

        // Photos are processed in the order the query returns them, which sets the numbers given
        // in the caption names.
        for (int i = 0; i < reportPhotos.size(); i++) {
            ReportPhoto reportPhoto = reportPhotos.get(i);

            // A fresh copy of the per-photo template is read from assets for every photo because
            // each copy has its own %IMAGE_TEXT% replaced.
            String image1Str = getTemplateHtml("image1.htm");

            //line1 - photo number
            String photoNumberLine = "";
            //type 1: effort state
            if (reportPhoto.getType() == 1) {
                photoNumberOfEffortState++;
                // The name line has the form "<builderreport>_<number>_<effortstate>_<n>.jpg"; for
                // the third effort state photo of report 12 the last part is "_3.jpg". The report
                // number was already escaped by the caller.
                photoNumberLine = getString(R.string.builderreport) + "_" + builderReportNumber + "_"
                        + getString(R.string.effortstate) + "_"
                        + String.valueOf(photoNumberOfEffortState) + ".jpg";
            }

            //type 2: deficiency
            if (reportPhoto.getType() == 2) {
                // Types are checked with separate ifs, but a photo has one type, so at most one
                // branch builds the name; a type outside 1 to 5 leaves the name line empty.
                photoNumberOFDeficiency++;
                photoNumberLine = photoNumberLine + getString(R.string.builderreport) + "_" + builderReportNumber + "_"
                        + getString(R.string.export_html_deficiency_title) + "_";
                photoNumberLine = photoNumberLine + String.valueOf(photoNumberOFDeficiency) + ".jpg";
            }

            //type 3: obstruction
            if (reportPhoto.getType() == 3) {
                photoNumberOfObstruction++;
                photoNumberLine = photoNumberLine + getString(R.string.builderreport) + "_" + builderReportNumber + "_"
                        + getString(R.string.export_html_obstructions_title) + "_";
                photoNumberLine = photoNumberLine + String.valueOf(photoNumberOfObstruction) + ".jpg";
            }

            //type 4: construction measure
            if (reportPhoto.getType() == 4) {
                photoNumberOfConstructionMeasure++;
                photoNumberLine = photoNumberLine + getString(R.string.builderreport) + "_" + builderReportNumber + "_"
                        + getString(R.string.export_html_constructionmeasures_title) + "_";
                photoNumberLine = photoNumberLine + String.valueOf(photoNumberOfConstructionMeasure) + ".jpg";
            }

            //type 5: material
            if (reportPhoto.getType() == 5) {
                photoNumberOfMaterial++;
                photoNumberLine = photoNumberLine + getString(R.string.builderreport) + "_" + builderReportNumber + "_"
                        + getString(R.string.export_html_materials_title) + "_";
                photoNumberLine = photoNumberLine + String.valueOf(photoNumberOfMaterial) + ".jpg";
            }

            // The line break follows the name only when a name was built, so a photo of an unknown
            // type starts its caption directly with the comment line.
            if (!photoNumberLine.equals(""))
                photoNumberLine = photoNumberLine + "<br />";
            title = photoNumberLine;

            //line2 - comment

            //if deficiency then show description instead of photo comment
            if (reportPhoto.getType() == 2 && reportPhoto.getRelation_id() > 0) {
                // A deficiency photo linked to a deficiency (relation id above 0) shows that
                // deficiency's description instead of the photo comment. If no deficiency of the
                // photo's entry has the matching id, no comment line is written at all.
                ReportDeficiency reportDeficiency = null;

                // The deficiency list of the photo's entry is queried again for every such photo,
                // not cached between photos.
                for (ReportDeficiency rD :
                        SqlManager.getInstance().getReportDeficiencies(reportPhoto.getBuildersEntryId())) {

                    // Matching is by deficiency id; every matching entry appends its escaped
                    // description followed by a line break.
                    if (rD.getId() == reportPhoto.getRelation_id()) {
                        reportDeficiency = rD;

                        title = title + escapeHtml(reportDeficiency.getDescription());
                        title = title + "<br />";
                    }
                }
            } else {
                // Photos of other types, and deficiency photos without a relation id, use their
                // own comment. The line break is added even for an empty comment, so an empty
                // comment leaves a blank caption line.
                String photoCommentLine = escapeHtml(reportPhoto.getComment());
                title = title + photoCommentLine;
                title = title + "<br />";
            }

            //line3 - title
            String titleLine = escapeHtml(reportPhoto.getTitle());
            // The title is escaped before being added; the following break is added only for a
            // non-empty title.
            title = title + titleLine;
            if (!reportPhoto.getTitle().equals(""))
                title = title + "<br />";

            //line 4 - date
            String dateLine = extendedDateFormat(reportPhoto.getDate());
            // extendedDateFormat returns "" for a null date, so neither date text nor line break
            // is added for photos without a date.
            title = title + dateLine;
            if (!extendedDateFormat(reportPhoto.getDate()).equals(""))
                title = title + "<br />";

            //line 5 - company
            if (reportPhoto.getCompany() != null) {
                // The company line is formatted by CompanyOutputFormat in company style and added
                // only when the photo has a company; the break follows only non-empty text.
                String categoryLine = CompanyOutputFormat.getCompanyString(reportPhoto.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
                title = title + categoryLine;
                if (!categoryLine.equals(""))
                    title = title + "<br />";
            }

            //Replace "title" in "image1Str"
            image1Str = image1Str.replace("%IMAGE_TEXT%", title);

            //Add image1Str to image1s
            image1sStr += image1Str;
        }

        //Add image1s to images
        return imagesHtml.replace("%IMAGES%", image1sStr);
    }

    /**
     * Builds the equipment section. Operating and down times are minute counts; their totals over
     * all machines appear only in the first row, which uses the equipment1 template with the label
     * and sums, while later rows use equipment2. Each row lists name, company, operating zone, a
     * comma-separated time line, down time reasons and a note. An empty list gives an empty
     * string.
     */
    private String machines(ArrayList<ReportMachine> reportMachines) {
        if (reportMachines.size() == 0)
            return "";

        //Initialize html
        String machinesHtml = getTemplateHtml("equipments.htm");

        //Replace container tags and create containers/equipment1s

        int operationTimesSumOfAllMachines = operatingTimeOfMachines(reportMachines);
        // Totals are computed before the loop because only the first row's template shows them.
        int downTimeSumOfAllMachines = downTimeOfMachines(reportMachines);

        //Replace equipment tags and create equipments/equipment2s
        String equipments = "";
        for (int i = 0; i < reportMachines.size(); i++) {
            ReportMachine machine = reportMachines.get(i);

            //Create equipment2s
            String equipment2Str = getTemplateHtml("equipment2.htm");

            // For the first machine the equipment2 copy read above is replaced by the equipment1
            // template, which also carries the label and the two sum placeholders.
            if (i == 0) {
                equipment2Str = getTemplateHtml("equipment1.htm");

                //operation times
                String operationTimesSumString = "";
                // A total is shown only when positive; 150 minutes give "<operating times label>:
                // 02:30 <hours>".
                if (operationTimesSumOfAllMachines > 0)
                    operationTimesSumString = (
                            getString(R.string.export_html_equipment_operationtimes) + ": " +
                                    timePeriodFormat(operationTimesSumOfAllMachines) + " " + getString(R.string.export_html_hours));

                //down times
                String downTimesSumString = "";
                if (downTimeSumOfAllMachines > 0)
                    downTimesSumString = (
                            getString(R.string.export_html_equipment_downtimes) + ": " +
                                    timePeriodFormat(downTimeSumOfAllMachines) + " " + getString(R.string.export_html_hours));


                equipment2Str = equipment2Str.replace("%EQUIPMENTS_LABEL%", getString(R.string.export_html_equipment_title))
                        .replace("%SUM_OPERATING_TIME%", operationTimesSumString)
                        .replace("%SUM_DOWN_TIME%", downTimesSumString);
            }

            // %HOURS% is replaced in every row, so both templates may contain it.
            equipment2Str = equipment2Str.replace("%HOURS%", getString(R.string.export_html_hours));

            // The equipment name is escaped; the company text below is inserted as
            // CompanyOutputFormat returns it.
            equipment2Str = equipment2Str.replace("%EQUIPMENT%", escapeHtml(machine.getEquipment()));

            if (machine.getCompany() != null) {
                equipment2Str = equipment2Str.replace("%EQUIPMENT_COMPANY%", CompanyOutputFormat.getCompanyString(machine.getCompany(),
                        CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
            } else {
                equipment2Str = equipment2Str.replace("%EQUIPMENT_COMPANY%", "");
            }

            equipment2Str = equipment2Str.replace("%OPERATING_ZONE%", escapeHtml(machine.getOperatingZone()));

            //entry time
            String entryTimeString = "";

            // Each time part ends with ", " so parts can be appended in any combination; a
            // trailing separator is stripped after all parts are added.
            if (!DateHelper.getDateString(machine.getEntryTime(), "HH:mm").equals(""))
                entryTimeString = (getString(R.string.export_html_equipment_access) + " " + DateHelper.getDateString(machine.getEntryTime(), "HH:mm") + ", ");

            //exit time
            if (!DateHelper.getDateString(machine.getExitTime(), "HH:mm").equals(""))
                entryTimeString += (getString(R.string.export_html_equipment_leaving) + " " + DateHelper.getDateString(machine.getExitTime(), "HH:mm") + ", ");

            //down time
            int downTime = machine.getDownTime();
            // DateHelper.getTimeFromMinutes returns an array whose first two elements are
            // formatted as two-digit hour and minute fields; "00:00" means no down time and that
            // part is skipped.
            String downTimeString = String.format(Locale.GERMAN, "%02d", DateHelper.getTimeFromMinutes(downTime)[0]) + ":" +
                    String.format(Locale.GERMAN, "%02d", DateHelper.getTimeFromMinutes(downTime)[1]);

            // Only a non-zero down time adds the hold-up part, followed by the hours label.
            if (!downTimeString.equals("00:00")) {
                entryTimeString += (getString(R.string.export_html_equipment_holdup) + " " + downTimeString + " " + getString(R.string.export_html_hours) + ", ");
            }

            //operation time
            int operationTime = machine.getOperatingTime();
            // Formatted the same way as the down time; a zero operating time yields "00:00" and is
            // left out.
            String operationTimeString = String.format(Locale.GERMAN, "%02d", DateHelper.getTimeFromMinutes(operationTime)[0]) + ":" +
                    String.format(Locale.GERMAN, "%02d", DateHelper.getTimeFromMinutes(operationTime)[1]);

            if (!operationTimeString.equals("00:00")) {
                entryTimeString += (getString(R.string.operationtimes) + ": " + operationTimeString + " " + getString(R.string.export_html_hours) + ", ");
            }

            //effort time = operation time minus down time
            int effortTime = machine.getOperatingTime() - machine.getDownTime();
            // Effort time is operating time minus down time in minutes, printed with
            // timePeriodFormat; operating 480 and down 60 give 420, shown as "07:00". This part
            // has no trailing separator.
            if (effortTime != 0) {
                entryTimeString += (getString(R.string.export_html_equipment_efforttime) + ": " + timePeriodFormat(effortTime) + " " + getString(R.string.export_html_hours));
            }

            //remove ", " from end of entryTimeString
            if (entryTimeString.length() >= 2 && entryTimeString.endsWith(", "))
                entryTimeString = entryTimeString.substring(0, entryTimeString.length() - 2);

            // By now the trailing ", " left by the last part has been removed; entry 07:00 and
            // exit 15:00 alone give "<access> 07:00, <leaving> 15:00".
            equipment2Str = equipment2Str.replace("%TIME_STRING%", entryTimeString);

            //down time reasons
            if (machine.getDownTimeReasons().equals("")) {
                // Empty reasons blank both the label and the value so no orphan label remains in
                // the row.
                equipment2Str = equipment2Str.replace("%DOWN_TIME_REASONS_LABEL%", "")
                        .replace("%DOWN_TIME_REASONS%", "");
            } else {
                equipment2Str = equipment2Str.replace("%DOWN_TIME_REASONS_LABEL%", getString(R.string.export_html_equipment_holdup_reasons))
                        .replace("%DOWN_TIME_REASONS%", escapeHtml(machine.getDownTimeReasons()));
            }

            //notice
            if (machine.getComment().equals("")) {
                // The note follows the same rule: label and text appear together or not at all.
                equipment2Str = equipment2Str.replace("%NOTICE_LABEL%", "")
                        .replace("%NOTICE%", "");
            } else {
                equipment2Str = equipment2Str.replace("%NOTICE_LABEL%", getString(R.string.export_html_equipment_note))
                        .replace("%NOTICE%", escapeHtml(machine.getComment()));
            }

            //Add equipment2s to equipments
            equipments += equipment2Str;
        }

        //Add equipments to equipments
        machinesHtml = machinesHtml.replace("%EQUIPMENTS%", equipments);
        // Rows are joined in list order into %EQUIPMENTS% of the container template.
        return machinesHtml;
    }

    /**
     * Builds the scheduled delivery section: the first row uses scheduleddelivery1 with the
     * section label, later rows scheduleddelivery2. Each row shows escaped number and index, a
     * weekday date, the receiving company in person style with its "delivered to" label, the
     * comment and the document. An empty list gives an empty string.
     */
    private String plans(ArrayList<ReportPlan> reportPlans) {
        if (reportPlans.size() == 0)
            return "";

        //Initialize html
        String plansHtml = getTemplateHtml("scheduleddeliveries.htm");

        //Replace container tags and create containers/scheduledDelivery1s

        //Replace entry tags and create entries/scheduledDelivery2s
        String scheduledDeliveries = "";
        for (int i = 0; i < reportPlans.size(); i++) {
            ReportPlan report = reportPlans.get(i);

            String scheduledDelivery2Str = getTemplateHtml("scheduleddelivery2.htm");

            if (i == 0) {
                scheduledDelivery2Str = getTemplateHtml("scheduleddelivery1.htm");
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_LABEL%", getString(R.string.export_html_plans_title));
            }

            // Number and index are escaped; the date uses extendedDateFormat, so a missing date
            // leaves the placeholder empty.
            scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_NUMBER%", escapeHtml(report.getDeliveryNumber())).replace("%SCHEDULED_DELIVERY_INDEX%", escapeHtml(report.getDeliveryIndex()))
                    .replace("%SCHEDULED_DELIVERY_DATE%", extendedDateFormat(report.getDeliveryDate()));

            if (report.getCompany() != null) {
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_COMPANY%", CompanyOutputFormat.getCompanyString(report.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
                // The "delivered to" label appears only together with a company, so a row without
                // a company shows neither.
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%DELIVERED_TO_LABEL%", getString(R.string.export_html_plans_deliveredto));
            } else {
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_COMPANY%", "");
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%DELIVERED_TO_LABEL%", "");
            }

            //Replace comment tags
            scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_COMMENT%", escapeHtml(report.getComment()));

            //Replace document tags
            if (report.getDocument() != null) {
                // A missing document leaves its placeholder empty.
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_DOCUMENT%", escapeHtml(report.getDocument()));
            } else {
                scheduledDelivery2Str = scheduledDelivery2Str.replace("%SCHEDULED_DELIVERY_DOCUMENT%", "");
            }
            //add scheduledDelivery2 to scheduledDeliveries
            scheduledDeliveries += scheduledDelivery2Str;
        }

        //add scheduledDeliveries to containers
        plansHtml = plansHtml.replace("%SCHEDULED_DELIVERIES%", scheduledDeliveries);

        // Rows are joined in list order into %SCHEDULED_DELIVERIES%.
        return plansHtml;
    }

    //Generates HTML for given material_samples
    private String testSpecimen(boolean constructionMaterialSamplesCreated) {
        // The construction material sample section appears only when the stored flag parsed to
        // true.
        if (!constructionMaterialSamplesCreated)
            return "";

        //html
        String constructionMaterialSamplesHtml = getTemplateHtml("constructionmaterialsample.htm");
        // Label and "created" text are filled from resources; no database values are inserted
        // here.
        constructionMaterialSamplesHtml = constructionMaterialSamplesHtml.replace("%CONSTRUCTION_MATERIAL_SAMPLE_LABEL%", getString(R.string.export_html_materials_testspecimen_title));
        if (constructionMaterialSamplesCreated) {
            constructionMaterialSamplesHtml = constructionMaterialSamplesHtml.replace("%CONSTRUCTION_MATERIAL_SAMPLE%", getString(R.string.export_html_materials_testspecimen_created));
        } else {
            constructionMaterialSamplesHtml = constructionMaterialSamplesHtml.replace("%CONSTRUCTION_MATERIAL_SAMPLE%", getString(R.string.export_html_materials_testspecimen_notcreated));
        }

        // Returned as one block placed between the materials and the scheduled deliveries.
        return constructionMaterialSamplesHtml;
    }

    //Generates HTML for given materials
    private String materials(ArrayList<ReportMaterial> materials) {
        // Builds the materials section. Each row is one sentence-like string of the non-empty
        // parts joined with ", ". The first row uses material1 with the label and a count of type
        // 5 photos of the first material's entry; later rows use material2. An empty list gives an
        // empty string.
        if (materials.size() == 0)
            return "";

        //Initialize html
        String materialsHtml = getTemplateHtml("materials.htm");

        //Replace material tags and create materials/material2s
        String materialsStr = "";
        for (int i = 0; i < materials.size(); i++) {
            ReportMaterial material = materials.get(i);

            //Create material2s
            String material2Str = getTemplateHtml("material2.htm");
            if (i == 0) {
                material2Str = getTemplateHtml("material1.htm");
                material2Str = material2Str.replace("%MATERIALS_LABEL%", getString(R.string.export_html_materials_title));

                /**
                 *
                 * Right part of headline - attached photos of materials.
                 *
                 */
                if (imagesAvailable(material.getBuildersEntryId(), 5)) {
                    // imagesAvailable only checks that at least one matching photo id exists; the
                    // list is then loaded to count the photos.
                    ArrayList<ReportPhoto> materialPhotos = SqlManager.getInstance().getReportPhotos(material.getBuildersEntryId(), 5);

                    /**
                     *
                     * The text suffix.
                     *
                     */
                    String photoAmountStr = "";
                    if (materialPhotos != null) {
                        // The count is kept as text so the plural resource can be formatted with
                        // it; a null list leaves it empty.
                        photoAmountStr += materialPhotos.size();
                    }

                    String text = context.getString(R.string.export_html_additionalphotos, photoAmountStr);

                    // A count of exactly "1" switches to the singular resource; 3 photos use the
                    // plural resource formatted with "3".
                    if (photoAmountStr.equalsIgnoreCase("1")) {
                        text = context.getString(R.string.export_html_additionalphotos_single, photoAmountStr);
                    }

                    material2Str = material2Str.replace("%SUBTITLE_FOTO%", text);
                } else {
                    material2Str = material2Str.replace("%SUBTITLE_FOTO%", "");
                }
            }

            //Replace material2 tags
            String materialStr = "";

            //material part
            if (material.getMaterial() != null && !material.getMaterial().equals("")) {
                // Parts are added in a fixed order (material, quantity, company, process,
                // temperature, conditions, workflow, note, document), each only when set, with ",
                // " only between parts.
                materialStr += escapeHtml(material.getMaterial());
            }

            //quantity part
            if (material.getUnit() != null && !material.getUnit().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                // The quantity is printed only when a unit is set and uses two decimals with
                // German formatting: material "Concrete", quantity 2.5 and unit "m3" give
                // "Concrete, 2,50 m3". A quantity of 0 with a unit prints "0,00".
                materialStr += String.format(Locale.GERMAN, "%.2f", material.getQuantity()) + " " + escapeHtml(material.getUnit());
            }

            //company part
            if (material.getCompany() != null) {
                // The company is formatted in company style and prefixed with the "of company"
                // label.
                String companyString = CompanyOutputFormat.getCompanyString(material.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += getString(R.string.export_html_materials_ofcompany) + " " + companyString;
            }

            //process part
            if (material.getProcess() != null && !material.getProcess().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += escapeHtml(material.getProcess());
            }

            //temperature part
            if (material.getTemperature() != 0) {
                // A temperature of exactly 0 is treated as not entered; 12 gives "<temperature
                // label> 12<temperature suffix>".
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += getString(R.string.export_html_materials_temperature) + " " + String.valueOf(material.getTemperature()) + getString(R.string.temperature_suffix);
            }

            //Conditions
            if (material.getConditions() != null && !material.getConditions().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += getString(R.string.export_html_materials_conditions) + " " + escapeHtml(material.getConditions());
            }

            //Workflow
            if (material.getWorkflow() != null && !material.getWorkflow().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += getString(R.string.export_html_materials_workflow) + " " + escapeHtml(material.getWorkflow());
            }

            //note part
            if (material.getNote() != null && !material.getNote().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += escapeHtml(material.getNote());
            }

            //document part
            if (material.getDocument() != null && !material.getDocument().equals("")) {
                if (!materialStr.equals(""))
                    materialStr += ", ";
                materialStr += escapeHtml(material.getDocument());
            }

            // The assembled text replaces %MATERIAL% as one line; an all-empty material leaves an
            // empty row.
            material2Str = material2Str.replace("%MATERIAL%", materialStr);

            //Add material2sStr to materials
            materialsStr += material2Str;
        }

        //Add materials to material2s
        materialsHtml = materialsHtml.replace("%MATERIALS%", materialsStr);
        // Rows are joined in list order into %MATERIALS%.
        return materialsHtml;
    }

    //Generates HTML for given other notices
    private String otherNotices(String notice) {
        // The notice is one free-text column of the entry row; null or empty hides the whole
        // section.
        if (notice == null || notice.equals(""))
            return "";

        //Initialize html
        String noticeStr = getTemplateHtml("othernotices.htm");
        noticeStr = noticeStr.replace("%OTHER_NOTICES_LABEL%", getString(R.string.export_html_othernotices_title));
        noticeStr = noticeStr.replace("%OTHER_NOTICES%", escapeHtml(notice));

        // The escaped text fills a single placeholder, with no splitting into rows.
        return noticeStr;
    }

    //Generates HTML for given phoneNotices
    private String phoneNotices(ArrayList<ReportTelephoneNotice> phoneNotices) {
        // Builds the telephone notice section: the first row uses phonenotice1 with the label,
        // later rows phonenotice2, each with company, description and time. An empty list gives an
        // empty string.
        if (phoneNotices.size() == 0)
            return "";

        //Initialize html
        String phoneNoticesStr = getTemplateHtml("phonenotices.htm");

        //Replace container tags and create containers/phoneNotice1s
        String phoneNotice2sStr = "";

        //create phoneNotice2s and replace tags
        for (int i = 0; i < phoneNotices.size(); i++) {
            ReportTelephoneNotice phoneNotice = phoneNotices.get(i);

            //create phoneNotice2
            String phoneNotice2Str = getTemplateHtml("phonenotice2.htm");
            if (i == 0) {
                phoneNotice2Str = getTemplateHtml("phonenotice1.htm");

                //replace containers label
                phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_LABEL%", getString(R.string.export_html_phonenotices_title));
            }

            //replace tags with data
            if (phoneNotice.getCompany() != null) {
                // The company is formatted in company style; without a company its placeholder is
                // emptied.
                phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(phoneNotice.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
            } else {
                phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_COMPANY_NAME%", "");
            }
            phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_DESCRIPTION%", escapeHtml(phoneNotice.getDescription()));

            // Only the clock time of the notice date is shown, for example "14:20 <o'clock>"; the
            // day is not printed.
            if (phoneNotice.getDate() != null) {
                phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_TIME%", DateHelper.getDateString(phoneNotice.getDate(), "HH:mm") + " " + getString(R.string.export_html_oclock));
            } else {
                phoneNotice2Str = phoneNotice2Str.replace("%PHONE_NOTICE_TIME%", "");
            }

            //add phoneNotice2 to phoneNotices
            phoneNotice2sStr += phoneNotice2Str;
        }

        //add phoneNotice1s to containers and return complete HTML
        return phoneNoticesStr.replace("%PHONE_NOTICES%", phoneNotice2sStr);
    }

    //Generates HTML for given checkups
    private String checkups(String checkups) {
        // The text comes from the entry's "tests" column; null or empty hides the section.
        if (checkups == null || checkups.equals(""))
            return "";

        //Initialize html
        String checkupsStr = getTemplateHtml("checkups.htm");
        checkupsStr = checkupsStr.replace("%CHECKUPS_LABEL%", getString(R.string.export_html_checkups_title));
        // The whole text is escaped and inserted as one block.
        checkupsStr = checkupsStr.replace("%CHECKUP%", escapeHtml(checkups));

        //Add checkups to containers and return complete HTML
        return checkupsStr;
    }

    //Generates HTML for given extra orders
    private String extraOrders(ArrayList<ReportExtraOrder> extraOrders) {
        // Builds the extra order section with the usual first-row label pattern; the company is
        // formatted in person style, not company style as in most other sections.
        if (extraOrders.size() == 0)
            return "";

        //Initialize html
        String extraOrdersStr = getTemplateHtml("extraorders.htm");

        //Replace container tags and create containers/extraOrder1s
        String extraOrder2sStr = "";

        //create extraOrder2s and replace tags
        for (int i = 0; i < extraOrders.size(); i++) {
            ReportExtraOrder extraOrder = extraOrders.get(i);

            //create extraOrder2
            String extraOrder2Str = getTemplateHtml("extraorder2.htm");
            if (i == 0) {
                extraOrder2Str = getTemplateHtml("extraorder1.htm");

                //replace containers label
                extraOrder2Str = extraOrder2Str.replace("%EXTRA_ORDERS_LABEL%", getString(R.string.export_html_extraorders_title));
            }

            //replace tags with data
            if (extraOrder.getCompany() != null) {
                extraOrder2Str = extraOrder2Str.replace("%EXTRA_ORDER_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(extraOrder.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
            } else {
                extraOrder2Str = extraOrder2Str.replace("%EXTRA_ORDER_COMPANY_NAME%", "");
            }
            // Only the description is escaped; the company string is inserted as
            // CompanyOutputFormat returns it.
            extraOrder2Str = extraOrder2Str.replace("%EXTRA_ORDER_DESCRIPTION%", escapeHtml(extraOrder.getDescription()));

            //add extraOrder2 to extraOrders
            extraOrder2sStr += extraOrder2Str;
        }

        //add extraOrder1s to containers and return complete HTML
        return extraOrdersStr.replace("%EXTRA_ORDERS%", extraOrder2sStr);
    }

    //Generates HTML for given concerns
    private String concerns(ArrayList<ReportConcern> concerns) {
        // Builds the concerns section: first row concern1 with the label, later rows concern2,
        // each with company in company style and escaped description. An empty list gives an empty
        // string.
        if (concerns.size() == 0)
            return "";

        //Initialize html
        String concernsStr = getTemplateHtml("concerns.htm");

        //Replace container tags and create containers/concern1s
        String concern2sStr = "";

        //create concern2s and replace tags
        for (int i = 0; i < concerns.size(); i++) {
            ReportConcern concern = concerns.get(i);

            //create concern2
            String concern2Str = getTemplateHtml("concern2.htm");
            if (i == 0) {
                concern2Str = getTemplateHtml("concern1.htm");

                //replace containers label
                concern2Str = concern2Str.replace("%CONCERN_LABEL%", getString(R.string.export_html_concerns_title));
            }

            //replace tags with data

            if (concern.getCompany() != null) {
                concern2Str = concern2Str.replace("%CONCERN_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(concern.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
            } else {
                concern2Str = concern2Str.replace("%CONCERN_COMPANY_NAME%", "");
            }

            // Rows are appended in list order into %CONCERNS%.
            concern2Str = concern2Str.replace("%CONCERN_DESCRIPTION%", escapeHtml(concern.getDescription()));

            //add concern2 to concerns
            concern2sStr += concern2Str;
        }

        //add concern1s to containers and return complete HTML
        return concernsStr.replace("%CONCERNS%", concern2sStr);
    }

    //Generates HTML for given obstructions
    private String obstructions(ArrayList<ReportObstruction> obstructions) {
        // Builds the obstructions section. The first row uses obstruction1 with the label and a
        // count of type 3 photos of the first obstruction's entry; every row shows company,
        // description and an optional removal date in "dd.MM.yy" form. An empty list gives an
        // empty string.
        if (obstructions.size() == 0)
            return "";

        //Initialize html
        String obstructionsHtml = getTemplateHtml("obstructions.htm");

        //Replace container tags and create containers/obstruction1s
        String obstruction2s = "";

        //create obstruction2s and replace tags
        for (int i = 0; i < obstructions.size(); i++) {
            ReportObstruction obstruction = obstructions.get(i);

            //create obstruction2
            String obstruction2 = getTemplateHtml("obstruction2.htm");
            if (i == 0) {
                obstruction2 = getTemplateHtml("obstruction1.htm");

                //replace containers label
                obstruction2 = obstruction2.replace("%OBSTRUCTION_LABEL%", getString(R.string.export_html_obstructions_title));

                /**
                 *
                 * Right part of headline - attached photos of obstructions.
                 *
                 */
                if (imagesAvailable(obstruction.getBuildersEntryId(), 3)) {
                    // The count comes from a second query after imagesAvailable found at least one
                    // matching photo.
                    ArrayList<ReportPhoto> obstructionPhotos = SqlManager.getInstance().getReportPhotos(obstruction.getBuildersEntryId(), 3);

                    /**
                     *
                     * The text suffix.
                     *
                     */
                    String photoAmountStr = "";
                    if (obstructionPhotos != null) {
                        photoAmountStr += obstructionPhotos.size();
                    }

                    String text = context.getString(R.string.export_html_additionalphotos, photoAmountStr);

                    // Exactly one photo selects the singular resource; any other count uses the
                    // plural one.
                    if (photoAmountStr.equalsIgnoreCase("1")) {
                        text = context.getString(R.string.export_html_additionalphotos_single, photoAmountStr);
                    }

                    obstruction2 = obstruction2.replace("%SUBTITLE_FOTO%", text);
                } else {
                    obstruction2 = obstruction2.replace("%SUBTITLE_FOTO%", "");
                }
            }

            //replace tags with data
            if (obstruction.getCompany() != null) {
                obstruction2 = obstruction2.replace("%OBSTRUCTION_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(obstruction.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
            } else {
                obstruction2 = obstruction2.replace("%OBSTRUCTION_COMPANY_NAME%", "");
            }

            obstruction2 = obstruction2.replace("%OBSTRUCTION_DESCRIPTION%", escapeHtml(obstruction.getDescription()));

            // The removal label and date appear together only when a date is set.
            if (obstruction.getDate() != null) {
                obstruction2 = obstruction2.replace("%ABOLITION_LABEL%", getString(R.string.export_html_obstructions_abolition_until))
                        .replace("%ABOLITION%", DateHelper.getDateString(obstruction.getDate(), "dd.MM.yy"));
            } else {
                obstruction2 = obstruction2.replace("%ABOLITION_LABEL%", "")
                        .replace("%ABOLITION%", "");
            }

            //add obstruction2 to obstructions
            obstruction2s += obstruction2;
        }

        //add obstruction1s to containers and return complete HTML
        return obstructionsHtml.replace("%OBSTRUCTIONS%", obstruction2s);
    }

    //Generates HTML for given delays
    private String delays(ArrayList<ReportDelay> delays) {
        // Builds the delays section like the obstructions one, but without a photo count; each row
        // has company, description and an optional rework date in "dd.MM.yy" form.
        if (delays.size() == 0)
            return "";

        //Initialize html
        String delaysHtml = getTemplateHtml("delays.htm");

        //Replace container tags and create containers/delay1s
        String delay2s = "";

        //create delay2s and replace tags
        for (int i = 0; i < delays.size(); i++) {
            ReportDelay delay = delays.get(i);

            //create delay2s
            String delay2 = getTemplateHtml("delay2.htm");
            if (i == 0) {
                delay2 = getTemplateHtml("delay1.htm");

                //replace containers label
                delay2 = delay2.replace("%DELAY_LABEL%", getString(R.string.export_html_delays_title));
            }

            //replace tags with data
            if (delay.getCompany() != null) {
                delay2 = delay2.replace("%DELAY_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(delay.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
            } else {
                delay2 = delay2.replace("%DELAY_COMPANY_NAME%", "");
            }

            delay2 = delay2.replace("%DELAY_DESCRIPTION%", escapeHtml(delay.getDescription()));

            // Without a date both the label and the value are emptied so the row shows only
            // company and description.
            if (delay.getDate() != null) {
                delay2 = delay2.replace("%REWORKING_LABEL%", getString(R.string.export_html_delays_reworking_until))
                        .replace("%REWORKING%", DateHelper.getDateString(delay.getDate(), "dd.MM.yy"));
            } else {
                delay2 = delay2.replace("%REWORKING_LABEL%", "")
                        .replace("%REWORKING%", "");
            }

            //add delay2 to delays
            delay2s += delay2;
        }

        //add delay1s to containers and return complete HTML
        return delaysHtml.replace("%DELAYS%", delay2s);
    }

    //Generates HTML for given generalDeficiency
    private String generalDeficiencies(String generalDeficiencies) {
        // The text comes from the entry's "deficiencies" column and is shown as one escaped block;
        // null or empty hides the section.
        if (generalDeficiencies == null || generalDeficiencies.equals(""))
            return "";

        //Initialize html
        String generalDeficienciesStr = getTemplateHtml("generaldeficiency.htm");
        generalDeficienciesStr = generalDeficienciesStr.replace("%GENERAL_DEFICIENCY_LABEL%", getString(R.string.export_html_deficiencygeneral_title));
        generalDeficienciesStr = generalDeficienciesStr.replace("%GENERAL_DEFICIENCY%", escapeHtml(generalDeficiencies));

        //Add generalDeficiencies to containers and return complete HTML
        return generalDeficienciesStr;
    }

    //Generates HTML for given deficiencies
    private String deficiencies(ArrayList<ReportDeficiency> reportDeficiencies) {
        // Builds the deficiency section. The first row uses deficiency1 with the label and a count
        // of type 2 photos of the first deficiency's entry. Every row shows company, description,
        // room name, room book number, a per-deficiency photo note and a removal date.
        if (reportDeficiencies.size() == 0)
            return "";

        if (reportDeficiencies.size() > 0) {
            //Initialize html
            String deficienciesStr = getTemplateHtml("deficiencies.htm");

            //Replace container tags and create containers/deficiency1s
            String deficiency2sStr = "";

            //create deficiency2s and replace tags
            for (int i = 0; i < reportDeficiencies.size(); i++) {
                ReportDeficiency reportDeficiency = reportDeficiencies.get(i);

                //create deficiency2
                String deficiency2Str = getTemplateHtml("deficiency2.htm");
                if (i == 0) {
                    deficiency2Str = getTemplateHtml("deficiency1.htm");

                    //replace containers label
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_LABEL%", getString(R.string.export_html_deficiency_title));

                    /**
                     *
                     * Right part of headline - attached photos of deficiencies.
                     *
                     */
                    if (imagesAvailable(reportDeficiency.getBuildersEntryId(), 2)) {
                        ArrayList<ReportPhoto> deficiencyPhotos = SqlManager.getInstance().getReportPhotos(reportDeficiency.getBuildersEntryId(), 2);

                        /**
                         *
                         * The text suffix.
                         *
                         */
                        String photoAmountStr = "";
                        if (deficiencyPhotos != null) {
                            photoAmountStr += deficiencyPhotos.size();
                        }

                        String text = context.getString(R.string.export_html_additionalphotos, photoAmountStr);

                        if (photoAmountStr.equalsIgnoreCase("1")) {
                            text = context.getString(R.string.export_html_additionalphotos_single, photoAmountStr);
                        }

                        deficiency2Str = deficiency2Str.replace("%SUBTITLE_FOTO%", text);
                    } else {
                        deficiency2Str = deficiency2Str.replace("%SUBTITLE_FOTO%", "");
                    }
                }

                //replace tags with data
                if (reportDeficiency.getCompany() != null) {
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(reportDeficiency.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
                } else {
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_COMPANY_NAME%", "");
                }

                // A text field counts as present when it is not null, not empty and not exactly
                // one space; two spaces still count as present.
                if (reportDeficiency.getDescription() != null && reportDeficiency.getDescription().length() > 0
                        && !reportDeficiency.getDescription().equalsIgnoreCase(" ")) {
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_DESCRIPTION%", escapeHtml(reportDeficiency.getDescription()));

                    // The room book number is shown as " ( A3)" after a room name and as bare "A3"
                    // without one. The description check only decides the description placeholder;
                    // the room handling is the same in both branches.
                    if (reportDeficiency.getRoomname() != null && reportDeficiency.getRoomname().length() > 0
                            && !reportDeficiency.getRoomname().equalsIgnoreCase(" ")) {
                        deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMNAME%", escapeHtml(reportDeficiency.getRoomname()));

                        if (reportDeficiency.getRoombook_number() != null && reportDeficiency.getRoombook_number().length() > 0
                                && !reportDeficiency.getRoombook_number().equalsIgnoreCase(" ")) {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", " ( " + escapeHtml(reportDeficiency.getRoombook_number()) + ")");
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "");
                        }
                    } else {
                        // Without a room name only the plain room book number is shown, without
                        // parentheses.
                        deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMNAME%", "");

                        if (reportDeficiency.getRoombook_number() != null && reportDeficiency.getRoombook_number().length() > 0
                                && !reportDeficiency.getRoombook_number().equalsIgnoreCase(" ")) {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "" + escapeHtml(reportDeficiency.getRoombook_number()));
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "");
                        }
                    }
                } else {
                    // A missing description empties only its own placeholder; room name and number
                    // are still filled below.
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_DESCRIPTION%", "");

                    if (reportDeficiency.getRoomname() != null && reportDeficiency.getRoomname().length() > 0
                            && !reportDeficiency.getRoomname().equalsIgnoreCase(" ")) {
                        deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMNAME%", escapeHtml(reportDeficiency.getRoomname()));

                        if (reportDeficiency.getRoombook_number() != null && reportDeficiency.getRoombook_number().length() > 0
                                && !reportDeficiency.getRoombook_number().equalsIgnoreCase(" ")) {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", " ( " + escapeHtml(reportDeficiency.getRoombook_number()) + ")");
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "");
                        }
                    } else {
                        deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMNAME%", "");

                        if (reportDeficiency.getRoombook_number() != null && reportDeficiency.getRoombook_number().length() > 0
                                && !reportDeficiency.getRoombook_number().equalsIgnoreCase(" ")) {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "" + escapeHtml(reportDeficiency.getRoombook_number()));
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_ROOMBOOK_NUMBER%", "");
                        }
                    }
                }

                // The photo note depends on the deficiency's own image count: 0 gives only "<br
                // />", 1 the singular resource and more the plural one, each followed by "<br />".
                // " - " is put in front when the room book number or room name is non-blank after
                // trimming.
                if (reportDeficiency.getImage_cnt() != 0) {
                    if (reportDeficiency.getImage_cnt() == 1) {
                        if (((reportDeficiency.getRoombook_number() != null)
                                && (reportDeficiency.getRoombook_number().trim().length() > 0))
                                || ((reportDeficiency.getRoomname() != null)
                                && (reportDeficiency.getRoomname().trim().length() > 0))) {

                            // The count is formatted into the resource as text; with count 1 and
                            // room "Hall" the result is " - " plus the singular text plus "<br
                            // />".
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_PHOTOS%"
                                    , " - " + context.getString(R.string.export_html_photo_appendix_single
                                            , "" + (reportDeficiency.getImage_cnt() > 0 ? reportDeficiency.getImage_cnt() : 0)) + "<br />");
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_PHOTOS%"
                                    , context.getString(R.string.export_html_photo_appendix_single
                                            , "" + (reportDeficiency.getImage_cnt() > 0 ? reportDeficiency.getImage_cnt() : 0)) + "<br />");
                        }
                    } else {
                        if (((reportDeficiency.getRoombook_number() != null)
                                && (reportDeficiency.getRoombook_number().trim().length() > 0))
                                || ((reportDeficiency.getRoomname() != null)
                                && (reportDeficiency.getRoomname().trim().length() > 0))) {

                            // With count 4 and neither room name nor room book number set, the
                            // plural text formatted with "4" is inserted without the " - " prefix.
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_PHOTOS%"
                                    , " - " + context.getString(R.string.export_html_photo_appendix
                                            , "" + (reportDeficiency.getImage_cnt() > 0 ? reportDeficiency.getImage_cnt() : 0)) + "<br />");
                        } else {
                            deficiency2Str = deficiency2Str.replace("%DEFICIENCY_PHOTOS%"
                                    , context.getString(R.string.export_html_photo_appendix
                                            , "" + (reportDeficiency.getImage_cnt() > 0 ? reportDeficiency.getImage_cnt() : 0)) + "<br />");
                        }
                    }
                } else {
                    deficiency2Str = deficiency2Str.replace("%DEFICIENCY_PHOTOS%", "<br />");
                }

                // The removal label is inserted for every row, even when no date is stored; the
                // date is formatted as "dd.MM.yy".
                deficiency2Str = deficiency2Str.replace("%ABOLITION_LABEL%", getString(R.string.export_html_deficiency_abolition_until));
                deficiency2Str = deficiency2Str.replace("%ABOLITION%", DateHelper.getDateString(reportDeficiency.getDate(), "dd.MM.yy"));

                //add deficiency2 to deficiencies
                deficiency2sStr += deficiency2Str;
            }

            //add deficiency2s to containers and return complete HTML
            return deficienciesStr.replace("%DEFICIENCIES%", deficiency2sStr);
        } else {
            return "";
        }
    }

    /**
     * Reports whether at least one photo of the given type exists for the entry by selecting one
     * photo id; an empty result means none.
     */
    private boolean imagesAvailable(int pBuildersEntryId, int pPhotoType) {
        String id = SqlManager.getInstance().selectSingleValue("entry_photo", "id",
                "entry_id = " + String.valueOf(pBuildersEntryId)
                        + " and type = " + String.valueOf(pPhotoType));

        // selectSingleValue returns text, and an empty string is taken as "no row found".
        if (id.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    //Generates HTML interventions
    private String interventions(String paramInterventions) {
        // The text comes from the entry's "interventions" column; null or empty hides the section.
        if (paramInterventions == null || paramInterventions.equals("")) {
            return "";
        }

        String interventionsHtml = getTemplateHtml("interventions.htm");
        interventionsHtml = interventionsHtml.replace("%INTERVENTIONS_LABEL%", getString(R.string.export_html_interventionstructures_title));
        // The escaped text fills the single %INTERVENTIONS% placeholder.
        interventionsHtml = interventionsHtml.replace("%INTERVENTIONS%", escapeHtml(paramInterventions));
        return interventionsHtml;
    }

    //Generates HTML for given instructions
    private String instructions(ArrayList<ReportInstruction> instructions) {
        // Builds the instructions section: first row instruction1 with the label, later rows
        // instruction2, with the company in person style and an escaped description. An empty list
        // gives an empty string.
        if (instructions.size() == 0) {
            return "";
        }
        if (instructions.size() > 0) {
            //Initialize html
            String instructionsHtml = getTemplateHtml("instructions.htm");

            //Replace container tags and create containers/instruction1s
            String instruction2s = "";

            //create instruction2s and replace tags
            for (int i = 0; i < instructions.size(); i++) {
                ReportInstruction instruction = instructions.get(i);

                //create instruction2
                String instruction2 = getTemplateHtml("instruction2.htm");
                if (i == 0) {
                    instruction2 = getTemplateHtml("instruction1.htm");

                    //replace containers label
                    instruction2 = instruction2.replace("%INSTRUCTION_LABEL%", getString(R.string.export_html_instructions_title));
                }

                //replace tags with data
                if (instruction.getCompany() != null) {
                    instruction2 = instruction2.replace("%INSTRUCTION_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(instruction.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
                } else {
                    instruction2 = instruction2.replace("%INSTRUCTION_COMPANY_NAME%", "");
                }

                // Rows are joined in list order into %INSTRUCTIONS%.
                instruction2 = instruction2.replace("%INSTRUCTION_DESCRIPTION%", escapeHtml(instruction.getDescription()));

                //add instruction2 to instructions
                instruction2s += instruction2;
            }

            //add instruction1s to containers and return complete HTML
            return instructionsHtml.replace("%INSTRUCTIONS%", instruction2s);
        } else {
            return "";
        }
    }

    //Generates HTML for given construction measures
    private String buildingMeasures(ArrayList<ReportBuildingMeasure> buildingMeasures) {
        // Builds the construction measure section. The first row uses constructionmeasure1 with
        // the label and a count of type 4 photos of the first measure's entry. Each row joins
        // company, location, notices and description with ",<br />" so every part starts on its
        // own line, plus an optional time period.
        if (buildingMeasures.size() == 0) {
            return "";
        }
        if (buildingMeasures.size() > 0) {
            //Initialize html
            String constructionMeasuresHtml = getTemplateHtml("constructionmeasures.htm");

            //Replace container tags and create containers/construction_measure1s
            String constructionMeasure2s = "";

            //create constructionMeasure2s and replace tags
            for (int i = 0; i < buildingMeasures.size(); i++) {
                ReportBuildingMeasure constructionMeasure = buildingMeasures.get(i);

                //create constructionMeasure2
                String constructionMeasure2 = getTemplateHtml("constructionmeasure2.htm");
                if (i == 0) {
                    constructionMeasure2 = getTemplateHtml("constructionmeasure1.htm");

                    //replace containers label
                    constructionMeasure2 = constructionMeasure2.replace("%CONSTRUCTION_MEASURE_LABEL%", getString(R.string.export_html_constructionmeasures_title));

                    /**
                     *
                     * Right part of headline - attached photos of construction measures.
                     *
                     */
                    if (imagesAvailable(constructionMeasure.getBuildersEntryId(), 4)) {
                        // Counting follows the same singular and plural rule as the other photo
                        // subtitles.
                        ArrayList<ReportPhoto> constructionMeasurePhotos = SqlManager.getInstance().getReportPhotos(constructionMeasure.getBuildersEntryId(), 4);

                        /**
                         *
                         * The text suffix.
                         *
                         */
                        String photoAmountStr = "";
                        if (constructionMeasurePhotos != null) {
                            photoAmountStr += constructionMeasurePhotos.size();
                        }

                        String text = context.getString(R.string.export_html_additionalphotos, photoAmountStr);

                        if (photoAmountStr.equalsIgnoreCase("1")) {
                            text = context.getString(R.string.export_html_additionalphotos_single, photoAmountStr);
                        }

                        constructionMeasure2 = constructionMeasure2.replace("%SUBTITLE_FOTO%", text);
                    } else {
                        constructionMeasure2 = constructionMeasure2.replace("%SUBTITLE_FOTO%", "");
                    }
                }


                //Replace constructionMeasure2 tags
                String constructionMeasureStr = "";

                //creating category
                if (constructionMeasure.getCompany() != null
                        && constructionMeasure.getCompany().getCompanyName() != null) {
                    // The company part is added only when both the company and its name are set,
                    // using company style.
                    String categoriesStr = "";

                    categoriesStr += CompanyOutputFormat.getCompanyString(constructionMeasure.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);

                    //add category string to container
                    constructionMeasureStr += categoriesStr;
                }

                //creating location
                if (constructionMeasure.getLocation() != null && !constructionMeasure.getLocation().equals("")) {
                    if (!constructionMeasureStr.equals("")) {
                        constructionMeasureStr += ",<br />";
                    }
                    // Location "Level 2" after company text gives "<company>,<br />Level 2";
                    // without company text it starts the string.
                    constructionMeasureStr += escapeHtml(constructionMeasure.getLocation());
                }

                //creating notices
                if (constructionMeasure.getNotices() != null && !constructionMeasure.getNotices().equals("")) {
                    if (!constructionMeasureStr.equals("")) {
                        constructionMeasureStr += ",<br />";
                    }
                    constructionMeasureStr += escapeHtml(constructionMeasure.getNotices());
                }

                //creating description
                if (constructionMeasure.getDescription() != null && !constructionMeasure.getDescription().equals("")) {
                    if (!constructionMeasureStr.equals("")) {
                        constructionMeasureStr += ",<br />";
                    }
                    constructionMeasureStr += escapeHtml(constructionMeasure.getDescription());
                }

                //creating time periode
                String timePeriod = DateHelper.getDateString(constructionMeasure.getTimeFrom(), "HH:mm") + "-" +
                        DateHelper.getDateString(constructionMeasure.getTimeTo(), "HH:mm") + " " +
                        getString(R.string.export_html_oclock);

                //add constructionMeasure string to constructionMeasure2
                constructionMeasure2 = constructionMeasure2.replace("%CONSTRUCTION_MEASURE_TEXT%", constructionMeasureStr);
                // The time period, for example "07:00-12:00 <o'clock>", is built before this check
                // but inserted only when both times are set.
                if (constructionMeasure.getTimeFrom() != null && constructionMeasure.getTimeTo() != null) {
                    constructionMeasure2 = constructionMeasure2.replace("%CONSTRUCTION_MEASURE_TIME_PERIOD%", timePeriod);
                } else {
                    constructionMeasure2 = constructionMeasure2.replace("%CONSTRUCTION_MEASURE_TIME_PERIOD%", "");
                }

                //add constructionMeasure2 to constructionMeasures
                constructionMeasure2s += constructionMeasure2;
            }

            //add constructionMeasure1s to containers and return complete HTML
            return constructionMeasuresHtml.replace("%CONSTRUCTION_MEASURES%", constructionMeasure2s);
        } else {
            return "";
        }
    }

    //Generates HTML for given specialIncidents
    private String specialIncidents(String specialIncidents) {
        // The incidents text is shown as one escaped block; null or empty hides the section.
        if (specialIncidents == null || specialIncidents.equals("")) {
            return "";
        }
        String specialIncidentsStr = getTemplateHtml("specialincidents.htm");
        specialIncidentsStr = specialIncidentsStr.replace("%SPECIAL_INCIDENTS_LABEL%", getString(R.string.export_html_specialincidents_title));
        specialIncidentsStr = specialIncidentsStr.replace("%SPECIAL_INCIDENTS%", escapeHtml(specialIncidents));

        // Returned as one block placed after acceptances and before construction measures.
        return specialIncidentsStr;
    }

    //Generates HTML for given acceptances
    private String acceptances(ArrayList<ReportAcceptance> acceptances) {
        // Builds the acceptances section: first row acceptance1 with the label, later rows
        // acceptance2, each with company in company style and escaped description. An empty list
        // gives an empty string.
        if (acceptances.size() > 0) {
            //Initialize html
            String acceptancesHtml = getTemplateHtml("acceptances.htm");

            //Replace container tags and create containers/acceptance1s
            String acceptance2s = "";

            //create acceptance2s and replace tags
            for (int i = 0; i < acceptances.size(); i++) {
                ReportAcceptance acceptance = acceptances.get(i);

                //create acceptance2
                String acceptance2 = getTemplateHtml("acceptance2.htm");
                if (i == 0) {
                    acceptance2 = getTemplateHtml("acceptance1.htm");

                    //replace containers label
                    acceptance2 = acceptance2.replace("%ACCEPTANCE_LABEL%", getString(R.string.export_html_acceptances_title));
                }

                //replace tags with data
                if (acceptance.getCompany() != null) {
                    acceptance2 = acceptance2.replace("%ACCEPTANCE_COMPANY_NAME%", CompanyOutputFormat.getCompanyString(acceptance.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
                } else {
                    acceptance2 = acceptance2.replace("%ACCEPTANCE_COMPANY_NAME%", "");
                }

                // Rows are joined in list order into %ACCEPTANCES%.
                acceptance2 = acceptance2.replace("%ACCEPTANCE_DESCRIPTION%", escapeHtml(acceptance.getDescription()));

                //add acceptance2 to acceptances
                acceptance2s += acceptance2;
            }

            //add acceptance1s to containers and return complete HTML
            return acceptancesHtml.replace("%ACCEPTANCES%", acceptance2s);
        } else {
            return "";
        }
    }

    //Generates HTML for given efforts
    private String progress(ReportEffortState reportEffortState) {
        // A missing effort state or an empty effort text hides the whole progress section.
        if (reportEffortState == null || reportEffortState.getEffortStateText().equals("")) {
            return "";
        }

        //Initialize html
        String effortStateHtml = getTemplateHtml("progress.htm");
        // The label is set once because this section holds a single text, not rows.
        effortStateHtml = effortStateHtml.replace("%EFFORT_STATE_LABEL%", getString(R.string.export_html_progress_title));

        /**
         *
         * Right part of headline - attached photos of effort state.
         *
         */
        if (reportEffortState.getPhotos() != null && reportEffortState.getPhotos().size() > 0) {
            // The subtitle appears when the effort state carries photos, but the number printed
            // comes from a fresh query for type 1 photos of its entry.
            ArrayList<ReportPhoto> reportPhotos = SqlManager.getInstance().getReportPhotos(reportEffortState.getBuildesEntryId(), 1);

            /**
             *
             * The text suffix.
             *
             */
            String photoAmountStr = "";
            if (reportPhotos != null) {
                photoAmountStr += reportPhotos.size();
            }

            String text = context.getString(R.string.export_html_additionalphotos, photoAmountStr);

            if (photoAmountStr.equalsIgnoreCase("1")) {
                text = context.getString(R.string.export_html_additionalphotos_single, photoAmountStr);
            }

            effortStateHtml = effortStateHtml.replace("%SUBTITLE_FOTO%", text);
        } else {
            effortStateHtml = effortStateHtml.replace("%SUBTITLE_FOTO%", "");
        }

        // The effort text is escaped and inserted last, after the subtitle placeholder is filled.
        effortStateHtml = effortStateHtml.replace("%EFFORT_STATE%", escapeHtml(reportEffortState.getEffortStateText()));

        return effortStateHtml;
    }

    //Generates HTML for workforces and times
    private String workforces(ArrayList<ReportWorkforce> reportWorkforces) {
        //Initialize html
        String workforcesHtml = getTemplateHtml("workforces.htm");

        // Grand totals over all workforces. They are summed in the loop and written after it,
        // replacing the total placeholders in the joined rows, so the tokens may sit in any row
        // template. Two workforces with 3 and 2 persons and 24.0 and 16.5 hours give "5" and
        // "40,50".
        int totalPersons = 0;
        double totalHours = 0;

        //Replace container tags and create containers/company names

        String workforce2s = "";

        //create category2s and replace tags
        for (int i = 0; i < reportWorkforces.size(); i++) {
            ReportWorkforce reportWorkforce = reportWorkforces.get(i);

            //create company2
            String workforce2 = getTemplateHtml("workforce2.htm");

            //get timeRecords
            ArrayList<ReportTimeRecord> reportTimeRecords = SqlManager.getInstance().getReportTimeRecords(reportWorkforce.getId());

            //accumulate person sum and hour sum for complete workforce list
            totalPersons += personsOfWorkforce(reportTimeRecords);
            // The time records loaded for this workforce are used three times: for the person
            // total, the hour total and the per-workforce time record block.
            totalHours += hoursOfWorkforce(reportTimeRecords);

            // Template choice: workforce1 with the label for the first row, workforce3 for the
            // last, workforce2 otherwise. The last-row check runs after the first-row check, so a
            // list with one workforce gets workforce3.
            if (i == 0) {
                workforce2 = getTemplateHtml("workforce1.htm");

                //replace containers label
                workforce2 = workforce2.replace("%WORKFORCE_LABEL%", getString(R.string.export_html_workforces_title));
            }

            if (i == reportWorkforces.size() - 1) {
                workforce2 = getTemplateHtml("workforce3.htm");
            }

            //replace tags with data
            if (reportWorkforce.getCompany() != null) {
                workforce2 = workforce2.replace("%WORKFORCE_COMPANY_NAME%", escapeHtml(reportWorkforce.getCompany().getCompanyName()));
                // The company type is put in parentheses before escaping; type "Sub" becomes
                // "(Sub)".
                workforce2 = workforce2.replace("%WORKFORCE_COMPANY_TYPE%", escapeHtml("(" + reportWorkforce.getCompany().getType() + ")"));
            } else {
                workforce2 = workforce2.replace("%WORKFORCE_COMPANY_NAME%", "");
                workforce2 = workforce2.replace("%WORKFORCE_COMPANY_TYPE%", "");
            }

            // The time record block is built by timeRecords from the same records used for the
            // totals.
            workforce2 = workforce2.replace("%WORKFORCE_COMMENT%", escapeHtml(reportWorkforce.getComment()))
                    .replace("%ENTRY_TIME_RECORDS%", timeRecords(reportTimeRecords));

            //add company2 to workforces
            workforce2s += workforce2;
        }

        // A person total of 0 empties both the number and its label.
        if (totalPersons > 0) {
            workforce2s = workforce2s.replace("%WORKFORCE_TOTAL_PERSONS%", String.valueOf(totalPersons));
            workforce2s = workforce2s.replace("%PERSONS_LABEL%", getString(R.string.export_html_workforces_persons));
        } else {
            workforce2s = workforce2s.replace("%WORKFORCE_TOTAL_PERSONS%", "");
            workforce2s = workforce2s.replace("%PERSONS_LABEL%", "");
        }

        if (totalHours > 0) {
            // Hours are printed with two decimals in German format, so 40.5 becomes "40,50".
            workforce2s = workforce2s.replace("%WORKFORCE_TOTAL_HOURS%", String.format(Locale.GERMAN, "%.2f", totalHours));
            workforce2s = workforce2s.replace("%PERSONS_HOURS_LABEL%", getString(R.string.export_html_workforces_person_hours));
        } else {
            workforce2s = workforce2s.replace("%WORKFORCE_TOTAL_HOURS%", "");
            workforce2s = workforce2s.replace("%PERSONS_HOURS_LABEL%", "");
        }

        //add workforces to container
        return workforcesHtml.replace("%WORKFORCES%", workforce2s);
    }

    //Generates HTML for work times
    private String timeRecords(ArrayList<ReportTimeRecord> reportTimeRecords) {
        // Builds the time record block of one workforce: a person list, an hour list and their
        // sums, with "<br />" between lines but not after the last. Records (2, "Foreman", 8.0)
        // and (3, "Worker", 7.5) give "2 Foreman<br />3 Worker", hours "8,00 <ph><br />7,50 <ph>",
        // and sums "5 <persons>" and "15,50 <ph>".
        String timeRecordsStrHtml = getTemplateHtml("timerecords.htm");

        String personsEntriesStr = "";
        String hoursEntriesStr = "";
        String totalPersonsStr = "";
        String totalHoursStr = "";
        // Declared outside the if so the hour check below also works for an empty record list,
        // where it stays 0.
        double totalHours = 0;


        // With no records, the person list and both sums stay empty strings, so the template is
        // returned with empty placeholders.
        if (reportTimeRecords.size() > 0) {
            int totalPersons = 0;

            //fill personsEntry with data and return
            for (int i = 0; i < reportTimeRecords.size(); i++) {
                ReportTimeRecord reportTimeRecord = reportTimeRecords.get(i);

                //add person part to PersonsEntryStr
                String personsEntry = "";
                // The person type is escaped; the count is printed as a plain integer.
                personsEntry += String.valueOf(reportTimeRecord.getPersonCount()) + " " + escapeHtml(reportTimeRecord.getPersonType());

                //if more than one persons entry then add line break
                if (i < reportTimeRecords.size() - 1)
                    personsEntry += "<br />";

                personsEntriesStr += personsEntry;
                //add to total persons
                totalPersons += reportTimeRecord.getPersonCount();

                //add hour part to HoursEntryStr
                String hoursEntry = "";

                // Each record's hours use two decimals in German format with the person-hours
                // label.
                hoursEntry += (String.format(Locale.GERMAN, "%.2f", reportTimeRecord.getHours()) + " " + getString(R.string.export_html_workforces_person_hours));

                //if more than one hours entry then add line break
                if (i < reportTimeRecords.size() - 1)
                    hoursEntry += "<br />";

                hoursEntriesStr += hoursEntry;

                //add total hours
                totalHours += reportTimeRecord.getHours();
            }

            //add totals
            totalPersonsStr += String.valueOf(totalPersons) + " " + getString(R.string.export_html_workforces_persons);
            totalHoursStr += String.format(Locale.GERMAN, "%.2f", totalHours) + " " + getString(R.string.export_html_workforces_person_hours);
        }

        //add time record and totals to html
        timeRecordsStrHtml = timeRecordsStrHtml.replace("%PERSON_LIST%", personsEntriesStr);

        // The hour list and hour sum are shown only when the summed hours are above 0.
        if (totalHours > 0) {
            timeRecordsStrHtml = timeRecordsStrHtml.replace("%HOUR_LIST%", hoursEntriesStr);
            timeRecordsStrHtml = timeRecordsStrHtml.replace("%SUM_HOURS%", totalHoursStr);
        } else {
            timeRecordsStrHtml = timeRecordsStrHtml.replace("%HOUR_LIST%", "");
            timeRecordsStrHtml = timeRecordsStrHtml.replace("%SUM_HOURS%", "");
        }

        // The person sum is inserted even when it is "0 <persons>" for records whose counts are
        // all zero.
        timeRecordsStrHtml = timeRecordsStrHtml.replace("%SUM_PERSONS%", totalPersonsStr);


        return timeRecordsStrHtml;
    }

    /**
     * Sums the hours of all given records; an empty list returns 0. Used for the grand total
     * across workforces.
     */
    private double hoursOfWorkforce(ArrayList<ReportTimeRecord> reportTimeRecords) {
        double totalHours = 0;
        for (int i = 0; i < reportTimeRecords.size(); i++) {
            totalHours += reportTimeRecords.get(i).getHours();
        }
        return (totalHours);
    }

    /**
     * Sums the person counts of all given records; an empty list returns 0. Used for the grand
     * total across workforces.
     */
    private int personsOfWorkforce(ArrayList<ReportTimeRecord> reportTimeRecords) {
        int totalPersons = 0;
        for (int i = 0; i < reportTimeRecords.size(); i++) {
            totalPersons += reportTimeRecords.get(i).getPersonCount();
        }
        return (totalPersons);
    }

    //Generates HTML body start
    private String bodyStart(String title) {
        //Initialize html
        String bodyStartHtml = getTemplateHtml("bodystart.htm");

        //Replace title tags
        bodyStartHtml = bodyStartHtml.replace("%TITLE%", escapeHtml(title));
        // The title is escaped before insertion into the body start template.
        return bodyStartHtml;
    }

    //Generates HTML body end
    private String bodyEnd() {
        //Initialize html
        return getTemplateHtml("bodyend.htm");
    }

    //Generates HTML for given headline
    private String headerLine(String left, String center, String right, String number, String inspectionTime, boolean isLocked) {
        //Initialize html
        String headerLineHtml = getTemplateHtml("headerline.htm");

        //Replace header tags
        headerLineHtml = headerLineHtml.replace("%HEADER_LEFT%", escapeHtml(left));
        // The only caller passes empty strings for center and right, so these placeholders end up
        // empty.
        headerLineHtml = headerLineHtml.replace("%HEADER_CENTER%", escapeHtml(center));
        headerLineHtml = headerLineHtml.replace("%HEADER_RIGHT%", escapeHtml(right));
        // The entry number label is read through the context directly; the result is the same as
        // getString.
        headerLineHtml = headerLineHtml.replace("%ENTRY_NUMBER_LABEL%", context.getString(R.string.export_html_reportnumber));

        //Remove draft text from entry number
        if (Helper.hasDraftTextInAnyLanguage(number)) {
            // Helper decides whether the number contains draft text and which part to cut;
            // String.replace removes every occurrence of that part.
            number = number.replace(Helper.partOfDraftInText(number), "");
        }

        // The number is trimmed and escaped before the suffixes are added, because the suffixes
        // contain markup that must not be escaped.
        number = escapeHtml(number.trim());

        // An unlocked report gets the created_by2 text after its number; every report gets a red
        // paragraph with the created_by3 text.
        if (!isLocked) {
            number += " " + getString(R.string.export_html_created_by2);
        }
        number += " <p style='color:rgb(255,0,0)'>" + getString(R.string.export_html_created_by3) + "</p>";

        headerLineHtml = headerLineHtml.replace("%ENTRY_NUMBER%", number);
        // The inspection date and time text was built by getBuilderReportHtml and is inserted
        // without escaping.
        headerLineHtml = headerLineHtml.replace("%DATE_TIME_LABEL%", getString(R.string.export_html_inspection_at));
        //Das Datum und die Zeit der Kontrolle.
        headerLineHtml = headerLineHtml.replace("%DATE_TIME%", inspectionTime);

        return headerLineHtml;
    }

    //Generates HTML for given weather and attendee
    private String weatherAndAttendee(String weather, String time, ArrayList<ReportAttendee> attendees) {
        //Initialize html
        String weatherAttendeesHtml = getTemplateHtml("weather_attendee.htm");

        //Replace weather tags
        weatherAttendeesHtml = weatherAttendeesHtml.replace("%WEATHER_LABEL%", getString(R.string.export_html_weather_title));
        //Wetter
        weatherAttendeesHtml = weatherAttendeesHtml.replace("%WEATHER_DESCRIPTION%", escapeHtml(weather));
        // The weather text is escaped, but the measure time text is inserted as given because it
        // is built only from resource strings and a formatted time.
        weatherAttendeesHtml = weatherAttendeesHtml.replace("%INSPECTION_TIME%", time);

        //Replace attendee tags and add to HTML
        String attendeesString = attendees(attendees);
        // The attendee rows are built first and then placed into the single %ATTENDEES%
        // placeholder.
        weatherAttendeesHtml = weatherAttendeesHtml.replace("%ATTENDEES%", attendeesString);

        return weatherAttendeesHtml;
    }

    /**
     * Builds the attendee rows: the first uses attendee1 with the label plus a trailing space,
     * later ones attendee2. Each row gets the company in person style and an escaped comment; an
     * empty list gives an empty string.
     */
    private String attendees(ArrayList<ReportAttendee> attendees) {
        String attendeesString = "";

        //go through attendee Array
        for (int i = 0; i < attendees.size(); i++) {
            String attendeeString = "";

            //get attendee from Array
            ReportAttendee attendee = attendees.get(i);

            //Replace attendee tags - depending on whether this is the first time to insert attendee
            if (i == 0) {
                //insert first attendee2
                attendeeString = getTemplateHtml("attendee1.htm");

                //Replace label
                attendeeString = attendeeString.replace("%ATTENDEE_LABEL%", getString(R.string.export_html_attendees_title) + " ");
                //Anwesende
            } else {
                //insert following attendee2
                attendeeString = getTemplateHtml("attendee2.htm");
            }

            //Replace attendee data
            if (attendee.getCompany() != null)
                attendeeString = attendeeString.replace("%ATTENDEE_COMPANY_DESCRIPTION%", CompanyOutputFormat.getCompanyString(attendee.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
            else
                attendeeString = attendeeString.replace("%ATTENDEE_COMPANY_DESCRIPTION%", "");

            // Only the comment is escaped; the company text is used as CompanyOutputFormat returns
            // it.
            attendeeString = attendeeString.replace("%ATTENDEE_COMMENT%", escapeHtml(attendee.getComment()));

            //add attendee to attendee-container
            attendeesString += attendeeString;
        }

        // Rows are concatenated with no separator, so any spacing between attendees must come from
        // the templates.
        return attendeesString;
    }

    /**
     * Shortcut for localized resource strings through the stored context.
     */
    private String getString(int stringId) {
        return context.getString(stringId);
    }

    /**
     * A null input stays null; other text goes through TextUtils.htmlEncode so characters such as
     * <, > and & cannot form markup in the output.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Reads a template from the assets folder "export/html/" and returns its text. A null or empty
     * name is logged through L and returns ""; an IOException, for example for a missing file, is
     * printed and also returns "", so a broken template leads to an empty section rather than an
     * exception. Templates are read again on every call.
     */
    private String getTemplateHtml(String templateFileName) {
        String templateHtml = "";

        if (templateFileName == null || templateFileName.equals("")) {
            L.e("templateFileName is null or ''");
            return "";
        }

        // Assets are opened through AppContext.getContext(), not the context field.
        AssetManager assetManager = AppContext.getContext().getAssets();
        byte[] bytes;
        InputStream input = null;

        try {
            // The name is appended to the fixed folder path, so "image1.htm" opens
            // "export/html/image1.htm".
            input = assetManager.open("export/html/" + templateFileName);

            int size = input.available();
            bytes = new byte[size];
            input.read(bytes);

            // The bytes are decoded with the platform default charset.
            templateHtml = new String(bytes);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in all cases; closeQuietly accepts null, which covers a failed
            // open.
            IOUtils.closeQuietly(input);
        }

        return templateHtml;
    }

    /**
     * Sums down time minutes over all machines; a null or empty list returns 0.
     */
    private int downTimeOfMachines(ArrayList<ReportMachine> reportMachines) {
        int downTimeOfMachines = 0;

        if (reportMachines != null && reportMachines.size() != 0) {
            for (int i = 0; i < reportMachines.size(); i++) {
                ReportMachine reportMachine = reportMachines.get(i);
                downTimeOfMachines += reportMachine.getDownTime();
            }
        } else {
            downTimeOfMachines = 0;
        }

        return downTimeOfMachines;
    }

    /**
     * Sums operating time minutes over all machines; a null or empty list returns 0.
     */
    private int operatingTimeOfMachines(ArrayList<ReportMachine> reportMachines) {
        int operatingTimeOfMachines = 0;

        if (reportMachines != null && reportMachines.size() != 0) {
            for (int i = 0; i < reportMachines.size(); i++) {
                ReportMachine reportMachine = reportMachines.get(i);
                operatingTimeOfMachines += reportMachine.getOperatingTime();
            }
        } else {
            operatingTimeOfMachines = 0;
        }
        return operatingTimeOfMachines;
    }

    //returns extended date format including weekday
    private String extendedDateFormat(Date date) {
        if (date == null) {
            return "";
        }

        String extendedDate = "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar.DAY_OF_WEEK always matches one of the seven cases, so a weekday name is set for
        // every non-null date.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                extendedDate = "" + getString(R.string.days_sunday);
                break;
            case Calendar.MONDAY:
                extendedDate = "" + getString(R.string.days_monday);
                break;
            case Calendar.TUESDAY:
                extendedDate = "" + getString(R.string.days_tuesday);
                break;
            case Calendar.WEDNESDAY:
                extendedDate = "" + getString(R.string.days_wednesday);
                break;
            case Calendar.THURSDAY:
                extendedDate = "" + getString(R.string.days_thursday);
                break;
            case Calendar.FRIDAY:
                extendedDate = "" + getString(R.string.days_friday);
                break;
            case Calendar.SATURDAY:
                extendedDate = "" + getString(R.string.days_saturday);
                break;
        }

        // A Monday gives "<Monday string>, " followed by the date in "dd.MM.yyyy" form.
        extendedDate += ", " + DateHelper.getDateString(date, "dd.MM.yyyy");

        return extendedDate;
    }

    /**
     * Formats a minute count as "HH:MM" with both fields padded to at least two digits: 125 gives
     * "02:05", 600 gives "10:00" and 1500 gives "25:00", so hours are not wrapped at 24.
     */
    private String timePeriodFormat(int minutes) {
        int hours = minutes / 60;
        int hoursInMinutes = hours * 60;

        // The remaining minutes are the minutes left after whole hours; for 125 that is 125 - 120
        // = 5.
        int restOfMinutes = minutes - hoursInMinutes;
        String hoursStr = "";

        if (hours < 10) {
            hoursStr = String.format(Locale.ENGLISH, "0%d", hours);
        } else {
            hoursStr = String.format(Locale.ENGLISH, "%d", hours);
        }

        // This first value is always replaced by the following if/else.
        String minutesString = String.format(Locale.ENGLISH, "0%d", restOfMinutes);

        if (restOfMinutes < 10) {
            minutesString = String.format(Locale.ENGLISH, "0%d", restOfMinutes);
        } else {
            minutesString = String.format(Locale.ENGLISH, "%d", restOfMinutes);
        }

        return (hoursStr + ":" + minutesString);
    }

    /**
     * Sorts reports by their number as text, ignoring letter case; used by getHtml before
     * rendering.
     */
    public class BuilderReportComparator implements Comparator<BuilderReport> {
        @Override
        public int compare(BuilderReport builderReport1, BuilderReport builderReport2) {
            return builderReport1.getNumber().compareToIgnoreCase(builderReport2.getNumber());
        }
    }
}
