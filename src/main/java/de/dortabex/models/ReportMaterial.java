/*
 * Holds one material line of a builders entry (material, quantity with unit, process, temperature,
 * conditions, workflow, note, document, a Company and a position) and carries it between Android
 * components as a Parcelable. Instances are filled by the full constructor, by the setters, or by
 * readFromParcel through CREATOR, which reads values in exactly the order writeToParcel wrote
 * them. clone gives a shallow copy, so the copy and the original share one Company object. The
 * image counter lives only in memory: it is neither a constructor argument nor part of the parcel.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

/**
 * Used data model representing a materials as a sub-part of a {@link BuildersEntry}.
 */
public class ReportMaterial implements Parcelable, Cloneable {
    private int id;
    private int buildersEntryId;
    private String material;
    private double quantity;
    private String unit;
    private String process;
    private Company company;
    private double temperature;
    private String conditions;
    private String workflow;
    private String note;
    private String document;
    private int pos;
    /**
     * Not written to or read from the parcel, so an instance rebuilt by CREATOR starts at 0 here,
     * while clone does carry the current value over.
     */
    private int image_cnt;

    @Override
    public ReportMaterial clone() {
        // Object.clone copies each field value as is, so the strings and the Company reference are
        // shared with the original; changing the Company through either object affects both.
        // Because the class implements Cloneable the catch branch is not expected to run, but if
        // it does the message is logged and the caller receives null.
        try {
            return (ReportMaterial) super.clone();
        } catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Leaves ints at 0, doubles at 0.0 and every reference null; callers fill the rest through
     * setters.
     */
    public ReportMaterial() {
    }

    /**
     * Used by CREATOR; delegates to readFromParcel, which must consume the parcel in the order
     * writeToParcel produced it.
     */
    public ReportMaterial(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The buildersReport argument is stored as buildersEntryId; image_cnt is not set here and
     * stays 0.
     */
    public ReportMaterial(int id,
                          int buildersReport,
                          String material,
                          double quantity,
                          String unit,
                          String process,
                          Company company,
                          double temperature,
                          String conditions,
                          String workflow,
                          String note,
                          String document,
                          int pos) {
        this.id = id;
        this.buildersEntryId = buildersReport;
        this.material = material;
        this.quantity = quantity;
        this.unit = unit;
        this.process = process;
        this.company = company;
        this.temperature = temperature;
        this.conditions = conditions;
        this.workflow = workflow;
        this.note = note;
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

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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
     * The order of writes is the parcel format: each write needs a matching read at the same
     * position in readFromParcel, otherwise every later field is read from the wrong offset. Null
     * strings and a null Company survive the round trip because writeString and writeParcelable
     * encode null. flags is passed on to the Company so it sees the same write options.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(buildersEntryId);
        dest.writeString(material);
        dest.writeDouble(quantity);
        dest.writeString(unit);
        dest.writeString(process);
        dest.writeParcelable(company, flags);
        dest.writeDouble(temperature);
        dest.writeString(conditions);
        dest.writeString(workflow);
        dest.writeString(note);
        dest.writeString(document);
        dest.writeInt(pos);
    }

    private void readFromParcel(Parcel source) {
        id = source.readInt();
        buildersEntryId = source.readInt();
        material = source.readString();
        quantity = source.readDouble();
        unit = source.readString();
        process = source.readString();
        // This class's loader is used to find the Company's CREATOR; a Company written as null
        // comes back as null.
        company = source.readParcelable(getClass().getClassLoader());
        temperature = source.readDouble();
        conditions = source.readString();
        workflow = source.readString();
        note = source.readString();
        document = source.readString();
        pos = source.readInt();
    }

    /**
     * Android looks up this public static field by name when unparceling ReportMaterial objects,
     * including inside arrays and lists; newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<ReportMaterial> CREATOR = new Parcelable.Creator<ReportMaterial>() {
        public ReportMaterial createFromParcel(Parcel in) {
            return new ReportMaterial(in);
        }

        public ReportMaterial[] newArray(int size) {
            return new ReportMaterial[size];
        }
    };

    public int getImage_cnt() {
        return image_cnt;
    }

    public void setImage_cnt(int image_cnt) {
        this.image_cnt = image_cnt;
    }

}
