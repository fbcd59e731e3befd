/*
 * Records one machine's use on a builders entry: the equipment, zone, company, entry and exit
 * times, operating and down time as ints, the reasons for down time, a comment and a position. It
 * can be shallow-copied and parceled. writeToParcel and readFromParcel list the twelve fields in
 * the same order, so any new field has to be added to both at matching places.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

import java.util.Date;

public class ReportMachine implements Parcelable, Cloneable {

	/**
	 * Builds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ReportMachine> CREATOR = new Parcelable.Creator<ReportMachine>() {
		public ReportMachine createFromParcel(Parcel in) {
			return new ReportMachine(in);
		}

		public ReportMachine[] newArray(int size) {
			return new ReportMachine[size];
		}
	};
	private int id;
	private int buildersEntryId;
	private String equipment;
	private String operatingZone;
	private Company company;
	private Date entryTime;
	private Date exitTime;
	private int operatingTime;
	private int downTime;
	private String downTimeReasons;
	private String comment;
	private int pos;

	/**
	 * Copies the fields shallowly, so the clone shares the Company and both Date objects with the
	 * original. The class is Cloneable, so the catch that logs and returns null is not expected to
	 * run.
	 */
	@Override
	public ReportMachine clone() {
		try {
			return (ReportMachine) super.clone();
		}
		catch (CloneNotSupportedException e) {
			L.e(e.getMessage());
			return null;
		}
	}

	/**
	 * Leaves the ints at 0 and every reference null until the setters are called.
	 */
	public ReportMachine() {
	}

	public ReportMachine(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Takes all twelve fields in declaration order.
	 */
	public ReportMachine(int id, int buildersEntryId, String equipment,
						 String operatingZone, Company company, Date entryTime,
						 Date exitTime, int operatingTime, int downTime,
						 String downTimeReasons, String comment, int pos) {
		this.id = id;
		this.buildersEntryId = buildersEntryId;
		this.equipment = equipment;
		this.operatingZone = operatingZone;
		this.company = company;
		this.entryTime = entryTime;
		this.exitTime = exitTime;
		this.operatingTime = operatingTime;
		this.downTime = downTime;
		this.downTimeReasons = downTimeReasons;
		this.comment = comment;
		this.pos = pos;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBuildersEntryId() {
		return this.buildersEntryId;
	}

	public void setBuildersEntryId(int buildersEntryId) {
		this.buildersEntryId = buildersEntryId;
	}

	public String getEquipment() {
		return this.equipment;
	}

	public void setEquipment(String equipment) {
		this.equipment = equipment;
	}

	public String getOperatingZone() {
		return this.operatingZone;
	}

	public void setOperatingZone(String operatingZone) {
		this.operatingZone = operatingZone;
	}

	public Company getCompany() {
		return this.company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public Date getEntryTime() {
		return this.entryTime;
	}

	public void setEntryTime(Date entryTime) {
		this.entryTime = entryTime;
	}

	public Date getExitTime() {
		return this.exitTime;
	}

	public void setExitTime(Date exitTime) {
		this.exitTime = exitTime;
	}

	/**
	 * operatingTime and downTime are plain ints that this class does not check against entryTime
	 * or exitTime.
	 */
	public int getOperatingTime() {
		return this.operatingTime;
	}

	public void setOperatingTime(int operatingTime) {
		this.operatingTime = operatingTime;
	}

	public int getDownTime() {
		return this.downTime;
	}

	public void setDownTime(int downTime) {
		this.downTime = downTime;
	}

	public String getDownTimeReasons() {
		return this.downTimeReasons;
	}

	public void setDownTimeReasons(String downTimeReasons) {
		this.downTimeReasons = downTimeReasons;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getPos() {
		return this.pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	/**
	 * The order is id, buildersEntryId, equipment, operatingZone, company, entryTime, exitTime,
	 * operatingTime, downTime, downTimeReasons, comment, pos.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(buildersEntryId);
		out.writeString(equipment);
		out.writeString(operatingZone);
		out.writeParcelable(company, flags);
		// writeValue tags each Date as Serializable, so null times also survive the round trip.
		out.writeValue(entryTime);
		out.writeValue(exitTime);
		out.writeInt(operatingTime);
		out.writeInt(downTime);
		out.writeString(downTimeReasons);
		out.writeString(comment);
		out.writeInt(pos);
	}

	/**
	 * Mirrors writeToParcel. Reading one field out of order would misread every field after it.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readInt();
		buildersEntryId = in.readInt();
		equipment = in.readString();
		operatingZone = in.readString();
		// Resolves the Company class recorded by writeParcelable with this class's loader.
		company = in.readParcelable(getClass()
				.getClassLoader());
		entryTime = (Date) in.readValue(Date.class.getClassLoader());
		exitTime = (Date) in.readValue(Date.class.getClassLoader());
		operatingTime = in.readInt();
		downTime = in.readInt();
		downTimeReasons = in.readString();
		comment = in.readString();
		pos = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
