/*
 * Retained settings dialog with a header and one select element for the photo resolution. The
 * element starts at the currently stored resolution and offers all the values from
 * PhotoResolution.getResolutions(). Choosing a value saves it immediately through
 * savePhotoResolution, so Close only dismisses and there is nothing to commit.
 */
package de.dortabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.models.PhotoResolution;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDHeaderElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.ArrayList;
import java.util.List;

public class PhotoResolutionDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private ListView list;
	private Button buttonClose;
	private EDSelectElement elementResolution;

	private EDAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);

		// Replaced by fillAdapter whenever the view is created. The listener reads the field at
		// callback time, so it always uses the adapter currently shown.
		adapter = new EDAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.settings_photo);

		View view = inflater.inflate(R.layout.dialogfragment_photoresolution,
				container);
		buttonClose = (Button) view.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(this);

		list = (ListView) view.findViewById(android.R.id.list);

		fillAdapter();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message so the retained dialog is not dismissed
		// when its view is destroyed
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_close) {
			dismiss();
		}
	}

	private void fillAdapter() {
		List<EDElement> elements = new ArrayList<EDElement>();

		elements.add(new EDHeaderElement((AppCompatActivity) getActivity(),
				getString(R.string.settings_photo_size)));
		// The select element is added second, after the header, which is why the listener
		// addresses it at position 1.
		elements.add(elementResolution = new EDSelectElement(
				getFragmentManager(), getClass().getSimpleName(),
				getString(R.string.settings_photo_size_in_px),
				 PhotoResolution.getCurrentSelectedPhotoResolution(),
				 PhotoResolution.getResolutions(),
				new EDSelectElement.OnSelectedValueChangedListener() {

					@Override
					public void onSelectedValueChanged(EDObject object) {
						EDElement temp;
						// Position 1 holds the select element because the header sits at position
						// 0.
						temp = (EDElement) adapter.getItem(1);
						((EDSelectElement) temp).setValue(object);

						PhotoResolution res = (PhotoResolution) object;
						// The chosen object's value is cast to Integer, so the resolution values
						// must carry Integer values.
						PhotoResolution.savePhotoResolution((Integer) res.getValue());
						// Writes the updated element back into the same position so the list shows
						// the new selection.
						adapter.setItem(temp, 1);
					}
				}));

		// The new adapter replaces the one made in onCreate.
		adapter = new EDAdapter();
		adapter.addItems(elements);
		list.setAdapter(adapter);
	}
}
