/*
 * Renders one workforce entry of a builder report as a list row and, on tap, opens
 * BuilderReportTimeRecordsActivity to edit its time records. getElementView inflates a standard or
 * delete-mode layout, picked by the layout type from setLayoutType. It shows the company, comment,
 * man-hours and person count, and in standard mode it wires a tap to startEditing(false).
 * startEditing puts the workforce into an Intent and starts the activity for a result from the
 * context given to the constructor, so that context must be an Activity. Selection is stored in
 * the element and restored into each newly inflated checkbox.
 */
package de.dortabex.ui.easydialog.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportTimeRecordsActivity;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportWorkforce;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;
import java.util.Locale;

/**
 * Customized EDElement for BuilderReports; specifically for ReportWorkforce
 */
public class ReportWorkforceElement implements EDElement {

    /* Used Requests and Results */
    public static final int REQUEST_CODE_TIME_RECORDS = 1;
    public static final int CUSTOM_REPORTWORKFORCE_VALUE_REQUEST = 20000;

    List<EDElement> listEntries;

    /* ReportWorkforce */
    private ReportWorkforce reportWorkforce;

    /* The LayoutInflater */
    private LayoutInflater inflater;
    /**
     * Besides creating the inflater, this context launches the editor; the cast in startEditing
     * throws a ClassCastException if a non-Activity context was passed.
     */
    private Context context;

    /**
     * Chooses the inflated layout and whether taps open the editor; it is standard by default and
     * changes only through setLayoutType.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

    /* Selected status */
    private boolean isSelected;

    /**
     * Constructor
     */
    public ReportWorkforceElement(FragmentManager fm, String receivingResultFragmentTag, Context context, ReportWorkforce reportWorkforce, OnReportWorkforceChangedListener listener){

        /* Set values */
        this.reportWorkforce = reportWorkforce;
        this.context = context;

        /* Create LayoutInflater */
        inflater = LayoutInflater.from(context);

        /* Default LayoutType */
        eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;

        /* Set to false */
        isSelected = false;
    }

    /**
     * Returns the ReportWorkforce
     */
    public ReportWorkforce getReportWorkforce() {
        // Returns the instance given to the constructor, the same object startEditing puts into
        // the Intent.
        return reportWorkforce;
    }

    /**
     * Builds a fresh row on every call, so its state comes only from the workforce, the layout
     * type and isSelected.
     */
    @Override
    public View getElementView(View view) {

        /* The WorkforceElements view reference */
        View workforceElementView;

        /* Get the appropriate layout depending on layout type */
        int layout = R.layout.custom_builderreport_workforce_element;
        // Only the delete layout replaces the default row.
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE){
            layout = R.layout.custom_builderreport_workforce_element_delete;
        }

        /* Inflate the view via the LayoutInflator */
        workforceElementView = inflater.inflate(layout, null);

        /* Create a new ViewHolder and set the references to the WorkforceElements views */
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.layout = (LinearLayout)workforceElementView.findViewById(R.id.layout);
        viewHolder.textCompany = (TextView)workforceElementView.findViewById(R.id.text_company);
        viewHolder.textComment = (TextView)workforceElementView.findViewById(R.id.text_comment);
        viewHolder.textManHours = (TextView)workforceElementView.findViewById(R.id.text_manhours);
        viewHolder.textPersonCount = (TextView)workforceElementView.findViewById(R.id.text_personcount);
        // Found without a cast and may be null, because only some layouts contain a checkbox.
        viewHolder.checkbox = workforceElementView.findViewById(R.id.checkbox);

        if(viewHolder.checkbox != null){
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Kept in the element so that a re-inflated row shows the same selection.
                    isSelected = buttonView.isChecked();
                }
            });
        }

        /* Attach the ViewHolder to the WorkforceElements view */
        workforceElementView.setTag(viewHolder);

        /* Get the view holder */
        viewHolder = (ViewHolder)workforceElementView.getTag();

        // In the delete layout the row gets no tap handler.
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD){
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap always passes false, which reaches the activity as the "editDayWork"
                    // extra.
                    startEditing(false);
                }
            });
        }

        /* Update the UI within the view holder */
        if(reportWorkforce.getCompany()==null) {
            // A workforce without a company shows the no_company text instead of formatting a null
            // company.
            viewHolder.textCompany.setText(R.string.no_company);
        } else {
            // Formats the company in the TYPE_COMPANY output style.
            String company = CompanyOutputFormat.getCompanyString(
                    reportWorkforce.getCompany(),
                    CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY
            );
            viewHolder.textCompany.setText(company);
        }
        viewHolder.textComment.setText(reportWorkforce.getComment());
        // German locale gives two decimals with a comma; for example, 12.25 man-hours shows as
        // "12,25".
        viewHolder.textManHours.setText(String.format(Locale.GERMAN, "%.02f", reportWorkforce.getManHours()));
        viewHolder.textPersonCount.setText(String.valueOf(reportWorkforce.getPersonCount()));

        if(viewHolder.checkbox != null){
            // The listener attached above fires here only if the state differs, and then it stores
            // the same value, so isSelected stays unchanged.
            viewHolder.checkbox.setChecked(isSelected);
        }

        return workforceElementView;
    }

    /**
     * Holds the views of the element
     */
    private static class ViewHolder {
        LinearLayout layout = null;
        TextView textCompany = null;
        TextView textComment = null;
        TextView textManHours = null;
        TextView textPersonCount = null;
        CheckBox checkbox = null;
    }

    /**
     * Starts editing the ReportTimeRecords
     */
    public void startEditing(boolean editDayWork){

        /* Create Intent */
        Intent intent = new Intent(AppContext.getContext(), BuilderReportTimeRecordsActivity.class);
        // The launched activity receives the workforce under "reportWorkforce" and the flag under
        // "editDayWork".
        intent.putExtra("reportWorkforce", reportWorkforce);
        // The result returns to the launching Activity's onActivityResult with
        // REQUEST_CODE_TIME_RECORDS, which is 1.
        intent.putExtra("editDayWork", editDayWork);

        /* Start the Activity */
        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_TIME_RECORDS);
    }

    @Override
    public int getViewType() {
        // The ordinal depends on EDElementType's declaration order, so reordering the enum changes
        // this value.
        return EDElementType.CUSTOM_WORKFORCE.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        // Applies from the next getElementView call on; rows already built keep their layout and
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
    public interface OnReportWorkforceChangedListener {
        void onReportWorkforceChanged(ReportWorkforce reportWorkforce);
    }
}
