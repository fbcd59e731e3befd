/*
 * Shows a single line of text in a row, reusing a recycled view's ViewHolder tag when given one
 * and inflating the label layout otherwise; setValue changes the text later.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.dortabex.R;

public class EDLabelElement implements EDElement {
	private LayoutInflater inflater;
	private String labelText;
	/**
	 * Label bound most recently; null before the first getElementView, in which case setValue only
	 * stores the text used on the next bind.
	 */
	private TextView textLabel;

	public EDLabelElement(Context cxt, String labelText) {
		this.inflater = LayoutInflater.from(cxt);
		this.labelText = labelText;
	}

	@Override
	public View getElementView(View convertView) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.ed_labelelement, null);
			holder = new ViewHolder((TextView)convertView.findViewById(R.id.text_label));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.textLabel.setText(labelText);
		// Kept so setValue updates the visible row without a rebind.
		textLabel = holder.textLabel;
		return convertView;
	}
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_LABEL.ordinal();
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {

	}

	public void setValue(String labelText) {
		this.labelText = labelText;
		if(textLabel != null)
			textLabel.setText(labelText);
	}
	private static class ViewHolder {
		final TextView textLabel;
		private ViewHolder(TextView textLabel) {
			this.textLabel = textLabel;
		}
	}
}
