/*
 * Lets the user choose a builders-entry number made of a three-digit part from 001 to 999 and an
 * optional lowercase letter suffix, prefilled from the arguments "buildersEntryId" and
 * "buildersEntryNumber". onCreate splits the passed number into its digit and letter parts,
 * onCreateView preselects the matching spinner entries, and the spinner listeners keep number and
 * index current. On save the combined string is checked with SqlManager.buildersEntryNumberExists:
 * an existing number shows an info alert and keeps the dialog open, otherwise the listener
 * receives it and the dialog closes.
 */
package de.dortabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.persistence.SqlManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditBuilderReportNumberDialogFragment extends DialogFragment implements View.OnClickListener
{
	private Button buttonSave;
	private Button buttonBack;
	private Spinner spinnerNumber;
	private Spinner spinnerIndex;

	private String number;
	private String index;

	/**
	 * Stays 0 when the argument is missing; passed along with the number to the existence check.
	 */
	private int buildersEntryId;

	public interface OnNumberSelectedListener
	{
		public void onNumberSelected(String number);
	}

	/**
	 * May stay null; save then only closes the dialog without reporting the number.
	 */
	private OnNumberSelectedListener listener;

	public void setOnNumberSelectedListener(OnNumberSelectedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		number = "";
		index = "";

		Bundle b = getArguments();

		if(b != null) {
			if(b.containsKey("buildersEntryId")) {
				buildersEntryId = b.getInt("buildersEntryId");
			} else {
				L.e("buildersEntryId is empty");
			}

			if(b.containsKey("buildersEntryNumber")) {
				String temp = b.getString("buildersEntryNumber");

				if(temp != null && !temp.equals("")) {
					// Only the text before the first space is used; its digits form number and its
					// lowercase letters form index. Example: "012b note" gives "012" and "b",
					// while "12ab" gives "12" and "ab", which match no spinner entry, so both
					// spinners start at their first item.
					temp = temp.split(" ")[0];
					number = temp.replaceAll("[^0-9]", "");
					index = temp.replaceAll("[^a-z]", "");
				} else {
					L.e("buildersEntryNumber is null or ''");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		getDialog().setTitle(R.string.builderreportnumber);

		View view = inflater.inflate(R.layout.dialogfragment_editbuilderreportnumber, container);

		buttonSave = view.findViewById(R.id.button_save);
		buttonSave.setOnClickListener(this);

		buttonBack = view.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);

		spinnerNumber = view.findViewById(R.id.spinner_number);

		List<String> items = new ArrayList<>();
		int selectedItem = 0;

		// Entries run from "001" to "999"; the selection stays at 0 ("001") when number matches
		// none of them.
		for(int i = 0; i < 999; i++) {
			String temp = String.format(Locale.ENGLISH, "%03d", i + 1);

			if(temp.equals(number)) {
				selectedItem = i;
			}

			items.add(temp);
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerNumber.setAdapter(adapter);

		spinnerNumber.setSelection(selectedItem);
		spinnerNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				number = adapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		spinnerIndex = view.findViewById(R.id.spinner_index);

		// The empty first entry means no suffix and is the default when index matches nothing.
		String[] items2 = new String[] {"", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
		int selectedItem2 = 0;

		for(int i = 0; i < items2.length; i++) {
			if(index.equals(items2[i])) {
				selectedItem2 = i;
			}
		}

		final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items2);
		adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerIndex.setAdapter(adapter2);

		spinnerIndex.setSelection(selectedItem2);
		spinnerIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				index = adapter2.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		return view;
	}

	@Override
	public void onDestroyView()
	{
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if(viewId == R.id.button_save) {

			SqlManager sqlManager = SqlManager.getInstance();
			// The checked and reported value is number + index, e.g. "012" + "" gives "012".
			if(sqlManager.buildersEntryNumberExists(number + index, buildersEntryId)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.info);
				// OK only closes the alert, leaving this dialog open so another number can be
				// chosen.
				builder.setMessage(R.string.msg_buildersentrynumber_already_exists).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			} else {

				if(listener != null) {
					listener.onNumberSelected(number + index);

				}
				dismiss();
			}

		} else if(viewId == R.id.button_back) {
			// Back, and any other click, closes without notifying the listener.
			dismiss();
		} else {
			dismiss();
		}
	}
}
