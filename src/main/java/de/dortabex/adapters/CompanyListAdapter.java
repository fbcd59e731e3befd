/*
 * Binds rows of a company cursor to list rows, formatting each company as text according to the
 * chosen CompanyOutputFormatType. When the layout has a checkbox, it also tracks the ids of ticked
 * companies, and removeSelectedItems deletes those ids through SqlManager. The layout and the
 * format can be switched at runtime, but a new layout applies only to rows that newView inflates
 * afterwards.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.CompanyOutputFormat.CompanyOutputFormatType;
import de.dortabex.persistence.SqlManager;

import java.util.ArrayList;

public class CompanyListAdapter extends CursorAdapter {
	
	private LayoutInflater mInflater;
	private Context mContext;
	private CompanyOutputFormatType outputFormatType;
	private int layoutResource;
	/**
	 * Company ids, taken from the _id column, of the ticked rows.
	 */
	private ArrayList<Integer> itemsToRemove;
	
	public CompanyListAdapter(Context context, Cursor cursor, CompanyOutputFormatType type) {
		// With flags 0 there is no automatic requery and no content observer, so the rows change
		// only when a new cursor is supplied.
		super(context, cursor, 0);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		outputFormatType = type;
		layoutResource=R.layout.adapter_companylist_item;
		
		itemsToRemove=new ArrayList<Integer>();
	}
	
	public void setLayout(final int layoutResourceId) {
		layoutResource=layoutResourceId;
		notifyDataSetChanged();
	}
	
	public void setOutputFormatType(final CompanyOutputFormatType type) {
		outputFormatType=type;
		notifyDataSetChanged();
	}
	
	/**
	 * Failed deletions are only logged, and the id list is cleared anyway; notifyDataSetChanged
	 * redraws from the current cursor without rerunning the query.
	 */
	public void removeSelectedItems() {
		for (int i=0;i<itemsToRemove.size();i++) {
			Integer companyId=itemsToRemove.get(i);
			if (!SqlManager.getInstance().deleteCompany(companyId, mContext)) {
				L.e("Could not delete company with id "+companyId);
			}
		}
		itemsToRemove.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Every column except pos must be present, since each one is looked up by name without a
		// check.
		int id=cursor.getInt(cursor.getColumnIndex("_id"));
		int category=cursor.getInt(cursor.getColumnIndex("category"));
		String type=cursor.getString(cursor.getColumnIndex("type"));
		String firstname=cursor.getString(cursor.getColumnIndex("firstname"));
		String lastname=cursor.getString(cursor.getColumnIndex("lastname"));
		String company=cursor.getString(cursor.getColumnIndex("company"));
		String street=cursor.getString(cursor.getColumnIndex("street"));
		String plz=cursor.getString(cursor.getColumnIndex("plz"));
		String city=cursor.getString(cursor.getColumnIndex("city"));
		String telephone=cursor.getString(cursor.getColumnIndex("telephone"));
		String telefax=cursor.getString(cursor.getColumnIndex("telefax"));
		String mobile=cursor.getString(cursor.getColumnIndex("mobile"));
		String email=cursor.getString(cursor.getColumnIndex("email"));
		
		// pos is optional: cursors without that column give every company position 1.
		int pos=1;
		if (cursor.getColumnIndex("pos")!=-1) {
			pos=cursor.getInt(cursor.getColumnIndex("pos"));
		}
		
		Company c=new Company(id, category, type, firstname, lastname, company, street, plz, city, telephone, telefax, mobile, email, pos);
		TextView text = (TextView) view.findViewById(R.id.text);
		String companyString=CompanyOutputFormat.getCompanyString(c, outputFormatType);
		text.setText(companyString);
		CheckBox checkbox=(CheckBox) view.findViewById(R.id.checkbox);
		if (checkbox!=null) {
			// The old listener is detached first, so restoring the checked state of a recycled row
			// leaves the previous company's id in itemsToRemove.
			checkbox.setOnCheckedChangeListener(null);
			checkbox.setChecked(itemsToRemove.contains(id));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
					Integer companyId=(Integer) button.getTag();
					if (isChecked) {
						itemsToRemove.add(companyId);
					} else {
						// companyId is declared Integer, so this calls remove(Object) and removes
						// the id by value, not the element at that index.
						itemsToRemove.remove(companyId);
					}
					
				}
				
			});
			
			// The listener reads the id from this tag when the box is toggled.
			checkbox.setTag(id);
		}
		view.setTag(id);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
        // attachToRoot is false because the ListView adds the row itself.
        return mInflater.inflate(layoutResource, parent, false);
	}
	
}
