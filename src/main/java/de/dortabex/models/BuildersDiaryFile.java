/*
 * Describes one diary file as listed for selection, typically from Dropbox: its file name, diary
 * name, modification date, a selection flag, a flag for the masterdata file and the Dropbox file
 * metadata. It can be passed through Android Parcels. Only the file name, diary name, date and
 * selection flag travel through a parcel, so a copy rebuilt from a parcel has the masterdata flag
 * false and the metadata null.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dropbox.core.v2.files.FileMetadata;

import java.util.Date;

public class BuildersDiaryFile implements Parcelable {

    private String fileName;
    private String diaryName;
    private Date lastModified;
    /**
     * Selection state for the list; every constructor starts it as false.
     */
    private boolean isSelected;
    /**
     * Not written to the parcel, so it is false after a round trip whatever the sender held.
     */
    private boolean isMasterdataFile = false;
    private FileMetadata metadata = null;

    public BuildersDiaryFile() {
        super();
        isSelected = false;
    }

    public BuildersDiaryFile(String fileName, String diaryName, Date lastModified) {
        super();
        isSelected = false;
        this.fileName = fileName;
        this.diaryName = diaryName;
        this.lastModified = lastModified;
    }

    public BuildersDiaryFile(String fileName, String diaryName, Date lastModified, FileMetadata metadata) {
        super();
        isSelected = false;
        this.fileName = fileName;
        this.diaryName = diaryName;
        this.lastModified = lastModified;
        this.metadata = metadata;
    }

    /**
     * Used by CREATOR; the fields are filled in the order writeToParcel wrote them.
     */
    public BuildersDiaryFile(Parcel in) {
        isSelected = false;
        readFromParcel(in);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDiaryName() {
        return diaryName;
    }

    public void setDiaryName(String diaryName) {
        this.diaryName = diaryName;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(fileName);
        dest.writeString(diaryName);
        // writeValue boxes the boolean, so readFromParcel gets a non-null Boolean back and its
        // unboxing cast cannot meet null.
        dest.writeValue(lastModified);
        dest.writeValue(isSelected);
    }

    public static final Parcelable.Creator<BuildersDiaryFile> CREATOR
            = new Parcelable.Creator<BuildersDiaryFile>() {
        public BuildersDiaryFile createFromParcel(Parcel in) {
            return new BuildersDiaryFile(in);
        }

        public BuildersDiaryFile[] newArray(int size) {
            return new BuildersDiaryFile[size];
        }
    };

    /**
     * Must read the four values in the same order and with the same types as writeToParcel writes
     * them; any change on one side needs the same change on the other.
     */
    private void readFromParcel(Parcel in) {
        fileName = in.readString();
        diaryName = in.readString();
        // The class loader is passed because readValue needs one to rebuild the typed value.
        lastModified = (Date) in.readValue(Date.class.getClassLoader());
        isSelected = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public boolean isMasterdataFile() {
        return isMasterdataFile;
    }

    public void setMasterdataFile(boolean masterdataFile) {
        isMasterdataFile = masterdataFile;
    }

    public FileMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(FileMetadata metadata) {
        this.metadata = metadata;
    }
}
