package de.dortabex.helpers;

/**
 * String helpers
 */
public class StringHelper {

    /**
     * Returns the extension without the dot, e.g. "bb2" for "Site.bb2", or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? "" : fileName.substring(dot + 1);
    }
}
