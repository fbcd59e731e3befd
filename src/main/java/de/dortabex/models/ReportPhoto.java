/*
 * Describes one photo of a builders entry: title, comment, type, date, a Company, a full image and
 * a thumbnail as Bitmaps with their content types and pixel sizes, plus a photo image id and a
 * relation id. It travels between Android components as a Parcelable, where writeToParcel and
 * readFromParcel must agree field by field and CREATOR rebuilds instances through the Parcel
 * constructor. The width, height and content type fields are stored apart from the bitmaps and are
 * not derived from them, so nothing here keeps them in step. clone is shallow, so both copies
 * point at the same Bitmap, Date and Company objects.
 */
package de.dortabex.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.logging.L;

import java.util.Date;

/**
 * Used data model representing a photo as a sub-part of a {@link BuildersEntry}.
 */
public class ReportPhoto implements Parcelable, Cloneable {
    private int id;
    private int buildersEntryId;
    private int pos;
    /**
     * A plain int with no constants defined in this class; any value is accepted and parceled
     * unchanged.
     */
    private int type;
    private String title;
    private String comment;
    private Company company;
    private Date date;
    /**
     * Kept separately from id and parceled as its own int; this class does not relate the two.
     */
    private int photoImageId;
    private Bitmap image;
    /**
     * Free text stored and parceled as given; it is not read from the bitmap itself.
     */
    private String imageContentType;
    private int imageWidth;
    private int imageHeight;
    private Bitmap thumbnail;
    private String thumbnailContentType;
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Parceled like the other ids, directly after the thumbnail height; nothing in this class
     * reads it.
     */
    private int relation_id;

    @Override
    public ReportPhoto clone() {
        // Shallow copy: the image and thumbnail Bitmaps, the Date and the Company are shared
        // references, so recycling a bitmap or changing the date through the copy also affects the
        // original. Because the class is Cloneable the catch is not expected to run; if it does,
        // the message is logged and null is returned.
        try {
            return (ReportPhoto) super.clone();
        } catch (CloneNotSupportedException e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Leaves ints at 0 and the bitmaps, date, company and strings null until setters are called.
     */
    public ReportPhoto() {
    }

    public ReportPhoto(Parcel in) {
        readFromParcel(in);
    }

    /**
     * buildersReport is stored as buildersEntryId. No check ties imageWidth/imageHeight or
     * thumbnailWidth/thumbnailHeight to the bitmaps passed in.
     */
    public ReportPhoto(int id,
                       int buildersReport,
                       int pos,
                       int type,
                       String title,
                       String comment,
                       Company company,
                       Date date,
                       int photoImageId,
                       Bitmap image,
                       String imageContentType,
                       int imageWidth,
                       int imageHeight,
                       Bitmap thumbnail,
                       String thumbnailContentType,
                       int thumbnailWidth,
                       int thumbnailHeight,
                       int relation_id) {
        this.id = id;
        this.buildersEntryId = buildersReport;
        this.pos = pos;
        this.type = type;
        this.title = title;
        this.comment = comment;
        this.company = company;
        this.date = date;
        this.photoImageId = photoImageId;
        this.image = image;
        this.imageContentType = imageContentType;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.thumbnail = thumbnail;
        this.thumbnailContentType = thumbnailContentType;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.relation_id = relation_id;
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

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPhotoImageId() {
        return photoImageId;
    }

    public void setPhotoImageId(int photoImageId) {
        this.photoImageId = photoImageId;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getImageContentType() {
        return imageContentType;
    }

    public void setImageContentType(String imageContentType) {
        this.imageContentType = imageContentType;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailContentType() {
        return thumbnailContentType;
    }

    public void setThumbnailContentType(String thumbnailContentType) {
        this.thumbnailContentType = thumbnailContentType;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    public int getRelation_id() {
        return relation_id;
    }

    public void setRelation_id(int relation_id) {
        this.relation_id = relation_id;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This sequence of writes is the format readFromParcel reads back, so inserting, removing or
     * reordering a field needs the same change in both methods. The date goes through writeValue,
     * which tags the value's type and so also carries null. Both bitmaps are written through their
     * own Parcelable implementation, pixel data included, and a null bitmap is encoded as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(buildersEntryId);
        dest.writeInt(pos);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(comment);
        dest.writeParcelable(company, flags);
        dest.writeValue(date);
        dest.writeInt(photoImageId);
        dest.writeParcelable(image, flags);
        dest.writeString(imageContentType);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeParcelable(thumbnail, flags);
        dest.writeString(thumbnailContentType);
        dest.writeInt(thumbnailWidth);
        dest.writeInt(thumbnailHeight);
        dest.writeInt(relation_id);
    }

    private void readFromParcel(Parcel source) {
        id = source.readInt();
        buildersEntryId = source.readInt();
        pos = source.readInt();
        type = source.readInt();
        title = source.readString();
        comment = source.readString();
        company = source.readParcelable(getClass().getClassLoader());
        // readValue returns whatever writeValue tagged at this position, null included, so the
        // cast holds as long as only a Date or null was written here.
        date = (Date) source.readValue(Date.class.getClassLoader());
        photoImageId = source.readInt();
        // Bitmap's CREATOR is resolved with this class's loader; the receiving side gets new
        // Bitmap objects built from the parcel.
        image = source.readParcelable(getClass().getClassLoader());
        imageContentType = source.readString();
        imageWidth = source.readInt();
        imageHeight = source.readInt();
        thumbnail = source.readParcelable(getClass().getClassLoader());
        thumbnailContentType = source.readString();
        thumbnailWidth = source.readInt();
        thumbnailHeight = source.readInt();
        relation_id = source.readInt();
    }

    /**
     * Android finds this public static field by name when unparceling ReportPhoto objects;
     * newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<ReportPhoto> CREATOR = new Parcelable.Creator<ReportPhoto>() {
        public ReportPhoto createFromParcel(Parcel in) {
            return new ReportPhoto(in);
        }

        public ReportPhoto[] newArray(int size) {
            return new ReportPhoto[size];
        }
    };
}
