package de.dortabex.models;

/**
 * Entry of the builder report menu. The tag is the simple class name of the section fragment.
 */
public class BuilderReportMenuItem {

    private String title;
    private String tag;

    public BuilderReportMenuItem(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }
}
