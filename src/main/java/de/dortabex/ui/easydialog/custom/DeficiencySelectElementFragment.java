/*
 * A dialog that lists report deficiencies from SqlManager and hands back the one the user picks.
 * onCreate reads the caller's arguments: the field name, the receiving fragment tag and an
 * optional selected value. onCreateView builds the list and the close button. onResume loads the
 * data, builds a fresh adapter and scrolls to the current selection. Picking a row or pressing
 * close reports the value to the OnValueSelectedListener, dismisses the dialog, calls
 * onActivityResult on the fragment found under the receiving tag and then removes this fragment.
 */
package de.dortabex.ui.easydialog.custom;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom ED Select Fragment for deficiencies
 */
public class DeficiencySelectElementFragment extends DialogFragment implements View.OnClickListener {
    public static final int REQUEST_CODE_NEW_COMPANY = 100;
    public static final int REQUEST_CODE_NEW_COMPANY_AND_RETURN = 200;

    private String fieldName;
    private String receivingResultFragmentTag;
    /**
     * Declared with a wildcard, so it is cast to List<ReportDeficiency> each time it is handed to
     * the adapter.
     */
    private List<?> values;

    private Button buttonClose;
    private TextView textEmpty;
    private ListView list;
    private DeficiencySelectElementAdapter adapter;
    private EDObject selectedValue;

    /**
     * Set by the caller rather than passed in the arguments, so it lives only in this instance.
     * Retaining the instance keeps it across configuration changes.
     */
    private OnValueSelectedListener onValueSelectedListener;

    /**
     * Called when a value is selected
     */
    public interface OnValueSelectedListener {
        void onValueSelected(EDObject value);
    }

    public DeficiencySelectElementFragment() {
        // Required empty public constructor
    }

    /**
     * Set OnValueSelectedListener listener
     * @param onValueSelectedListener Listener
     */
    public void setOnValueSelectedListener(OnValueSelectedListener onValueSelectedListener) {
        this.onValueSelectedListener = onValueSelectedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its listener and selection, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);

        // Set variables
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey("fieldName")) {
                fieldName = args.getString("fieldName");
            }

            if (args.containsKey("receivingResultFragmentTag")) {
                receivingResultFragmentTag = args.getString("receivingResultFragmentTag");
            }

            if (args.containsKey("selectedValue")) {
                // Arrives as a Parcelable and is cast back to EDObject. It stays null when the
                // caller had no selection.
                selectedValue = (EDObject)args.getParcelable("selectedValue");
            }
        }

        // An empty adapter exists from the start so that onCreateView can attach one before
        // onResume loads the real data.
        values = new ArrayList<>();
        adapter = new DeficiencySelectElementAdapter(getActivity(), (List<ReportDeficiency>)values, (ReportDeficiency)selectedValue);
    }

    @Override
    public void onResume() {
        int kindOfConstruction = 1;
        // kindOfConstruction is fixed at 1, so the list shows whatever SqlManager returns for that
        // value.
        values = SqlManager.getInstance().getReportDeficiencies(kindOfConstruction);
        // A new adapter is built on every resume, so the list reflects the current database
        // contents. This step uses list, so onCreateView must have run before it.
        adapter = new DeficiencySelectElementAdapter(getActivity(), (List<ReportDeficiency>)values, (ReportDeficiency)selectedValue);
        list.setAdapter(adapter);

        // Select the correct position
        int selectedPosition = adapter.getSelectedIndex();
        // getSelectedIndex gives -1 when there is no selection or no match, and that value is
        // passed on unchanged.
        list.setSelection(selectedPosition);

        // Show/Hide 'No entry'
        if (adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Title
        getDialog().setTitle(fieldName);

        // The layout must provide the android.R.id.list and android.R.id.empty views that are
        // looked up below.
        View v = inflater.inflate(R.layout.custom_deficiencyselectelement_fragment, container);

        // Buttons
        buttonClose = v.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(this);

        // List View
        list = v.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        // List view click
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedValue = adapter.getItem(position);
                // The adapter's selection is updated before the listener runs and the dialog
                // closes.
                adapter.setSelectedItem((ReportDeficiency)selectedValue);

                // Listener
                if (onValueSelectedListener != null) {
                    onValueSelectedListener.onValueSelected(selectedValue);
                }

                // Dismiss dialog
                dismiss();

                // Notify target fragment
                Fragment targetFragment = getFragmentManager().findFragmentByTag(receivingResultFragmentTag);
                if (targetFragment != null) {
                    // The chosen value itself travels through the listener. onActivityResult only
                    // signals the target with RESULT_OK and no Intent.
                    targetFragment.onActivityResult(EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST, Activity.RESULT_OK, null);
                    getFragmentManager().beginTransaction().remove(DeficiencySelectElementFragment.this).commit();
                } else {
                    L.e("receivingFragment is null");
                }
            }
        });

        // Empty Text
        textEmpty = v.findViewById(android.R.id.empty);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_close) {
            if (onValueSelectedListener != null) {
                // Close reports selectedValue as it stood when the dialog opened, or null, so the
                // caller gets a callback even when nothing new was picked.
                onValueSelectedListener.onValueSelected(selectedValue);
            }

            // Dismiss dialog
            dismiss();

            Fragment targetFragment = getFragmentManager().findFragmentByTag(receivingResultFragmentTag);
            if (targetFragment != null) {
                targetFragment.onActivityResult(EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST, Activity.RESULT_OK, null);
                getFragmentManager().beginTransaction().remove(this).commit();
            } else {
                L.e("receivingFragment is null");
            }
        }
    }
}
