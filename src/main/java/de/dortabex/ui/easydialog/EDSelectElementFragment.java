/*
 * Shows a retained dialog that lists the values passed in its arguments, lets the user highlight
 * one, and hands the choice back when the close button is pressed. onCreate reads the arguments
 * and builds the adapter once. onCreateView binds that adapter to the list, scrolls to the
 * preselected entry and shows or hides the empty text. Tapping a row only updates selectedValue
 * and the adapter highlight. Nothing is delivered until onClick, which calls the listener,
 * dismisses the dialog, signals the fragment found under receivingResultFragmentTag and then
 * removes this fragment.
 */
package de.dortabex.ui.easydialog;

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

import java.util.List;

public class EDSelectElementFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Receives the highlighted value on close; the value is null if none was passed in and no row
	 * was tapped.
	 */
	public interface OnValueSelectedListener {
		void onValueSelected(EDObject selectedValue);
	}

	private String fieldName;
	private String receivingResultFragmentTag;
	private List<?> values;
	
	private EDObject selectedValue;
	
	private ListView list;
	private TextView textEmpty;
	private EDSelectElementAdapter adapter;
	private Button buttonClose;
	
	private OnValueSelectedListener onValueSelectedListener;

	/**
	 * Sets the listener which gets a callback when the user clicks the close button.
	 * @param onValueSelectedListener the callback
	 */
	public void setOnValueSelectedListener(OnValueSelectedListener onValueSelectedListener) {
		this.onValueSelectedListener = onValueSelectedListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained instance keeps selectedValue, the adapter and the listener across
		// configuration changes, so a highlight made before a rotation survives it.
		setRetainInstance(true);
		
		if (getArguments() != null) {
			if (getArguments().containsKey("fieldName")) {
				fieldName = getArguments().getString("fieldName");
			}
			if (getArguments().containsKey("receivingResultFragmentTag")) {
				receivingResultFragmentTag = getArguments().getString("receivingResultFragmentTag");
			}
			if (getArguments().containsKey("values")) {
				values = getArguments().getParcelableArrayList("values");
			}
			if (getArguments().containsKey("selectedValue")) {
				selectedValue = (EDObject)getArguments().getParcelable("selectedValue");
			}
		}
		
		// Create the adapter
		adapter = new EDSelectElementAdapter(getActivity(), values, selectedValue);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().setTitle(fieldName);
		
		final View v = inflater.inflate(R.layout.ed_selectelement_fragment, container);
		
		buttonClose = (Button)v.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(this);
		
		// Adapter
		list = (ListView)v.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only records the choice; the dialog stays open until the close button is
				// pressed.
				selectedValue = adapter.getItem(position);
				adapter.setSelectedItem(selectedValue);
			}
		});

		// Scroll to selected item
		int selectedPosition = adapter.getSelectedIndex();
		// Starts the list at the preselected row; getSelectedIndex comes from the selectedValue
		// given to the adapter in onCreate.
		list.setSelection(selectedPosition);
		
		// Show empty screen if necessary
		textEmpty = (TextView)v.findViewById(android.R.id.empty);
		if (adapter.getCount() > 0) {
			textEmpty.setVisibility(View.GONE);
		} else {
			textEmpty.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		// Keeps the retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance())
		      getDialog().setDismissMessage(null);
		
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_close) {
			if (onValueSelectedListener != null) {
				// The listener runs before dismiss and before the receiving fragment's
				// onActivityResult, so the value is already delivered when onActivityResult runs.
				onValueSelectedListener.onValueSelected(selectedValue);
			}
			dismiss();
			// The receiver is looked up by tag; if no fragment has that tag, only an error is
			// logged and the explicit remove is skipped.
			Fragment receivingFragment = getFragmentManager().findFragmentByTag(receivingResultFragmentTag);
			
			if (receivingFragment != null) {
				// The result carries no data Intent. The receiving fragment must react to this request
				// code, and the value itself reaches it only through the listener.
				receivingFragment.onActivityResult(EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST, Activity.RESULT_OK, null);
				
				getFragmentManager()
				.beginTransaction()
				.remove(this)
				.commit();
			} else {
				L.e("receivingFragment is null");
			}
		}
	}
	
}
