/*
 * Edits a copy of the ReportPlan passed in the arguments under "reportPlan", showing delivery
 * number, delivery index, date, company and comment as rows of an EDAdapter list. Each row's
 * callback writes the new value straight into that copy and sets dataChanged. Nothing reaches the
 * caller until Save, which hands the copy to the registered listener and dismisses. Back dismisses
 * at once when nothing changed, and otherwise asks for confirmation first. onCreate must run
 * before onCreateView, because fillAdapter reads reportPlan and onCreateView supplies the list it
 * fills.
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
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportPlan;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDDateElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportPlanElementFragment extends DialogFragment implements View.OnClickListener {
    public interface OnReportPlanValueChangedListener {
        void onReportPlanValueChanged(ReportPlan res);
    }

    private ReportPlan reportPlan;

    private Button buttonBack;
    private Button buttonSave;
    private ListView list;
    private EDAdapter adapter;
    private OnReportPlanValueChangedListener listener;

    private boolean dataChanged;

    public void setOnReportPlanValueChangedListener(OnReportPlanValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the edited copy, the listener and dataChanged alive across configuration changes;
        // onDestroyView checks this flag.
        setRetainInstance(true);

        // Restoring the flag keeps the unsaved-changes prompt working after the fragment is
        // recreated.
        if(savedInstanceState != null)
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        else
            dataChanged = false;

        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("reportPlan")) {
                ReportPlan temp = args.getParcelable("reportPlan");
                if(temp != null) {
                    // Edits go to the clone, not to the object read from the arguments.
                    reportPlan = temp.clone();
                }
            }
        }
        // Only logged; fillAdapter would then throw a NullPointerException on the first reportPlan
        // getter.
        if(reportPlan == null) L.e("reportPlan is empty");
    }

    /**
     * Rows are added in a fixed order, and the callbacks address them by adapter position (0, 1,
     * 3, 4), so inserting or reordering rows means updating those indices as well.
     */
    private void fillAdapter() {
        // fill in data
        List<EDElement> items = new ArrayList<>();
        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.delivery_number), reportPlan.getDeliveryNumber(), getString(R.string.tap_to_fill), false, "12", "2", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String value) {
                // The row is looked up through the adapter because it cannot refer to itself while
                // being constructed; adapter is assigned below, before any callback can fire.
                EDAutoTextElement temp = (EDAutoTextElement) adapter.getItem(0);
                temp.setValueText(value);

                reportPlan.setDeliveryNumber(value);

                dataChanged = true;
                // Putting the updated element back at its position makes the list redraw the row
                // with the new text.
                adapter.setItem(temp, 0);
            }
        }));
        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.delivery_index), reportPlan.getDeliveryIndex(), getString(R.string.tap_to_fill), false, "12", "3", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String value) {
                EDAutoTextElement temp = (EDAutoTextElement) adapter.getItem(1);
                temp.setValueText(value);

                reportPlan.setDeliveryIndex(value);

                dataChanged = true;
                adapter.setItem(temp, 1);
            }
        }));
        // This row only updates the model and the flag; unlike the other rows it does not push
        // itself back into the adapter.
        items.add(new EDDateElement(getActivity(), getString(R.string.date),reportPlan.getDeliveryDate(), getString(R.string.tap_to_select), new EDDateElement.OnDateChangedListener() {
            @Override
            public void onDateChanged(Date date) {
                reportPlan.setDeliveryDate(date);
                dataChanged = true;
            }
        }));
        // The selected value is cast to Company, so the picker must deliver a Company instance.
        items.add(new CompanySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.incoming), reportPlan.getCompany(), -1, CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON, (value) -> {
            EDElement temp = (EDElement) adapter.getItem(3);
            ((EDSelectElement) temp).setValue(value);

            reportPlan.setCompany((Company) value);

            dataChanged = true;
            adapter.setItem(temp, 3);
        }));
        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.comment), reportPlan.getComment(), getString(R.string.tap_to_fill), false, "12", "6", new EDAutoTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String value) {
                EDAutoTextElement temp = (EDAutoTextElement) adapter.getItem(4);
                temp.setValueText(value);

                reportPlan.setComment(value);

                dataChanged = true;
                adapter.setItem(temp, 4);
            }
        }));

        adapter = new EDAdapter();
        adapter.addItems(items);
        list.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.documents);
        View root = inflater.inflate(R.layout.custom_builderreport_plan_element_fragment, container);

        buttonBack = root.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        buttonSave = root.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        list = root.findViewById(android.R.id.list);

        // Must come after list is looked up, since fillAdapter attaches the new adapter to it.
        fillAdapter();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_back) {
            if(dataChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.msg_unsaved_changes_really_quit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ReportPlanElementFragment.this.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes only the confirmation and leaves the editor open
                                        // with its changes.
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            } else dismiss();
        }
        else if(v.getId() == R.id.button_save)
        {
            // Fires even when dataChanged is false, passing the same mutated copy that the rows
            // edited.
            if(listener != null) listener.onReportPlanValueChanged(reportPlan);
            dismiss();
        }
    }
}
