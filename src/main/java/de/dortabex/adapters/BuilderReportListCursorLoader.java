/*
 * Loads the builder-report list cursor from SqlManager using the stored sort column, date range
 * and sort direction. The setters only change the fields, so new values take effect on the next
 * buildCursor call.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.database.Cursor;

import de.dortabex.persistence.SqlManager;

import java.util.Date;

public class BuilderReportListCursorLoader extends AbstractCursorLoader {
    private int sortBy;
    private Date dateFrom;
    private Date dateTo;
    private String sortDirection;

    public BuilderReportListCursorLoader(Context context, int sortBy, Date dateFrom, Date dateTo, String sortDirection) {
        super(context);
        this.sortBy = sortBy;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.sortDirection = sortDirection;
    }

    public int getSortBy() {
        return sortBy;
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    @Override
    protected Cursor buildCursor() {
        // Called by the base loader to produce the cursor it delivers.
        return SqlManager.getInstance().getBuilderReportListCursor(sortBy, dateFrom, dateTo, sortDirection);
    }

    public int size() {
        // Runs the same query separately just to count rows, and closes the cursor even if
        // getCount throws.
        Cursor cursor = SqlManager.getInstance().getBuilderReportListCursor(sortBy, dateFrom, dateTo,sortDirection);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
