/*
 * Shows one ReportBuildingMeasure for editing in a dialog as six list rows: description, start
 * time, end time, company, location and notices. The measure comes from the
 * "reportBuildingMeasure" argument and is cloned in onCreate, and each row's change callback
 * writes its new value into that working copy and sets dataChanged. Save passes the working copy
 * to the listener registered with setOnReportBuildingMeasureValueChangedListener and closes the
 * dialog. Back closes at once when nothing changed, and otherwise asks first. The fragment is
 * retained across configuration changes, and dataChanged is also kept in the saved instance state.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.DialogInterface;
import android.os.Bundle;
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
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportBuildingMeasure;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.EDTimeElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportBuildingMeasureElementFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Working copy that every row callback edits in place; the listener receives this same
     * instance on Save.
     */
    private ReportBuildingMeasure reportBuildingMeasure;
    private ListView list;
    private EDAdapter adapter;
    private Button buttonSave, buttonBack;

    /**
     * Null means Save only dismisses and the edits are dropped.
     */
    private OnReportBuildingMeasureValueChangedListener listener;

    /**
     * Held as fields so each time row's own callback can update its display through setTime.
     */
    private EDTimeElement timeFrom;
    private EDTimeElement timeTo;

    public void setOnReportBuildingMeasureValueChangedListener(OnReportBuildingMeasureValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Set to true by every row callback, including clearing a time; only read by Back to decide
     * whether to ask for confirmation.
     */
    private boolean dataChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the working copy, the listener and the elements across configuration changes;
        // onDestroyView works together with this.
        setRetainInstance(true);

        // Without saved state this is a fresh dialog, so nothing counts as changed yet.
        if (savedInstanceState != null) {
            this.dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            this.dataChanged = false;
        }

        Bundle b = getArguments();
        if (b != null && b.containsKey("reportBuildingMeasure")) {
            ReportBuildingMeasure reportBuildingMeasure = b.getParcelable("reportBuildingMeasure");

            if (reportBuildingMeasure != null) {
                // Edits act on the clone rather than on the parcelled instance itself.
                this.reportBuildingMeasure = reportBuildingMeasure.clone();
            }
        }

        // Only logged; fillAdapter reads the measure without a null check, so callers must supply
        // the argument.
        if (this.reportBuildingMeasure == null) {
            L.e("reportBuildingMeasure is empty");
        }

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.buildingmeasure);

        View v = inflater.inflate(R.layout.custom_builderreport_buildingmeasure_element_fragment, container);

        buttonBack = (Button) v.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);

        buttonSave = (Button) v.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        // The layout must contain a ListView with the platform id android.R.id.list.
        list = (ListView) v.findViewById(android.R.id.list);

        fillAdapter();

        return v;
    }

    /**
     * Row order is fixed: the callbacks below look up their rows by adapter position 0, 3, 4 and
     * 5, so adding or reordering rows means updating those indexes.
     */
    private void fillAdapter()
    {
        List<EDElement> listEntries = new ArrayList<EDElement>();

        listEntries.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.description), reportBuildingMeasure.getDescription(), getString(R.string.tap_to_fill), true, "10", "2", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                // Position 0 is this description row.
                EDAutoTextElement edAutoTextElement = (EDAutoTextElement) adapter.getItem(0);
                edAutoTextElement.setValueText(text);
                reportBuildingMeasure.setDescription(text);
                dataChanged = true;
                adapter.setItem(edAutoTextElement, 0);
            }
        }));

        // The pair -1/-1 is the "no time" value, passed in when the measure has no start time.
        int hour = -1;
        int minute = -1;

        if (reportBuildingMeasure.getTimeFrom() != null) {
            // Only hour and minute go into the picker; the date part of the stored time is not
            // shown.
            hour = reportBuildingMeasure.getTimeFrom().getHours();
            minute = reportBuildingMeasure.getTimeFrom().getMinutes();
        }

        timeFrom = new EDTimeElement(getActivity(), getString(R.string.buildingmeasure_timefrom), hour, minute, getString(R.string.tap_to_select), new EDTimeElement.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int hour, int minute) {
                // The picker reports -1/-1 when cleared, and that is stored as null rather than as
                // a time.
                if (hour == -1 && minute == -1) {
                    timeFrom.setTime(hour, minute);
                    reportBuildingMeasure.setTimeFrom(null);
                } else {
                    DateHelper.getDateFromTimeString(new Date(), String.valueOf(hour) + ":" + String.valueOf(minute) + ":00");
                    reportBuildingMeasure.getTimeTo();

                    timeFrom.setTime(hour, minute);

                    // Builds a time on today's date from an unpadded string: hour 7, minute 5
                    // gives "7:5".
                    Date timeFrom = DateHelper.getDateFromTimeString(new Date(), String.valueOf(hour) + ":" + String.valueOf(minute));
                    reportBuildingMeasure.setTimeFrom(timeFrom);
                }

                dataChanged = true;
            }
        });

        listEntries.add(timeFrom);

        // Reset so that a start time is not shown in the end row when the measure has no end time.
        hour = -1;
        minute = -1;

        if (reportBuildingMeasure.getTimeTo() != null) {
            hour = reportBuildingMeasure.getTimeTo().getHours();
            minute = reportBuildingMeasure.getTimeTo().getMinutes();
        }

        timeTo = new EDTimeElement(getActivity(), getString(R.string.buildingmeasure_timeto), hour, minute, getString(R.string.tap_to_select), new EDTimeElement.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int hour, int minute) {
                if (hour == -1 && minute == -1) {
                    timeTo.setTime(hour, minute);
                    reportBuildingMeasure.setTimeTo(null);
                } else {
                    DateHelper.getDateFromTimeString(new Date(), String.valueOf(hour) + ":" + String.valueOf(minute) + ":00");
                    reportBuildingMeasure.getTimeFrom();

                    timeTo.setTime(hour, minute);

                    // Same conversion as the start time: today's date with the picked hour and
                    // minute.
                    Date timeToDate = DateHelper.getDateFromTimeString(new Date(), String.valueOf(hour) + ":" + String.valueOf(minute));
                    reportBuildingMeasure.setTimeTo(timeToDate);
                }

                dataChanged = true;
            }
        });

        listEntries.add(timeTo);

        listEntries.add(new CompanySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.company), reportBuildingMeasure.getCompany(), 2, CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY, new EDSelectElement.OnSelectedValueChangedListener() {
            @Override
            public void onSelectedValueChanged(EDObject value) {
                // Position 3 is the company row; the value is cast to Company, so the picker must
                // deliver Company objects.
                EDElement edElement = (EDElement) adapter.getItem(3);
                EDSelectElement edSelectElement = (EDSelectElement) edElement;
                edSelectElement.setValue(value);
                reportBuildingMeasure.setCompany((Company)value);
                dataChanged = true;
                adapter.setItem(edElement, 3);
            }
        }));

        listEntries.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.buildingmeasure_location), reportBuildingMeasure.getLocation(), getString(R.string.tap_to_fill), false, "10", "6", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                // Position 4 is the location row.
                EDAutoTextElement edAutoTextElement = (EDAutoTextElement) adapter.getItem(4);
                edAutoTextElement.setValueText(text);
                reportBuildingMeasure.setLocation(text);
                dataChanged = true;
                adapter.setItem(edAutoTextElement, 4);
            }
        }));

        listEntries.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.buildingmeasure_notices), reportBuildingMeasure.getNotices(), getString(R.string.tap_to_fill), false, "10", "7", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                // Position 5 is the notices row.
                EDAutoTextElement edAutoTextElement = (EDAutoTextElement) adapter.getItem(5);
                edAutoTextElement.setValueText(text);
                reportBuildingMeasure.setNotices(text);
                dataChanged = true;
                adapter.setItem(edAutoTextElement, 5);
            }
        }));

        // The adapter is assigned only after all rows exist; the callbacks that use it run later,
        // on user input, by which time it is set.
        adapter = new EDAdapter();
        adapter.addItems(listEntries);

        list.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the unsaved-changes state so Back still asks after the activity is recreated.
        outState.putBoolean("dataChanged", dataChanged);
    }

    public interface OnReportBuildingMeasureValueChangedListener {
        /**
         * Receives the edited working copy itself.
         */
        public void onReportBuildingMeasureValueChanged(ReportBuildingMeasure reportBuildingMeasure);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_back) {
            // Yes closes and drops the edits; No only cancels the alert, leaving this dialog open.
            if (dataChanged) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.info);

                alertDialogBuilder.setMessage(R.string.msg_unsaved_changes_really_quit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                // create an alert dialog
                AlertDialog alertD = alertDialogBuilder.create();

                alertD.show();
            } else {
                dismiss();
            }
        } else if (view.getId() == R.id.button_save) {
            // Save delivers the working copy even when nothing was changed.
            if (listener != null) {
                listener.onReportBuildingMeasureValueChanged(reportBuildingMeasure);
            }

            dismiss();
        }
    }
}
