package de.dortabex.helpers;

import android.graphics.Bitmap;

/**
 * Scales photos before they are stored. Both methods keep the aspect ratio and never enlarge.
 */
public class ImageHelper {

    /**
     * Scales the image down to maxWidth pixels wide. A maxWidth of 0 or less (no photo resolution
     * chosen) returns the image as it is.
     */
    public static Bitmap getImage(Bitmap image, int maxWidth) {
        if (maxWidth <= 0 || image.getWidth() <= maxWidth) {
            return image;
        }
        return scale(image, (float) maxWidth / image.getWidth());
    }

    /**
     * Builds a thumbnail whose longer side is size pixels.
     */
    public static Bitmap getThumbnail(Bitmap image, int size) {
        int longerSide = Math.max(image.getWidth(), image.getHeight());
        if (longerSide <= size) {
            return image;
        }
        return scale(image, (float) size / longerSide);
    }

    private static Bitmap scale(Bitmap image, float factor) {
        int width = Math.max(1, Math.round(image.getWidth() * factor));
        int height = Math.max(1, Math.round(image.getHeight() * factor));
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
