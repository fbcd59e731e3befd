/*
 * Holds one plan record of a builders entry (delivery number, delivery index, delivery date, a
 * Company, a comment, a document and a position) and carries it across Android component
 * boundaries as a Parcelable. The Parcel constructor hands off to readFromParcel, which has to
 * read the fields in the same order writeToParcel writes them, and CREATOR exposes that
 * constructor to the framework. clone is shallow, so the Date and the Company are shared with the
 * copy.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

import java.util.Date;

public class ReportPlan implements Parcelable, Cloneable {
    private int id;
    private int buildersEntryId;
    private String deliveryNumber;
    private String deliveryIndex;
    /**
     * The getter and setter hand out and keep the same Date instance, and clone does not copy it,
     * so changing it through one holder changes it for every holder.
     */
    private Date deliveryDate;
    private Company company;
    private String comment;
    private String document;
    private int pos;

    @Override
    public ReportPlan clone() {
        // Object.clone copies the field values only; if cloning were refused, the message would be
        // logged and null returned.
        try {
            return (ReportPlan) super.clone();
        } catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Leaves ints at 0 and every reference null.
     */
    public ReportPlan() {
    }

    public ReportPlan(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The buildersReport argument is stored as buildersEntryId.
     */
    public ReportPlan(int id,
                      int buildersReport,
                      String deliveryNumber,
                      String deliveryIndex,
                      Date deliveryDate,
                      Company company,
                      String comment,
                      String document,
                      int pos) {
        this.id = id;
        this.buildersEntryId = buildersReport;
        this.deliveryNumber = deliveryNumber;
        this.deliveryIndex = deliveryIndex;
        this.deliveryDate = deliveryDate;
        this.company = company;
        this.comment = comment;
        this.document = document;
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

    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    public void setDeliveryNumber(String deliveryNumber) {
        this.deliveryNumber = deliveryNumber;
    }

    public String getDeliveryIndex() {
        return deliveryIndex;
    }

    public void setDeliveryIndex(String deliveryIndex) {
        this.deliveryIndex = deliveryIndex;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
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

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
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
     * The order of writes is the parcel format and is mirrored in readFromParcel. deliveryDate is
     * written with writeValue so that a null date survives, and it comes before the Company, so
     * the reader must take the value before the parcelable.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(buildersEntryId);
        dest.writeString(deliveryNumber);
        dest.writeString(deliveryIndex);
        dest.writeValue(deliveryDate);
        dest.writeParcelable(company, flags);
        dest.writeString(comment);
        dest.writeString(document);
        dest.writeInt(pos);
    }

    private void readFromParcel(Parcel source) {
        id = source.readInt();
        buildersEntryId = source.readInt();
        deliveryNumber = source.readString();
        deliveryIndex = source.readString();
        // The cast holds because this position only ever receives a Date or null from
        // writeToParcel.
        deliveryDate = (Date) source.readValue(Date.class.getClassLoader());
        company = source.readParcelable(getClass().getClassLoader());
        comment = source.readString();
        document = source.readString();
        pos = source.readInt();
    }

    /**
     * Creator resolves without qualification because the class implements Parcelable; Android
     * reads this field by name to rebuild ReportPlan objects.
     */
    public static final Creator<ReportPlan> CREATOR = new Creator<ReportPlan>() {
        public ReportPlan createFromParcel(Parcel in) {
            return new ReportPlan(in);
        }

        public ReportPlan[] newArray(int size) {
            return new ReportPlan[size];
        }
    };
}
