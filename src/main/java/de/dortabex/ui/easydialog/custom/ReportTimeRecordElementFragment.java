package de.dortabex.ui.easydialog.custom;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.logging.L;
import de.dortabex.models.ReportTimeRecord;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDTextElement;
import de.dortabex.ui.easydialog.EDTimeElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment to add or update a ReportTimeRecord
 */
public class ReportTimeRecordElementFragment extends DialogFragment implements View.OnClickListener{

    /* Fragment specific members */
    private OnReportTimeRecordValueChangedListener listener;

    /* ReportTimeRecord (clone of the argument) */
    private ReportTimeRecord reportTimeRecord;

    /* Manage changes */
    private boolean dataChanged;

    /* View members */
    private Button buttonBack;
    private Button buttonSave;
    private ListView list;

    /* Elements */
    private EDTextElement personCountElement;
    private EDTimeElement timeFromElement;
    private EDTimeElement timeToElement;
    private EDTextElement pauseElement;
    private EDTextElement hoursElement;

    /**
     * The adapter for the ListView
     */
    private EDAdapter adapter;

    /**
     * Listener interface to communicate any changes of the ReportTimeRecord to the caller
     */
    public interface OnReportTimeRecordValueChangedListener {
        void onReportTimeRecordValueChanged(ReportTimeRecord reportTimeRecord);
    }

    /**
     * Sets the onReportTimeRecordValueChangedListener
     */
    public void setOnReportTimeRecordValueChangedListener(OnReportTimeRecordValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Default constructor
     */
    public ReportTimeRecordElementFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so reportTimeRecord and the listener survive a configuration change. The
        // listener is set only by code and is not restored from any bundle. See onDestroyView.
        setRetainInstance(true);

        // Only dataChanged is restored from saved state. The record itself is rebuilt from the
        // arguments.
        if(savedInstanceState != null){
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            dataChanged = false;
        }

        /* Get the arguments containing the reportTimeRecord */
        Bundle bundle = getArguments();
        if(bundle != null) {
            if (bundle.containsKey("reportTimeRecord")) {
                ReportTimeRecord rtr = bundle.getParcelable("reportTimeRecord");
                if(rtr != null){
                    // Edits go to a clone, so Back leaves the caller's object untouched. Only Save
                    // hands the clone out.
                    reportTimeRecord = rtr.clone();
                }
            }
        }

        /* If it wasn't sent, log an error */
        if(reportTimeRecord == null){
            // Only logged. fillAdapter reads reportTimeRecord without a null check, so the
            // argument is required before the view is built.
            L.e("reportTimeRecord is empty");
        }
    }

    /**
     * Fills the ListView's adapter with EDElements
     */
    private void fillAdapter(){
        List<EDElement> listEntries = new ArrayList<>();

        /* Add person type element */
        EDAutoTextElement personTypeElement = new EDAutoTextElement(
            getFragmentManager(),
            getActivity(),
            getString(R.string.person),
            reportTimeRecord.getPersonType(),
            getString(R.string.tap_to_fill),
            false,
            "23",
            "4",
            new EDAutoTextElement.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    // Position 0 holds this element only because it is added to listEntries first.
                    // Reordering the entries breaks this lookup.
                    EDAutoTextElement personTypeElement = (EDAutoTextElement)adapter.getItem(0);
                    personTypeElement.setValueText(text);
                    reportTimeRecord.setPersonType(text);

                    dataChanged = true;
                    // The item is set again so the adapter refreshes the row with the new value
                    // text.
                    adapter.setItem(personTypeElement, 0);
                }
            }
        );
        listEntries.add(personTypeElement);

        /* Add employee count element */
        String textPersonCount = "";
        // A count of 0 shows the empty hint instead of "0".
        if(reportTimeRecord.getPersonCount()!=0) {
            textPersonCount = String.valueOf(reportTimeRecord.getPersonCount());
        }
        personCountElement = new EDTextElement(
                getActivity(),
                getString(R.string.person_count),
                textPersonCount,
                getString(R.string.tap_to_fill),
                "",
                true,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
        new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                int count = 0;
                String personCountString = "";

                // Checks if the text can be converted to a number
                try{
                    // Input the decimal flag allows, such as "2.5", fails to parse. In that case
                    // the count becomes 0 and the field is emptied.
                    count = Integer.parseInt(text);
                    personCountString = String.valueOf(count);
                }
                catch(NumberFormatException e){
                    personCountString = "";
                }

                // Updates the person count in the view and in the time record
                personCountElement.setValueText(personCountString);
                reportTimeRecord.setPersonCount(count);
                setManHours();

                dataChanged = true;
            }
        });
        listEntries.add(personCountElement);

        /* Add StartTime */
        int startHour = -1;
        // -1 for both hour and minute means no time is set, and the element shows its hint.
        int startMinute = -1;
        if(reportTimeRecord.getTimeFrom()!=null) {
            // Date.getHours and getMinutes read the time in the default time zone.
            startHour = reportTimeRecord.getTimeFrom().getHours();
            startMinute = reportTimeRecord.getTimeFrom().getMinutes();
        }
        timeFromElement = new EDTimeElement(
                getActivity(),
                getString(R.string.time_from),
                startHour,
                startMinute,
                getString(R.string.tap_to_select),
                new EDTimeElement.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(int hours, int minutes) {

                        Date timerecordDate = null;
                        
                        // Set the time to null if both values equal -1
                        if(hours!=-1 || minutes!=-1) {
                            // Gets the date from the time picker
                            Date date = new Date();
                            // Parts are not zero-padded, e.g. 8:05 becomes "8:5:00".
                            // DateHelper.getDateFromTimeString has to accept that form.
                            String fromString = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":00";
                            timerecordDate = DateHelper.getDateFromTimeString(date, fromString);
                            
                            Date toDate = reportTimeRecord.getTimeTo();
                            
                            // Format in the view with a specific pattern
                            timeFromElement.setTime(hours, minutes);
                            
                            // Save the new values of the textfields in the default time format for the pause calculation
                            String from = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":00";
                            // Today's date is used as the date part. Only the time of day comes
                            // from the picker.
                            reportTimeRecord.setTimeFrom(DateHelper.getDateFromTimeString(new Date(), from));
                            
                            // The pause must reset to the length of the time record itself if this length is smaller than the length of the pause
                            if(reportTimeRecord.getTimeFrom()!=null && reportTimeRecord.getTimeTo()!=null) {

                                // The argument order is (to, from), so the result is positive when
                                // to is after from.
                                int intDiff = (int) DateHelper.getDateDifferenceInMinutes(reportTimeRecord.getTimeTo(), reportTimeRecord.getTimeFrom());

                                // Only applies if the to Date is not before the from one
                                if (intDiff >= 0) {
                                    // Checks if the pause of the time record must be reset (is smaller than the length of the time record)
                                    double diff = intDiff;
                                    // Breaks are clamped only when to is not before from. An
                                    // overnight span leaves breaks untouched here, while the pause
                                    // handler adds a day first.
                                    if (diff < reportTimeRecord.getBreaks()) {
                                        reportTimeRecord.setBreaks(diff);
                                        pauseElement.setValueText(String.valueOf((int) reportTimeRecord.getBreaks()));
                                    }
                                }
                            }
                        } else {
                            // Reached only when both values are -1. A single -1 still goes through
                            // the time branch.
                            reportTimeRecord.setTimeFrom(null);
                            timeFromElement.setTime(hours, minutes);
                        }

                        setManHours();

                        dataChanged = true;
                    }
                }
        );
        listEntries.add(timeFromElement);

        /* Add EndTime */
        int endHour = -1;
        int endMinute = -1;
        if(reportTimeRecord.getTimeTo()!=null) {
            endHour = reportTimeRecord.getTimeTo().getHours();
            endMinute = reportTimeRecord.getTimeTo().getMinutes();
        }
        timeToElement = new EDTimeElement(
                getActivity(),
                getString(R.string.time_to),
                endHour,
                endMinute,
                getString(R.string.tap_to_select),
                new EDTimeElement.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(int hours, int minutes) {

                        Date timerecordDate = null;

                        // Set the time to null if both values equal -1
                        if(hours!=-1 || minutes!=-1) {
                            // Gets the date from the time picker
                            Date date = new Date();
                            String toString = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":00";
                            timerecordDate = DateHelper.getDateFromTimeString(date, toString);

                            Date fromDate = reportTimeRecord.getTimeFrom();

                            // Format in the view with a specific pattern
                            timeToElement.setTime(hours, minutes);

                            // Save the new values of the textfields in the default time format for the pause calculation
                            String to = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":00";
                            reportTimeRecord.setTimeTo(DateHelper.getDateFromTimeString(new Date(), to));

                            // The pause must reset to the length of the time record itself if this length is smaller than the length of the pause
                            if(reportTimeRecord.getTimeFrom()!=null && reportTimeRecord.getTimeTo()!=null) {
                                int intDiff = (int) DateHelper.getDateDifferenceInMinutes(reportTimeRecord.getTimeTo(), reportTimeRecord.getTimeFrom());
                                if (intDiff >= 0 && intDiff < reportTimeRecord.getBreaks()) {
                                    reportTimeRecord.setBreaks(intDiff);
                                    pauseElement.setValueText(String.valueOf((int) reportTimeRecord.getBreaks()));
                                }
                            }
                        } else {
                            reportTimeRecord.setTimeTo(null);
                            timeToElement.setTime(hours, minutes);
                        }

                        setManHours();

                        dataChanged = true;
                    }
                }
        );
        listEntries.add(timeToElement);

        /* Add Pause */
        String breaksString = "";
        // 0 shows the empty hint. Other values show as a double, e.g. "30.0", until edited, then
        // as an int.
        if(reportTimeRecord.getBreaks()!=0) {
            breaksString = String.valueOf(reportTimeRecord.getBreaks());
        }

        pauseElement = new EDTextElement(
                getActivity(),
                getString(R.string.pause),
                breaksString,
                getString(R.string.tap_to_fill),
                getString(R.string.min),
                true,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                new EDTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        
                        // Empty input counts as 0 minutes of pause.
                        text = text.trim();
                        if (text == null || text.equals("")) {
                            text = "0";
                        }
                        double breaks;
                        try {
                            breaks = Double.parseDouble(text);
                        } catch (NumberFormatException e) {
                            breaks = 0;
                        }
                        double diff = DateHelper.getDateDifferenceInMinutes(reportTimeRecord.getTimeTo(), reportTimeRecord.getTimeFrom());
                        
                        // The calculation of the time works within one day. If the to Date is before the from one, a whole day is added (this applies to a time record over night)
                        if(diff<0){
                            // Example: from 22:00 to 06:00 gives -960, and adding 1440 gives 480
                            // minutes.
                            diff+=24*60;
                        }
                        
                        // The pause cannot be longer than the time period of the time record
                        if(breaks>diff){
                            // Example: 600 entered on a 480-minute span is stored as 480.
                            breaks = diff;
                        }

                        reportTimeRecord.setBreaks(breaks);
                        // Redisplayed as an int, so a clamped or decimal value shows whole
                        // minutes.
                        pauseElement.setValueText(String.valueOf((int) reportTimeRecord.getBreaks()));

                        setManHours();

                        dataChanged = true;
                    }
                });
        listEntries.add(pauseElement);

        /* Add man-hours element */
        hoursElement = new EDTextElement(
                getActivity(),
                getString(R.string.man_hours),
                String.valueOf(String.format("%.02f", reportTimeRecord.getHours())),
                getString(R.string.tap_to_fill),
                "",
                false,
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
        new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                reportTimeRecord.setHours(Double.parseDouble(text));
                dataChanged = true;
            }
        });
        listEntries.add(hoursElement);

        /* Add the entries to the adapter and set the adapter to the ListView */
        adapter = new EDAdapter();
        adapter.addItems(listEntries);
        // list must already be set, which is why this runs from onCreateView after findViewById.
        list.setAdapter(adapter);
    }
    
    /**
     * Calculates the man-hours of the time record with respect to the start and end time, the pause and the person count
     */
    private void setManHours() {
        
        // Calculates the difference between start and end time of the time record in minutes
        double diff = DateHelper.getDateDifferenceInMinutes(reportTimeRecord.getTimeTo(), reportTimeRecord.getTimeFrom());
        
        // The calculation of the time works within one day. If the to Date is before the from one, a whole day is added (this applies to a time record overnight)
        if(diff<0){
            diff+=24*60;
        }
        
        // Calculates the man-hours
        double manHours = ((diff - reportTimeRecord.getBreaks()) / 60.0) * reportTimeRecord.getPersonCount();
        
        // If the difference is 0, the time record is not specified and the man-hours are also 0
        if(diff == 0){
            manHours = 0;
        }

        // Updates the time record and changes the man-hours in the view
        reportTimeRecord.setHours(manHours);
        // Formatted with the default locale, unlike the Locale.GERMAN list row, so the decimal
        // separator can differ.
        hoursElement.setValueText(String.valueOf(String.format("%.02f", reportTimeRecord.getHours())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Set the Title */
        getDialog().setTitle(R.string.time_recording);

        /* Inflate the view */
        View fragmentView = inflater.inflate(R.layout.custom_builderreport_timerecord_element_fragment, container);

        /* Set the OnClickListeners */
        buttonBack = (Button)fragmentView.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        buttonSave = (Button)fragmentView.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        /* Set the ListView */
        list = (ListView) fragmentView.findViewById(android.R.id.list);

        /* Fill the ListView */
        fillAdapter();

        /* Return the view */
        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Put the current state of "dataChanged" to the Bundle */
        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // With a retained instance, clearing the dismiss message keeps the dialog from being
            // dismissed when its view is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        /* If the back button is pressed, destroy the view */
        if(view.getId() == R.id.button_back){

            // Every edit handler sets dataChanged, even when the new value equals the old one, so
            // any edit triggers the prompt.
            if(dataChanged){
                /* Open alert dialog to ask if user is sure */
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.msg_unsaved_changes_really_quit)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismissing drops the clone, discarding all edits.
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                /* Show the alert dialog */
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                /* Dismiss the dialog */
                dismiss();
            }
        } else if(view.getId() == R.id.button_save) {
            /* If the save button is pressed, trigger the onReportTimeRecordValueChanged event */
            if(listener!=null){
                // Save does not dismiss the dialog or reset dataChanged here. The listener
                // receives the clone itself, so further edits in this dialog change that same
                // object.
                listener.onReportTimeRecordValueChanged(reportTimeRecord);
            }
        }
    }
}
