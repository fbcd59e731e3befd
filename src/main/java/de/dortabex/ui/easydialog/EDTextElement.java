/*
 * Renders one labelled text row with an optional suffix and, when the row is enabled, opens an
 * edit dialog on tap. getElementView binds or recycles the row view and remembers its value view
 * in textValue. setValueText writes through that view, and the OK button in showEditView updates
 * valueText, the row's view and the OnTextChangedListener. Disabled rows get a grey background and
 * darker text. The ViewHolder keeps the inflated defaults so that an enabled bind can undo that
 * styling on a reused row.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;

public class EDTextElement implements EDElement {

	public interface OnTextChangedListener {
		public void onTextChanged(String newText);
	}
	
	private Context context;
	private LayoutInflater inflater;
	private String labelText;
	private String valueText;
	private String hintText;
	private String suffixText;
	private int inputType;
	private boolean enabled;
	private OnTextChangedListener onTextChangedListener;
	/**
	 * Value view from the most recent getElementView call; null until the first bind.
	 */
	private TextView textValue;
	
	public EDTextElement(Context context, String labelText, String valueText, String hintText, String suffixText, boolean enabled, int inputType, OnTextChangedListener onTextChangedListener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.labelText = labelText;
		this.valueText = valueText;
		this.hintText = hintText;
		this.suffixText = suffixText;
		this.inputType = inputType;
		this.enabled = enabled;
		this.onTextChangedListener = onTextChangedListener;
	}
	
	/**
	 * Changes the value text of this field to the one provided as parameter.
	 * @param text the text shown in the value of this field.
	 */
	public void setValueText(String text) {
		if (text != null) {
			// valueText is assigned before setText, so when textValue is still null the text is
			// kept and shown by the next getElementView.
			try {
				valueText = text;
				textValue.setText(text);
			} catch (Exception e) {
				// Ignore, the value view may not have been created yet
			}
		}
	}

	
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_TEXT.ordinal();
	}

	/**
	 * The layout type is ignored; this row looks the same in every adapter layout.
	 */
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
		
		// Both branches are needed because a recycled row may carry the previous element's
		// disabled background; the enabled branch restores the drawable captured when the holder
		// was created.
		if (!enabled) {
			holder.layout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.verylightgrey)));
		} else {
			holder.layout.setBackgroundDrawable(holder.defaultBackground);
		}

		// Replaced on every bind so that a reused row edits this element, not the one it showed
		// before; enabled is checked at click time.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (enabled) {
					showEditView(holder.textValue);
				}
			}
		});
		
		holder.textLabel.setText(labelText);
		holder.textValue.setHint(hintText);
		holder.textValue.setText(valueText);

		// Prepare the suffix
		if (suffixText == null || suffixText.equals("")) {
			holder.textSuffix.setVisibility(View.GONE);
			
			// Parameter needs to checked and changed, so that the field does not overlap with the label
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.textValue.getLayoutParams();
			// Without a suffix the value sits at the parent's right edge. The else branch clears
			// that rule with 0, since recycled layout params keep the rules from an earlier bind.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.textValue.setLayoutParams(params);
		} else {
			holder.textSuffix.setVisibility(View.VISIBLE);
			holder.textSuffix.setText(suffixText);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.textValue.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			holder.textValue.setLayoutParams(params);
		}
		
		// Make the textlabel, textvalue and hinttext darker, if the element is disabled
		if (!enabled) {
			holder.textLabel.setTextColor(context.getResources().getColor(R.color.black));
			holder.textValue.setTextColor(context.getResources().getColor(R.color.black));
			holder.textValue.setHintTextColor(context.getResources().getColor(R.color.grey));
		} else {
			// Restores the colour lists captured in the ViewHolder, undoing the black and grey set
			// by an earlier disabled bind of the same view.
			holder.textLabel.setTextColor(holder.defaultLabelColors);
			holder.textValue.setTextColor(holder.defaultValueColors);
			holder.textValue.setHintTextColor(holder.defaultHintColors);
		}
		
		textValue = holder.textValue;
		
		return v;
	}

	/**
	 * Shows a dialog, where the user can enter a new text. 
	 * @param textValue the view that shows the new text after confirming
	 */
	private void showEditView(final TextView textValue) {
		final EditText input = new EditText(context);
		
		input.setInputType(inputType);
		input.setText(valueText);
		input.requestFocus();
		
		// Posted so that focus and the soft keyboard are requested once the EditText is attached
		// to the shown dialog, not before.
		input.post(new Runnable() {
		    @Override
		    public void run() {
		    	input.requestFocusFromTouch();
		    	InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(input, 0);
		    }
		});
		
		// The title is the label; the EditText is inset 20dp left and right and 8dp top and
		// bottom, converted to pixels via DeviceHelper.pxFromDp.
		new AlertDialog.Builder(context)
		.setTitle(labelText)
		.setView(input, (int)DeviceHelper.pxFromDp(context, 20), (int)DeviceHelper.pxFromDp(context, 8), (int)DeviceHelper.pxFromDp(context, 20), (int)DeviceHelper.pxFromDp(context, 8))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Updates the stored text and the view that was tapped, then reports the same
	        	// text. Cancel has no listener, so it only closes the dialog.
	        	valueText = input.getText().toString();
	        	textValue.setText(valueText);
	        	
	        	if (onTextChangedListener != null) {
	    			onTextChangedListener.onTextChanged(input.getText().toString());
	    		}
	        }
	    })
	    .setNegativeButton(R.string.cancel, null)
	    .show();
	}

	@Override
	public boolean isSelected() {
		return false;
	}
	
	/**
	 * The defaults are read in the constructor, right after inflation and before any disabled
	 * styling, so they describe the layout's own look.
	 */
	private static class ViewHolder {
		final RelativeLayout layout;
		final TextView textLabel;
		final TextView textValue;
		final TextView textSuffix;
		final Drawable defaultBackground;
		final ColorStateList defaultLabelColors;
		final ColorStateList defaultValueColors;
		final ColorStateList defaultHintColors;
		
		private ViewHolder(RelativeLayout layout, TextView textLabel, TextView textValue, TextView textSuffix) {
			this.layout = layout;
			this.textLabel = textLabel;
			this.textValue = textValue;
			this.textSuffix = textSuffix;
			this.defaultBackground = layout.getBackground();
			this.defaultLabelColors = textLabel.getTextColors();
			this.defaultValueColors = textValue.getTextColors();
			this.defaultHintColors = textValue.getHintTextColors();
		}
	}
}
