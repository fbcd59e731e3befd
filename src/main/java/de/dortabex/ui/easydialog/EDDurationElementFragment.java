/*
 * Lets the user pick hours from 00 to 99 and minutes from 00 to 59 with two spinners, starting
 * from the values passed as arguments. Each spinner selection is parsed back into the hours or
 * minutes field at once. Save hands both fields to the listener, delete hands -1 and -1 to signal
 * an empty duration, and back or any other click only dismisses. The instance is retained across
 * configuration changes, which is why the dismiss message is cleared when its view is destroyed.
 */
package de.dortabex.ui.easydialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import de.dortabex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EDDurationElementFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Both default to 0 when the arguments lack a key; after a selection they hold the chosen
     * spinner value.
     */
    private int hours, minutes;
    private String title;

    private OnValueChangedListener listener;


    private Button buttonSave, buttonBack, buttonDelete;
    private Spinner spinnerHours, spinnerMinutes;
	
	public void setOnValueChangedListener(OnValueChangedListener listener){
		this.listener = listener;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        Bundle b = this.getArguments();
        if (b != null) {
            if (b.containsKey("hours")) {
                hours = b.getInt("hours");
            }
            if (b.containsKey("minutes")) {
                minutes = b.getInt("minutes");
            }
			if (b.containsKey("title")) {
				title = b.getString("title");
			} else {
				// A missing title key gives an empty title; without any arguments bundle the title
				// stays null.
				title = "";
			}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(title);

        View view = inflater.inflate(R.layout.ed_durationelement_fragment, container);

        buttonSave = view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);
        buttonBack = view.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        buttonDelete = view.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(this);
        
        // Stunde
        spinnerHours = view.findViewById(R.id.spinner_hours);
        List<String> listItems = new ArrayList<String>();
        int selectionNumber = 0;
        // Values outside 0 to 99, such as -1 for an empty duration, match no item, so the spinner
        // starts on 00.
        for (int i = 0; i < 100; i++) {
        	// Locale.ENGLISH keeps the digits ASCII so parseInt in the selection listener can read
        	// them back.
        	String item = String.format(Locale.ENGLISH, "%02d", i);
        	if (i == hours) {
				selectionNumber = i;        		
        	}
            listItems.add(item);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerHours.setAdapter(adapter);
        spinnerHours.setSelection(selectionNumber);
        spinnerHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selected = adapter.getItem(position);
				try {
					// Items are two-digit strings, so "07" parses to 7.
					hours = Integer.parseInt(selected);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Minutes
        spinnerMinutes = view.findViewById(R.id.spinner_minutes);
        listItems = new ArrayList<String>();
        selectionNumber = 0;
        // Same scheme for minutes; a value of -1 or above 59 leaves the spinner on 00.
        for (int i = 0; i < 60; i++) {
            String item = String.format(Locale.ENGLISH, "%02d", i);
            if (i == minutes) {
                selectionNumber = i;
            }
            listItems.add(item);
        }
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listItems);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerMinutes.setAdapter(adapter2);
        spinnerMinutes.setSelection(selectionNumber);
        spinnerMinutes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		String selected = adapter2.getItem(position);
        		try {
					minutes = Integer.parseInt(selected);
        		} catch (NumberFormatException e) {
        			e.printStackTrace();
        		}
        	}
        	
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
        });        
        return view;
    }

    /**
     * Damit der Dialog bei beibehaltener Instanz nicht geschlossen wird.
     */
	@Override
	public void onDestroyView() {
    	if (getDialog() != null && getRetainInstance()) {
			// The dismiss message would otherwise fire the dialog's dismiss handling while the
			// view of the retained fragment is torn down during a configuration change.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_save) {
			if (listener != null) {
				listener.onValueChanged(hours, minutes);
			}
			dismiss();
		} else if (v.getId() == R.id.button_back) {
				dismiss();
		} else if (v.getId() == R.id.button_delete) {
			if (listener != null) {
				// -1 for both values marks a removed duration, which the duration element shows as
				// empty text.
				listener.onValueChanged(-1, -1);
			}
			dismiss();
		} else {
			// Any other clicked view also just closes the dialog.
			dismiss();
		}
	}

	public interface OnValueChangedListener {
        void onValueChanged(int hours, int minutes);
    }
}
