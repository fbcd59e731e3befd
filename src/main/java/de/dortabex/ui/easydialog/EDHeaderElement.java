package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.dortabex.R;

/**
 * EasyDialog: Header element
 */
public class EDHeaderElement implements EDElement {
	private LayoutInflater inflater;
	private String labelText;

	/**
	 * creates the element from the given string
	 *
	 * @param labelText of the header (string)
	 */
	public EDHeaderElement(Context cxt, String labelText) {
		this.inflater = LayoutInflater.from(cxt);
		this.labelText = labelText;
	}

	/**
	 * A non-null convertView must come from a header element, because its tag is cast to this
	 * class's ViewHolder.
	 */
	@Override
	public View getElementView(View convertView) {
		ViewHolder holder;
		if(convertView == null) {
			// The holder is stored as the tag so that later calls skip the findViewById lookup.
			convertView = inflater.inflate(R.layout.ed_headerelement, null);
			holder = new ViewHolder((TextView)convertView.findViewById(R.id.text_label));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.textLabel.setText(labelText);
		return convertView;
	}

	/**
	 * returns this elements view type
	 *
	 * @return EDELEMENT_TYPE_HEADER from the enumerator (int)
	 */
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_HEADER.ordinal();
	}

	/**
	 * Headers never report a selection, so they cannot be picked in a choosing list.
	 */
	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {

	}

	private static class ViewHolder {
		final TextView textLabel;
		private ViewHolder(TextView textLabel) {
			this.textLabel = textLabel;
		}
	}
}
