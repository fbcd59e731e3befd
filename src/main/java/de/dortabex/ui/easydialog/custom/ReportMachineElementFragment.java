/*
 * Edits a copy of the ReportMachine passed in the arguments under "reportMachine" and shows it as
 * a list of easydialog elements in a dialog. onCreate clones the argument and restores
 * dataChanged, onCreateView wires the two footer buttons and calls fillAdapter, and fillAdapter
 * builds nine elements whose callbacks write each edit straight into the copy and set dataChanged.
 * The time callbacks keep entry time, exit time, operating time and downtime consistent with each
 * other. Save hands the copy to the listener given by setOnReportMachineValueChangedListener and
 * dismisses; Back dismisses without it, asking first if dataChanged is true.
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
import de.dortabex.models.ReportMachine;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDDurationElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.EDTimeElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog fragment for editing a {@link ReportMachine}.
 * On save, the edited {@link ReportMachine} is passed to the listener.
 *
 */
public class ReportMachineElementFragment extends DialogFragment implements View.OnClickListener {

    // Global variables
    private ReportMachine reportMachine;
    /**
     * If content changed, do not really just cancel.
     */
    private boolean dataChanged;
    /**
     * The four time and duration elements are kept in fields so each callback can refresh the
     * other rows; they are assigned inside fillAdapter's entries.add calls, which all run before
     * the user can trigger any callback.
     */
    private EDTimeElement entryTimeElement;
    private EDTimeElement exitTimeElement;
    private EDDurationElement operationTimeElement;
    private EDDurationElement downTimeElement;

    /**
     * Listener, which returns the edited {@link ReportMachine}.
     */
    private OnReportMachineValueChangedListener listener;
    /**
     * Listview, where the elements will be shown.
     */
    private ListView list;
    /**
     * {@link EDAdapter}, which will be displayed in the {@link ListView}.
     */
    private EDAdapter adapter;
    /**
     * Save button at the footer of the {@link ListView}.
     */
    private Button buttonSave;
    /**
     * Back button at the footer of the {@link ListView}.
     */
    private Button buttonBack;

    /**
     * Set listener for machine.
     *
     * @param listListener Listener which receives the machine on save.
     */
    public void setOnReportMachineValueChangedListener(OnReportMachineValueChangedListener listListener) {
        // The listener is only held in this field and never saved to a Bundle, so it lives as long
        // as this fragment instance; a null listener makes Save just close the dialog.
        listener = listListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, which keeps the edited copy and
        // the listener field, neither of which is written to the saved state.
        setRetainInstance(true);

        // Get parameters and restore "settings" from savedInstanceState
        if (savedInstanceState != null) {
            // Restoring the flag lets Back still ask for confirmation after the fragment is
            // recreated.
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            dataChanged = false;
        }

        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("reportMachine")) {
                ReportMachine reportMachine = arguments.getParcelable("reportMachine");
                if (reportMachine != null) {
                    // Edits go into a clone, so the object taken from the arguments stays as given
                    // and only Save hands the edited copy back.
                    this.reportMachine = reportMachine.clone();
                }
            }
        }

        if(reportMachine == null)
        {
            L.e("reportMachine is empty");
        }
    }

    /**
     * Builds the elements of the machine and sets the adapter of the list.
     */
    private void fillAdapter() {
        // The order of the entries is fixed: the text and company callbacks reach their element by
        // adapter index, Machine 0, Operating Zone 1, Company 2, Downtime reasons 7 and Comment 8,
        // with the four time rows at 3 to 6, so inserting or moving an entry shifts those indices.
        List<EDElement> entries = new ArrayList<EDElement>();
        String superGroupID;
        String groupID;

        // Machine
        {
            // The supergroup and group ID strings are passed unchanged to EDAutoTextElement; every
            // text field here uses supergroup "24" with its own group.
            superGroupID = "24";
            groupID = "2";
            EDAutoTextElement values = new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.machine), reportMachine.getEquipment(), getString(R.string.tap_to_fill), false, superGroupID, groupID, new EDAutoTextElement.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    // The element is fetched from the adapter, given the new text and written back
                    // with setItem so the row shows the value, while the same text is stored in
                    // the copy.
                    EDAutoTextElement entry = (EDAutoTextElement) adapter.getItem(0);
                    entry.setValueText(text);
                    reportMachine.setEquipment(text);
                    dataChanged = true;
                    adapter.setItem(entry, 0);
                }
            });
            entries.add(values);
        }

        // Operating Zone
        {
            superGroupID = "24";
            groupID = "3";
            EDAutoTextElement values = new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.operatingzone), reportMachine.getOperatingZone(), getString(R.string.tap_to_fill), false, superGroupID, groupID, new EDAutoTextElement.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    EDAutoTextElement entry = (EDAutoTextElement) adapter.getItem(1);
                    entry.setValueText(text);
                    reportMachine.setOperatingZone(text);
                    dataChanged = true;
                    adapter.setItem(entry, 1);
                }
            });
            entries.add(values);
        }

        // Company
        {
            // The selected EDObject is cast to Company in the callback, so the select element has
            // to offer only Company values.
            EDSelectElement company = new CompanySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.company), reportMachine.getCompany(), 2, CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY, new EDSelectElement.OnSelectedValueChangedListener() {
                @Override
                public void onSelectedValueChanged(EDObject value) {
                    EDElement entry = (EDElement) adapter.getItem(2);
                    ((EDSelectElement) entry).setValue(value);
                    reportMachine.setCompany((Company) value);
                    dataChanged = true;
                    adapter.setItem(entry, 2);
                }
            });
            entries.add(company);
        }

        // Arrival Time
        {
            // -1 for hour and minute marks a missing time; an entry time of null reaches
            // EDTimeElement as -1, -1.
            int hour = -1;
            int minute = -1;

            if (reportMachine.getEntryTime() != null) {
                hour = reportMachine.getEntryTime().getHours();
                minute = reportMachine.getEntryTime().getMinutes();
            }


            entries.add(entryTimeElement = new EDTimeElement(getActivity(), getString(R.string.access), hour, minute, getString(R.string.tap_to_select), new EDTimeElement.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(int hour, int minute) {
                    // -1, -1 means the time was cleared: the entry time becomes null, the
                    // operating time becomes 0 and its row is emptied, while the downtime stays as
                    // it was.
                    if (hour == -1 && minute == -1) {
                        entryTimeElement.setTime(hour, minute);
                        reportMachine.setEntryTime(null);
                        reportMachine.setOperatingTime(0);
                        operationTimeElement.setDuration(-1, -1);
                    } else {
                        Date dayDate = new Date();
                        Date timeDate = DateHelper.getDateFromTimeString(dayDate, String.valueOf(hour) + ":" + String.valueOf(minute) + ":00");
                        Date exitTimeDate = reportMachine.getExitTime();

                        entryTimeElement.setTime(hour, minute);

                        Date date = new Date();
                        // The stored time is built by DateHelper from today's date and an
                        // "hour:minute" string without zero padding, so 7 and 5 give "7:5".
                        date = DateHelper.getDateFromTimeString(date, String.valueOf(hour) + ":" + String.valueOf(minute));
                        reportMachine.setEntryTime(date);

                        if (reportMachine.getEntryTime() != null && reportMachine.getExitTime() != null) {
                            // The operating time is only recomputed when both times are set; a
                            // negative difference is treated as the exit lying on the next day, so
                            // -1200 plus 1440 gives 240 minutes, which getTimeFromMinutes splits
                            // into index 0 for hours and index 1 for minutes, 4 and 0.
                            int operationMinutes = (int) DateHelper.getDateDifferenceInMinutes(reportMachine.getExitTime(), reportMachine.getEntryTime());
                            if (operationMinutes < 0) {
                                // add one day
                                operationMinutes += 1440;
                            }
                            reportMachine.setOperatingTime(operationMinutes);
                            operationTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1]);

                            // test for downtime
                            if (reportMachine.getOperatingTime() < reportMachine.getDownTime()) {
                                // Downtime is capped at the new operating time, so an operating
                                // time of 240 with a stored downtime of 300 sets the downtime to
                                // 240 and its row to 4 h 0 min.
                                reportMachine.setDownTime(reportMachine.getOperatingTime());
                                downTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1]);
                            }
                        }
                    }


                    // The flag is set for a cleared time as well as for a chosen one.
                    dataChanged = true;
                }
            }));
        }

        // Departure Time
        {
            int hour = -1;
            int minute = -1;

            if (reportMachine.getExitTime() != null) {
                hour = reportMachine.getExitTime().getHours();
                minute = reportMachine.getExitTime().getMinutes();
            }

            entries.add(exitTimeElement = new EDTimeElement(getActivity(), getString(R.string.leaving), hour, minute, getString(R.string.tap_to_select), new EDTimeElement.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(int hour, int minute) {
                    // Mirrors the entry time callback with the roles of the two times swapped; a
                    // change to the operating time rule has to be made in both callbacks.
                    if (hour == -1 && minute == -1) {
                        exitTimeElement.setTime(hour, minute);
                        reportMachine.setExitTime(null);
                        reportMachine.setOperatingTime(0);
                        operationTimeElement.setDuration(-1, -1);
                    } else {
                        Date dayDate = new Date();
                        Date timeDate = DateHelper.getDateFromTimeString(dayDate, String.valueOf(hour) + ":" + String.valueOf(minute) + ":00");
                        Date entryTimeDate = reportMachine.getEntryTime();

                        exitTimeElement.setTime(hour, minute);

                        Date date = new Date();
                        date = DateHelper.getDateFromTimeString(date, String.valueOf(hour) + ":" + String.valueOf(minute));
                        reportMachine.setExitTime(date);

                        if (reportMachine.getEntryTime() != null && reportMachine.getExitTime() != null) {
                            // Same derivation as for the entry time, exit minus entry with one day
                            // of 1440 minutes added when the difference is negative, so entry
                            // 22:00 and exit 02:00 still give 240 minutes.
                            int operationTime = (int) DateHelper.getDateDifferenceInMinutes(reportMachine.getExitTime(), reportMachine.getEntryTime());
                            if (operationTime < 0) {
                                // add one day
                                operationTime += 1440;
                            }
                            reportMachine.setOperatingTime(operationTime);
                            operationTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1]);

                            // test for downtime
                            if (reportMachine.getOperatingTime() < reportMachine.getDownTime()) {
                                reportMachine.setDownTime(reportMachine.getOperatingTime());
                                downTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1]);
                            }
                        }
                    }
                    dataChanged = true;
                }
            }));
        }

        // Operation Duration
        {
            // The row starts from the stored operating minutes split into hours and minutes, so 90
            // minutes shows as 1 h 30 min.
            entries.add(operationTimeElement = new EDDurationElement(getFragmentManager(), getActivity(), getString(R.string.operationtimes), DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1], getString(R.string.tap_to_select), new EDDurationElement.OnDurationChangedListener() {
                @Override
                public void onDurationChanged(int hours, int minutes) {
                    // A manual duration no longer matches the entry and exit times, so both are
                    // cleared. For example, 1 h 30 min is stored as 90. The downtime is
                    // clamped to the new operating time.
                    reportMachine.setOperatingTime((hours * 60) + minutes);
                    reportMachine.setEntryTime(null);
                    // The time rows are reset with -1, -1, the same empty marker the time
                    // callbacks use, so they show no time instead of the values that no longer
                    // match.
                    entryTimeElement.setTime(-1, -1);
                    reportMachine.setExitTime(null);
                    exitTimeElement.setTime(-1, -1);

                    // test for downtime
                    if (reportMachine.getOperatingTime() < reportMachine.getDownTime()) {
                        reportMachine.setDownTime(reportMachine.getOperatingTime());
                        downTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getOperatingTime())[1]);
                    }
                    dataChanged = true;
                }
            }));
        }


        // Down Duration
        {
            // The downtime row is initialised the same way from the stored downtime minutes.
            entries.add(downTimeElement = new EDDurationElement(getFragmentManager(), getActivity(), getString(R.string.downtimes), DateHelper.getTimeFromMinutes(reportMachine.getDownTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getDownTime())[1], getString(R.string.tap_to_select), new EDDurationElement.OnDurationChangedListener() {
                @Override
                public void onDurationChanged(int hours, int minutes) {
                    // For example 2 h 15 min gives 135; with an operating time of 120 the stored
                    // downtime becomes 120.
                    int downTime = (hours * 60) + minutes;
                    // downtime can not exceed the operating time
                    reportMachine.setDownTime(downTime > reportMachine.getOperatingTime() ? reportMachine.getOperatingTime() : downTime);
                    // The row is refreshed from the stored value rather than from the input, so it
                    // shows the capped value, 2 h 0 min in the example above.
                    downTimeElement.setDuration(DateHelper.getTimeFromMinutes(reportMachine.getDownTime())[0], DateHelper.getTimeFromMinutes(reportMachine.getDownTime())[1]);
                    dataChanged = true;
                }
            }));
        }

        // Downtime reasons
        {
            superGroupID = "24";
            groupID = "9";
            EDAutoTextElement values = new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.downtime_reasons), reportMachine.getDownTimeReasons(), getString(R.string.tap_to_fill), false, superGroupID, groupID, new EDAutoTextElement.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    // Index 7 is the Downtime reasons entry, the eighth element added above.
                    EDAutoTextElement entry = (EDAutoTextElement) adapter.getItem(7);
                    entry.setValueText(text);
                    reportMachine.setDownTimeReasons(text);
                    dataChanged = true;
                    adapter.setItem(entry, 7);
                }
            });
            entries.add(values);
        }

        //Comment
        {
            superGroupID = "24";
            groupID = "10";
            EDAutoTextElement values = new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.notice), reportMachine.getComment(), getString(R.string.tap_to_fill), false, superGroupID, groupID, new EDAutoTextElement.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    // Index 8 is the Comment entry, the last element added.
                    EDAutoTextElement entry = (EDAutoTextElement) adapter.getItem(8);
                    entry.setValueText(text);
                    reportMachine.setComment(text);
                    dataChanged = true;
                    adapter.setItem(entry, 8);
                }
            });
            entries.add(values);
        }

        // The text and company callbacks read this adapter field, which is assigned only here
        // after all elements are built.
        adapter = new EDAdapter();
        adapter.addItems(entries);
        list.setAdapter(adapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set Dialog title
        getDialog().setTitle(R.string.machines);


        // Set Dialog view
        View view = inflater.inflate(R.layout.custom_builderreport_machine_element_fragment, container);


        // Footer
        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        buttonSave = (Button) view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        // The list has to be found before fillAdapter runs, because fillAdapter sets its adapter
        // on it.
        list = (ListView) view.findViewById(android.R.id.list);

        // The elements are rebuilt from the current copy on every view creation, so a retained
        // instance shows the edited values rather than the original ones.
        fillAdapter();
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag goes into the Bundle; the machine copy relies on the retained instance.
        outState.putBoolean("dataChanged", dataChanged);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message before the view is torn down
        // keeps a configuration change from dismissing the dialog fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Listener for the Buttons.
     */
    public void onClick(View v) {
        // Back
        if (v.getId() == R.id.button_back) {
            // With unsaved changes Back asks first: yes dismisses without calling the listener, so
            // the edits in the copy are dropped, and no only closes the alert.
            if (dataChanged) {
                // open confirmdialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.info);
                // The alert cannot be cancelled by touching outside it or pressing back, so one of
                // the two buttons must be chosen.
                builder.setMessage(R.string.msg_unsaved_changes_really_quit).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ReportMachineElementFragment.this.dismiss();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                ReportMachineElementFragment.this.dismiss();
            }
        }
        // Save
        else if (v.getId() == R.id.button_save) {
            // Save hands over the copy whether or not anything was changed, then closes the
            // dialog.
            if (listener != null) {
                listener.onReportMachineValueChanged(reportMachine);
            }
            // Close
            ReportMachineElementFragment.this.dismiss();
        }
    }

    /**
     * Listener for sending back machine data.
     */
    public interface OnReportMachineValueChangedListener {
        /**
         * Receives the edited clone, not the object that was passed in through the arguments.
         */
        void onReportMachineValueChanged(ReportMachine machine);
    }
}
