/*
 * Records one deficiency found for a builders entry, with its company, description, date, room
 * details, position and image count. Besides being Parcelable, it is an EDObject, so it can be
 * shown as a choice in the easydialog list, with its id as the value and its description as the
 * label. All nine fields, including image_cnt, go through the parcel in one fixed order.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.ui.easydialog.EDObject;

import java.util.Date;

public class ReportDeficiency implements Parcelable, EDObject {

    /**
     * Delegates to the Parcel constructor, which reads the fields through readFromParcel.
     */
    public static final Parcelable.Creator<ReportDeficiency> CREATOR = new Parcelable.Creator<ReportDeficiency>() {

        public ReportDeficiency createFromParcel(Parcel in) {
            return new ReportDeficiency(in);
        }

        public ReportDeficiency[] newArray(int size) {
            return new ReportDeficiency[size];
        }
    };
    private int id;
    private int buildersEntryId;
    private Company company;
    private String description;
    private Date date;
    private String roomname;
    private String roombook_number;
    private int pos;
    private int image_cnt;

    public ReportDeficiency() {
    }

    public ReportDeficiency(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Sets all nine fields. The empty constructor instead leaves the ints at 0 and the references
     * null.
     */
    public ReportDeficiency(int id, int buildersEntryId, Company company,
                            String description, Date date, String roomname,
                            String roombook_number, int pos, int image_cnt) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.company = company;
        this.description = description;
        this.date = date;
        this.roomname = roomname;
        this.roombook_number = roombook_number;
        this.pos = pos;
        this.image_cnt = image_cnt;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRoomname() {
        return roomname;
    }

    public void setRoomname(String roomname) {
        this.roomname = roomname;
    }

    public String getRoombook_number() {
        return roombook_number;
    }

    public void setRoombook_number(String roombook_number) {
        this.roombook_number = roombook_number;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getImage_cnt() {
        return image_cnt;
    }

    public void setImage_cnt(int image_cnt) {
        this.image_cnt = image_cnt;
    }

    /**
     * The write order is id, buildersEntryId, company, description, date, roomname,
     * roombook_number, pos, image_cnt. readFromParcel must follow it exactly, or every field after
     * the first mismatch is misread.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(buildersEntryId);
        out.writeParcelable(company, flags);
        out.writeString(description);
        // writeValue stores the Date as a Serializable and accepts null.
        out.writeValue(date);
        out.writeString(roomname);
        out.writeString(roombook_number);
        out.writeInt(pos);
        out.writeInt(image_cnt);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        buildersEntryId = in.readInt();
        // This class's loader is used to resolve the Company class named in the parcel.
        company = in.readParcelable(this.getClass().getClassLoader());
        description = in.readString();
        date = (Date) in.readValue(Date.class.getClassLoader());
        roomname = in.readString();
        roombook_number = in.readString();
        pos = in.readInt();
        image_cnt = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the id boxed as an Integer, so two deficiencies with the same id give equal values.
     */
    @Override
    public Object getValue() {
        return getId();
    }

    /**
     * Shows the description as the label, so this returns null if the description was never set.
     */
    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Always reports the entry as unselected.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

}
