/*
 * Wraps one integer resolution value so it can be offered as a choice in the easydialog list,
 * passed between Android components as a Parcelable, and stored under the preference key
 * "photoresolution". getResolutions builds the fixed set of choices. savePhotoResolution stores
 * the chosen int, and getCurrentSelectedPhotoResolution wraps the stored int in a new object.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.easydialog.EDObject;

import java.util.ArrayList;
import java.util.List;

public class PhotoResolution implements EDObject, Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads back the single int written
     * by writeToParcel.
     */
    public static final Parcelable.Creator<PhotoResolution> CREATOR = new Parcelable.Creator<PhotoResolution>() {
        public PhotoResolution createFromParcel(Parcel in) {
            return new PhotoResolution(in);
        }

        public PhotoResolution[] newArray(int size) {
            return new PhotoResolution[size];
        }
    };

    private int value;

    public PhotoResolution(Parcel in) {
        readFromParcel(in);
    }

    public PhotoResolution(int value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Returns the int boxed as an Integer to fit the EDObject contract.
     */
    @Override
    public Object getValue() {
        return this.value;
    }

    /**
     * The label is just the number, so a value of 800 shows as "800".
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Always reports the entry as unselected.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    /**
     * Builds a new list on each call with eleven choices in ascending order: 450, 600, then steps
     * of 200 up to 2400.
     */
    public static List<EDObject> getResolutions() {

        ArrayList<EDObject> resolutions = new ArrayList<EDObject>();
        resolutions.add(new PhotoResolution(450));
        resolutions.add(new PhotoResolution(600));
        resolutions.add(new PhotoResolution(800));
        resolutions.add(new PhotoResolution(1000));
        resolutions.add(new PhotoResolution(1200));
        resolutions.add(new PhotoResolution(1400));
        resolutions.add(new PhotoResolution(1600));
        resolutions.add(new PhotoResolution(1800));
        resolutions.add(new PhotoResolution(2000));
        resolutions.add(new PhotoResolution(2200));
        resolutions.add(new PhotoResolution(2400));

        return resolutions;
    }

    /**
     * Returns a fresh object on each call, so a later setValue on it changes only that object and
     * not the stored preference.
     */
    public static PhotoResolution getCurrentSelectedPhotoResolution() {
        int cur = SharedPreference
                .getInstance()
                .getPreference(
                        "photoresolution");
        return new PhotoResolution(cur);
    }

    /**
     * Stores the raw int under the same key that getCurrentSelectedPhotoResolution reads.
     */
    public static void savePhotoResolution(int photoResolution) {
        SharedPreference
                .getInstance()
                .savePreference(
                        "photoresolution",
                        photoResolution);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }

    private void readFromParcel(Parcel in) {
        value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
