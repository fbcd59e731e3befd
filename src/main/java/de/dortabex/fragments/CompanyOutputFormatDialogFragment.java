/*
 * Builds a dialog where the user picks, for each text slot of a person-related and a
 * company-related output format, which format value it shows and, for some slots, whether it is
 * shown in brackets. Every choice is read from and written straight back to CompanyOutputFormat's
 * stored settings under keys such as "person.text0" or "company.text2.showbrackets". fillAdapter
 * builds the whole list each time it runs. Each selection listener saves its value and then calls
 * fillAdapter again, so the preview labels are fetched anew and the list scrolls back near the
 * edited row. The listeners find their rows by fixed adapter positions, so the order in which
 * fillAdapter adds elements must stay in step with those numbers.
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
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDHeaderElement;
import de.dortabex.ui.easydialog.EDLabelElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.custom.CustomEDSelectElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Retained across configuration changes (see onCreate and onDestroyView); the close button is the
 * only click it handles.
 */
public class CompanyOutputFormatDialogFragment extends DialogFragment implements View.OnClickListener
{
	/**
	 * Select rows for the four person slots; the third and fourth use the custom variant that also
	 * carries a show-brackets flag.
	 */
	private EDSelectElement elementPersonText1;
	private EDSelectElement elementPersonText2;
	private CustomEDSelectElement elementPersonText3;
	private CustomEDSelectElement elementPersonText4;
	/**
	 * Read-only preview row for the person format, built from the sample string at build time.
	 */
	private EDLabelElement elementPersonPreview;
	/**
	 * Select rows for the three company slots; only the first lacks the show-brackets flag.
	 */
	private EDSelectElement elementCompanyText1;
	private CustomEDSelectElement elementCompanyText2;
	private CustomEDSelectElement elementCompanyText3;
	private EDLabelElement elementCompanyPreview;

	private Button buttonClose;

	private ListView list;
	/**
	 * fillAdapter replaces this on every rebuild; the listeners read the field when they fire, so
	 * they always act on the adapter currently shown.
	 */
	private EDAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its adapter and fields, alive across configuration changes
		// instead of recreating it.
		setRetainInstance(true);

		adapter = new EDAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.company_format);

		View view = inflater.inflate(R.layout.dialogfragment_companyoutputformat, container);

		buttonClose = view.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(this);

		list = view.findViewById(android.R.id.list);

		// First build of the rows from the stored settings, with the list at the top.
		fillAdapter(0);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message stops the Dialog from reporting a dismiss while the view is
		// torn down for a retained instance, so the dialog survives a configuration change.
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if(viewId == R.id.button_close) {
			dismiss();
		}
	}

	/**
	 * Rebuilds every row from the stored settings, installs a fresh adapter and scrolls so
	 * listPositionToGo is the first visible row. Resulting positions: 0 person header, 1 to 4
	 * person slots, 5 person preview, 6 blank spacer header, 7 company header, 8 to 10 company
	 * slots, 11 company preview. The listeners' getItem/setItem indices depend on exactly this
	 * layout.
	 */
	private void fillAdapter(final int listPositionToGo)
	{
		List<EDElement> list = new ArrayList<>();

		list.add(new EDHeaderElement((AppCompatActivity) getActivity(), getString(R.string.outputformat_person_related)));

		// Keys are zero-based ("person.text0") while labels are one-based (text1). The stored
		// integer is wrapped with its display text so the row shows the current choice.
		int personText1FormatValue = CompanyOutputFormat.getCompanyOutputFormat("person.text0");
		CompanyOutputFormat companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(personText1FormatValue), personText1FormatValue);

		elementPersonText1 = new EDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text1), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), new EDSelectElement.OnSelectedValueChangedListener()
		{
			@Override
			public void onSelectedValueChanged(EDObject newValue)
			{
				// Position 1 is this row in the layout fillAdapter builds. The casts assume the
				// chosen option is a CompanyOutputFormat holding an Integer, as the options from
				// getCompanyOutputFormats supply; any other EDObject would throw
				// ClassCastException.
				EDElement elementToChange = (EDElement) adapter.getItem(1);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("person.text0", (Integer) ((CompanyOutputFormat) newValue).getValue());

				adapter.setItem(elementToChange, 1);

				// Refresh view
				fillAdapter(0);
			}
		});

		list.add(elementPersonText1);

		int personText2FormatValue = CompanyOutputFormat.getCompanyOutputFormat("person.text1");
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(personText2FormatValue), personText2FormatValue);

		elementPersonText2 = new EDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text2), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), new EDSelectElement.OnSelectedValueChangedListener()
		{
			@Override
			public void onSelectedValueChanged(EDObject newValue)
			{
				EDElement elementToChange = (EDElement) adapter.getItem(2);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("person.text1", (Integer) ((CompanyOutputFormat) newValue).getValue());

				// The rebuild below puts position 1 on top, one row above the edited row at 2, so
				// the edited slot stays in view.
				adapter.setItem(elementToChange, 2);

				// Refresh view
				fillAdapter(1);
			}
		});

		list.add(elementPersonText2);

		int personText3FormatValue = CompanyOutputFormat.getCompanyOutputFormat("person.text2");
		// The brackets flag is stored as an int and only 1 means true, so an unset or any other
		// value shows without brackets.
		boolean showBrackets = CompanyOutputFormat.getCompanyOutputFormat("person.text2.showbrackets") == 1 ? true : false;
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(personText3FormatValue), personText3FormatValue);

		elementPersonText3 = new CustomEDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text3), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), showBrackets, new CustomEDSelectElement.OnSelectedListener()
		{
			@Override
			public void onSelected(EDObject newValue, boolean newShowBrackets)
			{
				EDElement elementToChange = (EDElement) adapter.getItem(3);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("person.text2", (Integer) ((CompanyOutputFormat) newValue).getValue());
				// Saved as 1 or 0 to match the == 1 test used when the list is built again.
				CompanyOutputFormat.saveCompanyOutputFormat("person.text2.showbrackets", newShowBrackets ? 1 : 0);

				adapter.setItem(elementToChange, 3);

				// Refresh view
				fillAdapter(2);
			}
		});

		list.add(elementPersonText3);

		int personText4FormatValue = CompanyOutputFormat.getCompanyOutputFormat("person.text3");
		showBrackets = CompanyOutputFormat.getCompanyOutputFormat("person.text3.showbrackets") == 1 ? true : false;
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(personText4FormatValue), personText4FormatValue);

		elementPersonText4 = new CustomEDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text4), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), showBrackets, new CustomEDSelectElement.OnSelectedListener()
		{
			@Override
			public void onSelected(EDObject newValue, boolean newShowBrackets)
			{
				EDElement elementToChange = (EDElement) adapter.getItem(4);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("person.text3", (Integer) ((CompanyOutputFormat) newValue).getValue());
				CompanyOutputFormat.saveCompanyOutputFormat("person.text3.showbrackets", newShowBrackets ? 1 : 0);

				adapter.setItem(elementToChange, 4);

				// Refresh view
				fillAdapter(3);
			}
		});

		list.add(elementPersonText4);

		// The preview text is fetched once per build, so it only reflects a new choice because
		// each listener rebuilds the list after saving.
		elementPersonPreview = new EDLabelElement((AppCompatActivity) getActivity(), CompanyOutputFormat.getSampleCompanyString(CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));

		list.add(elementPersonPreview);

		// Blank header used as a spacer row; it takes position 6, so removing it would shift every
		// company index the listeners use.
		list.add(new EDHeaderElement((AppCompatActivity) getActivity(), getString(R.string.empty_string)));
		list.add(new EDHeaderElement((AppCompatActivity) getActivity(), getString(R.string.outputformat_company_related)));

		int companyText1FormatValue = CompanyOutputFormat.getCompanyOutputFormat("company.text0");
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(companyText1FormatValue), companyText1FormatValue);

		elementCompanyText1 = new EDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text1), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), new EDSelectElement.OnSelectedValueChangedListener()
		{
			@Override
			public void onSelectedValueChanged(EDObject newValue)
			{
				// Company rows start at 8 because positions 5 to 7 hold the person preview, the
				// spacer and the company header.
				EDElement elementToChange = (EDElement) adapter.getItem(8);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("company.text0", (Integer) ((CompanyOutputFormat) newValue).getValue());

				adapter.setItem(elementToChange, 8);

				// Refresh view
				fillAdapter(7);
			}
		});

		list.add(elementCompanyText1);

		int companyText2FormatValue = CompanyOutputFormat.getCompanyOutputFormat("company.text1");
		showBrackets = CompanyOutputFormat.getCompanyOutputFormat("company.text1.showbrackets") == 1 ? true : false;
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(companyText2FormatValue), companyText2FormatValue);

		elementCompanyText2 = new CustomEDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text2), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), showBrackets, new CustomEDSelectElement.OnSelectedListener()
		{
			@Override
			public void onSelected(EDObject newValue, boolean newShowBrackets)
			{
				EDElement elementToChange = (EDElement) adapter.getItem(9);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("company.text1", (Integer) ((CompanyOutputFormat) newValue).getValue());
				CompanyOutputFormat.saveCompanyOutputFormat("company.text1.showbrackets", newShowBrackets ? 1 : 0);

				// Example: editing company text 2 at position 9 saves, then rebuilds with row 8 on
				// top.
				adapter.setItem(elementToChange, 9);

				// Refresh view
				fillAdapter(8);
			}
		});

		list.add(elementCompanyText2);

		int companyText3FormatValue = CompanyOutputFormat.getCompanyOutputFormat("company.text2");
		showBrackets = CompanyOutputFormat.getCompanyOutputFormat("company.text2.showbrackets") == 1 ? true : false;
		companyOutputFormat = new CompanyOutputFormat(CompanyOutputFormat.getTextOfValue(companyText3FormatValue), companyText3FormatValue);

		elementCompanyText3 = new CustomEDSelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.text3), companyOutputFormat, CompanyOutputFormat.getCompanyOutputFormats(), showBrackets, new CustomEDSelectElement.OnSelectedListener()
		{
			@Override
			public void onSelected(EDObject newValue, boolean newShowBrackets)
			{
				EDElement elementToChange = (EDElement) adapter.getItem(10);
				((EDSelectElement) elementToChange).setValue(newValue);

				CompanyOutputFormat.saveCompanyOutputFormat("company.text2", (Integer) ((CompanyOutputFormat) newValue).getValue());
				CompanyOutputFormat.saveCompanyOutputFormat("company.text2.showbrackets", newShowBrackets ? 1 : 0);

				adapter.setItem(elementToChange, 10);

				// Refresh view
				fillAdapter(9);
			}
		});

		list.add(elementCompanyText3);

		elementCompanyPreview = new EDLabelElement((AppCompatActivity) getActivity(), CompanyOutputFormat.getSampleCompanyString(CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));

		list.add(elementCompanyPreview);

		// A new adapter each time, so the stale rows from the previous build are dropped together
		// with it.
		adapter = new EDAdapter();
		adapter.addItems(list);

		this.list.setAdapter(adapter);

		this.list.setSelection(listPositionToGo);
	}
}
