/*
 * Loads the company cursor for one category, filtered by a search term that starts out empty. The
 * setters only change fields that buildCursor reads, so they take effect at the next build and do
 * not start one themselves.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.database.Cursor;

import de.dortabex.persistence.SqlManager;

public class CompanyListCursorLoader extends AbstractCursorLoader {
	
	private int category;
	private String searchTerm;
	
	public CompanyListCursorLoader(final Context context, final int category) {		
		super(context);
		this.category=category;
		searchTerm="";
	}
	
	public void setSearchTerm(final String str) {
		this.searchTerm=str;
	}
	
	public void setCategory(final int category) {
		this.category=category;
	}
	
	@Override
	protected Cursor buildCursor() {
		return SqlManager.getInstance().getCompanyListCursor(category, searchTerm);
	}
	
}
