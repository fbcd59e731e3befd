package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortabex.R;

/**
 * Same row layout as EDTextElement, but tapping does nothing. The value changes only through
 * setValueText.
 */
public class EDTextElementNoAction implements EDElement {

	private Context context;
	private LayoutInflater inflater;
	private String labelText;
	private String valueText;
	private String hintText;
	private String suffixText;
	private int inputType;
	private boolean enabled;
	private TextView textValue;
	
	public EDTextElementNoAction(Context context, String labelText, String valueText,
			String hintText, String suffixText, boolean enabled, int inputType) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.labelText = labelText;
		this.valueText = valueText;
		this.hintText = hintText;
		this.suffixText = suffixText;
		this.inputType = inputType;
		this.enabled = enabled;
	}
	
	/**
	 * Changes the value text of this field to the one provided as parameter.
	 * @param text the text shown in the value of this field.
	 */
	public void setValueText(String text) {
		if (text != null) {
			valueText = text;
			textValue.setText(text);
		}
	}

	
	@Override
	public int getViewType() {
		// Reports the same view type as EDTextElement.
		return EDElementType.EDELEMENT_TYPE_TEXT.ordinal();
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {

	}
	
	@Override
	public View getElementView(View convertView) {
		View v = convertView;
		ViewHolder holder;
		
		// Both text elements report the same view type, so a recycled row may hold the other's holder.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			v = (ViewGroup)inflater.inflate(R.layout.ed_textelement, null);
			
			holder = new ViewHolder(
					(RelativeLayout)v.findViewById(R.id.layout),
					(TextView)v.findViewById(R.id.text_label),
					(TextView)v.findViewById(R.id.text_value),
					(TextView)v.findViewById(R.id.text_suffix));
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		if (!enabled) {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.verylightgrey));
		}
		
		holder.textLabel.setText(labelText);
		holder.textValue.setHint(hintText);
		holder.textValue.setText(valueText);

		// Prepare the suffix
		if (suffixText == null || suffixText.equals("")) {
			holder.textSuffix.setVisibility(View.GONE);
			
			// Parameter needs to checked and changed, so that the field does not overlap with the label
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.textValue.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.textValue.setLayoutParams(params);
		} else {
			holder.textSuffix.setVisibility(View.VISIBLE);
			holder.textSuffix.setText(suffixText);
		}
		
		// Make the textlabel, textvalue and hinttext darker, if the element is disabled
		if (!enabled) {
			holder.textLabel.setTextColor(context.getResources().getColor(R.color.black));
			holder.textValue.setTextColor(context.getResources().getColor(R.color.black));
			holder.textValue.setHintTextColor(context.getResources().getColor(R.color.grey));
		}
		
		// Remembers the most recently bound value view for setValueText.
		textValue = holder.textValue;
		
		return v;
	}
	
	@Override
	public boolean isSelected() {
		return false;
	}
	
	private static class ViewHolder {
		final RelativeLayout layout;
		final TextView textLabel;
		final TextView textValue;
		final TextView textSuffix;
		
		private ViewHolder(RelativeLayout layout, TextView textLabel, TextView textValue, TextView textSuffix) {
			this.layout = layout;
			this.textLabel = textLabel;
			this.textValue = textValue;
			this.textSuffix = textSuffix;
		}
	}
}
