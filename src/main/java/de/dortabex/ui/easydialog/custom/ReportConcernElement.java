/*
 * Shows one ReportConcern as a list row with a company line and a description line, and writes
 * edits back into that ReportConcern. In the standard layout, tapping the company row opens a
 * company picker, tapping the description label or value opens a text-entry dialog, and the button
 * opens an auto-text picker. Each of these stores the new value on the concern and then calls the
 * listener. The delete layout adds a checkbox whose state the element keeps as isSelected, and it
 * leaves only the description value tappable. Call setLayoutType before getElementView, because
 * the layout is chosen when the view is built.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportConcern;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.List;

public class ReportConcernElement implements EDElement {

	private LayoutInflater inflater;
	private Context context;

	/**
	 * Used to show the company picker and the auto-text picker.
	 */
	private FragmentManager fm;

	/**
	 * Point at the value fields of the most recently built view, so later picker and dialog
	 * results update that view; both are null until getElementView has run.
	 */
	private TextView textCompany;
    private TextView textDescription;

	List<EDElement> listEntries;
	/**
	 * Edited in place; the listener receives this same instance after each change.
	 */
	private ReportConcern reportConcern;
    private OnReportConcernChangedListener listener;

	/**
	 * Checkbox state in the delete layout; it is kept here so it survives view rebuilds and is
	 * applied again to each new checkbox.
	 */
	private boolean isSelected;

	/**
	 * Standard layout unless setLayoutType changes it.
	 */
	private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

	public interface OnReportConcernChangedListener {
		void onReportConcernChanged(ReportConcern reportConcern);
	}

	public ReportConcernElement(FragmentManager fm, Context context, ReportConcern reportConcern, OnReportConcernChangedListener listener) {
		this.fm = fm;
		this.context = context;
		this.reportConcern = reportConcern;
		this.listener = listener;

		this.inflater = LayoutInflater.from(context);
		this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		this.isSelected = false;
	}

	public ReportConcern getReportConcern() {
		return this.reportConcern;
	}

	@Override
	public View getElementView(View convertView) {
        final ViewHolder holder;

		int layoutId = R.layout.custom_builderreport_concern_element;

		if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
			layoutId = R.layout.custom_builderreport_concern_element_delete;
		}

		// Both layouts must hold the company row at child index 1 and the description row at index
		// 2; the casts below also require the company row to be a RelativeLayout.
		ViewGroup rootView = (ViewGroup)inflater.inflate(layoutId, null);
        View checkbox = rootView.getChildAt(0);
        View companyRow = rootView.getChildAt(1);
		View descriptionRow = rootView.getChildAt(2);

		// The standard layout has no checkbox
		if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
			checkbox = null;
		}

        holder = new ViewHolder(
			(RelativeLayout) companyRow,
			(TextView) companyRow.findViewById(R.id.text_label),
			(TextView) companyRow.findViewById(R.id.text_value),
			(RelativeLayout) descriptionRow,
			(TextView) descriptionRow.findViewById(R.id.text_label),
			(TextView) descriptionRow.findViewById(R.id.text_value),
			(ImageView) descriptionRow.findViewById(R.id.button),
			(CheckBox) checkbox
		);

        rootView.setTag(holder);

		// Only the delete layout has a checkbox; it starts from the stored selection.
		if (holder.checkbox != null) {
			holder.checkbox.setChecked(isSelected);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isSelected = buttonView.isChecked();
				}
			});
		}

		textCompany = holder.layoutEdSelectElementTextValue;

		// Elementtyp Auswahl
		if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
			// Only the standard layout can change the company; in the delete layout the row is
			// display-only.
			holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSelectView(context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
				}
			});
		}

		holder.layoutEdSelectElementTextLabel.setText(context.getString(R.string.company));

		// With no company the hint text is shown as the value itself.
		if (reportConcern.getCompany() != null) {
			String company = CompanyOutputFormat.getCompanyString(reportConcern.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
			holder.layoutEdSelectElementTextValue.setText(company);
		} else {
			holder.layoutEdSelectElementTextValue.setText(R.string.tap_to_select);
		}

        textDescription = holder.layoutEdAutoElementTextValue;
		// Beschreibungstext Konfiguration
        holder.layoutEdAutoElementTextLabel.setText(context.getString(R.string.description));

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            // In the standard layout the description label is also a way into the edit dialog.
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }

        holder.layoutEdAutoElementTextValue.setHint(context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(reportConcern.getDescription());

        // Edit box
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });

		// Button configuration
		if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
			// Opens the auto-text picker; its result replaces the description in the same way as
			// the edit dialog.
			holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("fieldName", context.getString(R.string.description));
					b.putString("tableName", "21");
					b.putString("columnName", "2");

					EDAutoTextElementFragment edAutoTextElementFragment = new EDAutoTextElementFragment();
					edAutoTextElementFragment.setArguments(b);
					edAutoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
						@Override
						public void onValueSelected(String text) {
							// Goes through the field, so it updates the most recently built view
							// rather than the one the button belongs to.
							textDescription.setText(text);
							reportConcern.setDescription(text);
							if (listener != null) {
								listener.onReportConcernChanged(reportConcern);
							}
						}
					});

					edAutoTextElementFragment.show(fm, "fragment_autotext_element");
				}
			});
		}

		return rootView;
	}

	/**
	 * Prefills the input from the concern's description, not from the passed view. OK stores the
	 * trimmed text, so "  Leak " becomes "Leak" and blank input becomes an empty string; Cancel
	 * changes nothing and does not call the listener.
	 */
	private void showEditView(TextView elementToSet) {
		final EditText input = new EditText(context);

		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setSingleLine(false);
		input.setText(reportConcern.getDescription());
		input.setMinLines(2);

		input.requestFocus();
		// Posted so that focus and the soft keyboard are requested once the EditText is in the
		// dialog's window.
		input.post(new Runnable() {
			public void run() {
				input.requestFocusFromTouch();
				InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				lManager.showSoftInput(input, 0);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.description));
		// Pads the input by 20dp left and right and 8dp top and bottom, converted to pixels for
		// this device.
		builder.setView(input, (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8), (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = input.getText().toString().trim();
				textDescription.setText(s);
				reportConcern.setDescription(s);
				if (listener != null) {
					listener.onReportConcernChanged(reportConcern);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	}

	/**
	 * The current company must be null or Parcelable, because it travels in the picker's argument
	 * Bundle; otherwise only an error is logged and no picker opens.
	 */
	private void showSelectView(String title, TextView elementToSet) {
		Bundle b = new Bundle();
		b.putString("fieldName", title);

		if (reportConcern.getCompany() == null || reportConcern.getCompany() instanceof Parcelable) {
			// The same tag is used below to look up the target fragment; the result also comes
			// back through the listener set here.
			b.putString("receivingResultFragmentTag", "BuilderReportConcernsFragment");
			b.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
			b.putInt("category", 2);

			if (reportConcern.getCompany() != null) {
				b.putParcelable("selectedValue", (Parcelable)reportConcern.getCompany());
			}

			CompanySelectElementFragment selectElementFragment = new CompanySelectElementFragment();
			selectElementFragment.setArguments(b);
			selectElementFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
				@Override
				public void onValueSelected(EDObject object) {
					// Assumes the picker only returns Company objects.
					Company company = (Company) object;
					reportConcern.setCompany(company);
					setValue(company);
					if (listener != null) {
						listener.onReportConcernChanged(reportConcern);
					}
				}
			});

			// The target is looked up by the same tag given as receivingResultFragmentTag. If no
			// fragment has that tag, the target is null.
			selectElementFragment.setTargetFragment(fm.findFragmentByTag("BuilderReportConcernsFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
			selectElementFragment.show(fm, selectElementFragment.getClass().getSimpleName());
		} else {
			L.e("reportConcern.getCompany() needs to implement Parcelable");
		}
	}

    /**
     * Does nothing before the first getElementView or for a null value; it shows
     * object.toString(), not the CompanyOutputFormat text that getElementView uses.
     */
    public void setValue(EDObject object) {
        if (this.textCompany != null && object != null) {
            this.textCompany.setText(object.toString());
        }
    }

	@Override
	public int getViewType() {
		// The enum ordinal serves as the adapter's view type, which keeps concern rows apart from
		// other element kinds.
		return EDElementType.CUSTOM_CONCERN.ordinal();
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
		// Takes effect on the next getElementView call; a view that is already built keeps its
		// layout.
		this.eDAdapterLayoutType = eDAdapterLayoutType;
	}

	@Override
	public boolean isSelected() {
		return this.isSelected;
	}

    /**
     * Stored as the root view's tag; checkbox is null in the standard layout.
     */
    public static class ViewHolder {
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;

        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;

        public final CheckBox checkbox;

        public ViewHolder(
                RelativeLayout layoutEdSelectElement,
                TextView layoutEdSelectElementTextLabel,
                TextView layoutEdSelectElementTextValue,
                RelativeLayout layoutEdAutoElement,
                TextView layoutEdAutoElementTextLabel,
                TextView layoutEdAutoElementTextValue,
                ImageView layoutEdAutoElementButton,
                CheckBox checkbox) {
            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;

            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;
            this.checkbox = checkbox;
        }
    }
}
