package de.dortabex.ui.easydialog.custom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.activities.CompanyListActivity;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.EDSelectElementAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom ED Select Fragment for persons and companies of one category (1 persons, 2 companies,
 * -1 all). A tap selects and closes; the value goes to the listener and then request code
 * EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST to the fragment under receivingResultFragmentTag.
 * The new-company button opens CompanyListActivity, which creates a company and returns its id,
 * and that company is selected.
 */
public class CompanySelectElementFragment extends DialogFragment implements View.OnClickListener {
    public static final int REQUEST_CODE_NEW_COMPANY_AND_RETURN = 200;

    private String fieldName;
    private String receivingResultFragmentTag;
    private CompanyOutputFormat.CompanyOutputFormatType outputFormat = CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY;
    private int category = -1;

    private TextView textEmpty;
    private ListView list;
    private EDSelectElementAdapter adapter;
    private EDObject selectedValue;

    private OnValueSelectedListener onValueSelectedListener;

    /**
     * Called when a value is selected
     */
    public interface OnValueSelectedListener {
        void onValueSelected(EDObject value);
    }

    public CompanySelectElementFragment() {
        // Required empty public constructor
    }

    public void setOnValueSelectedListener(OnValueSelectedListener onValueSelectedListener) {
        this.onValueSelectedListener = onValueSelectedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the listener, which is not in the arguments, across configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            fieldName = args.getString("fieldName");
            receivingResultFragmentTag = args.getString("receivingResultFragmentTag");
            if (args.containsKey("outputFormat")) {
                outputFormat = (CompanyOutputFormat.CompanyOutputFormatType) args.getSerializable("outputFormat");
            }
            category = args.getInt("category", -1);
            if (args.containsKey("selectedValue")) {
                selectedValue = (EDObject) args.getParcelable("selectedValue");
            }
        }
    }

    @Override
    public void onResume() {
        loadCompanies();
        super.onResume();
    }

    /**
     * Reads the companies of the category and shows them in the requested output format.
     */
    private void loadCompanies() {
        List<Company> companies = new ArrayList<>();
        Cursor cursor = SqlManager.getInstance().getCompanyListCursor(category, "");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                companies.add(SqlManager.getInstance().getCompany(cursor.getInt(cursor.getColumnIndex("_id"))));
            }
            cursor.close();
        }

        adapter = new EDSelectElementAdapter(getActivity(), companies, selectedValue) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.text_value)).setText(
                        CompanyOutputFormat.getCompanyString((Company) getItem(position), outputFormat));
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setSelection(adapter.getSelectedIndex());

        textEmpty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(fieldName);

        View v = inflater.inflate(R.layout.custom_companyselectelement_fragment, container);

        v.findViewById(R.id.button_close).setOnClickListener(this);
        v.findViewById(R.id.button_newcompany).setOnClickListener(this);

        list = v.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedValue = adapter.getItem(position);
                adapter.setSelectedItem(selectedValue);
                reportSelection();
            }
        });

        textEmpty = v.findViewById(android.R.id.empty);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_close) {
            // Reports the value passed in or the last tapped one, which may be null.
            reportSelection();
        } else if (view.getId() == R.id.button_newcompany) {
            Intent intent = new Intent(getActivity(), CompanyListActivity.class);
            // With all categories (-1) the new entry is a company.
            intent.putExtra("category", category == 1 ? 1 : 2);
            intent.putExtra("addCompany", true);
            startActivityForResult(intent, REQUEST_CODE_NEW_COMPANY_AND_RETURN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The company created in CompanyListActivity is selected as if it had been tapped.
        if (requestCode == REQUEST_CODE_NEW_COMPANY_AND_RETURN && resultCode == Activity.RESULT_OK && data != null) {
            Company company = SqlManager.getInstance().getCompany(data.getIntExtra("companyId", -1));
            if (company != null) {
                selectedValue = company;
                reportSelection();
            }
        }
    }

    /**
     * Listener first, then the dialog closes and the receiving fragment gets request code
     * EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST.
     */
    private void reportSelection() {
        if (onValueSelectedListener != null) {
            onValueSelectedListener.onValueSelected(selectedValue);
        }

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
