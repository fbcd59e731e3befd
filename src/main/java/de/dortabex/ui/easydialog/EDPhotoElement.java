/*
 * Renders a report photo as a list row and opens an edit dialog for it. getElementView inflates a
 * standard or delete layout chosen through setLayoutType, fills the row's fields and tracks the
 * optional checkbox in isSelected. In standard layout a tap calls startEditing, which shows
 * EDPhotoElementFragment2 and forwards its change callback to the OnReportPhotoChangedListener. A
 * tag containing "ReportDeficiencies" plus SqlManager.hasNewDefiencyHandle puts both the row and
 * the dialog in deficiency mode.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;

public class EDPhotoElement implements EDElement {
	private LayoutInflater inflater;
	/**
	 * Photo shown and handed to the editor; never reassigned after construction, so edits reach
	 * callers only through the listener.
	 */
	private ReportPhoto reportPhoto;
	/**
	 * Starts as standard in every constructor; decides the layout resource and whether tap
	 * listeners are attached.
	 */
	private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
	/**
	 * Mirrors the checkbox, written by its change listener and pushed back on each bind so a
	 * freshly inflated row keeps the tick.
	 */
	private boolean isSelected;
	private FragmentManager fm;
	/**
	 * Used twice: to look up the dialog's target fragment in fm and, via
	 * contains("ReportDeficiencies"), to switch on deficiency mode.
	 */
	private String receivingResultFragmentTag;
	private String tableId;
	private String columnId;
	private OnReportPhotoChangedListener onReportPhotoChangedListener;
	/**
	 * Set only by the eight-argument constructor; while null, startEditing sends no EDIT_STARTED
	 * broadcast.
	 */
	private Context cxt = null;

	/**
	 * Request code given with the target fragment so it can tell this dialog's result from others.
	 */
	public static final int ED_PHOTOELEMENT_VALUE_REQUEST = 20000;

	public interface OnReportPhotoChangedListener {
		public void onReportPhotoChanged(ReportPhoto reportPhoto);
	}
	private static class ViewHolder {
		RelativeLayout layout = null;
		TextView textTitle = null;
		ImageView photo = null;
		TextView textDate = null;
		TextView textCompany = null;
		TextView textDeficiency = null;
		TextView textComment = null;
		CheckBox checkbox = null;
		View arrow = null;
	}

	public EDPhotoElement(FragmentManager fm, String receivingResultFragmentTag, ReportPhoto reportPhoto, Context cxt, String tableId, String columnId, OnReportPhotoChangedListener onReportPhotoChangedListener) {
		this.fm = fm;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.inflater = LayoutInflater.from(cxt);
		this.reportPhoto = reportPhoto;
		this.tableId = tableId;
		this.columnId = columnId;
		this.onReportPhotoChangedListener = onReportPhotoChangedListener;
		this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		this.isSelected = false;
	}
	public EDPhotoElement(FragmentManager fm, String receivingResultFragmentTag, ReportPhoto reportPhoto, String tableId, String columnId, OnReportPhotoChangedListener onReportPhotoChangedListener) {
		this.fm = fm;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.inflater = LayoutInflater.from(AppContext.getContext());
		this.reportPhoto = reportPhoto;
		this.tableId = tableId;
		this.columnId = columnId;
		this.onReportPhotoChangedListener = onReportPhotoChangedListener;
		this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		this.isSelected = false;
	}
	/**
	 * The cxt argument only feeds the inflater; the separate context argument is the one kept for
	 * broadcasts.
	 */
	public EDPhotoElement(FragmentManager fm, String receivingResultFragmentTag, ReportPhoto reportPhoto, Context cxt, String tableId, String columnId, Context context, OnReportPhotoChangedListener onReportPhotoChangedListener) {
		this.fm = fm;
		this.cxt = context;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.inflater = LayoutInflater.from(cxt);
		this.reportPhoto = reportPhoto;
		this.tableId = tableId;
		this.columnId = columnId;
		this.onReportPhotoChangedListener = onReportPhotoChangedListener;
		this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		this.isSelected = false;
	}

	public ReportPhoto getReportPhoto() {
		return this.reportPhoto;
	}
    /**
     * Each call inflates a new row from the chosen layout and rebinds every field, so the
     * convertView passed in is replaced rather than reused.
     */
    @Override
    public View getElementView(View convertView) {
        ViewHolder holder;
        int layout = R.layout.ed_photoelement;
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
            layout = R.layout.ed_photoelement_delete;
            convertView = this.inflater.inflate(layout, null);

            holder = new ViewHolder();
            // findViewById returns null for an id missing from the inflated layout, which is why
            // checkbox and textDeficiency are null-checked below.
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
            holder.textTitle = (TextView)convertView.findViewById(R.id.text_title);
            holder.photo = (ImageView)convertView.findViewById(R.id.photo);
            holder.textDate = (TextView)convertView.findViewById(R.id.text_date);
            holder.textCompany = (TextView)convertView.findViewById(R.id.text_company);
            holder.textDeficiency = (TextView)convertView.findViewById(R.id.text_deficiency);
            holder.textComment = (TextView)convertView.findViewById(R.id.text_comment);
            holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
			// The button may inflate as AppCompatImageView or ImageButton; it is held as a plain
			// View because only a click listener is set on it.
			if (convertView.findViewById(R.id.button) instanceof AppCompatImageView)
				holder.arrow = (AppCompatImageView) convertView.findViewById(R.id.button);
			else
				holder.arrow = (ImageButton)convertView.findViewById(R.id.button);

            if (receivingResultFragmentTag.contains("ReportDeficiencies")) {
                TextView textDeficiency = holder.textDeficiency;
            }

            if (holder.checkbox != null) {
                // Attached before the checkbox is restored from isSelected, so that restore may
                // trigger this listener, which then writes back the same value.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        isSelected = buttonView.isChecked();
                    }
                });
            }

            convertView.setTag(holder);
            holder = (ViewHolder) convertView.getTag();

            // If the list adapter is in normal state (the user is not choosing)
            // then define a listener for clicking the selected element -> edit
            if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
                // A row tap also records the photo's company in Helper.lastCompany before editing,
                // while the arrow only starts editing; in delete layout neither listener is
                // attached.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Helper.lastCompany = reportPhoto.getCompany();
                        startEditing();
                    }
                });
                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEditing();
                    }
                });
            }

            // A null or empty title falls back to the without_title string.
            if(reportPhoto.getTitle() == null || reportPhoto.getTitle().equals(""))
                holder.textTitle.setText(R.string.without_title);
            else
                holder.textTitle.setText(reportPhoto.getTitle());
            holder.photo.setImageBitmap(reportPhoto.getImage());
            holder.textDate.setText(DateHelper.getLongDateStringFromDate(reportPhoto.getDate()));

            if (holder.textDeficiency != null) {
                // Appending "" turns the int relation id into text, e.g. 42 becomes "42"; setText
                // with an int would be read as a string resource id.
                holder.textDeficiency.setText(reportPhoto.getRelation_id() + "");
            }

            // A missing company shows no_company; otherwise the company is formatted as
            // TYPE_COMPANY.
            if(reportPhoto.getCompany() == null)
                holder.textCompany.setText(R.string.no_company);
            else {
                String companyString = CompanyOutputFormat.getCompanyString(reportPhoto.getCompany(),
                        CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
                holder.textCompany.setText(companyString);
            }

            // In deficiency mode the comment line shows the description of the deficiency whose id
            // equals the photo's relation id, or stays empty if none matches or it has no
            // description.
            if (receivingResultFragmentTag.contains("ReportDeficiencies") && SqlManager.hasNewDefiencyHandle()) {
                // new deficiency handle, so take the deficiency description
                ReportDeficiency deficiency = getReportDeficiencyById(reportPhoto.getRelation_id());
                if (deficiency != null && deficiency.getDescription() != null)
                    holder.textComment.setText(deficiency.getDescription());
                else
                    holder.textComment.setText("");
            } else {
                holder.textComment.setText(reportPhoto.getComment());
            }

            if (holder.checkbox != null) {
                holder.checkbox.setChecked(isSelected);
            }
        return convertView;
    }

	/**
	 * Scans every deficiency of the photo's builders entry, fetched from SqlManager on each call,
	 * and returns the last one with a matching id, or null when none matches.
	 */
	private ReportDeficiency getReportDeficiencyById(int id) {
		ReportDeficiency deficiency = null;
		for (ReportDeficiency d : SqlManager.getInstance().getReportDeficiencies(reportPhoto.getBuildersEntryId())) {
			if (d.getId() == id)
				deficiency = d;
		}
		return deficiency;
	}

	/**
	 * Broadcasts EDIT_STARTED first when cxt is set, then shows the dialog with the photo and ids
	 * in its arguments under the keys reportPhoto, tableId and columnId.
	 */
	public void startEditing() {
		// notify local receivers that editing has started
		if (cxt != null)
			LocalBroadcastManager.getInstance(cxt).sendBroadcast(new Intent("EDIT_STARTED"));

		Bundle args = new Bundle();
		args.putParcelable("reportPhoto", reportPhoto);
		args.putString("tableId", tableId);
		args.putString("columnId", columnId);
		EDPhotoElementFragment2 fragment = new EDPhotoElementFragment2();
		// Same test as the comment branch in getElementView, so the selector appears exactly for
		// rows that show deficiency descriptions.
		if (receivingResultFragmentTag.contains("ReportDeficiencies") && SqlManager.hasNewDefiencyHandle()) {
			fragment.setWithDeficiencySelector(true); // showing the deficiency selector
		} else {
			fragment.setWithDeficiencySelector(false);
		}
		fragment.setArguments(args);
		fragment.setOnPhotoChangedListener(new EDPhotoElementFragment.OnPhotoChangedListener() {
			@Override
			public void onPhotoChanged(ReportPhoto rPhoto) {
                // Edits are forwarded only when a listener was supplied; with null the change is
                // dropped here.
                if(onReportPhotoChangedListener != null)
                    onReportPhotoChangedListener.onReportPhotoChanged(rPhoto);
			}
		});
		// The target is the fragment registered under receivingResultFragmentTag, paired with
		// ED_PHOTOELEMENT_VALUE_REQUEST.
		fragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), ED_PHOTOELEMENT_VALUE_REQUEST);
		fragment.show(fm, fragment.getClass().getSimpleName());
	}

	/**
	 * Get this elements type from the EnumType EDElementType
	 *
	 * @return EDELEMENT_TYPE_PHOTO
	 */
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_PHOTO.ordinal();
	}

	/**
	 * Defines what kind of list(general or with deleting checkboxes)
	 * is being used by the EDAdapter
	 *
	 * @param layoutType the layouttype (standard or deleting)
	 */
	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
		// Only stored; takes effect on the next getElementView, which picks the layout and
		// listeners from it.
		this.eDAdapterLayoutType = layoutType;
	}

	/**
	 * gives the status if the checkbox for this element was selected
	 *
	 * @return true if selected, false if not
	 */
	@Override
	public boolean isSelected() {
		// False until the checkbox is first checked, then the last state its listener saw.
		return this.isSelected;
	}
}
