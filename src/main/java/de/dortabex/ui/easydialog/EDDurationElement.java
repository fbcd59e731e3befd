/*
 * Shows a labelled duration row as hours and minutes in HH:MM form; the pair -1 and -1 means no
 * duration, so the text clears and the hint shows. Tapping the row opens the duration dialog
 * fragment with the title and current values in its arguments. When the fragment reports new
 * values, the element stores them, refreshes the remembered value view and informs its listener.
 * setDuration updates the same state from outside and writes to the value view remembered by the
 * last getElementView call, so that call must happen first.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;

public class EDDurationElement implements EDElement {

	private FragmentManager fm;
	private LayoutInflater inflater;
	private String labelText;
	/**
	 * Both -1 together mark an empty duration; any other pair is shown formatted, for example 7
	 * and 5 as 07:05.
	 */
	private int hours, minutes;
	private OnDurationChangedListener listener;
	private TextView textValue;
	private String hintText;
	
	public EDDurationElement (final FragmentManager fm, Context context, String labelText, int hours, int minutes, String hintText, OnDurationChangedListener listener){
		this.fm = fm;
		inflater = LayoutInflater.from(context);
		this.labelText = labelText;
		this.hours = hours;
		this.minutes = minutes;
		this.hintText = hintText; 
		this.listener = listener;
	}

	public void setDuration(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
		if (hours == -1 && minutes == -1) {
			textValue.setText("");
		} else {
			textValue.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
		}
	}
	
	@Override
	public View getElementView(View convertView) {
		ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_durationelement, null);
            holder = new ViewHolder((RelativeLayout)convertView, (TextView)convertView.findViewById(R.id.text_label), (TextView)convertView.findViewById(R.id.text_value));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Remembering the latest bound value view lets setDuration and the fragment callback
        // update the visible row without rebinding.
        textValue = holder.textValue;
        holder.textLabel.setText(labelText);
        holder.textValue.setHint(hintText);
        if (hours == -1 && minutes == -1) {
        	holder.textValue.setText("");
		} else {
			holder.textValue.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
		}
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("title", labelText);
				bundle.putInt("hours", hours);
				bundle.putInt("minutes", minutes);
				EDDurationElementFragment fragment = new EDDurationElementFragment();
				fragment.setArguments(bundle);
				fragment.setOnValueChangedListener(new EDDurationElementFragment.OnValueChangedListener() {
					
					@Override
					public void onValueChanged(int hours, int minutes) {
						// Qualified with the outer class because the callback parameters shadow
						// the fields of the same name.
						EDDurationElement.this.hours = hours;
						EDDurationElement.this.minutes = minutes;
						if (textValue != null) {
							if (hours == -1 && minutes == -1) {
								textValue.setText("");
							} else {
								textValue.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
							}
						}
						if(listener != null){
							listener.onDurationChanged(hours, minutes);
						}
					}
				});
				// The fragment's simple class name serves as the tag under which it is added to
				// the fragment manager.
				fragment.show(fm, fragment.getClass().getSimpleName());
			}
		});
		return convertView;
	}

	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_DURATION.ordinal();
	}
	
	@Override
	public boolean isSelected() {
		return false;
	}

	/**
	 * Ignoring the layout type keeps this row visible whatever type is set.
	 */
	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType type) {
	}

	public interface OnDurationChangedListener {
		void onDurationChanged(int hours, int minutes);
	}
	
	private static class ViewHolder {
        final TextView textLabel;
        final TextView textValue;
        final RelativeLayout layout;

        private ViewHolder(RelativeLayout layout, TextView textLabel, TextView textValue) {
            this.layout = layout;
            this.textLabel = textLabel;
            this.textValue = textValue;
        }
    }
}
