/*
 * Carries one audio recording attached to a builders entry: the raw bytes, two Date values, a
 * numeric state and an id. It is Parcelable so it can travel between Android components. The
 * Parcel constructor and writeToParcel share one field order, with recording_state handled last
 * even though it is declared before recording_time.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ReportAudio implements Parcelable {
    public static final Parcelable.Creator<ReportAudio> CREATOR = new Parcelable.Creator<ReportAudio>() {
        @Override
        public ReportAudio createFromParcel(Parcel source) {
            return new ReportAudio(source);
        }

        @Override
        public ReportAudio[] newArray(int size) {
            return new ReportAudio[size];
        }
    };
    private int id;
    private int buildersEntryId;
    private byte[] recording;
    private Date recording_date;
    private int recording_state;
    private Date recording_time;

    public ReportAudio() {
        // Only the state is set here. Every other field keeps its default of 0 or null.
        this.recording_state = 0;
    }

    /**
     * The initial 0 is overwritten by the final readInt. Fields are read as id, buildersEntryId,
     * bytes, recording_date, recording_time, then state, matching writeToParcel.
     */
    protected ReportAudio(Parcel in) {
        this.recording_state = 0;
        this.id = in.readInt();
        this.buildersEntryId = in.readInt();
        // createByteArray returns null when a null array was written, so a missing recording
        // survives the round trip.
        this.recording = in.createByteArray();
        this.recording_date = (Date) in.readValue(Date.class.getClassLoader());
        this.recording_time = (Date) in.readValue(Date.class.getClassLoader());
        this.recording_state = in.readInt();
    }

    /**
     * The argument order puts buildersEntryId before id, which differs from the field order.
     */
    public ReportAudio(int buildersEntryId, int id, byte[] recording, Date recording_date, int recording_state, Date recording_time) {
        this.buildersEntryId = buildersEntryId;
        this.id = id;
        this.recording = recording;
        this.recording_date = recording_date;
        this.recording_state = recording_state;
        this.recording_time = recording_time;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the array itself, not a copy, so changes by the caller alter this object's
     * recording.
     */
    public byte[] getRecording() {
        return recording;
    }
    public void setRecording(byte[] recording) {
        this.recording = recording;
    }

    public Date getRecording_date() {
        return recording_date;
    }

    public void setRecording_date(Date recording_date) {
        this.recording_date = recording_date;
    }

    public int getRecording_state() {
        return recording_state;
    }

    public void setRecording_state(int recording_state) {
        this.recording_state = recording_state;
    }

    public Date getRecording_time() {
        return recording_time;
    }

    public void setRecording_time(Date recording_time) {
        this.recording_time = recording_time;
    }

    public int getBuildersEntryId() {
        return buildersEntryId;
    }

    public void setBuildersEntryId(int buildersEntryId) {
        this.buildersEntryId = buildersEntryId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.buildersEntryId);
        dest.writeByteArray(this.recording);
        // writeValue tags each Date as a Serializable value and also accepts null. The Parcel
        // constructor casts the result of readValue back to Date.
        dest.writeValue(this.recording_date);
        dest.writeValue(this.recording_time);
        dest.writeInt(this.recording_state);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
