/*
 * Holds the company and comment of one entry_workforce row so the time records screen can edit
 * them; SqlManager.getReportDayWork reads it and saveReportDayWork writes back only these two
 * columns. As a Parcelable it can be written to a Parcel and rebuilt through CREATOR in the same
 * field order.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The day work of one workforce: the company and comment of that entry_workforce row, edited on
 * the time records screen.
 */
public class ReportDayWork implements Parcelable {

    public static final Parcelable.Creator<ReportDayWork> CREATOR = new Parcelable.Creator<ReportDayWork>() {
        public ReportDayWork createFromParcel(Parcel in) {
            return new ReportDayWork(in);
        }

        public ReportDayWork[] newArray(int size) {
            return new ReportDayWork[size];
        }
    };
    /**
     * Id of the entry_workforce row; saveReportDayWork updates the row with this id and returns
     * false when it no longer exists.
     */
    private int workforceId;
    private Company company;
    private String comment;

    public ReportDayWork(Parcel in) {
        readFromParcel(in);
    }

    public ReportDayWork(int workforceId, Company company, String comment) {
        this.workforceId = workforceId;
        this.company = company;
        this.comment = comment;
    }

    public int getWorkforceId() {
        return workforceId;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(workforceId);
        // The company is written as a nested Parcelable and may be null; readFromParcel must use
        // the same order.
        out.writeParcelable(company, flags);
        out.writeString(comment);
    }

    private void readFromParcel(Parcel in) {
        workforceId = in.readInt();
        // The class loader of this class is passed so the nested Company can be found when
        // unparcelling.
        company = in.readParcelable(getClass().getClassLoader());
        comment = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
