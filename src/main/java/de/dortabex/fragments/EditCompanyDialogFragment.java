/*
 * Shows a retained dialog for editing one company. The company comes from the arguments, or a
 * blank one is built with id -1. onCreate reads the company, the category and the addCompany flag,
 * and fillAdapter builds a header plus eleven text elements. Each element's listener writes
 * straight into the shared company object and sets dataChanged. When back is pressed after a
 * change, onClick saves through SqlManager and hands the saved id to the fragment tagged
 * "TabCompanyListFragment" via onActivityResult. If that fragment is absent, it posts a
 * ReloadDataEvent instead, and in every case it then dismisses.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.devspark.appmsg.AppMsg;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDHeaderElement;
import de.dortabex.ui.easydialog.EDTextElement;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EditCompanyDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Assigned in onCreateView before fillAdapter runs, because fillAdapter sets the adapter on
	 * it.
	 */
	private ListView list;
	private Button buttonBack;
	private EDAdapter adapter;

	/**
	 * Edited in place by every text listener and passed as-is to saveCompany, so the dialog holds
	 * no separate copy of the edits.
	 */
	private Company company;
	/**
	 * A value of 1 selects the person header and the "type" label; any other value selects the
	 * company header and the "craft" label.
	 */
	private int category;
	/**
	 * Only decides which request code is sent to the list fragment after a successful save.
	 */
	private boolean addCompany;
	/**
	 * Set by any text listener, even if the text ends up equal to the old value; the back button
	 * saves only when this is true.
	 */
	private boolean dataChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);

		// The default applies when there are no arguments or no "category" key, and it is also the
		// category given to a blank company.
		category = 1;

		Bundle bundle = getArguments();

		if (bundle != null) {
			if (bundle.containsKey("company")) {
				company = bundle.getParcelable("company");
			}

			if (bundle.containsKey("category")) {
				category = bundle.getInt("category");
			}

			if (bundle.containsKey("addCompany")) {
				addCompany = bundle.getBoolean("addCompany");
			} else {
				addCompany = false;
			}
		}

		// Covers both a missing "company" key and a null bundle. The id -1 marks a company that
		// does not exist in the database yet, and the blank strings give every field an initial
		// value for fillAdapter.
		if (company == null) {
			company = new Company(-1, category, "", "", "", "", "", "", "", "",
					"", "", "", 1);
		}

		// Reset here so that only edits made in this dialog trigger a save.
		dataChanged = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.details);

		View view = inflater.inflate(R.layout.dialogfragment_editcompany,
				container);
		buttonBack = (Button) view.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);

		list = (ListView) view.findViewById(android.R.id.list);

		// Must run after list is assigned. It reads the company's current fields, so a recreated
		// view shows edits already made to the retained instance.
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
		if (v.getId() == R.id.button_back) {
			// With no changes, back only dismisses and the database is not touched.
			if (dataChanged) {
				int companyId = SqlManager.getInstance().saveCompany(company,
						getActivity());

				// A returned id of -1 means the save failed. An alert is shown for 8000 ms, and
				// the dialog is still dismissed below.
				if (companyId == -1) {
					AppMsg.Style style = new AppMsg.Style(8000,
							com.devspark.appmsg.R.color.alert);
					AppMsg appMsg = AppMsg.makeText(getActivity(),
							getString(R.string.msg_could_not_save_company),
							style);
					appMsg.show();
				} else {
					// Looked up by tag in the activity's support fragment manager, not in this
					// fragment's manager.
					Fragment fragment = getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("TabCompanyListFragment");

					if (fragment != null) {
						Intent intent = new Intent();
						// For a new company this carries the id assigned by saveCompany rather
						// than the -1 it started with.
						intent.putExtra("companyId", companyId);

						// Added or edited, the result carries the saved id as companyId.
						if (addCompany) {
							fragment.onActivityResult(TabCompanyListFragment.REQUEST_CODE_NEW_COMPANY_AND_RETURN,
									Activity.RESULT_OK, intent);
						} else {
							fragment.onActivityResult(TabCompanyListFragment.REQUEST_RELOAD_COMPANY_LIST,
									Activity.RESULT_OK, intent);
						}
						// Removes this dialog fragment from its manager before the dismiss call
						// below.
						getFragmentManager().beginTransaction().remove(this)
								.commit();
					} else {
						// When the list fragment is not found, a bus event lets subscribers
						// reload, and the missing fragment is logged.
						EventBus.getDefault().post(
								new Event.ReloadDataEvent());
						L.e("fragment is null");
					}

				}
			}

			// Reached on every back press, whether the data was unchanged, saved, or failed to
			// save.
			dismiss();
		}
	}

	private void fillAdapter() {
		List<EDElement> elements = new ArrayList<EDElement>();

		String type;

		// The header and the label of the first field both depend on the category.
		if (category == 1) {
			elements.add(new EDHeaderElement(getActivity(),
					getString(R.string.header_person)));
			type = getString(R.string.company_format_type);
		} else {
			elements.add(new EDHeaderElement(getActivity(),
					getString(R.string.header_company)));
			type = getString(R.string.company_format_craft);
		}

		// Each text element is given a label, the current field value, a "tap to fill" hint and an
		// input type. Its listener copies every change back into company and sets dataChanged.
		elements.add(new EDTextElement(getActivity(), type, company.getType(),
				getString(R.string.tap_to_fill), "", true,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setType(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_firstname), company
						.getFirstName(), getString(R.string.tap_to_fill), "",
				true,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setFirstName(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_lastname), company
						.getLastName(), getString(R.string.tap_to_fill), "",
				true,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setLastName(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_company), company
						.getCompanyName(), getString(R.string.tap_to_fill), "",
				true,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setCompanyName(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_street), company.getStreet(),
				getString(R.string.tap_to_fill), "", true,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setStreet(text);
						dataChanged = true;
					}
				}));
		// The zip code uses a numeric keyboard, unlike the free-text fields with sentence
		// capitalisation.
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_zipcode), company
						.getZipCode(), getString(R.string.tap_to_fill), "",
				true, InputType.TYPE_CLASS_NUMBER, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setZipCode(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_city), company.getCity(),
				getString(R.string.tap_to_fill), "", true,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setCity(text);
						dataChanged = true;
					}
				}));
		// The telephone, mobile and fax fields all use the phone input class.
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_telephone), company
						.getTelephone(), getString(R.string.tap_to_fill), "",
				true, InputType.TYPE_CLASS_PHONE, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setTelephone(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_mobile), company.getMobile(),
				getString(R.string.tap_to_fill), "", true, InputType.TYPE_CLASS_PHONE, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setMobile(text);
						dataChanged = true;
					}
				}));
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_fax), company.getTelefax(),
				getString(R.string.tap_to_fill), "", true, InputType.TYPE_CLASS_PHONE, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setTelefax(text);
						dataChanged = true;
					}
				}));
		// The email field uses the email-address text variation and has no capitalisation flag.
		elements.add(new EDTextElement(getActivity(),
				getString(R.string.company_format_email), company.getEmail(),
				getString(R.string.tap_to_fill), "", true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, new EDTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String text) {
						company.setEmail(text);
						dataChanged = true;
					}
				}));

		// A new adapter is built on each view creation, so its elements always match the retained
		// company's current values.
		adapter = new EDAdapter();
		adapter.addItems(elements);
		list.setAdapter(adapter);
	}
}
