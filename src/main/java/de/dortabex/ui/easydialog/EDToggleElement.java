/*
 * Shows a labelled yes/no ToggleButton row whose state is kept in toggled. getElementView binds or
 * recycles the row and sets the button from toggled while its listener is detached. It then
 * attaches a listener that writes user changes back to toggled and reports them.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.dortabex.R;

public class EDToggleElement implements EDElement {

	public interface OnToggleStateChangedListener {
		public void onToggleStateChanged(boolean toggled);
	}
	
	private Context context;
	private LayoutInflater inflater;
	private String labelText;
	private boolean toggled;
	private OnToggleStateChangedListener listener;
	
	public EDToggleElement(Context context, String labelText, boolean toggled, OnToggleStateChangedListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.labelText = labelText;
		this.toggled = toggled;
		this.listener = listener;
	}
	
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_TOGGLE.ordinal();
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
	}
	
	@Override
	public View getElementView(View convertView) {
		View v = convertView;
		ViewHolder holder;

		// Only a null convertView is inflated; the tag of a reused view is cast to this
		// ViewHolder.
		if (v == null) {
			v = (ViewGroup)inflater.inflate(R.layout.ed_toggleelement, null);

			holder = new ViewHolder(
					(TextView)v.findViewById(R.id.text_toggle),
					(ToggleButton)v.findViewById(R.id.button_toggle));
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		holder.textLabel.setText(labelText);
		holder.buttonToggle.setTextOn(context.getString(R.string.yes));
		holder.buttonToggle.setTextOff(context.getString(R.string.no));
		// Detached first so that setChecked on a recycled button neither fires the previous
		// element's handler nor reports the restored state as a user change.
		holder.buttonToggle.setOnCheckedChangeListener(null);
		holder.buttonToggle.setChecked(toggled);
		
		holder.buttonToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored so that the next bind of this element restores the user's choice.
				toggled = isChecked;
				
				if (toggled) {
					holder.buttonToggle.setText(R.string.on);
				} else {
					holder.buttonToggle.setText(R.string.off);
				}
				
				// The listener gets the new state after the button text has been switched to the
				// on or off string.
				if (listener != null) {
					listener.onToggleStateChanged(toggled);
				}
			}
		});

		return v;
	}

	@Override
	public boolean isSelected() {
		return false;
	}
	
	private static class ViewHolder {
		final TextView textLabel;
		final ToggleButton buttonToggle;
		
		private ViewHolder(TextView textLabel, ToggleButton buttonToggle) {
			this.textLabel = textLabel;
			this.buttonToggle = buttonToggle;
		}
	}
}
