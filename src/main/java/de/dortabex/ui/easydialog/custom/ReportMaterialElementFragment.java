/*
 * Dialog that edits a copy of a ReportMaterial through a list of EasyDialog elements and hands the
 * copy back when the user saves. onCreate clones the material from the "reportMaterial" argument.
 * onCreateView wires the back and save buttons and calls fillAdapter, which builds nine rows whose
 * change listeners write into the clone and set dataChanged. Save passes the clone to the listener
 * set with setOnReportMaterialValueChangedListener and dismisses; back asks for confirmation only
 * when dataChanged is set. The instance is retained across configuration changes, and dataChanged
 * is also kept in the saved state.
 */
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
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportMaterial;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.EDTextElement;

import java.util.ArrayList;
import java.util.List;

public class ReportMaterialElementFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Held only in this field, not in the arguments or the saved state; save checks it for null
     * before calling it.
     */
    private OnReportMaterialValueChangedListener listener;
    /**
     * A clone of the argument, so edits reach the caller only on save. fillAdapter reads it right
     * away and needs it to be non-null.
     */
    private ReportMaterial reportMaterial;
    private EDTextElement quantityElement;
    private EDTextElement temperatureElement;
    private EDAdapter adapter;
    private ListView list;
    private Button buttonBack;
    private Button buttonSave;
    /**
     * Every row listener sets this to true; the back button uses it to decide whether to ask
     * before discarding.
     */
    private boolean dataChanged;

    public void setOnReportMaterialValueChangedListener(OnReportMaterialValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps reportMaterial, listener and adapter across configuration
        // changes; onDestroyView checks this to keep the dialog alive.
        this.setRetainInstance(true);

        // A fresh dialog starts unchanged; a recreated one restores the flag saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            dataChanged = false;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("reportMaterial")) {
                ReportMaterial material = bundle.getParcelable("reportMaterial");
                if (material != null) {
                    // Cloning means pressing back, or confirming the discard, leaves the caller's
                    // object untouched.
                    this.reportMaterial = material.clone();
                }
            }
        }
        // A missing material is only logged and onCreate carries on.
        if (reportMaterial == null) {
            L.e("reportMaterial is empty");
        }
    }

    /**
     * Builds the rows in a fixed order: material, quantity, unit, procedure, company, temperature,
     * quality, workflow, memo. The listeners look up their own row by position 0 to 8, so adding
     * or reordering rows means changing those indexes too. The adapter field is only read when a
     * listener fires, after it has been set at the end of this method.
     */
    private void fillAdapter() {
        List<EDElement> items = new ArrayList<>();

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.material),
                reportMaterial.getMaterial(), getString(R.string.tap_to_fill), true,
                "11", "2",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        // Position 0 is the material row built here; the row is updated and put
                        // back in the adapter.
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(0);
                        edElement.setValueText(text);
                        reportMaterial.setMaterial(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 0);
                    }
                }
        ));

        String quantityStringValue;
        // A stored 0 and an empty field look the same to the user.
        if (reportMaterial.getQuantity() != 0) {
            quantityStringValue = String.valueOf(reportMaterial.getQuantity());
        } else {
            quantityStringValue = "";
        }

        // The listener parses the text and writes back its normalised form. For example "3"
        // becomes 3.0 and shows as "3.0"; "1,5" or any other text Double.parseDouble rejects shows
        // as empty and stores a quantity of 0.
        items.add(quantityElement = new EDTextElement(getActivity(), getString(R.string.quantity), quantityStringValue,
                getString(R.string.tap_to_fill), "", true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                double quantity = 0;
                try {
                    quantity = Double.parseDouble(text);
                    text = String.valueOf(quantity);
                } catch (NumberFormatException e) {
                    text = "";
                }

                // This row is reached through quantityElement, not through adapter.getItem and
                // setItem as the auto-text rows are.
                quantityElement.setValueText(text);

                dataChanged = true;
                reportMaterial.setQuantity(quantity);
            }
        }));

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.unit),
                reportMaterial.getUnit(), getString(R.string.tap_to_fill), false,
                "11", "4",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(2);
                        edElement.setValueText(text);
                        reportMaterial.setUnit(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 2);
                    }
                }
        ));

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.procedure),
                reportMaterial.getProcess(), getString(R.string.tap_to_fill), false,
                "11", "5",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(3);
                        edElement.setValueText(text);
                        reportMaterial.setProcess(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 3);
                    }
                }
        ));

        String processString;
        // The simple class name of this fragment, which matches the tag ReportMaterialElement uses
        // when it shows this dialog.
        processString = getClass().getSimpleName();

        items.add(new CompanySelectElement(getFragmentManager(), processString, getString(R.string.company),
                reportMaterial.getCompany(), 2,
                CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY,
                new EDSelectElement.OnSelectedValueChangedListener() {
                    @Override
                    public void onSelectedValueChanged(EDObject eDObject) {
                        EDElement edElement;
                        edElement = (EDElement) adapter.getItem(4);
                        ((EDSelectElement) edElement).setValue(eDObject);
                        // The selected object is cast to Company, so the select element has to
                        // offer only Company objects.
                        reportMaterial.setCompany((Company) eDObject);
                        dataChanged = true;
                        adapter.setItem(edElement, 4);
                    }
                }));

        String temperatureStringValue;
        // Same rule as for quantity: 0 shows as an empty field.
        if (reportMaterial.getTemperature() != 0) {
            temperatureStringValue = String.valueOf(reportMaterial.getTemperature());
        } else {
            temperatureStringValue = "";
        }

        // Parsing works like the quantity row: invalid text clears the field and stores 0. The row
        // also shows the temperature_suffix string.
        items.add(temperatureElement = new EDTextElement(getActivity(), getString(R.string.temperature), temperatureStringValue,
                getString(R.string.tap_to_fill), getString(R.string.temperature_suffix), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                double temperature = 0;
                try {
                    temperature = Double.parseDouble(text);
                    text = String.valueOf(temperature);
                } catch (NumberFormatException e) {
                    text = "";
                }

                temperatureElement.setValueText(text);
                reportMaterial.setTemperature(temperature);
                dataChanged = true;
            }
        }));

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.quality),
                reportMaterial.getConditions(), getString(R.string.tap_to_fill), false,
                "11", "8",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(6);
                        edElement.setValueText(text);
                        reportMaterial.setConditions(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 6);
                    }
                }
        ));

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.workflow),
                reportMaterial.getWorkflow(), getString(R.string.tap_to_fill), false,
                "11", "9",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(7);
                        edElement.setValueText(text);
                        reportMaterial.setWorkflow(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 7);
                    }
                }
        ));

        items.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.memo),
                reportMaterial.getNote(), getString(R.string.tap_to_fill), false,
                "11", "10",
                new EDAutoTextElement.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        EDAutoTextElement edElement = (EDAutoTextElement) adapter.getItem(8);
                        edElement.setValueText(text);
                        reportMaterial.setNote(text);
                        dataChanged = true;
                        adapter.setItem(edElement, 8);
                    }
                }
        ));

        // The adapter is built only after every element exists, and a new one replaces the old
        // each time the view is created.
        adapter = new EDAdapter();
        adapter.addItems(items);

        // list must already be assigned, which onCreateView does before calling this method.
        list.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.material);
        View view = inflater.inflate(R.layout.custom_builderreport_plan_element_fragment, container);

        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        buttonSave = (Button) view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        list = (ListView) view.findViewById(android.R.id.list);
        // Rows are rebuilt from the retained clone, so edits made before a configuration change
        // show up again.
        fillAdapter();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that a recreated dialog still asks before discarding changes.
        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the view destruction during
        // a configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_back) {
            // With no changes, back closes at once; otherwise the user has to confirm the discard.
            if (dataChanged) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.info);
                alertDialogBuilder.setMessage(R.string.msg_unsaved_changes_really_quit).setCancelable(false).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming closes without calling the listener, so the clone's
                                // edits are dropped.
                                dismiss();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                dismiss();
            }
        } else if (view.getId() == R.id.button_save) {
            // Save always hands over the clone, even when nothing changed.
            if (listener != null) {
                listener.onReportMaterialValueChanged(reportMaterial);
            }
            dismiss();
        }
    }

    /**
     * Receives the edited clone when the user presses save.
     */
    public interface OnReportMaterialValueChangedListener {
        public void onReportMaterialValueChanged(ReportMaterial reportMaterial);
    }
}
