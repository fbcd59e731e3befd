/*
 * Start screen showing the app version and two buttons, each of which ends the host activity with
 * a result intent naming the fragment tag to show next. "New" opens
 * CreateBuildersDiaryDialogFragment with this fragment as target and request code 1. Only its OK
 * result leads onActivityResult to finish with "BuilderReportsListFragment". "Synchronization"
 * finishes at once with the SD-card file location and "TabSynchronizationFragment".
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;

public class NewBuildersDiaryFragment extends Fragment implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_newbuildersdiary,
				container, false);

		getActivity().setTitle(R.string.empty_string);

		TextView textViewVersion = (TextView) view
				.findViewById(R.id.text_version);
		textViewVersion.setText(getString(R.string.version) + " "
				+ DeviceHelper.getAppVersionName());

		Button buttonNewBuildersDiary = (Button) view
				.findViewById(R.id.button_new_builderdiary);
		buttonNewBuildersDiary.setOnClickListener(this);
		
		Button buttonSynchronization = (Button) view
				.findViewById(R.id.button_synchronization);
		buttonSynchronization.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.button_new_builderdiary) {
				CreateBuildersDiaryDialogFragment createBuildersDiaryDialogFragment = new CreateBuildersDiaryDialogFragment();
				// Request code 1 is the value onActivityResult checks to recognise this dialog's
				// result.
				createBuildersDiaryDialogFragment.setTargetFragment(this, 1);
				createBuildersDiaryDialogFragment.show(getFragmentManager(),
						createBuildersDiaryDialogFragment.getClass()
								.getSimpleName());
			} else if(v.getId() == R.id.button_synchronization) {
				Intent i = new Intent();
				i.putExtra("fileLocation",  TabSynchronizationFragment.FILE_LOCATION.SDCARD);
				i.putExtra("fragmentTag", "TabSynchronizationFragment");				
				// When the activity is embedded in a parent activity, the result is set on the
				// parent so that it reaches the caller.
				if(getActivity().getParent() == null) {
					getActivity().setResult(Activity.RESULT_OK, i);
				} else {
					getActivity().getParent().setResult(Activity.RESULT_OK, i);	
				}								
		        // Finishing hands the result intent back to whichever activity started this one.
		        getActivity().finish();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than OK, or with any other request code, are ignored and the screen stays
		// open.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				Intent i = new Intent();
				i.putExtra("fragmentTag", "BuilderReportsListFragment");
				if(getActivity().getParent() == null) {
					getActivity().setResult(Activity.RESULT_OK, i);
				} else {
					getActivity().getParent().setResult(Activity.RESULT_OK, i);	
				}								
		        getActivity().finish();
			}
		}
	}

}
