// Stand-in for nl.solmerel.polypicker.model.Image (the Polypicker image picker library, of which
// only GalleryFragment is in the project): one picked image; two are equal when they name the
// same image.
package nl.solmerel.polypicker.model;

import android.net.Uri;

public class Image {

    public Uri mUri;
    public int mOrientation;

    public Image(Uri uri, int orientation) {
        mUri = uri;
        mOrientation = orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        Image other = (Image) o;
        return mOrientation == other.mOrientation && (mUri == null ? other.mUri == null : mUri.equals(other.mUri));
    }

    @Override
    public int hashCode() {
        return 31 * (mUri == null ? 0 : mUri.hashCode()) + mOrientation;
    }
}
