/*
 * Describes one building measure in a report: text fields, a time range given by two Dates, a
 * Company, a position and an image count. It supports shallow copies through clone and Android
 * parceling. writeToParcel and readFromParcel walk nine fields in the same order. image_cnt is not
 * passed to any constructor; it is set through setImage_cnt.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

import java.util.Date;

public class ReportBuildingMeasure implements Parcelable, Cloneable {

    /**
     * Creates instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ReportBuildingMeasure> CREATOR = new Parcelable.Creator<ReportBuildingMeasure>() {
        public ReportBuildingMeasure createFromParcel(Parcel in) {
            return new ReportBuildingMeasure(in);
        }

        public ReportBuildingMeasure[] newArray(int size) {
            return new ReportBuildingMeasure[size];
        }
    };
    private int id;
    private int buildersEntryId;
    private String description;
    private Date timeFrom;
    private Date timeTo;
    private Company company;
    private String location;
    private String notices;
    private int pos;
    private int image_cnt;

    /**
     * Makes a shallow copy, so both objects share the same Company and Date instances, and
     * changing a Date on the copy also changes it on the original. Cloneable is implemented, so
     * the catch that logs and returns null is not expected to run.
     */
    @Override
    public ReportBuildingMeasure clone() {
        try {
            return (ReportBuildingMeasure) super.clone();
        }
        catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    public ReportBuildingMeasure() {
    }

    public ReportBuildingMeasure(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Takes every field except image_cnt, which stays at 0.
     */
    public ReportBuildingMeasure(int id, int buildersEntryId,
                                 String description, Date timeFrom, Date timeTo,
                                 Company company, String location, String notices, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.description = description;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.company = company;
        this.location = location;
        this.notices = notices;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotices() {
        return notices;
    }

    public void setNotices(String notices) {
        this.notices = notices;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Dates go through writeValue, which accepts null and writes them as Serializable. The Strings
     * and the Parcelable company may also be null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(buildersEntryId);
        out.writeString(description);
        out.writeValue(timeFrom);
        out.writeValue(timeTo);
        out.writeParcelable(company, flags);
        out.writeString(location);
        out.writeString(notices);
        out.writeInt(pos);
    }

    /**
     * Must read in the same order as writeToParcel: id, buildersEntryId, description, timeFrom,
     * timeTo, company, location, notices, pos.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        buildersEntryId = in.readInt();
        description = in.readString();
        timeFrom = (Date) in.readValue(Date.class.getClassLoader());
        timeTo = (Date) in.readValue(Date.class.getClassLoader());
        // Uses this class's loader to find the Company class recorded by writeParcelable.
        company = in.readParcelable(this.getClass().getClassLoader());
        location = in.readString();
        notices = in.readString();
        pos = in.readInt();
    }

    public int getImage_cnt() {
        return image_cnt;
    }

    public void setImage_cnt(int image_cnt) {
        this.image_cnt = image_cnt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
