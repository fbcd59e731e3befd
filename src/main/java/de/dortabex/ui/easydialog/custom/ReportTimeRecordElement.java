/*
 * Renders one time record of a builder report as a list row and opens an editing dialog when the
 * row is tapped. getElementView inflates a standard or delete-mode layout, chosen by the layout
 * type set through setLayoutType, and fills it from the held record. In standard mode it wires a
 * tap on the row to startEditing. startEditing hands the record to a
 * ReportTimeRecordElementFragment in a Bundle and forwards that fragment's save callback to the
 * listener given to the constructor. The selection flag lives in the element rather than in the
 * view, so a re-inflated row's checkbox is restored from it and isSelected reports it.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.models.ReportTimeRecord;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.Locale;

/**
 * Customized EDElement for BuilderReports; specifically for ReportTimeRecords
 */
public class ReportTimeRecordElement implements EDElement {

    /**
     * Request code passed to setTargetFragment in startEditing, together with the fragment found
     * under receivingResultFragmentTag.
     */
    public static final int CUSTOM_REPORTTIMERECORD_VALUE_REQUEST = 20000;

    /* Listener */
    private OnReportTimeRecordChangedListener listener;

    /* ReportTimeRecord */
    private ReportTimeRecord reportTimeRecord;

    /* FragmentManager + Receiving Fragment */
    private FragmentManager fm;
    /**
     * Looked up in fm each time startEditing runs; the fragment found under this tag becomes the
     * dialog's target fragment.
     */
    private String receivingResultFragmentTag;

    /* The LayoutInflater */
    private LayoutInflater inflater;
    /**
     * Kept for resources: getElementView reads the time_details format string through it.
     */
    private Context context;

    /**
     * Decides both which layout getElementView inflates and whether the row reacts to taps; it
     * starts as standard and changes only through setLayoutType.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

    /* Selected status */
    private boolean isSelected;

    /**
     * Constructor
     */
    public ReportTimeRecordElement(FragmentManager fm,
                                   String receivingResultFragmentTag,
                                   Context context,
                                   ReportTimeRecord reportTimeRecord,
                                   OnReportTimeRecordChangedListener listener){

        /* Set values */
        this.fm = fm;
        this.receivingResultFragmentTag = receivingResultFragmentTag;
        // getReportTimeRecord returns this instance and startEditing parcels it. The editing
        // fragment clones the record before editing and sends the changed clone to the listener,
        // so this field is not replaced by an edit.
        this.reportTimeRecord = reportTimeRecord;
        // May be null; the save callback in startEditing checks for null before forwarding.
        this.listener = listener;

        /* Create LayoutInflater */
        inflater = LayoutInflater.from(context);
        this.context = context;

        /* Default LayoutType */
        eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;

        /* Set to false */
        isSelected = false;
    }

    /**
     * Returns the ReportTimeRecord
     */
    public ReportTimeRecord getReportTimeRecord() {
        return reportTimeRecord;
    }

    /**
     * Inflates a fresh row on every call, so the row's state is rebuilt entirely from the record,
     * the layout type and isSelected.
     */
    @Override
    public View getElementView(View view) {

        /* The TimeRecordElements view reference */
        View timeRecordElementView;

        /* Get the appropriate layout depending on layout type */
        int layout = R.layout.custom_builderreport_timerecord_element;
        // Only the delete layout replaces the default; any other layout type gets the standard
        // row.
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE){
            layout = R.layout.custom_builderreport_timerecord_element_delete;
        }

        /* Inflate the view via the LayoutInflator */
        timeRecordElementView = inflater.inflate(layout, null);

        /* Create a new ViewHolder and set the references to the TimeRecordElements views */
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.layout = (LinearLayout)timeRecordElementView.findViewById(R.id.layout);
        viewHolder.textPersonType = (TextView) timeRecordElementView.findViewById(R.id.text_persontype);
        viewHolder.textTime = (TextView) timeRecordElementView.findViewById(R.id.text_time);
        viewHolder.textHours = (TextView) timeRecordElementView.findViewById(R.id.text_hours);
        viewHolder.textPersonCount = (TextView) timeRecordElementView.findViewById(R.id.text_personcount);
        // Found without a cast and may be missing, depending on which layout was inflated.
        viewHolder.checkbox = timeRecordElementView.findViewById(R.id.checkbox);

        // Rows whose layout has no checkbox skip selection handling; the later setChecked call is
        // guarded the same way.
        if(viewHolder.checkbox != null){
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the state back into the element so that it survives re-inflation of
                    // the row.
                    isSelected = buttonView.isChecked();
                }
            });
        }

        /* Attach the ViewHolder to the TimeRecordElements view */
        timeRecordElementView.setTag(viewHolder);

        /* Get the view holder */
        viewHolder = (ViewHolder)timeRecordElementView.getTag();

        // Tapping opens the editor only in standard mode; the delete layout gets no click handler
        // here.
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD){
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditing();
                }
            });
        }

        /* Update the UI within the view holder */
        viewHolder.textPersonType.setText(reportTimeRecord.getPersonType());
        // Stays empty unless both start and end times are set, so a half-filled record shows no
        // time text.
        String timeString = "";
        if(reportTimeRecord.getTimeFrom()!=null && reportTimeRecord.getTimeTo()!=null) {
            // Times are formatted as HH:mm and breaks are cast to int, which truncates them; for
            // example, breaks of 30.7 show as "30". The order of the three values must match the
            // placeholders in time_details.
            timeString = String.format(
                context.getResources().getString(R.string.time_details),
                DateHelper.getDateString(reportTimeRecord.getTimeFrom(), "HH:mm"),
                DateHelper.getDateString(reportTimeRecord.getTimeTo(), "HH:mm"),
                String.valueOf((int)reportTimeRecord.getBreaks())
            );
        }
        viewHolder.textTime.setText(timeString);
        // German locale gives a comma decimal separator with two places; for example, 7.5 hours
        // shows as "7,50".
        viewHolder.textHours.setText(String.format(Locale.GERMAN, "%.02f", reportTimeRecord.getHours()));
        viewHolder.textPersonCount.setText(String.valueOf(reportTimeRecord.getPersonCount()));

        if(viewHolder.checkbox != null){
            // Runs after the change listener is attached, so any state change it causes fires that
            // listener, which stores the same value back and leaves isSelected unchanged.
            viewHolder.checkbox.setChecked(isSelected);
        }

        return timeRecordElementView;
    }

    /**
     * Holds the views of the element
     */
    private static class ViewHolder {
        LinearLayout layout = null;
        TextView textPersonType = null;
        TextView textTime = null;
        TextView textHours = null;
        TextView textPersonCount = null;
        CheckBox checkbox = null;
    }

    /**
     * Starts editing the ReportTimeRecord
     */
    public void startEditing(){
        /* Create a Fragment */
        ReportTimeRecordElementFragment reportTimeRecordElementFragment = new ReportTimeRecordElementFragment();

        /* Add the ReportTimeRecord as an argument */
        Bundle bundle = new Bundle();
        // ReportTimeRecordElementFragment.onCreate reads the record under this key and clones it,
        // so the dialog edits a copy rather than this element's instance.
        bundle.putParcelable("reportTimeRecord", reportTimeRecord);
        // Arguments are set before show, so they are present when the fragment's onCreate runs.
        reportTimeRecordElementFragment.setArguments(bundle);

        /* Set the listener */
        reportTimeRecordElementFragment.setOnReportTimeRecordValueChangedListener(new ReportTimeRecordElementFragment.OnReportTimeRecordValueChangedListener() {
            @Override
            public void onReportTimeRecordValueChanged(ReportTimeRecord reportTimeRecord) {
                // The fragment calls this when its save button is pressed; the edited copy is
                // passed on, and this element's own field keeps its previous object.
                if(listener != null){
                    listener.onReportTimeRecordChanged(reportTimeRecord);
                }
            }
        });

        /* Set TargetFragment */
        reportTimeRecordElementFragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTTIMERECORD_VALUE_REQUEST);

        /* Show the Fragment */
        reportTimeRecordElementFragment.show(fm, reportTimeRecordElementFragment.getClass().getSimpleName());
    }

    @Override
    public int getViewType() {
        // Derived from the enum's declaration order, so reordering EDElementType changes the
        // returned value.
        return EDElementType.CUSTOM_TIMERECORD.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        // Takes effect on the next getElementView call; rows already built keep their layout and
        // click wiring.
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Listener interface
     */
    public interface OnReportTimeRecordChangedListener {
        /**
         * Receives the edited copy of the record, not the instance held by this element.
         */
        void onReportTimeRecordChanged(ReportTimeRecord reportTimeRecord);
    }
}
