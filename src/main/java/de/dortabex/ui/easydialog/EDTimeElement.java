/*
 * Shows a labelled time row and edits it through a 24-hour TimePicker dialog. hour and minutes
 * hold the value; -1 in both means no time, which is shown as empty text. getElementView binds the
 * row, stores its layout and value view, and installs the click handler. setTime updates the
 * fields and, once a view exists, refreshes the text and reinstalls an equivalent handler. The
 * dialog's Delete and OK buttons clear the time or store the picked time and notify the
 * OnTimeChangedListener; Cancel changes nothing.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import de.dortabex.R;
import de.dortabex.logging.L;

import java.util.Date;

public class EDTimeElement implements EDElement {

	public interface OnTimeChangedListener {
		public void onTimeChanged(int hour, int minutes);
	}
	
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Set by getElementView together with textValue; setTime relies on both being set whenever
	 * textValue is non-null.
	 */
	private RelativeLayout layout;
	private String labelText;
	private String hintText;
	private TextView textValue;
	
	/**
	 * Range 0 to 23 for hour and 0 to 59 for minutes; -1 in both marks an unset time.
	 */
	private int hour;
	private int minutes;
	
	private OnTimeChangedListener onTimeChangedListener;
	
	public EDTimeElement(Context context, String labelText, int hour, int minutes, String hintText, OnTimeChangedListener onTimeChangedListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.labelText = labelText;
		this.hour = hour;
		this.minutes = minutes;
		this.hintText = hintText;
		this.onTimeChangedListener = onTimeChangedListener;
	}
	
	/**
	 * Changes the currently selected time of this field to the provided values.
	 * @param hour the new hour. Value between 0 and 23. Provide -1 as hour and minutes to remove the time. 
	 * @param minutes the new minute. Value between 0 and 59. Provide -1 as hour and minutes to remove the time.
	 */
	public void setTime(int hour, int minutes) {
		this.hour = hour;
		this.minutes = minutes;
		// Before the first bind only the fields change; getElementView renders them later.
		if (textValue == null) {
			return;
		}
		// %02d pads to two digits, so 7 and 5 give 07:05. For -1 and -1 this would read -1:-1,
		// which the next step replaces with empty text.
		textValue.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));
		
		if (hour == -1 && minutes == -1) {
			textValue.setText("");
		}
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read when the row is tapped, not when the handler is made, so the
				// picker opens on the latest stored time.
				int showHour = EDTimeElement.this.hour;
				int showMinute = EDTimeElement.this.minutes;
				
				// With no time set, the picker starts at the device's current local hour and
				// minute instead.
				if (EDTimeElement.this.hour == -1 && EDTimeElement.this.minutes == -1) {
					// Show current time
					Date currentDate = new Date();
					showHour = currentDate.getHours();
					showMinute = currentDate.getMinutes();
				}
				
				final TimePicker tp = new TimePicker(context);
				tp.setIs24HourView(true);
				tp.setCurrentHour(showHour);
				tp.setCurrentMinute(showMinute);
				
				new AlertDialog.Builder(context)
				.setTitle(labelText)
				.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete sets both fields to -1 and reports -1, -1, the same value a
						// caller passes to setTime for no time.
						EDTimeElement.this.hour = -1;
						EDTimeElement.this.minutes = -1;
						textValue.setText("");
						if (onTimeChangedListener != null) {
							onTimeChangedListener.onTimeChanged(-1, -1);
						}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	L.d(tp.getCurrentHour() + ":" + tp.getCurrentMinute());
			    		EDTimeElement.this.hour = tp.getCurrentHour();
			    		EDTimeElement.this.minutes = tp.getCurrentMinute();
			    		textValue.setText(String.format("%02d", EDTimeElement.this.hour) + ":" + String.format("%02d", EDTimeElement.this.minutes));
			    		
			    		if (onTimeChangedListener != null) {
			    			onTimeChangedListener.onTimeChanged(EDTimeElement.this.hour, EDTimeElement.this.minutes);
			    		}
			        }
			    })
			    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			        // Cancel only logs; the stored time and the listener are left untouched.
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	L.d("Cancelled!");
			        }
			    })
			    .setView(tp)
			    .show();
			}
		});
	}
	
	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_TIME.ordinal();
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
	}
	
	
	@Override
	public View getElementView(View convertView) {
		View v = convertView;
		ViewHolder holder;
		
		// The tag of a reused view is cast to this ViewHolder, so convertView must come from an
		// earlier getElementView of this class.
		if (convertView == null) {
			v = (ViewGroup)inflater.inflate(R.layout.ed_timeelement, null);
			
			// The root view of the layout is itself the clickable RelativeLayout.
			holder = new ViewHolder((RelativeLayout)v, (TextView)v.findViewById(R.id.text_label), (TextView)v.findViewById(R.id.text_value));
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		// Kept so that setTime can update this row after it is bound.
		layout = holder.layout;
		textValue = holder.textValue;
		
		holder.textLabel.setText(labelText);
		holder.textValue.setHint(hintText);

		if (hour == -1 && minutes == -1) {
			holder.textValue.setText("");
		} else {
			holder.textValue.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));
		}
		
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int showHour = hour;
				int showMinute = minutes;
				
				if (hour == -1 && minutes == -1) {
					// Show current time
					Date currentDate = new Date();
					showHour = currentDate.getHours();
					showMinute = currentDate.getMinutes();
				}
				
				final TimePicker tp = new TimePicker(context);
				tp.setIs24HourView(true);
				tp.setCurrentHour(showHour);
				tp.setCurrentMinute(showMinute);
				
				new AlertDialog.Builder(context)
				.setTitle(labelText)
				.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hour = -1;
						minutes = -1;
						// Writes through the holder captured at bind time, so the update goes to
						// the row view this handler was installed on.
						holder.textValue.setText("");
						if (onTimeChangedListener != null) {
							onTimeChangedListener.onTimeChanged(-1, -1);
						}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						L.d(tp.getCurrentHour() + ":" + tp.getCurrentMinute());
						hour = tp.getCurrentHour();
						minutes = tp.getCurrentMinute();
						holder.textValue.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));

						if (onTimeChangedListener != null) {
							onTimeChangedListener.onTimeChanged(hour, minutes);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						L.d("Cancelled!");
					}
				})
				.setView(tp)
				.show();
			}
		});
		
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
		
		private ViewHolder(RelativeLayout layout, TextView textLabel, TextView textValue) {
			this.layout = layout;
			this.textLabel = textLabel;
			this.textValue = textValue;
		}
	}
}
