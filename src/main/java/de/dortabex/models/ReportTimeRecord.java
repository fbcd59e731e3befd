/*
 * Records one block of working time for a builders entry: the linked workforce id, head count and
 * person type, start and end times, breaks, hours and a position. Breaks and hours are stored as
 * given and are not calculated from timeFrom and timeTo, so nothing here keeps them consistent.
 * Instances pass between Android components as Parcelables, with writeToParcel and readFromParcel
 * sharing one field order and CREATOR rebuilding objects through the Parcel constructor. clone is
 * shallow and shares both Date objects.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

import java.util.Date;

/**
 * Used data model representing a time record as a sub-part of a {@link BuildersEntry}.
 */
public class ReportTimeRecord implements Parcelable, Cloneable {
    private int id;
    private int buildersEntryId;
    private int workforceId;
    private int personCount;
    private String personType;
    /**
     * timeFrom and timeTo are mutable Dates stored and handed out by reference, and no check
     * enforces that timeFrom comes before timeTo.
     */
    private Date timeFrom;
    private Date timeTo;
    /**
     * Both doubles have no unit fixed by this class; they are stored and parceled unchanged.
     */
    private double breaks;
    private double hours;
    private int pos;

    @Override
    public ReportTimeRecord clone() {
        // Shallow copy: both Dates are shared with the original. If cloning were refused, the
        // message would be logged and null returned.
        try {
            return (ReportTimeRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Leaves the ints at 0, the doubles at 0.0 and the Dates and personType null.
     */
    public ReportTimeRecord() {
    }

    public ReportTimeRecord(Parcel in) {
        readFromParcel(in);
    }

    /**
     * buildersReport becomes buildersEntryId and workforce becomes workforceId; no value is
     * validated.
     */
    public ReportTimeRecord(int id,
                            int buildersReport,
                            int workforce,
                            int personCount,
                            String personType,
                            Date timeFrom,
                            Date timeTo,
                            double breaks,
                            double hours,
                            int pos) {
        this.id = id;
        this.buildersEntryId = buildersReport;
        this.workforceId = workforce;
        this.personCount = personCount;
        this.personType = personType;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.breaks = breaks;
        this.hours = hours;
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

    public int getWorkforceId() {
        return workforceId;
    }

    public void setWorkforceId(int workforceId) {
        this.workforceId = workforceId;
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

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    public double getBreaks() {
        return breaks;
    }

    public void setBreaks(double breaks) {
        this.breaks = breaks;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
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
     * The order here is the format readFromParcel expects. The two Dates are written back to back
     * with writeValue, which also carries null, so swapping the matching reads would silently swap
     * start and end without any error.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(buildersEntryId);
        dest.writeInt(workforceId);
        dest.writeInt(personCount);
        dest.writeString(personType);
        dest.writeValue(timeFrom);
        dest.writeValue(timeTo);
        dest.writeDouble(breaks);
        dest.writeDouble(hours);
        dest.writeInt(pos);
    }

    private void readFromParcel(Parcel source) {
        id = source.readInt();
        buildersEntryId = source.readInt();
        workforceId = source.readInt();
        personCount = source.readInt();
        personType = source.readString();
        // readValue returns the tagged object or null, so each cast holds while only Dates or
        // nulls are written at these two positions.
        timeFrom = (Date) source.readValue(Date.class.getClassLoader());
        timeTo = (Date) source.readValue(Date.class.getClassLoader());
        breaks = source.readDouble();
        hours = source.readDouble();
        pos = source.readInt();
    }

    /**
     * Android finds this public static field by name when unparceling ReportTimeRecord objects;
     * newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<ReportTimeRecord> CREATOR = new Parcelable.Creator<ReportTimeRecord>() {
        public ReportTimeRecord createFromParcel(Parcel in) {
            return new ReportTimeRecord(in);
        }

        public ReportTimeRecord[] newArray(int size) {
            return new ReportTimeRecord[size];
        }
    };
}
