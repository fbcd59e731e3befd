/*
 * Holds one attendee row of a report: an id, the builders entry it belongs to, a Company, a
 * comment and a sort position. It can be shallow-copied with clone. It can also be sent between
 * Android components as a Parcelable, where writeToParcel and readFromParcel must handle the same
 * five fields in the same order.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

public class ReportAttendee implements Parcelable, Cloneable {

    /**
     * Delegates to the Parcel constructor, which fills the fields through readFromParcel.
     */
    public static final Parcelable.Creator<ReportAttendee> CREATOR = new Parcelable.Creator<ReportAttendee>() {
        public ReportAttendee createFromParcel(Parcel in) {
            return new ReportAttendee(in);
        }

        public ReportAttendee[] newArray(int size) {
            return new ReportAttendee[size];
        }
    };
    private int id;
    private int buildersEntryId;
    private Company company;
    private String comment;
    private int pos;

    /**
     * Object.clone copies the fields shallowly, so the copy shares the same Company object as the
     * original. That exception is only thrown for classes that are not Cloneable, so the branch
     * that logs and returns null is not expected to run.
     */
    @Override
    public ReportAttendee clone() {
        try {
            return (ReportAttendee) super.clone();
        }
        catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    public ReportAttendee() {
    }

    public ReportAttendee(Parcel in) {
        readFromParcel(in);
    }


    public ReportAttendee(int id, int buildersEntryId, Company company,
                          String comment, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.company = company;
        this.comment = comment;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBuildersEntryId() {
        return buildersEntryId;
    }

    public void setBuildersEntryId(int buildersEntryId) {
        this.buildersEntryId = buildersEntryId;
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

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(buildersEntryId);
        // writeParcelable also records the company's class name and accepts null. readFromParcel
        // resolves that class with this class's loader.
        out.writeParcelable(company, flags);
        out.writeString(comment);
        out.writeInt(pos);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one method without the other
     * shifts every later field.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        buildersEntryId = in.readInt();
        company = in.readParcelable(getClass().getClassLoader());
        comment = in.readString();
        pos = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
