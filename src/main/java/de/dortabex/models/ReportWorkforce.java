/*
 * Describes one workforce line of a builders entry (a Company, a comment, head count, person type,
 * man-hours and a position) and carries it between Android components as a Parcelable.
 * readFromParcel, reached through the Parcel constructor and CREATOR, must read fields in the
 * order writeToParcel writes them. clone is shallow, so the Company is shared with the copy.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

/**
 * Used data model representing a workforce as a sub-part of a {@link BuildersEntry}.
 */
public class ReportWorkforce implements Parcelable, Cloneable {
    private int id;
    private int buildersEntryId;
    private Company company;
    private String comment;
    private int personCount;
    private String personType;
    /**
     * Stored as given; it is not computed from personCount, and no check relates the two.
     */
    private double manHours;
    private int pos;

    @Override
    public ReportWorkforce clone() {
        // Object.clone copies the field values, so the Company reference is shared. If cloning
        // were refused, the message would be logged and null returned.
        try {
            return (ReportWorkforce) super.clone();
        } catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Leaves the ints at 0, manHours at 0.0 and the references null.
     */
    public ReportWorkforce() {
    }

    public ReportWorkforce(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The buildersReport argument is stored as buildersEntryId.
     */
    public ReportWorkforce(int id,
                           int buildersReport,
                           Company company,
                           String comment,
                           int personCount,
                           String personType,
                           double manHours,
                           int pos) {
        this.id = id;
        this.buildersEntryId = buildersReport;
        this.company = company;
        this.comment = comment;
        this.personCount = personCount;
        this.personType = personType;
        this.manHours = manHours;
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

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }

    public double getManHours() {
        return manHours;
    }

    public void setManHours(double manHours) {
        this.manHours = manHours;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the parcel format, so any field change must be made at the same position
     * in readFromParcel. flags is handed on to the Company, and a null Company is encoded as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(buildersEntryId);
        dest.writeParcelable(company, flags);
        dest.writeString(comment);
        dest.writeInt(personCount);
        dest.writeString(personType);
        dest.writeDouble(manHours);
        dest.writeInt(pos);
    }

    private void readFromParcel(Parcel source) {
        id = source.readInt();
        buildersEntryId = source.readInt();
        // This class's loader is used to find the Company's CREATOR; a null written earlier comes
        // back as null.
        company = source.readParcelable(getClass().getClassLoader());
        comment = source.readString();
        personCount = source.readInt();
        personType = source.readString();
        manHours = source.readDouble();
        pos = source.readInt();
    }

    /**
     * Android reads this field by name to rebuild ReportWorkforce objects; newArray only allocates
     * an empty typed array.
     */
    public static final Creator<ReportWorkforce> CREATOR = new Creator<ReportWorkforce>() {
        public ReportWorkforce createFromParcel(Parcel in) {
            return new ReportWorkforce(in);
        }

        public ReportWorkforce[] newArray(int size) {
            return new ReportWorkforce[size];
        }
    };
}
