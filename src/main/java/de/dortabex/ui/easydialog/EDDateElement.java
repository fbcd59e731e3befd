/*
 * Shows a labelled date row whose value text displays the stored date as DateHelper's long date
 * string, or stays empty so the hint shows. Tapping the row opens a platform date picker that
 * starts on the stored date or on today. Confirming writes the picked date into the field and the
 * row and passes it to the listener, the neutral button clears the date and passes null, and
 * cancel only closes the picker. The stored date lives in the element, so it outlives any single
 * recycled row view.
 */
package de.dortabex.ui.easydialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Ein Datumseintrag.
 */
public class EDDateElement implements EDElement {

	private LayoutInflater inflater;
	private Context context;
	private String labelText;
	/**
	 * Null means no date is chosen; the picker then opens on today and the row shows only the
	 * hint.
	 */
	private Date date;
	private OnDateChangedListener onDateChangedListener;
	private String hintText;

	public EDDateElement (Context context, String labelText, Date date, String hintText, OnDateChangedListener listener){
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.labelText = labelText;
		this.date = date;
		this.hintText = hintText; 
		this.onDateChangedListener = listener;
	}
	
	@Override
	public View getElementView(View convertView) {
		ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_dateelement, null);
            holder = new ViewHolder((RelativeLayout)convertView, (TextView)convertView.findViewById(R.id.text_label), (TextView)convertView.findViewById(R.id.text_value));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.textLabel.setText(labelText);
        holder.textValue.setHint(hintText);
        // The text is written when a date is set, otherwise it is cleared so the hint shows.
        if (date != null){
        	holder.textValue.setText(DateHelper.getLongDateStringFromDate(date));
        } else {
        	holder.textValue.setText("");
        }
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date today;
				// Without a stored date the picker starts on the current day instead.
				if (date == null){
					today = new Date();
				} else {
					today = date;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(today);
				DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						// monthOfYear is 0-based as in Calendar, so it passes straight through;
						// only year, month and day are set, so hour, minute and second keep the
						// current time of this fresh Calendar instance.
						calendar.set(year, monthOfYear, dayOfMonth);
						date = calendar.getTime();
						holder.textValue.setText(DateHelper.getLongDateStringFromDate(date));
						if (onDateChangedListener != null){
							onDateChangedListener.onDateChanged(calendar.getTime());
						}
					}
				}, cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH));
				// The neutral button clears the date: it resets the field and the row text and
				// reports null to the listener.
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.delete), new DialogInterface.OnClickListener() {
			        
					@Override
			        public void onClick(DialogInterface dialog, int which) {
						date = null;
						holder.textValue.setText("");
						if (onDateChangedListener != null){
							onDateChangedListener.onDateChanged(null);
						}
			        	dialog.dismiss();
			        }
			    });
				// DatePickerDialog is itself a dialog click listener, so using it for the positive
				// button routes confirmation to onDateSet above.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), dialog);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        
					@Override
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    });
				dialog.setTitle(labelText);
				dialog.show();
			}
		});
		return convertView;
	}

	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_DATE.ordinal();
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	/**
	 * The layout type is ignored, so this row stays visible whatever type is set.
	 */
	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType type) {
	}
	
	public interface OnDateChangedListener {
		void onDateChanged(Date date);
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
